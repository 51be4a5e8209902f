package com.telnelio.ijump;

import android.content.Intent;
import android.os.Bundle;

import com.telnelio.ijump.fragment.AddDescriptionFragment;

/**
 * Hosts AddDescriptionFragment, which edits the "description" extra and hands it back through
 * returnResult.
 */
public class AddDescriptionActivity extends TelnelioBaseActivity {
	/**
	 * Set by the fragment in its onActivityCreated.
	 */
	public AddDescriptionFragment mAddDescriptionFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_description);
	}

	public void returnResult(Intent resultData) {
		setResult(RESULT_OK, resultData);
		finish();
	}

	@Override
	public void onBackPressed() {
		// A null result from the fragment means a plain Back with no result set.
		Intent resultData = mAddDescriptionFragment == null ? null : mAddDescriptionFragment.onBackPressed();
		if (resultData != null) {
			returnResult(resultData);
		} else {
			super.onBackPressed();
		}
	}
}
