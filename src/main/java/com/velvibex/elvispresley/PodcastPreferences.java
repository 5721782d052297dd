/*
 * Settings screen that hosts the preference fragment under a toolbar with an up button, and offers
 * a static read of the default play mode.
 */
package com.velvibex.elvispresley;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences 
    extends AppCompatActivity {
  
  protected Toolbar toolbar;
  
  public PodcastPreferences() {
    super();
  }

  /**
   * Reads DEFAULT_PLAY_MODE from the default shared preferences, falling back to STREAM when it is
   * unset; the stored text must match a PlayerType constant name.
   */
  public static PlayerType getDefaultPlayMode(Context context) {
    PlayerType playMode = PlayerType.STREAM;
    SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
    if(prefs != null) {
      String defaultPlayMode = prefs.
          getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
      playMode = PlayerType.valueOf(defaultPlayMode);
    }
    
    return playMode;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);
    // Uses replace rather than add, so re-creating the activity swaps in a fresh fragment instead
    // of stacking it on the restored one.
    getSupportFragmentManager().beginTransaction()
      .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
      .commit();  
    
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null)
      setSupportActionBar(toolbar);
    
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up in the action bar closes this screen; the item is still passed on to the superclass.
    if(item.getItemId() == android.R.id.home) {
      finish();
    }
    
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // AdManager is told each time this screen stops.
    AdManager.onActivityStop(this);
  }
  

}
