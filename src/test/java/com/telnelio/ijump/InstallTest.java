package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telnelio.ijump.service.AppInitService;
import com.telnelio.ijump.storage.Datastore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/**
 * Install referrer and app init (J22): Play's referrer broadcast is kept until the start screen
 * reports the install to the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private static ApiServer sServer;

    @BeforeClass
    public static void startServer() {
        sServer = Play.startServer();
        sServer.addUser("viewer", "viewer@example.com", "secret1");
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void theReferrerIsKeptUntilTheInstallIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Datastore ds = TelneLioApplication.getApplication().getDatastore();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=sms_invite&target_url=telnelio%3A%2F%2Fapp%2Fvideos%2Fabc"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sms_invite", ds.getString("INSTALL_REFERRER"));
        assertEquals("telnelio://app/videos/abc", ds.getString("INSTALL_DEEPLINK"));

        TestData.freshProviders();
        TestData.signIn("viewer@example.com", "secret1");
        Robolectric.buildActivity(AppStartPoint.class).setup();
        Play.until(new Play.Condition() {
            @Override
            public boolean holds() {
                return true;
            }
        }, AppInitService.class);

        assertTrue(ds.getBoolean("app_installed", false));
        assertNull(ds.getString("INSTALL_REFERRER"));
    }
}
