/*
 * Runs the Podcast26476 list screen end to end on Robolectric. A StandInServer answers the feed
 * and episode requests, and TestHost binds the audio, cache and download services and delivers
 * whatever the screen starts. Each test then acts through rows, context menus and the options
 * menu. The setup order matters: the host must bind the services before the activity is built, and
 * host.run() must follow so the expand and load commands the screen starts are handled and the
 * list is filled. Context menu entries are picked by group id, and waitFor keeps delivering
 * started services until the awaited state appears.
 */
package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Podcast26476Test {
  static final String EPISODE_1 = "http://localhost:18089/episode1.wav";
  private StandInServer server;
  private TestHost host;
  private ActivityController<Podcast26476> controller;
  private Podcast26476 screen;

  @Before
  public void start() throws Exception {
    server = new StandInServer(new File("stubs/standin"), StandInServer.PORT);
    host = new TestHost();
    // setup() takes the activity through create, start and resume.
    controller = Robolectric.buildActivity(Podcast26476.class).setup();
    screen = controller.get();
    // Handles the commands the screen started, so the feed is expanded and its rows exist before
    // any test looks at them.
    host.run();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private RecyclerView list() {
    RecyclerView list = screen.findViewById(R.id.recycler);
    // Measuring and laying out at 480 by 800 makes the RecyclerView create its row views; without
    // this, getChildAt returns null.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list;
  }

  private String row(int row, int view) {
    // The row number is a child position, which equals the adapter position only while every row
    // fits, as the two episodes do.
    return ((TextView) list().getChildAt(row).findViewById(view)).getText().toString();
  }

  /** Long-presses a row and picks the context menu entry of the given group. */
  private void contextMenu(int row, int group) throws Exception {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    list().getChildAt(row).createContextMenu(menu);
    boolean offered = false;
    // Every entry of the group is picked, and offered keeps the handler's answer for the last one,
    // so the assertion fails when the group is missing or its handler declines.
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        offered = screen.onContextItemSelected(menu.getItem(i));
      }
    }
    assertTrue("group " + group + " offered", offered);
    // Handles whatever the picked entry started, such as a playback or caching command.
    host.run();
  }

  private void menu(int id) throws Exception {
    // The menu handler may start services, so the host runs them before returning.
    shadowOf(screen).clickMenuItem(id);
    host.run();
  }

  @Test
  public void theFeedIsExpandedListedSavedAndLoaded() throws Exception {
    assertEquals(2, list().getAdapter().getItemCount());
    assertEquals("Episode 1, the first", row(0, R.id.title));
    // The list shows dates as abbreviated month, day and year.
    assertEquals("Dec 1, 2025", row(0, R.id.date));
    assertEquals("Dec 8, 2025", row(1, R.id.date));

    // Destroying the screen saves the playlist; host.run() handles the started save before the
    // file is checked.
    controller.pause().stop().destroy();
    host.run();
    assertTrue(screen.getFileStreamPath("Podcast26476_playlist.json").exists());
    // A new screen must load the saved file, as the second row's title shows.
    screen = Robolectric.buildActivity(Podcast26476.class).setup().get();
    host.run();
    assertEquals("Episode 2", row(1, R.id.title));
    // Refresh ends with the playlist saved again, as the status and the last broadcast show.
    menu(R.id.refresh);
    assertEquals(PlaylistStatus.SAVED, Podcast26476_PlaylistManager.getStatus(screen));
    Intent last = shadowOf(screen.getApplication()).getBroadcastIntents().get(shadowOf(screen.getApplication()).getBroadcastIntents().size() - 1);
    assertEquals("com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_SAVED", last.getAction());
  }

  @Test
  public void tappingAnEpisodeOpensItsScreen() throws Exception {
    list().getChildAt(1).performClick();
    Intent opened = shadowOf(screen).getNextStartedActivity();
    assertEquals(Podcast26476_Episode.class.getName(), opened.getComponent().getClassName());
    Podcast26476_Episode episode = Robolectric.buildActivity(Podcast26476_Episode.class, opened).setup().get();
    assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title)).getText().toString());
    // The episode screen spells the month out, unlike the list, and hands the description to its
    // WebView as raw HTML.
    assertEquals("December 8, 2025", ((TextView) episode.findViewById(R.id.date)).getText().toString());
    assertEquals("<p>The second episode.</p>", shadowOf((android.webkit.WebView) episode.findViewById(R.id.description)).getLastLoadData().data);
    // Home finishes the episode screen.
    shadowOf(episode).clickMenuItem(android.R.id.home);
    assertTrue(episode.isFinishing());
  }

  @Test
  public void anEpisodeWithoutADateOpensWithAnEmptyDate() {
    // Replaces the loaded feed with one item whose date is null, as item() leaves it.
    Podcast26476_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.playlist("Podcast26476/podcast", PlaylistManagerTest.item("undated.wav")));
    Podcast26476_Episode episode = Robolectric.buildActivity(Podcast26476_Episode.class,
        new Intent(screen, Podcast26476_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
    assertEquals("Title undated.wav", ((TextView) episode.findViewById(R.id.title)).getText().toString());
    // A null date shows as an empty string rather than failing.
    assertEquals("", ((TextView) episode.findViewById(R.id.date)).getText().toString());
  }

  @Test
  public void downloadsAreCachedPlayedCancelledAndDeleted() throws Exception {
    // After group 12 the test waits until the cache holds the episode; each waitFor pass runs
    // started services so the download can go on.
    contextMenu(0, 12);
    host.waitFor(() -> host.cache.isCached(EPISODE_1));
    assertEquals(2044, new File(host.cache.getPath(EPISODE_1)).length());
    assertEquals("DOWNLOADED", row(0, R.id.state));

    // Group 19 removes the cached file and reports this in a toast.
    contextMenu(0, 19);
    host.waitFor(() -> !host.cache.isCached(EPISODE_1));
    assertFalse(new File(host.cache.getPath(EPISODE_1)).exists());
    assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());

    contextMenu(0, 12);
    // Waiting for DOWNLOADING first makes group 13 act on a running download, which then ends
    // CANCELLED with nothing cached.
    host.waitFor(() -> host.cache.getStatus(EPISODE_1) == CacheItem.CacheState.DOWNLOADING);
    contextMenu(0, 13);
    host.waitFor(() -> host.cache.getStatus(EPISODE_1) == CacheItem.CacheState.CANCELLED);
    assertFalse(host.cache.isCached(EPISODE_1));

    contextMenu(1, 11);
    // Group 11 on the second row plays it, and not as a stream.
    host.waitFor(() -> host.audio.isPlaying());
    assertEquals("Episode 2", host.audio.getNowPlayingText());
    assertFalse(host.audio.isStreaming());

    // Offline, the sync on the next start keeps the downloaded file's mark.
    shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    // Runs each AsyncTask inline, so the sync started on the restart finishes within host.run().
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Stopping and starting again triggers the sync without destroying the screen.
    controller.pause().stop().start();
    host.run();
    assertTrue(host.cache.isCached("http://localhost:18089/episode2.wav"));
  }

  @Test
  public void streamedEpisodesArePausedRewoundAndStopped() throws Exception {
    // Group 14 starts streaming at once, without a download.
    contextMenu(0, 14);
    assertTrue(host.audio.isPlaying());
    assertTrue(host.audio.isStreaming());
    // Advancing the main looper clock lets playback move on, so the stored progress is above 0
    // when paused.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    contextMenu(0, 16);
    assertTrue(host.audio.isPaused());
    assertTrue(host.cache.getProgress(EPISODE_1) > 0);
    // Group 18 resets both the stored progress and the player position to 0; group 17 then stops
    // playback.
    contextMenu(0, 18);
    assertEquals(0, host.cache.getProgress(EPISODE_1));
    assertEquals(0, host.audio.getPosition());
    contextMenu(0, 17);
    assertTrue(host.audio.isStopped());
  }

  @Test
  public void repeatIsChosenFromTheOptionsMenu() throws Exception {
    contextMenu(1, 14);
    MenuItem all = shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all);
    assertEquals("All songs", all.getTitle().toString());
    screen.onOptionsItemSelected(all);
    // The choice is checked both on the AudioService and in the shared preferences, where it is
    // stored as the enum name.
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.velvibex.elvispresley.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
  }

  @Test
  public void shareGoToAndPreferences() throws Exception {
    menu(R.id.goto_current_track);
    // With nothing playing, going to the current track only shows a toast.
    assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    contextMenu(0, 4);
    // The shared text is built from the title, then the artist and short date in parentheses, then
    // the uri.
    assertEquals("Listening to Episode 1, the first (Stand-in host, Dec 1, 2025) " + EPISODE_1,
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    contextMenu(1, 14);
    menu(R.id.share);
    assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 2"));
    menu(R.id.goto_current_track);
    // Once row 1 plays, going to the current track opens its episode screen with TRACK_INDEX 1.
    assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    menu(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void trackInfoShowsTheEpisode() throws Exception {
    contextMenu(0, 6);
    // The dialog shows up only after started services run, so waitFor runs them until more than
    // one dialog has been shown; the latest one is taken as the info dialog.
    host.waitFor(() -> ShadowDialog.getShownDialogs().size() > 1);
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Episode 1, the first", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    // The description view shows the HTML source as text, tags included.
    assertEquals("<p>The <b>first</b> episode.</p>", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
  }
}
