/*
 * doInBackground derives the statistics page from the stream URL, reads the whole body and parses
 * it. Any failure instead records a negative code and falls through to the empty result.
 * onPostExecute runs on the UI thread and reads the streamUri and failure fields that the
 * background step wrote. It calls onStatus only when a code was set, and always calls onDownloaded
 * afterwards.
 */
package com.mivorio.dev842139.app984112;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast statistics page, scheme://host:port/7.html, and hands what it
 * says to the callback. A failure is reported with the stream's URI, then the empty result.
 */
public class ShoutcastInfoTask extends InfoTask<String, DownloadResult> {
    private static final int TIMEOUT_MS = 5000;

    private final Downloader.DownloadCallback callback;
    private String streamUri;
    /**
     * 0 means no failure. -1 means the connection was refused or the server answered with a
     * not-found style error. -2 means any other I/O failure, including a malformed URL. -3 means
     * the page held a number that could not be parsed.
     */
    private int failure;

    public ShoutcastInfoTask(Downloader.DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            // The scheme, host and port are kept and the path is replaced, so a stream on port
            // 8000 at /live is queried at port 8000 /7.html. A URL with no port gives -1, which
            // keeps the scheme's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // Version 1 servers answer other agents with the audio stream itself.
            connection = Downloader.connect(page.toString(), TIMEOUT_MS, "User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Cancelling stops the reading, but whatever was read so far is still parsed and
            // returned.
            while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                out.write(buffer, 0, n);
            }
            in.close();
            return DownloadResult.parse(out.toString("UTF-8"));
        } catch (NumberFormatException e) {
            failure = -3;
        } catch (ConnectException | FileNotFoundException e) {
            failure = -1;
        } catch (IOException e) {
            failure = -2;
        } finally {
            // The connection is released on every path, whether the result is parsed or empty.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (failure != 0) {
            callback.onStatus(streamUri, failure);
        }
        callback.onDownloaded(result);
    }
}
