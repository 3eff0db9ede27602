/*
 * Runs on the IntentService worker thread, taking a parcelled AudioCacheMap from the AUDIO_CACHE
 * extra, marshalling it into bytes and writing them over the named private file. The reply is a
 * package-only SAVED, CANCELLED or ERROR broadcast that echoes the FILENAME extra and carries no
 * cache.
 */
package com.velvibex.mitre.argentina;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a parcelled AudioCacheMap to a file in the app's private storage.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.velvibex.mitre.argentina.extra.FILENAME";
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra makes writeToParcel throw, which lands in the catch and answers ERROR.
        AudioCacheMap cache = intent.getParcelableExtra("com.velvibex.mitre.argentina.extra.AUDIO_CACHE");
        String result = "com.velvibex.mitre.argentina.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();

        try {
            if (cancelled) {
                result = "com.velvibex.mitre.argentina.AudioCacheSaver.broadcast.CANCELLED";
            } else {
                cache.writeToParcel(parcel, 0);
                // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
                FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);

                try {
                    // The marshalled bytes are exactly what AudioCacheLoader later unmarshalls.
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            result = "com.velvibex.mitre.argentina.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }

        Intent broadcast = new Intent(result);
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Requests still queued when the service goes are answered CANCELLED, unwritten.
        cancelled = true;
        super.onDestroy();
    }
}
