/*
 * Shows the clip-loading layout on top of the shared base activity's lifecycle logging.
 */
package com.telnelio.ijump;

import android.os.Bundle;

public class LoadClipActivity extends TelnelioBaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_clip);
	}
	
	public static String getSimpleName() {
		return "LoadClipActivity";
	}

}
