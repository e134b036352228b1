/*
 * Forwards a completed download, together with the item it was created for, to
 * Audio542675.showTrackInfo, and keeps certain status messages on the owner.
 */
package com.mivorio.dev842139.app984112;

final class Audio542676$16 implements Downloader.DownloadCallback
{
    /**
     * Both fields are fixed at construction, so each callback instance serves exactly one owner
     * and one item.
     */
    private final Audio542675 owner;
    
    private final AudioItem item;
    
    Audio542676$16(final Audio542675 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final DownloadResult result)
    {
        Audio542675.showTrackInfo(owner, item, result);
    }
    
    @Override
    public final void onStatus(final String errorMsg, final int errorCode)
    {
        // Only codes -3 and -1 record the message. Any other code leaves lastBadHtml
        // unchanged.
        switch (errorCode)
        {
        case -3:
        case -1:
            owner.lastBadHtml =  errorMsg;
            break;
        }
    }
}
