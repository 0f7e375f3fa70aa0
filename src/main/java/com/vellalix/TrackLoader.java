/*
 * A one-shot receiver: load registers it for the cache's local broadcasts and asks
 * AudioCacheService for the URI. onReceive then keeps only broadcasts about this track and
 * unregisters once one reports. Each instance serves a single call to load.
 */
package com.vellalix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file into the audio cache through AudioCacheService and gives its listener the
 * result: at once for a track already cached, else when the cache has downloaded it. A failed
 * download gives onError(message, -3), no storage onError(message, -1), each followed by a
 * result with no file.
 */
final class TrackLoader extends BroadcastReceiver
{
    interface LoadListener
    {
        void onResult(LoadResult loadResult);

        void onError(String message, int code);
    }

    private static final String BROADCAST = "com.vellalix.AudioCache.broadcast.";

    private final Context context;
    private final AudioCacheService cache;
    private final String uri;
    private final LoadListener listener;

    TrackLoader(Context context, AudioCacheService cache, AudioItem item, LoadListener listener)
    {
        this.context = context;
        this.cache = cache;
        this.uri = item.filename;
        this.listener = listener;
    }

    void load()
    {
        // ALREADY_IN_CACHE and DOWNLOADED both end in a result with a path; ERROR ends in a
        // failure.
        IntentFilter filter = new IntentFilter(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before cache.download, so no broadcast sent in answer to that call can be
        // missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // A false return fails at once with -1 and the storage message, and no broadcast is
        // expected after it.
        if (!cache.download(uri))
            fail(context.getString(R.string.storage_unavailable), -1);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean error = (BROADCAST + "ERROR").equals(intent.getAction());
        // ERROR names the track in FILE, the other two actions in FROM_URI; a broadcast about
        // another track is ignored and this receiver stays registered.
        if (!uri.equals(intent.getStringExtra(error ? "com.vellalix.extra.FILE" : "com.vellalix.extra.FROM_URI")))
            return;
        if (error)
        {
            fail(intent.getStringExtra("com.vellalix.extra.ERROR_MESSAGE"), -3);
            return;
        }
        // Unregistered before the listener runs, so nothing reaches this loader afterwards.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onResult(new LoadResult(intent.getStringExtra("com.vellalix.extra.TO_PATH")));
    }

    private void fail(String message, int code)
    {
        // Unregisters first, then calls onError before onResult, so the listener can keep the
        // message before it gets the empty result.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onError(message, code);
        listener.onResult(new LoadResult(null));
    }
}
