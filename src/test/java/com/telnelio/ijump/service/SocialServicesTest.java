package com.telnelio.ijump.service;

import static com.telnelio.ijump.TestData.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.telnelio.ijump.FollowCache;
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

/**
 * Follows and follow lists, people search and suggestions (UserService), likes and rejumps with
 * their user lists (LikeService, RejumpService, UserListService), invites and video flags, started
 * as their screens start them, against the API stand-in.
 */
public class SocialServicesTest extends StandInTest {
    private static long sNinaId, sOttoId, sPiaId;

    private Application mApp;
    private long mUserId;
    private final TestData.Results mResults = new TestData.Results();

    @BeforeClass
    public static void seed() {
        sServer.addUser("mia", "mia@example.com", "secret1");
        sNinaId = sServer.addUser("nina", "nina@example.com", "secret2");
        sOttoId = sServer.addUser("otto", "otto@example.com", "secret3");
        sPiaId = sServer.addUser("pia", "pia@example.com", "secret4");
        sServer.follow("otto", "nina");
        sServer.follow("pia", "nina");
        sServer.setCategory("pia", "Dance", "/dance.png");
    }

    @Before
    public void setUp() throws Exception {
        TestData.freshProviders();
        mApp = RuntimeEnvironment.getApplication();
        mUserId = TestData.signIn("mia@example.com", "secret1");
        mApp.getContentResolver().insert(UserProvider.URI_USERS,
                UserProvider.toContentValues(TestData.user(mUserId, "mia", "Mia")));
    }

    @Test
    public void followAndUnfollowKeepTheFollowRow() {
        new UserService.Builder(mApp).resultReceiver(mResults).startFollow("otto", sOttoId);
        Play.settle(UserService.class);
        assertEquals(200, mResults.lastCode());
        assertEquals(1, count(UserProvider.buildFollowsUri(mUserId, sOttoId)));
        assertTrue(FollowCache.isFollowing(sOttoId));

        new UserService.Builder(mApp).resultReceiver(mResults).startUnfollow("otto", sOttoId);
        Play.settle(UserService.class);
        assertEquals(200, mResults.lastCode());
        assertEquals(0, count(UserProvider.buildFollowsUri(mUserId, sOttoId)));
    }

    @Test
    public void followingListIsStoredUnderTheListedUser() {
        new UserService.Builder(mApp).resultReceiver(mResults).startSyncFollowing(sOttoId, "otto", 20);
        Play.settle(UserService.class);

        assertEquals(3005, mResults.last().getInt("action"));
        assertEquals("nina", users()[0].username);
        assertEquals(1, count(UserProvider.buildFollowsUri(sOttoId)));
    }

    @Test
    public void followersListIsStoredAsFollowsOfTheListedUser() {
        new UserService.Builder(mApp).resultReceiver(mResults).startSyncFollowers(sNinaId, "nina");
        Play.settle(UserService.class);

        assertEquals(3006, mResults.last().getInt("action"));
        assertEquals(2, users().length);
        assertEquals("", mResults.last().getString("paging_key"));
        assertEquals(2, count(UserProvider.buildFollowersUri(sNinaId)));
    }

    @Test
    public void peopleSearchFindsByName() {
        new UserService.Builder(mApp).pagingKey("").currentIndex(1).resultReceiver(mResults).startSyncSearch("pi");
        Play.settle(UserService.class);

        assertEquals(3007, mResults.last().getInt("action"));
        assertEquals(1, mResults.last().getInt("index"));
        assertEquals("pia", users()[0].username);
        assertEquals(1, count(UserProvider.buildUserUri(sPiaId)));
    }

    @Test
    public void suggestedCategoriesListTheirUsersWhoAreThenFollowed() {
        new UserService.Builder(mApp).resultReceiver(mResults).startSyncCategories("categories");
        Play.settle(UserService.class);

        assertEquals(3010, mResults.last().getInt("action"));
        User[] users = users();
        assertEquals(1, users.length);
        assertEquals("Dance", users[0].categoryName);

        new UserService.Builder(mApp).startSyncFollowUsers(new UserService.UserIdName[] {
                new UserService.UserIdName(users[0].id, users[0].username, true) });
        Play.settle(UserService.class);
        assertEquals(1, count(UserProvider.buildFollowsUri(mUserId, sPiaId)));
    }

    @Test
    public void latestFollowsAreSyncedIntoTheCache() {
        sServer.follow("mia", "pia");
        new UserService.Builder(mApp).startSyncLatestFollows();
        Play.settle(UserService.class);

        assertEquals(1, count(UserProvider.buildFollowsUri(mUserId, sPiaId)));
        assertTrue(FollowCache.isFollowing(sPiaId));
    }

    @Test
    public void likeAndUnlikeChangeTheLikersList() {
        String hkey = sServer.addVideo("nina", "Likeable");
        mApp.startService(new Intent(mApp, LikeService.class).setData(LikeService.URI_LIKE_VIDEO)
                .putExtra("hkey", hkey).putExtra("result_receiver", mResults));
        Play.settle(LikeService.class);
        assertEquals(200, mResults.lastCode());
        assertEquals("1", column(UserProvider.buildUserUri(mUserId), UserProvider.Column.TOTAL_LIKES));

        UserListService.fetchLikesList(mApp, hkey, null, mResults);
        Play.settle(UserListService.class);
        assertEquals(3001, mResults.last().getInt("action"));
        assertEquals("mia", users()[0].username);

        mApp.startService(new Intent(mApp, LikeService.class).setData(LikeService.URI_UNLIKE_VIDEO)
                .putExtra("hkey", hkey).putExtra("result_receiver", mResults));
        Play.settle(LikeService.class);
        UserListService.fetchLikesList(mApp, hkey, null, mResults);
        Play.settle(UserListService.class);
        assertEquals(0, users().length);
    }

    @Test
    public void rejumpAndUnrejumpChangeTheRejumpersList() {
        String hkey = sServer.addVideo("nina", "Rejumpable");
        mApp.startService(new Intent(mApp, RejumpService.class).setData(RejumpService.URI_REJUMP_VIDEO)
                .putExtra("hkey", hkey).putExtra("result_receiver", mResults));
        Play.settle(RejumpService.class);
        assertEquals(200, mResults.lastCode());
        assertEquals("1", column(UserProvider.buildUserUri(mUserId), UserProvider.Column.TOTAL_REJUMPS));

        UserListService.fetchRejumpsList(mApp, hkey, null, mResults);
        Play.settle(UserListService.class);
        assertEquals(3009, mResults.last().getInt("action"));
        assertEquals("mia", users()[0].username);

        mApp.startService(new Intent(mApp, RejumpService.class).setData(RejumpService.URI_UNREJUMP_VIDEO)
                .putExtra("hkey", hkey).putExtra("result_receiver", mResults));
        Play.settle(RejumpService.class);
        UserListService.fetchRejumpsList(mApp, hkey, null, mResults);
        Play.settle(UserListService.class);
        assertEquals(0, users().length);
    }

    @Test
    public void videoInviteReportsItsAction() {
        String hkey = sServer.addVideo("mia", "Join me");
        new InvitesService.Builder(mApp, mResults).inviteCostars("{\"hkey\":\"" + hkey + "\",\"action_source\":1,"
                + "\"contacts\":[{\"invite_type\":1,\"name\":\"Nina\",\"user_id\":\"" + sNinaId + "\",\"sms_sent\":false,\"fb_sent\":false},"
                + "{\"invite_type\":0,\"name\":\"Ray\",\"phone\":\"5551234\",\"sms_sent\":true,\"fb_sent\":false}]}");
        Play.settle(InvitesService.class);

        assertEquals(200, mResults.lastCode());
        assertEquals(3004, mResults.last().getInt("action"));
    }

    @Test
    public void flaggedVideoEchoesItsHkey() {
        String hkey = sServer.addVideo("nina", "Rude");
        mApp.startService(new Intent(mApp, FlagService.class).setData(FlagService.URI_FLAG_VIDEO)
                .putExtra("hkey", hkey).putExtra("result_receiver", mResults));
        Play.settle(FlagService.class);

        assertEquals(200, mResults.lastCode());
        assertEquals(hkey, mResults.last().getString("hkey"));
    }

    private User[] users() {
        return Util.gson.fromJson(mResults.last().getString("users"), User[].class);
    }

    private int count(Uri uri) {
        Cursor c = mApp.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
