package com.telnelio.ijump.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.google.common.io.ByteStreams;
import com.telnelio.ijump.StandInTest;
import com.telnelio.ijump.Play;
import com.telnelio.ijump.TestData;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.provider.UserProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;

/**
 * Saving the profile settings and uploading the avatar (multipart), as UserSettingsFragment starts
 * them, against the API stand-in.
 */
public class SettingsServiceTest extends StandInTest {

    private Application mApp;
    private long mUserId;
    private final TestData.Results mResults = new TestData.Results();

    @BeforeClass
    public static void seed() {
        sServer.addUser("sara", "sara@example.com", "secret1");
    }

    @Before
    public void setUp() throws Exception {
        TestData.freshProviders();
        mApp = RuntimeEnvironment.getApplication();
        mUserId = TestData.signIn("sara@example.com", "secret1");
        mApp.getContentResolver().insert(UserProvider.URI_USERS,
                UserProvider.toContentValues(TestData.user(mUserId, "sara", "sara")));
    }

    @Test
    public void savedSettingsUpdateTheUserRow() {
        User user = TestData.user(mUserId, "sara", "sara");
        user.firstName = "Sara";
        user.lastName = "Lind";
        user.email = "sara@example.com";
        user.tagline = "Jumping since 2014";
        user.website = "";
        mApp.startService(new Intent(mApp, SettingsService.class).putExtra("user_id", Long.toString(mUserId))
                .putExtra("user", Util.gson.toJson(user)).putExtra("action", 2004).putExtra("result_receiver", mResults));
        Play.settle(SettingsService.class);

        assertEquals(200, mResults.lastCode());
        assertEquals("Sara Lind", column(UserProvider.Column.FULL_NAME));
        assertEquals("Jumping since 2014", column(UserProvider.Column.TAGLINE));
    }

    @Test
    public void uploadedAvatarIsServedAtTheNewPictureUrl() throws Exception {
        byte[] jpeg = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, '\r', '\n', '-', '-', 4, (byte) 0xff, (byte) 0xd9 };
        mApp.startService(new Intent(mApp, SettingsService.class).putExtra("output", jpeg)
                .putExtra("user_id", Long.toString(mUserId)).putExtra("username", "sara").putExtra("action", 2005)
                .putExtra("result_receiver", mResults));
        Play.settle(SettingsService.class);

        assertEquals(1002, mResults.lastCode());
        String medium = mResults.last().getString("profile_pic_medium");
        assertEquals(medium, column(UserProvider.Column.PROFILE_PIC_MEDIUM));
        assertTrue(column(UserProvider.Column.PROFILE_PIC_SMALL).startsWith(sServer.url()));
        InputStream in = new URL(medium).openStream();
        assertArrayEquals(jpeg, ByteStreams.toByteArray(in));
        in.close();
    }

    /** The column of the app user's row. */
    private String column(String column) {
        Cursor c = mApp.getContentResolver().query(UserProvider.buildUserUri(mUserId), null, null, null, null);
        c.moveToFirst();
        String value = c.getString(c.getColumnIndexOrThrow(column));
        c.close();
        return value;
    }
}
