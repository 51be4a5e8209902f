package com.telnelio.ijump.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;

/**
 * A bar with two thumbs that select a sub-range [min, max] of an absolute range, laid over the
 * trimmer's frame strip.
 * <p>
 * The track runs between two side paddings, each as wide as the left thumb image
 * (seek_thumb_normal_left), so value v sits at x = padding + (v - absMin) * trackWidth / (absMax - absMin).
 * VideoTrimFragment gives the track width as the range, so one value unit is one pixel of the
 * frame strip. The left thumb is drawn just left of the min position, the right thumb just right
 * of the max position.
 * <p>
 * A touch grabs the nearer thumb and drags it; the thumbs can meet but not cross. While dragging,
 * {@link OnPositionChangeListener} gets each new position; on release,
 * {@link OnRangeSeekBarChangeListener} gets the selected values. Values set in code notify nobody.
 */
public class RangeSeekBar<T extends Number> extends View {
	/**
	 * Told of the dragged thumb's position (in value units) on every move, so the owner can
	 * correct the selection with the setters.
	 */
	public interface OnPositionChangeListener {
		void onPositionChanged(float currentPos, boolean isRightThumbPressed);
	}

	/**
	 * Told of the selected values when the user lets go of a thumb.
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Which thumb the current touch holds. It is NO_THUMB between gestures, so stray MOVE or UP
	 * events are ignored.
	 */
	private static final int NO_THUMB = 0;
	private static final int LEFT_THUMB = 1;
	private static final int RIGHT_THUMB = 2;

	/**
	 * Kept only for its runtime type, so toT returns values of the same Number class.
	 */
	private final T mAbsoluteMin;
	private final double mAbsMin;
	private final double mAbsMax;
	private double mSelectedMin;
	private double mSelectedMax;
	private final float mHeight;

	private final Drawable mLeftThumb;
	private final Drawable mLeftThumbPressed;
	private final Drawable mRightThumb;
	private final Drawable mRightThumbPressed;
	private final int mPadding;
	private final float mFrameLineWidth;
	private final Paint mShadePaint = new Paint();
	private final Paint mFramePaint = new Paint();

	private int mPressedThumb = NO_THUMB;
	/**
	 * Distance between the touch and the pressed thumb's value position, kept so the thumb
	 * doesn't jump to the finger.
	 */
	private float mGrabOffset;

	private OnRangeSeekBarChangeListener<T> mChangeListener;
	private OnPositionChangeListener mPositionListener;

	/**
	 * @param height the bar's height in pixels
	 * @param orientation the device's natural orientation (Configuration.ORIENTATION_*); a
	 *                    landscape one (tablets) takes the tablet thumb images
	 */
	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, float height, int orientation) {
		super(context);
		mAbsoluteMin = absoluteMinValue;
		mAbsMin = absoluteMinValue.doubleValue();
		mAbsMax = absoluteMaxValue.doubleValue();
		mSelectedMin = mAbsMin;
		mSelectedMax = mAbsMax;
		mHeight = height;

		boolean tablet = orientation == Configuration.ORIENTATION_LANDSCAPE;
		mLeftThumb = getResources().getDrawable(tablet ? R.drawable.seek_thumb_normal_tablet_left : R.drawable.seek_thumb_normal_left);
		mLeftThumbPressed = getResources().getDrawable(tablet ? R.drawable.seek_thumb_tablet_pressed_left : R.drawable.seek_thumb_pressed_left);
		mRightThumb = getResources().getDrawable(tablet ? R.drawable.seek_thumb_normal_tablet_right : R.drawable.seek_thumb_normal_right);
		mRightThumbPressed = getResources().getDrawable(tablet ? R.drawable.seek_thumb_tablet_pressed_right : R.drawable.seek_thumb_pressed_right);
		// The same width VideoTrimFragment keeps beside the frame strip, whatever the thumb art.
		mPadding = getResources().getDrawable(R.drawable.seek_thumb_normal_left).getIntrinsicWidth();

		// An alpha of 0x99 (153 of 255, about 60%) dims the frames outside the selection.
		mShadePaint.setColor(Color.argb(0x99, 0, 0, 0));
		mFramePaint.setColor(Color.WHITE);
		mFrameLineWidth = Util.dipToPixel(context, 2);
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		mChangeListener = listener;
	}

	public void setOnPositionChangedListener(OnPositionChangeListener listener) {
		mPositionListener = listener;
	}

	public T getSelectedMinValue() {
		return toT(mSelectedMin);
	}

	public T getSelectedMaxValue() {
		return toT(mSelectedMax);
	}

	/**
	 * Clamped to the absolute range only: code may briefly set min above max while it restores a
	 * saved selection.
	 */
	public void setSelectedMinValue(T value) {
		mSelectedMin = clamp(value.doubleValue());
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		mSelectedMax = clamp(value.doubleValue());
		invalidate();
	}

	private double clamp(double value) {
		return Math.max(mAbsMin, Math.min(mAbsMax, value));
	}

	@SuppressWarnings("unchecked")
	private T toT(double value) {
		// Integer-like types round to the nearest value: a selected 12.6 comes back as Integer 13,
		// and 12.4 as 12.
		if (mAbsoluteMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(value));
		if (mAbsoluteMin instanceof Long) return (T) Long.valueOf(Math.round(value));
		if (mAbsoluteMin instanceof Float) return (T) Float.valueOf((float) value);
		if (mAbsoluteMin instanceof Short) return (T) Short.valueOf((short) Math.round(value));
		if (mAbsoluteMin instanceof Byte) return (T) Byte.valueOf((byte) Math.round(value));
		return (T) Double.valueOf(value);
	}

	private float trackWidth() {
		return getWidth() - 2 * mPadding;
	}

	private float valueToX(double value) {
		// An empty or inverted range puts every value at the left padding instead of dividing by
		// zero.
		if (mAbsMax <= mAbsMin) return mPadding;
		return (float) (mPadding + (value - mAbsMin) * trackWidth() / (mAbsMax - mAbsMin));
	}

	private double xToValue(float x) {
		// Before layout the width is 0, so trackWidth is negative and every touch maps to absMin.
		if (trackWidth() <= 0) return mAbsMin;
		return clamp(mAbsMin + (x - mPadding) * (mAbsMax - mAbsMin) / trackWidth());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width given, the view takes only the two paddings, which leaves a zero-width
		// track.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ?
				2 * mPadding : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, resolveSize((int) mHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getHeight();
		float xMin = valueToX(mSelectedMin);
		float xMax = valueToX(mSelectedMax);

		// Shades the frames left out of the selection.
		canvas.drawRect(mPadding, 0, xMin, h, mShadePaint);
		canvas.drawRect(xMax, 0, getWidth() - mPadding, h, mShadePaint);
		// Frames the selection above and below.
		canvas.drawRect(xMin, 0, xMax, mFrameLineWidth, mFramePaint);
		canvas.drawRect(xMin, h - mFrameLineWidth, xMax, h, mFramePaint);

		Drawable left = mPressedThumb == LEFT_THUMB ? mLeftThumbPressed : mLeftThumb;
		// The int casts truncate: with xMin 100.7 and padding 30, the left thumb spans 70 to 100.
		left.setBounds((int) xMin - mPadding, 0, (int) xMin, h);
		left.draw(canvas);
		Drawable right = mPressedThumb == RIGHT_THUMB ? mRightThumbPressed : mRightThumb;
		right.setBounds((int) xMax, 0, (int) xMax + mPadding, h);
		right.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Compares the touch with each thumb image's centre.
			float leftCentre = valueToX(mSelectedMin) - mPadding / 2f;
			float rightCentre = valueToX(mSelectedMax) + mPadding / 2f;
			mPressedThumb = Math.abs(x - rightCentre) < Math.abs(x - leftCentre) ? RIGHT_THUMB : LEFT_THUMB;
			mGrabOffset = x - valueToX(mPressedThumb == LEFT_THUMB ? mSelectedMin : mSelectedMax);
			setPressed(true);
			ViewParent parent = getParent();
			// Keeps a scrolling parent from taking the horizontal drag away.
			if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mPressedThumb == NO_THUMB) return false;
			// Subtracting the grab offset keeps the thumb as far from the finger as it was at the
			// press.
			double value = xToValue(x - mGrabOffset);
			boolean right = mPressedThumb == RIGHT_THUMB;
			if (right) {
				// Each thumb stops at the other's value, so min never passes max while dragging.
				mSelectedMax = Math.max(value, mSelectedMin);
			} else {
				mSelectedMin = Math.min(value, mSelectedMax);
			}
			invalidate();
			if (mPositionListener != null) {
				// Reports the raw double as a float, not rounded by toT, so it can differ from the
				// getters.
				mPositionListener.onPositionChanged((float) (right ? mSelectedMax : mSelectedMin), right);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPressedThumb == NO_THUMB) return false;
			// Reset before notifying, so any later stray MOVE is ignored. A CANCEL reports the
			// values just as an UP does.
			mPressedThumb = NO_THUMB;
			setPressed(false);
			invalidate();
			if (mChangeListener != null) {
				mChangeListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			}
			return true;
		default:
			return false;
		}
	}
}
