/*
 * Each test starts a local HTTP server that serves /song.mp3, which is 300 KiB of audio/mpeg, and
 * /login, which is a small HTML page. TestHost.listen collects the cache's broadcasts. Commands
 * are sent with a direct onStartCommand call. Robolectric only records the services the cache
 * starts, so runStarted finds the wanted one, runs it on this thread with TestHost.handle and
 * idles the main looper so that its results arrive. The tests cover download, autoplay, refusal of
 * HTML, delete, opening the first cache, and a save-and-load round trip.
 */
package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** AudioCacheService's intent jobs, with the services it starts run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev842139.app984112.";
    /**
     * 300 × 1024 = 307200 zero bytes, a size the download test compares against the stored file.
     */
    private static final byte[] AUDIO = new byte[300 * 1024];

    private HttpServer server;
    private String base;
    private AudioCacheService cache;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/login", exchange -> {
            byte[] page = "<html>sign in</html>".getBytes();
            // The /login answer succeeds with status 200 but is HTML. The refusal test expects
            // this content type in the error message.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Listens for all six broadcast suffixes under the AudioCache.broadcast. prefix.
        received = TestHost.listen(P + "AudioCache.broadcast.", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE");
        // Only create() is run. Each command is then delivered by calling onStartCommand directly.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void command(Intent intent) {
        cache.onStartCommand(intent, 0, 1);
    }

    /** Runs the next service the cache started, on this thread, as its worker would. */
    private void runStarted(Class<? extends IntentService> type) throws Exception {
        // Recorded services of other types are taken off the queue and discarded until one of the
        // wanted type comes up.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(type.getName()));
        TestHost.handle(started);
        // Idling the main looper delivers what the worker posted back, such as broadcasts and
        // state changes.
        ShadowLooper.idleMainLooper();
    }

    private Intent last(String broadcast) {
        // Searches from the newest broadcast, so the most recent one with that suffix wins.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
                return received.get(i);
            }
        }
        throw new AssertionError("no " + broadcast + " in " + received);
    }

    /**
     * Sends a DOWNLOAD for base + path and runs the FileDownloader it starts. The autoplay extras
     * are added only when a PendingIntent is given. The last broadcast received is returned.
     */
    private Intent download(String path, PendingIntent autoplay) throws Exception {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", base + path);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        command(intent);
        runStarted(FileDownloader.class);
        return received.get(received.size() - 1);
    }

    @Test
    public void downloadStoresTheFileAndMarksItDownloaded() throws Exception {
        Intent done = download("/song.mp3", null);
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", done.getAction());
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        // The file must lie under the cache path, hold all 307200 bytes and be marked cached and
        // DOWNLOADED.
        assertTrue(file.getPath().startsWith(cache.getCachePath()));
        assertEquals(AUDIO.length, Files.readAllBytes(file.toPath()).length);
        assertTrue(cache.isCached(base + "/song.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(base + "/song.mp3").state);
    }

    @Test
    public void downloadWithAutoplaySendsTheGivenIntent() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY", null, RuntimeEnvironment.getApplication(), AudioService.class);
        // Request code 7, no flags. Once the download is done the pending intent is sent, which
        // shows up as a started AudioService. filterEquals compares action, data and component but
        // not extras.
        download("/song.mp3", PendingIntent.getService(RuntimeEnvironment.getApplication(), 7, play, 0));
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(play.filterEquals(sent));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        // The page is refused. The ERROR broadcast names the URI, its message contains
        // "text/html", and the entry is left in the ERROR state and not cached.
        Intent error = download("/login", null);
        assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(base + "/login", error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isCached(base + "/login"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "/login").state);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File file = new File(download("/song.mp3", null).getStringExtra(P + "extra.TO_PATH"));
        command(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", base + "/song.mp3"));
        // The file goes on a background thread; its result comes back through the main looper.
        for (int i = 0; i < 500 && !received.get(received.size() - 1).getAction().endsWith("DELETED"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Intent deleted = last("DELETED");
        assertEquals(base + "/song.mp3", deleted.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(base + "/song.mp3"));
    }

    @Test
    public void openingTheFirstCacheKeepsWhatWasGathered() throws Exception {
        download("/song.mp3", null);
        // Loading first_cache.dat after a download must keep the entry gathered in memory rather
        // than replace it.
        cache.openCache("first_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertTrue(cache.isCached(base + "/song.mp3"));
    }

    @Test
    public void saveThenLoadGivesBackTheEntries() throws Exception {
        String path = download("/song.mp3", null).getStringExtra(P + "extra.TO_PATH");
        command(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        runStarted(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Clearing the in-memory map for this name makes the load below read the saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        command(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        runStarted(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(base + "/song.mp3"));
        // The loaded entry keeps the same file path and the DOWNLOADED state it had when saved.
        assertEquals(path, loaded.getPath(base + "/song.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(base + "/song.mp3"));
    }
}
