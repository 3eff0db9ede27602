package com.velvibex.mitre.argentina;

import android.os.Environment;

/**
 * Whether the cache's storage (the app's external files folder) can be used right now.
 */
public class CachePolicy {
    /**
     * Cached files can be read back, so their presence can be checked.
     */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Files can be downloaded into the cache or deleted from it.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
