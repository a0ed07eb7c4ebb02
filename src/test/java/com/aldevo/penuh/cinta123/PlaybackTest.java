/*
 * Drives the Audio262818 and Audio262925 screens through a shared AppHost, with ShadowMediaPlayer
 * standing in for real decoding. Every clip gets a known duration, so tests can check seek bar
 * maxima and jump to a track's end by idling the main looper. The helpers tap rows or buttons,
 * then idle long enough for preparation to finish. Assertions read both the widgets and
 * host.audio, so playback state and UI state are checked against each other. Repeat and shuffle
 * presses persist to SharedPreferences, and the tests read those preferences back.
 */
package com.aldevo.penuh.cinta123;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Folder prefixes for the clip paths; they are joined with a file name and passed through
     * host.clip before registering media info.
     */
    private static final String FOLDER_818 = "Audio262818/playlist_744622_633959_262818/";
    private static final String FOLDER_925 = "Audio262925/playlist_744622_633959_262925/";

    private AppHost host;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        // Durations rise by 1000 ms per clip in array order: clip_1 is 3000, clip_2 is 4000,
        // clip_3 is 5000, tone_a 6000, tone_b 7000, tone_c 8000 and clip_4 9000. The seek bar
        // maxima asserted below depend on this order.
        int duration = 3000;
        for (String clip : new String[]{FOLDER_818 + "clip_1.wav", FOLDER_818 + "clip_2.wav", FOLDER_818 + "clip_3.wav",
                FOLDER_925 + "tone_a.wav", FOLDER_925 + "tone_b.wav", FOLDER_925 + "tone_c.wav", FOLDER_925 + "clip_4.wav"}) {
            // The second MediaInfo argument is the preparation delay, 10 ms, which is why the
            // helpers idle for 20 ms.
            ShadowMediaPlayer.addMediaInfo(host.clip(clip), new ShadowMediaPlayer.MediaInfo(duration, 10));
            duration += 1000;
        }
    }

    private void tapRow(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
        // Idling for 20 ms passes the 10 ms preparation delay so the tapped track actually starts;
        // settle runs once more afterwards for work posted in that interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        host.settle();
    }

    private void press(Activity screen, int button) {
        screen.findViewById(button).performClick();
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String shownTitle(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private void playToEnd() {
        // The wait is the current track's duration plus 50 ms, so completion fires. For example,
        // Night Tone at 5000 ms idles 5050 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(host.audio.getDuration() + 50));
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Scans every broadcast the application has recorded, not just recent ones, for a
     * STATE_CHANGED broadcast whose state extra is Playing.
     */
    private boolean sentPlaying() {
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if ("com.aldevo.penuh.cinta123.broadcast.STATE_CHANGED".equals(sent.getAction())
                    && "Playing".equals(sent.getStringExtra("com.aldevo.penuh.cinta123.extra.STATE"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rowTapPlaysThenPausePlayAndNextMoveOn() {
        Audio262818 screen = host.launch(Audio262818.class).get();
        tapRow(screen, 1);
        assertTrue(sentPlaying());
        assertEquals("Evening Tone", shownTitle(screen));
        // Row 1 is clip_2, registered at 4000 ms, and the seek bar max follows the track duration.
        assertEquals(4000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        press(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        press(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Next from row 1 moves to index 2, so the playlist index and the shown title must agree.
        press(screen, R.id.next);
        assertTrue(host.audio.isPlaying());
        assertEquals("Night Tone", shownTitle(screen));
        assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void lastTrackEndsByRepeatMode() {
        Audio262818 screen = host.launch(Audio262818.class).get();
        tapRow(screen, 2);
        // Row 2 is the last track, and with repeat off, reaching the end stops playback.
        playToEnd();
        assertTrue(host.audio.isStopped());

        // The first repeat press selects repeat-one; the replayed last track is still playing with
        // the same title after its end.
        press(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tapRow(screen, 2);
        playToEnd();
        assertTrue(host.audio.isPlaying());
        assertEquals("Night Tone", shownTitle(screen));

        // A second press stores ALL_TRACKS, so the end of the last track wraps to row 0, Morning
        // Tone.
        press(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.aldevo.penuh.cinta123.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        playToEnd();
        assertTrue(host.audio.isPlaying());
        assertEquals("Morning Tone", shownTitle(screen));
    }

    @Test
    public void otherAppsBroadcastsReachNoReceiverOfTheApp() {
        host.launch(Audio262818.class);
        host.launch(Audio262925.class);
        host.service(AudioCacheService.class);
        InterstitialHelperBase.registerReceiver(host.app);
        int ours = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            // Only receivers whose classes are in the app package are counted and checked; each
            // one must carry the RECEIVER_NOT_EXPORTED flag.
            if (receiver.broadcastReceiver.getClass().getName().startsWith("com.aldevo.penuh.cinta123.")) {
                assertEquals(receiver.broadcastReceiver.toString(), Context.RECEIVER_NOT_EXPORTED,
                        receiver.flags & Context.RECEIVER_NOT_EXPORTED);
                ours++;
            }
        }
        // Paired with the registerReceiver call above; it runs before the count check.
        InterstitialHelperBase.unregisterReceiver(host.app);
        // Ten is the number of app receivers registered by the two screens, the cache service and
        // the interstitial helper together.
        assertEquals(10, ours);
    }

    @Test
    public void refusedClipShowsItsError() throws IOException {
        // The exception is registered before launch, so opening clip_3, which is row 2, fails with
        // the message "refused".
        ShadowMediaPlayer.addException(host.clip(FOLDER_818 + "clip_3.wav"), new IOException("refused"));
        Audio262818 screen = host.launch(Audio262818.class).get();
        tapRow(screen, 2);
        assertTrue(host.audio.isStopped());
        // The error string is formatted with the track title and the exception message, and it
        // replaces the title text.
        assertEquals(screen.getString(R.string.error_playing_track, "Night Tone", "refused"), shownTitle(screen));
    }

    @Test
    public void stopResetsAndSeekBarSeeks() {
        Audio262818 screen = host.launch(Audio262818.class).get();
        tapRow(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Passing fromUser as true goes down the user-seek path; 1500 ms is shown as 0:01 because
        // the seconds are whole.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(host.audio.getCurrentPosition() >= 1500);
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        // Stop comes from the options menu, and it must reset the seek bar to 0 as well as
        // stopping the player.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertTrue(host.audio.isStopped());
        assertEquals(0, seekBar.getProgress());
    }

    /** The row that Go to current track scrolled the list to, or -1. */
    private static int goToCurrentTrack(Activity screen) throws ReflectiveOperationException {
        // A one-element array lets the anonymous subclass record the position, because a local
        // captured by it must be effectively final.
        int[] scrolledTo = {-1};
        // getDeclaredField looks only at the concrete activity class, and set is called without
        // setAccessible. The layoutManager field must therefore be declared there and reachable
        // from this package.
        screen.getClass().getDeclaredField("layoutManager").set(screen, new LinearLayoutManager(screen) {
            @Override
            public void scrollToPosition(int position) {
                scrolledTo[0] = position;
            }
        });
        // Clearing toasts first means a later getLatestToast of null proves this menu action
        // showed none.
        ShadowToast.reset();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        return scrolledTo[0];
    }

    @Test
    public void shuffleToastsAndStoresAndGoToCurrentTrackScrollsToThePlayingRow() throws ReflectiveOperationException {
        Audio262818 screen = host.launch(Audio262818.class).get();
        press(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.aldevo.penuh.cinta123.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        // With no track chosen, nothing is scrolled (-1) and a no_current_track toast is shown
        // instead.
        assertEquals(-1, goToCurrentTrack(screen));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapRow(screen, 2);
        // With shuffle on, the scroll target is still the tapped list row, 2.
        assertEquals(2, goToCurrentTrack(screen));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void audio262925PlaysItsExpandedList() throws ReflectiveOperationException {
        Audio262925 screen = host.launch(Audio262925.class).get();
        tapRow(screen, 1);
        assertEquals("Second Tone", shownTitle(screen));
        // Row 1 of Audio262925 is tone_b, registered at 7000 ms.
        assertEquals(7000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        press(screen, R.id.next);
        assertEquals("Third Tone", shownTitle(screen));
        // Third Tone plays to its end and automatic advance moves on to Last Tone, which is list
        // row 3.
        playToEnd();
        assertEquals("Last Tone", shownTitle(screen));
        assertEquals(3, goToCurrentTrack(screen));
    }
}
