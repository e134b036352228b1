package com.mivorio.dev842139.app984112;

final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio542680 activity;

    TrackInfoFallback(Audio542680 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.setCursor();
        activity.trackInfoTitle = item.title;
        // Same blank fields as a null result in TrackInfoResultCallback.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setFavouriteButton();
        // As in TrackInfoResultCallback, setView runs once the fields and showingTrackInfo are set.
        activity.showingTrackInfo = true;
        activity.setView();
        activity.showDialog(2);
    }
}
