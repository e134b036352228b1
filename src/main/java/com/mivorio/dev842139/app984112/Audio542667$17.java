package com.mivorio.dev842139.app984112;

final class Audio542667$17 implements ResultCallback {
    final Audio542675 audio;
    final AudioItem item;
    
    Audio542667$17(final Audio542675 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo trackInfo) {
        this.audio.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
        Audio542675.resetTrackInfoState(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the track-info dialog, with artist, album and year blank.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The comment is always cleared. Title and description always come from the item, never
        // from trackInfo.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio542675.prepareTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        Audio542675.updateTrackInfoViews(this.audio);
        this.audio.showDialog(Audio542675.DLG_TRACK_INFO);
    }
}
