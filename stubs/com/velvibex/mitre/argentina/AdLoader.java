package com.velvibex.mitre.argentina;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. It shows no ads; an interstitial runs what follows at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into the layout; the layout stays empty. */
    public static void loadAds(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    /** Runs what follows the interstitial, which is never shown. */
    public static void runAfterInterstitial(Activity activity, Runnable next) {
        next.run();
    }
}
