/*
 * A single static check of the external storage state; MEDIA_MOUNTED_READ_ONLY and every other
 * state count as unavailable.
 */
package com.vellalix;

import android.os.Environment;

final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * External storage is mounted and writable.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
