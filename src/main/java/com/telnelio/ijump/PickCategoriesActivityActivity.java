/*
 * Hosts the category picking screen and returns a result to the caller when the fragment supplies
 * one on Back.
 */
package com.telnelio.ijump;

import android.content.Intent;
import android.os.Bundle;

import com.telnelio.ijump.fragment.PickCategoriesActivityFragment;

public class PickCategoriesActivityActivity extends TelnelioBaseActivity {
    public PickCategoriesActivityFragment mPickCategoriesActivityFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_description);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void returnResult(final Intent resultData) {
        // Set before finish so the caller receives it.
        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A non-null intent from the fragment is returned as RESULT_OK and ends the activity; null
        // falls back to normal Back handling.
        Intent resultData = mPickCategoriesActivityFragment.onBackPressed();
        if (resultData != null) {
            returnResult(resultData);
        } else {
            super.onBackPressed();
        }
    }
}
