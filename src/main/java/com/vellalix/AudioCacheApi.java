/*
 * Declares the callback that AudioCacheMap calls on each state change it records.
 */
package com.vellalix;

/**
 * The audio cache, as AudioCacheService serves it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
