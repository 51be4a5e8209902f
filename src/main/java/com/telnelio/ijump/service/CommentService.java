/*
 * Performs comment operations on a video (list, create, like or unlike, delete) as signed HTTP
 * calls on the service's worker thread. Callers use the static helpers, which put the operation's
 * URI in the intent data and its arguments in extras; onHandleIntentImpl maps that URI through
 * sUriMatcher to one handler. Each handler calls the server, checks the parsed response and sends
 * 200 with the result to the receiver, while any exception goes to BaseIntentService, which
 * reports it with an error code. Only comment creation also rewrites the local comment cache and
 * records a tracking action.
 */
package com.telnelio.ijump.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.UrlEncodedContent;
import com.google.common.base.Preconditions;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.response.CommentResponse;
import com.telnelio.ijump.model.response.LikeResponse;
import com.telnelio.ijump.provider.CommentProvider;
import com.telnelio.ijump.provider.VideoProvider;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommentService extends NetworkIntentService {

    /**
     * Never resolved to a content provider; these URIs only tag intents so the matcher can pick an
     * operation.
     */
    private static final Uri URI_BASE = new Uri.Builder()
            .scheme("service")
            .authority("comment")
            .build();

    public static final Uri URI_VIDEO_COMMENT_CREATE =
            Uri.withAppendedPath(URI_BASE, "video/create");
    public static final Uri URI_VIDEO_COMMENT_LIST =
            Uri.withAppendedPath(URI_BASE,"video/list");
    public static final Uri URI_VIDEO_COMMENT_LIKE =
            Uri.withAppendedPath(URI_BASE, "comment/like");
    public static final Uri URI_VIDEO_COMMENT_DELETE =
            Uri.withAppendedPath(URI_BASE, "comment/delete");

    /**
     * Arbitrary distinct codes used only by sUriMatcher and the switch below; 4007 is not
     * assigned.
     */
    private static final int CODE_VIDEO_COMMENT_CREATE = 4004;
    private static final int CODE_VIDEO_COMMENT_LIST = 4005;
    private static final int CODE_VIDEO_COMMENT_LIKE = 4006;
    private static final int CODE_VIDEO_COMMENT_DELETE = 4008;

    /**
     * UriMatcher matches on authority and path, so each constant built from URI_BASE resolves to
     * the code registered for its path here.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("comment", "video/create",
                CODE_VIDEO_COMMENT_CREATE);
        sUriMatcher.addURI("comment", "video/list",
                CODE_VIDEO_COMMENT_LIST);
        sUriMatcher.addURI("comment", "comment/like",
                CODE_VIDEO_COMMENT_LIKE);
        sUriMatcher.addURI("comment", "comment/delete",
                CODE_VIDEO_COMMENT_DELETE);
    }

    public CommentService() {
        super(CommentService.class.getName());
    }

    /**
     * Each helper starts the service with the application context, so the caller's context is not
     * kept alive by the intent; results arrive later on resultReceiver.
     */
    public static final void fetchCommentList(Context context, final String hkey,
                                              final String pagingKey,
                                              final ResultReceiver resultReceiver) {
        Intent intent = new Intent(context.getApplicationContext(), CommentService.class);
        intent.setData(URI_VIDEO_COMMENT_LIST);
        intent.putExtra("hkey", hkey);
        // A null or empty paging key requests the list without a paging_key parameter.
        intent.putExtra("paging_key", pagingKey);
        intent.putExtra("result_receiver", resultReceiver);
        context.startService(intent);
    }

    public static final void createComment(Context context, final String hkey,
                                           final String message,
                                           final ResultReceiver resultReceiver) {
        Intent intent = new Intent(context.getApplicationContext(), CommentService.class);
        intent.setData(URI_VIDEO_COMMENT_CREATE);
        intent.putExtra("hkey", hkey);
        intent.putExtra("message", message);
        intent.putExtra("result_receiver", resultReceiver);
        context.startService(intent);
    }

    /**
     * The position is returned unchanged as an int in the result so the caller can locate the
     * deleted row.
     */
    public static final void deleteComment(Context context, final String hkey,
                                           final long commentId, final int position,
                                           final ServiceResultReceiver resultReceiver) {
        Intent intent = new Intent(context.getApplicationContext(), CommentService.class);
        intent.setData(URI_VIDEO_COMMENT_DELETE);
        intent.putExtra("comment_id", commentId);
        intent.putExtra("position", position);
        intent.putExtra("hkey", hkey);
        intent.putExtra("result_receiver", resultReceiver);
        context.startService(intent);
    }

    /**
     * create true likes the comment and false removes the like; position is a String here and
     * comes back as a String in the result.
     */
    public static final void likeComment(Context context, final long commentId,
                                         final String position, final boolean create,
                                         final ResultReceiver resultReceiver) {
        Intent intent = new Intent(context.getApplicationContext(), CommentService.class);
        intent.setData(URI_VIDEO_COMMENT_LIKE);
        intent.putExtra("comment_id", commentId);
        intent.putExtra("comment_like", create);
        intent.putExtra("position", position);
        intent.putExtra("result_receiver", resultReceiver);
        context.startService(intent);
    }
    /**
     * Set on every handled intent before dispatch; only videoCommentCreate reads it.
     */
    private MobileAppTracker mobileAppTracker;

    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        // A new tracker is made for each intent, with the package name as the event referrer.
        mobileAppTracker = new MobileAppTracker(this, "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");
        mobileAppTracker.setEventReferrer(getPackageName());

        Uri uri = intent.getData();
        Util.log("sUriMatcher.match(uri) " + sUriMatcher.match(uri));

        switch (sUriMatcher.match(uri)) {
            case CODE_VIDEO_COMMENT_CREATE:
                videoCommentCreate(getApplicationContext(), intent, resultReceiver);
                break;

            case CODE_VIDEO_COMMENT_LIST:
                getCommentList(intent, resultReceiver);
                break;

            case CODE_VIDEO_COMMENT_LIKE:
                videoCommentLike(intent, resultReceiver);
                break;

            case CODE_VIDEO_COMMENT_DELETE:
                videoCommentDelete(intent, resultReceiver);
                break;

            // An unknown URI does nothing, and the receiver is never called.
            default:
                break;
        }
    }

    /**
     * Fetches one page of comments for the video hkey and returns the whole response as JSON plus
     * the next paging key.
     */
    protected void getCommentList(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        String hkey = intent.getStringExtra("hkey");
        String pagingKey = intent.getStringExtra("paging_key");

        GenericUrl url = new GenericUrl(mBaseUrl + "/videos/" + hkey + "/comments");
        if (!TextUtils.isEmpty(pagingKey)) {
            url.put("paging_key", pagingKey);
        }
        HttpRequest req = mHttpRequestFactory.buildGetRequest(url);
        Util.sign(req, mSecret, mAccessToken);

        HttpResponse resp = req.execute();
        CommentResponse commentResponse = resp.parseAs(CommentResponse.class);
        // A null response or data throws NullPointerException, which the base class reports to the
        // receiver as -1.
        Preconditions.checkNotNull(commentResponse);
        Preconditions.checkNotNull(commentResponse.data);
        // With a null or empty comment list the caller gets "{}" rather than the serialized
        // response.
        String commentJson = "{}";
        if (commentResponse.data.comments != null && !commentResponse.data.comments.isEmpty()) {
            commentJson = Util.gson.toJson(commentResponse);
        }
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            // May be null when the response has no paging key.
            resultData.putString("paging_key", commentResponse.data.pagingKey);
            resultData.putString("comment_json", commentJson);
            resultReceiver.send(200, resultData);
        }

    }

    /**
     * Posts a comment for the video hkey, then puts it at the front of the cached list for that
     * video and saves any video record the response includes.
     */
    protected void videoCommentCreate(Context context, Intent intent,
                                      ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        String hkey = intent.getStringExtra("hkey");
        String message = intent.getStringExtra("message");

        GenericUrl url = new GenericUrl(mBaseUrl + "/videos/" + hkey + "/comments");
        Map<String, String> data = new HashMap<String, String>();
        // Sent as a form-encoded body with the single field message.
        data.put("message", message);

        UrlEncodedContent content = new UrlEncodedContent(data);

        HttpRequest req = mHttpRequestFactory.buildPostRequest(url, content);
        Util.sign(req, mSecret, mAccessToken);

        HttpResponse resp = req.execute();
        CommentResponse commentResponse = resp.parseAs(CommentResponse.class);
        Preconditions.checkNotNull(commentResponse);
        Preconditions.checkNotNull(commentResponse.data);
        Preconditions.checkNotNull(commentResponse.data.comment);

        // Rewrite the cached comments with the new one first
        Uri contentUri = CommentProvider.buildVideoCommentsUri(hkey);
        // The new comment is added before the cached rows, so it ends up first in the rewritten
        // list.
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        valuesList.add(CommentProvider.toContentValues(hkey, commentResponse.data.comment,
                mBaseUrl));
        // Rows must be read before the delete below removes them; with cached A and B at positions
        // 0 and 1 the list becomes new, A, B.
        Cursor existing = getContentResolver().query(contentUri, null, null, null,
                "position ASC");
        if (existing != null) {
            if (existing.moveToFirst()) {
                do {
                    valuesList.add(CommentProvider.toContentValues(existing));
                } while (existing.moveToNext());
            }
            existing.close();
        }
        // Delete then bulk insert replaces the whole cached list for this video in one pass.
        getContentResolver().delete(contentUri, null, null);
        getContentResolver().bulkInsert(contentUri, valuesList.toArray(
                new ContentValues[valuesList.size()]));
        // The returned video, if any, is written to the video table.
        if (commentResponse.data.video != null) {
            ContentValues values = VideoProvider.toContentValues(context,
                    commentResponse.data.video);
            getContentResolver().insert(VideoProvider.URI_VIDEOS, values);
        }
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("comment_json", Util.gson.toJson(commentResponse));
            resultReceiver.send(200, resultData);
        }

        // Runs after the receiver has been sent the result.
        mobileAppTracker.trackAction("Comment Video");
    }

    protected void videoCommentLike(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        // A missing comment_like extra counts as a like, and a missing comment_id becomes 0.
        boolean like = intent.getBooleanExtra("comment_like", true);
        long commentId = intent.getLongExtra("comment_id", 0L);
        String position = intent.getStringExtra("position");
        // For comment 42 a like is POST /comments/42/likes with an empty form body, and an unlike
        // is DELETE /comments/42/likes/0.
        GenericUrl url = new GenericUrl(mBaseUrl + "/comments/" + commentId + "/likes"
                + (like ? "" : "/0"));
        Map<String, String> data = new HashMap<String, String>();

        UrlEncodedContent content = new UrlEncodedContent(data);

        HttpRequest req;
        if (like) {
            req = mHttpRequestFactory.buildPostRequest(url, content);
        } else {
            req = mHttpRequestFactory.buildDeleteRequest(url);
        }
        Util.sign(req, mSecret, mAccessToken);

        HttpResponse resp = req.execute();
        LikeResponse likeResponse = resp.parseAs(LikeResponse.class);
        Preconditions.checkNotNull(likeResponse);
        Preconditions.checkNotNull(likeResponse.data);
        // totalLikes must be present, since it is read as an int for the result.
        Preconditions.checkNotNull(likeResponse.data.totalLikes);
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putInt("total_likes", likeResponse.data.totalLikes);
            resultData.putString("position", position);
            resultReceiver.send(200, resultData);
        }
    }

    /**
     * Deletes comment commentId from the video hkey with a DELETE request; the local comment cache
     * is not changed here.
     */
    protected void videoCommentDelete(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        String hkey = intent.getStringExtra("hkey");
        long commentId = intent.getLongExtra("comment_id", 0L);
        int position = intent.getIntExtra("position", 0);
        // For video abc and comment 7 the URL is /videos/abc/comments/7.
        GenericUrl url = new GenericUrl(mBaseUrl + "/videos/" + hkey + "/comments/"
                + commentId);
        Map<String, String> data = new HashMap<String, String>();

        UrlEncodedContent content = new UrlEncodedContent(data);

        HttpRequest req = mHttpRequestFactory.buildDeleteRequest(url);
        Util.sign(req, mSecret, mAccessToken);

        HttpResponse resp = req.execute();
        // The reply is parsed with the like response type, and its totalLikes is required as with
        // likes.
        LikeResponse likeResponse = resp.parseAs(LikeResponse.class);
        Preconditions.checkNotNull(likeResponse);
        Preconditions.checkNotNull(likeResponse.data);
        Preconditions.checkNotNull(likeResponse.data.totalLikes);
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putInt("total_likes", likeResponse.data.totalLikes);
            resultData.putInt("position", position);
            resultReceiver.send(200, resultData);
        }
    }
}
