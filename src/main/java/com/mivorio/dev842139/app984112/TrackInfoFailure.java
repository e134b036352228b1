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
		// Only dismisses the progress dialog and shows a toast; the trackInfo fields are left unchanged.
		activity.removeDialog(Audio542680.ProgressDialogId);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
