package com.telnelio.ijump.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.telnelio.ijump.FollowCache;
import com.telnelio.ijump.EventTracker;
import com.telnelio.ijump.StandInTest;
import com.telnelio.ijump.Play;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.TestData;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.Growl;
import com.telnelio.ijump.storage.Datastore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start-up reports (AppInitService, GrowlService) as AppStartPoint starts them, against the API
 * stand-in, and the analytics upload (LogService) when its tracking host does not take it.
 */
public class AppServicesTest extends StandInTest {

    private Application mApp;
    private Datastore mDatastore;
    private final TestData.Results mResults = new TestData.Results();

    @BeforeClass
    public static void seed() {
        sGusId = sServer.addUser("gus", "gus@example.com", "secret1");
        sServer.addUser("hana", "hana@example.com", "secret2");
        sServer.follow("hana", "gus");
    }

    private static long sGusId;

    @Before
    public void setUp() throws Exception {
        TestData.freshProviders();
        mApp = RuntimeEnvironment.getApplication();
        mDatastore = TelneLioApplication.getApplication().getDatastore();
    }

    @Test
    public void appInitReportsTheInstallAndReferrerAndSyncsWhomTheUserFollows() {
        TestData.signIn("hana@example.com", "secret2");
        mDatastore.put("INSTALL_REFERRER", "utm_source=friend");
        mApp.startService(new Intent(mApp, AppInitService.class));
        Play.settle(AppInitService.class);

        assertTrue(mDatastore.getBoolean("app_installed", false));
        assertNull(mDatastore.getString("INSTALL_REFERRER"));
        assertTrue(FollowCache.isFollowing(sGusId));
    }

    @Test
    public void growlCountsTheNewFollower() {
        TestData.signIn("gus@example.com", "secret1");
        mApp.startService(new Intent(mApp, GrowlService.class).putExtra("result_receiver", mResults));
        Play.settle(GrowlService.class);

        assertEquals(200, mResults.lastCode());
        Growl growl = Util.gson.fromJson(mResults.last().getString("growl"), Growl.class);
        assertEquals(1, growl.followsCount);
        assertEquals(1, growl.newsItemsCount);
        assertTrue(growl.lastNewsAt > 0);
    }

    @Test
    public void unreachableTrackingHostKeepsTheLogQuietly() {
        System.setProperty("ijump.tracking_url", sServer.url() + "/gone");
        EventTracker.addEvent("Feed Like Clicked");
        EventTracker.onStop(mApp);
        Play.settle(LogService.class);
        System.setProperty("ijump.tracking_url", sServer.url());

        assertTrue(EventTracker.logFileExist(mApp));
    }
}
