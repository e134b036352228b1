package com.mivorio.dev842139.app984112;

/**
 * Fallback path that closes the progress dialog and opens the track-info dialog using only the
 * item's title and description. Artist, album, year and the other text are left blank.
 */
final class Audio542667$18 implements Runnable {
    final Audio542675 audio;
    final AudioItem item;
    
    Audio542667$18(final Audio542675 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
        Audio542675.resetTrackInfoState(this.audio);
        // The views refresh before the new fields are set. prepareTrackInfo then runs on the
        // filled-in values, before the dialog opens.
        Audio542675.updateTrackInfoViews(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio542675.prepareTrackInfo(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio542675.DLG_TRACK_INFO);
    }
}
