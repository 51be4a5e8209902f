package com.telnelio.ijump;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts UserDetailFragment (a profile), which reads "user_id" (0: look the user up by name) and
 * "username" from this intent; its layout holds the "title" the fragment fills.
 */
public class UserDetailActivity extends TelnelioFragmentActivity {

	/**
	 * A userId of 0 makes the profile look the user up by username, so username must be set then.
	 */
	public static void start(Context context, long userId, String username) {
		Intent intent = new Intent(context.getApplicationContext(), UserDetailActivity.class);
		// Stored as a long, so it has to be read back with getLongExtra.
		intent.putExtra("user_id", userId);
		intent.putExtra("username", username);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
	}
}
