package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
  /**
   * Holds what the callbacks delivered: a LookupResult, a TrackInfo, null, or a string for an
   * error or failure. await reads only index 0, so the list must be cleared between tasks.
   */
  private final List<Object> results = new ArrayList<>();

  private final MetadataTask.LookupListener listener = new MetadataTask.LookupListener() {
    @Override public void onResult(LookupResult result) { results.add(result); }
    @Override public void onError(String uri, int code) { results.add(uri + " " + code); }
  };

  private Object await() throws Exception {
    // Polls every 20 ms for up to 10 s. Idling the main looper runs callbacks the tasks posted to
    // the main thread; without it the list would stay empty until the timeout.
    for (long end = System.currentTimeMillis() + 10000; results.isEmpty(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return results.get(0);
  }

  @Test
  public void metadataTaskReadsTheStreamStatus() throws Exception {
    // The folder path is relative, so the test must run from the project folder.
    StandInServer server = new StandInServer(new File("stubs/standin"), StandInServer.PORT);
    try (InputStream stream = new URL("http://localhost:18089/stream").openStream()) {
      // The server counts a listener before it sends the first body byte, so once this read
      // returns the status page reports 1 current and 1 unique listener rather than 0.
      stream.read();
      new MetadataTask(listener).execute("http://localhost:18089/stream");
      LookupResult result = (LookupResult) await();
      assertEquals(1, result.currentListeners);
      assertEquals(1, result.status);
      assertEquals(1, result.uniqueListeners);
      assertEquals(100, result.maxListeners);
      // The server derives this from the song's WAV byte rate times 8 over 1000, so a byte rate of
      // 8000 gives 64.
      assertEquals(64, result.bitrate);
      assertEquals("Stand-in song, looped", result.getSongTitle());
    } finally {
      server.stop();
    }
  }

  @Test
  public void metadataTaskReportsAPageThatIsNotAStatusLineAndAClosedPort() throws Exception {
    HttpServer other = TestHost.welcomePageServer();
    try {
      new MetadataTask(listener).execute("http://localhost:18090/live");
      assertEquals("http://localhost:18090/live -1", await());
    } finally {
      other.stop(0);
    }
    // Without clearing, await would return the previous error string again.
    results.clear();
    new MetadataTask(listener).execute("http://localhost:1/live");
    assertEquals("http://localhost:1/live -2", await());
  }

  @Test
  public void assetInfoTaskGivesTheTagsNoneOrAFailure() throws Exception {
    // Robolectric keys descriptor-based metadata by the string this transform builds, so tags must
    // be registered under "asset@" plus the asset's start offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio199325/track1.wav");
    DataSource source = DataSource.toDataSource("asset@" + tagged.getStartOffset());
    // Only artist and year are registered, so album stays null.
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The King");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1956");
    TrackInfoListener tags = info -> results.add(info);

    new AssetInfoTask(tags, () -> results.add("failed")).execute(tagged);
    TrackInfo info = (TrackInfo) await();
    assertEquals("The King", info.artist);
    assertEquals("1956", info.year);
    assertNull(info.album);

    results.clear();
    AssetFileDescriptor untagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio199325/track2.wav");
    new AssetInfoTask(tags, () -> results.add("failed")).execute(untagged);
    // No tags are registered for this track. The listener receives null, which still counts as an
    // entry because the list accepts null.
    assertNull(await());

    results.clear();
    // Registering an exception makes the shadow retriever throw on setDataSource for this source,
    // and the test expects the task to turn that into the failure callback.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + untagged.getStartOffset()), new IllegalArgumentException());
    new AssetInfoTask(tags, () -> results.add("failed")).execute(untagged);
    assertEquals("failed", await());
  }
}
