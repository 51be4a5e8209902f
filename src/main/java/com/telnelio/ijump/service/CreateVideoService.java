/*
 * Creates a basic video record on the server from the options a Builder collects, then updates
 * local data and starts clip uploads. onHandleIntentImpl posts the options to
 * /videos/create_basic, writes the returned video into the main feed and, when a username is
 * known, the user's own feed, and adds one to the user's owned-video count. When clip paths were
 * given it hands them, with the video's default scene id, to UploadClipService, then returns the
 * video's hkey, title and invite URL. Builder is the entry point: it fills the intent extras that
 * onHandleIntentImpl reads back, and omitted options fall back to defaults there.
 */
package com.telnelio.ijump.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.util.Strings;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.Video;
import com.telnelio.ijump.model.response.BasicVideoResponse;
import com.telnelio.ijump.provider.FeedProvider;
import com.telnelio.ijump.provider.UserProvider;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CreateVideoService extends NetworkIntentService {
    public CreateVideoService() {
        super(CreateVideoService.class.getName());
    }

    /**
     * Recreated for each handled intent; used only for the closing Create Video action.
     */
    private MobileAppTracker mobileAppTracker;

    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        mobileAppTracker = new MobileAppTracker(this, "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");
        mobileAppTracker.setEventReferrer(getPackageName());

        Log.i("TelneLio_Dev",CreateVideoService.class.getSimpleName() + " onHandleIntentImpl");
        // The clip arrays may be null; they are only checked for presence and passed on unchanged.
        String[] clipPaths = intent.getStringArrayExtra("clip_paths");
        int[] clipSources = intent.getIntArrayExtra("clip_sources");
        int[] clipOrientations = intent.getIntArrayExtra("clip_orientations");
        GenericUrl url = new GenericUrl(mBaseUrl + "/videos/create_basic");
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("title", intent.getStringExtra("title"));
        postParams.put("description",
                intent.getStringExtra("description"));
        // The theme id is sent under the name filter_id.
        postParams.put("filter_id",
                intent.getIntExtra("theme_id", 0) + "");
        postParams.put("music_id",
                intent.getIntExtra("music_id", 0) + "");
        // Unset music mode defaults to 2 and music level to 5; other unset ints default to 0.
        postParams.put("music_mode",
                intent.getIntExtra("music_mode", 2) + "");
        postParams.put("music_level",
                intent.getIntExtra("music_level", 5) + "");
        postParams.put("permission_type",
                intent.getIntExtra("permission_type", 0) + "");
        postParams.put("viewability_type",
                intent.getIntExtra("viewability_type", 0) + "");
        // Sent as the text true or false, unlike is_default_title, which is sent as 1 or 0.
        postParams.put("owner_approval_required",
                intent.getBooleanExtra("require_approval", false) + "");
        // Any non-null status extra is sent via its string form; with no extra or a null one the
        // status is "0".
        postParams.put("status",
                intent.hasExtra("status") && intent.getExtras().get("status") != null
                        ? intent.getExtras().get("status") + "" : "0");
        postParams.put("is_default_title",
                (intent.getBooleanExtra("is_default_title", true) ? 1 : 0) + "");
        // The three music fields are sent only when their extras exist, so unset ones are left out
        // of the request.
        if(intent.hasExtra("music_url")) {
            postParams.put("music_url", intent.getStringExtra("music_url"));
        }
        if(intent.hasExtra("music_bucket")) {
            postParams.put("music_bucket", intent.getStringExtra("music_bucket"));
        }
        if (intent.hasExtra("music_title")) {
            postParams.put("music_title", intent.getStringExtra("music_title"));
        }
        HttpRequest req = mHttpRequestFactory.buildPostRequest(url,
                new UrlEncodedContent(postParams));
        Util.sign(req, mSecret, mAccessToken);

        HttpResponse resp = req.execute();
        BasicVideoResponse basicVideoResponse =
                resp.parseAs(BasicVideoResponse.class);

        // A missing data or video in the response throws NullPointerException here, which
        // BaseIntentService reports as -1.
        Video video = basicVideoResponse.data.video;
        String hkey = video.hkey;

        // Separate ContentValues are built for each feed insert.
        ContentValues feedValues = FeedProvider.toContentValues(getApplicationContext(),
                video, false, true);
        Uri feedInsertUri = FeedProvider.URI_FEEDS_FEED;
        getContentResolver().bulkInsert(feedInsertUri, new ContentValues[] { feedValues });
        // Add video to user feed
        if(!Strings.isNullOrEmpty(mAppUsername)) {
            ContentValues ownedValues = FeedProvider.toContentValues(getApplicationContext(),
                    video, false, true);
            Uri ownedInsertUri = FeedProvider.buildUserOwnedFeed(mAppUsername);
            getContentResolver().bulkInsert(ownedInsertUri, new ContentValues[] { ownedValues });
        }
        // Counts the new video against the current user's total_videos_owned.
        UserProvider.incrementCountColumn(this, "total_videos_owned", 1, mAppUserId);

        // Start uploading the clips.
        if (clipPaths != null && clipPaths.length > 0) {
            // Only read when clips exist, so a video without clips does not need a default scene.
            long sceneId = basicVideoResponse.data.video.defaultScene.id;
            // The same receiver is handed to the upload service, and the upload starts before this
            // service sends its own 200 result.
            UploadClipService.startService(getApplicationContext(), clipPaths,
                    clipSources,clipOrientations, 9, hkey, sceneId,
                    resultReceiver);
        }

        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("hkey", hkey);
            resultData.putString("title", video.title);
            // The key contains a space, and callers must read it as invite url.
            resultData.putString("invite url", video.inviteUrl);
            resultReceiver.send(200, resultData);
        }

        mobileAppTracker.trackAction("Create Video");
    }

    /**
     * Each setter stores one extra on the intent and returns this for chaining; all of them must
     * be called before startService.
     */
    public static class Builder {
        private final Context mContext;
        private final Intent mIntent;

        /**
         * Only the title is required; the intent targets CreateVideoService through the
         * application context.
         */
        public Builder(Context ctx, String title) {
            mContext = ctx;
            mIntent = new Intent(ctx.getApplicationContext(), CreateVideoService.class);
            mIntent.putExtra("title", title);
        }

        public Builder themeId(int id) {
            mIntent.putExtra("theme_id", id);
            return this;
        }

        public Builder description(String description) {
            mIntent.putExtra("description", description);
            return this;
        }

        public Builder musicId(int id) {
            mIntent.putExtra("music_id", id);
            return this;
        }

        public Builder musicMode(int mode) {
            mIntent.putExtra("music_mode", mode);
            return this;
        }

        public Builder musicLevel(int level) {
            mIntent.putExtra("music_level", level);
            return this;
        }

        public Builder permissionType(int type) {
            mIntent.putExtra("permission_type", type);
            return this;
        }

        public Builder viewabilityType(int type) {
            mIntent.putExtra("viewability_type", type);
            return this;
        }

        /**
         * This puts a String extra, which onHandleIntentImpl sends as its string value.
         */
        public Builder status(String status) {
            mIntent.putExtra("status", status);
            return this;
        }

        /**
         * true is sent as is_default_title=1 and false as 0; left unset, it counts as true.
         */
        public Builder isDefaultTitle(boolean defaultTitle) {
            mIntent.putExtra("is_default_title", defaultTitle);
            return this;
        }

        public Builder musicTitle(String title) {
            mIntent.putExtra("music_title", title);
            return this;
        }

        public Builder musicUrl(String url) {
            mIntent.putExtra("music_url", url);
            return this;
        }

        public Builder musicBucket(String bucket) {
            mIntent.putExtra("music_bucket", bucket);
            return this;
        }

        /**
         * Clips are uploaded only when this array is non-null and non-empty.
         */
        public Builder clipPaths(String[] clipPaths) {
            mIntent.putExtra("clip_paths", clipPaths);
            return this;
        }

        public Builder clipSources(int[] clipSources){
            mIntent.putExtra("clip_sources", clipSources);
            return this;
        }

        public Builder clipOrientations(int[] clipOrientations){
            mIntent.putExtra("clip_orientations", clipOrientations);
            return this;
        }

        /**
         * Receives both this service's result and whatever the clip upload sends to it.
         */
        public Builder resultReceiver(ResultReceiver receiver) {
            mIntent.putExtra("result_receiver", receiver);
            return this;
        }

        /**
         * Starts the service with the extras set so far.
         */
        public void startService() {
            mContext.startService(mIntent);
        }

        public Builder requireApproval(boolean requireApproval) {
            mIntent.putExtra("require_approval", requireApproval);
            return this;
        }
    }
}
