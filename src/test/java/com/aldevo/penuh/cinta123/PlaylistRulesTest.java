/*
 * Checks Playlist's navigation rules and its M3U expansion on plain Playlist objects, without any
 * screen. The tracks helper builds a list of a given size and sets the repeat mode field directly.
 * Each test then moves the current index with next or previous and checks the boolean result and
 * the new index. The last test writes a temporary M3U file and expands it through PlaylistBuilder.
 */
package com.aldevo.penuh.cinta123;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        // The same array is passed for file names, titles and descriptions, so each track's
        // strings are all clip_N.wav.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "folder").addTracks(files, files, files, types).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void nextAtTheLastTrackFollowsTheRepeatMode() {
        Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat off, next at the last index returns false in both advance modes and leaves
        // the index unchanged.
        assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK repeats only on automatic advance; a manual next still wraps from 2 to 0.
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
        // With repeat off, previous at index 0 fails, while ALL_TRACKS wraps to the last index, 2.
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
        // A new playlist starts at -1, so the first next lands on index 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsEveryTrackOnceStartingWithTheCurrent() {
        Playlist playlist = tracks(8, Playlist.RepeatMode.OFF);
        // Index 5 is current before shuffling; the shuffled order must start with it and still
        // visit all 8 tracks.
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> heard = new HashSet<>();
        heard.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceMode.MANUAL)) {
            // Set.add returns false on a repeat, so a track heard twice fails the assertion.
            assertTrue(heard.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, heard.size());
        // After the shuffled order is used up, previous still succeeds because it steps back
        // within that order.
        assertTrue(playlist.previous());
    }

    @Test
    public void m3uSkipsCommentsAndTypesEachEntry() throws Exception {
        File m3u = File.createTempFile("list", ".m3u");
        // Contains the header, a comment, a blank line, and an EXTINF title for the URL that
        // follows it. It also holds an absolute path and a bare file name, which together should
        // yield three tracks.
        Files.write(m3u.toPath(), ("#EXTM3U\n# a comment line\n\n#EXTINF:12,Named Entry\nhttp://example.test/a.mp3\n"
                + "/sdcard/Music/b.mp3\nc.wav\n").getBytes(StandardCharsets.UTF_8));
        // The single outer entry has type "file" and points at the M3U; its description is carried
        // onto the expanded tracks.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "folder").addTracks(new String[]{m3u.getPath()},
                new String[]{"Row"}, new String[]{"About"}, new String[]{"file"}).build();

        assertEquals(3, playlist.size());
        assertEquals("Named Entry", playlist.getItem(0).title);
        // The EXTINF text after the comma becomes the title, and an http URL becomes REMOTE.
        assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(0).type);
        // Without EXTINF, the title is the last path segment, and an absolute path becomes FILE.
        assertEquals("b.mp3", playlist.getItem(1).title);
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(1).type);
        // A bare name with no scheme or leading slash is treated as an ASSET.
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(2).type);
        assertEquals("About", playlist.getItem(2).description);
    }
}
