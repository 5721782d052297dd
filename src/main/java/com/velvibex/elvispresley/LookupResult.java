/*
 * Holds the seven fields of one status line as immutable values, with one shared empty instance.
 */
package com.velvibex.elvispresley;

/** A live stream's status, as a Shoutcast-style server's /7.html page reports it. */
public class LookupResult {
    /**
     * All zeros with an empty title; as a singleton it can be told apart from a real result with
     * ==.
     */
    private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * The last field of the line, so it keeps any commas the title had.
     */
    private final String songTitle;

    public LookupResult(int currentListeners, int status, int peakListeners, int maxListeners,
                        int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared "no result"; callers compare with it by identity. */
    public static LookupResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
