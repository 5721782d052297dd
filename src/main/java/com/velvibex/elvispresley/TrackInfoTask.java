package com.velvibex.elvispresley;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup the screens hold while their progress dialog shows. It works off the main
 * thread and calls its listener on it; once cancelled, no callback arrives.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads artist, album and year from a retriever whose data source is set; null when none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
