/*
 * Describes one playlist track: its source kind, address, and display text, plus artist, album and
 * year that can be filled in later. Identity for comparisons is only the type and uri, and the
 * parcel form carries every field so an item can travel in broadcasts and intents.
 */
package com.aldevo.penuh.cinta123;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name inside the playlist folder, a file path, or
 * a URL for remote clips and live streams.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the track types arrays name these in lower case.
     */
    public enum TrackType {
        ASSET, FILE, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Trims and upper-cases before lookup, so " remote " gives REMOTE; any other word throws
         * IllegalArgumentException.
         */
        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Shared by empty(); it is an ASSET item whose uri, title and description are "".
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    /**
     * Mutable and "" by default; they travel in the parcel but take no part in matches().
     */
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Items reached by URL: their address is worth passing on.
     */
    public boolean isShareable() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /**
     * Remote clips can be kept in the audio cache; live streams never end, so they cannot.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * The same track: the same source and address.
     */
    public boolean matches(AudioItem other) {
        // Title, description and tags are ignored: two REMOTE items with the same URL match even
        // with different titles.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal, while null and an item are not, whichever side the null is on.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match createFromParcel: uri, title, description, type name,
        // artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
