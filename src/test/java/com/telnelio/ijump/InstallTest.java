/*
 * Sends the INSTALL_REFERRER broadcast with a URL-encoded referrer and checks what the Datastore
 * keeps: the utm_source value and the decoded target_url. The first test then starts AppStartPoint
 * signed in and runs AppInitService, after which app_installed is true and the stored source is
 * gone. The second test checks that the stored link opens the matching profile on the first start
 * and nothing on the second.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telnelio.ijump.service.AppInitService;
import com.telnelio.ijump.storage.Datastore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Install referrer and app init: Play's referrer broadcast is kept until the start screen
 * reports the install to the API stand-in, and its link is opened on the next start, once.
 */
public class InstallTest extends StandInTest {
    /**
     * Alice's server id, expected back as the user_id extra of the started profile.
     */
    private static long sAlice;

    @BeforeClass
    public static void seed() {
        sServer.addUser("viewer", "viewer@example.com", "secret1");
        sAlice = sServer.addUser("alice", "alice@example.com", "secret2");
    }

    @Test
    public void theReferrerIsKeptUntilTheInstallIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Datastore ds = TelneLioApplication.getApplication().getDatastore();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=sms_invite&target_url=telnelio%3A%2F%2Fapp%2Fvideos%2Fabc"));
        // Broadcast receivers run on the main looper, so idling delivers the broadcast before the
        // Datastore is read.
        Play.idle();
        assertEquals("sms_invite", ds.getString("INSTALL_REFERRER"));
        assertEquals("telnelio://app/videos/abc", ds.getString("INSTALL_DEEPLINK"));

        TestData.freshProviders();
        TestData.signIn("viewer@example.com", "secret1");
        Play.start(AppStartPoint.class);
        // The install is reported by AppInitService, so the stored referrer is cleared only after
        // that service runs.
        Play.settle(AppInitService.class);

        assertTrue(ds.getBoolean("app_installed", false));
        assertNull(ds.getString("INSTALL_REFERRER"));
    }

    @Test
    public void theInstallLinkOpensOnceOnTheNextStart() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "target_url=telnelio%3A%2F%2Fapp%2Falice%3Fid%3D" + sAlice));
        Play.idle();
        TestData.freshProviders();
        TestData.signIn("viewer@example.com", "secret1");

        AppStartPoint start = Play.start(AppStartPoint.class);
        Intent profile = shadowOf(start).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(sAlice, profile.getLongExtra("user_id", 0));
        assertEquals("alice", profile.getStringExtra("username"));

        // A second start launches nothing, so the install link opens only once.
        start = Play.start(AppStartPoint.class);
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
