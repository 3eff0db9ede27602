/*
 * Runs on the IntentService worker thread, reading a saved cache file into memory, rebuilding an
 * AudioCacheMap from it and answering with a package-only broadcast. The reply's action is LOADED,
 * CANCELLED or ERROR, and it always echoes the FILENAME extra so a receiver can tell which request
 * it answers. Only LOADED carries the AUDIO_CACHE extra.
 */
package com.velvibex.mitre.argentina;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap written by AudioCacheSaver and hands it back in the LOADED broadcast. A
 * file that is not there yet gives an empty index.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.velvibex.mitre.argentina.extra.FILENAME";
    private static final String LOADED = "com.velvibex.mitre.argentina.AudioCacheLoader.broadcast.LOADED";
    /**
     * Set by onDestroy; checked once per request, before the file is touched.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = LOADED;
        // Starts empty, so a LOADED reply for a missing file carries an empty index rather than
        // none.
        AudioCacheMap cache = new AudioCacheMap();
        Parcel parcel = Parcel.obtain();

        try {
            File file = getFileStreamPath(filename);

            if (cancelled) {
                result = "com.velvibex.mitre.argentina.AudioCacheLoader.broadcast.CANCELLED";
            } else if (file.exists()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream in = new FileInputStream(file);

                try {
                    byte[] buffer = new byte[8192];
                    int count;

                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }

                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound before CREATOR reads from the start.
                parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
        } catch (IOException | RuntimeException e) {
            // Covers a read failure and a malformed parcel, for example an unknown state name that
            // CacheState.valueOf rejects; the partly built map is not sent.
            result = "com.velvibex.mitre.argentina.AudioCacheLoader.broadcast.ERROR";
        } finally {
            // Parcels are pooled, so it is recycled on every path, including errors.
            parcel.recycle();
        }

        Intent broadcast = new Intent(result);
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        if (result.equals(LOADED)) {
            broadcast.putExtra("com.velvibex.mitre.argentina.extra.AUDIO_CACHE", cache);
        }

        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
