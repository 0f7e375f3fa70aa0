/*
 * Prefers the registered map, so the live cache sees the change and its status listener hears of
 * it. Otherwise it uses a fresh map read from the file, or an empty one when no file exists yet.
 * The entry is given its path, pinned and marked DOWNLOADED, and then the whole map is written
 * back.
 */
package com.vellalix;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded and pinned at PATH in the cache file
 * AUDIO_CACHE_FILENAME (the map registered under that name, else the file) and saves it: SAVED,
 * or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.vellalix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.vellalix.extra.KEY");
        File file = getFileStreamPath(fileName);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            map.setPath(key, intent.getStringExtra("com.vellalix.extra.PATH"));
            // Pinned after setPath, which may have just created the entry; from then on put()
            // never evicts it.
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast("com.vellalix.AudioCacheUpdater.broadcast." + result, intent);
    }
}
