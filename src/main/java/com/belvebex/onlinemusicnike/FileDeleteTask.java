package com.belvebex.onlinemusicnike;

import android.os.AsyncTask;

/** SKELETON. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFileDeleted(boolean result);
    }

    public FileDeleteTask(FileDeleteCallback callback) { }

    @Override
    protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException("TODO"); }
}
