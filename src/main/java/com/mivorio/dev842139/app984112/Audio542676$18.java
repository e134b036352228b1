package com.mivorio.dev842139.app984112;

final class Audio542676$18 implements Runnable
{
    private final Audio542675 owner;
    
    private final AudioItem item;
    
    Audio542676$18(final Audio542675 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        // Same field setup as the null-trackInfo case in Audio542676$17, except that updateTrackInfoViews
        // runs before the fields are set rather than after.
        owner.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
        Audio542675.resetTrackInfoState(owner);
        Audio542675.updateTrackInfoViews(owner);
        owner.trackInfoTitle =  item.title;
        owner.trackInfoArtist =  "";
        owner.trackInfoAlbum =  "";
        owner.trackInfoYear =  "";
        owner.trackInfoShoutcast =  "";
        owner.trackInfoDescription =  item.description;
        Audio542675.prepareTrackInfo(owner);
        owner.showingTrackInfo =  true;
        owner.showDialog(Audio542675.DLG_TRACK_INFO);
    }
}
