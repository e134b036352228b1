/*
 * Exercises Audio542680_PlaylistManager by calling onHandleIntent directly and reading the newest
 * broadcast it sent. Playlists pass in and out through the static current playlist: save sets it
 * and sends SAVE, LOAD replaces it from the JSON file, and EXPAND fills it from a feed served by a
 * local HttpServer. FeedManager swaps in test arrays, so EXPAND reads its files and types from the
 * test instead of the app's resources. Statuses come back both as broadcast actions and as the
 * STATUS extra.
 */
package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** LOAD, SAVE, EXPAND and CANCEL through Audio542680_PlaylistManager, as the screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Q prefixes this manager's actions and broadcasts; E prefixes the extras, which carry no
     * screen name.
     */
    private static final String Q = "com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.";
    private static final String E = "com.mivorio.dev842139.app984112.PlaylistManager.extra.";
    private static final String FILE = "Audio542680_playlist.json";
    /**
     * Three items, one of them with no enclosure, plus a channel title, description and cover
     * image.
     */
    private static final String FEED = "<rss><channel><title>Show</title><description>About the show</description>"
            + "<image><url>http://x/cover.png</url></image>"
            + "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://x/1.mp3\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://x/2.mp3\"/></item>"
            + "</channel></rss>";

    /** The screen's manager, reading its four arrays from the test instead of the app's resources. */
    public static class FeedManager extends Audio542680_PlaylistManager {
        /**
         * Set by expand before each run; its length also sizes the blank arrays.
         */
        static String[] files;

        @Override
        public Resources getResources() {
            Resources app = super.getResources();
            return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] empty = new String[files.length];
                    Arrays.fill(empty, "");
                    // Resource id 1 gives the files and id 4 the types, matching the ids expand
                    // puts in the intent; ids 2 and 3, titles and descriptions, come back as
                    // blanks, one per file.
                    return id == 1 ? files : id == 4 ? new String[] {"podcast", "remote"} : empty;
                }
            };
        }
    }

    private List<Intent> received;
    private HttpServer server;

    @Before
    public void listen() {
        // TestHost.listen is given the broadcast prefix and five action names; run reads the
        // newest entry of the list it returns.
        received = TestHost.listen(Q + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    @After
    public void stopServer() {
        // Only the expand tests start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The service is built without create, so onCreate is called here before the intent; idling
     * the looper lets the broadcasts arrive, and the last one is returned, so at least one must
     * have been sent.
     */
    private Intent run(Audio542680_PlaylistManager manager, Intent intent) {
        received.clear();
        manager.onCreate();
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return received.get(received.size() - 1);
    }

    private Intent run(Intent intent) {
        return run(Robolectric.buildService(Audio542680_PlaylistManager.class).get(), intent);
    }

    private static Intent action(String name) {
        return new Intent(Q + "action." + name).putExtra(E + "FILENAME", FILE);
    }

    /**
     * A playlist named Audio542680/playlist_5 that holds Audio542675's three tracks, so saves and
     * loads have real items to carry.
     */
    private static Playlist seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "Audio542680/playlist_5";
        builder.setItems(RuntimeEnvironment.getApplication(), R.array.Audio542675_track_files,
                R.array.Audio542675_track_titles, R.array.Audio542675_track_descriptions, R.array.Audio542675_track_types);
        return builder.build();
    }

    /**
     * SAVE must both broadcast PLAYLIST_SAVED and leave readStatus at SAVED.
     */
    private void save(Playlist playlist) {
        Audio542680_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(Q + "broadcast.PLAYLIST_SAVED", run(action("SAVE")).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio542680_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void saveThenLoadGivesBackThePlaylist() {
        Playlist saved = seed();
        saved.setCurrentIndex(1);
        saved.description = "About";
        save(saved);
        // Clearing the current playlist makes the load come from the file; back != saved proves
        // that a new object was built.
        Audio542680_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(Audio542680_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), FILE));
        assertEquals(Q + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(saved.id, loaded.getStringExtra(E + "PLAYLIST_ID"));
        Playlist back = Audio542680_PlaylistManager.getCurrentPlaylist();
        assertTrue(back.isEqualTo(saved) && back != saved);
        assertEquals(1, back.getCurrentIndex());
        assertEquals("About", back.description);
        assertEquals(saved.audioFolder, back.audioFolder);
        assertEquals(saved.getItem(0).sourceType, back.getItem(0).sourceType);
        assertEquals(saved.getItem(1).title, back.getItem(1).title);
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() {
        // Before any save there is no file, so LOAD answers NOT_FOUND.
        Intent missing = run(action("LOAD"));
        assertEquals(Q + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(E + "STATUS"));

        Playlist old = seed();
        // The timestamp is set back far enough that a LOAD with no max age answers STALE.
        old.timestamp = System.currentTimeMillis() - 90000000L;
        save(old);
        Intent stale = run(action("LOAD"));
        assertEquals(Q + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(E + "STATUS"));
        // With max age 0 the same file loads whatever its age.
        assertEquals(Q + "broadcast.PLAYLIST_LOADED", run(action("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 0L)).getAction());

        RuntimeEnvironment.getApplication().getFileStreamPath(FILE).delete();
        // A cut-off JSON body cannot be parsed, so even with max age 0 the load must give
        // ERROR_LOADING.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(FILE, 0)) {
            out.write("{\"timestamp\": 1, \"playlist\": [".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Intent broken = run(action("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 0L));
        assertEquals("ERROR_LOADING", broken.getStringExtra(E + "STATUS"));
    }

    private Intent expand(String... files) {
        FeedManager.files = files;
        // Starts from an empty playlist that EXPAND fills; the extras name resource ids 1 to 4,
        // which FeedManager answers.
        Audio542680_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio542680/playlist_5", "Radio").build());
        return run(Robolectric.buildService(FeedManager.class).get(), action("EXPAND")
                .putExtra(E + "FILES_RES_ID", 1).putExtra(E + "TITLES_RES_ID", 2)
                .putExtra(E + "DESCRIPTIONS_RES_ID", 3).putExtra(E + "TRACK_TYPES_RES_ID", 4));
    }

    @Test
    public void expandTurnsAFeedIntoItsEpisodes() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";

        // files[0] is the feed, typed podcast, and files[1] is a single remote track. The item
        // without an enclosure is dropped, Episode 1 and Episode 2 become items 0 and 1, and
        // extra.mp3 becomes item 2, for 3 in all. The channel fills podcastUrl, picture and
        // description.
        Intent expanded = expand(feed, "http://x/extra.mp3");
        assertEquals(Q + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        Playlist playlist = Audio542680_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("Episode 1", playlist.getItem(0).title);
        assertEquals("First", playlist.getItem(0).description);
        assertEquals("http://x/2.mp3", playlist.getItem(1).uri);
        assertEquals(AudioItem.SourceType.REMOTE, playlist.getItem(1).sourceType);
        assertEquals("http://x/extra.mp3", playlist.getItem(2).uri);
        assertEquals(feed, playlist.podcastUrl);
        assertEquals("http://x/cover.png", playlist.picture);
        assertEquals("About the show", playlist.description);
    }

    @Test
    public void expandOfAFeedThatCannotBeFetchedIsAnError() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A 404 with no body leaves no feed to read, so EXPAND broadcasts ERROR with
            // ERROR_EXPANDING.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        Intent error = expand("http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml");
        assertEquals(Q + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(E + "STATUS"));
    }

    @Test
    public void cancelStopsTheManager() {
        save(seed());
        Audio542680_PlaylistManager manager = Robolectric.buildService(Audio542680_PlaylistManager.class).get();
        manager.onCreate();
        // CANCEL goes through onStartCommand rather than onHandleIntent; the LOAD handled after it
        // on the same manager answers CANCELLED_LOADING.
        manager.onStartCommand(new Intent(Q + "action.CANCEL"), 0, 1);
        Intent cancelled = run(manager, action("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 0L));
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(E + "STATUS"));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "t");
        // Once the builder is cancelled it ignores added tracks, but build still gives a playlist,
        // which is empty.
        builder.cancel();
        builder.addTracks(new String[] {"a.mp3"}, new String[] {""}, new String[] {""}, new String[] {"asset"});
        assertTrue(builder.isCancelled());
        assertNotNull(builder.build());
        assertEquals(0, builder.build().size());
    }
}
