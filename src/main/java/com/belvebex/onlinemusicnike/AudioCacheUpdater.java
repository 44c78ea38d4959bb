package com.belvebex.onlinemusicnike;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON. */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("TODO"); }
}
