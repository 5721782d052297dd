/*
 * Four distinct int codes, 0 to 3, compared by value; nothing in this class acts on them.
 */
package com.velvibex.elvispresley;

/** When an interstitial's pending action runs. */
public class AdState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSED = 2;
    public static final int ON_CLOSED_OR_FAILED = 3;
}
