/*
 * Looks up the app's label through its resource id: callers first get the id with getIndex and
 * then pass it to get for the text.
 */
package com.velvibex.elvispresley;

import android.content.Context;

/** The station's name, which the share text falls back to: the app's label. */
public class AppName {

    public static int getIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String get(Context context, int index) {
        return context.getString(index);
    }
}
