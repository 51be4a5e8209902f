package com.telnelio.ijump;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;
import com.telnelio.ijump.service.LoginService;
import com.telnelio.ijump.service.ServiceResultReceiver;

import java.util.Arrays;

/**
 * Sign-in choices: Facebook, email sign-in or email sign-up. Once signed in it goes on to
 * "continue_at" (a PendingIntent from TelnelioFragmentActivity.redirectToLogin) or the start
 * screen; a new user goes through the walkthrough first.
 */
public class FacebookLoginActivity extends TelnelioBaseActivity implements ServiceResultReceiver.IReceiver,
		View.OnClickListener {
	private static final int REQUEST_EMAIL_LOGIN = 1;
	private static final int REQUEST_EMAIL_SIGNUP = 2;

	private PendingIntent mContinueAt;
	private ServiceResultReceiver mResultReceiver;
	private boolean mFacebookSent;

	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The callback runs again on token updates; the token goes to the server once.
			if (session.isOpened() && !mFacebookSent) {
				mFacebookSent = true;
				Intent intent = new Intent(FacebookLoginActivity.this, LoginService.class);
				intent.putExtra("fb_access_token", session.getAccessToken());
				intent.putExtra("fb_expires", session.getExpirationDate().getTime());
				intent.putExtra("result_receiver", mResultReceiver);
				startService(intent);
			} else if (exception != null) {
				Util.toast(FacebookLoginActivity.this, R.string.failed_login);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_login);
		mContinueAt = getIntent().getParcelableExtra("continue_at");
		mResultReceiver = new ServiceResultReceiver(new Handler(), this);
		findViewById(R.id.facebook_button_no_weibo).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.email_signup_button).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mResultReceiver.setReceiver(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.facebook_button_no_weibo:
			mFacebookSent = false;
			Session session = TelneLioApplication.getApplication().getNewFacebookSession();
			Session.setActiveSession(session);
			session.openForRead(new Session.OpenRequest(this)
					.setPermissions(Arrays.asList("email"))
					.setCallback(mStatusCallback));
			break;
		case R.id.btn_login:
			startActivityForResult(new Intent(this, UserLoginActivity.class), REQUEST_EMAIL_LOGIN);
			break;
		case R.id.email_signup_button:
			startActivityForResult(new Intent(this, RegisterUserActivity.class), REQUEST_EMAIL_SIGNUP);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EMAIL_LOGIN) {
			if (resultCode == RESULT_OK) {
				proceed(false);
			}
		} else if (requestCode == REQUEST_EMAIL_SIGNUP) {
			if (resultCode == RESULT_OK) {
				proceed(true);
			}
		} else if (Session.getActiveSession() != null) {
			// The Facebook login screen's answer
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
		if (resultCode == 200) {
			proceed("new".equals(resultData.getString("connect")));
		} else {
			Util.toast(this, R.string.failed_login);
			Session.getActiveSession().closeAndClearTokenInformation();
		}
	}

	private void proceed(boolean newUser) {
		if (newUser) {
			startActivity(new Intent(this, NueActivity.class));
		} else if (mContinueAt != null) {
			try {
				mContinueAt.send();
			} catch (PendingIntent.CanceledException e) {
				AppStartPoint.launchAppStartPoint(this, false);
			}
		} else {
			AppStartPoint.launchAppStartPoint(this, false);
		}
		finish();
	}
}
