package com.velvibex.elvispresley;

/**
 * Forwards lookup results for one item to the podcast screen.
 */
final class TrackLookupCallback implements MetadataTask.LookupListener {
  final Podcast26476 podcast;
  final AudioItem item;
  TrackLookupCallback (Podcast26476 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onResult(LookupResult result) {
    Podcast26476.access$2600(podcast, item, result);
  }
  
  @Override
  public final void onError(String errMsg, int errorCode) {
    // Only error codes -1 and -3 store the message in lastStatusHtml. All other codes are ignored.
    switch(errorCode) {
      case -1: case -3:
        podcast.lastStatusHtml = errMsg; break;
    }
  }
}
