package com.mivorio.dev842139.app984112;

/**
 * What a page download reports to the screen that asked for it.
 */
public final class Downloader {
    private Downloader() {
    }

    public interface DownloadCallback {
        /** The parsed page, or DownloadResult.empty() when there is none. */
        void onDownloaded(DownloadResult result);

        /** A failure, before onDownloaded: -1 no page, -3 a page that cannot be read, else I/O. */
        void onStatus(String message, int code);
    }
}
