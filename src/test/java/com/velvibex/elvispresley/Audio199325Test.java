package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio199325Test {
  private TestHost host;
  private ActivityController<Audio199325> controller;
  private Audio199325 screen;

  @Before
  public void start() {
    host = new TestHost();
    controller = Robolectric.buildActivity(Audio199325.class).setup();
    screen = controller.get();
    TestHost.idle();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private RecyclerView list() {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list;
  }

  @Test
  public void opensWithItsTracksAndPlaysATappedOne() throws Exception {
    assertEquals("Songs", screen.getTitle().toString());
    RecyclerView list = list();
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals("Second song", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

    list.getChildAt(1).performClick();
    host.run();

    assertTrue(host.audio.isPlaying());
    assertEquals("Second song", text(R.id.track_title));
    assertEquals("0:01", text(R.id.time_total));
    assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals("Playing", ((TextView) list().getChildAt(1).findViewById(R.id.state)).getText().toString());
  }
}
