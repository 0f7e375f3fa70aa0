/*
 * An AsyncTask that runs File.delete on a background thread and reports the boolean on the main
 * thread through FileDeleteCallback; execute it with at least one path.
 */
package com.vellalix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at its one path argument off the main thread and tells the callback, on the
 * main thread, whether it was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; delete returns false, rather than throwing, when the file is
        // missing or can't be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
