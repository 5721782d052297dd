/*
 * Passes the listener and error callback on to TrackInfoTask.TagLookup and supplies only the way
 * the retriever is pointed at a bundled asset.
 */
package com.velvibex.elvispresley;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled file's tags. */
public class AssetInfoTask extends TrackInfoTask.TagLookup<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoListener listener, Runnable onError) {
        super(listener, onError);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // The offset and length are needed because an asset's descriptor can cover a larger file,
        // with the asset occupying only that byte range.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
