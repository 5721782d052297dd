package com.velvibex.elvispresley;

final class Audio201578$17 implements TrackInfoListener {

    final Audio201578 audio;
    final AudioItem item;

	Audio201578$17(Audio201578 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {

		// The waiting dialog is removed before the info dialog is shown.
		audio.removeDialog(3);
		Audio201578.access$5100(audio);

		audio.trackInfoTitle = item.title;
		
		if (null != ti) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio201578.access$4900(audio);
		
		// The flag is set before the dialog is shown.
		audio.showingTrackInfo = true;
		Audio201578.access$5300(audio);
		audio.showDialog(2);
	}
}
