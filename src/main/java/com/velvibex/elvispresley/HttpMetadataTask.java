/*
 * Lets the tag lookup read a track by its network URI.
 */
package com.velvibex.elvispresley;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags. */
public class HttpMetadataTask extends TrackInfoTask.TagLookup<String> {

    public HttpMetadataTask(TrackInfoListener listener, Runnable onError) {
        super(listener, onError);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The header-map overload is the one for network URIs; the empty map adds no headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
