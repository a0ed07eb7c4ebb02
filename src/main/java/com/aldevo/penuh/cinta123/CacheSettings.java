/*
 * Process-wide cache switches, all starting true, read through static getters; they are
 * package-private and volatile so code in this package can flip them on any thread and readers see
 * the new value.
 */
package com.aldevo.penuh.cinta123;

/**
 * Switches of the audio cache: whether it may be used at all, whether cached files are kept, and
 * whether queued items are downloaded on their own.
 */
public final class CacheSettings {

    static volatile boolean allowed = true;
    static volatile boolean cachingEnabled = true;
    static volatile boolean queueingEnabled = true;

    private CacheSettings() {
    }

    public static boolean isAllowed() {
        return allowed;
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isQueueingEnabled() {
        return queueingEnabled;
    }
}
