/*
 * Keeps one CacheItem per source URI in a HashMap. Items are created on first write through
 * entry(), while readers get CacheItem.empty() for unknown URIs and add nothing. All map access is
 * synchronized on the instance, and setStatus calls the StatusListener only after leaving the lock
 * and only when the state changed. write() and read() share one binary layout, used both for the
 * cache file that AudioCacheSaver and AudioCacheLoader handle and for parcels. File paths come
 * from the static cache folder that setCacheFolder fills.
 */
package com.aldevo.penuh.cinta123;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's entries by URI. Files live in the cache folder under the app's files; a file
 * is written to its temp path while it downloads. The status listener hears each change of an
 * entry's status.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** The map that stands for no cache at all. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Static, so every map shares it; it stays "" until setCacheFolder runs.
     */
    private static volatile String cacheFolder = "";

    private final Map<String, CacheItem> entries = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /** Places the cache folder under the app's files; the cache service does this on creation. */
    static void setCacheFolder(Context context) {
        cacheFolder = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    static String tempPathOf(String targetPath) {
        return targetPath + ".part";
    }

    /**
     * Must be called with the lock held, as the synchronized setters do. read() uses it on a map
     * that no other thread can see yet.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = entries.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            entries.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = entries.get(fromUri);
        // Unknown URIs get the shared empty item and are not added, so isTracked stays false for
        // them.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cacheFolder;
    }

    @Override
    public void setListener(StatusListener onStatusChanged) {
        listener = onStatusChanged;
    }

    @Override
    public synchronized void setProgress(String fromUri, int percent) {
        entry(fromUri).progress = percent;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int percent, CacheItem.CacheState status) {
        // Two separate locked steps: the progress is stored before the listener hears of the new
        // status.
        setProgress(fromUri, percent);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(fromUri);
            // Compared before storing, so setting the same state twice notifies only once.
            changed = item.state != status;
            item.state = status;
        }
        // Read once into a local, so the null check and the call use the same listener.
        StatusListener current = listener;
        if (changed && current != null) {
            // Called outside the lock, so a listener can call back into this map without holding
            // its monitor.
            current.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setLocalPath(String fromUri, String toPath) {
        entry(fromUri).localPath = toPath;
    }

    @Override
    public synchronized void setComplete(String fromUri, boolean value) {
        entry(fromUri).complete = value;
    }

    @Override
    public synchronized boolean isTracked(String fromUri) {
        return entries.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = entries.get(fromUri);
        return item != null && item.complete;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    /** "" for a URI the cache has no path for. */
    @Override
    public synchronized String getTargetPath(String key) {
        return getItem(key).localPath;
    }

    @Override
    public String getTempPath(String key) {
        String target = getTargetPath(key);
        // For a target of "…/audio_cache/0000abcd.mp3" this gives
        // "…/audio_cache/0000abcd.mp3.part"; a URI with no path gives "".
        return target.length() > 0 ? tempPathOf(target) : "";
    }

    /**
     * A name made from the URI's hash, keeping the URI's file extension: the same URI always gets
     * the same file.
     */
    @Override
    public String generatePath(String key) {
        String path = key.split("[?#]")[0];
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot).toLowerCase(Locale.US) : "";
        return new File(cacheFolder, String.format(Locale.US, "%08x%s", key.hashCode(), extension)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Writes the entries in the form that read() takes back, for the cache file and parcels. */
    public synchronized void write(DataOutput out) throws IOException {
        // Layout: entry count, then for each entry the URI, state name, progress, complete flag
        // and local path. read() must take them back in exactly this order.
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.complete);
            out.writeUTF(item.localPath);
        }
    }

    public static AudioCacheMap read(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of 0 or less gives an empty map, and a URI that appears twice keeps its last
        // values because entry() reuses the first item.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.complete = in.readBoolean();
            item.localPath = in.readUTF();
        }
        return map;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeUTF throws UTFDataFormatException for a string of more than 65535 encoded
            // bytes; that is rethrown unchecked, since writeToParcel cannot throw IOException.
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // createByteArray reads back the single array that writeToParcel wrote.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
