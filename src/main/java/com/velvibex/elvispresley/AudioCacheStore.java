/*
 * AudioCacheMap implements this; every method is keyed by the uri string, and the setters accept a
 * uri that has no entry yet.
 */
package com.velvibex.elvispresley;

/** The audio cache: per uri, a local file, its download status and a saved playback position. */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    String getDirectory();

    void setListener(StatusListener listener);

    void setProgress(String uri, int progress);

    void updateStatus(String uri, int progress, CacheItem.CacheState state);

    void setStatus(String uri, CacheItem.CacheState state);

    void setPath(String uri, String path);

    void setComplete(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isCached(String uri);

    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    /**
     * Returns a path only; creating the file is left to the caller.
     */
    String createTempPath(String uri);
}
