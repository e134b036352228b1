package com.mivorio.dev842139.app984112;

import android.widget.Toast;

final class Audio542675$19 implements Runnable {
  final Audio542675 this$0;
  
  Audio542675$19(Audio542675 activity) {
    this.this$0 = activity;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
