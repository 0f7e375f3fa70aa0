/*
 * Handles one load request on the IntentService worker thread. The map it builds has no eviction
 * listener and the default size, and AudioCacheService receives it only after readFrom returns, so
 * a failed load registers nothing. The reply broadcast carries the request's extras back.
 */
package com.vellalix;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new map and registers it with AudioCacheService:
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.vellalix.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.readFrom(getFileStreamPath(fileName));
            AudioCacheService.registerMap(fileName, map);
        } catch (FileNotFoundException e) {
            // FileInputStream throws this for a missing file; it has to be caught before
            // IOException, its superclass.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast("com.vellalix.AudioCacheLoader.broadcast." + result, intent);
    }
}
