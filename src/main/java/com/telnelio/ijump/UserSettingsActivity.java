package com.telnelio.ijump;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.common.base.Strings;
import com.telnelio.ijump.fragment.UserSettingsFragment;

/**
 * Hosts UserSettingsFragment, which reads "user_id", "username" and "mugshot" from this intent.
 * The profile starts it for result: result code 1000 with "profile_pic_medium" shows a new picture.
 */
public class UserSettingsActivity extends TelnelioFragmentActivity {
	// The fragment sets "started" when it comes up, then the new picture's URL after an upload.
	private static final String STARTED = "started";

	/**
	 * Null, STARTED, or the uploaded picture's URL; only a URL is sent back on Back.
	 */
	private String mNewMugShotUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_settings);
		findViewById(R.id.save_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On success the fragment closes the screen with result 1000.
				((UserSettingsFragment) getSupportFragmentManager()
						.findFragmentById(R.id.fragment_user_settings)).saveSettings();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept across recreation, so an upload before a rotation still reaches the profile.
		outState.putString("new_mugshot_url", mNewMugShotUrl);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String saved = savedInstanceState.getString("new_mugshot_url");
		// A null saved value leaves the field as it is rather than clearing it.
		if (saved != null) {
			mNewMugShotUrl = saved;
		}
	}

	public void setNewMugShotUrl(String newMugShotUrl) {
		mNewMugShotUrl = newMugShotUrl;
	}

	@Override
	public void onBackPressed() {
		// A picture uploaded before leaving with Back still reaches the profile.
		if (!Strings.isNullOrEmpty(mNewMugShotUrl) && !STARTED.equals(mNewMugShotUrl)) {
			Intent result = new Intent();
			result.putExtra("profile_pic_medium", mNewMugShotUrl);
			// Set before super.onBackPressed, which finishes the activity with the result set at
			// that moment.
			setResult(1000, result);
		}
		super.onBackPressed();
	}
}
