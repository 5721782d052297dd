/*
 * Runs the shared list-screen and live-stream tests against Audio201559 and adds tests for this
 * screen's track-info dialog. Tags and failures are fed through ShadowMediaMetadataRetriever,
 * keyed by each asset's data source. The playlist is swapped with a PLAYLIST_LOADED broadcast. A
 * second local server checks that a stream whose status page is not a station status is not looked
 * up again.
 */
package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio201559Test extends ListScreenTest.WithLiveStream<Audio201559> {
  public Audio201559Test() {
    super(Audio201559.class);
  }

  @Test
  public void trackInfoShowsTagsAFallbackOrAFailure() throws Exception {
    // Tags registered under the asset's data source are what the retriever returns when the lookup
    // opens that file.
    ShadowMediaMetadataRetriever.addMetadata(asset("Audio201559", "track1.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The King");
    ShadowMediaMetadataRetriever.addMetadata(asset("Audio201559", "track1.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sun Sessions");
    // Group 6 is the track-info entry of row 0's context menu.
    contextMenu(0, 6);
    // The progress dialog counts as the first shown dialog, so a second one means the info dialog
    // has appeared.
    host.waitFor(() -> ShadowDialog.getShownDialogs().size() > 1);
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("First song", text(info, R.id.title_text));
    assertEquals("The King", text(info, R.id.artist_text));
    assertEquals("Sun Sessions", text(info, R.id.album_text));
    assertEquals("A bundled song", text(info, R.id.description_text));

    // The exception makes setDataSource fail for track2, which sends the lookup to its error
    // toast.
    ShadowMediaMetadataRetriever.addException(asset("Audio201559", "track2.wav"), new IllegalArgumentException());
    // A fresh screen is built here because the host prepares a managed dialog only when it first
    // creates it.
    screen = Robolectric.buildActivity(Audio201559.class).setup().get();
    contextMenu(1, 6);
    host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

    screen = Robolectric.buildActivity(Audio201559.class).setup().get();
    // Replaces the playlist with one item whose file is not bundled, to check the title and
    // description the info dialog shows for it.
    Audio201559_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.playlist("Audio201559/playlist_673684_580972_201559",
        PlaylistManagerTest.item("missing.wav")));
    // The screen reloads its list only after it hears this action.
    screen.sendBroadcast(new Intent("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    host.run();
    contextMenu(0, 6);
    info = ShadowDialog.getLatestDialog();
    assertEquals("Title missing.wav", text(info, R.id.title_text));
    assertEquals("About missing.wav", text(info, R.id.description_text));
  }

  @Test
  public void aStreamWhosePageIsNoStatusIsNotLookedUpAgain() throws Exception {
    // A second local server on port 18090, stopped in the finally block so the port is freed even
    // when an assertion fails.
    HttpServer other = TestHost.welcomePageServer();
    Audio201559_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.playlist("Audio201559/playlist_673684_580972_201559",
        new AudioItem("http://localhost:18090/live", "Other radio", "", null, null, null, null, AudioItem.Type.LIVE_STREAM)));
    screen.sendBroadcast(new Intent("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    host.run();
    try {
      contextMenu(0, 6);
      host.waitFor(() -> ShadowDialog.getShownDialogs().size() > 1);
    } finally {
      other.stop(0);
    }
    assertEquals("Other radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));

    // Queued lookups go into this list instead of running, so an empty list after the second info
    // request proves no new task was started for the stream.
    List<Runnable> lookups = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    contextMenu(0, 6);
    assertTrue(lookups.isEmpty());
  }
}
