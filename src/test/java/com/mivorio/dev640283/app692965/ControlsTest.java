/*
 * Checks five custom views under Robolectric by building each with a hand-made attribute set and
 * driving measure, layout, draw or touch directly, then asserting exact sizes, filters, pixels,
 * offsets or scroll deltas. The views covered are the aspect-ratio image view, the tintable image
 * view, the scrim insets layout, the selective divider decoration and the nested-scroll web view.
 * All the tests use one activity, created with each test instance, only as the context.
 */
package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheWidth() {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchRatio, "1").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The width is fixed at 300 and the height may go up to 1000, so only the view's own rule
        // decides the height.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // The 200×100 drawable scaled to width 300 gives 300 × 100 / 200 = 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsItsDrawable() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ffff0000").build());
        // The tint attribute, opaque red, must show up as a SRC_IN colour filter equal to one
        // built from Color.RED.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void scrimInsetsLayoutPaintsOverTheSystemWindowInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000ff").build());
        // Returning true shows the layout took the insets; the 10-pixel top inset is the only band
        // expected to be painted.
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 0)));
        layout.layout(0, 0, 50, 50);
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // (25, 5) lies inside the 10-pixel top band, so it gets the insetForeground colour, opaque
        // blue.
        assertEquals(Color.BLUE, bitmap.getPixel(25, 5));
        // (25, 25) is below the band, and nothing else draws there.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(25, 25));
    }

    /**
     * Serves as the divider filter for each row, so the decoration can ask every row whether it
     * wants a divider.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            // Of the four rows, only adapter position 2 turns its divider on.
            return getAdapterPosition() == 2;
        }
    }

    @Test
    public void dividerDecorationOffsetsOnlyTheItemsItsFilterEnables() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int type) {
                return new Holder(new View(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 1);
        list.addItemDecoration(decoration);
        // Measuring and laying out by hand attaches the rows, so getChildAt(1) and getChildAt(2)
        // return bound views with adapter positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);

        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect second = new Rect();
        Rect third = new Rect();
        decoration.getItemOffsets(second, list.getChildAt(1), list, null);
        decoration.getItemOffsets(third, list.getChildAt(2), list, null);
        // Row 1's filter is off, so its only offset is the top padding.
        assertEquals(new Rect(0, padding, 0, 0), second);
        // Row 2's filter is on, so its top offset must be larger than the padding alone.
        assertTrue(third.top > padding);
    }

    @Test
    public void nestedScrollWebViewTellsItsParentWhatItConsumedAtTheTop() {
        final int[] received = new int[2];
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                // Records what the child reports on the vertical axis, so the test can see how the
                // drag was split.
                received[0] = dyConsumed;
                received[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView view = new NestedScrollWebView(activity, null);
        parent.addView(view);
        // Puts the content 10 pixels from the top, which is all it can still scroll back.
        view.scrollTo(0, 10);
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 20, 0));
        // The finger moves from y=20 to y=45, a delta of 20 − 45 = −25, which is a scroll toward
        // the top.
        view.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 5, 45, 0));
        assertEquals(-10, received[0]);
        // The view can take only −10 before it reaches the top, so the remaining −25 − (−10) = −15
        // goes to the parent as unconsumed.
        assertEquals(-15, received[1]);
    }
}
