/*
 * Opens a media retriever over the slice of the app package that the asset descriptor covers and
 * hands it to fromTags in TrackInfoTask to build the ListenerStats.
 */
package com.aldevo.penuh.cinta123;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a clip shipped as an asset.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(ListenerCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats read(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this clip, because an asset descriptor can
            // point into the middle of a larger file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // Closed in finally, so the descriptor is released whether setDataSource succeeds or
            // throws; an exception still reaches the caller of read.
            asset.close();
        }
        return fromTags(retriever);
    }
}
