package com.telnelio.ijump.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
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
 * UserService's user page: its request path, and where it stores the user and the user's videos.
 */
@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    private final List<String> mRequests = new ArrayList<String>();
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
