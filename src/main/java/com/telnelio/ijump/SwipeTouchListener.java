package com.telnelio.ijump;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Touch listener for a playing card: a tap toggles pause; a horizontal drag shows a sign while
 * moving (animateSigns) and, once longer than a quarter of the view's width, goes to the next clip
 * (drag to the left) or the previous one (drag to the right).
 */
public abstract class SwipeTouchListener implements View.OnTouchListener {
	/** Width of the view, taken when a touch starts. */
	protected int mViewWidth;
	private final int mTouchSlop;
	private final ViewGroup mScrollingParent;
	private float mDownX;
	private boolean mDragging;

	/**
	 * @param view the view touched
	 * @param scrollingParent a list the view sits in, kept from scrolling during a drag; may be null
	 */
	public SwipeTouchListener(View view, ViewGroup scrollingParent) {
		mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		mScrollingParent = scrollingParent;
	}

	public abstract void performNext();

	public abstract void performPrev();

	public abstract void togglePause();

	/** Hides the signs that animateSigns showed. */
	public abstract void resetAnimation();

	/** @param dragDistance horizontal distance from where the touch started, negative to the left */
	public abstract void animateSigns(float dragDistance);

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// dx is taken before ACTION_DOWN stores the new start, so on a down event it is stale and
		// goes unused.
		float dx = event.getX() - mDownX;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mViewWidth = v.getWidth();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only past the system touch slop, so small jitter still counts as a
			// tap.
			if (!mDragging && Math.abs(dx) > mTouchSlop) {
				mDragging = true;
				if (mScrollingParent != null) {
					// Once dragging, the parent list can no longer take the gesture over to
					// scroll.
					mScrollingParent.requestDisallowInterceptTouchEvent(true);
				}
			}
			if (mDragging) {
				animateSigns(dx);
			}
			break;
		case MotionEvent.ACTION_UP:
			resetAnimation();
			if (!mDragging) {
				togglePause();
			} else if (Math.abs(dx) > mViewWidth / 4) {
				if (dx < 0) {
					performNext();
				} else {
					performPrev();
				}
			}
			break;
		// A cancelled gesture hides the signs but neither pauses nor changes clip.
		case MotionEvent.ACTION_CANCEL:
			resetAnimation();
			break;
		}
		// Consuming every event keeps the gesture's move and up events coming to this listener.
		return true;
	}
}
