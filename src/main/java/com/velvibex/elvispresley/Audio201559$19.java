package com.velvibex.elvispresley;

import android.widget.Toast;

final class Audio201559$19
	implements Runnable
{
	final Audio201559 audio;

	Audio201559$19(Audio201559 activity)
	{
		audio = activity;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and reports the failure in a toast instead.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1)
			.show();
	}
}
