/*
 * Handles the install referrer broadcast. Every intent is first forwarded to the tracker. For
 * install-referrer intents, the utm_source and target_url query parameters of the referrer extra
 * are then saved in the datastore.
 */
package com.telnelio.ijump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.UrlQuerySanitizer;

import com.crashlytics.android.Crashlytics;
import com.telnelio.ijump.storage.Datastore;
import com.mobileapptracker.Tracker;

/**
 * Receives the google play referrer broadcast.
 */
public class ReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Send the install to mobileapptracker
		Tracker tracker = new Tracker();
		tracker.onReceive(context, intent);
		
		// Handle utm_source
		String action = intent.getAction();
		if (action != null && 
			action.equals("com.android.vending.INSTALL_REFERRER")) {

			// Pull out the referrer and the target_url from the intent
			Datastore datastore = TelneLioApplication.getApplication().getDatastore();

			String referrer = intent.getStringExtra("referrer");	
			
			try {
				UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
				// Without this, values of unregistered parameters are dropped and both lookups
				// would return null.
				sanitizer.setAllowUnregisteredParamaters(true);
				sanitizer.parseQuery(referrer);
				String notification = sanitizer.getValue("utm_source");
				String deeplink = sanitizer.getValue("target_url");
				Util.log(new String[]{notification, deeplink}, "Save notification in datastore");
				// Each key is written only when its parameter is present, so a missing one leaves
				// any stored value untouched.
				if (notification != null) {
					datastore.put("INSTALL_REFERRER", notification);
				}
				if (deeplink != null) {
					datastore.put("INSTALL_DEEPLINK", deeplink);
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		} 
	}
}
