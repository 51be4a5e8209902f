/*
 * Activity that shows the video grid layout. start launches it from any context, and the public
 * noBack flag lets the hosted content block the back key.
 */
package com.telnelio.ijump.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telnelio.ijump.TelnelioFragmentActivity;
import com.telnelio.ijump.R;

public class VideoGridActivity extends TelnelioFragmentActivity {
	/**
	 * While true, back presses are ignored entirely.
	 */
	public boolean noBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_grid);
	}

	public static void start(Context from) {
		// The intent targets this activity through the application context, but is started from
		// the caller's context.
		final Intent intent = new Intent(from.getApplicationContext(), VideoGridActivity.class);
		from.startActivity(intent);
	}

    @Override
    public void onBackPressed() {
        if (!noBack) {
            // The canceled result is set before the default back handling finishes the activity.
            this.setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }
}
