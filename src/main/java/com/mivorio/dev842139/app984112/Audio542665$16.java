package com.mivorio.dev842139.app984112;

/**
 * Passes the finished download to playNextAsync for the same item.
 */
final class Audio542665$16 implements Downloader.DownloadCallback {

    final Audio542665 audio;
    final AudioItem item;

    Audio542665$16(Audio542665 param, AudioItem audioitem) {
        audio = param;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        audio.playNextAsync(item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int status)
    {
        // Only statuses -3 and -1 store the message in lastDownloadError; other statuses are
        // ignored.
        if (status == -3 || status == -1)
        {
            audio.lastDownloadError = s;
            return;
        } else
        {
            return;
        }
    }
}
