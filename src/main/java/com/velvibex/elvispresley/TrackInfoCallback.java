package com.velvibex.elvispresley;

final class TrackInfoCallback implements TrackInfoListener {
  final Podcast26476 podcast;
  final AudioItem item;
  TrackInfoCallback (Podcast26476 podcast,  AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
 
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
    podcast.removeDialog(3);
    Podcast26476.access$4600(podcast);
    podcast.trackInfoTitle = item.title;
    // A null trackInfo gives empty strings, so these fields are never null afterwards.
    if(trackInfo != null) {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    } else {
      podcast.trackInfoArtist = ""; podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared for these items.
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
          
    Podcast26476.access$4400(podcast);
          
    podcast.showingTrackInfo = true;
    Podcast26476.access$4800(podcast);
    podcast.showDialog(2);
  }

}
