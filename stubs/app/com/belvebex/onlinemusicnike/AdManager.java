/*
 * Stand-in for the ad service that the screens front with AdManager. The ad network is not
 * rebuilt here: this stand-in shows no ad and leaves the screen's ad area empty.
 */
package com.belvebex.onlinemusicnike;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into adLayout; the stand-in shows none, so the layout stays empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /** Would resume the ads of a screen that comes back; there are none to resume. */
    public static void resume() {
    }
}
