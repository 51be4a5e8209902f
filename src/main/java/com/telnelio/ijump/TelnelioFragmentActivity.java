/*
 * Activity base that loads the stored login fields from the application in onCreate and derives a
 * logged-in flag from them. It can also send the user to Facebook login, optionally resuming the
 * current activity afterwards with a bounded retry count.
 */
package com.telnelio.ijump;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.common.base.Strings;

public class TelnelioFragmentActivity extends TelnelioBaseActivity {
	private static final String EXTRA_RETRIES = "retries";
	private static final int MAX_RETRIES = 3;
	
	protected String mAccessToken;
	protected String mSecret;
	protected Long mUserId;
	protected String mUsername;
	protected String mFbUid;
	public boolean mIsLoggedIn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccessToken = TelneLioApplication.getApplication().getAccessToken();
		mSecret = TelneLioApplication.getApplication().getSecret();
		mUserId = TelneLioApplication.getApplication().getUserId_2();
		mUsername = TelneLioApplication.getApplication().getUsername();
		mFbUid = TelneLioApplication.getApplication().getFbUid();
		// A user counts as logged in only with a token, a secret, a user id other than -1 and a
		// non-empty username; the Facebook uid is not required.
		mIsLoggedIn = mAccessToken != null && mSecret != null &&
				mUserId != -1 && !Strings.isNullOrEmpty(mUsername);
	}
	
	/**
	 * Always finishes the current activity. When continuing, it copies the current intent into a
	 * PendingIntent under "continue_at" so login can relaunch this activity. The first redirect
	 * writes retries=1, and each relaunch that redirects again adds one. A relaunch that reads 3
	 * shows a toast and gives up instead of opening login.
	 */
	public void redirectToLogin(boolean continueAtCurrentActivity) {
		Intent loginIntent = new Intent(getBaseContext(), FacebookLoginActivity.class);
		if (continueAtCurrentActivity) {
			Intent curIntent = new Intent(this, getClass());
			curIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			curIntent.putExtras(getIntent());
			int retries = curIntent.getIntExtra(EXTRA_RETRIES, 0);
			if (retries >= MAX_RETRIES) {
				Toast.makeText(getApplicationContext(), "Could not login in " + retries + " retries", Toast.LENGTH_LONG).show();
				finish();
				return;
			} else {
				curIntent.putExtra(EXTRA_RETRIES, retries + 1);
			}
			PendingIntent pIntent = PendingIntent.getActivity(
					this,
					0,
					curIntent,
					Intent.FLAG_ACTIVITY_NEW_TASK);
			loginIntent.putExtra("continue_at", pIntent);
		}
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(loginIntent);
		finish();
	}
	
	public boolean isFacebookUser() {
		// An empty uid or "0" counts as no Facebook account.
		return mFbUid != null && !mFbUid.isEmpty() && !mFbUid.equals("0");
	}
}
