package com.mivorio.dev842139.app984112;

final class Audio542676$17 implements ResultCallback
{
    private final Audio542676 owner;
    
    private final AudioItem item;
    
    Audio542676$17(final Audio542676 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio542676.access$5300(owner);
        owner.trackInfoTitle =  item.title;
        // Without track info, artist, album and genre are blanked so no values from an earlier
        // track remain.
        if (trackInfo != null)
        {
            owner.trackInfoArtist =  trackInfo.artist;
            owner.trackInfoAlbum =  trackInfo.album;
            owner.trackInfoGenre =  trackInfo.genre;
        }
        else
        {
            owner.trackInfoArtist =  "";
            owner.trackInfoAlbum =  "";
            owner.trackInfoGenre =  "";
        }
        owner.trackInfoComment =  "";
        owner.trackInfoDescription =  item.description;
        Audio542676.access$5100(owner);
        // Set only after every trackInfo field is filled, and before dialog 2 is shown.
        owner.trackInfoLoaded =  true;
        Audio542676.access$5500(owner);
        owner.showDialog(2);
    }
}
