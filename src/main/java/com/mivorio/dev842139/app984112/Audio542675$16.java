/*
 * Download callback for one track: a finished download is passed with the track to
 * Audio542675.showTrackInfo, and a status message with code -3 or -1 is stored in lastBadHtml.
 */
package com.mivorio.dev842139.app984112;

final class Audio542675$16 implements Downloader.DownloadCallback {
  final Audio542675 activity;
  final AudioItem track;
  
  Audio542675$16(Audio542675 activity, AudioItem track) {
    this.activity = activity;
    this.track = track;
  }
  
  @Override
  public final void onDownloaded(DownloadResult result) {
    Audio542675.showTrackInfo(this.activity, this.track, result);
  }
  
  @Override
  public final void onStatus(String message, int code) {
    if (code == -3 || code == -1)
      this.activity.lastBadHtml = message; 
  }
}
