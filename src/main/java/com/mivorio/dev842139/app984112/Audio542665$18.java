package com.mivorio.dev842139.app984112;

/**
 * Same steps as the track-info result, except only title and description are filled. Here
 * playerTick runs before the fields are set.
 */
final class Audio542665$18 implements Runnable {

    final Audio542665 audio;
    final AudioItem item;

        Audio542665$18(Audio542665 param, AudioItem audioitem)
        {
            audio = param;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.popBackStack();
            audio.playerTick();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoExtra = "";
            audio.infoDescription = item.description;
            audio.showFullScreen();
            audio.hasTrackInfo = true;
            audio.showDialog(2);
        }
}
