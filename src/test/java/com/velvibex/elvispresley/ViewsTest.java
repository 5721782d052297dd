/*
 * Draws and touches three of the app's custom views in a Robolectric activity, with native
 * graphics so that bitmap pixels are really painted. The tests check that the scrim layout paints
 * only over the insets it receives, that the web view offers vertical drags to a nested scrolling
 * parent and releases it on ACTION_UP, and that the texture-size layout stops drawing after its
 * first draw.
 */
package com.velvibex.elvispresley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
  /**
   * JUnit makes a new instance for each test, so each test gets a fresh activity as its context
   * and content host.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test
  public void scrimIsDrawnOverTheInsetsAfterFitSystemWindows() {
    ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
        Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000").build());
    layout.layout(0, 0, 100, 100);
    // With no insets given yet, the layout skips drawing altogether.
    assertTrue(layout.willNotDraw());

    // On the 100 px high layout, a top inset of 10 and a bottom inset of 20 mean red in rows 0–9
    // and 80–99. So y 5 and y 90 are red, and y 50, between the two bands, stays transparent (0).
    layout.fitSystemWindows(new Rect(0, 10, 0, 20));
    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    layout.draw(new Canvas(bitmap));

    assertFalse(layout.willNotDraw());
    assertEquals(Color.RED, bitmap.getPixel(50, 5));
    assertEquals(Color.RED, bitmap.getPixel(50, 90));
    assertEquals(0, bitmap.getPixel(50, 50));
  }

  @Test
  public void webViewHandsVerticalMovesToItsNestedScrollingParent() {
    final int[] offered = new int[1];
    // The parent accepts only vertical nested scrolls and consumes every dy it is offered, so the
    // web view itself never scrolls.
    FrameLayout parent = new FrameLayout(activity) {
      @Override
      public boolean onStartNestedScroll(View child, View target, int axes) {
        return axes == View.SCROLL_AXIS_VERTICAL;
      }

      @Override
      public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        offered[0] += dy;
        // Takes the whole move by moving the view up, as a collapsing toolbar does.
        target.offsetTopAndBottom(-dy);
        consumed[1] = dy;
      }
    };
    NestedScrollWebView webView = new NestedScrollWebView(activity);
    parent.addView(webView);
    activity.setContentView(parent);

    webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
    assertTrue(webView.hasNestedScrollingParent());
    // The finger moves from y 500 to 480, a dy of 20, which is offered to the parent in full.
    webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 480, 0));
    assertEquals(20, offered[0]);
    MotionEvent move = MotionEvent.obtain(0, 15, MotionEvent.ACTION_MOVE, 0, 470, 0);
    webView.onTouchEvent(move);
    // The caller's event still reads y 470 after handling, even though the view has moved up 20
    // px.
    assertEquals(470, move.getY(), 0);
    webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 470, 0));

    // ACTION_UP ends the nested scroll, so the parent link is gone.
    assertFalse(webView.hasNestedScrollingParent());
  }

  @Test
  public void maxTextureSizeLayoutStopsDrawingAfterItsFirstDraw() {
    MaxTextureSizeLinearLayout layout =
        new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet().build());
    assertFalse(layout.willNotDraw());

    layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));

    // A single draw is enough to switch drawing off.
    assertTrue(layout.willNotDraw());
  }
}
