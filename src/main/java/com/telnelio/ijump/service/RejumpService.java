/*
 * Sends a rejump or un-rejump to the API and keeps the app user's rejump count and the video card
 * in step with it. onHandleIntentImpl matches the intent's data URI, builds and signs a POST or
 * DELETE, and parses the reply only to check for an error in the body. It uses the fields
 * NetworkIntentService fills in onCreate. The static updateVideoRejumpsInCache writes the rejumped
 * flag and count straight into the video row, with no likers-style text.
 */
package com.telnelio.ijump.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.common.base.Preconditions;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.response.TelneLioBaseResponse;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.provider.VideoProvider;

import java.io.IOException;

/**
 * Rejumps or un-rejumps a video (POST /videos/{hkey}/rejumps, DELETE /videos/{hkey}/rejumps/0),
 * chosen by the intent's data URI, with the hkey extra. The card is updated beforehand by the
 * caller through updateVideoRejumpsInCache; on success the app user's rejump count is updated here.
 */
public class RejumpService extends NetworkIntentService {

    /**
     * Codes sUriMatcher returns for the two supported URIs; anything else yields
     * UriMatcher.NO_MATCH.
     */
    private static final int
        CODE_REJUMP_VIDEO           = 1,
        CODE_UNREJUMP_VIDEO         = 2 ;

    private static final Uri
        URI_BASE = new Uri.Builder().scheme("service")
            .authority("rejump").build();
    public static final Uri
        URI_REJUMP_VIDEO = Uri.withAppendedPath(URI_BASE, "video/create"),
        URI_UNREJUMP_VIDEO = Uri.withAppendedPath(URI_BASE, "video/delete");

    private static final UriMatcher
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // These entries must match URI_BASE's authority and the appended paths, or every intent
        // reaches the default case.
        sUriMatcher.addURI("rejump", "video/create", CODE_REJUMP_VIDEO);
        sUriMatcher.addURI("rejump", "video/delete", CODE_UNREJUMP_VIDEO);
    }

    public RejumpService() {
        super(RejumpService.class.getName());
    }

    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        boolean rejump;
        switch (sUriMatcher.match(intent.getData())) {
            case CODE_REJUMP_VIDEO:
                rejump = true;
                break;
            case CODE_UNREJUMP_VIDEO:
                rejump = false;
                break;
            default:
                // A null or unknown data URI ends the intent here, before any network call.
                throw new UnsupportedOperationException("Uri " + intent.getData() + " is not supported.");
        }
        String hkey = intent.getStringExtra("hkey");
        // A missing hkey throws NullPointerException before any URL is built.
        Preconditions.checkNotNull(hkey);

        // For hkey "abc", a rejump posts to base + "/videos/abc/rejumps" and an un-rejump deletes
        // base + "/videos/abc/rejumps/0".
        GenericUrl url = new GenericUrl(mBaseUrl + "/videos/" + hkey + "/rejumps" + (rejump ? "" : "/0"));
        HttpRequest req = rejump ? mHttpRequestFactory.buildPostRequest(url, null)
                : mHttpRequestFactory.buildDeleteRequest(url);
        Util.sign(req, mSecret, mAccessToken);
        HttpResponse resp = req.execute();
        // The base envelope is enough here because only the error field is read.
        TelneLioBaseResponse response = resp.parseAs(TelneLioBaseResponse.class);
        if (response != null && response.error != null) {
            throw new ErrorResponseException(resp, response.error);
        }

        // Only a positive app user id has its count changed, by +1 for a rejump or -1 for an
        // un-rejump.
        if (mAppUserId > 0) {
            UserProvider.incrementCountColumn(this, UserProvider.Column.TOTAL_REJUMPS, rejump ? 1 : -1, mAppUserId);
        }
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("hkey", hkey);
            // The result carries the hkey so the caller can match it to the card.
            resultReceiver.send(200, resultData);
        }
    }

    /**
     * Shows a rejump or un-rejump on the cached video at once: its rejumped flag and rejump count.
     */
    public static void updateVideoRejumpsInCache(String hkey, long userId, String username,
            boolean rejumped, int totalRejumps, Context context) {
        ContentValues values = new ContentValues();
        values.put(VideoProvider.Column.REJUMPED, rejumped);
        values.put(VideoProvider.Column.TOTAL_REJUMPS, totalRejumps);
        // The hkey in the URI selects the row, so no selection arguments are passed.
        context.getContentResolver().update(VideoProvider.buildVideoUri(hkey), values, null, null);
    }
}
