/*
 * Posts contact invitations for a video to /invite.json. Builder.inviteCostars puts a JSON payload
 * and CODE_VIDEO_INVITE on an Intent, and onHandleIntentImpl dispatches on that code.
 * sendInviteCostars parses the payload into UserListInviteFragment.JcInvites, flattens every
 * contact into repeated form fields and sends a signed POST. On success the receiver gets the
 * original extras plus action 3004, and a tracking event records the send as a general or a video
 * invite.
 */
package com.telnelio.ijump.service;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.UrlEncodedContentWithDuplicateKeys;
import com.google.api.client.util.Strings;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.fragment.UserListInviteFragment;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class InvitesService extends NetworkIntentService {

    public static final String INVITED_PEOPLE = "data";

    public static final int FEED_VIDEO_INVITE = 1;
    public static final int FEED_VIDEO_SHARE  = 2;
    private static final String AUTHORITY = UserService.class.getName();

    private static final int CODE_INVITES = 1;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String PATH_INVITES        = "/invite.json";

    private static final String PARAM_HKEY          = "hkey";
    private static final String PARAM_ACTION_SOURCE = "action_source";

    /**
     * Each contact adds one value under each of these keys, in this order, so values at the same
     * position under different keys belong to the same contact.
     */
    private static final String PARAM_CONTACTS_NAME        = "contacts[][name]";
    private static final String PARAM_CONTACTS_USER_ID     = "contacts[][user_id]";
    private static final String PARAM_CONTACTS_FB_UID      = "contacts[][fb_uid]";
    private static final String PARAM_CONTACTS_PHONE       = "contacts[][phone]";
    private static final String PARAM_CONTACTS_EMAILS      = "contacts[][emails]";
    private static final String PARAM_CONTACTS_INVITE_TYPE = "contacts[][invite_type]";
    private static final String PARAM_CONTACTS_SMS_SENT    = "contacts[][sms_sent]";
    private static final String PARAM_CONTACTS_FB_SENT     = "contacts[][fb_sent]";

    public static final String GENERAL_INVITE  = "general invite";
    public static final String VIDEO_INVITE  = "video invite";
    public static final String VIDEO_SHARE  = "video share";

    static {
        sUriMatcher.addURI(AUTHORITY, "invites", CODE_INVITES);
    }

    /**
     * Holds the receiver of the intent currently being handled so sendInviteCostars can reply; it
     * is overwritten at the start of each onHandleIntentImpl.
     */
    private ResultReceiver mResultReceiver;


    /**
     * Values for the CODE extra. Only CODE_VIDEO_INVITE is handled in onHandleIntentImpl, and an
     * Intent without the extra defaults to CODE_GENERAL_INVITE, which sends nothing.
     */
    public static final int
    CODE_GENERAL_INVITE           = 0,
    CODE_VIDEO_INVITE             = 1,
    CODE_VIDEO_SHARE              = 2,
    CODE_MY_VIDEO_SHARE           = 3;
    public static final int POST_CREATE_VIDEO_INVITE        = 4;
    public static final int
    CODE_CO_STAR_INVITE           = 4;
    public static final String CODE = "code";
    public static final int
     PEOPLE_TAB_INVITE        = 3;

    private MobileAppTracker mobileAppTracker;
    public static class Builder {

        private final Context             mContext;
        private final Intent              mIntent;


        /**
         * The receiver is attached when the Builder is created; inviteCostars then adds the
         * payload and the code and starts the service.
         */
        public Builder(Context ctx, ResultReceiver r) {
            mContext = ctx;
            mIntent = new Intent(ctx.getApplicationContext(), InvitesService.class);
            mIntent.putExtra("result_receiver", r);
        }


        /**
         * metadata must be JSON matching UserListInviteFragment.JcInvites, because
         * sendInviteCostars parses it with Util.gson.
         */
        public void inviteCostars(String metadata) {
            mIntent.putExtra(INVITED_PEOPLE, metadata);
            mIntent.putExtra(CODE, CODE_VIDEO_INVITE);
            mContext.startService(mIntent);
        }

    }


    public InvitesService() {
        super(InvitesService.class.getName());
    }


    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        // A new tracker is created for each handled intent, and its referrer is set to this
        // package before any event is tracked.
        mobileAppTracker = new MobileAppTracker(this, "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");
        mobileAppTracker.setEventReferrer(getPackageName());
        mResultReceiver = resultReceiver;

        int code = intent.getIntExtra(CODE, CODE_GENERAL_INVITE);

        switch (code) {
            case CODE_VIDEO_INVITE:
                sendInviteCostars(intent);
                break;
        }

    }

    private void sendInviteCostars(Intent intent) throws IOException {

        final UserListInviteFragment.JcInvites
                jcf = Util.gson.fromJson(intent.getStringExtra(INVITED_PEOPLE), UserListInviteFragment.JcInvites.class);


        GenericUrl
                url = new GenericUrl(mBaseUrl + PATH_INVITES);

        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair(PARAM_HKEY, jcf.hkey));
        // Numbers and flags become strings by concatenation, e.g. an action_source of 2 is sent as
        // "2".
        data.add(new BasicNameValuePair(PARAM_ACTION_SOURCE, jcf.action_source + ""));


        // A null contacts array throws NullPointerException here; an empty one sends only hkey and
        // action_source.
        for(int i = 0;i < jcf.contacts.length; i++)
        {
            data.add(new BasicNameValuePair(PARAM_CONTACTS_NAME, jcf.contacts[i].name));
            data.add(new BasicNameValuePair(PARAM_CONTACTS_USER_ID, jcf.contacts[i].user_id));
            data.add(new BasicNameValuePair(PARAM_CONTACTS_FB_UID, jcf.contacts[i].fb_uid));
            data.add(new BasicNameValuePair(PARAM_CONTACTS_PHONE, jcf.contacts[i].phone));
            data.add(new BasicNameValuePair(PARAM_CONTACTS_EMAILS, jcf.contacts[i].email));
            data.add(new BasicNameValuePair(PARAM_CONTACTS_INVITE_TYPE, jcf.contacts[i].invite_type + ""));
            data.add(new BasicNameValuePair(PARAM_CONTACTS_SMS_SENT, jcf.contacts[i].sms_sent + ""));
            data.add(new BasicNameValuePair(PARAM_CONTACTS_FB_SENT, jcf.contacts[i].fb_sent + ""));
        }

        // The pair list is encoded as UTF-8 form data that keeps every repeated key and its order,
        // which the per-contact grouping above depends on.
        UrlEncodedContentWithDuplicateKeys content = new UrlEncodedContentWithDuplicateKeys(
                (new UrlEncodedFormEntity(data, "utf-8")));

        HttpRequest
                req = mHttpRequestFactory.buildPostRequest(url, content);
        Util.sign(req, mSecret, mAccessToken);
        HttpResponse
                resp = req.execute();

        // A non-success status becomes an HttpResponseException, so neither the receiver nor the
        // tracker runs for a failed invite.
        if (!resp.isSuccessStatusCode()) {
            throw new HttpResponseException(resp);
        }

        // The caller's own extras come back with action set to 3004.
        if (mResultReceiver != null) {
            final Bundle resultData = intent.getExtras();
            resultData.putInt("action", 3004);
            mResultReceiver.send(HttpStatus.SC_OK, resultData);
        }
        // A null or empty hkey records the send as a general invite rather than one tied to a
        // video.
        if(Strings.isNullOrEmpty(jcf.hkey)) {
            mobileAppTracker.trackAction("General Invite");
        }
        else {
            mobileAppTracker.trackAction("Video Invite");
        }
    }

}
