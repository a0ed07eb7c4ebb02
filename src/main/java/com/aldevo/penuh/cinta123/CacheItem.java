/*
 * Holds the mutable status of one cached audio item, read and written through public fields,
 * starting at NONE with zero progress and an empty path.
 */
package com.aldevo.penuh.cinta123;

/**
 * One entry of the audio cache: its status, download progress, whether the file is complete,
 * and where it is kept.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * One instance stands for every untracked item, so a change to its fields would be seen by
     * every holder of it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean complete;
    public CacheState state = CacheState.NONE;
    public int progress;
    public String localPath = "";

    /** The shared entry that stands for an item the cache does not track. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
