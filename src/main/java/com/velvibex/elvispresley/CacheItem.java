/*
 * A mutable holder that the cache map writes under its lock; its defaults describe a uri the cache
 * has never seen.
 */
package com.velvibex.elvispresley;

/** What the cache knows of one uri. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public CacheState status = CacheState.NONE;
    /** The file at path is fully downloaded. */
    public boolean complete;
    /** The saved playback position in ms; -1 when none is stored. */
    public int progress = -1;
    /** The full path of the local file. */
    public String path = "";

    public static CacheItem empty() {
        // A new object on each call, so callers can change it without affecting any other item.
        return new CacheItem();
    }
}
