package com.mivorio.dev842139.app984112;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows the unable_to_get_track_info message as a long toast.
 */
final class Audio542665$19 implements Runnable {

    final Audio542675 audio;

    Audio542665$19(Audio542675 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
