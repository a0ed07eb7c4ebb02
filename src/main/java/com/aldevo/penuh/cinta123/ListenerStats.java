/*
 * A plain holder whose public counters are filled by a parser, with a song title read through
 * getSongTitle; counters default to zero and the title to empty.
 */
package com.aldevo.penuh.cinta123;

/**
 * What a track info task found: a Shoutcast server's listener statistics, or a clip's tags. The
 * single empty() instance means nothing was found and is compared by identity.
 */
public class ListenerStats {

    /**
     * Shared sentinel tested with == rather than by content, so its fields must never be filled
     * in.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    /** 1 when the server's source is connected, 0 when not. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
