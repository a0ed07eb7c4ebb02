/*
 * Subclasses supply read, which runs in doInBackground on a worker thread. onPostExecute then
 * reports either the thrown error or the stats on the main thread. fromTags builds stats from a
 * clip's metadata tags.
 */
package com.aldevo.penuh.cinta123;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what is known of a track off the main thread and reports it to its callback, unless it
 * was cancelled first.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ListenerStats> {

    /** Raw results of a statistics request: the stats, or the page that could not be used. */
    public interface TrackCallback {
        void onStats(ListenerStats stats);

        void onError(String html, int code);
    }

    private final ListenerCallback callback;
    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private Throwable error;

    protected TrackInfoTask(ListenerCallback callback) {
        this.callback = callback;
    }

    protected abstract ListenerStats read(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final ListenerStats doInBackground(P... sources) {
        try {
            // Only the first source is read.
            return read(sources[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // Any exception from read, checked or not, is reported in place of the stats.
        if (error != null) {
            callback.onListenerError(error);
        } else {
            callback.onListenerComplete(stats);
        }
    }

    /**
     * A clip's title and bitrate tags; empty() when it has neither.
     */
    static ListenerStats fromTags(MediaMetadataRetriever retriever) throws IOException {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (title == null && bitrate == null) {
                return ListenerStats.empty();
            }
            ListenerStats stats = new ListenerStats();
            stats.songTitle = title != null ? title : "";
            // The bitrate tag is divided by 1000: "128000" gives 128. A tag that is not a number
            // throws NumberFormatException after the retriever is released.
            stats.bitrate = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
            return stats;
        } finally {
            // The retriever is released on every path, so callers must not use it afterwards.
            retriever.release();
        }
    }
}
