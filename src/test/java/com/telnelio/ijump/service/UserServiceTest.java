package com.telnelio.ijump.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.telnelio.ijump.TestData;
import com.telnelio.ijump.provider.UserProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * UserService's request path per service URI, and where it stores the users it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    private final List<String> mRequests = new ArrayList<String>();
    private final Bundle[] mResult = new Bundle[1];
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestData.freshProviders();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Runs the intent that the Builder started, answering with json. */
    private void runStarted(String json) {
        Intent intent = shadowOf(mApp).getNextStartedService();
        IntentServiceController<UserService> controller = Robolectric.buildIntentService(UserService.class, intent).create();
        controller.get().mHttpRequestFactory = TestData.factory(json, mRequests);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceResultReceiver receiver() {
        return new ServiceResultReceiver(new ServiceResultReceiver.IReceiver() {
            @Override
            public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
                mResult[0] = resultData;
            }
        });
    }

    @Test
    public void followingListIsFetchedByUsernameAndStoredUnderTheUserId() {
        new UserService.Builder(mApp).resultReceiver(receiver()).startSyncFollowing(42, "ann", 20);
        runStarted("{\"data\":{\"users\":[{\"id\":7,\"username\":\"bob\",\"full_name\":\"Bob Ray\"}],\"paging_key\":\"\"}}");

        assertTrue(mRequests.get(0), mRequests.get(0).startsWith("GET ")
                && mRequests.get(0).endsWith("/ann/follows.json?size=20"));
        assertEquals(3005, mResult[0].getInt("action"));
        Cursor c = mApp.getContentResolver().query(UserProvider.buildFollowsUri(42), UserProvider.projection, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("bob", c.getString(UserProvider.INDEX_USERNAME));
        c.close();
    }

    @Test
    public void userPageStoresTheUserAndOwnedVideos() {
        new UserService.Builder(mApp).startSyncUserDetailsNVideos("bob");
        runStarted("{\"data\":{\"user\":{\"id\":7,\"username\":\"bob\",\"followed_ids\":[8]},"
                + "\"videos\":[{\"id\":1,\"hkey\":\"h1\",\"owner\":{\"id\":7,\"username\":\"bob\"},"
                + "\"contributors\":[],\"latest_comments\":[]}]}}");

        assertTrue(mRequests.get(0), mRequests.get(0).endsWith("/bob/videos_owned.json"));
        Cursor c = mApp.getContentResolver().query(
                com.telnelio.ijump.provider.FeedProvider.buildUserOwnedFeed("bob"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        c = mApp.getContentResolver().query(UserProvider.buildUserUri(7), null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
