/*
 * Drives ShoutcastInfoTask and RemoteInfoTask as the screens do. Each test waits on the AsyncTask,
 * then idles the main looper so the callbacks run before the assertions. Shoutcast pages come from
 * a local HttpServer that answers only /7.html. Callbacks append to heard: a success leaves one
 * DownloadResult, and a failure leaves the message, the code and the result. Remote tags come from
 * Robolectric's metadata retriever shadow, keyed by URL.
 */
package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The three track-info lookups, as the audio screens start them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Set by each serve() call. stopServer stops the latest one after each test.
     */
    private HttpServer server;
    private final List<Object> heard = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(int status, String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the JDK server that no body follows, while 0 would mean a
            // chunked body, so an empty page uses -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The task is handed /live, but only /7.html is served, so a successful lookup shows the
        // task requested /7.html on the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private void shoutcast(String stream) throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(new Downloader.DownloadCallback() {
            @Override
            public void onDownloaded(DownloadResult result) {
                heard.add(result);
            }

            @Override
            public void onStatus(String message, int code) {
                heard.add(message);
                heard.add(code);
            }
        });
        // get() waits for the background work, and idling the main looper then runs the result
        // callback that the task posted there.
        task.execute(stream).get();
        ShadowLooper.idleMainLooper();
    }

    private static void finish(android.os.AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        ShadowLooper.idleMainLooper();
    }

    private ResultCallback collect() {
        return info -> heard.add(info);
    }

    @Test
    public void liveStreamStatisticsComeFromItsStatsPage() throws Exception {
        // The comma-separated fields fill current, status, peak, max, unique and bitrate in that
        // order. The rest becomes the song title with its commas kept: "Artist - Song, live".
        shoutcast(serve(200, "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>"));
        DownloadResult result = (DownloadResult) heard.get(0);
        assertEquals(1, heard.size());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    @Test
    public void badPageOrRefusalIsReportedWithTheStreamUri() throws Exception {
        String stream = serve(200, "<html><body>Not a stats page</body></html>");
        shoutcast(stream);
        assertEquals(stream, heard.get(0));
        // A page that isn't a stats page gives code -3 with the stream URI, and a 404 gives -1.
        // Both pass the same empty() instance, as assertSame shows.
        assertEquals(-3, heard.get(1));
        assertSame(DownloadResult.empty(), heard.get(2));
        // Stopped here because the next serve() replaces the field, and stopServer would then stop
        // only the second server.
        server.stop(0);

        heard.clear();
        String refused = serve(404, "");
        shoutcast(refused);
        assertEquals(refused, heard.get(0));
        assertEquals(-1, heard.get(1));
        assertSame(DownloadResult.empty(), heard.get(2));
    }

    @Test
    public void remoteTagsAreReadFromTheUrl() throws Exception {
        String uri = "http://127.0.0.1:1/track.mp3";
        // No server runs on port 1: the shadow answers from this entry, which is keyed by the URL
        // with empty headers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        finish(new RemoteInfoTask(collect()).execute(uri));
        assertEquals("2001", ((TrackInfo) heard.get(0)).year);
    }
}
