package com.telnelio.ijump.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.telnelio.ijump.StandInTest;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.TestData;
import com.telnelio.ijump.provider.FeedProvider;
import com.telnelio.ijump.storage.Datastore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in, sign-out and Facebook connect against the API stand-in, and how their failures reach
 * the caller through BaseIntentService.
 */
public class LoginServiceTest extends StandInTest {

    private Application mApp;
    private Datastore mDatastore;
    private int mCode;
    private Bundle mData;
    private final ResultReceiver mReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            mCode = resultCode;
            mData = resultData;
        }
    };

    @BeforeClass
    public static void seed() {
        sServer.addUser("lena", "lena@example.com", "secret1");
        sServer.addUser("omar", "omar@example.com", "secret2");
        sServer.addFacebookAccount("fb-token-of-omar", 4242L, "omar");
    }

    @Before
    public void setUp() throws Exception {
        TestData.freshProviders();
        mApp = RuntimeEnvironment.getApplication();
        mDatastore = TelneLioApplication.getApplication().getDatastore();
    }

    /** Runs the service the app started last, as the system would. */
    private void runStartedService(Class<? extends BaseIntentService> service) {
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    @Test
    public void signInStoresTheSessionThatSignsTheNextRequests() {
        new LoginService.Builder(mApp, mReceiver).loginUser("lena@example.com", "secret1");
        runStartedService(LoginService.class);

        assertEquals(200, mCode);
        assertEquals("lena", mDatastore.getString("username"));
        assertEquals(mData.getLong("user_id"), mDatastore.getLong("user_id", -1L));
        assertNotNull(mDatastore.getString("secret"));

        // The stand-in takes the stored session: lena follows nobody, so her feed is one empty page
        mApp.startService(new Intent(mApp, FeedService.class).setData(FeedService.URI_FEED)
                .putExtra("result_receiver", mReceiver));
        runStartedService(FeedService.class);
        assertEquals(200, mCode);
        assertEquals("", mData.getString("paging_key"));
        Cursor feed = mApp.getContentResolver().query(FeedProvider.URI_FEEDS_FEED, null, null, null, null);
        assertEquals(0, feed.getCount());
        feed.close();
    }

    @Test
    public void wrongPasswordIsReportedWithTheServersMessage() {
        new LoginService.Builder(mApp, mReceiver).loginUser("lena@example.com", "guess");
        runStartedService(LoginService.class);

        assertEquals(500, mCode);
        assertEquals("Wrong email or password", mData.getString("error_message"));
        assertNull(mDatastore.getString("secret"));
    }

    @Test
    public void aSessionTheServerDoesNotKnowGets401() {
        mDatastore.put("secret", "5ec2e7");
        mDatastore.put("access_token", "expired");
        mApp.startService(new Intent(mApp, LoginService.class).putExtra("fb_access_token", "fb-token-of-omar")
                .putExtra("fb_expires", 0L).putExtra("result_receiver", mReceiver));
        runStartedService(LoginService.class);

        assertEquals(500, mCode);
        assertEquals(401, mData.getInt("error_code"));
    }

    @Test
    public void facebookAccountOfAnotherUserIsADupeAndStaysUnlinked() {
        new LoginService.Builder(mApp, mReceiver).loginUser("lena@example.com", "secret1");
        runStartedService(LoginService.class);
        mApp.startService(new Intent(mApp, LoginService.class).putExtra("fb_access_token", "fb-token-of-omar")
                .putExtra("fb_expires", 0L).putExtra("result_receiver", mReceiver));
        runStartedService(LoginService.class);

        assertEquals(200, mCode);
        assertEquals("dupe", mData.getString("connect"));
        assertNotNull(mData.getString("token"));
        assertNull(mDatastore.getString("fb_uid"));
    }

    @Test
    public void signOutForgetsTheSession() {
        new LoginService.Builder(mApp, mReceiver).loginUser("lena@example.com", "secret1");
        runStartedService(LoginService.class);
        new LoginService.Builder(mApp, mReceiver).signout();
        runStartedService(LoginService.class);

        assertEquals(5000, mCode);
        assertNull(mDatastore.getString("access_token"));
        assertEquals(-1L, mDatastore.getLong("user_id", -1L));
    }
}
