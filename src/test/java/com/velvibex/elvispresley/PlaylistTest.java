/*
 * Checks Playlist and AudioItem without any service. It covers which track arrays count as
 * expandable, how the current index moves under each repeat mode and under shuffle, how playlists
 * and tracks are matched, and that an AudioItem survives a Parcel. Lists and items are built with
 * PlaylistManagerTest's helpers.
 */
package com.velvibex.elvispresley;

import static com.velvibex.elvispresley.PlaylistManagerTest.item;
import static com.velvibex.elvispresley.PlaylistManagerTest.playlist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  @Test
  public void onlyListsWithAFeedAreExpandable() {
    Context context = RuntimeEnvironment.getApplication();
    // Only the screens whose arrays name a feed are expandable; Audio199325's are not.
    assertTrue(Playlist.isExpandable(context, R.array.Podcast26476_track_types, R.array.Podcast26476_track_files));
    assertTrue(Playlist.isExpandable(context, R.array.Audio201578_track_types, R.array.Audio201578_track_files));
    assertFalse(Playlist.isExpandable(context, R.array.Audio199325_track_types, R.array.Audio199325_track_files));
  }

  @Test
  public void advancingFollowsTheRepeatMode() {
    Playlist list = playlist("x/list", item("a"), item("b"), item("c"));
    // A new list has no current track, index -1; previous() from there wraps to the last index, 2,
    // and next() from 2 wraps to 0.
    assertEquals(-1, list.getCurrentIndex());
    list.previous();
    assertEquals(2, list.getCurrentIndex());
    list.next(Playlist.AdvanceReason.MANUAL);
    assertEquals(0, list.getCurrentIndex());

    list.setCurrentIndex(2);
    // With the default repeat mode, a COMPLETED advance past the last track returns false and
    // leaves the index on that track.
    assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, list.getCurrentIndex());
    list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK repeats on completion, but a MANUAL advance still moves on, here wrapping from 2
    // to 0.
    assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, list.getCurrentIndex());
    list.next(Playlist.AdvanceReason.MANUAL);
    assertEquals(0, list.getCurrentIndex());
    list.setCurrentIndex(2);
    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // ALL_TRACKS wraps on completion, from 2 of 3 back to 0, and returns true.
    assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, list.getCurrentIndex());
  }

  @Test
  public void shuffledListsPlayEveryTrackOnceInTheirNewOrder() {
    Playlist list = playlist("x/list", item("a"), item("b"), item("c"), item("d"), item("e"), item("f"));
    Playlist copy = playlist("x/list", item("a"), item("b"), item("c"), item("d"), item("e"), item("f"));
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    assertTrue(list.hasSameOrder(copy));
    // A shuffle may leave the order unchanged, so it is repeated until the order differs from the
    // unshuffled copy.
    do {
      list.shuffle();
    } while (list.hasSameOrder(copy));

    Set<Integer> played = new HashSet<>();
    // Six MANUAL advances from -1 must visit all six storage indices once each, yet getItem(0)
    // still returns the first track, so shuffling changes only the play order.
    for (int i = 0; i < 6; i++) {
      list.next(Playlist.AdvanceReason.MANUAL);
      played.add(list.getCurrentIndex());
    }
    assertEquals(6, played.size());
    assertEquals("a", list.getItem(0).uri);
  }

  @Test
  public void playlistsAndTracksMatchByIdAndUri() {
    Playlist list = playlist("x/list", item("a"), item("b"));
    // Playlists match by id alone, so an empty list with the same id counts as the same one; null
    // never matches.
    assertTrue(list.isSamePlaylist(playlist("x/list")));
    assertFalse(list.isSamePlaylist(playlist("x/other")));
    assertFalse(list.isSamePlaylist(null));
    // indexOf finds a separate item with the same uri, so tracks match by uri and not by identity.
    assertEquals(1, list.indexOf(item("b")));
    assertEquals(1, list.indexOfUri("b"));
    assertEquals(-1, list.indexOfUri("z"));
    // Empty items match nothing, not even each other, and getItem past the end returns null
    // instead of throwing.
    assertEquals(-1, list.indexOf(AudioItem.empty()));
    assertFalse(AudioItem.areSameTrack(AudioItem.empty(), AudioItem.empty()));
    assertEquals(null, list.getItem(2));
  }

  @Test
  public void audioItemGoesThroughAParcelWhole() {
    AudioItem item = new AudioItem("http://h/s.wav", "T", "D", "Ar", "Al", "1956", "2025-12-08", AudioItem.Type.LIVE_STREAM);
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    // Rewinding to position 0 lets the reader start at the first written field.
    parcel.setDataPosition(0);
    AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
    // Joining all seven strings checks every field and their order in one assertion.
    assertEquals("http://h/s.wav|T|D|Ar|Al|1956|2025-12-08",
        String.join("|", copy.uri, copy.title, copy.description, copy.artist, copy.album, copy.year, copy.date));
    assertTrue(copy.type.isLiveStream());
  }
}
