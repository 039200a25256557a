/*
 * Stand-in for the ad network, which is not part of this build:
 * it loads no ad and makes no network call; it only hides the layout reserved for the ad.
 */
package com.calvilin.masterketawaayam;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** Shows no ad: hides the ad's layout. */
    public static void load(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh: no ad is shown. */
    public static void refresh() {
    }
}
