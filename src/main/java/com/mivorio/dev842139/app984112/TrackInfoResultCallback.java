package com.mivorio.dev842139.app984112;

final class TrackInfoResultCallback implements ResultCallback {
	final AudioItem item;
	final Audio542680 activity;

	TrackInfoResultCallback(Audio542680 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackinfo)
	{
		// Removes dialog 3 before dialog 2 is shown at the end.
		activity.removeDialog(3);
		activity.setCursor();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		// Title and description always come from the item, whatever the result.
		activity.trackInfoDescription = item.description;
		activity.setFavouriteButton();
		// Set before setView so the view is built for track info.
		activity.showingTrackInfo = true;
		activity.setView();
		activity.showDialog(2);
	}
}
