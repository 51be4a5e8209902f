package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import com.google.api.client.json.gson.GsonFactory;
import com.telnelio.ijump.model.response.TelneLioBaseResponse;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.service.AppInitService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.StringReader;

/**
 * The hook that runs on every parsed API reply: follow sync, and system alerts that the API
 * stand-in puts into the main screen's reply.
 */
public class ResponseParserTest extends StandInTest {
    /**
     * A reply whose only content is one latest follow, of user 7.
     */
    private static final String REPLY =
        "{\"sync\":{\"latest_follows\":[{\"id\":7,\"username\":\"bob\",\"full_name\":\"Bob Ray\"}]}}";

    private TelneLioApplication mApp;

    @BeforeClass
    public static void seed() {
        sServer.addUser("ada", "ada@example.com", "secret1");
    }

    @Before
    public void setUp() throws Exception {
        // Resets the providers and the follow cache.
        TestData.freshProviders();
        mApp = TelneLioApplication.getApplication();
    }

    private TelneLioBaseResponse parse(String json) throws Exception {
        // Each call builds its own parser; parseAndClose also closes the reader.
        return new TelneLioApplication.ResponseParser(new GsonFactory())
            .parseAndClose(new StringReader(json), TelneLioBaseResponse.class);
    }

    private int follows(long userId) {
        // Counts the follow rows stored under userId.
        Cursor c = mApp.getContentResolver().query(UserProvider.buildFollowsUri(userId), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void latestFollowsAreStoredForTheSignedInUser() throws Exception {
        // Pretends user 42 is signed in, so the parsed follow is stored under 42.
        mApp.getDatastore().put("user_id", 42L);
        TelneLioBaseResponse resp = parse(REPLY);

        assertEquals(7, resp.sync.latestFollows.get(0).id);
        // One row for the reply's single follow, and the follow cache now reports user 7.
        assertEquals(1, follows(42));
        assertTrue(FollowCache.isFollowing(7));
    }

    @Test
    public void nothingIsStoredBeforeSignIn() throws Exception {
        // Swapping 7 for 8 changes only the followed user's id, since no other 7 appears in REPLY.
        // This test puts no "user_id", so it checks that neither a user row nor a cache entry
        // appears.
        parse(REPLY.replace("7", "8"));
        Cursor c = mApp.getContentResolver().query(UserProvider.buildUserUri(8), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertFalse(FollowCache.isFollowing(8));
    }

    /** Starts the main screen and runs the service whose reply comes first. */
    private Activity nextScreenOfTheMainScreensReply() {
        Play.start(AppStartPoint.class);
        // Running AppInitService delivers the main screen's first reply, which carries any queued
        // alert.
        Play.settle(AppInitService.class);
        return Play.top();
    }

    @Test
    public void aSystemAlertShowsItsMessageUntilOkElseOpensItsPage() {
        TestData.signIn("ada@example.com", "secret1");
        // Queues an alert with a title, a message and a link for the next reply.
        sServer.alertNext("Hi", "Update now", "http://app.example/a");
        assertTrue(nextScreenOfTheMainScreensReply() instanceof DialogActivity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update now", shadowOf(dialog).getMessage().toString());
        assertEquals("Hi", shadowOf(dialog).getTitle().toString());
        // OK dismisses the dialog and returns to the main screen without opening the link.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Play.settle();
        assertTrue(Play.top() instanceof AppStartPoint);

        // With no title or message, the alert shows no dialog and goes straight to the link's
        // page.
        sServer.alertNext(null, null, "http://app.example/a");
        Activity page = nextScreenOfTheMainScreensReply();
        assertTrue(page instanceof StaticWebActivity);
        assertTrue(page.getIntent().getExtras().toString().contains("http://app.example/a"));
    }
}
