/*
 * Wraps a service object in a Binder so that a client's onServiceConnected can cast the IBinder
 * and take that same instance back, as PlayerActivity does for AudioCacheService.
 */
package com.vellalix;

import android.os.Binder;

/**
 * What a service's onBind returns: it hands a client bound in this process the service itself.
 */
public class CacheBinder<T> extends Binder {

    private final T service;

    CacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
