package com.velvibex.elvispresley;

final class Audio201578$16 implements TrackLookup.LookupListener {

    final Audio201578 audio;
    final AudioItem item;
    
    Audio201578$16(Audio201578 audio, AudioItem item) {
    	
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
    	
		// A successful lookup is passed on to the activity together with the item.
		Audio201578.access$3100(audio, item, lookupResult);
    }

    @Override
    public final void onFailure(String reason, int reasonCode) {
    	
    	// Only codes -3 and -1 keep the reason text; all other failures are ignored.
    	switch (reasonCode) {
    		case -3:
    		case -1:
    			audio.lastBadHtml = reason;
    			break;
    		default:
    			break;
    	}
    }
}
