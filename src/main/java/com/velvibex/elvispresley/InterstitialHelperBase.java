/*
 * Base for interstitial ad wrappers: subclasses report an ad state, readiness and whether they can
 * show, and do the real showing in tryShow. show stores a caller's action and, depending on the
 * state, runs it before the ad, after it, or leaves it for onAdClosed or onAdFailed, notifying
 * AdManager as each interstitial is handled. Static fields and one broadcast receiver share
 * playback data across instances: while awaitingItem is set, a Paused state broadcast stores its
 * current item.
 */
package com.velvibex.elvispresley;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static boolean shown;
    static AudioItem currentItem;

    static boolean awaitingItem;

    static Context appContext;

    private static AudioServiceReceiver stateReceiver;
    /**
     * At most one receiver is registered per process; further calls do nothing until
     * unregisterStateReceiver clears the field.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvibex.elvispresley.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver not registered
            // with this context; the field is cleared either way so registration can happen again.
            try {
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null &&
                    "com.velvibex.elvispresley.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateAction = intent.getStringExtra("com.velvibex.elvispresley.extra.STATE");
                // Enum valueOf throws if the extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateAction)) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingItem is set is captured;
                        // later ones are ignored once the flag is cleared.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.velvibex.elvispresley.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private Runnable pendingAction;
    boolean enabled = true;

    protected abstract int getAdState();

    protected abstract boolean isReady();

    protected abstract boolean canShow(Activity activity);

    // The ad state decides when the pending action runs: before showing, after showing, or on close/failure.
    public final boolean show(Activity activity, Runnable action) {
        // Kept in a field so the close or failure callbacks can run it later when the state defers
        // it.
        pendingAction = action;

        if (getAdState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        boolean result = tryShow(activity);

        // A failed tryShow runs the action at once whatever the state.
        if (!result || getAdState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        return result;
    }

    protected abstract boolean tryShow(Activity activity);

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so each action runs at most once across show and the
            // callbacks.
            pendingAction = null;
        }
    }

    protected final void onAdClosed() {
        if (getAdState() == AdState.ON_CLOSED || getAdState() == AdState.ON_CLOSED_OR_FAILED)
            runPendingAction();

        AdManager.onInterstitialHandled();
    }

    protected final void onAdFailed() {
        if (getAdState() == AdState.ON_CLOSED_OR_FAILED)
            runPendingAction();

        AdManager.onInterstitialHandled();
    }

    protected void onBeforeShow(Activity activity) {}
}
