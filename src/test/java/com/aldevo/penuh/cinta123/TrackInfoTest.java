/*
 * Tests the track-info action of the audio screens' context menus against three sources: a
 * ShoutcastStub running as a separate java process, a stream address where nothing listens, and a
 * local clip whose tags are preset in Robolectric's metadata retriever. setUp picks a free port
 * and clears the statically held playlist. startStub then serves on that port, listen adds a
 * connection the stub counts as a listener, and tearDown closes those connections and kills the
 * process.
 */
package com.aldevo.penuh.cinta123;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * This path is relative, like the stub's source path, so the tests must run with the module
     * directory as the working directory.
     */
    private static final String TONE = "src/main/assets/Audio262925/playlist_744622_633959_262925/tone_a.wav";

    private AppHost host;
    private Process stub;
    private int port;
    private final List<Socket> listeners = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        Audio262925_PlaylistManager.setPlaylist(null);
        // Binding port 0 makes the system choose a free port; the socket is then closed so that
        // the stub can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
    }

    @After
    public void tearDown() throws IOException {
        for (Socket listener : listeners) {
            listener.close();
        }
        if (stub != null) {
            stub.destroy();
        }
    }

    private void startStub() throws IOException {
        // Runs the stub as a single-source program with the current JVM's java. The song title
        // contains a comma to check that it survives parsing. Errors are merged into stdout, so a
        // startup failure becomes the assertion message.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShoutcastStub.java",
                String.valueOf(port), "Stub Song, live", TONE).redirectErrorStream(true).start();
        // readLine blocks until the stub prints its ready line, which it does only after its
        // server socket is bound.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(line, line.startsWith("ShoutcastStub listening"));
    }

    private void listen() throws IOException {
        Socket listener = new Socket("127.0.0.1", port);
        listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // The stub counts a listener before it writes its response header, so once this read
        // returns, the count includes this connection; the socket stays open so the listener keeps
        // being counted.
        listener.getInputStream().read(new byte[64]);
        listeners.add(listener);
    }

    /** Audio262925 opening with a saved list that holds the stub's stream. */
    private Audio262925 openWithStream() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio262925/playlist_744622_633959_262925",
                "Audio262925/playlist_744622_633959_262925");
        // Two streams on the stub's port, the second with an empty description.
        Playlist playlist = builder.addTracks(new String[]{"http://127.0.0.1:" + port + "/stream",
                "http://127.0.0.1:" + port + "/other"}, new String[]{"Stub Radio", "Other Radio"},
                new String[]{"A stream of the stub", ""}, new String[]{"stream", "stream"}).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio262925_playlist.json");
        return host.launch(Audio262925.class).get();
    }

    private void askTrackInfo(Activity screen, int position) {
        screen.onContextItemSelected(AppHost.contextMenuItem(screen, position, R.string.audio_context_menu_track_info));
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so assertNull checks that the dialog leaves that field
        // out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamInfoShowsTheServersSongAndListeners() throws IOException {
        startStub();
        Audio262925 screen = openWithStream();
        listen();
        askTrackInfo(screen, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        // The playlist title, a blank line, then the song from the stub's statistics; one open
        // connection makes both current and unique listeners 1.
        assertEquals("Stub Radio\n\nStub Song, live", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
    }

    @Test
    public void aStreamWithoutItsServerFailsAsEachScreenSays() throws IOException {
        Audio262925 screen = openWithStream();
        // With no stub started, the first request ends in the error toast. A second request for
        // the same stream shows only the playlist's title and description. Other Radio, whose
        // description is empty, gets the toast again.
        askTrackInfo(screen, 0);
        host.settle();
        assertEquals(screen.getString(R.string.error_cannot_determine_track_info), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        askTrackInfo(screen, 0);
        host.settle();
        Dialog known = ShadowDialog.getLatestDialog();
        assertEquals("Stub Radio", text(known, R.id.title_text));
        assertNull(text(known, R.id.shoutcast_text));
        assertEquals("A stream of the stub", text(known, R.id.description_text));
        assertNull(ShadowToast.getLatestToast());
        askTrackInfo(screen, 1);
        host.settle();
        assertEquals(screen.getString(R.string.error_cannot_determine_track_info), ShadowToast.getTextOfLatestToast());

        Audio262818 other = host.launch(Audio262818.class).get();
        // Audio262818 shows the dialog for an item placed straight into its pending field, with
        // the item's own title and description and no server section.
        other.pendingTrackInfoItem = new AudioItem("http://127.0.0.1:" + port + "/stream", "Dead Radio", "Gone",
                AudioItem.TrackType.STREAM);
        other.showDialog(3);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Dead Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("Gone", text(info, R.id.description_text));
    }

    @Test
    public void clipInfoShowsItsTags() throws IOException {
        String clip = "Audio262818/playlist_744622_633959_262818/clip_1.wav";
        // Tags are registered for the data source the clip resolves to; the 64000 bitrate shows as
        // 64, and with no artist tag that line stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(host.clip(clip), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        ShadowMediaMetadataRetriever.addMetadata(host.clip(clip), MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        Audio262818 screen = host.launch(Audio262818.class).get();
        askTrackInfo(screen, 0);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning Tone\n\nTagged Tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A short low tone.", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() {
        Audio262818 screen = host.launch(Audio262818.class).get();
        // An executor that drops every task keeps the lookup pending, so cancelling the progress
        // dialog is what ends it and clears both fields of the screen.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        askTrackInfo(screen, 1);
        TrackInfoTask task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingTrackInfoItem);
    }

    @Test
    public void statisticsPagesThatAreNotSevenValuesAreRefused() throws IOException {
        // The values come in order: current 3, status, peak, maximum, unique 2, bitrate 128, then
        // a title that keeps its own comma. Upper-case tags are accepted.
        ListenerStats stats = RemoteTrackInfoTask.parse("<HTML><BODY>3,1,5,32,2,128,Artist - Song, Part 2</BODY></HTML>");
        assertEquals(3, stats.currentListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Artist - Song, Part 2", stats.getSongTitle());

        // Six values, a non-numeric count and an empty body must each throw IOException.
        for (String page : new String[]{"<html><body>3,1,5,32,2,128</body></html>",
                "<html><body>three,1,5,32,2,128,Song</body></html>", "<html><body></body></html>"}) {
            try {
                RemoteTrackInfoTask.parse(page);
                fail(page);
            } catch (IOException expected) {
                // refused
            }
        }
    }
}
