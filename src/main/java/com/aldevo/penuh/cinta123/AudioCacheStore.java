/*
 * Declares the cache operations the rest of the app uses, keyed by source URI. Setters create
 * entries as needed, getters answer for unknown URIs without adding them, and path methods map a
 * URI to its finished and in-progress files. The listener hears each status change.
 */
package com.aldevo.penuh.cinta123;

/**
 * The audio cache's entries by URI, and the paths of their files.
 */
public interface AudioCacheStore {

    interface StatusListener {
        /**
         * Called with the URI and its new state once the state has been stored.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    CacheItem getItem(String fromUri);

    String getCachePath();

    void setListener(StatusListener onStatusChanged);

    /**
     * Percent of the download done; the store keeps the number as it is given.
     */
    void setProgress(String fromUri, int percent);

    void setProgressAndStatus(String fromUri, int percent, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setLocalPath(String fromUri, String toPath);

    void setComplete(String fromUri, boolean value);

    boolean isTracked(String fromUri);

    /** Tracked with a complete file. */
    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    /** Where the finished file of the URI is kept. */
    String getTargetPath(String key);

    /** Where the file of the URI is written while it downloads. */
    String getTempPath(String key);

    /** Chooses the file name of a new entry inside the cache folder. */
    String generatePath(String key);
}
