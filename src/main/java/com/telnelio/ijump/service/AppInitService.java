/*
 * Reports this install's first-run state and install referrer to the server, then echoes the
 * caller's extras back. Each run sends a signed GET to /app_init.json, adding app_install=1 while
 * the stored app_installed flag is false and install_referrer while an INSTALL_REFERRER string is
 * stored. Only a response that carries data clears those pending items, so a failed or empty reply
 * leaves them to be sent again on the next run.
 */
package com.telnelio.ijump.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.response.AppInitResponse;

import java.io.IOException;

public class AppInitService extends NetworkIntentService {

    public AppInitService() {
        super(AppInitService.class.getName());
    }

    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        GenericUrl url = new GenericUrl(mBaseUrl + "/app_init.json");
        boolean update_installed = false;
        boolean update_referrer = false;
        boolean installed = mDatastore.getBoolean("app_installed", false);
        if (!installed) {
            update_installed = true;
            url.put("app_install", "1");
        }
        String referrer = mDatastore.getString("INSTALL_REFERRER");
        if (referrer != null) {
            update_referrer = true;
            url.put("install_referrer", referrer);
        }
        HttpRequest req = mHttpRequestFactory.buildGetRequest(url);
        Util.sign(req, mSecret, mAccessToken);
        HttpResponse resp = req.execute();
        AppInitResponse appInitResponse = resp.parseAs(AppInitResponse.class);
        // Example: a first launch with a stored referrer sends both parameters; once data comes
        // back the flag is set and the referrer removed, so the next run sends neither.
        if (appInitResponse != null && appInitResponse.data != null) {
            if (update_installed) {
                mDatastore.put("app_installed", true);
            }
            if (update_referrer) {
                mDatastore.remove("INSTALL_REFERRER");
            }
        }
        if (resultReceiver != null) {
            // The reply carries the request intent's own extras, not server data, and goes out
            // with 200 even when the response had no data.
            Bundle resultData = intent.getExtras();
            resultReceiver.send(200, resultData);
        }
    }
}
