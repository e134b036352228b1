package com.mivorio.dev842139.app984112;

/**
 * Closes dialog 3 and pops the back stack, fills the info fields for the item, then shows dialog
 * 2.
 */
final class Audio542665$17 implements ResultCallback {

    final Audio542665 audio;
    final AudioItem item;

        Audio542665$17(Audio542665 param, AudioItem audioitem)
        {
            audio = param;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackInfo trackinfo)
        {
            audio.removeDialog(3);
            audio.popBackStack();
            audio.infoTitle = item.title;
            // A null result clears artist, album and genre so values from the previous track do
            // not show.
            if (trackinfo != null)
            {
                audio.infoArtist = trackinfo.artist;
                audio.infoAlbum = trackinfo.album;
                audio.infoGenre = trackinfo.genre;
            } else
            {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            audio.infoExtra = "";
            audio.infoDescription = item.description;
            audio.showFullScreen();
            audio.hasTrackInfo = true;
            audio.playerTick();
            audio.showDialog(2);
        }
}
