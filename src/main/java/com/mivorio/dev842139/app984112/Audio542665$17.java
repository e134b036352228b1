package com.mivorio.dev842139.app984112;

/**
 * Closes the progress dialog and clears the running lookup, fills the info fields for the item,
 * then shows the track-info dialog.
 */
final class Audio542665$17 implements ResultCallback {

    final Audio542675 audio;
    final AudioItem item;

        Audio542665$17(Audio542675 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo trackInfo)
        {
            audio.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
            Audio542675.resetTrackInfoState(audio);
            audio.trackInfoTitle = item.title;
            // A null result clears artist, album and year so values from the previous track do
            // not show.
            if (trackInfo != null)
            {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio542675.prepareTrackInfo(audio);
            audio.showingTrackInfo = true;
            Audio542675.updateTrackInfoViews(audio);
            audio.showDialog(Audio542675.DLG_TRACK_INFO);
        }
}
