package com.mivorio.dev842139.app984112;

/**
 * Shows the track info dialog without a lookup. Only title and description are filled in and the
 * other fields are blank.
 */
final class ShowTrackDialogTask implements Runnable {
    final Audio542675 owner;
    final AudioItem item;

    ShowTrackDialogTask(Audio542675 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
        Audio542675.resetTrackInfoState(this.owner);
        Audio542675.updateTrackInfoViews(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio542675.prepareTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio542675.DLG_TRACK_INFO);
    }
}
