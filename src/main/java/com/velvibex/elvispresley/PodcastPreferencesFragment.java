package com.velvibex.elvispresley;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment 
    extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  
  private ListPreference playModePreference;

  // Inflates the preference screen, attaches it to the preference manager and
  // posts a bind request when the screen changed.
  @Override
  public final void a() {
    // Throws unless super.onCreate has already run.
    if (this.a_4 == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.c);
    android.support.v7.preference.d manager = this.a_4;
    boolean screenChanged;
    if (preferenceScreen != manager.c) {
      if (manager.c != null) {
        manager.c.l();
      }
      manager.c = preferenceScreen;
      screenChanged = true;
    } else {
      screenChanged = false;
    }
    if (screenChanged && preferenceScreen != null) {
      b = true;
      // The message is sent only if one is not already queued, so repeated calls post a single
      // request.
      if (c_3 && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }
    
    // The inflated screen must hold a ListPreference under DEFAULT_PLAY_MODE, because onResume
    // uses this field without a null check.
    playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // This runs on every resume because the change listener is registered only while the fragment
    // is resumed.
    playModePreference.a((CharSequence) playModePreference.f().toString());
    SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
    if(prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
    // Unregistering in onPause pairs with registering in onResume. Changes made while paused show
    // up at the next resume.
    if(prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    final Preference pref = a(key);
    // Only list preferences are updated. Unknown keys give null and are skipped.
    if(pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.a(listPref.f());
    }
  }

}
