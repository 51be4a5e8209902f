/*
 * Tracks the device's physical rotation from the sensor listener and maps it to four named
 * orientations. The constructor enables an OrientationEventListener that stores each raw reading
 * in mCurrentRotation. getOrientation() shifts that reading by 90 degrees on devices whose natural
 * orientation is landscape, then snaps it to the nearest quarter turn within 15 degrees. dismiss()
 * stops the listener.
 */
package com.telnelio.ijump.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationDetector {

	/**
	 * Values are in degrees; UNDEFINED also matches the -1 the listener reports when the device
	 * lies flat.
	 */
	public static final int ORIENTATION_UNDEFINED = -1, ORIENTATION_VERTICAL = 0, ORIENTATION_UPSIDE_DOWN = 180, ORIENTATION_ON_THE_RIGHT = 270, ORIENTATION_ON_THE_LEFT = 90;

	private Activity mActivity;
	private int mCurrentRotation = ORIENTATION_UNDEFINED;

	private OrientationEventListener mOrientationEventListener;

	public OrientationDetector(Activity activity) {

		this.mActivity = activity;
		mOrientationEventListener = new OrientationEventListener(mActivity,
				SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				mCurrentRotation = orientation;
			}
		};

		// On devices without a usable sensor the listener stays disabled and getOrientation keeps
		// returning UNDEFINED.
		if (mOrientationEventListener.canDetectOrientation())
			mOrientationEventListener.enable();
	}

	/**
	 * Infers the natural orientation: a landscape configuration at rotation 0 or 180, or a
	 * portrait one at 90 or 270, means the device is naturally landscape.
	 */
	public static int getDeviceDefaultOrientation(Activity activity) {

		WindowManager windowManager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);

		Configuration config = activity.getResources().getConfiguration();

		int orientation = windowManager.getDefaultDisplay().getRotation();

		if (((orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	public int getOrientation() {

		if (mCurrentRotation == ORIENTATION_UNDEFINED)
			return ORIENTATION_UNDEFINED;

		// Normalize so that 0 means the device is held in portrait
		int temp = mCurrentRotation - ((getDeviceDefaultOrientation(mActivity) == Configuration.ORIENTATION_LANDSCAPE) ? 90
				: 0);
		if (temp < 0)
			temp += 360;

		if (temp > 345 || temp < 15) {
			return ORIENTATION_VERTICAL;
		} else if (temp > 75 && temp < 105) {
			return ORIENTATION_ON_THE_RIGHT;
		} else if (temp > 165 && temp < 195) {
			return ORIENTATION_UPSIDE_DOWN;
		} else if (temp > 255 && temp < 285) {
			return ORIENTATION_ON_THE_LEFT;
		}
		return ORIENTATION_UNDEFINED;
	}

	/**
	 * After this the stored reading no longer changes, and getOrientation keeps using the last
	 * value.
	 */
	public void dismiss() {
		mOrientationEventListener.disable();
		mOrientationEventListener = null;

	}

}
