/*
 * Receives download callbacks for one track-info request. A finished download is passed with its
 * activity and item to Audio542675.showTrackInfo. Status messages are kept only as shown below.
 */
package com.mivorio.dev842139.app984112;

final class Audio542667$16 implements Downloader.DownloadCallback {
    final Audio542675 audio;
    final AudioItem item;
    
    Audio542667$16(final Audio542675 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final DownloadResult result) {
        Audio542675.showTrackInfo(this.audio, this.item, result);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 store the message in lastBadHtml; other codes are dropped.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
