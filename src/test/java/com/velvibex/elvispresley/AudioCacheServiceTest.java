/*
 * Exercises AudioCacheService against a local HTTP server. Each test calls the bound service
 * instance directly and polls its status or its broadcasts through TestHost.waitFor. The tests
 * cover single download, cancellation, bad content and unreachable hosts, deletion while offline
 * and after shutdown, and the saving of one cache index before another is loaded, including across
 * a service restart.
 */
package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  static final String SONG = "http://localhost:18089/song.wav";
  private final Application app = RuntimeEnvironment.getApplication();
  private StandInServer server;
  private TestHost host;
  private AudioCacheService cache;

  @Before
  public void bind() throws Exception {
    server = new StandInServer(new File("stubs/standin"), StandInServer.PORT);
    host = new TestHost();
    // The binder's serviceRef gives the live service object, so the tests call its methods with no
    // IPC.
    cache = (AudioCacheService) ((ServiceBinder) host.cache.onBind(new Intent())).serviceRef.get();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private List<String> sent(String extra) {
    List<String> sent = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (intent.getAction().startsWith("com.velvibex.elvispresley.AudioCache.broadcast.")) {
        // The 47-character prefix (4 + 9 + 13 + 11 + 10) is stripped. When an extra key is given
        // its value is appended after a space, as in "STATUS_CHANGE QUEUED".
        sent.add(intent.getAction().substring(47) + (extra != null ? " " + intent.getStringExtra(extra) : ""));
      }
    }
    return sent;
  }

  private void download(String uri, CacheItem.CacheState until) throws Exception {
    // download must accept the request; waitFor then polls until the item reaches the target
    // state.
    assertTrue(cache.download(uri, false, false));
    host.waitFor(() -> cache.getStatus(uri) == until);
  }

  @Test
  public void downloadStoresTheFileOnce() throws Exception {
    download(SONG, CacheItem.CacheState.DOWNLOADED);

    // Status-change broadcasts carry the STATUS extra, while the DOWNLOADING and DOWNLOADED events
    // carry none and therefore show null.
    assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING null, STATUS_CHANGE DOWNLOADED, DOWNLOADED null]",
        sent("com.velvibex.elvispresley.extra.STATUS").toString());
    assertTrue(cache.isCached(SONG));
    assertEquals(2044, new File(cache.getPath(SONG)).length());

    // A repeat request for a cached file still returns true, but it starts no service and only
    // broadcasts ALREADY_IN_CACHE.
    assertTrue(cache.download(SONG, false, false));
    assertEquals(null, shadowOf(app).getNextStartedService());
    assertTrue(sent(null).contains("ALREADY_IN_CACHE"));
  }

  @Test
  public void cancelledHtmlAndUnreachableDownloadsEndWithoutAFile() throws Exception {
    String stream = "http://localhost:18089/stream";
    // Waiting only until DOWNLOADING makes the cancel hit a transfer that is still running; the
    // partial file must not remain.
    download(stream, CacheItem.CacheState.DOWNLOADING);
    cache.cancelDownload(stream);
    host.waitFor(() -> cache.getStatus(stream) == CacheItem.CacheState.CANCELLED);
    assertFalse(new File(cache.getPath(stream)).exists());

    // An HTML page and a refused connection on port 1 both end in ERROR and leave nothing cached.
    download("http://localhost:18089/page.html", CacheItem.CacheState.ERROR);
    download("http://localhost:1/song.wav", CacheItem.CacheState.ERROR);
    assertFalse(cache.isCached("http://localhost:1/song.wav"));
  }

  @Test
  public void deleteRemovesTheFileOfflineAndAfterTheServiceStops() throws Exception {
    String episode = "http://localhost:18089/episode1.wav";
    download(SONG, CacheItem.CacheState.DOWNLOADED);
    download(episode, CacheItem.CacheState.DOWNLOADED);
    String path = cache.getPath(SONG);
    String episodePath = cache.getPath(episode);
    // A null active network puts the device offline; deletion must not depend on a connection.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

    assertTrue(cache.delete(SONG));
    host.waitFor(() -> sent(null).contains("DELETED"));

    assertFalse(new File(path).exists());
    // The entry survives deletion as an incomplete READY item instead of being removed.
    assertFalse(cache.getItem(SONG).complete);
    assertEquals(CacheItem.CacheState.READY, cache.getStatus(SONG));

    assertTrue(cache.delete(episode));
    // Destroying the service right after a delete must still let that deletion finish and
    // broadcast.
    cache.onDestroy();
    host.waitFor(() -> Collections.frequency(sent(null), "DELETED") == 2);
    assertFalse(new File(episodePath).exists());
  }

  @Test
  public void requestCacheSavesTheLoadedIndexBeforeLoadingAnother() throws Exception {
    cache.requestCache("A");
    host.waitFor(() -> sent("com.velvibex.elvispresley.extra.FILENAME").contains("LOADED A"));
    // Progress of 1500 ms is recorded in index A; while index B is loaded the same URI reports -1.
    cache.setProgress(SONG, 1500);
    cache.requestCache("B");
    host.waitFor(() -> sent("com.velvibex.elvispresley.extra.FILENAME").contains("LOADED B"));
    // Switching indexes saves A before B is loaded.
    assertEquals("[LOADED A, SAVED A, LOADED B]", sent("com.velvibex.elvispresley.extra.FILENAME").toString());
    assertEquals(-1, cache.getProgress(SONG));

    cache.requestCache("A");
    host.waitFor(() -> cache.getProgress(SONG) == 1500);
    // The restart shows that A's progress was written to storage, not just kept in the old
    // instance's memory.
    cache.onDestroy();
    host.run();
    AudioCacheService restarted = Robolectric.setupService(AudioCacheService.class);
    restarted.requestCache("B");
    // Waits until six FILENAME events have accumulated across both service instances.
    host.waitFor(() -> sent("com.velvibex.elvispresley.extra.FILENAME").size() == 6);
    restarted.requestCache("A");
    host.waitFor(() -> restarted.getProgress(SONG) == 1500);
  }
}
