/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev842139.app984112;

import android.widget.Toast;

final class Audio542675$19 implements Runnable {
  final Audio542675 activity;
  
  Audio542675$19(Audio542675 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(Audio542675.DLG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
