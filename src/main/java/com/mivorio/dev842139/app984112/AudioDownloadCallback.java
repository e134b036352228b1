/*
 * Adapts download callbacks for one Audio542675 owner and the AudioItem being looked up: a
 * finished download goes to the owner's track-info display, and status messages with selected
 * error codes are stored on the owner.
 */
package com.mivorio.dev842139.app984112;

final class AudioDownloadCallback implements Downloader.DownloadCallback {
    final Audio542675 owner;
    final AudioItem item;

    AudioDownloadCallback(Audio542675 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio542675.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onStatus(String message, int errorCode) {
        // Only the codes -3 and -1 keep their message
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
