/*
 * Fetches /growl.json with a signed GET and parses it as a GrowlResponse. When a ResultReceiver is
 * present, its data is returned re-serialized to a JSON string under the growl key, with status
 * 200.
 */
package com.telnelio.ijump.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.common.base.Preconditions;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.response.GrowlResponse;

import java.io.IOException;

import org.apache.http.HttpStatus;

public class GrowlService extends NetworkIntentService {
	
    public GrowlService() {
        super(GrowlService.class.getName());
    }


    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver) 
            throws HttpResponseException, IOException {
    	String 
    		url = mBaseUrl + "/growl.json";
        GenericUrl
        	gurl = new GenericUrl(url);	
        	
         HttpRequest
            req = mHttpRequestFactory.buildGetRequest(gurl);
        Util.sign(req, mSecret, mAccessToken);

        HttpResponse
            rsp = req.execute();
        GrowlResponse growlResponse = rsp.parseAs(GrowlResponse.class);
        // A null response or data field raises NullPointerException before anything reaches the
        // receiver.
        Preconditions.checkNotNull(growlResponse);
        Preconditions.checkNotNull(growlResponse.data);

        // Serializing with Util.gson lets the parsed data travel in the Bundle as a plain string,
        // which the receiver can parse again.
        String payload = Util.gson.toJson(growlResponse.data);

        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString( "growl", payload );
            resultReceiver.send(HttpStatus.SC_OK, resultData);
        }
    }
}
