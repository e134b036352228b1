/*
 * Bridges Downloader callbacks for one AudioItem to Audio542680: a finished download goes to
 * handleDownloadComplete together with the item this callback was built for, while status reports
 * may set lastBadHtml.
 */
package com.mivorio.dev842139.app984112;

import com.mivorio.dev842139.app984112.Downloader.DownloadCallback;

final class TrackInfoDownloadCallback implements DownloadCallback {
    final AudioItem item;
    final Audio542680 activity;

    TrackInfoDownloadCallback(Audio542680 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        // Passing the stored item pairs the result with the track that started this download.
        activity.handleDownloadComplete(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message in lastBadHtml; other errors are ignored.
        if(code == -3 || code == -1)
            activity.lastBadHtml = message;
    }
}
