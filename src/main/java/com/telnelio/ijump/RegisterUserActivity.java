package com.telnelio.ijump;

import android.os.Bundle;

/**
 * Email sign-up: hosts RegisterUserFragment, which ends this activity with RESULT_OK and the
 * sign-up result as extras.
 */
public class RegisterUserActivity extends TelnelioBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_user);
	}
}
