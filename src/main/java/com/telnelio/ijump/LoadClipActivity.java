package com.telnelio.ijump;

import android.os.Bundle;

public class LoadClipActivity extends TelnelioBaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the add-description layout.
		setContentView(R.layout.activity_add_description);
	}
	
	public static String getSimpleName() {
		return "LoadClipActivity";
	}

}
