package com.velvibex.elvispresley;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags. */
public class HttpMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public HttpMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
