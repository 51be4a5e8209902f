// Stand-in for the MobileAppTracker (MAT) ad-attribution SDK, which no registry serves:
// tracked actions are logged locally instead of being sent to the attribution service.
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";

    private final String mPackageName;
    private final String mAdvertiserId;
    private String mEventReferrer;

    /**
     * Ignores the conversion key, which the real SDK needs.
     */
    public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
        mPackageName = context.getPackageName();
        mAdvertiserId = advertiserId;
    }

    /** Sets the referrer (usually the app's package name) sent with each tracked action. */
    public void setEventReferrer(String referrer) {
        mEventReferrer = referrer;
    }

    /** Tracks a named in-app event. */
    public void trackAction(String eventName) {
        Log.i(TAG, "trackAction \"" + eventName + "\" package=" + mPackageName
                + " advertiser=" + mAdvertiserId + " referrer=" + mEventReferrer);
    }
}
