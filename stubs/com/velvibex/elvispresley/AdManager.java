package com.velvibex.elvispresley;

import android.app.Activity;

/**
 * Stand-in for the ad layer, which is not rebuilt here: no ad network is called and no ad is
 * shown. It only lets the app's own code run.
 */
public class AdManager {

    public static void initialize() {
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onInterstitialHandled() {
    }

    /** No interstitial is shown: the launch runs at once. */
    public static void showThenLaunch(Activity activity, Runnable launch) {
        launch.run();
    }
}
