/*
 * Fetches a paged list of users who liked or rejumped a video and returns it through a
 * ResultReceiver. The static fetch helpers pack a video key, optional paging key, action code and
 * receiver into an Intent and start this service. onHandleIntentImpl runs on the service side with
 * that Intent and a receiver: it builds the matching endpoint URL, signs and sends a GET request,
 * parses the reply, and sends the user list back as a JSON string with the next paging key.
 */
package com.telnelio.ijump.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.response.UserListResponse;

import java.io.IOException;

public class UserListService extends NetworkIntentService {

    private static final Uri URI_BASE = new Uri.Builder()
            .scheme("service")
            .authority("userlist")
            .build();

    public static final Uri URI_UPDATE_SETTINGS = Uri.withAppendedPath(URI_BASE, "likes");

    public static final String RESULT_DATA_UPDATE_SETTINGS = "dataUpdateSettings";

    public UserListService() {
        super(UserListService.class.getName());
    }

    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver) throws HttpResponseException, IOException {
        // A missing "action" extra defaults to 1, which matches no case and ends in
        // UnsupportedOperationException.
        int action = intent.getIntExtra("action", 1);
        String hkey = intent.getStringExtra("hkey");
        String pagingKey = intent.getStringExtra("paging_key");
        GenericUrl url;
        switch (action) {
            case 3001:
                // With hkey "abc" this yields mBaseUrl + "/videos/abc/likes.json?num_records=20",
                // plus paging_key when one is given.
                url = new GenericUrl(mBaseUrl + "/videos/" + hkey + "/likes.json");
                url.set("num_records", 20);
                // A null or empty paging key leaves the parameter off, so the server returns the
                // first page.
                if (!Strings.isNullOrEmpty(pagingKey)) {
                    url.set("paging_key", pagingKey);
                }
                break;
            case 3009:
                url = new GenericUrl(mBaseUrl + "/videos/" + hkey + "/rejumps.json");
                url.set("num_records", 20);
                if (!Strings.isNullOrEmpty(pagingKey)) {
                    url.set("paging_key", pagingKey);
                }
                break;
            default:
                throw new UnsupportedOperationException("Action not supported.");
        }
        HttpRequest req = mHttpRequestFactory.buildGetRequest(url);
        // Signing must happen before execute(), since it changes the request that is sent.
        Util.sign(req, mSecret, mAccessToken);
        HttpResponse resp = req.execute();
        UserListResponse userListResponse = resp.parseAs(UserListResponse.class);
        // A reply without data or users throws NullPointerException here, so nothing reaches the
        // receiver.
        Preconditions.checkNotNull(userListResponse);
        Preconditions.checkNotNull(userListResponse.data);
        Preconditions.checkNotNull(userListResponse.data.users);
        // The users are re-serialized to a JSON string so they fit in the Bundle.
        String json = Util.gson.toJson(userListResponse.data.users);
        if(resultReceiver != null) {
            Bundle resultData = new Bundle();
            // The caller passes this key back to the same fetch helper to load the next page.
            resultData.putString("paging_key", userListResponse.data.pagingKey);
            resultData.putString("users", json);
            resultData.putInt("action", action);
            // The result code is always 200, and "action" tells the receiver which list this is.
            resultReceiver.send(200, resultData);
        } else {
            Util.log("resultReceiver is null.");
        }
    }

    public static final void fetchLikesList(Context context, String hkey, String pagingKey,
            ResultReceiver resultReceiver) {
        Intent intent = new Intent(context.getApplicationContext(), UserListService.class);
        intent.putExtra("hkey", hkey);
        intent.putExtra("paging_key", pagingKey);
        // 3001 selects the likes endpoint in onHandleIntentImpl.
        intent.putExtra("action", 3001);
        intent.putExtra("result_receiver", resultReceiver);
        Util.log("Intent ready.");
        context.startService(intent);
    }

    public static final void fetchRejumpsList(Context context, String hkey, String pagingKey,
            ResultReceiver resultReceiver) {
        Intent intent = new Intent(context.getApplicationContext(), UserListService.class);
        intent.putExtra("hkey", hkey);
        intent.putExtra("paging_key", pagingKey);
        // 3009 selects the rejumps endpoint in onHandleIntentImpl.
        intent.putExtra("action", 3009);
        intent.putExtra("result_receiver", resultReceiver);
        Util.log("Intent ready.");
        context.startService(intent);
    }
}
