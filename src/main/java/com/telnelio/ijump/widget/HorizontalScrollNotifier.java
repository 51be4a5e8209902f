/*
 * Lets a view hold and expose a single horizontal scroll listener.
 */
package com.telnelio.ijump.widget;

public interface HorizontalScrollNotifier
{
	public void setScrollListener  (HorizontalScrollViewListener listener);
	public HorizontalScrollViewListener getScrollViewListener ();
}
