/*
 * Writes the map registered under the request's file name to the private file of that name and
 * broadcasts the result. A name with no registered map gives ERROR without touching the file.
 */
package com.vellalix;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes AudioCacheService.getMap(FILENAME) to the app-private file FILENAME: SAVED, or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.vellalix.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // ERROR stays unless writeTo returns normally.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast("com.vellalix.AudioCacheSaver.broadcast." + result, intent);
    }
}
