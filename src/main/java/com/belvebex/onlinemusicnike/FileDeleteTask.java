/*
 * Deletes files off the main thread with AsyncTask. doInBackground tries every path, and
 * onPostExecute hands the combined result to the optional callback.
 */
package com.belvebex.onlinemusicnike;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths in the background and reports on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFileDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /** True when none of the paths is left. */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted. One failed delete makes the result false, but the
            // loop still tries the remaining paths.
            if (file.exists() && !file.delete())
                result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null)
            callback.onFileDeleted(result);
    }
}
