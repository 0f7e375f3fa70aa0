/*
 * Runs download requests one at a time on the worker and lets a CANCEL, which arrives on the main
 * thread, interrupt the one under way. onStartCommand records the cancelled URI and disconnects
 * the live connection if it belongs to that URI. The CANCEL is then queued like any request, and
 * onHandleIntent drops the URI from the set when it reaches it. currentUri and connection are the
 * state the two threads share; they are set while download runs and cleared in finally.
 */
package com.vellalix;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR, each with the extras of the request. A response that
 * failed, or whose type is one of UNACCEPTABLE_MIME_TYPES, is an error.
 */
public class FileDownloader extends AudioCacheWorker {

    private static final String BROADCAST = "com.vellalix.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.vellalix.FileDownloader.action.CANCEL";

    /**
     * URIs cancelled by a CANCEL that onHandleIntent has not reached yet.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * The URI being downloaded, or null between downloads; onStartCommand compares a CANCEL's URI
     * with it.
     */
    private volatile String currentUri;
    /**
     * The open connection of the running download, volatile so that the main thread sees it and
     * can disconnect it.
     */
    private volatile URLConnection connection;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    /**
     * CANCEL is handled here, on the main thread, so that it stops the download under way at
     * once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.vellalix.extra.FROM_URI");
            cancelled.add(uri);
            // Read once into a local, so the worker clearing the field in finally can't change it
            // between the type check and the disconnect.
            URLConnection running = connection;
            // Disconnecting makes the worker's pending I/O fail with an IOException, which
            // onHandleIntent reports as CANCELLED because the URI is now in cancelled.
            if (uri.equals(currentUri) && running instanceof HttpURLConnection) {
                ((HttpURLConnection) running).disconnect();
            }
        }
        // The CANCEL also goes on to the base class, so it reaches onHandleIntent after every
        // request queued before it and removes the URI only then.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.vellalix.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download of the URI queued before this cancel has been handled.
            cancelled.remove(uri);
            return;
        }
        File file = new File(intent.getStringExtra("com.vellalix.extra.TO_PATH"));
        // Set before any network work, so a CANCEL that arrives from here on can find this
        // download.
        currentUri = uri;
        try {
            broadcast(BROADCAST + "DOWNLOADING", intent);
            download(uri, file, intent);
            broadcast(BROADCAST + "DOWNLOADED", intent);
        } catch (IOException e) {
            // The partial file is removed whether the download was cancelled or failed; if it was
            // never created, delete just returns false.
            file.delete();
            if (cancelled.contains(uri)) {
                broadcast(BROADCAST + "CANCELLED", intent);
            } else {
                // An exception with no message still yields non-empty text, its class name from
                // toString.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                broadcast(BROADCAST + "ERROR",
                        new Intent(intent).putExtra("com.vellalix.extra.ERROR_MESSAGE", message));
            }
        } finally {
            // Cleared so that a CANCEL arriving between downloads finds no connection to
            // disconnect.
            currentUri = null;
            connection = null;
        }
    }

    private void download(String uri, File file, Intent intent) throws IOException {
        // openConnection does not connect yet; the connection opens at getResponseCode or
        // getInputStream, which is why the Accept header can still be set below.
        URLConnection connection = new URL(uri).openConnection();
        this.connection = connection;
        // A CANCEL that came while this download was queued, or before the line above, found no
        // connection to disconnect.
        if (cancelled.contains(uri)) {
            throw new InterruptedIOException();
        }
        connection.setRequestProperty("Accept", intent.getStringExtra("com.vellalix.extra.ACCEPT_HEADER"));
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            // Integer division keeps only the class of the status: 200 and 206 give 2 and pass,
            // while 404 gives 4 and throws.
            if (http.getResponseCode() / 100 != 2) {
                throw new IOException(getString(R.string.download_failed,
                        http.getResponseCode(), http.getResponseMessage()));
            }
        }
        String type = connection.getContentType();
        ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.vellalix.extra.UNACCEPTABLE_MIME_TYPES");
        // Parameters are stripped before the exact list lookup: "text/html; charset=utf-8" is
        // compared as "text/html".
        if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim())) {
            throw new IOException(getString(R.string.not_audio, type));
        }
        // This is -1 when the server sends no length, and that value is passed on unchanged as
        // TOTAL_BYTES.
        long total = connection.getContentLengthLong();
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Checked before each write, so a cancel that found no HTTP connection to
                // disconnect still stops within one 64 KiB chunk.
                if (cancelled.contains(uri)) {
                    throw new InterruptedIOException();
                }
                out.write(buffer, 0, n);
                done += n;
                // One broadcast per chunk read: a 1 MiB body gives at least 16 PROGRESS
                // broadcasts, more if reads return short chunks.
                broadcast(BROADCAST + "PROGRESS", new Intent(intent)
                        .putExtra("com.vellalix.extra.PROGRESS_BYTES", done)
                        .putExtra("com.vellalix.extra.TOTAL_BYTES", total));
            }
        }
    }
}
