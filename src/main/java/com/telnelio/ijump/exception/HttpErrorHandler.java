/*
 * Handles HTTP failures reported as result code 500. After logging, it reads an int error_code
 * from the bundle and either logs the user out on 401 or shows a title-only dialog for 403, 404 or
 * anything else. The dialogs and the logout navigation need the context to be an Activity, and are
 * skipped otherwise, though logout still clears the datastore.
 */
package com.telnelio.ijump.exception;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telnelio.ijump.AppStartPoint;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.storage.Datastore;

public class HttpErrorHandler extends LoggingHandler {

	private final Datastore mDatastore;
	
	public HttpErrorHandler() {
		mDatastore = TelneLioApplication.getApplication().getDatastore();
	}
	
	@Override
	public void handle(int resultCode, Bundle resultData) {
		super.handle(resultCode, resultData);
		// Result codes other than 500 are only logged.
		if (resultCode == 500) {
			//http error
			int errorCode = resultData.getInt("error_code");
			switch (errorCode) {
			case 401: //unauthorized, log out
				logout(getContext());
				break;
			case 403: //forbidden
				showAccessDeniedDialog(getContext());
				break;
			case 404: //not found
				showResourceNotFoundDialog(getContext());
				break;
			default:
				showUnknownNetworkErrorDialog(getContext());
			}
		}
	}
	
	private void logout(Context context) {
		// The stored data is cleared even when no Activity is available to navigate from.
		mDatastore.clear();
		if (context != null && context instanceof Activity) {
			// Restarts at AppStartPoint with CLEAR_TOP, then finishes the current activity.
			Intent intent = new Intent(context.getApplicationContext(), AppStartPoint.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			((Activity) context).finish();
		}
	}
	
	private void showAccessDeniedDialog(Context context) {
		if (context != null && context instanceof Activity) {
			new AlertDialog.Builder(context)
				.setTitle("Access Denied")
				.create()
				.show();
		}
	}
	
	private void showResourceNotFoundDialog(Context context) {
		if (context != null && context instanceof Activity) {
			new AlertDialog.Builder(context)
				.setTitle("Resource Not Found")
				.create()
				.show();
		}		
	}

	private void showUnknownNetworkErrorDialog(Context context) {
		if (context != null && context instanceof Activity) {
			new AlertDialog.Builder(context)
				.setTitle("Network Error. Please Try Again")
				.create()
				.show();
		}		
	}
	
}
