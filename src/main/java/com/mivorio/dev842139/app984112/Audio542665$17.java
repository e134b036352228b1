package com.mivorio.dev842139.app984112;

/**
 * Closes dialog 3 and pops the back stack, fills the info fields for the item, then shows dialog
 * 2.
 */
final class Audio542665$17 implements ResultCallback {

    final Audio542675 audio;
    final AudioItem item;

        Audio542665$17(Audio542675 param, AudioItem audioitem)
        {
            audio = param;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackInfo trackinfo)
        {
            audio.removeDialog(3);
            Audio542675.resetTrackInfoState(audio);
            audio.trackInfoTitle = item.title;
            // A null result clears artist, album and year so values from the previous track do
            // not show.
            if (trackinfo != null)
            {
                audio.trackInfoArtist = trackinfo.artist;
                audio.trackInfoAlbum = trackinfo.album;
                audio.trackInfoYear = trackinfo.year;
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
            audio.showDialog(2);
        }
}
