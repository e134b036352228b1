package com.mivorio.dev842139.app984112;

/**
 * Fills the track info fields from a lookup and then shows dialog 2.
 */
final class TrackInfoCallback implements ResultCallback {
    final Audio542669 owner;
    final AudioItem item;

    TrackInfoCallback(Audio542669 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        this.owner.removeDialog(3);
        Audio542669.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null result still opens the dialog. Artist, album and genre are blank, while title and
        // location come from the item.
        if (result != null) {
            this.owner.infoArtist = result.artist;
            this.owner.infoAlbum = result.album;
            this.owner.infoGenre = result.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoLocation = this.item.location;
        Audio542669.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio542669.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
