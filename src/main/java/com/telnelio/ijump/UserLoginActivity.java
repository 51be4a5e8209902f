package com.telnelio.ijump;

import android.os.Bundle;

/**
 * Email sign-in: hosts UserLoginFragment, which ends this activity with RESULT_OK and the sign-in
 * result as extras.
 */
public class UserLoginActivity extends TelnelioBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This class sets no result itself, so Back alone returns RESULT_CANCELED.
		setContentView(R.layout.activity_user_login);
	}
}
