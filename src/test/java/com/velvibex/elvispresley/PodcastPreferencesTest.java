/*
 * Checks that the podcast preferences screen shows the chosen default play mode as its summary,
 * and that PodcastPreferences.getDefaultPlayMode reads the stored choice back, giving STREAM while
 * nothing is stored.
 */
package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

  @Test
  public void choosingAPlayModeStoresItAndShowsItsEntry() {
    assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    // The preference is keyed DEFAULT_PLAY_MODE and shows its entry label, not the stored value,
    // as its summary.
    ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    assertEquals("Stream", playMode.getSummary().toString());

    // The stored values are PlayerType names, so setting DOWNLOAD's name both stores it and
    // changes the summary.
    playMode.setValue(PlayerType.DOWNLOAD.name());

    assertEquals("Download first", playMode.getSummary().toString());
    assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertTrue(activity.isFinishing());
  }
}
