package com.telnelio.ijump;

import android.os.Bundle;

/**
 * Hosts AddClipFragment, which reads the "hkey" and "scene_id" extras, opens the camera and
 * uploads the clips it returns to that video.
 */
public class AddClipActivity extends TelnelioBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_clip);
	}

	/**
	 * The value VideoTrimActivity compares its "calling_activity" extra with.
	 */
	public static String getSimpleName() {
		return "AddClipActivity";
	}

}
