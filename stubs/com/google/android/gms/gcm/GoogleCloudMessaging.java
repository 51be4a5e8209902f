// Stand-in for Google Play services' GoogleCloudMessaging (push messaging), which no registry
// serves: it classifies the push intents a test or the start sends to the app, and registers
// this install with a made-up registration id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance;

    private String mRegistrationId;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * Returns the intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none
     * (a plain downstream message); null for a null intent.
     */
    public String getMessageType(Intent intent) {
        if (intent == null) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Registers this install for the sender's messages and gives its registration id (one made up
     * here, the same for each call). A network call for the real service: not on the main thread.
     */
    public synchronized String register(String senderId) throws IOException {
        // Never throws here, though the real call fails with an IOException when the service is
        // unavailable.
        if (mRegistrationId == null) {
            mRegistrationId = "standin-" + senderId + "-" + UUID.randomUUID();
        }
        return mRegistrationId;
    }
}
