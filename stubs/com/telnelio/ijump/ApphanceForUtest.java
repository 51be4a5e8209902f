// Stand-in for the Apphance testing-service hooks (an outside service no registry serves):
// the activity start/stop notifications are only logged locally.
package com.telnelio.ijump;

import android.app.Activity;
import android.util.Log;

public class ApphanceForUtest {

    private static final String TAG = "Apphance";

    private ApphanceForUtest() {
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity.getClass().getSimpleName());
    }
}
