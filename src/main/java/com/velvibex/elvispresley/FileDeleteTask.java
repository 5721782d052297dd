/*
 * Deletes the file at the first given path on a background thread and reports the outcome to the
 * callback on the main thread.
 */
package com.velvibex.elvispresley;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells its callback on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already gone counts as success, so deleting a missing path reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
