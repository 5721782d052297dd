/*
 * Base AsyncTask for track-tag lookups. TagLookup does the MediaMetadataRetriever work in
 * doInBackground, then onPostExecute hands the result either to a TrackInfoListener or to an error
 * runnable. Subclasses supply only setDataSource, which decides how the source parameter reaches
 * the retriever. The private failed flag carries the outcome from the background step to the
 * main-thread step.
 */
package com.velvibex.elvispresley;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup the screens hold while their progress dialog shows. It works off the main
 * thread and calls back on it; once cancelled, no callback arrives.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads a track's artist, album and year with MediaMetadataRetriever. The listener gets them,
     * or null when the track has none; the error runnable runs when the track can't be read.
     */
    abstract static class TagLookup<Params> extends TrackInfoTask<Params, TrackInfo> {
        private final TrackInfoListener listener;
        private final Runnable onError;
        /**
         * Written only in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step has finished.
         */
        private boolean failed;

        TagLookup(TrackInfoListener listener, Runnable onError) {
            this.listener = listener;
            this.onError = onError;
        }

        /**
         * The error path relies on this method throwing a RuntimeException when the source cannot
         * be opened. Failing any other way does not set failed.
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

        @SafeVarargs
        @Override
        protected final TrackInfo doInBackground(Params... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first element of the execute arguments is used.
                setDataSource(retriever, sources[0]);
            } catch (RuntimeException e) {
                // The null result is never delivered, because onPostExecute checks failed before
                // it calls the listener.
                failed = true;
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A failed release is only logged, and the tags already read are still returned.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // When all three tags are missing the listener receives null instead of an empty
            // TrackInfo. A file whose only tag is a title, which is not read here, therefore
            // yields null.
            return info.artist == null && info.album == null && info.year == null ? null : info;
        }

        @Override
        protected final void onPostExecute(TrackInfo info) {
            // A failure sends the call to the error runnable and skips the listener, so each
            // lookup produces exactly one of the two callbacks.
            if (failed) {
                onError.run();
            } else {
                listener.onTrackInfo(info);
            }
        }
    }
}
