package com.velvibex.elvispresley;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's screen in the host: mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    Activity activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    assertFalse(activity.isFinishing());
  }
}
