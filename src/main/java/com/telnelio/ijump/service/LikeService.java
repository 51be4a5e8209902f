/*
 * Sends a like or unlike to the API and keeps local counts and video cards in step with it.
 * onHandleIntentImpl runs on the IntentService worker thread, using the base URL, request factory,
 * secret, token and app user id that NetworkIntentService loads in onCreate. It matches the
 * intent's data URI to a like or an unlike, builds and signs the request, turns an error body into
 * ErrorResponseException, then adjusts the user's TOTAL_LIKES and reports the hkey. The static
 * updateVideoLikeInCache rebuilds the video row's likers list, likers text and links from the
 * cached JSON, and calls setLikersString and findUser for the names.
 */
package com.telnelio.ijump.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.LinkedText;
import com.telnelio.ijump.model.UserCompact;
import com.telnelio.ijump.model.response.LikeResponse;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.provider.VideoProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Likes or unlikes a video (POST /videos/{hkey}/likes, DELETE /videos/{hkey}/likes/0), chosen by
 * the intent's data URI, with the hkey extra. The card is updated beforehand by the caller through
 * updateVideoLikeInCache; on success the app user's like count is updated here.
 */
public class LikeService extends NetworkIntentService {

    /**
     * Codes that sUriMatcher returns for the two supported URIs; any other URI gives
     * UriMatcher.NO_MATCH.
     */
    private static final int
        CODE_LIKE_VIDEO             = 1,
        CODE_UNLIKE_VIDEO           = 2 ;

    private static final Uri
        URI_BASE = new Uri.Builder().scheme("service")
            .authority("like").build();
    public static final Uri
        URI_LIKE_VIDEO = Uri.withAppendedPath(URI_BASE, "video/create"),
        URI_UNLIKE_VIDEO = Uri.withAppendedPath(URI_BASE, "video/delete");

    private static final UriMatcher
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Authority and paths must stay identical to URI_BASE and the two appended paths above, or
        // every intent falls through to the default case.
        sUriMatcher.addURI("like", "video/create", CODE_LIKE_VIDEO);
        sUriMatcher.addURI("like", "video/delete", CODE_UNLIKE_VIDEO);
    }

    /**
     * From this many likes on, a card shows the count instead of the likers' names.
     */
    private static final int SEE_ALL_LIKES = 5;

    public LikeService() {
        super(LikeService.class.getName());
    }

    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        boolean like;
        switch (sUriMatcher.match(intent.getData())) {
            case CODE_LIKE_VIDEO:
                like = true;
                break;
            case CODE_UNLIKE_VIDEO:
                like = false;
                break;
            default:
                // A null or unknown data URI matches nothing and stops the intent here, before any
                // request is made.
                throw new UnsupportedOperationException("Uri " + intent.getData() + " is not supported.");
        }
        String hkey = intent.getStringExtra("hkey");
        // A missing hkey extra throws NullPointerException here, so no unsigned or malformed URL
        // is ever built.
        Preconditions.checkNotNull(hkey);

        // For hkey "abc", a like posts to base + "/videos/abc/likes" and an unlike deletes base +
        // "/videos/abc/likes/0".
        GenericUrl url = new GenericUrl(mBaseUrl + "/videos/" + hkey + "/likes" + (like ? "" : "/0"));
        HttpRequest req = like ? mHttpRequestFactory.buildPostRequest(url, null)
                : mHttpRequestFactory.buildDeleteRequest(url);
        // Signing must happen after the request is built and before execute, so the headers it
        // sets go out with the call.
        Util.sign(req, mSecret, mAccessToken);
        // A non-2xx status throws HttpResponseException from execute, so the check below only
        // covers errors the server puts in a 2xx body.
        HttpResponse resp = req.execute();
        LikeResponse likeResponse = resp.parseAs(LikeResponse.class);
        if (likeResponse != null && likeResponse.error != null) {
            throw new ErrorResponseException(resp, likeResponse.error);
        }

        // The count only changes for a positive user id; a like adds 1 and an unlike subtracts 1
        // from the cached user row.
        if (mAppUserId > 0) {
            UserProvider.incrementCountColumn(this, UserProvider.Column.TOTAL_LIKES, like ? 1 : -1, mAppUserId);
        }
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("hkey", hkey);
            // The receiver gets 200 with the hkey so the caller can tell which card the result
            // belongs to.
            resultReceiver.send(200, resultData);
        }
    }

    /**
     * Shows a like or unlike on the cached video at once: its liked flag, like count, latest
     * likers (the user is put first, or removed) and the likers text with its links.
     */
    public static void updateVideoLikeInCache(String hkey, long userId, String username,
            boolean liked, int totalLikes, Context context) {
        Gson gson = new Gson();
        ContentResolver cr = context.getContentResolver();
        Uri videoUri = VideoProvider.buildVideoUri(hkey);

        UserCompact[] likers = null;
        Cursor c = cr.query(videoUri, new String[] { VideoProvider.Column.LATEST_LIKERS_JSON },
                null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // Gson returns null for a null JSON string, so a row with no likers JSON leaves
                // likers null.
                likers = gson.fromJson(c.getString(0), UserCompact[].class);
            }
            c.close();
        }
        ArrayList<UserCompact> list = new ArrayList<UserCompact>();
        if (likers != null) {
            for (UserCompact liker : likers) {
                // Dropping this user's earlier entry keeps a repeated like from listing them twice
                // and makes an unlike remove them.
                if (liker != null && liker.id != userId) {
                    list.add(liker);
                }
            }
        }
        if (liked) {
            // The app user goes first so their name leads the likers text.
            list.add(0, findUser(cr, userId, username));
        }
        UserCompact[] latestLikers = list.toArray(new UserCompact[list.size()]);

        ArrayList<LinkedText> links = new ArrayList<LinkedText>();
        String likerStr;
        // For example, 4 likes show names, while 5 likes give the text "5 likes" with one link
        // spanning it, start 0 and end 7.
        if (totalLikes < SEE_ALL_LIKES) {
            likerStr = setLikersString(context, latestLikers, links);
        } else {
            likerStr = totalLikes + " likes";
            LinkedText linkedText = new LinkedText();
            linkedText.start = 0;
            linkedText.end = likerStr.length();
            linkedText.hkey = hkey;
            linkedText.type = LinkedText.TYPE_MORE_THAN_5_LIKERS;
            links.add(linkedText);
        }

        ContentValues values = new ContentValues();
        values.put(VideoProvider.Column.LIKED, liked);
        values.put(VideoProvider.Column.TOTAL_LIKES, totalLikes);
        values.put(VideoProvider.Column.LATEST_LIKERS_JSON, gson.toJson(latestLikers));
        values.put(VideoProvider.Column.LIKERS, likerStr);
        values.put(VideoProvider.Column.LIKERSLINK, gson.toJson(links.toArray(new LinkedText[links.size()])));
        // No selection is passed; the hkey in videoUri picks the row to update.
        cr.update(videoUri, values, null, null);
    }

    /**
     * Builds "Ann Lee likes this" or "Ann Lee, Bob Ray like this", adding a user link per name to
     * links. No likers give an empty text, which hides the card's likes row.
     */
    public static String setLikersString(Context context, UserCompact[] latestLikers,
            ArrayList<LinkedText> links) {
        StringBuilder text = new StringBuilder();
        int count = 0;
        if (latestLikers != null) {
            for (UserCompact liker : latestLikers) {
                if (liker == null) {
                    continue;
                }
                // A copy is made when the full name is missing, so the caller's liker objects are
                // not modified.
                UserCompact shown = liker;
                if (Strings.isNullOrEmpty(liker.fullName)) {
                    shown = new UserCompact();
                    shown.id = liker.id;
                    shown.username = liker.username;
                    // A null username becomes an empty name rather than the text "null".
                    shown.fullName = Strings.nullToEmpty(liker.username);
                }
                if (count > 0) {
                    text.append(", ");
                }
                // Each link is anchored at the text length before the name is appended; for "Ann
                // Lee" then "Bob" the second link starts at 9.
                Collections.addAll(links, LinkedText.createUsing(shown, text.length()));
                text.append(shown.fullName);
                count++;
            }
        }
        // count includes only non-null likers, so an array of nulls also gives an empty text.
        if (count == 0) {
            return "";
        }
        // One liker gives "likes this"; two or more give "like this".
        return text.append(count == 1 ? " likes this" : " like this").toString();
    }

    /**
     * The app user as a liker, with the name and picture of the cached user row when there is one.
     */
    private static UserCompact findUser(ContentResolver cr, long userId, String username) {
        UserCompact user = new UserCompact();
        user.id = userId;
        user.username = username;
        // A negative id skips the lookup, so only the id and username are set and the name falls
        // back to the username.
        if (userId < 0) {
            return user;
        }
        // When no cached row exists, fullName and the picture stay null.
        Cursor c = cr.query(UserProvider.buildUserUri(userId), new String[] {
                UserProvider.Column.FULL_NAME, UserProvider.Column.PROFILE_PIC_SMALL }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                user.fullName = c.getString(0);
                user.profilePicSmall = c.getString(1);
            }
            c.close();
        }
        return user;
    }
}
