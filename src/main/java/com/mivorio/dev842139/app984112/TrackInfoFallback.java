/*
 * Fills the activity's track-info fields from the AudioItem alone, with title and description kept
 * and artist, album, year and shoutcast blanked, then removes the progress dialog's state and
 * shows the track-info dialog.
 */
package com.mivorio.dev842139.app984112;

final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio542680 activity;

    TrackInfoFallback(Audio542680 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio542680.ProgressDialogId);
        // The reset comes first, so prepareTrackInfo sees the values assigned below.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfo();
        // As in TrackInfoResultCallback, updateTrackInfoViews runs once the fields and showingTrackInfo are set.
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews();
        activity.showDialog(Audio542680.TrackInfoDialogId);
    }
}
