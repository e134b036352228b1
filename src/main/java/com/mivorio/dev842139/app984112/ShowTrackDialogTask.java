package com.mivorio.dev842139.app984112;

/**
 * Shows the track info dialog without a lookup. Only title and location are filled in and the
 * other fields are blank.
 */
final class ShowTrackDialogTask implements Runnable {
    final Audio542669 owner;
    final AudioItem item;

    ShowTrackDialogTask(Audio542669 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio542669.access$5300(this.owner);
        Audio542669.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoLocation = this.item.location;
        Audio542669.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
