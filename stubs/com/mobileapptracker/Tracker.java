// Stand-in for the MobileAppTracker (MAT) ad-attribution SDK's install-referrer receiver, which
// no registry serves: the install referrer is logged locally instead of being sent to the service.
package com.mobileapptracker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Unlike the real Tracker, not a BroadcastReceiver.
 */
public class Tracker {

    private static final String TAG = "MobileAppTracker";

    /** Takes the Play "INSTALL_REFERRER" broadcast; other broadcasts are ignored. */
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            return;
        }
        Log.i(TAG, "install referrer for " + context.getPackageName() + ": "
                + intent.getStringExtra("referrer"));
    }
}
