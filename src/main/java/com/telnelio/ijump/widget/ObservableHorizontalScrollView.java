/*
 * Lets a caller watch the horizontal scroll position. It keeps one listener and, on each scroll
 * change, calls it after the base class has handled the change, passing this view and the new and
 * old x and y offsets; while no listener is set, scrolling goes unreported.
 */
package com.telnelio.ijump.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports each scroll change to its HorizontalScrollViewListener.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView implements HorizontalScrollNotifier {
	private HorizontalScrollViewListener mScrollViewListener;

	public ObservableHorizontalScrollView(Context context) {
		super(context);
	}

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setScrollListener(HorizontalScrollViewListener listener) {
		// Replaces any earlier listener, so only one is ever notified; passing null stops the
		// reports.
		mScrollViewListener = listener;
	}

	@Override
	public HorizontalScrollViewListener getScrollViewListener() {
		return mScrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
