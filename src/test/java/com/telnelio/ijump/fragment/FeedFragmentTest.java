/*
 * Checks the signed-in user's feed screen from start to card. seed() runs once for the class: it
 * adds a second user, makes "viewer" follow her and gives her twelve videos. showTheFeed() then
 * starts AppStartPoint before each test and waits until the list shows ten cards. Each test then
 * inspects the FeedService intents handed to Play, the list adapter and the first card's views.
 * All four tests share the seeded data, and sNewest is the key they expect on the top card.
 */
package com.telnelio.ijump.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.telnelio.ijump.AppStartPoint;
import com.telnelio.ijump.CommentActivity;
import com.telnelio.ijump.Play;
import com.telnelio.ijump.R;
import com.telnelio.ijump.ViewerSignedIn;
import com.telnelio.ijump.service.FeedService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

/**
 * The Feed tab against the API stand-in: a signed-in user who follows alice sees her 12 videos,
 * 10 a page; a card plays in its VideoView.
 */
public class FeedFragmentTest extends ViewerSignedIn {
    /**
     * Overwritten on every pass of the seeding loop, so it ends as the hkey of "Jump 12", the last
     * video added, which the tests expect at position 0.
     */
    private static String sNewest;
    private UserFeedFragment mFragment;

    /**
     * Static and run once before all tests rather than before each, so every test starts from
     * these same twelve videos.
     */
    @BeforeClass
    public static void seed() {
        sServer.addUser("alice", "alice@example.com", "secret2");
        sServer.follow("viewer", "alice");
        for (int i = 1; i <= 12; i++) {
            sNewest = sServer.addVideo("alice", "Jump " + i);
        }
    }

    @Before
    public void showTheFeed() {
        // The fragment is looked up by the R.id.main_content container and cast. If the start
        // activity puts another fragment there, this line throws ClassCastException.
        mFragment = (UserFeedFragment) Play.<AppStartPoint>start(AppStartPoint.class).getSupportFragmentManager()
                .findFragmentById(R.id.main_content);
        // Ten cards is one page of the twelve videos. Waiting for more would never finish here,
        // because no scroll has asked for the second page yet.
        settle(10);
    }

    @Test
    public void feedShowsCardsWithTitlesAndOwners() {
        List<Intent> requests = Play.started(FeedService.class);
        // Exactly one intent means only the first page was requested. A second one here would mean
        // the list fetched more without being scrolled.
        assertEquals(1, requests.size());
        assertEquals(FeedService.URI_FEED, requests.get(0).getData());
        assertEquals(10, mFragment.getListAdapter().getCount());
        View card = firstCard();
        // The newest video comes first, so card 0 carries the title of the last one seeded.
        assertEquals("Jump 12", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals("alice", ((TextView) card.findViewById(R.id.owner_name)).getText().toString());
    }

    @Test
    public void tappingACardOpensItsComments() {
        // Clicks position 0 with id 0, the same row that firstCard() returns while the list is
        // unscrolled.
        mFragment.getListView().performItemClick(firstCard(), 0, 0);

        // If no activity was started, getNextStartedActivity gives null and the next line fails
        // with NullPointerException instead of an assertion message.
        Intent comments = shadowOf(mFragment.getActivity()).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(sNewest, comments.getStringExtra("hkey"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        // Position 9 is the last of the ten loaded items. Bringing it into view is what should
        // trigger the next-page request, and settle(12) then waits for both pages.
        mFragment.getListView().setSelection(9);
        settle(12);

        List<Intent> requests = Play.started(FeedService.class);
        assertEquals(2, requests.size());
        // The first request has no paging_key, so it is the first page. The second carries the key
        // returned with that page.
        assertNull(requests.get(0).getStringExtra("paging_key"));
        assertNotNull(requests.get(1).getStringExtra("paging_key"));
        // 10 from the first page plus the remaining 2.
        assertEquals(12, mFragment.getListAdapter().getCount());
    }

    @Test
    public void playingACardStartsItsVideo() {
        View card = firstCard();
        card.findViewById(R.id.resume).performClick();
        // Lets the work queued by the click run before the VideoView is read.
        Play.idle();

        VideoView video = card.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The video path is checked against sServer's URL prefix and, on the next line, its .mp4
        // ending; the message shows the actual path on failure.
        assertTrue(shadow.getVideoPath(), shadow.getVideoPath().startsWith(sServer.url() + "/"));
        assertTrue(shadow.getVideoPath(), shadow.getVideoPath().endsWith(".mp4"));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    /**
     * getChildAt(0) is the first visible row. It is item 0 only while the list has not been
     * scrolled. The assertion gives a clear failure instead of a null card.
     */
    private View firstCard() {
        ListView list = mFragment.getListView();
        assertTrue(list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    /** Plays the system until the list holds the wanted number of cards. */
    private void settle(int cards) {
        // The adapter is checked for null first, because getListAdapter() can be null before the
        // fragment sets one. Requiring a child view as well ensures the rows are laid out, so
        // firstCard() has something to return.
        Play.until(() -> mFragment.getListAdapter() != null && mFragment.getListAdapter().getCount() >= cards
                && mFragment.getListView().getChildCount() > 0, FeedService.class);
    }
}
