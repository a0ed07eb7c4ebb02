/*
 * A single static helper that turns milliseconds into minutes and seconds.
 */
package com.aldevo.penuh.cinta123;

import java.util.Locale;

/**
 * Formats a playback position for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss": 83500 gives "1:23". Negative values give "0:00".
     */
    public static String format(int milliseconds) {
        // Integer division drops the remainder: 59999 gives "0:59". Minutes are not capped:
        // 3600000 gives "60:00".
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
