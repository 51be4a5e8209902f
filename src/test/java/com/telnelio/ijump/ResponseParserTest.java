package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.google.api.client.json.gson.GsonFactory;
import com.telnelio.ijump.model.response.TelneLioBaseResponse;
import com.telnelio.ijump.provider.UserProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

/**
 * The hook that runs on every parsed API reply: follow sync and system alerts.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
    private static final String REPLY =
        "{\"sync\":{\"latest_follows\":[{\"id\":7,\"username\":\"bob\",\"full_name\":\"Bob Ray\"}]}}";

    private TelneLioApplication mApp;

    @Before
    public void setUp() throws Exception {
        TestData.freshProviders();
        mApp = TelneLioApplication.getApplication();
    }

    private TelneLioBaseResponse parse(String json) throws Exception {
        return new TelneLioApplication.ResponseParser(new GsonFactory())
            .parseAndClose(new StringReader(json), TelneLioBaseResponse.class);
    }

    private int follows(long userId) {
        Cursor c = mApp.getContentResolver().query(UserProvider.buildFollowsUri(userId), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void latestFollowsAreStoredForTheSignedInUser() throws Exception {
        mApp.getDatastore().put("user_id", 42L);
        TelneLioBaseResponse resp = parse(REPLY);

        assertEquals(7, resp.sync.latestFollows.get(0).id);
        assertEquals(1, follows(42));
        assertTrue(FollowCache.isFollowing(7));
    }

    @Test
    public void nothingIsStoredBeforeSignIn() throws Exception {
        parse(REPLY.replace("7", "8"));
        Cursor c = mApp.getContentResolver().query(UserProvider.buildUserUri(8), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertFalse(FollowCache.isFollowing(8));
    }

    @Test
    public void aSystemAlertShowsItsMessageElseOpensItsPage() throws Exception {
        parse("{\"sys_alert\":{\"title\":\"Hi\",\"message\":\"Update now\",\"url\":\"http://app.example/a\"}}");
        Intent dialog = shadowOf(mApp).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getExtras().toString().contains("Update now"));

        parse("{\"sys_alert\":{\"url\":\"http://app.example/a\"}}");
        Intent page = shadowOf(mApp).getNextStartedActivity();
        assertEquals(StaticWebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getExtras().toString().contains("http://app.example/a"));
    }
}
