/*
 * Chooses where cached downloads live: the app's external files folder when external storage is
 * mounted, otherwise a subfolder of its internal files folder. The Context is fetched by
 * reflection on every call. When that fails, isStorageAvailable relies on external storage alone
 * and getFilesDir returns null.
 */
package com.belvebex.onlinemusicnike;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the download cache keeps its files. Neither AudioCacheService nor AudioCacheMap hands a
 * Context in, so the application is taken from the process (ActivityThread.currentApplication).
 */
public final class StorageUtils {
    private StorageUtils() { }

    /** The application, or null when it cannot be had. */
    static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // Any reflection failure maps to null, which the methods below treat as having no app
            // folders.
            return null;
        }
    }

    private static boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when external storage is mounted or the app's internal files dir can be written. */
    public static boolean isStorageAvailable() {
        if (isExternalMounted())
            return true;
        Context context = getContext();
        File dir = context != null ? context.getFilesDir() : null;
        return dir != null && dir.canWrite();
    }

    /** The folder type under the app's external files dir when mounted, else under its files dir. */
    public static File getFilesDir(String type) {
        Context context = getContext();
        File dir = null;
        if (context == null)
            return null;
        if (isExternalMounted())
            dir = context.getExternalFilesDir(type);
        // getExternalFilesDir can give null even while storage is mounted, so this also covers
        // that case; the internal folder is not created here.
        if (dir == null)
            dir = new File(context.getFilesDir(), type);
        return dir;
    }
}
