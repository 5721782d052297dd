package com.velvibex.elvispresley;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Podcast26476 podcast;
  TrackInfoErrorRunnable (Podcast26476 podcast) {
    this.podcast = podcast;
  }
  
  @Override
  public final void run() {
    // Removes dialog 3 and shows a long toast. No track info dialog is opened.
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
