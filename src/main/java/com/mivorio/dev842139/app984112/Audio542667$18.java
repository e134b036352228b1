package com.mivorio.dev842139.app984112;

final class Audio542667$18 implements Runnable {
    final Audio542667 audio;
    final AudioItem item;
    
    Audio542667$18(final Audio542667 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Works like the track info callback, but without fetched metadata: only the item's title
        // and description are set.
        this.audio.removeDialog(3);
        Audio542667.access$5300(this.audio);
        Audio542667.access$5500(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        Audio542667.access$5100(this.audio);
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }
}
