/*
 * A serializable record of one cached URI's file and download state; its fields are public and
 * mutable, so holders update them in place.
 */
package com.vellalix;

import java.io.Serializable;

/**
 * One cached URI: where its file is, its state, its download progress and whether it is pinned
 * (kept when the cache evicts).
 */
public class CacheItem implements Serializable {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public String tempPath = "";
    public CacheState state = CacheState.READY;
    public int progress;
    public boolean pinned;

    /**
     * Each call returns a new item with empty paths, READY state, zero progress and not pinned.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
