package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
 * The sync part of the hook that runs on every parsed API reply.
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
}
