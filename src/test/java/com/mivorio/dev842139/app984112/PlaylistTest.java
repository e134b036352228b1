package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules that decide what plays next, and which resource arrays expand. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
        }
        return new Playlist.PlaylistBuilder("p", "P").addTracks(files, new String[0], new String[0], new String[0]).build();
    }

    @Test
    public void repeatDecidesWhatFollowsTheLastTrack() {
        Playlist p = playlist(3);
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.setCurrentIndex(0);
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(20);
        Playlist same = playlist(20);
        p.setCurrentIndex(7);
        p.shuffle();
        assertEquals(7, p.getCurrentIndex());
        assertEquals("t3.mp3", p.getItem(3).uri);
        assertFalse(p.hasSameOrder(same));
        Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        assertEquals(20, seen.size());
    }

    @Test
    public void onlyArraysWithAFeedOrPlaylistFileExpand() {
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio542680_track_types, R.array.Audio542680_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio542675_track_types, R.array.Audio542675_track_files));
    }
}
