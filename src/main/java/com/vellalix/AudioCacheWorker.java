/*
 * Each subclass's onHandleIntent runs on the IntentService worker thread, one intent after
 * another, and ends by calling broadcast() with a result action. broadcast() copies every extra of
 * the request into the reply, so a receiver can match the answer to the request. A foreground
 * subclass posts its notification in onCreate, before any intent is handled.
 */
package com.vellalix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that AudioCacheService starts: each handles its intents one at a time off
 * the main thread and answers with a local broadcast that carries the extras it was given.
 */
abstract class AudioCacheWorker extends IntentService {

    /**
     * Set for a service started with startForegroundService, which must call startForeground.
     */
    private final boolean foreground;

    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .build());
        }
    }

    final void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
