package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  static final String SONG = "http://localhost:18089/song.wav";
  private final Application app = RuntimeEnvironment.getApplication();
  private StandInServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService cache;
  private FileDownloader downloader;

  @Before
  public void bind() throws Exception {
    server = new StandInServer(new File("stubs/standin"), StandInServer.PORT);
    controller = Robolectric.buildService(AudioCacheService.class).create();
    cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
    downloader = Robolectric.setupService(FileDownloader.class);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Runs what the cache service started, as the system would, and delivers the broadcasts. */
  static void runStartedServices(Application app, FileDownloader downloader) {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      String service = intent.getComponent().getClassName();
      if (service.equals(FileDownloader.class.getName())) {
        downloader.onStartCommand(intent, 0, 1);
      } else if (service.equals(AudioCacheSaver.class.getName())) {
        Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(intent);
      } else if (service.equals(AudioCacheLoader.class.getName())) {
        Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(intent);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void waitFor(Application app, FileDownloader downloader, Callable<Boolean> done) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      runStartedServices(app, downloader);
    }
  }

  private List<String> sent(String extra) {
    List<String> sent = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (intent.getAction().startsWith("com.velvibex.elvispresley.AudioCache.broadcast.")) {
        sent.add(intent.getAction().substring(47) + (extra != null ? " " + intent.getStringExtra(extra) : ""));
      }
    }
    return sent;
  }

  private void download(String uri, CacheItem.CacheState until) throws Exception {
    assertTrue(cache.download(uri, false, false));
    waitFor(app, downloader, () -> cache.getStatus(uri) == until);
  }

  @Test
  public void downloadStoresTheFileOnce() throws Exception {
    download(SONG, CacheItem.CacheState.DOWNLOADED);

    assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING null, STATUS_CHANGE DOWNLOADED, DOWNLOADED null]",
        sent("com.velvibex.elvispresley.extra.STATUS").toString());
    assertTrue(cache.isCached(SONG));
    assertEquals(2044, new File(cache.getPath(SONG)).length());

    assertTrue(cache.download(SONG, false, false));
    assertEquals(null, shadowOf(app).getNextStartedService());
    assertTrue(sent(null).contains("ALREADY_IN_CACHE"));
  }

  @Test
  public void cancelledHtmlAndUnreachableDownloadsEndWithoutAFile() throws Exception {
    String stream = "http://localhost:18089/stream";
    download(stream, CacheItem.CacheState.DOWNLOADING);
    cache.cancelDownload(stream);
    waitFor(app, downloader, () -> cache.getStatus(stream) == CacheItem.CacheState.CANCELLED);
    assertFalse(new File(cache.getPath(stream)).exists());

    download("http://localhost:18089/page.html", CacheItem.CacheState.ERROR);
    download("http://localhost:1/song.wav", CacheItem.CacheState.ERROR);
    assertFalse(cache.isCached("http://localhost:1/song.wav"));
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    download(SONG, CacheItem.CacheState.DOWNLOADED);
    String path = cache.getPath(SONG);

    assertTrue(cache.delete(SONG));
    waitFor(app, downloader, () -> sent(null).contains("DELETED"));

    assertFalse(new File(path).exists());
    assertFalse(cache.getItem(SONG).complete);
    assertEquals(CacheItem.CacheState.READY, cache.getStatus(SONG));
  }

  @Test
  public void requestCacheSavesTheLoadedIndexBeforeLoadingAnother() throws Exception {
    cache.requestCache("A");
    waitFor(app, downloader, () -> sent("com.velvibex.elvispresley.extra.FILENAME").contains("LOADED A"));
    cache.setProgress(SONG, 1500);
    cache.requestCache("B");
    waitFor(app, downloader, () -> sent("com.velvibex.elvispresley.extra.FILENAME").contains("LOADED B"));
    assertEquals("[LOADED A, SAVED A, LOADED B]", sent("com.velvibex.elvispresley.extra.FILENAME").toString());
    assertEquals(-1, cache.getProgress(SONG));

    cache.requestCache("A");
    waitFor(app, downloader, () -> cache.getProgress(SONG) == 1500);
    controller.destroy();
    runStartedServices(app, downloader);
    AudioCacheService restarted = Robolectric.setupService(AudioCacheService.class);
    restarted.requestCache("B");
    waitFor(app, downloader, () -> sent("com.velvibex.elvispresley.extra.FILENAME").size() == 6);
    restarted.requestCache("A");
    waitFor(app, downloader, () -> restarted.getProgress(SONG) == 1500);
  }
}
