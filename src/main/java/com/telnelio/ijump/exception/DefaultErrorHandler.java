/*
 * Fallback error handler: it logs through its parent, then shows a short toast when a context has
 * been set.
 */
package com.telnelio.ijump.exception;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

public class DefaultErrorHandler extends LoggingHandler {

	@Override
	public void handle(int resultCode, Bundle resultData) {
		super.handle(resultCode, resultData);
		Context ctx = getContext();
		if (ctx != null) {
			Toast.makeText(getContext(), "Error. Please try again and report it to developer", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
}
