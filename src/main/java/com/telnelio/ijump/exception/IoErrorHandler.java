/*
 * Handles I/O failures by logging them, then showing a title-only alert dialog that asks the user
 * to check connectivity, but only when the context is an Activity.
 */
package com.telnelio.ijump.exception;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

public class IoErrorHandler extends LoggingHandler {

	@Override
	public void handle(int resultCode, Bundle resultData) {
		super.handle(resultCode,	resultData);
		Context context = getContext();
		if (context != null && context instanceof Activity) {
			new AlertDialog.Builder(context)
				.setTitle("Error, check your network connectivity and restart SceneShot.")
				.create().show();
		}
		
	}
}
