/*
 * Shows the video preview screen by inflating its layout; no other logic lives here.
 */
package com.telnelio.ijump;

import android.os.Bundle;

/**
 * Recording Video Preview.
 */
public class EditVideoActivity extends TelnelioBaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_video);
	}
}
