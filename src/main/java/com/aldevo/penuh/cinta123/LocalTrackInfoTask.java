/*
 * Gives TrackInfoTask a read step that points a MediaMetadataRetriever at the given path and turns
 * its tags into ListenerStats through fromTags.
 */
package com.aldevo.penuh.cinta123;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a clip stored as a file.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {

    public LocalTrackInfoTask(ListenerCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats read(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // An unreadable path throws here, and the exception propagates out of read.
        retriever.setDataSource(path);
        return fromTags(retriever);
    }
}
