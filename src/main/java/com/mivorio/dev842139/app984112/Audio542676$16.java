package com.mivorio.dev842139.app984112;

final class Audio542676$16 implements Downloader.DownloadCallback
{
    private final Audio542676 owner;
    
    private final AudioItem item;
    
    Audio542676$16(final Audio542676 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onComplete(final DownloadResult download)
    {
        Audio542676.access$3300(owner, item, download);
    }
    
    @Override
    public final void onError(final String errorMsg, final int errorCode)
    {
        // Only codes -3 and -1 record the message. Any other code leaves lastErrorMessage
        // unchanged.
        switch (errorCode)
        {
        case -3:
        case -1:
            owner.lastErrorMessage =  errorMsg;
            break;
        }
    }
}
