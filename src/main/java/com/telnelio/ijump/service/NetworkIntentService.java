package com.telnelio.ijump.service;

import com.google.api.client.http.HttpRequestFactory;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.storage.Datastore;

/**
 * Base of the services that call the API: gives them the application's base URL, a request
 * factory, the signing secret and token, the datastore, and the app user's ids.
 */
public abstract class NetworkIntentService extends BaseIntentService {

    protected String mBaseUrl;
    protected HttpRequestFactory mHttpRequestFactory;
    protected String mSecret;
    protected String mAccessToken;
    protected Datastore mDatastore;
    protected String mDeviceId;
    protected long mAppUserId;
    protected String mAppUsername;

    public NetworkIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once per service creation. A session stored later isn't seen by these fields, which
        // is why LoginService signs from the datastore.
        TelneLioApplication app = TelneLioApplication.getApplication();
        mBaseUrl = app.getBaseUrl();
        mHttpRequestFactory = app.getNewHttpRequestFactory();
        mSecret = app.getSecret();
        mAccessToken = app.getAccessToken();
        mDatastore = app.getDatastore();
        mDeviceId = app.getDeviceId_2();
        mAppUserId = app.getUserId_2();
        mAppUsername = app.getUsername();
    }
}
