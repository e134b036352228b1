/*
 * Fills the track-info fields of an Audio542675 activity from a lookup result and then shows the
 * track-info dialog. After the state is reset, title and description come from the track. Artist,
 * album and year come from the result, or are blank when it is null, and the Shoutcast field is
 * always blank. Preparation, the showingTrackInfo flag and the view update all come before the
 * dialog is shown.
 */
package com.mivorio.dev842139.app984112;

final class Audio542675$17 implements ResultCallback {
  final Audio542675 activity;
  
  final AudioItem track;
  
  Audio542675$17(Audio542675 activity, AudioItem track) {
    this.activity = activity;
    this.track = track;
  }
  
  @Override
  public final void onResult(TrackInfo trackInfo) {
    // The progress dialog is removed before the track-info dialog is shown at the end.
    this.activity.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
    Audio542675.resetTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.track.title;
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.track.description;
    Audio542675.prepareTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    Audio542675.updateTrackInfoViews(this.activity);
    this.activity.showDialog(Audio542675.DLG_TRACK_INFO);
  }
}
