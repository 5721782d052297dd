/*
 * Process-wide mutable bounds that stay zero until some code assigns them.
 */
package com.velvibex.elvispresley;

/** The largest bitmap size the hardware canvas takes, read by MaxTextureSizeLinearLayout. */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
