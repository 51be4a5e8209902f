/*
 * Runs each queued intent through the subclass's onHandleIntentImpl and turns any exception it
 * throws into a result on the caller's ResultReceiver, so subclasses can simply throw. The
 * receiver is read from the result_receiver extra; without one, failures are only printed. A null
 * intent is logged to Crashlytics and no work runs.
 */
package com.telnelio.ijump.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class BaseIntentService extends IntentService {

    public BaseIntentService(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            Crashlytics.logException(new Exception("Intent null for Service " + getClass().getName()));
        } else {
            ResultReceiver resultReceiver = intent.getParcelableExtra("result_receiver");
            try {
                onHandleIntentImpl(intent, resultReceiver);
            } catch(HttpResponseException e) {
                e.printStackTrace();
                if(resultReceiver != null) {
                    Bundle resultData = new Bundle();
                    resultData.putInt("error_code", e.getStatusCode());
                    resultData.putString("error_message",e.getMessage());
                    resultReceiver.send(HttpURLConnection.HTTP_INTERNAL_ERROR, resultData);
                }
            } catch(IOException e) {
                e.printStackTrace();
                if(resultReceiver != null) {
                    Bundle resultData = new Bundle();
                    resultData.putString("error_message", e.getLocalizedMessage());
                    resultReceiver.send(HttpURLConnection.HTTP_BAD_REQUEST, resultData);
                }
            } catch(Exception e) {
                e.printStackTrace();
                if(resultReceiver != null) {
                    Bundle resultData = new Bundle();
                    resultData.putString("error_message", e.getLocalizedMessage());
                    resultReceiver.send(-1, resultData);
                }
            }
        }
    }

    /**
     * Implementations must send their own success result; resultReceiver may be null and then
     * nothing is sent.
     */
    protected abstract void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException;
}
