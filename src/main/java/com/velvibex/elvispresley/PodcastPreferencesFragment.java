/*
 * Shows the podcast preference screen and keeps each list preference's summary equal to its chosen
 * entry, listening for changes only while the fragment is resumed.
 */
package com.velvibex.elvispresley;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment 
    extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  
  private ListPreference playModePreference;

  // Inflates the preference screen from its resource.
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);
    
    // The cast assumes the resource defines DEFAULT_PLAY_MODE as a list preference.
    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // The summary is refreshed on every resume, since changes made while paused are not heard.
    playModePreference.setSummary(playModePreference.getEntry().toString());
    SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(prefs != null) {
      // Paired with the registration in onResume, so no callback reaches a paused fragment.
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys that are not list preferences on this screen are ignored.
    final Preference pref = findPreference(key);
    if(pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }
  }

}
