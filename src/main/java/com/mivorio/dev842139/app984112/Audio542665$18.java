package com.mivorio.dev842139.app984112;

/**
 * Same steps as the track-info result, except only title and description are filled. Here
 * updateTrackInfoViews runs before the fields are set.
 */
final class Audio542665$18 implements Runnable {

    final Audio542675 audio;
    final AudioItem item;

        Audio542665$18(Audio542675 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
            Audio542675.resetTrackInfoState(audio);
            Audio542675.updateTrackInfoViews(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio542675.prepareTrackInfo(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(Audio542675.DLG_TRACK_INFO);
        }
}
