package com.velvibex.elvispresley;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album and year
 * are cleared.
 */
final class TrackInfoFallbackRunnable implements Runnable {
  final Podcast26476 podcast;
  final AudioItem item;
  TrackInfoFallbackRunnable (Podcast26476 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run() {
    podcast.removeDialog(3);
    Podcast26476.access$4600(podcast); Podcast26476.access$4800(podcast);
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = ""; 
    podcast.trackInfoAlbum = ""; 
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    
    Podcast26476.access$4400(podcast);

    podcast.showingTrackInfo = true;
    
    podcast.showDialog(2);    
  }
}
