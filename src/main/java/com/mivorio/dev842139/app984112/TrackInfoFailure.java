package com.mivorio.dev842139.app984112;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Audio542680 activity;

	TrackInfoFailure(Audio542680 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Only dismisses dialog 3 and shows a toast; the trackInfo fields are left unchanged.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
