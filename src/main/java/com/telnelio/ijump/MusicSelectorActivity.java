/*
 * Shows the music selection layout and offers a static launcher that fragments use to open it for
 * a result.
 */
package com.telnelio.ijump;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.common.base.Optional;

public class MusicSelectorActivity extends TelnelioFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_selector);
	}
	
	/**
	 * Each present Optional becomes an intent extra under its music_ key, and absent ones are left
	 * out entirely. The result returns to the fragment's onActivityResult with requestCode. The
	 * fragment must be attached, because the intent is built from its activity's application
	 * context.
	 */
	public static void startForResult(Fragment frag, int requestCode, Optional<Integer> musicId, Optional<Integer> musicMode,
			Optional<Integer> musicLevel, Optional<String> musicTitle) {
		Intent intent = new Intent(frag.getActivity().getApplicationContext(), MusicSelectorActivity.class);
		if (musicId.isPresent()) intent.putExtra("music_id", musicId.get());
		if (musicMode.isPresent()) intent.putExtra("music_mode", musicMode.get());
		if (musicLevel.isPresent()) intent.putExtra("music_level", musicLevel.get());
		if (musicTitle.isPresent()) intent.putExtra("music_title", musicTitle.get());
		frag.startActivityForResult(intent, requestCode);
	}
	
}
