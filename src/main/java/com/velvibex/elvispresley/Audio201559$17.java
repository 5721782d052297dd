package com.velvibex.elvispresley;

final class Audio201559$17
	implements TrackInfoListener
{
	final AudioItem item;
	final Audio201559 audio;

	Audio201559$17(Audio201559 activity, AudioItem item)
	{
		audio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		Audio201559.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year left blank.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
			audio.trackInfoShoutcast = "";
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
		}
		audio.trackInfoDescription = item.description;
		// The fields are set before binding so that the bound views show them.
		Audio201559.bindTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio201559.refreshTrackInfo(audio);
		audio.showDialog(2);
	}
}
