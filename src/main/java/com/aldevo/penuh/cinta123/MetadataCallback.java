/*
 * A single-method callback delivering TrackMetadata, which may be null.
 */
package com.aldevo.penuh.cinta123;

/**
 * Receives a clip's tags, or null when it has none.
 */
public interface MetadataCallback {

    void onMetadata(TrackMetadata metadata);
}
