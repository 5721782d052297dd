/*
 * Builds the first list screen, Audio199325, after a TestHost has bound the services, and checks
 * that it does not finish at once; the host object is needed only for its bindings.
 */
package com.velvibex.elvispresley;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's first list screen in the host: mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    new TestHost();
    Activity activity = Robolectric.buildActivity(Audio199325.class).setup().get();
    assertFalse(activity.isFinishing());
  }
}
