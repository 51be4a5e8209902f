package com.telnelio.ijump.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that can be told, before it is laid out, how far to start scrolled.
 */
public class ScrollingScrollView extends HorizontalScrollView {
	/**
	 * Set by setDistance and applied at the next layout, once the content's width is known.
	 */
	private Integer mPendingDistance;

	public ScrollingScrollView(Context context) {
		super(context);
	}

	public ScrollingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Scrolls to px from the start; scrollTo keeps it within the content, so a negative distance
	 * leaves the view at the start.
	 */
	public void setDistance(int px) {
		mPendingDistance = px;
		// This forces a layout pass even when nothing else changed, so the pending distance is
		// applied.
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mPendingDistance != null) {
			// A scrollTo before layout would be clamped against a content width of zero. After
			// super.onLayout the children have their real width.
			scrollTo(mPendingDistance, 0);
			// The distance is cleared so that later layouts do not undo the user's own scrolling.
			mPendingDistance = null;
		}
	}
}
