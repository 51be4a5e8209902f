/*
 * Callback that receives the new and previous scroll offsets of an ObservableHorizontalScrollView.
 */
package com.telnelio.ijump.widget;

public interface HorizontalScrollViewListener {

    void onScrollChanged(ObservableHorizontalScrollView scrollView,
                         int x, int y, int oldx, int oldy);

}
