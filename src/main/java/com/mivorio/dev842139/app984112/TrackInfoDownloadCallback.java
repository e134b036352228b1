package com.mivorio.dev842139.app984112;

import com.mivorio.dev842139.app984112.Downloader.DownloadCallback;

/**
 * Binds the download result to the item that asked for it.
 */
final class TrackInfoDownloadCallback implements DownloadCallback {
    final AudioItem item;
    final Audio542680 activity;

    TrackInfoDownloadCallback(Audio542680 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        activity.handleDownloadComplete(item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store s in lastBadHtml; other errors are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
