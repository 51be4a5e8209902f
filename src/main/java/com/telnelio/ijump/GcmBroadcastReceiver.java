/*
 * Holds a wake lock for an incoming GCM broadcast and hands it to GcmIntentService, which releases
 * the lock.
 */
package com.telnelio.ijump;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Clearing the component and then setting the class retargets the received intent, with
        // its extras, at GcmIntentService.
        startWakefulService(context, (intent.setComponent(null)).setClass(context, GcmIntentService.class));
        setResultCode(Activity.RESULT_OK);
    }
}
