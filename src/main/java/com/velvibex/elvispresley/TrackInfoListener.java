/*
 * Callback that TagLookup.onPostExecute invokes when the tags were read.
 */
package com.velvibex.elvispresley;

/** Gets a track's tags, or null when none can be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
