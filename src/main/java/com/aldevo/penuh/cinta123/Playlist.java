/*
 * Holds a screen's track list, a current index and a shuffle permutation, and moves through them
 * with next() and previous(), which translate between play-order steps and item indices through
 * stepOf and indexAt. PlaylistBuilder creates the list from resource arrays, expands any .m3u
 * entry by reading it from the web, a file or the assets folder named after the playlist, and
 * applies shuffle last. PlaylistLoader writes the whole state, including currentIndex and the
 * order array, to private storage as JSON and rebuilds a Playlist from it. The static appContext
 * is set by the builder, isExpandable and load, and expand uses it to open assets.
 */
package com.aldevo.penuh.cinta123;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one audio screen with the current track, the shuffle order and the modes. The name
 * ("Audio262925/playlist_744622_633959_262925") is also the asset folder and the identity, so a
 * rebuilt or reloaded list matches the one it replaces.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL for the next button; AUTOMATIC when a track has played to its end. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistOrigin { AUTOMATIC }

    /** Whether a files array holds a playlist file, by array id; cleared by resetCache. */
    private static final SparseBooleanArray expandableCache = new SparseBooleanArray();
    /** Reads playlist assets for builders made without a Context. */
    private static Context appContext;

    public final String id;
    public final String name;
    /**
     * Always the same string as name; asset reads in the builder use that name as the folder.
     */
    public final String folder;
    public String author = "";
    public String link = "";
    public String description = "";
    public String image = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    String activityClassName;
    /**
     * Positions in this list are what currentIndex and the order array refer to.
     */
    private final List<AudioItem> items;
    /** The play order while shuffled, a permutation of the indices. */
    private int[] order;
    /**
     * Stays -1 until setCurrentIndex, next or previous chooses a track.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order, so order[i] == i until shuffle() runs.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 while no track is chosen. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves the current track as it was. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Compares with AudioItem.matches and returns the first hit, so duplicates resolve to the
     * lowest index.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose uri is
     * null.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A track that has ended under ONE_TRACK is played
     * again. Past the last track the list wraps unless repeat is OFF; then it stays and returns
     * false.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats the track; the next button still moves on under
        // ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track stepOf returns -1, so the step is 0: the first item, or order[0]
        // when shuffled.
        int step = stepOf(currentIndex) + 1;
        // Example with 3 sequential tracks at index 2: step becomes 3; with repeat OFF it returns
        // false and keeps index 2, with ALL_TRACKS or a manual next under ONE_TRACK it wraps to
        // step 0.
        if (step >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = 0;
        }
        currentIndex = indexAt(step);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first it wraps unless repeat is
     * OFF, and then it stays and returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From no current track the step is -2, which also takes the wrap branch: with repeat on
        // it lands on the last step, with OFF it returns false.
        int step = stepOf(currentIndex) - 1;
        if (step < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = items.size() - 1;
        }
        currentIndex = indexAt(step);
        return true;
    }

    /**
     * Draws a new play order. The current track goes first, so the tracks not yet heard follow it.
     */
    public void shuffle() {
        // Fisher-Yates shuffle of the existing order array; it runs whatever shuffleMode is, but
        // the order is only followed in SHUFFLE mode.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current track into step 0; the scan always ends because order is a permutation
        // of every index. Example: order [2,0,1] with current 1 becomes [1,0,2].
        if (isValidIndex(currentIndex)) {
            int at = 0;
            while (order[at] != currentIndex) {
                at++;
            }
            order[at] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Maps an item index to its play-order step; sequentially they are equal, and a negative index
     * passes through so callers can start before step 0. Shuffled, it scans order linearly.
     */
    private int stepOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE || index < 0) {
            return index;
        }
        int step = 0;
        while (order[step] != index) {
            step++;
        }
        return step;
    }

    /**
     * Inverse of stepOf: the item index found at a play-order step.
     */
    private int indexAt(int step) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[step] : step;
    }

    /** The same playlist, perhaps rebuilt or reloaded. */
    public boolean matches(Playlist other) {
        // Compares names only, so lists with different ids but the same name match.
        return other != null && TextUtils.equals(name, other.name);
    }

    /** The same playlist, already on the same tracks and the same current track. */
    public boolean isSame(Playlist other) {
        if (other == this) {
            return true;
        }
        // Cheap checks come first; equal sizes also keep the loop below within other.items.
        if (!matches(other) || currentIndex != other.currentIndex || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist shuffled alike, so neither needs shuffling to follow the other. */
    public boolean isEquivalent(Playlist other) {
        // Arrays.equals compares the two permutations element by element.
        return other == this || (isSame(other) && shuffleMode == other.shuffleMode
                && Arrays.equals(order, other.order));
    }

    public static void resetCache() {
        synchronized (expandableCache) {
            expandableCache.clear();
        }
    }

    /**
     * True when an entry of the files array is itself a playlist file (.m3u), which then has to be
     * expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Stored even when the answer is cached, so a builder made without a Context can still
        // read assets later.
        appContext = context.getApplicationContext();
        synchronized (expandableCache) {
            // Computed once per filesRes; later calls return the stored answer until resetCache().
            if (expandableCache.indexOfKey(filesRes) < 0) {
                Resources resources = context.getResources();
                String[] files = resources.getStringArray(filesRes);
                String[] types = resources.getStringArray(typesRes);
                boolean expandable = false;
                // types is indexed with the same i, so it must be at least as long as files.
                for (int i = 0; i < files.length; i++) {
                    expandable |= isPlaylistFile(files[i], AudioItem.TrackType.parse(types[i]));
                }
                expandableCache.put(filesRes, expandable);
            }
            return expandableCache.get(filesRes);
        }
    }

    static boolean isPlaylistFile(String file, AudioItem.TrackType type) {
        // Drops any query or fragment and lowercases before testing: "list.M3U?x=1" tests as
        // "list.m3u", while a name ending in .m3u8 does not count.
        String path = file.split("[?#]")[0].toLowerCase(Locale.US);
        // Live streams are never expanded, even when their URL ends in .m3u.
        return !type.isLiveStream() && path.endsWith(".m3u");
    }

    /**
     * Case-insensitive scheme check; any other scheme counts as not a URL.
     */
    private static boolean isUrl(String uri) {
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Builds a playlist from the four track arrays. An entry whose file is a playlist file is
     * expanded into one track per entry of that file.
     */
    public static class PlaylistBuilder {

        private enum BuilderState { PENDING, RUNNING, DONE }

        public String name;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String author = "";
        public String link = "";
        public String description = "";
        public String image = "";
        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so another thread polling isPending or isRunning sees the change.
         */
        private volatile BuilderState state = BuilderState.PENDING;
        /**
         * volatile because cancel() may be called from another thread while addTracks runs.
         */
        private volatile boolean cancelled;
        /**
         * Set by any playlist file that could not be read and never cleared, so build() returns
         * null from then on.
         */
        private boolean failed;

        /**
         * Leaves id and name null; build() then gives the playlist a null id and name unless name
         * is set first.
         */
        public PlaylistBuilder(Context context) {
            this(null, null);
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * All four arrays are read in full and must line up entry for entry.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Stops between tracks once cancelled; a playlist file that cannot be read makes build()
         * return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // RUNNING only while the loop runs and DONE afterwards, even when cancelled part way;
            // the builder never returns to PENDING.
            state = BuilderState.RUNNING;
            // Cancellation is checked before each entry, and expand checks it per line, so a
            // cancelled build keeps the tracks gathered so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (isPlaylistFile(files[i], type)) {
                    try {
                        expand(files[i], type, titles[i], descriptions[i]);
                    } catch (IOException e) {
                        // The error is only logged; remaining entries are still added, but failed
                        // makes build() return null.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            state = BuilderState.DONE;
            return this;
        }

        /**
         * Reads an .m3u: "#EXTINF:seconds,Title" names the entry that follows, other # lines are
         * comments. URLs keep a stream's type, absolute paths are files, other entries are assets
         * of the playlist folder.
         */
        private void expand(String file, AudioItem.TrackType type, String title, String description)
                throws IOException {
            // Holds the #EXTINF title until the next entry line uses it.
            String entryTitle = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(file, type),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // Needs a comma after position 0: "#EXTINF:123,Song A" gives "Song A"; an
                    // #EXTINF line without a comma falls through and, starting with #, is skipped.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Example: an http entry in a live-stream playlist keeps the stream's
                        // type, in any other playlist it becomes REMOTE; "/x/a.mp3" becomes FILE;
                        // "b.mp3" becomes ASSET.
                        AudioItem.TrackType entryType = isUrl(line)
                                ? (type.isLiveStream() ? type : AudioItem.TrackType.REMOTE)
                                : line.startsWith("/") ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET;
                        // Without a title the part after the last slash is used: "music/b.mp3"
                        // gives "b.mp3"; an entry ending in a slash gives an empty name, and the
                        // entry then takes the title from the resource array.
                        String name = entryTitle != null ? entryTitle : line.substring(line.lastIndexOf('/') + 1);
                        items.add(new AudioItem(line, name.length() > 0 ? name : title, description, entryType));
                        // Cleared so an #EXTINF title applies to one entry only.
                        entryTitle = null;
                    }
                }
            }
        }

        /**
         * Picks the source from the playlist file's own location: a URL over HTTP, FILE type from
         * disk, anything else from assets under the builder's name folder.
         */
        private InputStream open(String file, AudioItem.TrackType type) throws IOException {
            if (isUrl(file)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Only 200 is accepted; any other status throws and marks the build failed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                return connection.getInputStream();
            }
            if (type == AudioItem.TrackType.FILE) {
                return new FileInputStream(file);
            }
            // appContext is static and set by whichever builder, loader or isExpandable call ran
            // last; without one, assets cannot be read.
            if (appContext == null) {
                throw new IOException("No context to read the asset " + file);
            }
            // Assets are looked up under name + "/", so name must be set before addTracks for
            // relative entries to resolve.
            return appContext.getAssets().open(name + "/" + file);
        }

        public Playlist build() {
            // A failed expansion discards everything, including the tracks that were read.
            if (failed) {
                return null;
            }
            // The item list is copied, so later addTracks calls on this builder do not change a
            // built playlist; the id falls back to the name.
            Playlist playlist = new Playlist(id != null ? id : name, name, new ArrayList<>(items));
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.author = author;
            playlist.link = link;
            playlist.description = description;
            playlist.image = image;
            // currentIndex is still -1 here, so shuffle() swaps nothing to the front and the whole
            // order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time it was saved, and loads
     * it back. A manager stops a load by setting the state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, COMPLETE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in System.currentTimeMillis() time. */
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file; an unreadable file leaves the
         * loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            appContext = context.getApplicationContext();
            // begin moves only PENDING to RUNNING; an already CANCELLED loader stays so and the
            // read stops after its first buffer.
            begin();
            byte[] data;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Each buffer is read before the cancel check, so a cancelled load stops after one
                // more 8192-byte read.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                data = bytes.toByteArray();
            }
            // A cancelled load returns with no playlist or savedTimeMillis set and keeps the
            // CANCELLED state.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // If cancelled while tracks are parsed, the list built so far is still stored
                // below, and finish() leaves the state CANCELLED.
                Playlist loaded = fromJson(json);
                // Read after parsing, so a file missing the timestamp fails as a whole and leaves
                // playlist unchanged.
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = loaded;
                finish(LoaderState.COMPLETE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            begin();
            String text;
            try {
                // Serializing first means a JSON error fails before the file is opened, so an
                // earlier file of that name is left as it was.
                text = toJson(playlist, System.currentTimeMillis()).toString();
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE overwrites any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            finish(LoaderState.COMPLETE);
        }

        /** The loaded playlist, or the one being saved. */
        public Playlist getPlaylist(Context context) {
            // The context is not used.
            return playlist;
        }

        private void begin() {
            // Only a fresh loader moves to RUNNING; a reused one keeps its COMPLETE, FAILED or
            // CANCELLED state while it runs again.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish(LoaderState end) {
            // CANCELLED is final: a finishing load or save never overwrites it.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Writes every field fromJson reads, including the raw order array, so a reload keeps the
         * same shuffle.
         */
        private static JSONObject toJson(Playlist p, long savedTimeMillis) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("savedTimeMillis", savedTimeMillis);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("author", p.author);
            json.put("link", p.link);
            json.put("description", p.description);
            json.put("image", p.image);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("playerState", p.playerState.name());
            json.put("origin", p.origin.name());
            // JSONObject.put drops the key for a null value, so on load optString falls back to
            // null.
            json.put("activityClassName", p.activityClassName);
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : p.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            // tracks, id, name, the modes, playerState, origin, currentIndex and order are
            // required; a missing one throws JSONException.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            // The constructor fills order with the identity, which the saved order overwrites
            // below.
            Playlist p = new Playlist(json.getString("id"), json.getString("name"), items);
            p.author = json.optString("author");
            p.link = json.optString("link");
            p.description = json.optString("description");
            p.image = json.optString("image");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            p.origin = PlaylistOrigin.valueOf(json.getString("origin"));
            p.activityClassName = json.optString("activityClassName", null);
            // setCurrentIndex ignores an index outside the loaded list, leaving -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            JSONArray order = json.getJSONArray("order");
            // A saved order of a different length is ignored and the identity order stays.
            if (order.length() == p.order.length) {
                for (int i = 0; i < order.length(); i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            return p;
        }
    }
}
