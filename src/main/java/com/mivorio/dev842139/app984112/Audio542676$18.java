package com.mivorio.dev842139.app984112;

final class Audio542676$18 implements Runnable
{
    private final Audio542676 owner;
    
    private final AudioItem item;
    
    Audio542676$18(final Audio542676 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        // Same field setup as the null-trackInfo case in Audio542676$17, except that access$5500
        // runs before the fields are set rather than after.
        owner.removeDialog(3);
        Audio542676.access$5300(owner);
        Audio542676.access$5500(owner);
        owner.trackInfoTitle =  item.title;
        owner.trackInfoArtist =  "";
        owner.trackInfoAlbum =  "";
        owner.trackInfoGenre =  "";
        owner.trackInfoComment =  "";
        owner.trackInfoDescription =  item.description;
        Audio542676.access$5100(owner);
        owner.trackInfoLoaded =  true;
        owner.showDialog(2);
    }
}
