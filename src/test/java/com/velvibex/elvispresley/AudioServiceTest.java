/*
 * Drives AudioService directly through onStartCommand with a three-item playlist. Every media
 * source reports 1000 ms, so idling the main looper past that ends a track. Broadcasts are read
 * back to check the order of states, how repeat modes act at the end, and the error for an
 * unopenable item. The same file also tests SetRingtoneService, TimeFormat, BlinkController and
 * the state logic of InterstitialHelperBase.
 */
package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  private Playlist playlist;

  @Before
  public void bindWithPlaylist() {
    // Every source reports a 1000 ms duration, so idling 1100 ms completes a track.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // AudioService binds to AudioCacheService, so the cache's binder must be registered before
    // AudioService starts.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
        Robolectric.setupService(AudioCacheService.class).onBind(null));
    service = Robolectric.setupService(AudioService.class);
    ServiceBinder binder = (ServiceBinder) service.onBind(new Intent());
    // The service is replaced by the instance behind the binder, so later calls reach the bound
    // object.
    service = (AudioService) binder.serviceRef.get();
    playlist = PlaylistManagerTest.playlist("Audio199325/list",
        PlaylistManagerTest.item("track1.wav"), PlaylistManagerTest.item("track2.wav"), PlaylistManagerTest.item("missing.wav"));
    service.setPlaylist(playlist);
  }

  private void send(String action, int trackIndex) {
    // A track index of -1 is passed for actions that do not target a specific track.
    service.onStartCommand(new Intent(action).putExtra("com.velvibex.elvispresley.extra.TRACK_INDEX", trackIndex), 0, 1);
    // Idling runs posted playback work and sends queued broadcasts before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (intent.getAction().equals("com.velvibex.elvispresley.broadcast.STATE_CHANGED")) {
        states.add(intent.getStringExtra("com.velvibex.elvispresley.extra.STATE"));
      }
    }
    return states;
  }

  @Test
  public void playPauseResumeAndStop() {
    send(service.getPlayAction(), 1);
    // A play request always passes through Preparing before Playing.
    assertEquals("[Preparing, Playing]", states().toString());
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    AudioItem playing = sent.get(sent.size() - 1).getParcelableExtra("com.velvibex.elvispresley.extra.CURRENT_ITEM");
    assertEquals("track2.wav", playing.uri);
    assertTrue(service.isPlaying());
    assertEquals("Title track2.wav", service.getNowPlayingText());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

    send(service.getPauseAction(), -1);
    send(service.getPlayAction(), -1);
    assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
    send(service.getStopAction(), -1);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    // After stop the position formats as "0:00", which means less than one second.
    assertEquals("0:00", TimeFormat.format(service.getPosition()));
  }

  private void finishTrack() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
  }

  @Test
  public void nextPreviousAndTheRepeatModesAtTheEnd() {
    send(service.getPlayAction(), 0);
    send(service.getNextAction(), -1);
    assertEquals("track2.wav", service.getCurrentItem().uri);
    send(service.getPreviousAction(), -1);
    assertEquals(0, playlist.getCurrentIndex());

    playlist = PlaylistManagerTest.playlist("Audio199325/list", PlaylistManagerTest.item("track1.wav"), PlaylistManagerTest.item("track2.wav"));
    service.setPlaylist(playlist);
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(service.getPlayAction(), 1);
    finishTrack();
    // ALL_TRACKS wraps from the last index, 1, back to 0 and keeps playing.
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    finishTrack();
    // ONE_TRACK replays index 0 instead of advancing.
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    finishTrack();
    // With repeat OFF the service advances from 0 to 1, and finishing the last track stops
    // playback.
    assertEquals(1, playlist.getCurrentIndex());
    finishTrack();
    assertTrue(service.isStopped());
  }

  @Test
  public void aTrackThatCannotBeOpenedStopsWithAnError() {
    send(service.getPlayAction(), 2);
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    Intent error = sent.get(sent.size() - 1);
    assertEquals("com.velvibex.elvispresley.broadcast.ERROR", error.getAction());
    // The error broadcast comes last and names the item; the Stopped state is broadcast just
    // before it.
    assertTrue(error.getStringExtra("com.velvibex.elvispresley.extra.ERROR_MESSAGE").contains("Title missing.wav"));
    assertEquals("Stopped", sent.get(sent.size() - 2).getStringExtra("com.velvibex.elvispresley.extra.STATE"));
  }

  @Test
  public void setRingtoneServiceSetsTheNotificationSound() throws Exception {
    SetRingtoneService ringtones = Robolectric.setupService(SetRingtoneService.class);
    // onHandleIntent is called directly, so the work runs on the test thread with no worker
    // thread.
    ringtones.onHandleIntent(new Intent()
        .putExtra("com.velvibex.elvispresley.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
        .putExtra("com.velvibex.elvispresley.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
        .putExtra("com.velvibex.elvispresley.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));

    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // The message argument shows the error text if the action turns out not to be RINGTONE_SET.
    assertEquals(sent.get(sent.size() - 1).getStringExtra("com.velvibex.elvispresley.extra.ERROR_MESSAGE"), "com.velvibex.elvispresley.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
    // Setting TYPE_NOTIFICATION must store the new MediaStore row's URI as the notification sound
    // setting.
    String sound = Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
    assertTrue(sound, sound.startsWith("content://media/external/audio/media/"));
    try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(sound))) {
      // Reading the row back checks that the whole asset was copied.
      assertEquals(2044, in.readAllBytes().length);
    }
  }

  @Test
  public void timesAreFormattedAndTheBlinkerTicksWhileStarted() {
    assertEquals("1:05", TimeFormat.format(65_000));
    assertEquals("1:00:05", TimeFormat.format(3_605_000));
    // A negative position, such as -1, formats as "0:00".
    assertEquals("0:00", TimeFormat.format(-1));
    int[] ticks = new int[1];
    BlinkController blinker = new BlinkController(() -> ticks[0]++);
    blinker.start();
    // A second start must not add a second ticker; stop must halt all ticks.
    blinker.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    assertEquals(3, ticks[0]);
    blinker.stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    assertEquals(3, ticks[0]);
  }

  /**
   * Stub that is always ready and showable. The shows field sets the result of tryShow, and close
   * simulates the ad's closed callback.
   */
  static class TestInterstitial extends InterstitialHelperBase {
    int adState;
    boolean shows = true;

    @Override protected int getAdState() { return adState; }
    @Override protected boolean isReady() { return true; }
    @Override protected boolean canShow(Activity activity) { return true; }
    @Override protected boolean tryShow(Activity activity) { return shows; }
    void close() { onAdClosed(); }
  }

  @Test
  public void interstitialRunsItsActionByTheAdState() {
    TestInterstitial ad = new TestInterstitial();
    int[] runs = new int[1];
    Runnable action = () -> runs[0]++;
    ad.adState = AdState.BEFORE_SHOW;
    ad.show(null, action);
    // With BEFORE_SHOW or AFTER_SHOW the action runs at once.
    assertEquals(1, runs[0]);
    ad.adState = AdState.AFTER_SHOW;
    ad.show(null, action);
    assertEquals(2, runs[0]);
    ad.adState = AdState.ON_CLOSED;
    ad.show(null, action);
    // ON_CLOSED holds the action back until the ad closes.
    assertEquals(2, runs[0]);
    ad.close();
    assertEquals(3, runs[0]);
    ad.shows = false;
    ad.show(null, action);
    // When tryShow fails the action runs at once.
    assertEquals(4, runs[0]);

    InterstitialHelperBase.registerStateReceiver(app);
    // While awaitingItem is set, the receiver takes the first item that plays, and the later play
    // of track2 must not replace it.
    InterstitialHelperBase.awaitingItem = true;
    send(service.getPlayAction(), 0);
    send(service.getPauseAction(), -1);
    send(service.getPlayAction(), 1);
    send(service.getPauseAction(), -1);
    assertEquals("track1.wav", InterstitialHelperBase.currentItem.uri);
    InterstitialHelperBase.unregisterStateReceiver(app);
  }
}
