package com.mivorio.dev842139.app984112;

/**
 * Passes the finished download to Audio542675.showTrackInfo for the same item.
 */
final class Audio542665$16 implements Downloader.DownloadCallback {

    final Audio542675 audio;
    final AudioItem item;

    Audio542665$16(Audio542675 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        Audio542675.showTrackInfo(audio, item, result);
    }

    @Override
    public final void onStatus(String message, int status)
    {
        // Only statuses -3 and -1 store the message in lastBadHtml; other statuses are
        // ignored.
        if (status == -3 || status == -1)
        {
            audio.lastBadHtml = message;
        }
    }
}
