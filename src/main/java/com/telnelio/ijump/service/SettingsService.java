/*
 * Runs in the background to push a user's profile settings, sharing flags, avatar image and
 * push-registration id to the remote API, and reports each outcome through a ResultReceiver.
 * onHandleIntentImpl reads the integer "action" extra and hands the intent to one handler. Each
 * handler that talks to the server builds a request on mBaseUrl, signs it with Util.sign using
 * mSecret and mAccessToken from NetworkIntentService, executes it and parses the JSON reply. The
 * local user table is written only after a reply with no error, and each write runs inside a
 * transaction.
 */
package com.telnelio.ijump.service;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.http.MultipartFormDataContent;
import com.google.api.client.http.UrlEncodedContent;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.model.response.TelneLioBaseResponse;
import com.telnelio.ijump.model.response.UserResponse;
import com.telnelio.ijump.provider.DbHelper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SettingsService extends NetworkIntentService {
    
    public static final String RESULT_DATA_UPDATE_SETTINGS = "dataUpdateSettings";

    public static final int ACTION_UPLOAD_IMAGE = 2005;

    public static final int ACTION_UPLOAD_IMAGE_FAILED = 2006;
    
    public static final int ACTION_SAVE_FB_ONCREATE_SETTINGS = 2008;

    public static final int ACTION_RESET_PASSWORD = 2009;
    
    protected static final String TABLE_USER = "user";

    public static final int ACTION_SAVE_SETTINGS = 2004;

    private static final Uri URI_BASE = new Uri.Builder().scheme("service").authority("settings").build();

    public static final Uri URI_UPDATE_SETTINGS = Uri.withAppendedPath(URI_BASE, "user/settings");

    public static final int ACTION_SEND_GCM_REG_ID = 2100;

    public SettingsService() {
        super(SettingsService.class.getName());
    }

    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver receiver) throws HttpResponseException, IOException {
        // A missing "action" extra yields 1, which matches no case and falls to the default
        // branch, so the intent fails with UnsupportedOperationException.
        final int action = intent.getIntExtra("action", 1);
        switch (action) {
            case ACTION_SAVE_FB_ONCREATE_SETTINGS:
                // The flag defaults to true when the extra is absent, so an intent without it
                // turns the create-sharing option on.
                saveFbOnCreateSettings(intent, receiver, intent.getBooleanExtra("autoshare_on_create_video", true));
                break;
            case ACTION_SAVE_SETTINGS:
                saveSettings(intent, receiver);
                break;
            case ACTION_UPLOAD_IMAGE:
                uploadImage(intent, receiver);
                break;
            case ACTION_UPLOAD_IMAGE_FAILED:
                // No request is made here; the failure code 1004 is only relayed to the receiver
                // with an empty bundle.
                receiver.send(1004, new Bundle());
                break;
            case ACTION_SEND_GCM_REG_ID:
                sendGCMRegId(intent, receiver);
                break;
            default:
                throw new UnsupportedOperationException("Action not supported.");
        }
    }

    /**
     * Sends the full profile as a form-encoded PUT, and on success copies the name, tagline and
     * website into the local user row. Reply codes are 200 with the original extras, or 1005 with
     * a "code" and "message" pair.
     */
    private void saveSettings(Intent intent, ResultReceiver receiver) {
        int resultCode;
        Bundle resultData;

        String userJson = intent.getStringExtra("user");
        String stoken = intent.getStringExtra("user_id");
        // The "user" extra must hold User JSON; any field missing from it stays null and is sent
        // as such.
        User user = Util.gson.fromJson(userJson, User.class);
        
        Map<String,String> putParams = new HashMap<String, String>();
        GenericUrl url = new GenericUrl( mBaseUrl + "/users/settings.json");

        putParams.put("user[first_name]", user.firstName);
        putParams.put("user[last_name]", user.lastName);
        putParams.put("user[email]", user.email);
        putParams.put("user[tagline]", user.tagline);
        putParams.put("user[website]", user.website);
        // Booleans go to the server as "1" or "0"; the same encoding is used for each opt_og flag
        // below.
        putParams.put("user[top_pick_enabled]", user.topPickEnabled ? "1" : "0");
        putParams.put("user[opt_og_watch]", user.optOgWatch? "1" : "0");
        putParams.put("user[opt_og_follow]", user.optOgFollow? "1" : "0");
        putParams.put("user[opt_og_like]", user.optOgLike? "1" : "0");
        putParams.put("user[opt_og_comment]", user.optOgComment? "1" : "0");
        putParams.put("user[opt_og_record]", user.optOgRecord? "1" : "0");
        putParams.put("user[opt_og_create]", user.optOgCreate? "1" : "0");

        UrlEncodedContent content = new UrlEncodedContent(putParams);

        HttpResponse resp;


        try {
            HttpRequest req = mHttpRequestFactory.buildPutRequest(url, content);
            Util.sign(req, mSecret, mAccessToken);
            resp = req.execute();
            final TelneLioBaseResponse baseResponse = resp.parseAs(TelneLioBaseResponse.class);

            if (baseResponse.error == null) {
                final ContentValues values = new ContentValues();
                values.put("first_name", user.firstName);
                values.put("last_name", user.lastName);
                // Built from the two parts joined by one space, so "Ana" and "Lee" are stored as
                // "Ana Lee".
                values.put("full_name", user.firstName + " " + user.lastName);
                values.put("tagline", user.tagline);
                values.put("website", user.website);
                final DbHelper mDbHelper = DbHelper.getHelper(getBaseContext());
                final SQLiteDatabase db = mDbHelper.getWritableDatabase();

                db.beginTransaction();
                try {
                    // The row is matched on _id against the "user_id" extra; if no row matches,
                    // nothing changes and the result is still 200.
                    db.update(TABLE_USER, values, "_id = ?", new String[] { String.valueOf(stoken) });
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                resultCode = 200;
                // Success hands back the caller's own extras, so the receiver gets the same user
                // JSON and id it sent.
                resultData = intent.getExtras();
            } else {
               resultCode = 1005;
               resultData = new Bundle();
               // A reply that parses but carries an error passes the server's code and message
               // through unchanged.
               resultData.putInt("code", baseResponse.error.code);
               resultData.putString("message", baseResponse.error.message);
            }
        } catch (IOException e) {
            // IOException covers network and parse failures; HttpResponseException is a subclass,
            // so a non-success HTTP status also lands here, reported with code -1 and a localized
            // message.
            resultCode = 1005;
            resultData = new Bundle();
            resultData.putInt("code", -1);
            resultData.putString("message", getResources().getString(R.string.oops_try_again));
        }
        if (receiver != null)
            receiver.send(resultCode, resultData);
    }

    /**
     * Updates only the opt_og_create flag on the server, with the same result codes and bundles as
     * saveSettings, but writes nothing to the local database.
     */
    private void saveFbOnCreateSettings(Intent intent, ResultReceiver receiver, boolean on) {
        int resultCode;
        Bundle resultData;

        String userJson = intent.getStringExtra("user");
        String stoken = intent.getStringExtra("user_id");
        User user = Util.gson.fromJson(userJson, User.class);

        Map<String,String> putParams = new HashMap<String, String>();
        GenericUrl url = new GenericUrl( mBaseUrl + "/users/settings.json");
        putParams.put("user[opt_og_create]", on? "1" : "0");

        UrlEncodedContent content = new UrlEncodedContent(putParams);

        HttpResponse resp;

        try {
            HttpRequest req = mHttpRequestFactory.buildPutRequest(url, content);
            Util.sign(req, mSecret, mAccessToken);
            resp = req.execute();
            final TelneLioBaseResponse baseResponse = resp.parseAs(TelneLioBaseResponse.class);

            if (baseResponse.error == null) {
                resultCode = 200;
                resultData = intent.getExtras();
            } else {
                resultCode = 1005;
                resultData = new Bundle();
                resultData.putInt("code", baseResponse.error.code);
                resultData.putString("message", baseResponse.error.message);
            }
        } catch (IOException e) {
            resultCode = 1005;
            resultData = new Bundle();
            resultData.putInt("code", -1);
            resultData.putString("message", getResources().getString(R.string.oops_try_again));
        }
        if (receiver != null)
            receiver.send(resultCode, resultData);
    }

    /**
     * Uploads the avatar as multipart form data to a path built from the "username" extra, then
     * stores the returned medium and small picture URLs locally. It answers 1002 with both URLs,
     * or 1003 with an empty bundle.
     */
    private void uploadImage(Intent intent, ResultReceiver receiver) {
        int resultCode;

        String username = intent.getStringExtra("username");
        byte[] bdata = intent.getByteArrayExtra("output");
        String userId = intent.getStringExtra("user_id");

        GenericUrl url = new GenericUrl( mBaseUrl + "/" + username + "/settings.json");
        MultipartFormDataContent content = new MultipartFormDataContent();
            // The PNG bytes from the "output" extra go in the user[avatar] field. The file name
            // takes the current time in milliseconds, so each upload gets a new name.
            content.addPart(new MultipartContent.Part
                (new ByteArrayContent("image/png", bdata)),
                "user[avatar]", String.format("file_%d.png", new Date().getTime()));

        Bundle bundle = new Bundle();

        try {
            HttpRequest req = mHttpRequestFactory.buildPutRequest(url, content);
            Util.sign(req, mSecret, mAccessToken);
            HttpResponse resp = req.execute();
            final com.telnelio.ijump.model.response.UserResponse userResponse =
                resp.parseAs(com.telnelio.ijump.model.response.UserResponse.class);
            // All three levels are checked because a reply with no error could still omit the data
            // or the user object.
            if (userResponse.error == null && userResponse.data != null && userResponse.data.user != null) {
                final ContentValues values = new ContentValues();
                final String mediumPic = userResponse.data.user.profilePicMedium;
                final String smallPic = userResponse.data.user.profilePicSmall;
                values.put("profile_pic_medium", mediumPic);
                values.put("profile_pic_small", smallPic);

                final SQLiteDatabase mDb = DbHelper.getHelper(getBaseContext()).getWritableDatabase();
                mDb.beginTransaction();
                try {
                    // The local row is keyed by the "user_id" extra, not by the username used in
                    // the URL.
                    mDb.update(TABLE_USER, values, "_id = ?", new String[] { String.valueOf(userId) });
                    mDb.setTransactionSuccessful();
                } finally {
                    mDb.endTransaction();
                }
                resultCode = 1002;
                bundle.putString("profile_pic_medium", mediumPic);
                bundle.putString("profile_pic_small", smallPic);
            } else {
                resultCode = 1003;
            }
        } catch (IOException e) {
            // Any IO or HTTP failure gives the same 1003 as an error reply, with no detail in the
            // bundle.
            resultCode = 1003;
        }

        if (receiver != null)
            receiver.send(resultCode, bundle);

    }

    /**
     * Registers the push id with the server through a GET with query parameters, and records
     * success in mDatastore. A null or empty "reg_id" skips the request entirely.
     */
    private void sendGCMRegId(Intent intent, ResultReceiver receiver) {
        final String regId = intent.getStringExtra("reg_id");
        if (regId != null && regId.isEmpty() == false) {
            try {
                GenericUrl url = new GenericUrl(mBaseUrl + "/users/update_apns.json");
                url.put("udid", mDeviceId);
                url.put("device_token", regId);
                url.put("service_type", "1");
                HttpRequest req = mHttpRequestFactory.buildGetRequest(url);
                Util.sign(req, mSecret, mAccessToken);
                HttpResponse resp = req.execute();
                final TelneLioBaseResponse baseResponse = resp.parseAs(TelneLioBaseResponse.class);
                if (baseResponse.error == null) {
                    // The flag is set only when the server reports no error, so a failed attempt
                    // leaves it unchanged.
                    mDatastore.put("gcm_server_sent", true);
                }
            } catch (IOException e) {
                // Failures are only logged, not reported to the caller.
                e.printStackTrace();
            }
        }
        // The receiver always gets 200, whether the request was skipped, failed or succeeded;
        // callers must read gcm_server_sent to learn the outcome.
        if (receiver != null)
            receiver.send(200, new Bundle());
    }
}
