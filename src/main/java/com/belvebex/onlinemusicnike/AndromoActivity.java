/*
 * Gives every screen of the app the same start-up: a status bar colour, its layout, a toolbar with
 * or without an Up arrow, a log line and an ad load half a second later. onCreate drives this
 * through hooks that subclasses override (setContentView, isToolbarEnabled, isDetailActivity,
 * isParentReachable and others). onPostCreate hands the theme's primary colour to
 * onToolbarSwatchReady once the views exist. The pending ad load is the only state carried between
 * onCreate and onDestroy. ParentReachabilityChecker asks the package manager whether a screen's
 * declared parents exist as activities of the app.
 */
package com.belvebex.onlinemusicnike;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content and toolbar up, hands the toolbar's
 * colours to the screen, loads the screen's ad a moment after it starts, and offers Up navigation
 * to a parent screen where the app has one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";
    private static final long AD_LOAD_DELAY_MILLIS = 500;

    /**
     * Built with the activity on the main thread, so the delayed ad load runs there. It posts
     * delayedAdLoad in onCreate and removes it in onDestroy.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen's parent screens can be reached, for its Up button. */
    public static class ParentReachabilityChecker {

        public ParentReachabilityChecker() {
        }

        /** True when one of the activity's parent classes is a screen of this app other than itself. */
        public boolean isReachable(Activity activity, String flavor) {
            // Only AndromoActivity subclasses can name parents, so any other activity has none to
            // reach.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            for (String parent : parents) {
                // The screen's own class is skipped so it never counts as its own parent.
                if (parent.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a class the app does not
                    // declare as an activity, so the first declared parent answers true. With the
                    // default empty array the loop never runs and the answer is false.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the status bar already has its colour when the layout
        // first appears.
        if (!getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // With the defaults (isDetailActivity and isParentReachable both false), the Up
                // arrow stays hidden.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        Log.i(TAG, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        // About 500 ms later onDelayedAdLoad runs on the main thread, unless the screen is
        // destroyed first.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now: hand it the toolbar's colour for them.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so an ad load posted less than 500 ms ago never reaches
        // a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen, so the user returns to whatever is below it in the task; no
            // parent screen is started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the screen's layout; called from onCreate before the screen looks its views up. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True when the screen colours its window itself; otherwise the status bar takes the theme's dark primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screens that are this screen's parents. */
    public String[] getParentClassNamesArray() {
        // Subclasses with parent screens override this. The empty default makes
        // ParentReachabilityChecker answer false.
        return new String[0];
    }

    /** Called with the toolbar's body and icon colours; -1 stands for "no colour". */
    protected void onToolbarSwatchReady(int bodyColor, int iconColor) {
    }

    /** Called a moment after the screen is created, to load its ad. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Finishes the options menu that the screen has inflated. With addCommonItems the base would
     * add the app's common items; this app has none, so only the menu's visibility is decided.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // inflater and addCommonItems are not read. The menu goes to AppCompatActivity's
        // onCreateOptionsMenu unchanged, and its result is returned.
        return super.onCreateOptionsMenu(menu);
    }
}
