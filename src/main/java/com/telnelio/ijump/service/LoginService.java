package com.telnelio.ijump.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.util.Key;
import com.google.common.base.Preconditions;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.model.response.TelneLioBaseResponse;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.TumblrUtil;
import com.telnelio.ijump.widget.TwitterUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs the app user in and out: email sign-in, registration, Facebook connect, sign-out, and the
 * password reset mail. A successful sign-in, registration or Facebook connect stores the session
 * (secret, access_token) and the user (user_id, username, fb_uid) in the datastore, where the
 * other services read them; sign-out removes them. An error the server puts in a 200 body is
 * thrown as ErrorResponseException, which BaseIntentService reports as 500 with error_message.
 */
public class LoginService extends NetworkIntentService {

    /**
     * Values of the "action" extra. Any other value falls to the Facebook branch, which requires
     * fb_access_token.
     */
    public static final int ACTION_LOGIN = 4001;
    public static final int ACTION_REGISTER = 4002;
    public static final int ACTION_SIGNOUT = 4003;
    public static final int ACTION_FORGET_PASSWORD = 4004;

    /** Sent after sign-out, with an empty bundle. */
    public static final int RESULT_SIGNED_OUT = 5000;
    /** Sent after a password reset request, with the server's raw JSON reply under "message". */
    public static final int RESULT_PASSWORD_RESET = 1;

    private static final String PATH_SIGN_IN = "/users/sign_in.json";
    private static final String PATH_SIGN_UP = "/users/sign_up.json";
    private static final String PATH_SIGN_OUT = "/users/sign_out.json";
    private static final String PATH_PASSWORD = "/users/password.json";
    private static final String PATH_FACEBOOK_CONNECT = "/users/facebook_connect.json";

    /**
     * Reply to sign-in, sign-up and Facebook connect: the user and the session's secret and token.
     * connect is "dupe" when the Facebook account belongs to another user.
     */
    public static class LoginResponse extends TelneLioBaseResponse {
        private static final long serialVersionUID = 4305829146510735042L;

        @Key
        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = -2954381760243512978L;

            @Key
            public User user;
            @Key
            public String secret;
            @Key("access_token")
            public String accessToken;
            @Key
            public String connect;
        }
    }

    public LoginService() {
        super(LoginService.class.getName());
    }

    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        Bundle resultData = new Bundle();
        // Sent by every branch that does not throw, unless the branch sets its own code.
        int resultCode = 200;
        switch (intent.getIntExtra("action", 0)) {
            case ACTION_LOGIN: {
                Map<String, String> form = new HashMap<String, String>();
                form.put("email", intent.getStringExtra("email"));
                form.put("password", intent.getStringExtra("password"));
                // Unsigned, since there is no session before signing in.
                storeSession(post(PATH_SIGN_IN, form, false), resultData);
                break;
            }
            case ACTION_REGISTER: {
                Map<String, String> form = new HashMap<String, String>();
                form.put("first_name", intent.getStringExtra("first_name"));
                form.put("last_name", intent.getStringExtra("last_name"));
                form.put("email", intent.getStringExtra("email"));
                form.put("password", intent.getStringExtra("password"));
                form.put("phone", intent.getStringExtra("phone"));
                storeSession(post(PATH_SIGN_UP, form, false), resultData);
                break;
            }
            case ACTION_SIGNOUT:
                signout();
                resultCode = RESULT_SIGNED_OUT;
                break;
            case ACTION_FORGET_PASSWORD: {
                Map<String, String> form = new HashMap<String, String>();
                form.put("email", intent.getStringExtra("email"));
                // Neither signed nor checked for an error. The raw body goes back to the caller
                // whatever it holds.
                HttpRequest req = mHttpRequestFactory.buildPostRequest(
                        new GenericUrl(mBaseUrl + PATH_PASSWORD), new UrlEncodedContent(form));
                // The caller reads the raw reply: {"data":...} or {"error":{"message":...}}
                resultData.putString("message", req.execute().parseAsString());
                // Code 1 rather than 200, so the caller can tell this result from a sign-in.
                resultCode = RESULT_PASSWORD_RESET;
                break;
            }
            default: {
                // The plain intent of the Facebook login: connect the Facebook account, or sign in
                // with it when nobody is signed in
                Preconditions.checkArgument(intent.hasExtra("fb_access_token"), "No action");
                Map<String, String> form = new HashMap<String, String>();
                form.put("fb_access_token", intent.getStringExtra("fb_access_token"));
                // A missing fb_expires is sent as "0".
                form.put("fb_expires", String.valueOf(intent.getLongExtra("fb_expires", 0L)));
                // Signed with the current session, if there is one, so the server can attach the
                // Facebook account to that user.
                LoginResponse loginResponse = post(PATH_FACEBOOK_CONNECT, form, true);
                storeSession(loginResponse, resultData);
                // The token goes back to the caller as well. connect is "dupe" when the Facebook
                // account is another user's.
                resultData.putString("token", loginResponse.data.accessToken);
                resultData.putString("connect", loginResponse.data.connect);
                break;
            }
        }
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, resultData);
        }
    }

    /**
     * Posts the form, signed with the stored session when asked (a session that the same service
     * instance stored is used too), and parses the reply; an error in the body is thrown.
     */
    private LoginResponse post(String path, Map<String, String> form, boolean signed)
            throws IOException {
        HttpRequest req = mHttpRequestFactory.buildPostRequest(new GenericUrl(mBaseUrl + path),
                new UrlEncodedContent(form));
        if (signed) {
            // Reads the datastore rather than mSecret and mAccessToken, which were fixed when the
            // service was created.
            Util.sign(req, mDatastore.getString("secret"), mDatastore.getString("access_token"));
        }
        HttpResponse resp = req.execute();
        LoginResponse loginResponse = resp.parseAs(LoginResponse.class);
        // Checked before data, because an error reply has no data and the checks below would fail
        // with NullPointerException instead.
        if (loginResponse.error != null) {
            throw new ErrorResponseException(resp, loginResponse.error);
        }
        // storeSession dereferences data.user, so a reply without it fails here instead.
        Preconditions.checkNotNull(loginResponse.data);
        Preconditions.checkNotNull(loginResponse.data.user);
        return loginResponse;
    }

    private void storeSession(LoginResponse loginResponse, Bundle resultData) {
        LoginResponse.Data data = loginResponse.data;
        // Overwrites any earlier session, so the other services sign with these from now on.
        mDatastore.put("secret", data.secret);
        mDatastore.put("access_token", data.accessToken);
        mDatastore.put("user_id", data.user.id);
        mDatastore.put("username", data.user.username);
        // Removed when absent, so a previous user's Facebook id does not linger.
        if (data.user.fbUid != null) {
            // Stored as decimal text, e.g. 1234 becomes "1234".
            mDatastore.put("fb_uid", String.valueOf(data.user.fbUid.longValue()));
        } else {
            mDatastore.remove("fb_uid");
        }
        resultData.putLong("user_id", data.user.id);
        resultData.putString("username", data.user.username);
    }

    /**
     * Ends the session on the server, then forgets it here. The local sign-out happens even when
     * the server can't be reached or no longer knows the session.
     */
    private void signout() {
        String secret = mDatastore.getString("secret");
        String token = mDatastore.getString("access_token");
        // Without a full session there is nothing to end on the server. The local clear below
        // still runs.
        if (secret != null && token != null) {
            try {
                HttpRequest req = mHttpRequestFactory.buildPostRequest(
                        new GenericUrl(mBaseUrl + PATH_SIGN_OUT), null);
                Util.sign(req, secret, token);
                // ignore() discards the body and closes the response.
                req.execute().ignore();
            } catch (IOException e) {
                Util.log(e.getMessage(), "sign-out on the server failed");
            }
        }
        // Everything tied to the signed-in user. A key that sign-in starts storing must be added
        // here, or it outlives the session.
        for (String key : new String[] {"secret", "access_token", "user_id", "username", "fb_uid", "gcm_server_sent", "user_settings_json",
                Datastore.KEY_FB_FRIENDS}) {
            mDatastore.remove(key);
        }
        // Linked Twitter and Tumblr tokens belong to the signed-out user as well.
        TwitterUtil.resetAccessToken(mDatastore);
        TumblrUtil.resetAccessToken(mDatastore);
    }

    /**
     * Starts the service for one request; the result goes to the given receiver.
     */
    public static class Builder {
        private final Context mContext;
        private final Intent mIntent;

        public Builder(Context ctx, ResultReceiver resultReceiver) {
            mContext = ctx;
            mIntent = new Intent(ctx.getApplicationContext(), LoginService.class);
            // Each call below adds extras to this same intent, so one Builder should start one
            // request. Earlier extras stay set.
            mIntent.putExtra("result_receiver", resultReceiver);
        }

        /** 200 with user_id and username when signed in. */
        public void loginUser(String email, String password) {
            mIntent.putExtra("action", ACTION_LOGIN);
            mIntent.putExtra("email", email);
            mIntent.putExtra("password", password);
            mContext.startService(mIntent);
        }

        /** 200 with user_id and username when the account is made and signed in. */
        public void registerUser(String firstName, String lastName, String email, String password,
                String phone) {
            mIntent.putExtra("action", ACTION_REGISTER);
            mIntent.putExtra("first_name", firstName);
            mIntent.putExtra("last_name", lastName);
            mIntent.putExtra("email", email);
            mIntent.putExtra("password", password);
            mIntent.putExtra("phone", phone);
            mContext.startService(mIntent);
        }

        /** RESULT_SIGNED_OUT (5000). */
        public void signout() {
            mIntent.putExtra("action", ACTION_SIGNOUT);
            mContext.startService(mIntent);
        }

        /** RESULT_PASSWORD_RESET (1) with the raw reply under "message". */
        public void forgetPassword(String email) {
            mIntent.putExtra("action", ACTION_FORGET_PASSWORD);
            mIntent.putExtra("email", email);
            mContext.startService(mIntent);
        }
    }
}
