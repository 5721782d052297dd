/*
 * Drives the playlist manager services directly through onHandleIntent with hand-built command
 * intents, then checks the broadcast each command ends with. A playlist is put in the manager's
 * static current slot with setCurrentPlaylist. A SAVE command, or an EXPAND command with saving,
 * writes that slot to a file in the app's private storage, and a LOAD command reads the file back
 * into the slot. The tests therefore depend on save coming before load and on the static slot
 * being shared between calls. Failures are read from the STATUS extra of the newest broadcast.
 */
package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Prefix of every extra key; unlike the action names it holds no manager name, so the same key
   * reaches every manager.
   */
  static final String EXTRA = "com.velvibex.elvispresley.PlaylistManager.extra.";
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Builds a playlist titled Songs; the load test expects the id's part before the slash back as
   * the folder.
   */
  static Playlist playlist(String id, AudioItem... items) {
    return new Playlist(id, "Songs", Arrays.asList(items));
  }

  /**
   * Makes an ASSET track whose title and description come from the uri, so item("b.wav") has title
   * "Title b.wav"; its artist, album, year and date are all null.
   */
  static AudioItem item(String uri) {
    return new AudioItem(uri, "Title " + uri, "About " + uri, null, null, null, null, AudioItem.Type.ASSET);
  }

  /**
   * Action names carry the manager name, for example command("Audio199325", "SAVE") ends in
   * Audio199325.PlaylistManager.action.SAVE.
   */
  private Intent command(String manager, String action) {
    return new Intent("com.velvibex.elvispresley." + manager + ".PlaylistManager.action." + action);
  }

  /**
   * Only the newest broadcast is returned; with none sent, get(-1) throws, so callers must have
   * handled a command first.
   */
  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - 1);
  }

  @Test
  public void saveThenLoadRoundTripsThePlaylist() {
    // setupService runs onCreate, so onHandleIntent can then be called directly and finishes
    // before the next line.
    Audio199325_PlaylistManager manager = Robolectric.setupService(Audio199325_PlaylistManager.class);
    Playlist saved = playlist("Audio199325/list", item("a.wav"), item("b.wav"));
    saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    Audio199325_PlaylistManager.setCurrentPlaylist(saved);

    manager.onHandleIntent(command("Audio199325", "SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
    assertEquals("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
    // Clearing the slot makes the later assertions prove that the playlist came from the file, not
    // from memory.
    Audio199325_PlaylistManager.setCurrentPlaylist(null);
    manager.onHandleIntent(command("Audio199325", "LOAD").putExtra(EXTRA + "FILENAME", "list.json"));

    assertEquals("com.velvibex.elvispresley.Audio199325.PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
    Playlist loaded = Audio199325_PlaylistManager.getCurrentPlaylist();
    assertEquals("Audio199325/list", loaded.id);
    // The folder is expected to be the id's part before the slash.
    assertEquals("Audio199325", loaded.folder);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertEquals(2, loaded.size());
    assertEquals("Title b.wav", loaded.getItem(1).title);
    assertEquals(PlaylistStatus.FRESH, Audio199325_PlaylistManager.readStatus(app));
  }

  @Test
  public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
    Audio201559_PlaylistManager manager = Robolectric.setupService(Audio201559_PlaylistManager.class);
    Audio201559_PlaylistManager.setCurrentPlaylist(playlist("Audio201559/list", item("a.wav")));
    manager.onHandleIntent(command("Audio201559", "SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
    // Sleeping 5 ms makes the saved file older than the 1 ms maximum age passed next, so LOAD
    // reports STALE instead of loading it.
    Thread.sleep(5);

    manager.onHandleIntent(command("Audio201559", "LOAD").putExtra(EXTRA + "FILENAME", "old.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    assertEquals("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
    assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

    // A file name that was never written gives NOT_FOUND rather than an error status.
    manager.onHandleIntent(command("Audio201559", "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
    assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

    // With no FILENAME extra the failure goes out on the ERROR action with ERROR_LOADING, not on
    // PLAYLIST_NOT_LOADED.
    manager.onHandleIntent(command("Audio201559", "LOAD"));
    assertEquals("com.velvibex.elvispresley.Audio201559.PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
    assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void loadOfAFileThatIsNoPlaylistReportsAnError() throws Exception {
    // Mode 0 is MODE_PRIVATE, the same files directory the managers save to, so bad.json is found
    // but cannot be parsed.
    try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    Robolectric.setupService(Audio201559_PlaylistManager.class).onHandleIntent(command("Audio201559", "LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
    assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    // The loading flag must be cleared after a failed load as well.
    assertFalse(Audio201559_PlaylistManager.isLoadingOrExpanding(app));
    // Each manager class is built fresh and must give the same status for the unparsable file.
    Robolectric.setupService(Audio201578_PlaylistManager.class).onHandleIntent(command("Audio201578", "LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
    assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    Robolectric.setupService(Podcast26476_PlaylistManager.class).onHandleIntent(command("Podcast26476", "LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
    assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
  }

  /**
   * Looks up the screen's four track arrays by resource name, where getIdentifier gives 0 for a
   * missing one, and asks for the result to be saved as <screen>_playlist.json.
   */
  private Intent expand(String screen) {
    return command(screen, "EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()))
        .putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()))
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()))
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName()))
        .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  @Test
  public void expandFetchesTheFeedThenSaves() throws Exception {
    // The server serves from stubs/standin; onHandleIntent has run to its end before finally stops
    // it.
    StandInServer server = new StandInServer(new File("stubs/standin"), StandInServer.PORT);
    try {
      Podcast26476_PlaylistManager manager = Robolectric.setupService(Podcast26476_PlaylistManager.class);
      Podcast26476_PlaylistManager.setCurrentPlaylist(playlist("Podcast26476/podcast"));

      manager.onHandleIntent(expand("Podcast26476"));
    } finally {
      server.stop();
    }
    // Checking indices 0 and 1 works only because nothing was broadcast earlier in this test;
    // expanding must come before saving.
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    assertEquals("com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
    assertEquals("com.velvibex.elvispresley.Podcast26476.PlaylistManager.broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
    Playlist expanded = Podcast26476_PlaylistManager.getCurrentPlaylist();
    assertEquals("Podcast26476/podcast", expanded.id);
    assertEquals(2, expanded.size());
    AudioItem episode = expanded.getItem(0);
    assertEquals("Episode 1, the first", episode.title);
    assertEquals("http://localhost:18089/episode1.wav", episode.uri);
    assertEquals("Mon, 01 Dec 2025 10:00:00 GMT", episode.date);
    assertEquals("Stand-in host", episode.artist);
    assertTrue(episode.isCacheable());
    // A non-empty file shows that the save after expanding really wrote.
    assertTrue(app.getFileStreamPath("Podcast26476_playlist.json").length() > 0);
  }

  @Test
  public void expandOfAnUnreachableFeedFails() {
    // No server is started here, so fetching the feed named by Audio201578's arrays fails and
    // expansion reports ERROR_EXPANDING on the ERROR action.
    Audio201578_PlaylistManager manager = Robolectric.setupService(Audio201578_PlaylistManager.class);
    Audio201578_PlaylistManager.setCurrentPlaylist(playlist("Audio201578/list"));

    manager.onHandleIntent(expand("Audio201578"));

    assertEquals("com.velvibex.elvispresley.Audio201578.PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
    assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
  }
}
