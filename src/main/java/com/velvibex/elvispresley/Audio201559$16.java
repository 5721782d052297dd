package com.velvibex.elvispresley;

final class Audio201559$16
	implements TrackLookup.LookupListener
{
	final AudioItem item;
	final Audio201559 audio;

	Audio201559$16(Audio201559 activity, AudioItem item)
	{
		audio = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult lookupResult)
	{
		Audio201559.showTrackInfo(audio, item, lookupResult);
	}

	/**
	 * Only codes -1 and -3 store the bad HTML on the activity; all other codes are ignored.
	 */
	@Override
	public final void onError(String badHtml, int i)
	{
		switch (i)
		{
		case -1:
		case -3:
			audio.lastBadHtml = badHtml;
			break;
		}
	}
}
