/*
 * Ad hooks for the app's screens: loading an ad only hides the given container so it takes no
 * room, and the restart hook has no work.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: no ad is loaded, and the
 * screen's ad area stays hidden so that the screen runs without it.
 */
public class AdHelper {
    public static void loadAd(Activity activity, LinearLayout container) {
        // A null container means the screen has no ad area, so there is nothing to hide.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
