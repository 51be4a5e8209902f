package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telnelio.ijump.service.LoginService;
import com.telnelio.ijump.service.SettingsService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Push: a signed-in start registers the device and the API stand-in gets its token, also
 * for the next user after a sign-out; a push message is handed by the system to
 * GcmBroadcastReceiver, GcmIntentService posts the notification, and tapping it opens the app at
 * the message's in-app link.
 */
public class PushTest extends ViewerSignedIn {
    private static long sAlice;

    @BeforeClass
    public static void seed() {
        sAlice = sServer.addUser("alice", "alice@example.com", "secret2");
    }

    /** Delivers a push message as the system does and runs the service it starts. */
    private Notification push(Intent message) {
        // The action and package category a GCM delivery carries, so GcmBroadcastReceiver's filter
        // matches.
        mApp.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName()));
        Play.idle();
        // The receiver must have started GcmIntentService; settle then runs it and drops any other
        // service.
        assertEquals(GcmIntentService.class.getName(), shadowOf(mApp).peekNextStartedService().getComponent().getClassName());
        Play.settle(GcmIntentService.class);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing was posted, else the first notification.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void aSignedInStartSendsTheDevicesPushToken() {
        Play.start(AppStartPoint.class);
        Play.until(() -> sServer.deviceToken(sViewer) != null, SettingsService.class);
        // The app records that the token reached the server.
        assertTrue(TelneLioApplication.getApplication().getDatastore().getBoolean("gcm_server_sent", false));

        // After a sign-out, the next user's start sends the token for him.
        new LoginService.Builder(mApp, null).signout();
        // Running LoginService completes the sign-out before the next user signs in.
        Play.settle(LoginService.class);
        TestData.signIn("alice@example.com", "secret2");
        Play.start(AppStartPoint.class);
        Play.until(() -> sServer.deviceToken(sAlice) != null, SettingsService.class);
    }

    @Test
    public void aMessageIsNotifiedAndOpensItsLink() {
        Notification n = push(new Intent().putExtra("title", "alice used #summer")
                .putExtra("text", "Have a look").putExtra("url", "telnelio://app/hashtags/summer")
                .putExtra("icon", sServer.url() + "/avatars/" + sAlice + "/small"));

        assertNotNull(n);
        assertEquals("alice used #summer", shadowOf(n).getContentTitle().toString());
        assertEquals("Have a look", shadowOf(n).getContentText().toString());
        assertNotNull(n.getLargeIcon());

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The tapped notification's intent starts a new task, as the launcher would; settle
        // launches what it starts.
        Play.start(open);
        Play.settle();
        Intent search = Play.started(SearchActivity.class).get(0);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("summer", search.getStringExtra("query"));
        assertEquals(7, search.getIntExtra("type", 0));
    }

    @Test
    public void aMessageWithoutTitleIsNotNotified() {
        // A message without a title posts no notification.
        assertNull(push(new Intent().putExtra("text", "no title")));
    }
}
