/*
 * Base activity that logs each lifecycle step, with a summary of the launching intent, to
 * Crashlytics. It also reports starts, stops and resumes to the tracking helpers and can block the
 * back button. Subclasses must call through to these methods for the logging to happen.
 */
package com.telnelio.ijump;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.telnelio.ijump.widget.LogCat;

public class TelnelioBaseActivity extends FragmentActivity {
	public static final String YES = "yes";
	public static final String NO = "no";
	
	public LogCat logcat = new LogCat().t(getClass().getSimpleName());
	private boolean mDisableBackButton = false;
	
	public void setDisableBackButton(boolean value) {
		mDisableBackButton = value;
	}
	public boolean getDisableBackButton() {
		return mDisableBackButton;
	}

	/**
	 * While disabled, a back press is ignored entirely rather than finishing the activity.
	 */
	@Override
	public void onBackPressed() {
		if (!mDisableBackButton) {
			super.onBackPressed();
		}
	}

	/**
	 * Builds a leading space, then the action or "no action", then "|key=value" for each extra,
	 * with each value cut to 80 characters. For example, a VIEW intent with extra id=5 gives "
	 * android.intent.action.VIEW|id=5".
	 */
	private String getIntentDescription() {
		Intent intent = getIntent();
		String action = intent.getAction();
		StringBuilder desc = new StringBuilder(" ").append(
				action == null ? "no action" : action);

		Bundle extra = intent.getExtras();
		if (extra != null) {
			for (String key : extra.keySet()) {
				Object value = extra.get(key);
				String s = value == null ? "" : value.toString();
				if (s.length() > 80) {
					s = s.substring(0, 80);
				}
				desc.append(String.format("|%s=%s",
						key == null ? "" : key,
								s));
			}
		}

		return desc.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log("Activity onCreate "
				+ getClass().getSimpleName() + getIntentDescription());
	}

	protected void onStart() {
		super.onStart();
		Crashlytics.log(
				"Activity onStart "
						+ getClass().getSimpleName()
						+ getIntentDescription());
		ApphanceForUtest.onStart(this);
	}

	protected void onStop() {
		super.onStop();
		Crashlytics.log(
				"Activity onStop " 
						+ getClass().getSimpleName()
						+ getIntentDescription());
		ApphanceForUtest.onStop(this);
		EventTracker.onStop(this);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		// Reports activation under the configured Facebook app id on every resume.
		AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
		EventTracker.addEvent("Activity onResume " + getClass().getSimpleName());
	}

	/**
	 * Request code 2001 identifies the add-clip result in onActivityResult.
	 */
	public void startAddClip(String hkey, long sceneId) {
		Intent addClipIntent = new Intent(this, AddClipActivity.class);
		addClipIntent.putExtra("hkey", hkey);
		addClipIntent.putExtra("scene_id", sceneId);
		startActivityForResult(addClipIntent, 2001);
	}
}
