package com.mivorio.dev842139.app984112;

final class Audio542675$17 implements ResultCallback {
  final Audio542675 this$0;
  
  final AudioItem val$track;
  
  Audio542675$17(Audio542675 activity, AudioItem track) {
    this.this$0 = activity;
    this.val$track = track;
  }
  
  @Override
  public final void onResult(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.this$0.removeDialog(3);
    // Clearing first keeps values from a previously shown track from surviving.
    Audio542675.resetTrackInfoState(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    // Without track info, artist, album and year are blank rather than left as they were.
    if (trackInfo != null) {
      Audio542675 activity = this.this$0;
      String value = trackInfo.artist;
      activity.trackInfoArtist = value;
      activity = this.this$0;
      value = trackInfo.album;
      activity.trackInfoAlbum = value;
      activity = this.this$0;
      value = trackInfo.year;
      activity.trackInfoYear = value;
    } else {
      Audio542675 activity = this.this$0;
      String value = "";
      activity.trackInfoArtist = value;
      activity = this.this$0;
      value = "";
      activity.trackInfoAlbum = value;
      activity = this.this$0;
      value = "";
      activity.trackInfoYear = value;
    } 
    Audio542675 activity = this.this$0;
    String value = "";
    // The shoutcast field is always blank here; the description always comes from the track.
    activity.trackInfoShoutcast = value;
    activity = this.this$0;
    value = this.val$track.description;
    activity.trackInfoDescription = value;
    Audio542675.prepareTrackInfo(this.this$0);
    // The flag is set and the views updated before the dialog opens, so the dialog shows these
    // values.
    this.this$0.showingTrackInfo = true;
    Audio542675.updateTrackInfoViews(this.this$0);
    this.this$0.showDialog(2);
  }
}
