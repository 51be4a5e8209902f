package com.telnelio.ijump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a title and a message with an OK button over whatever is on screen (the system alert
 * that an API response can carry), and closes itself when the dialog goes away.
 */
public class DialogActivity extends Activity {
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_MESSAGE = "message";

	public static void startActivity(Context context, String title, String message, int flags) {
		Intent intent = new Intent(context, DialogActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.addFlags(flags);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle(getIntent().getStringExtra(EXTRA_TITLE))
				.setMessage(getIntent().getStringExtra(EXTRA_MESSAGE))
				.setPositiveButton(R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
