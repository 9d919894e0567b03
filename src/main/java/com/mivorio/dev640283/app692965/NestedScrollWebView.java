/*
 * A WebView that takes part in nested scrolling as a child, so a scrolling parent can share its
 * vertical drags. Every nested-scrolling interface method forwards to a NestedScrollingChildHelper
 * built in the constructors, and onTouchEvent drives them. On a vertical move it first offers the
 * delta to the parent, then works out how much the WebView itself can take, reports the rest to
 * the parent, and passes WebView a copy of the event shifted by how far the parent moved this
 * view. The fields carry that state from one event to the next, and ACTION_DOWN resets it.
 */
package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * NestedScrollWebView is a WebView that supports the nested scrolling API.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Sum of the window offsets the parent has reported since the last ACTION_DOWN; every incoming
	 * event is shifted by it.
	 */
	private	int totalOffsetY;
	/**
	 * Y of the previous event, corrected by parent offsets, so that deltaY measures finger travel
	 * and not view movement.
	 */
	private int lastTouchY;
	/**
	 * Both arrays are reused on every move; index 1 holds the vertical value the helper writes
	 * back.
	 */
	private final int[] scrollOffset =  new int[2];
	private final int[] scrollConsumed = new int[2];
	private NestedScrollingChildHelper childHelper;

		public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initNestedScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNestedScrolling();
	}


	/**
	 * Must run in every constructor, because each interface method below dereferences childHelper.
	 */
	private void initNestedScrolling() {
		this.childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}


	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		this.childHelper.setNestedScrollingEnabled(enabled);
	}


	@Override
	public boolean isNestedScrollingEnabled() {
		return this.childHelper.isNestedScrollingEnabled();
	}


	@Override
	public boolean startNestedScroll(int axes) {
		// Type 0 is the touch type; no other nested-scroll type is used here.
		return this.childHelper.startNestedScroll(axes,0);
	}


	@Override
	public void stopNestedScroll() {
		this.childHelper.stopNestedScroll(0);
	}


	@Override
	public boolean hasNestedScrollingParent() {
		return this.childHelper.hasNestedScrollingParent(0);
	}


	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
	{
		return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed,dxUnconsumed, dyUnconsumed, offsetInWindow);
	}


	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
	{
		return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}
	

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}


	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
	{
		return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);

	}


	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Copy taken before the shift below, so in ACTION_MOVE it carries only this event's parent
		// offsets.
		MotionEvent trackedEv = MotionEvent.obtain(ev);

		final int action = ev.getActionMasked();
		if( action == MotionEvent.ACTION_DOWN)
			totalOffsetY = 0;

		// Raw y, read before the shift, so lastTouchY and deltaY stay in raw coordinates.
		final int y = (int) ev.getY();
		ev.offsetLocation(0, totalOffsetY);

		boolean retValue = false;

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				lastTouchY = y;
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				retValue = super.onTouchEvent(ev);
			}
			break;

			case MotionEvent.ACTION_MOVE:
			{
				// Example: lastTouchY 500 and y 470 give deltaY 30, an upward finger drag.
				int deltaY = lastTouchY - y;

				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset))
				{
					deltaY -= scrollConsumed[1];
					trackedEv.offsetLocation(0, scrollOffset[1]);
					totalOffsetY += scrollOffset[1];
				}
				int oldY = getScrollY();
				lastTouchY = y - scrollOffset[1];
				// The WebView cannot scroll above 0. Example: oldY 10 and deltaY -30 give
				// newScrollY 0, dyConsumed -10 and dyUnconsumed -20, which is offered to the
				// parent.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset))
				{
					lastTouchY -= scrollOffset[1];
					trackedEv.offsetLocation(0, scrollOffset[1]);
					totalOffsetY += scrollOffset[1];
				}


				retValue = super.onTouchEvent(trackedEv);

				trackedEv.recycle();
			}
			break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			// A second pointer going down or up also ends the nested scroll.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			{
				stopNestedScroll();
				retValue = super.onTouchEvent(ev);
			}
			break;
		}

		return retValue;
	}
}
