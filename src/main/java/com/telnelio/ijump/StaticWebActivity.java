/*
 * Opens a web page inside the app. Each start builds an intent with the URL and optional title
 * under the fragment's own keys and launches it from the caller's context.
 */
package com.telnelio.ijump;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telnelio.ijump.fragment.StaticWebFragment;

/**
 * Hosts StaticWebFragment, which reads the page's URL and title from this activity's extras.
 */
public class StaticWebActivity extends TelnelioBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_static_web);
	}

	public static void start(Context context, String url) {
		// The short form passes no title (null) and 0 flags, so addFlags adds nothing.
		start(context, url, null, 0);
	}

	public static void start(Context context, String url, String title, int flags) {
		Intent intent = new Intent(context, StaticWebActivity.class);
		intent.putExtra(StaticWebFragment.URL, url);
		intent.putExtra(StaticWebFragment.TITLE, title);
		intent.addFlags(flags);
		context.startActivity(intent);
	}
}
