/*
 * Checks how Playlist picks the next track through advance with a reason, setCurrentIndex,
 * previous and shuffle, and how its builder expands playlist-file entries that it fetches over
 * HTTP. Each test builds fresh lists with playlist(), so no state carries between tests. The
 * playlist-file test runs a local JDK HttpServer and stops it in a finally block.
 */
package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The rules that decide what plays next, and how playlist files expand. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list of size tracks named t0.mp3 up to t(size-1).mp3, with empty arrays for the
     * other three per-track arrays. Two calls with the same size give the same display order,
     * which the shuffle test compares against with hasSameOrder.
     */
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
        // On a fresh list, the first completed advance lands on track 0.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // On the last of three tracks, under the default mode, a completed advance returns false
        // and leaves the index on 2, so playback ends there. A manual advance from the same spot
        // wraps to 0.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        // With ALL_TRACKS, completing track 2 wraps to 0 instead of stopping.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK replays the current track on completion, so the index stays 0, but a manual
        // skip still moves on to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.setCurrentIndex(0);
        // Going back from index 0 wraps to the last index, 2.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(20);
        // An unshuffled list of the same 20 tracks, used as the display-order reference.
        Playlist same = playlist(20);
        // As a screen sets the mode on a list it built or loaded, without calling shuffle().
        p.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        // Starting at 7, the loop collects every track the shuffled order plays until advance
        // returns false, and asserts that none repeats.
        p.setCurrentIndex(7);
        List<Integer> seen = new ArrayList<>();
        seen.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertFalse(seen.contains(p.getCurrentIndex()));
            seen.add(p.getCurrentIndex());
        }
        // In display order from track 7 the last track would end it after 13.
        assertEquals(20, seen.size());
        // The play order differs from the reference, yet getItem(3) still returns t3.mp3, so
        // getItem indexes the display order as built.
        assertFalse(p.hasSameOrder(same));
        assertEquals("t3.mp3", p.getItem(3).uri);
    }

    @Test
    public void shuffleOffStepsInDisplayOrder() {
        Playlist p = playlist(20);
        p.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        p.setCurrentIndex(7);
        p.shuffle();
        // After a shuffle, switching to SEQUENTIAL makes next and previous step by display index
        // around the current track: 7 to 8, then 8 to 7 to 6.
        p.shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(8, p.getCurrentIndex());
        p.previous();
        p.previous();
        assertEquals(6, p.getCurrentIndex());
    }

    @Test
    public void playlistFileEntriesKeepTheirQueryTheirPlaceAndTheirTitles() throws IOException {
        // Port 0 lets the OS pick a free port. The handler serves an M3U body for paths ending in
        // .m3u and a PLS body for any other path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/songs/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".m3u")
                    ? "#EXTM3U\nhttp://host/audio/q.mp3?id=7\nrel.mp3\n"
                    : "[playlist]\nFile1=one.mp3\nFile2=http://host/two.mp3\nTitle1=One\nTitle2=Two\nNumberOfEntries=2\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String songs = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/";
            // Both entries are typed "playlist", so each one is fetched and replaced by its own
            // entries: two files of two entries each give four tracks.
            Playlist p = new Playlist.PlaylistBuilder("p", "P").addTracks(new String[] {songs + "list.m3u", songs + "list.pls"},
                    new String[0], new String[0], new String[] {"playlist", "playlist"}).build();
            assertEquals(4, p.size());
            // An absolute entry keeps its query string. A relative entry such as rel.mp3 or
            // one.mp3 is resolved against the list's folder URL and typed REMOTE, and PLS Title
            // entries become the titles.
            assertEquals("http://host/audio/q.mp3?id=7", p.getItem(0).uri);
            assertEquals(songs + "rel.mp3", p.getItem(1).uri);
            assertEquals(AudioItem.SourceType.REMOTE, p.getItem(1).sourceType);
            assertEquals(songs + "one.mp3", p.getItem(2).uri);
            assertEquals("One", p.getItem(2).title);
            assertEquals("Two", p.getItem(3).title);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
