package com.mivorio.dev842139.app984112;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
final class Audio542665$19 implements Runnable {

    final Audio542675 audio;

    Audio542665$19(Audio542675 param) {
        audio = param;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
