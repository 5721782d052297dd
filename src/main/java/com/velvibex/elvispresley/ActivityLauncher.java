/*
 * Defers a startActivity call: the activity and intent are captured at construction, and the
 * screen opens only when run() is called, on whatever thread calls it.
 */
package com.velvibex.elvispresley;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen when it runs. */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
