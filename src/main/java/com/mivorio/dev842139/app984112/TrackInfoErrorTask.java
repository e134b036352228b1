package com.mivorio.dev842139.app984112;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio542675 owner;

    TrackInfoErrorTask(Audio542675 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
