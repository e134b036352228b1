package com.mivorio.dev842139.app984112;

final class Audio542667$17 implements ResultCallback {
    final Audio542675 audio;
    final AudioItem item;
    
    Audio542667$17(final Audio542675 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo track_info) {
        this.audio.removeDialog(3);
        Audio542675.resetTrackInfoState(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null track_info still opens dialog 2, with artist, album and year blank.
        if (track_info != null) {
            this.audio.trackInfoArtist = track_info.artist;
            this.audio.trackInfoAlbum = track_info.album;
            this.audio.trackInfoYear = track_info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The comment is always cleared. Title and description always come from the item, never
        // from track_info.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio542675.prepareTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        Audio542675.updateTrackInfoViews(this.audio);
        this.audio.showDialog(2);
    }
}
