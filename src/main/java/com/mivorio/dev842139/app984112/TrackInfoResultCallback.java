package com.mivorio.dev842139.app984112;

final class TrackInfoResultCallback implements ResultCallback {
	final AudioItem item;
	final Audio542680 activity;

	TrackInfoResultCallback(Audio542680 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo)
	{
		// Removes the progress dialog before the track-info dialog is shown at the end.
		activity.removeDialog(Audio542680.ProgressDialogId);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		// Title and description always come from the item, whatever the result.
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfo();
		// Set before updateTrackInfoViews so the view is built for track info.
		activity.showingTrackInfo = true;
		activity.updateTrackInfoViews();
		activity.showDialog(Audio542680.TrackInfoDialogId);
	}
}
