package com.mivorio.dev842139.app984112;

/**
 * Fills the track info fields from a lookup and then shows the track-info dialog.
 */
final class TrackInfoCallback implements ResultCallback {
    final Audio542675 owner;
    final AudioItem item;

    TrackInfoCallback(Audio542675 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        this.owner.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
        Audio542675.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog. Artist, album and year are blank, while title and
        // description come from the item.
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio542675.prepareTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        Audio542675.updateTrackInfoViews(this.owner);
        this.owner.showDialog(Audio542675.DLG_TRACK_INFO);
    }
}
