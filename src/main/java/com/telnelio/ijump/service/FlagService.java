/*
 * Reports a video or a comment to the server. The data URI, URI_FLAG_VIDEO or URI_FLAG_COMMENT,
 * selects the target, and the hkey or comment_id extra supplies the id. These form a POST with no
 * body to /videos/<hkey>/flags.json or /comments/<id>/flags.json. After the signed request runs,
 * the response text is logged and the caller's extras are returned to the ResultReceiver with
 * status 200.
 */
package com.telnelio.ijump.service;

import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.Strings;
import com.google.common.base.Preconditions;
import com.telnelio.ijump.Util;

import java.io.IOException;

import org.apache.http.HttpStatus;

public class FlagService extends NetworkIntentService {

    private static final int
        CODE_FLAG_VIDEO             = 1,
        CODE_FLAG_COMMENT           = 2 ;

    private static final Uri
        URI_BASE = new Uri.Builder().scheme("service")
            .authority("flag").build();
    public static final Uri
        URI_FLAG_VIDEO = Uri.withAppendedPath(URI_BASE, "video/create"),
        URI_FLAG_COMMENT = Uri.withAppendedPath(URI_BASE, "comment/create");

    private static final UriMatcher
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("flag",
                "video/create",
                CODE_FLAG_VIDEO);
        sUriMatcher.addURI("flag",
                "comment/create",
                CODE_FLAG_COMMENT);
    }


    public FlagService() {
        super(FlagService.class.getName());
    }


    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        Uri
            uri = intent.getData();
        HttpRequest
            req = null;
        String
            commentId = null;

        // The video case requires a non-null hkey extra and throws NullPointerException without
        // one. The comment case puts comment_id into the path exactly as it was read.
        switch (sUriMatcher.match(uri)) {
            case CODE_FLAG_VIDEO:
                String
                    hkey = intent.getStringExtra("hkey");
                Preconditions.checkNotNull(hkey);
                GenericUrl
                    url = new GenericUrl(mBaseUrl + "/videos/" + hkey + "/flags.json");
                req = mHttpRequestFactory.buildPostRequest(url, null);
                break;
            case CODE_FLAG_COMMENT:
                commentId = intent.getStringExtra("comment_id");
                url = new GenericUrl(mBaseUrl + "/comments/" + commentId + "/flags.json");
                req = mHttpRequestFactory.buildPostRequest(url, null);
                break;
        }
        Util.sign(req, mSecret, mAccessToken);
        HttpResponse
            resp = req.execute();

        Util.log(resp.parseAsString(), "FlagService resp.parseAsString()");

        if (resultReceiver != null) {
            // The intent's own extras are sent back, so the receiver sees the same hkey or
            // comment_id it passed in.
            Bundle resultData = intent.getExtras();
            if (Strings.isNullOrEmpty(commentId)) resultData.putString("comment_id", commentId);
            resultReceiver.send(HttpStatus.SC_OK, resultData);
        }
    }
}
