package com.velvibex.elvispresley;

import android.widget.Toast;

final class Audio201578$19 implements Runnable {

	final Audio201578 audio;

	Audio201578$19(Audio201578 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
