package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.google.api.client.json.gson.GsonFactory;
import com.telnelio.ijump.model.response.TelneLioBaseResponse;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.service.AppInitService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.StringReader;

/**
 * The hook that runs on every parsed API reply: follow sync, and system alerts that the API
 * stand-in puts into the main screen's reply.
 */
public class ResponseParserTest extends StandInTest {
    private static final String REPLY =
        "{\"sync\":{\"latest_follows\":[{\"id\":7,\"username\":\"bob\",\"full_name\":\"Bob Ray\"}]}}";

    private TelneLioApplication mApp;

    @BeforeClass
    public static void seed() {
        sServer.addUser("ada", "ada@example.com", "secret1");
    }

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

    /** Starts the main screen and runs the service whose reply comes first. */
    private Intent nextScreenOfTheMainScreensReply() {
        Play.start(AppStartPoint.class);
        Play.settle(AppInitService.class);
        return Play.top().getIntent();
    }

    @Test
    public void aSystemAlertShowsItsMessageElseOpensItsPage() {
        TestData.signIn("ada@example.com", "secret1");
        sServer.alertNext("Hi", "Update now", "http://app.example/a");
        Intent dialog = nextScreenOfTheMainScreensReply();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getExtras().toString().contains("Update now"));

        sServer.alertNext(null, null, "http://app.example/a");
        Intent page = nextScreenOfTheMainScreensReply();
        assertEquals(StaticWebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getExtras().toString().contains("http://app.example/a"));
    }
}
