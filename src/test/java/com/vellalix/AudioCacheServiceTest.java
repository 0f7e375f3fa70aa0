/*
 * Drives AudioCacheService through started intents and a bound client, with a loopback HttpServer
 * as the remote side. Results are read from the local broadcasts a receiver records, from the
 * service's map and notifications, and from the cache files on disk. setUp registers the receiver
 * and starts the server before each test. serve adds per-path handlers that can hold back part of
 * a response until the shared release latch opens, and requested tells a test that a request has
 * arrived. tearDown destroys the service and opens release, so stalled handlers end before the
 * server stops.
 */
package com.vellalix;

import static com.vellalix.CacheItem.CacheState.CANCELLED;
import static com.vellalix.CacheItem.CacheState.DOWNLOADED;
import static com.vellalix.CacheItem.CacheState.DOWNLOADING;
import static com.vellalix.CacheItem.CacheState.ERROR;
import static com.vellalix.CacheItem.CacheState.READY;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The audio cache through AudioCacheService as Android runs it: its intents and the
 * methods of a bound client, with the services it starts run by AndroidSystem.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The values follow i mod 256, so lost bytes, or a chunk shifted by anything other than a
     * multiple of 256, change the content and fail assertArrayEquals, which a constant fill would
     * not.
     */
    private static final byte[] BODY = new byte[1000];

    static {
        // The cast wraps past 127 to negative values, so the pattern repeats every 256 positions.
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
    }

    private final AndroidSystem system = new AndroidSystem();
    /**
     * Every broadcast the receiver hears, in arrival order. It is never cleared within a test, so
     * the got helper and the counts built on it see the whole history.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Opened by the first request to any served path. There is one latch for all paths, so a test
     * learns only that some request arrived.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds stalled handlers. Once it is counted down, every waiting handler continues and later
     * requests pass without waiting. Counting down again does nothing, which lets the finally
     * blocks and tearDown all open it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Each exchange runs on its own pooled thread, so a handler blocked on release does not stop
     * the server from answering other requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String action : asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "LOADED", "SAVED")) {
            filter.addAction("com.vellalix.AudioCache.broadcast." + action);
        }
        // An intent matches a filter only if each of its categories is in the filter. This lets
        // broadcasts that carry CATEGORY_DEFAULT through, and those with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free loopback port, which serve reads back to build each
        // URI. A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.start();
    }

    @After
    public void tearDown() {
        // The service's receivers would otherwise hear the next test's broadcasts.
        system.service(AudioCacheService.class).onDestroy();
        LocalBroadcastManager.getInstance(system.app).unregisterReceiver(receiver);
        // Opening release before the server stops lets any still-stalled handler finish its
        // response. shutdownNow then interrupts whatever remains, and the handler turns that into
        // an IOException.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    @Test
    public void downloadShowsProgressThenRecordsPinsAndSaves() throws Exception {
        AudioCacheService service = bind();
        // Map t1 becomes current, so the SAVED broadcast awaited below names t1.
        current(service, "t1", 8);
        // The handler announces 1000 bytes, writes the first 500 and waits for release, which
        // holds the download halfway.
        String uri = serve("/t1.mp3", 200, "audio/mpeg", BODY.length / 2);
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        try {
            start("DOWNLOAD", uri);
            // Progress reaches 500 only once the first half has arrived. Before any notification
            // exists, progress returns -1, so the wait cannot pass early.
            system.await(() -> progress(notifications) == BODY.length / 2);
            Notification shown = notifications.getNotification(R.id.audio_download_notification);
            // The maximum comes from the announced length of 1000, and the ongoing flag keeps the
            // notification from being dismissed while the download runs.
            assertEquals(BODY.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            assertEquals(DOWNLOADING, service.getItem(uri).state);
        } finally {
            // Opened in finally so the stalled handler always ends, even when an assertion above
            // fails.
            release.countDown();
        }
        // Waiting for t1 to be saved marks the end of the download; the lines below check what it
        // left behind.
        system.await(() -> !got("SAVED", "FILENAME", "t1").isEmpty());
        // These are the STATUS_CHANGE broadcasts for this URI, in order, and no other status was
        // broadcast for it.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(service.getPath(uri),
                got("DOWNLOADED", "FROM_URI", uri).get(0).getStringExtra("com.vellalix.extra.TO_PATH"));
        assertTrue(service.getItem(uri).pinned);
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        // The service has left the foreground now that the download is over.
        assertTrue(shadowOf(service).isForegroundStopped());
        // read parses the saved t1 file into a separate map, so this checks the file on disk, not
        // the service's map.
        assertTrue(read("t1").isDownloaded(uri));
    }

    @Test
    public void downloadOfACachedFileDownloadsNothing() throws Exception {
        AudioCacheService service = bind();
        // No handler serves this URI; it is already cached, so nothing should fetch it.
        String uri = "http://127.0.0.1:1/t2.mp3";
        // A pinned file holding BODY is recorded under the URI in map t2 before download is
        // called.
        File file = addFile(current(service, "t2", 8), uri, true);
        assertTrue(service.download(uri));
        // No service was started, so no DOWNLOAD intent was queued for the cached URI.
        assertNull(shadowOf(system.app).getNextStartedService());
        system.run();
        // The item stays READY and no foreground notification was ever shown. ALREADY_IN_CACHE
        // carries the existing file's path.
        assertEquals(READY, service.getItem(uri).state);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(file.getPath(), got("ALREADY_IN_CACHE", "FROM_URI", uri).get(0)
                .getStringExtra("com.vellalix.extra.TO_PATH"));
    }

    @Test
    public void failedDownloadsEndInErrorWithTheirMessage() throws Exception {
        AudioCacheService service = bind();
        String refused;
        // Binding a ServerSocket to an ephemeral port and closing it straight away leaves a port
        // with nothing listening, so a download from it is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refused = "http://127.0.0.1:" + closed.getLocalPort() + "/t3.mp3";
        }
        // A stall of -1 sends the whole response at once, here with status 404.
        String missing = serve("/t3-missing.mp3", 404, "audio/mpeg", -1);
        // Status 200 but an HTML content type, which ends in an ERROR whose message names the
        // type.
        String html = serve("/t3.html", 200, "text/html; charset=utf-8", -1);
        for (String uri : asList(refused, missing, html)) start("DOWNLOAD", uri);
        // Only the number of ERROR broadcasts is awaited, because the three downloads fail in no
        // fixed order.
        system.await(() -> broadcasts.stream()
                .filter(i -> i.getAction().endsWith(".ERROR")).count() == 3);
        for (String uri : asList(refused, missing, html)) {
            assertEquals(ERROR, service.getItem(uri).state);
            assertFalse(message(uri).isEmpty());
        }
        assertTrue(message(missing).contains("404"));
        assertTrue(message(html).contains("text/html"));

        // With external storage unmounted, startDownload returns false at once and the URI is
        // never fetched.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.startDownload("http://127.0.0.1:1/t3b.mp3", false, false, null));
    }

    @Test
    public void cancelDownloadStopsARunningAndAQueuedDownload() throws Exception {
        AudioCacheService service = bind();
        // A stall of 0 holds each handler before it sends even the headers, so neither download
        // can finish until release opens.
        String running = serve("/t4a.mp3", 200, "audio/mpeg", 0);
        String queued = serve("/t4b.mp3", 200, "audio/mpeg", 0);
        try {
            service.download(running);
            service.download(queued);
            // requested opens on the first request to reach the server, so at least one download
            // is under way when the cancelling starts.
            system.await(() -> requested.getCount() == 0);
            // The queued download is cancelled before the running one, and both must end
            // CANCELLED.
            service.cancelDownload(queued);
            service.cancelDownload(running);
            system.await(() -> service.getItem(running).state == CANCELLED
                    && service.getItem(queued).state == CANCELLED);
        } finally {
            release.countDown();
        }
        // No partly written file is left at the running download's path.
        assertFalse(new File(service.getPath(running)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndUnpins() throws Exception {
        AudioCacheService service = bind();
        String uri = "http://127.0.0.1:1/t5.mp3";
        // A pinned file for t5; DELETE must remove it despite the pin.
        File file = addFile(current(service, "t5", 8), uri, true);
        start("DELETE", uri);
        system.await(() -> !got("DELETED", "FROM_URI", uri).isEmpty());
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).pinned);
        // The entry stays in the map, unpinned and back to READY; only its file is removed.
        assertEquals(READY, service.getItem(uri).state);
    }

    @Test
    public void cacheFilesAreSavedAndLoadedBackFromTheirFiles() throws Exception {
        AudioCacheService service = bind();
        String uri = "http://127.0.0.1:1/t6.mp3";
        current(service, "t6a", 8);
        service.setState(uri, DOWNLOADED);
        // FROM_URI is null here; SAVE_CACHE and LOAD_CACHE act on the current file, t6a.
        start("SAVE_CACHE", null);
        system.await(() -> got("SAVED", "FILENAME", "t6a").size() == 1);
        // ERROR exists only in memory; LOAD_CACHE must replace it with the DOWNLOADED state read
        // from the file.
        service.setState(uri, ERROR);
        start("LOAD_CACHE", null);
        system.await(() -> got("LOADED", "FILENAME", "t6a").size() == 1);
        assertEquals(DOWNLOADED, service.getItem(uri).state);

        service.setState(uri, CANCELLED);
        // Switching to t6b brings a second save of t6a, which now holds CANCELLED; the wait below
        // counts it as the second SAVED for t6a.
        service.setCurrentFile("t6b");
        // A change made while t6a's save is in flight is still to be saved once it is confirmed.
        for (long now = System.currentTimeMillis(); System.currentTimeMillis() <= now; ) {
            Thread.onSpinWait();
        }
        // The loop above spins until System.currentTimeMillis moves on, so this change falls in a
        // later millisecond than the switch. It lands in t6b's map, which is current since the
        // switch.
        service.setState(uri + "?b", DOWNLOADED);
        system.await(() -> got("SAVED", "FILENAME", "t6a").size() == 2);
        assertFalse(service.isCached(uri));
        // With ONLY_IF_CHANGED the save is written only when something changed. The uri?b entry is
        // that change, so t6b is written.
        system.app.startService(new Intent(system.app, AudioCacheService.class)
                .setAction("com.vellalix.AudioCache.action.SAVE_CACHE")
                .putExtra("com.vellalix.extra.ONLY_IF_CHANGED", true));
        system.await(() -> !got("SAVED", "FILENAME", "t6b").isEmpty());

        // A new instance in a new process: only the file is left.
        AudioCacheService.registerMap("t6a", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        try {
            fresh.setCurrentFile("t6a");
            system.await(() -> got("LOADED", "FILENAME", "t6a").size() == 2);
            // CANCELLED, set before the switch, reached the file through the second t6a save.
            assertEquals(CANCELLED, fresh.getItem(uri).state);
        } finally {
            fresh.onDestroy();
        }
    }

    @Test
    public void mergeAndDeleteMergesAnotherFileOnce() throws Exception {
        AudioCacheService service = bind();
        String old = "http://127.0.0.1:1/t7-old.mp3";
        String kept = "http://127.0.0.1:1/t7.mp3";
        // A separate map holding one DOWNLOADED entry, written to the app file t7-old, is the file
        // to merge.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState(old, DOWNLOADED);
        File file = system.app.getFileStreamPath("t7-old");
        other.writeTo(file);
        current(service, "t7", 8).setState(kept, DOWNLOADED);

        // t7-missing has no file, and merging it is expected to pass quietly.
        service.mergeAndDelete("t7-missing");
        service.mergeAndDelete("t7-old");
        // Merging loads t7-old, adds its entry to map t7 beside the entry already there, and
        // deletes the file.
        system.await(() -> !got("LOADED", "FILENAME", "t7-old").isEmpty() && !file.exists());
        assertEquals(DOWNLOADED, service.getItem(old).state);
        assertEquals(DOWNLOADED, service.getItem(kept).state);
        // The missing file sent no ERROR broadcast of the kind the save and load failure tests
        // wait for.
        assertTrue(got("ERROR", "FILE", "").isEmpty());

        // Neither the merged file nor the missing one is tried again.
        service.mergeAndDelete("t7-old");
        service.mergeAndDelete("t7-missing");
        assertNull(shadowOf(system.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = bind();
        current(service, "t8a", 8);
        String uri = serve("/t8.mp3", 200, "audio/mpeg", -1);
        service.download(uri);
        // Switching to t8b while the download may still be running; its result must still go to
        // t8a, the file that was current when it was requested.
        current(service, "t8b", 8);
        system.await(() -> !got("DOWNLOADED", "FROM_URI", uri).isEmpty());
        assertFalse(service.isCached(uri));
        // Read from t8a's saved file, which must hold the entry, its pin and a path to the
        // downloaded bytes.
        AudioCacheMap saved = read("t8a");
        assertTrue(saved.isDownloaded(uri));
        assertTrue(saved.getItem(uri).pinned);
        assertArrayEquals(BODY, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
    }

    @Test
    public void pastCapacityTheOldestUnpinnedEntryIsDeleted() throws Exception {
        AudioCacheService service = bind();
        // Capacity 2, filled by the two entries below, so the third download goes past it.
        AudioCacheMap map = current(service, "t9", 2);
        String pinned = "http://127.0.0.1:1/t9a.mp3";
        String unpinned = "http://127.0.0.1:1/t9b.mp3";
        File kept = addFile(map, pinned, true);
        File evicted = addFile(map, unpinned, false);
        String uri = serve("/t9.mp3", 200, "audio/mpeg", -1);
        start("DOWNLOAD", uri);
        // The unpinned entry is the only one that can go, so its DELETED broadcast arrives
        // together with the new download's DOWNLOADED.
        system.await(() -> !got("DELETED", "FROM_URI", unpinned).isEmpty()
                && !got("DOWNLOADED", "FROM_URI", uri).isEmpty());
        assertFalse(evicted.exists());
        assertFalse(service.isCached(unpinned));
        assertTrue(kept.exists());
        assertTrue(service.isCached(pinned));
    }

    @Test
    public void aFailedSaveIsReportedAndTheNextSaveRuns() throws Exception {
        AudioCacheService service = bind();
        File file = system.app.getFileStreamPath("t10");
        current(service, "t10", 8);
        // A directory at the cache file's path makes the save fail, so an ERROR is awaited.
        assertTrue(file.mkdirs());
        start("SAVE_CACHE", null);
        system.await(() -> !got("ERROR", "FILE", "").isEmpty());
        // Once the directory is gone, a second SAVE_CACHE still runs; the earlier failure does not
        // block later saves.
        assertTrue(file.delete());
        start("SAVE_CACHE", null);
        system.await(() -> !got("SAVED", "FILENAME", "t10").isEmpty());
        assertTrue(file.isFile());
    }

    @Test
    public void aMissingOrUnreadableFileIsReportedAndTheNextLoadRuns() throws Exception {
        AudioCacheService service = bind();
        String uri = "http://127.0.0.1:1/t11.mp3";
        File file = system.app.getFileStreamPath("t11");
        // t11 has no file yet, so making it current fails to load and sends the first ERROR.
        service.setCurrentFile("t11");
        system.await(() -> got("ERROR", "FILE", "").size() == 1);
        // Bytes that are not a saved map make LOAD_CACHE send a second ERROR.
        Files.write(file.toPath(), "not a cache".getBytes());
        start("LOAD_CACHE", null);
        system.await(() -> got("ERROR", "FILE", "").size() == 2);
        AudioCacheMap good = new AudioCacheMap(8, null);
        good.setState(uri, DOWNLOADED);
        // A valid map written to the same file loads, and its entry then shows in the service.
        good.writeTo(file);
        start("LOAD_CACHE", null);
        system.await(() -> !got("LOADED", "FILENAME", "t11").isEmpty());
        assertTrue(service.isDownloaded(uri));
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /**
     * A client bound as Android binds it: the service it gets through CacheBinder.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        system.bindable(AudioCacheService.class);
        // A one-element array lets the callback, which can capture only effectively final locals,
        // hand back the service.
        AudioCacheService[] bound = new AudioCacheService[1];
        system.app.bindService(new Intent(system.app, AudioCacheService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The cast is unchecked because CacheBinder's type argument is erased at
                        // run time, hence the SuppressWarnings.
                        bound[0] = ((CacheBinder<AudioCacheService>) binder).getService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // onServiceConnected may arrive later, so the bound service is awaited rather than read at
        // once.
        system.await(() -> bound[0] != null);
        return bound[0];
    }

    private void start(String action, String uri) {
        // The action gets the com.vellalix.AudioCache.action. prefix. FROM_URI is put even when it
        // is null, as it is for SAVE_CACHE and LOAD_CACHE.
        system.app.startService(new Intent(system.app, AudioCacheService.class)
                .setAction("com.vellalix.AudioCache.action." + action)
                .putExtra("com.vellalix.extra.FROM_URI", uri));
    }

    /**
     * Registers a map of that capacity under the name and makes it the service's current one.
     */
    private AudioCacheMap current(AudioCacheService service, String name, int capacity) {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        AudioCacheService.registerMap(name, map);
        // Returning the same instance lets a test change entries that the service then sees, as
        // the merge test does.
        service.setCurrentFile(name);
        return map;
    }

    private File addFile(AudioCacheMap map, String uri, boolean pinned) throws IOException {
        // newTempPath picks the location, and its parent directories may not exist yet, hence
        // mkdirs.
        File file = new File(map.newTempPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        // Path and pin are set on the map directly, without the service, to make an already cached
        // entry.
        map.setPath(uri, file.getPath());
        map.setPinned(uri, pinned);
        return file;
    }

    private AudioCacheMap read(String name) throws IOException {
        // A fresh map of capacity 8, separate from the service's, filled only from the saved file.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.readFrom(system.app.getFileStreamPath(name));
        return map;
    }

    /**
     * Serves BODY at the path; with stall at 0 the response, else after stall bytes the rest of
     * it, waits for release.
     */
    private String serve(String path, int status, String type, int stall) {
        // Each path gets its own context, but all of them share requested and release.
        // createContext rejects a path that is registered twice.
        server.createContext(path, exchange -> {
            requested.countDown();
            try {
                if (stall == 0) release.await();
                exchange.getResponseHeaders().set("Content-Type", type);
                // The announced length is always BODY.length, even for a 404 or an HTML type.
                exchange.sendResponseHeaders(status, BODY.length);
                OutputStream out = exchange.getResponseBody();
                // A negative stall acts like none: first is the whole body, and the second write
                // below is empty.
                int first = stall > 0 ? stall : BODY.length;
                out.write(BODY, 0, first);
                out.flush();
                if (stall > 0) release.await();
                out.write(BODY, first, BODY.length - first);
                out.close();
            } catch (InterruptedException e) {
                // handle may throw only IOException, so an interrupt during the wait, such as the
                // one shutdownNow sends, is wrapped.
                throw new IOException(e);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<Intent> got(String action, String extra, String value) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // value.equals comes first, so intents that lack the extra, where getStringExtra gives
            // null, simply do not match.
            if (intent.getAction().equals("com.vellalix.AudioCache.broadcast." + action)
                    && value.equals(intent.getStringExtra("com.vellalix.extra." + extra))) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> states = new ArrayList<>();
        // The statuses come in the order their broadcasts arrived.
        for (Intent intent : got("STATUS_CHANGE", "FILE", uri)) {
            states.add(intent.getStringExtra("com.vellalix.extra.STATUS"));
        }
        return states;
    }

    private String message(String uri) {
        // The first ERROR for the URI. get(0) throws if there is none, so callers await the
        // broadcast first.
        return got("ERROR", "FILE", uri).get(0).getStringExtra("com.vellalix.extra.ERROR_MESSAGE");
    }

    private static int progress(ShadowNotificationManager notifications) {
        Notification shown = notifications.getNotification(R.id.audio_download_notification);
        // Returns -1 while no notification is shown, a value no real progress takes.
        return shown == null ? -1 : shown.extras.getInt(Notification.EXTRA_PROGRESS);
    }
}
