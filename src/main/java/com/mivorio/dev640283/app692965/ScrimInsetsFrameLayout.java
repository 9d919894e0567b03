/*
 * Frame layout that paints a drawable over the four system-window inset bands on top of its
 * children. fitSystemWindows stores a copy of the insets, turns drawing on only when the styleable
 * supplied a drawable, and posts a redraw; draw then fills the top, bottom, left and right bands.
 * Attaching makes this view the drawable's callback, and detaching clears it.
 */
package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable insetForeground;
    private Rect insets;
    private Rect bounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            // Index 0 is the styleable's first attribute; drawing stays off until fitSystemWindows
            // finds a drawable.
            insetForeground = a.getDrawable(0);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetForeground != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the bands fixed to the visible area while
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            insetForeground.setBounds(bounds);
            insetForeground.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            insetForeground.setBounds(bounds);
            insetForeground.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            insetForeground.setBounds(bounds);
            insetForeground.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetForeground.setBounds(bounds);
            insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the passed Rect do not move the stored bands; returning true
        // without calling the superclass keeps the insets from being applied further.
        this.insets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetForeground != null) {
            // Lets the drawable's invalidations redraw this view; cleared on detach so the
            // drawable no longer refers to a detached view.
            insetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null) {
            insetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback)
    {
        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
