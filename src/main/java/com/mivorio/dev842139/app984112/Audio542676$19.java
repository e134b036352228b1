package com.mivorio.dev842139.app984112;

import android.widget.Toast;

final class Audio542676$19 implements Runnable
{
    private final Audio542675 owner;
    
    Audio542676$19(final Audio542675 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        // Removes the progress dialog and shows a long toast. No trackInfo fields are changed.
        owner.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
