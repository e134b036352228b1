/*
 * Runnable that closes the owner's getting-track-info dialog and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev842139.app984112;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio542675 owner;

    TrackInfoErrorTask(Audio542675 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
