package com.mivorio.dev842139.app984112;

final class Audio542675$18 implements Runnable {
  final Audio542675 this$0;
  
  final AudioItem val$track;
  
  Audio542675$18(Audio542675 activity, AudioItem track) {
    this.this$0 = activity;
    this.val$track = track;
  }
  
  @Override
  public final void run() {
    // Used when no track info is available: only the title and description are filled and the rest
    // are blank.
    this.this$0.removeDialog(3);
    Audio542675.resetTrackInfoState(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    Audio542675 activity = this.this$0;
    String value = "";
    activity.trackInfoArtist = value;
    activity = this.this$0;
    value = "";
    activity.trackInfoAlbum = value;
    activity = this.this$0;
    value = "";
    activity.trackInfoYear = value;
    activity = this.this$0;
    value = "";
    activity.trackInfoShoutcast = value;
    activity = this.this$0;
    value = this.val$track.description;
    activity.trackInfoDescription = value;
    Audio542675.prepareTrackInfo(this.this$0);
    // The views are updated once the fields are filled and showingTrackInfo is set.
    this.this$0.showingTrackInfo = true;
    Audio542675.updateTrackInfoViews(this.this$0);
    this.this$0.showDialog(2);
  }
}
