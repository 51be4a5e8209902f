package com.telnelio.ijump;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.common.base.Optional;

/**
 * Hosts ThemeSelectorFragment, which returns "theme_id" and "theme_name".
 */
public class ThemeSelectorActivity extends TelnelioFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_selector);
	}

	public static void startForResult(Fragment frag, int requestCode, Optional<Integer> themeId) {
		// frag.getActivity() must be non-null, so the fragment has to be attached when this is
		// called.
		Intent intent = new Intent(frag.getActivity().getApplicationContext(), ThemeSelectorActivity.class);
		// Without the extra the selector starts on its first theme.
		if (themeId.isPresent()) intent.putExtra("theme_id", themeId.get());
		// Started from the fragment, so the result arrives in the fragment's own onActivityResult.
		frag.startActivityForResult(intent, requestCode);
	}

}
