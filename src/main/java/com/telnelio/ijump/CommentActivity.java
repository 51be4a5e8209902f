package com.telnelio.ijump;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telnelio.ijump.fragment.CommentFragment;

/**
 * Hosts CommentFragment, which reads "hkey", "owner_id" and "start_keyboard" from this intent.
 * Leaving returns RESULT_OK so that the feed which opened it for result (request 4003) refreshes.
 */
public class CommentActivity extends TelnelioFragmentActivity {
	public CommentFragment mCommentFragment; // set by the fragment

	public static void start(Context context, String hkey) {
		Intent intent = new Intent(context.getApplicationContext(), CommentActivity.class);
		intent.putExtra("hkey", hkey);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
	}

	@Override
	public void onBackPressed() {
		// The fragment answers false while it asks whether to discard a typed comment.
		if (mCommentFragment == null || mCommentFragment.onBackPressed()) {
			setResult(RESULT_OK);
			super.onBackPressed();
		}
	}
}
