/*
 * Turns the application's manifest label into text, read as a string resource or loaded through
 * the PackageManager.
 */
package com.belvebex.onlinemusicnike;

import android.content.Context;

/** The application's own name, for the "Listening to" text that the screens share. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the application's label, 0 when the label is not a resource. */
    public static int getNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The application's name from getNameRes, or its label when that is 0. */
    public static String getName(Context context, int nameRes) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource. The
        // label is then loaded through the PackageManager instead.
        return nameRes != 0 ? context.getString(nameRes)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
