/*
 * Plain holder of artist, album and year; fields that are not set stay null.
 */
package com.aldevo.penuh.cinta123;

/**
 * Tags read from a clip.
 */
public class TrackMetadata {

    public String artist;
    public String album;
    public String year;
}
