/*
 * Integer constants naming the moment a deferred action runs relative to an interstitial; the
 * private constructor keeps the class from being instantiated.
 */
package com.aldevo.penuh.cinta123;

/**
 * When an interstitial helper runs the action it was given by show().
 */
public final class InterstitialState {

    /** Before the ad is even tried. */
    public static final int RUN_BEFORE_SHOW = 0;
    /** As soon as the ad is shown. */
    public static final int RUN_AFTER_SHOW = 1;
    /** When the shown ad is closed. */
    public static final int RUN_ON_CLOSE = 2;
    /** When the ad is closed or dismissed after a failure. */
    public static final int RUN_ON_CLOSE_OR_FAILURE = 3;

    private InterstitialState() {
    }
}
