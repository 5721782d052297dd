/*
 * Shared JUnit base for the audio list screens, where each concrete subclass runs every test here
 * against its own activity class. Before each test a local HTTP server, a TestHost and the screen
 * are set up; host.run drains pending work after each action. The helpers click views, open
 * options and context menus, and lay out the RecyclerView so rows exist. The tests cover playback,
 * controls, shuffle and repeat, sharing, track info and setting a sound.
 */
package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.os.Process;
import android.app.ProgressDialog;
import android.content.Intent;
import android.Manifest;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.StandInServer;

/** The tests the audio list screens share, run on each screen by its own test class. */
public abstract class ListScreenTest<T extends AndromoActivity> {
  private final Class<T> screenClass;
  /**
   * The exact share text expected for row 2, which differs per screen.
   */
  private final String remoteShareText;

  ListScreenTest(Class<T> screenClass, String remoteShareText) {
    this.screenClass = screenClass;
    this.remoteShareText = remoteShareText;
  }

  TestHost host;
  ActivityController<T> controller;
  T screen;
  /**
   * Serves the remote files on StandInServer.PORT and is stopped after every test so the next test
   * can bind the port again.
   */
  StandInServer server;

  @Before
  public void start() throws Exception {
    server = new StandInServer(new File("stubs/standin"), StandInServer.PORT);
    host = new TestHost();
    controller = Robolectric.buildActivity(screenClass).setup();
    screen = controller.get();
    // Drains the startup work, such as list loading and service binding, before any test body
    // runs.
    host.run();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    host.run();
  }

  void menu(int id) throws Exception {
    shadowOf(screen).clickMenuItem(id);
    host.run();
  }

  /** Long-presses a row and picks the context menu entry of the given group. */
  void contextMenu(int row, int group) throws Exception {
    // Builds a context menu outside any window and fills it through the row's createContextMenu.
    // Every entry in the group is then dispatched to the screen's onContextItemSelected.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    list().getChildAt(row).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        screen.onContextItemSelected(menu.getItem(i));
      }
    }
    host.run();
  }

  String sentText() {
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    return sent.getStringExtra(Intent.EXTRA_TEXT);
  }

  /** The data source under which the host's MediaMetadataRetriever knows a bundled file. */
  DataSource asset(String folder, String name) throws Exception {
    // Maps any descriptor to "asset@" plus its offset, which differs for each bundled file, so an
    // fd-opened asset matches the key registered for it.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    return DataSource.toDataSource("asset@" + screen.getAssets().openFd(folder + "/" + name).getStartOffset());
  }

  static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  RecyclerView list() {
    RecyclerView list = screen.findViewById(R.id.recycler);
    // A RecyclerView creates no child rows until it is measured and laid out, and 480 by 800
    // leaves room for all four rows.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list;
  }

  @Test
  public void opensWithItsTracksAndPlaysATappedOne() throws Exception {
    // The window title must match the title the screen reports for analytics.
    assertEquals(screen.getActivityTitleForAnalytics(), screen.getTitle().toString());
    RecyclerView list = list();
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals("Second song", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

    list.getChildAt(1).performClick();
    host.run();

    assertTrue(host.audio.isPlaying());
    assertEquals("Second song", text(R.id.track_title));
    assertEquals("0:01", text(R.id.time_total));
    // A 1000 ms track shows a total of "0:01" and a seekbar maximum of 1000.
    assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals("Playing", ((TextView) list().getChildAt(1).findViewById(R.id.state)).getText().toString());
  }

  @Test
  public void controlsReachTheService() throws Exception {
    list().getChildAt(0).performClick();
    host.run();
    click(R.id.pause);
    assertTrue(host.audio.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertTrue(host.audio.isPlaying());
    click(R.id.next);
    assertEquals("Second song", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("First song", host.audio.getNowPlayingText());
    ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(500, false);
    // setProgress with fromUser false does not seek, so the listener is called directly with
    // fromUser true to act as a drag to 500 ms.
    shadowOf((SeekBar) screen.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
        .onProgressChanged((SeekBar) screen.findViewById(R.id.seekbar), 500, true);
    TestHost.idle();
    assertEquals(500, host.audio.getPosition());
    // 500 ms rounds down to zero seconds.
    assertEquals("0:00", text(R.id.time_current));
    menu(R.id.stop);
    assertTrue(host.audio.isStopped());
    // Stopping clears the title shown on the screen.
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatToggleAndPersist() throws Exception {
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    // The second click on repeat lands on repeat-all, which the toast confirms.
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    controller.pause().stop().destroy();
    // A new screen must read the shuffle and repeat modes back from storage.
    screen = Robolectric.buildActivity(screenClass).setup().get();
    TestHost.idle();
    Menu options = shadowOf(screen).getOptionsMenu();
    screen.onPrepareOptionsMenu(options);
    assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());

    menu(R.id.shuffle_mode_off);
    menu(R.id.repeat_mode_single);
    list().getChildAt(3).performClick();
    host.run();
    // The new repeat mode reaches the service once a track starts playing.
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    screen.onPrepareOptionsMenu(options);
    assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
  }

  @Test
  public void shareSendsTheListeningText() throws Exception {
    contextMenu(2, 4);
    assertEquals(remoteShareText, sentText());
    menu(R.id.share);
    // Before anything plays, the share text falls back to the app title.
    assertEquals("Listening to Audio Player", sentText());
    list().getChildAt(0).performClick();
    host.run();
    menu(R.id.share);
    assertEquals("Listening to First song", sentText());
  }

  @Test
  public void trackInfoShowsTheTrackAndCancellingStopsTheLookup() throws Exception {
    contextMenu(0, 6);
    // A progress dialog is shown first, while the lookup runs.
    assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
    host.waitFor(() -> ShadowDialog.getShownDialogs().size() > 1);
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("First song", text(info, R.id.title_text));
    assertEquals("A bundled song", text(info, R.id.description_text));
    // The station-status view stays hidden for a track that is not a live stream.
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

    // The host prepares a managed dialog only when it first creates it, so a new screen shows the next one.
    screen = Robolectric.buildActivity(screenClass).setup().get();
    host.run();
    List<Runnable> lookups = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    contextMenu(1, 6);
    Dialog progress = ShadowDialog.getLatestDialog();
    // Cancelling the progress dialog before the held lookup runs must drop its callback, so no
    // info dialog replaces it.
    progress.cancel();
    TestHost.idle();
    lookups.get(0).run();
    TestHost.idle();
    assertEquals(progress, ShadowDialog.getLatestDialog());
  }

  @Test
  public void soundEntriesAskForPermissionsThenSetTheSound() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
    // WRITE_SETTINGS starts denied, which sends the flow through the system settings screen first.
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
    contextMenu(0, 2);
    // Confirms the dialog that explains the settings permission.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    TestHost.idle();
    Intent settings = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
    // Returning from settings with the permission allowed leads to a storage permission request
    // with code 2.
    shadowOf(screen).receiveResult(settings, 0, null);
    assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Granting storage lets the screen run SetRingtoneService for row 0, after which the
    // notification sound points at a media URI.
    screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
    host.run();
    assertTrue(Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND).startsWith("content://media/"));
  }

  /** The tests of the screens whose list holds the stand-in's live stream, as its fourth row. */
  abstract static class WithLiveStream<T extends AndromoActivity> extends ListScreenTest<T> {
    WithLiveStream(Class<T> screenClass) {
      super(screenClass, "Listening to Remote song http://localhost:18089/song.wav");
    }

    @Test
    public void liveStreamInfoShowsTheStationStatus() throws Exception {
      contextMenu(3, 6);
      host.waitFor(() -> ShadowDialog.getShownDialogs().size() > 1);
      Dialog info = ShadowDialog.getLatestDialog();
      assertEquals("Live radio\n\nStand-in song, looped", text(info, R.id.title_text));
      // The dialog joins the stream title and the current song, and lists the station's status
      // fields line by line.
      assertEquals("Station online\n0 listeners (0 unique)\nPeak: 0 listeners\nMaximum: 100 listeners\nBitrate: 64 kbps",
          text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamCannotBecomeASound() throws Exception {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Group 3 asks for the alarm sound; a live stream is refused with a toast before any copy
      // starts.
      contextMenu(3, 3);
      assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }
  }
}
