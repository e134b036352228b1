package com.mivorio.dev842139.app984112;

/**
 * Passes the finished download to Audio542675.showTrackInfo for the same item.
 */
final class Audio542665$16 implements Downloader.DownloadCallback {

    final Audio542675 audio;
    final AudioItem item;

    Audio542665$16(Audio542675 param, AudioItem audioitem) {
        audio = param;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        Audio542675.showTrackInfo(audio, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int status)
    {
        // Only statuses -3 and -1 store the message in lastBadHtml; other statuses are
        // ignored.
        if (status == -3 || status == -1)
        {
            audio.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }
}
