/*
 * Hosts the video-creation screen from its layout, lets its CreateVideoFragment decide whether
 * back may close the screen, and returns a result intent to the caller with RESULT_OK.
 */
package com.telnelio.ijump;

import android.content.Intent;
import android.os.Bundle;

import com.telnelio.ijump.fragment.CreateVideoFragment;

/**
 * Simple Activity class to provide a single video creation fragment
 */
public class CreateVideoActivity extends TelnelioBaseActivity {
    /**
     * Read without a null check in onBackPressed, so it must be set before the user presses back.
     */
    public CreateVideoFragment mCreateVideoFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_video);
	}

	public void returnResult(Intent data) {
		setResult(RESULT_OK, data);
		finish();
	}
    @Override
    public void onBackPressed(){
        boolean onBackPressed = mCreateVideoFragment.onBackPressed();
        if(onBackPressed){
            super.onBackPressed();
        }
    }
}
