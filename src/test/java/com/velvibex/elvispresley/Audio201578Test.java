/*
 * Runs the shared list-screen tests against Audio201578, a screen whose playlist is expanded from
 * a feed. It follows the playlist manager's broadcasts through first load, save, reload after
 * recreation, and refresh, including a refresh that fails. It also covers tag lookups and an info
 * request made while the screen is recreated.
 */
package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio201578Test extends ListScreenTest<Audio201578> {
  public Audio201578Test() {
    // Share text expected for row 2, which on this screen is a remote episode.
    super(Audio201578.class, "Listening to Episode 1, the first (Stand-in host) http://localhost:18089/episode1.wav");
  }

  private List<String> managerBroadcasts() {
    List<String> sent = new ArrayList<>();
    for (Intent intent : shadowOf(screen.getApplication()).getBroadcastIntents()) {
      if (intent.getAction().startsWith("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.")) {
        // The action prefix is 64 characters long (4 + 9 + 13 + 12 + 16 + 10), so substring(64)
        // leaves just the event name, such as "PLAYLIST_SAVED".
        sent.add(intent.getAction().substring(64));
      }
    }
    return sent;
  }

  @Test
  public void theFeedIsExpandedSavedThenLoadedAndRefreshed() throws Exception {
    // Four rows after expansion, with the episode in the last row.
    assertEquals(4, list().getAdapter().getItemCount());
    assertEquals("Episode 2", ((TextView) list().getChildAt(3).findViewById(R.id.title)).getText().toString());
    // With nothing saved yet, the manager reports not loaded, then expands the feed, then saves
    // it, in that order.
    assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts().toString());

    controller.pause().stop().destroy();
    host.run();
    screen = Robolectric.buildActivity(Audio201578.class).setup().get();
    host.run();
    // contains is used because broadcasts pile up across both screens; the recreated screen must
    // load the saved playlist instead of only expanding again.
    assertTrue(managerBroadcasts().toString(), managerBroadcasts().contains("PLAYLIST_LOADED"));
    assertEquals("Episode 2", ((TextView) list().getChildAt(3).findViewById(R.id.title)).getText().toString());

    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    // While a refresh runs, the refresh item carries an action view, and the view is cleared once
    // the refresh finishes.
    assertNotNull(refresh.getActionView());
    host.run();
    assertNull(refresh.getActionView());
    // A successful refresh expands the feed again, and that event is the second-to-last manager
    // broadcast.
    assertEquals("PLAYLIST_EXPANDED", managerBroadcasts().get(managerBroadcasts().size() - 2));

    // With the server down, the refresh must still clear its action view and end on an ERROR
    // broadcast.
    server.stop();
    screen.onOptionsItemSelected(refresh);
    host.run();
    assertNull(refresh.getActionView());
    assertEquals("ERROR", managerBroadcasts().get(managerBroadcasts().size() - 1));
  }

  @Test
  public void trackInfoShowsTagsOrAFailure() throws Exception {
    // Only a year tag is registered, so the dialog shows the year, and the non-null year keeps the
    // lookup result from being null.
    ShadowMediaMetadataRetriever.addMetadata(asset("Audio201578", "track1.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1956");
    contextMenu(0, 6);
    host.waitFor(() -> ShadowDialog.getShownDialogs().size() > 1);
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("First song", text(info, R.id.title_text));
    assertEquals("1956", text(info, R.id.year_text));

    // Track2 fails to open, so this request ends in the failure toast instead of a dialog.
    ShadowMediaMetadataRetriever.addException(asset("Audio201578", "track2.wav"), new IllegalArgumentException());
    contextMenu(1, 6);
    host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoOfAnAssetShowsAfterTheScreenIsRecreatedWhileItsListLoads() throws Exception {
    List<Runnable> lookups = new ArrayList<>();
    // The lookup is held in this list and never runs, so the title checked after recreation is
    // shown without any tag result.
    ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    contextMenu(0, 6);
    controller.recreate();
    // The system shows a recreated screen's managed dialogs again; the host's shadow keeps none, so it is shown here.
    controller.get().showDialog(3);
    host.run();
    assertEquals("First song", text(ShadowDialog.getLatestDialog(), R.id.title_text));
  }
}
