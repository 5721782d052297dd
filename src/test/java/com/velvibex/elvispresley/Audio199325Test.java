/*
 * Runs the shared list-screen tests, including the live-stream tests, against the Audio199325
 * screen.
 */
package com.velvibex.elvispresley;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio199325Test extends ListScreenTest.WithLiveStream<Audio199325> {
  public Audio199325Test() {
    super(Audio199325.class);
  }
}
