/*
 * Deletes each given path on a background thread, then hands the callback one flag that is true
 * only when every delete succeeded.
 */
package com.velvibex.mitre.argentina;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;

        for (String path : paths) {
            // The &= goes on after a failure, so every path is still tried; a path with no file
            // also counts as a failure, since delete returns false.
            success &= new File(path).delete();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }

    public interface DeleteCallback {
        void onComplete(boolean success);
    }
}
