/*
 * Fallback that shows the track-info dialog with only what the track itself holds. The progress
 * dialog is removed and the state reset. Title and description are taken from the track, while
 * artist, album, year and Shoutcast are left blank. It follows the same steps, in the same order,
 * as the result callback in Audio542675$17.
 */
package com.mivorio.dev842139.app984112;

final class Audio542675$18 implements Runnable {
  final Audio542675 activity;
  
  final AudioItem track;
  
  Audio542675$18(Audio542675 activity, AudioItem track) {
    this.activity = activity;
    this.track = track;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
    Audio542675.resetTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.track.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.track.description;
    Audio542675.prepareTrackInfo(this.activity);
    // The views are updated once the fields are filled and showingTrackInfo is set.
    this.activity.showingTrackInfo = true;
    Audio542675.updateTrackInfoViews(this.activity);
    this.activity.showDialog(Audio542675.DLG_TRACK_INFO);
  }
}
