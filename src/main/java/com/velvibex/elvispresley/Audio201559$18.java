package com.velvibex.elvispresley;

/**
 * Fallback that opens the track dialog with only the item's title and description, leaving the
 * other fields blank.
 */
final class Audio201559$18
	implements Runnable
{
	final AudioItem item;
	final Audio201559 audio;

	Audio201559$18(Audio201559 activity, AudioItem item)
	{
		audio = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio201559.clearTrackInfo(audio);
		Audio201559.refreshTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio201559.bindTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
