/*
 * Makes an array of views act as a single-choice group: each view is tagged with its index, and a
 * click selects that view, deselects the rest and reports the index. set() does the selection and
 * calls the optional onSetListener, while onCheckListener fires only for user clicks, after set.
 */
package com.telnelio.ijump.widget;

import android.view.View;

import com.telnelio.ijump.R;

public class RadioManager {

	public interface onCheckListener {
		public void onCheck(int position);
	}

	public interface onSetListener {
		public void onSet(int position);
	}

	private View mViews[];

	private onCheckListener mOnCheckListener;
	private onSetListener mOnSetListener;

	private int mCurrentPosition;

	public RadioManager(final View views[], int position) {
		init(views, position, null);
	}

	public RadioManager(final View views[], int position,
			onCheckListener listener) {
		init(views, position, listener);
	}

	/**
	 * The initial set() runs before setOnSetListener can be called, so onSet fires for it only if
	 * init is called again later.
	 */
	public void init(final View views[], int position,
			onCheckListener listener) {
		mCurrentPosition = position;
		mOnCheckListener = listener;

		mViews = views;
		for (int i = 0; i < mViews.length; i++) {
			mViews[i].setTag(R.string.tag_position, i);
			mViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is read back from the tag stored under R.string.tag_position on
					// this view.
					int position = Integer.parseInt(v
							.getTag(R.string.tag_position).toString());
					set(position);
					if (mOnCheckListener != null) {
						mOnCheckListener.onCheck(position);
					}
				}
			});
		}
		set(mCurrentPosition);
	}

	public void setOnSetListener(onSetListener listener) {
		mOnSetListener = listener;
	}

	/**
	 * A position outside the array deselects every view and leaves mCurrentPosition unchanged.
	 */
	public void set(int position) {

		for (int i = 0; i < mViews.length; i++) {
			if (i == position) {
				mViews[i].setSelected(true);
				mCurrentPosition = position;
				if (mOnSetListener != null) {
					mOnSetListener.onSet(position);

				}
			} else {
				mViews[i].setSelected(false);
			}
		}
	}

	public int getPosition() {
		return mCurrentPosition;
	}

}
