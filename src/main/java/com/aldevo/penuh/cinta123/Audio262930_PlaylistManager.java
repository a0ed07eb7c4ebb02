/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast intent. Results go into a static playlist that other
 * components read through getPlaylist. Each step's status is both held in a field and committed to
 * private SharedPreferences, so the static helpers can query it from any context. A cancel intent
 * is intercepted in onStartCommand on the main thread, where it flags cancellation, stops the
 * current loader or builder and stops the service. Expand works on whatever playlist a prior load
 * or setPlaylist left in place, and can chain into a save.
 */
package com.aldevo.penuh.cinta123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extends IntentService, so every queued intent is handled in arrival order on a single background
 * thread, while onStartCommand still runs on the main thread for each incoming intent.
 */
public class Audio262930_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file shared by setStatus and getStatus; STATUS is the key
     * under which the PlaylistStatus enum name is stored.
     */
    final static String PLAYLIST_MANAGER_PREFERENCES = "com.aldevo.penuh.cinta123.Audio262930.PlaylistManager";
    final static String STATUS = "STATUS";

    // These are the Intent actions that this Service can handle
    final static String
            ACTION_LOAD
                    = "com.aldevo.penuh.cinta123.Audio262930.PlaylistManager.action.LOAD",
            ACTION_EXPAND
                    = "com.aldevo.penuh.cinta123.Audio262930.PlaylistManager.action.EXPAND",
            ACTION_SAVE
                    = "com.aldevo.penuh.cinta123.Audio262930.PlaylistManager.action.SAVE",
            ACTION_CANCEL
                    = "com.aldevo.penuh.cinta123.Audio262930.PlaylistManager.action.CANCEL";

    // These are the Intent broadcasts that this Service issues
    final static String
            BROADCAST_PLAYLIST_LOADED
                    = "com.aldevo.penuh.cinta123.Audio262930.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED
                    = "com.aldevo.penuh.cinta123.Audio262930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED
                    = "com.aldevo.penuh.cinta123.Audio262930.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED
                    = "com.aldevo.penuh.cinta123.Audio262930.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR
                    = "com.aldevo.penuh.cinta123.Audio262930.PlaylistManager.broadcast.ERROR";

    // These are the extra fields that can appear in the intents that are passed to this Service
    final static String
            EXTRA_FILENAME =
            "com.aldevo.penuh.cinta123.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID =
                    "com.aldevo.penuh.cinta123.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID =
                    "com.aldevo.penuh.cinta123.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID =
                    "com.aldevo.penuh.cinta123.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID =
                    "com.aldevo.penuh.cinta123.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
                    "com.aldevo.penuh.cinta123.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS =
                    "com.aldevo.penuh.cinta123.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID =
                    "com.aldevo.penuh.cinta123.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS =
                    "com.aldevo.penuh.cinta123.PlaylistManager.extra.STATUS";

    /**
     * Static so the playlist outlives each service instance; load and expand replace it only on
     * success, and getPlaylist and setPlaylist let other components read or seed it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false, so it affects every later intent this instance
     * handles.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader, created fresh by each load or save, so onStartCommand and
     * onDestroy can cancel whatever is running.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * The builder from the latest expand, kept both for cancellation and for the cancel check made
     * after building.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio262930_PlaylistManager() {
        super("Audio262930_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it can be called from any component without a
     * reference to the running service; returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                Audio262930_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE
        );
        if (sharedPreferences != null && sharedPreferences.contains(
                Audio262930_PlaylistManager.STATUS))
            result = PlaylistStatus.valueOf(
                    sharedPreferences.getString(
                            Audio262930_PlaylistManager.STATUS,
                            PlaylistStatus.UNKNOWN.name()
                    )
            );
        return result;
    }

    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        /*
         * Stop running operations when the service is destroyed. The loader is
         * left alone while a save is in progress.
         */
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistStore != null &&
                (this.playlistStore.isPending() || this.playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // The builder is stopped through its own cancel method, whereas the loader is stopped by
        // writing its state field directly.
        if (this.playlistExpander != null &&
                (this.playlistExpander.isPending() ||
                        this.playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // Load: an absent or empty filename fails at once with ERROR_LOADING and an error
            // broadcast, without touching the loader.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxPlaylistAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L
                );

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxPlaylistAge);
                    // Cancellation wins over the load result: a cancel seen by this flag, by the
                    // loader or by a builder left from an earlier expand reports CANCELLED_LOADING
                    // even if a playlist came back.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {

                        // A null result without cancellation carries whatever status loadPlaylist
                        // set, for example STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                        // tell why nothing loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);

                    } else {

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent so
                            // receivers calling getPlaylist see the new one; this broadcast has no
                            // status extra, so FRESH is visible only through getStatus.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once into a local, so the builder below works from
                // this snapshot.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String originalPlaylistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a missing
                    // filename passes this test but is then rejected by savePlaylist, which
                    // reports ERROR_SAVING.
                    final boolean save = !"".equals(outputFilename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false
                    );

                    Playlist expandedPlaylist = null;

                    // A cancel before building is reported below, with one during building.
                    if (!cancelled && playlist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {

                            // The builder is given the loaded playlist's id and name; its
                            // descriptive fields are copied below and its tracks come from four
                            // string-array resources.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    playlist.id,
                                    playlist.name
                            );

                            if (playlistExpander != null) {

                                String[] fileNames = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] tracksTypes = null;

                                // Missing extras fall back to resource id 0; the four arrays are
                                // handed to addTracks together as one set.
                                fileNames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                tracksTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                playlistExpander.image = playlist.image;

                                expandedPlaylist = playlistExpander.addTracks(
                                        fileNames,
                                        titles,
                                        descriptions,
                                        tracksTypes
                                ).build();

                            }

                        }
                    }

                    // Checked before the null result, so a cancel before or during building
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (cancelled || playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);

                    } else if (expandedPlaylist == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);

                    } else {

                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id
                            );
                            sendBroadcast(broadcastIntent);
                        }
                        // The chained save runs on the same worker thread after the expanded
                        // broadcast, so receivers hear about the expansion before the saved or
                        // error broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, outputFilename);
                        }
                    }
                } else {
                    // No Playlist loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist currently is; a null playlist or a null or
                // empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do
            }
        }
    } // onHandleIntent

    /**
     * Shared failure broadcast: EXTRA_STATUS carries the current status field, so callers set the
     * status before calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the file loads and is young enough; the other paths return
     * null after setting a status that explains why, except a cancel, which leaves LOADING for the
     * caller to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAge) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {

            try {
                // The clock is read before loading so the time spent reading the file does not
                // count toward its age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                    return null;

                // With the default limit of 86400000, a file saved 90000000 ms before now gives
                // fileAge 90000000, over the limit, so the status becomes STALE and null is
                // returned; a saved time in the future also counts as stale, and a limit of zero
                // or less skips the check.
                long fileAge = now - playlistStore.savedTimeMillis;
                if (maxPlaylistAge > 0 && (fileAge < 0 || fileAge > maxPlaylistAge)) {
                    setStatus(PlaylistStatus.STALE);

                } else {
                    result = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return result;
    }

    /**
     * Any path that does not reach the success broadcast falls through to ERROR_SAVING: a null
     * playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore means a cancel during the save reaches this loader rather
            // than the one used for loading.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then commits synchronously so a getStatus call from another component
     * right afterwards sees the new value rather than a pending write.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context but
     * only see the last value committed by setStatus.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistManagerStatus = getStatus(contextWrapper);
        return playlistManagerStatus == PlaylistStatus.LOADING ||
                playlistManagerStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistManagerStatus = getStatus(contextWrapper);
        return playlistManagerStatus == PlaylistStatus.SAVING ||
                playlistManagerStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach an operation the
     * worker thread is in the middle of; stopSelf leads to onDestroy, and the intent is still
     * passed on to super.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
