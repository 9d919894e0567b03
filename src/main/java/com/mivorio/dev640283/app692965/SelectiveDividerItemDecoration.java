/*
 * Reserves space for the theme's list divider and draws it before chosen items in a RecyclerView.
 * getItemOffsets sets each item's gap: spacing before the first spaced item and after the last
 * item, plus padding and the divider's size before each item past position 0 that allows a
 * divider. onDraw paints the divider on those same items. getItemOffsets and both draw methods
 * share shouldDrawDivider, so reserved space and drawn dividers pick the same items. Orientation
 * is fixed at construction: 1 is vertical, 0 is horizontal.
 */
package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The divider's intrinsic height (vertical) or width (horizontal) sets the size of the divider
     * part of each gap.
     */
    private Drawable mDivider;

    /**
     * Extra space at the list ends; both this and padding start as R.dimen.material_padding.
     */
    private int spacing;
    private int padding;

    /**
     * When true, the leading spacing goes to position 1 instead of position 0.
     */
    private boolean firstItemSpaced;

    /**
     * Current orientation: 0 for horizontal, 1 for vertical.
     */
    private int mOrientation;

    /** Used for view holders that do not implement {@link DividerFilter} */
    private boolean selectAll;


    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads android.R.attr.listDivider from the context's theme; the TypedArray is recycled
        // straight after the drawable is taken.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        // Checked after the drawable is read; any value other than 0 or 1 throws.
        if (orientation != 0 && orientation != 1) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
        firstItemSpaced = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }


    /**
     * Holders that implement DividerFilter decide for themselves. All other holders get selectAll,
     * which this class never assigns, so it keeps its default of false.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        boolean filtered;
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividerFilter) {
            filtered = ((DividerFilter)viewHolder).isDividerEnabled();
        } else {
            filtered = selectAll;
        }
        return filtered;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Uses the layout position, the same value the draw loops test.
        final int position = parent.getChildLayoutPosition(view);

        int preSpacing = 0;
        int postSpacing = 0;

        int numItems = parent.getAdapter().getItemCount();

        // With firstItemSpaced and 5 items, position 1 gets leading spacing and position 4 gets
        // trailing spacing. With only 2 items, position 1 takes the first branch, so the else-if
        // is skipped and it gets no trailing spacing.
        if (position == (firstItemSpaced ? 1 : 0)) {
            preSpacing = spacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            postSpacing = spacing;
        }

        // Example for a vertical list with spacing and padding both 16 and a 2 px divider:
        // position 1 gets a top offset of 16 + 16 + 2 = 34.
        if ((position > 0) && shouldDrawDivider(view, parent)) {
            preSpacing += padding;

            if (mOrientation == 1) {
                // The next set call replaces this one, so the top offset becomes preSpacing plus
                // the divider height and the bottom offset becomes postSpacing.
                outRect.set(0, mDivider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, preSpacing + mDivider.getIntrinsicHeight(), 0, postSpacing);
            } else {
                outRect.set(mDivider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(preSpacing + mDivider.getIntrinsicWidth(), 0, postSpacing, 0);
            }
        } else {
            if (mOrientation == 1) {
                outRect.set(0, preSpacing, 0, postSpacing);
            } else {
                outRect.set(preSpacing, 0, postSpacing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only orientation 1 draws vertically; 0 takes the horizontal path.
        if (mOrientation == 1) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }


    /**
     * Draws a divider before each child after the first one whose holder allows it, for a horizontal list
     *
     * @param canvas the {@link Canvas} to draw onto
     * @param parent the RecyclerView
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int width = mDivider.getIntrinsicWidth();
        for (int i = 0; i < childCount; i += 1) {
            final View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Adding 0.5 before the int cast rounds the translation, so the divider moves with
                // a child during item animations.
                final int offset = (int) (0.5f + child.getTranslationX());
                // The divider starts at the left edge of the child's margin box and spans its
                // intrinsic width over the parent's padded height.
                final int left = child.getLeft() - params.leftMargin + offset;
                final int right = left + width;
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
        }
    }


    /**
     * Draws a divider above each child after the first one whose holder allows it, for a vertical list
     *
     * @param canvas the {@link Canvas} to draw onto
     * @param parent the RecyclerView
     */
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int dividerHeight = mDivider.getIntrinsicHeight();
        // The item at adapter position 0 never has a divider drawn above it.
        for (int i = 0; i < childCount; i += 1) {
            final View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int offset = (int) (0.5f + child.getTranslationY());
                // The divider starts at the top edge of the child's margin box and is
                // dividerHeight tall across the parent's padded width.
                final int top = child.getTop() - params.topMargin + offset;
                final int bottom = top + dividerHeight;
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
        }
    }


    /**
     * Implemented by view holders to choose whether a divider is drawn before them
     */
    public interface DividerFilter {
        /**
         * Return true to reserve space for a divider and draw it before this item; position 0 gets
         * no divider whatever this returns.
         */
        public boolean isDividerEnabled();
    }

}
