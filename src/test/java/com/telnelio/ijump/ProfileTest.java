package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.service.UserService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Profiles against the API stand-in: another user's profile shows him, his counts and his two videos,
 * and its button follows and unfollows him; the app user's own profile offers settings instead; the
 * Me tab's Videos count is what its list holds.
 */
public class ProfileTest extends ViewerSignedIn {
    private static long sBobId;
    /**
     * Key of bob's later video, which clicking its row must pass on as the search query.
     */
    private static String sRooftop;

    @BeforeClass
    public static void seed() {
        sBobId = sServer.addUser("bob", "bob@example.com", "secret2");
        sServer.addUser("carol", "carol@example.com", "secret3");
        // This makes bob's follower count 1 and leaves his following count at 0.
        sServer.follow("carol", "bob");
        // Carol's clip on bob's "Skate park" is why her Me tab lists two videos: this one plus her
        // own "Garden".
        sServer.addClip(sServer.addVideo("bob", "Skate park"), "carol");
        sRooftop = sServer.addVideo("bob", "Rooftop");
        sServer.addVideo("carol", "Garden");
    }

    /** Opens a profile as every avatar and name in the app does, and waits for its videos. */
    private UserDetailActivity openProfile(long userId, String username, final int videos) {
        // A bare Activity is the launching context, so the profile opens the way it does from any
        // screen.
        UserDetailActivity.start(Play.start(Activity.class), userId, username);
        UserDetailActivity profile = Play.open();
        ListFragment fragment = (ListFragment) profile.getSupportFragmentManager().findFragmentById(R.id.user_detail_fragment);
        // The count must match exactly, so a videos value of 0 waits for an adapter that is set
        // but empty; FeedService is what Play.until runs while polling.
        Play.until(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == videos, FeedService.class);
        return profile;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean bobIsFollowedByViewer() throws Exception {
        for (JsonElement u : Play.get(sServer, "/bob/followers.json").getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("id").getAsLong() == sViewer) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anotherUsersProfileShowsHimHisCountsAndVideos() {
        UserDetailActivity profile = openProfile(sBobId, "bob", 2);

        assertEquals("bob", text(profile, R.id.title));
        // Carol's follow from seed(); the viewer does not follow bob at the start of this test.
        assertEquals("1", text(profile, R.id.tot_followers));
        assertEquals("0", text(profile, R.id.tot_following));
        assertEquals(profile.getString(R.string.follow), text(profile, R.id.btn_follow));

        // Below the profile's header, the newest video's row opens it
        ListView list = ((ListFragment) profile.getSupportFragmentManager().findFragmentById(R.id.user_detail_fragment)).getListView();
        // Position 0 is the header, so position 1 is the first video row, "Rooftop", added after
        // "Skate park".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent video = shadowOf(profile).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(sRooftop, video.getStringExtra("query"));
    }

    @Test
    public void theProfileButtonFollowsAndThenUnfollows() throws Exception {
        UserDetailActivity profile = openProfile(sBobId, "bob", 2);
        View follow = profile.findViewById(R.id.btn_follow);

        follow.performClick();
        Play.until(() -> "2".equals(text(profile, R.id.tot_followers)), UserService.class);
        assertTrue(bobIsFollowedByViewer());
        assertEquals(profile.getString(R.string.following), text(profile, R.id.btn_follow));

        follow.performClick();
        // After the second click the count drops back to carol's single follow.
        Play.until(() -> "1".equals(text(profile, R.id.tot_followers)), UserService.class);
        assertFalse(bobIsFollowedByViewer());
        assertEquals(profile.getString(R.string.follow), text(profile, R.id.btn_follow));
    }

    @Test
    public void theMeTabCountsTheOwnedAndContributedVideosItLists() {
        // Carol replaces the viewer for this test, so the Me tab shows her videos.
        TestData.signIn("carol@example.com", "secret3");
        AppStartPoint main = Play.start(AppStartPoint.class);
        ((ViewGroup) main.findViewById(R.id.bottom_bar)).getChildAt(4).performClick();

        // Both the list and the Videos tab's count must reach 2: "Garden", which she owns, and
        // "Skate park", which she added a clip to.
        Play.until(() -> {
            ListFragment me = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
            View videosTab = main.findViewById(R.id.tab_videos);
            return me.getListAdapter() != null && me.getListAdapter().getCount() == 2
                    && "2".equals(((TextView) videosTab.findViewById(R.id.tab_count)).getText().toString());
        }, FeedService.class);
    }

    @Test
    public void theOwnProfileOffersSettingsAndNoFollowButton() {
        // The viewer owns no videos, so the wait ends on an empty list.
        UserDetailActivity profile = openProfile(sViewer, "viewer", 0);

        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_settings).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btn_follow).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.title).getVisibility());
    }
}
