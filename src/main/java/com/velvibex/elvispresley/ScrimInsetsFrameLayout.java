/*
 * A frame layout that paints one drawable over the system window insets. fitSystemWindows stores
 * the inset sizes and turns drawing on, and draw then fills four bands along the edges after the
 * normal content. The drawable is registered as the view's callback only while the view is
 * attached to a window.
 */
package com.velvibex.elvispresley;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame Layout which draws its inset foreground over the
 * top, bottom, left and right system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable insetForeground;
    private OnInsetsCallback insetsCallback;

    private Rect insets;
    private Rect frame = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The scrim drawable comes from the styleable's first attribute.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null)
            return;

        insetForeground = attributes.getDrawable(0);

        attributes.recycle();

        // Drawing stays off until insets arrive.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && insetForeground != null) {

            int sc = canvas.save();
            // Undoes the scroll offset so the bands stay on the view's edges when its content is
            // scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            frame.set(0, 0, width, insets.top);
            insetForeground.setBounds(frame);
            insetForeground.draw(canvas);

            // Bottom
            frame.set(0, height - insets.bottom, width, height);
            insetForeground.setBounds(frame);
            insetForeground.draw(canvas);

            // Left
            frame.set(0, insets.top, insets.left, height - insets.bottom);
            // Side bands run only between the top and bottom bands, so corners are not painted
            // twice. Example: height 1920, top 63 and bottom 126 give a left band from 63 to 1794.
            insetForeground.setBounds(frame);
            insetForeground.draw(canvas);

            // Right
            frame.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            insetForeground.setBounds(frame);
            insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Returning true marks the insets as consumed, so children are not offered them.
        this.insets = new Rect(insets);
        // Drawing is enabled only when there is a drawable to paint.
        setWillNotDraw(insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registering the view as callback lets the drawable request redraws; the callback is
        // cleared again on detach.
        if (insetForeground != null)
            insetForeground.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null)
            insetForeground.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }

}
