package com.aldevo.penuh.cinta123;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "clip_" + i + ".wav";
            types[i] = "asset";
        }
        Playlist playlist = new Playlist.PlaylistBuilder("id", "folder").addTracks(files, files, files, types).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void nextAtTheLastTrackFollowsTheRepeatMode() {
        Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        assertTrue(one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void previousAtTheFirstTrackWrapsOnlyWithRepeat() {
        Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void nothingChosenStartsAtTheFirstTrack() {
        Playlist playlist = tracks(3, Playlist.RepeatMode.OFF);
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsEveryTrackOnceStartingWithTheCurrent() {
        Playlist playlist = tracks(8, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> heard = new HashSet<>();
        heard.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceMode.MANUAL)) {
            assertTrue(heard.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, heard.size());
        assertTrue(playlist.previous());
    }
}
