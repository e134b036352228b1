package com.mivorio.dev842139.app984112;

final class Audio542676$17 implements ResultCallback
{
    private final Audio542675 owner;
    
    private final AudioItem item;
    
    Audio542676$17(final Audio542675 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo trackInfo)
    {
        owner.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
        Audio542675.resetTrackInfoState(owner);
        owner.trackInfoTitle =  item.title;
        // Without track info, artist, album and year are blanked so no values from an earlier
        // track remain.
        if (trackInfo != null)
        {
            owner.trackInfoArtist =  trackInfo.artist;
            owner.trackInfoAlbum =  trackInfo.album;
            owner.trackInfoYear =  trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist =  "";
            owner.trackInfoAlbum =  "";
            owner.trackInfoYear =  "";
        }
        owner.trackInfoShoutcast =  "";
        owner.trackInfoDescription =  item.description;
        Audio542675.prepareTrackInfo(owner);
        // Set only after every trackInfo field is filled, and before the track-info dialog is shown.
        owner.showingTrackInfo =  true;
        Audio542675.updateTrackInfoViews(owner);
        owner.showDialog(Audio542675.DLG_TRACK_INFO);
    }
}
