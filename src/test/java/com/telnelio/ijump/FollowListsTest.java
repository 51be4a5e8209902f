/*
 * Seeds users once for the class: erin is followed by viewer and fay, and hal by fan1 to fan12.
 * The tests open list screens from a bare Activity and wait with Play.until, which runs only the
 * named service. They then check the rows, the follow buttons, the profile intent a row starts and
 * the followers JSON on the server. sViewer is the inherited id of viewer.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.service.UserListService;
import com.telnelio.ijump.service.UserService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * User lists against the API stand-in: a profile's followers (follow from a row, open a row's
 * profile), paging through a long list, and a list that fails to load.
 */
public class FollowListsTest extends ViewerSignedIn {
    /**
     * Ids returned by addUser, used to start the profile and list screens by user id.
     */
    private static long sErinId, sHalId;

    @BeforeClass
    public static void seed() {
        // Gives erin exactly two followers, the count the first test waits to see.
        sErinId = sServer.addUser("erin", "erin@example.com", "secret2");
        sServer.addUser("fay", "fay@example.com", "secret3");
        sServer.follow("viewer", "erin");
        sServer.follow("fay", "erin");
        sHalId = sServer.addUser("hal", "hal@example.com", "secret4");
        // Twelve followers is more than the ten the paging test sees first, so the last two arrive
        // only with the next page.
        for (int i = 1; i <= 12; i++) {
            sServer.addUser("fan" + i, "fan" + i + "@example.com", "secret5");
            sServer.follow("fan" + i, "hal");
        }
    }

    /**
     * Searches only the laid-out children, so a row that is not on screen fails the test with an
     * AssertionError.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.fullname)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row for " + name);
    }

    @Test
    public void aProfilesFollowersListFollowsFromARowAndOpensItsProfile() throws Exception {
        UserDetailActivity.start(Play.start(Activity.class), sErinId, "erin");
        UserDetailActivity profile = Play.open();
        // The profile loads through FeedService. The follower count reads 2 only once that data is
        // shown, so the wait is for that count.
        Play.until(() -> "2".equals(((TextView) profile.findViewById(R.id.tot_followers)).getText().toString()),
                FeedService.class);
        profile.findViewById(R.id.followers_container).performClick();

        UserListFollowActivity followers = Play.open();
        ListView list = followers.findViewById(R.id.listed_users);
        Play.until(() -> list.getChildCount() == 2, UserService.class);
        assertEquals(followers.getString(R.string.followers),
                ((TextView) followers.findViewById(R.id.user_list_title)).getText().toString());
        // The viewer's own row has no follow button.
        assertEquals(View.GONE, row(list, "viewer").findViewById(R.id.btn_follow).getVisibility());

        View follow = row(list, "fay").findViewById(R.id.btn_follow);
        follow.performClick();
        Play.settle(UserService.class);
        // After a follow, the row hides its button.
        assertEquals(View.GONE, follow.getVisibility());
        boolean followed = false;
        // Checks the server rather than the screen: the viewer's id must be among fay's followers.
        for (JsonElement u : Play.get(sServer, "/fay/followers.json").getAsJsonArray("users")) {
            followed |= u.getAsJsonObject().get("id").getAsLong() == sViewer;
        }
        assertTrue(followed);

        row(list, "fay").performClick();
        // Only the intent the row click starts is checked. The profile screen is not launched.
        Intent fay = shadowOf(followers).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), fay.getComponent().getClassName());
        assertEquals("fay", fay.getStringExtra("username"));
    }

    @Test
    public void scrollingToTheEndOfAListLoadsTheNextPage() {
        UserListFollowActivity.startListFollowers(Play.start(Activity.class), sHalId, "hal");
        ListView list = Play.open().findViewById(R.id.listed_users);
        // The adapter stays null until the first page loads, so it is checked before its count.
        // That first page holds ten of hal's twelve followers.
        Play.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10, UserService.class);

        // Selecting index 9, the last loaded row, brings the list's end into view, which loads the
        // next page and takes the count from 10 to 12.
        list.setSelection(9);
        Play.until(() -> list.getAdapter().getCount() == 12, UserService.class);
    }

    @Test
    public void aListThatFailsToLoadSaysSo() {
        // The likers request for the key gone fails, and a toast is the only sign of that, so the
        // wait is for a toast.
        UserListFollowActivity.startListLikers(Play.start(Activity.class), "gone");
        UserListFollowActivity likers = Play.open();
        Play.until(() -> ShadowToast.getLatestToast() != null, UserListService.class);

        assertEquals(likers.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast());
        // When the load fails, no adapter is ever set on the list.
        assertNull(((ListView) likers.findViewById(R.id.listed_users)).getAdapter());
    }
}
