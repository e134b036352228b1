package com.mivorio.dev842139.app984112;

final class Audio542667$17 implements ResultCallback {
    final Audio542667 audio;
    final AudioItem item;
    
    Audio542667$17(final Audio542667 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo track_info) {
        this.audio.removeDialog(3);
        Audio542667.access$5300(this.audio);
        this.audio.trackTitle = this.item.title;
        // A null track_info still opens dialog 2, with artist, album and genre blank.
        if (track_info != null) {
            this.audio.trackArtist = track_info.artist;
            this.audio.trackAlbum = track_info.album;
            this.audio.trackGenre = track_info.genre;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        // The comment is always cleared. Title and description always come from the item, never
        // from track_info.
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        Audio542667.access$5100(this.audio);
        this.audio.showTrackInfo = true;
        Audio542667.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
