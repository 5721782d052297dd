package com.velvibex.elvispresley;

final class Audio201578$18 implements Runnable {

	final Audio201578 audio;
	final AudioItem item;
	
	Audio201578$18(Audio201578 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio201578.access$5100(audio);
		Audio201578.access$5300(audio);
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio201578.access$4900(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
