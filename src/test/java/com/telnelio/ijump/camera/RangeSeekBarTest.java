package com.telnelio.ijump.camera;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telnelio.ijump.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The trimmer's range bar: pixels to values between the side paddings, thumbs that can't cross. */
@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

    @Test
    public void dragMapsPixelsToValuesAndStopsAtTheOtherThumb() {
        RangeSeekBar<Integer> bar = new RangeSeekBar<Integer>(0, 100, RuntimeEnvironment.getApplication(), 40,
                Configuration.ORIENTATION_PORTRAIT);
        // The thumb image's width is the padding on each side of the track.
        final int pad = bar.getResources().getDrawable(R.drawable.seek_thumb_normal_left).getIntrinsicWidth();
        // A track of 200 px: two pixels a value.
        bar.measure(View.MeasureSpec.makeMeasureSpec(2 * pad + 200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        // Touches are mapped against the laid-out width, so the bar is measured and laid out
        // before any drag.
        bar.layout(0, 0, 2 * pad + 200, 40);
        // The right thumb at 60 is the limit the second drag runs into.
        bar.setSelectedMaxValue(60);
        final List<String> told = new ArrayList<String>();
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> b, Integer min, Integer max) {
                told.add(min + "-" + max);
            }
        });

        // The left thumb's image sits just left of value 0; moved 40 px right it selects 20.
        drag(bar, pad / 2f, pad / 2f + 40);
        // 40 px at 2 px a value is 20.
        assertEquals(20, bar.getSelectedMinValue().intValue());
        // Dragged far past the right thumb (at 60) it stops there.
        drag(bar, pad / 2f + 40, pad + 190);
        // pad + 190 would be value 95, which is past 60, so both values end at 60.
        assertEquals(60, bar.getSelectedMinValue().intValue());
        assertEquals(60, bar.getSelectedMaxValue().intValue());
        // Two entries for two drags: one report per drag, not one per move event.
        assertEquals("[20-60, 60-60]", told.toString());
    }

    private static void drag(View bar, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP come 50 ms apart at y 20, the middle of the 40 px bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 20, 0));
    }
}
