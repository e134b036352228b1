package com.mivorio.dev842139.app984112;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL's body, and says what a page download reports to the screen that asked for it.
 */
public final class Downloader {
    private Downloader() {
    }

    /** The body of a URL, with timeouts; an answer other than 2xx throws. */
    static InputStream openStream(String url, int timeoutMs) throws IOException {
        return connect(url, timeoutMs, null, null).getInputStream();
    }

    /**
     * A connection to the URL with timeouts and one request header, left out when its value is
     * null. An answer other than 2xx throws FileNotFoundException: there is no such page.
     */
    static HttpURLConnection connect(String url, int timeoutMs, String header, String value) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        if (value != null) {
            connection.setRequestProperty(header, value);
        }
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    public interface DownloadCallback {
        /** The parsed page, or DownloadResult.empty() when there is none. */
        void onDownloaded(DownloadResult result);

        /** A failure, before onDownloaded: -1 no page, -3 a page that cannot be read, else I/O. */
        void onStatus(String message, int code);
    }
}
