/*
 * Wraps a WebView so vertical drags are shared with a nested scrolling parent through the support
 * library's child helper, to which every nested scrolling method here delegates. A down event
 * starts a vertical nested scroll. Each move first offers its delta to the parent, then works out
 * how much the WebView can take without going above the top, and reports the rest as unconsumed.
 * Any shift of the view in the window is added to the event before the WebView sees it. Up, cancel
 * and extra-pointer events stop the nested scroll.
 */
package com.velvibex.elvispresley;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling as the child.
 * <p/>
 * <p>The parent is still responsible for implementing its side.</p>
 * <p/>
 * <p>In this class, users of NestedScrollWebView can use nested scrolling methods like ordinary views
 * (ex: {@link #setNestedScrollingEnabled(boolean)} to enable nested scrolling).</p>
 */
public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {

    /**
     * Set in init(), which each constructor calls; every nested scrolling method here goes through
     * it.
     */
    private android.support.v4.view.NestedScrollingChildHelper childHelper;
    /**
     * Reused output array for the dispatch calls; index 1 holds the vertical shift of the view in
     * its window.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Reused output array; index 1 holds the vertical distance the parent consumed before the
     * WebView scrolls.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Total vertical window shift the parent has caused during the current gesture; reset on each
     * down event and added to every later event.
     */
    private int nestedOffsetY;
    /**
     * Touch y of the previous move, corrected by the view's own shift so the next delta measures
     * only finger movement.
     */
    private int lastTouchY;

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    /**
     * Offers vertical moves to the nested scrolling parent before and after the WebView scrolls.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The copy lets the event be shifted by the parent's movement without changing the
        // caller's MotionEvent. Every branch passes the copy to the WebView and recycles it.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int y = (int) ev.getY();
        trackedEvent.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: last 500 and now 480 give dy 20; if
                // the parent pre-consumes 5, 15 is left for the WebView.
                int dy = lastTouchY - y;
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    dy -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                lastTouchY = y - scrollOffset[1];
                // The WebView's share, clamped so scrollY cannot go below 0. Example: scrollY 100
                // with dy 15 gives 115 and leaves 0 unconsumed; scrollY 0 with dy -20 gives 0 and
                // leaves -20 for the parent.
                int newScrollY = Math.max(0, oldY + dy);
                dy -= newScrollY - oldY;
                // Only the split is reported here; the WebView's own scrolling still comes from
                // super.onTouchEvent with the shifted event.
                if (dispatchNestedScroll(0, newScrollY - oldY, 0, dy, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                break;
            default:
                trackedEvent.recycle();
                // Any other action skips the WebView and is reported as not handled.
                return false;
        }
        boolean handled = super.onTouchEvent(trackedEvent);
        trackedEvent.recycle();
        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
