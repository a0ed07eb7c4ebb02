/*
 * Exercises the playlist managers, which are intent services that expand, load, save and cancel
 * playlists. Each one reports through broadcasts and keeps a static playlist that setUp clears.
 * Tests read the broadcast history in order and compare the status the manager returns. They age
 * the saved JSON by rewriting its savedTimeMillis. The flow on screen is: the first launch expands
 * and saves, a later launch within a day loads, and an aged file is expanded again.
 */
package com.aldevo.penuh.cinta123;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Extra names are built from this prefix, for example EXTRA + "STATUS" or EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.aldevo.penuh.cinta123.PlaylistManager.extra.";
    private static final String MANAGER_925 = "com.aldevo.penuh.cinta123.Audio262925.PlaylistManager.";
    private static final List<String> EXPANDED_925 = Arrays.asList("First Tone", "Second Tone", "Third Tone", "Last Tone");
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Every source reports 1000 ms with no preparation delay, so playback needs no per-clip
        // setup.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The manager playlists are static, so they are cleared to keep one test's list from
        // reaching the next.
        Audio262925_PlaylistManager.setPlaylist(null);
        Audio262930_PlaylistManager.setPlaylist(null);
    }

    /** The titles of the rows the list holds, shown or scrolled off. */
    private static List<String> rows(Audio262925 screen) {
        // Reads the adapter rather than the child views, so rows that are not laid out are
        // included.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** The statuses the manager broadcast, in order. */
    private List<String> broadcastStatuses(String manager) {
        List<String> statuses = new ArrayList<>();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            // A manager broadcast that carries a STATUS extra is recorded as that status even when
            // its action is EXPANDED or LOADED; the other two branches only catch those actions
            // without the extra.
            if (sent.getAction().startsWith(manager) && sent.hasExtra(EXTRA + "STATUS")) {
                statuses.add(sent.getStringExtra(EXTRA + "STATUS"));
            } else if (sent.getAction().equals(manager + "broadcast.PLAYLIST_EXPANDED")) {
                statuses.add("EXPANDED");
            } else if (sent.getAction().equals(manager + "broadcast.PLAYLIST_LOADED")) {
                statuses.add("LOADED");
            }
        }
        return statuses;
    }

    private File savedFile() {
        return new File(host.app.getFilesDir(), "Audio262925_playlist.json");
    }

    private void ageSavedFile(long ageMillis) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        // The saved time is moved back by ageMillis; a negative age puts it in the future.
        json.put("savedTimeMillis", System.currentTimeMillis() - ageMillis);
        Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsTheM3uAndSavesIt() {
        Audio262925 screen = host.launch(Audio262925.class).get();
        // No saved file yet gives NOT_FOUND, then an expansion whose result is saved to the files
        // dir.
        assertEquals(Arrays.asList("NOT_FOUND", "EXPANDED"), broadcastStatuses(MANAGER_925));
        assertEquals(EXPANDED_925, rows(screen));
        assertTrue(savedFile().exists());
    }

    @Test
    public void restartWithinADayLoadsTheSavedList() {
        ActivityController<Audio262925> first = host.launch(Audio262925.class);
        ((RecyclerView) first.get().findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.settle();
        first.pause().stop().destroy();
        host.settle();

        // The first launch's broadcasts are cleared so only the relaunch's statuses are compared.
        shadowOf(host.app).clearBroadcastIntents();
        Audio262925 again = host.launch(Audio262925.class).get();
        assertEquals(Arrays.asList("LOADED"), broadcastStatuses(MANAGER_925));
        assertEquals(PlaylistStatus.SAVED, Audio262925_PlaylistManager.readStatus(again));
        assertEquals(EXPANDED_925, rows(again));
        assertEquals(2, Audio262925_PlaylistManager.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aStaleSavedListIsExpandedAgain() throws Exception {
        host.launch(Audio262925.class).pause().stop().destroy();
        host.settle();
        // Two days old is past the one-day limit, so the relaunch reports STALE and expands again.
        ageSavedFile(2 * DAY);
        shadowOf(host.app).clearBroadcastIntents();
        Audio262925 screen = host.launch(Audio262925.class).get();
        assertEquals(Arrays.asList("STALE", "EXPANDED"), broadcastStatuses(MANAGER_925));
        assertEquals(EXPANDED_925, rows(screen));
    }

    @Test
    public void refreshShowsItsProgressWhileExpanding() {
        Audio262925 screen = host.launch(Audio262925.class).visible().get();
        host.settle();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(host.app).clearBroadcastIntents();
        screen.onOptionsItemSelected(refresh);
        // While expansion is pending, the refresh item shows a ProgressBar; once settled, the
        // action view is removed.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertEquals(Arrays.asList("EXPANDED"), broadcastStatuses(MANAGER_925));
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED_925, rows(screen));
    }

    @Test
    public void aCancelBeforeALoadOrAnExpandReportsOnlyTheCancel() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = "Audio262925/playlist_744622_633959_262925";
        Audio262925_PlaylistManager.setPlaylist(builder.build());
        for (String action : new String[]{"LOAD", "EXPAND"}) {
            shadowOf(host.app).clearBroadcastIntents();
            IntentService manager = host.service(Audio262925_PlaylistManager.class);
            Looper worker = AppHost.workerLooper(manager);
            // Pausing the worker looper queues both the work intent and CANCEL before either runs,
            // so the cancel is seen first.
            shadowOf(worker).pause();
            host.deliver(new Intent(MANAGER_925 + "action." + action, null, host.app, Audio262925_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", "Audio262925_playlist.json"));
            host.deliver(new Intent(MANAGER_925 + "action.CANCEL", null, host.app, Audio262925_PlaylistManager.class));
            shadowOf(worker).unPause();
            host.settle();
            // The status name comes from the action, so LOAD gives CANCELLED_LOADING and EXPAND
            // gives CANCELLED_EXPANDING.
            assertEquals(Arrays.asList("CANCELLED_" + action + "ING"), broadcastStatuses(MANAGER_925));
            assertEquals("CANCELLED_" + action + "ING", Audio262925_PlaylistManager.readStatus(host.app).name());
        }
    }

    @Test
    public void saveWithoutAPlaylistReportsErrorSaving() {
        // setUp left no playlist, so the save has nothing to write and reports ERROR_SAVING.
        host.deliver(new Intent(MANAGER_925 + "action.SAVE", null, host.app, Audio262925_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio262925_playlist.json"));
        host.settle();
        assertEquals(Arrays.asList("ERROR_SAVING"), broadcastStatuses(MANAGER_925));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio262925_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void audio262930ManagerExpandsTheArraysOfItsIntentAndLoadsThemBack() {
        String manager = "com.aldevo.penuh.cinta123.Audio262930.PlaylistManager.";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = "Audio262925/playlist_744622_633959_262925";
        Audio262930_PlaylistManager.setPlaylist(builder.build());
        // The Audio262930 manager expands the arrays named in the intent, here Audio262925's
        // resources, and saves to its own file because SAVE_AFTER_EXPANDING is set.
        host.deliver(new Intent(manager + "action.EXPAND", null, host.app, Audio262930_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio262925_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio262925_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio262925_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio262925_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio262930_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.settle();
        // The playlist is cleared before LOAD so the four items checked below must come from the
        // saved file.
        Audio262930_PlaylistManager.setPlaylist(null);
        host.deliver(new Intent(manager + "action.LOAD", null, host.app, Audio262930_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio262930_playlist.json"));
        host.settle();

        assertEquals(Arrays.asList("EXPANDED", "LOADED"), broadcastStatuses(manager));
        // A file saved moments earlier reads back as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio262930_PlaylistManager.getStatus(host.app));
        Playlist loaded = Audio262930_PlaylistManager.getPlaylist();
        assertEquals(4, loaded.size());
        assertEquals("Third Tone", loaded.getItem(2).title);
    }

    @Test
    public void aSavedTimeInTheFutureIsStale() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = "Audio262925/playlist_744622_633959_262925";
        new Playlist.PlaylistLoader(builder.build()).save(host.app, "Audio262925_playlist.json");
        // A saved time one minute ahead is treated as STALE, the same as an old one.
        ageSavedFile(-60000);
        host.deliver(new Intent(MANAGER_925 + "action.LOAD", null, host.app, Audio262925_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio262925_playlist.json"));
        host.settle();
        assertEquals(PlaylistStatus.STALE, Audio262925_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void anUnreadableFileFailsTheLoadAndIsNotLoaded() throws Exception {
        Files.write(savedFile().toPath(), "{ not a playlist".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "Audio262925_playlist.json");
        assertTrue(loader.hasFailed());

        for (Class<? extends IntentService> type : Arrays.asList(Audio262818_PlaylistManager.class,
                Audio262925_PlaylistManager.class, Audio262930_PlaylistManager.class)) {
            // The action prefix comes from the class name, so Audio262818_PlaylistManager becomes
            // com.aldevo.penuh.cinta123.Audio262818.PlaylistManager.
            String manager = "com.aldevo.penuh.cinta123." + type.getSimpleName().replace('_', '.');
            host.deliver(new Intent(manager + ".action.LOAD", null, host.app, type)
                    .putExtra(EXTRA + "FILENAME", "Audio262925_playlist.json"));
            host.settle();
            // Only the last broadcast is checked, since earlier ones come from the managers
            // handled before this one.
            Intent last = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
            assertEquals(manager + ".broadcast.PLAYLIST_NOT_LOADED", last.getAction());
            assertEquals("ERROR_LOADING", last.getStringExtra(EXTRA + "STATUS"));
        }
        // A failed load leaves the static playlist unset rather than partly filled.
        assertNull(Audio262925_PlaylistManager.getPlaylist());
    }
}
