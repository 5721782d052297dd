/*
 * Turns a millisecond count into clock text, using Locale.US so the digits do not depend on the
 * device locale.
 */
package com.velvibex.elvispresley;

import java.util.Locale;

/** Formats the service's times, given in milliseconds. */
public class TimeFormat {

    /** "m:ss", or "h:mm:ss" from one hour up; an unknown (negative) time is "0:00". */
    public static String format(int millis) {
        // Negative times are clamped to 0, and integer division drops partial seconds, so 65_999
        // ms becomes 65 s and prints "1:05".
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            // Minutes wrap at 60 inside the hour form, so 3_605_000 ms becomes 3605 s and prints
            // "1:00:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
