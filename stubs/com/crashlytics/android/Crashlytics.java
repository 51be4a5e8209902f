// Stand-in for the Crashlytics crash-reporting SDK, which no registry serves: logs locally
// through android.util.Log instead of reporting to the service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Records a breadcrumb message. */
    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /** Records a caught (non-fatal) exception with its stack trace. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
