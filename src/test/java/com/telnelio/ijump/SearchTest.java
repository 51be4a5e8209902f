package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnelio.ijump.fragment.UserListSearchFragment;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.service.UserService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search against the API stand-in: a hashtag link's results, then a typed keyword's
 * videos and people; a single video by its key.
 */
public class SearchTest extends ViewerSignedIn {
    /**
     * Key of alice's "Beach day #summer", used to open that single video.
     */
    private static String sBeach;
    /**
     * Set by open and read by every helper below.
     */
    private SearchActivity mScreen;

    @BeforeClass
    public static void seed() {
        sServer.addUser("alice", "alice@example.com", "secret2");
        sServer.addUser("bob", "bob@example.com", "secret3");
        sBeach = sServer.addVideo("alice", "Beach day #summer");
        sServer.addVideo("alice", "City walk");
        sServer.addVideo("bob", "Snow #winter");
    }

    /** Opens the screen with the intent SearchActivity.start sends. */
    private void open(String query, int type) {
        SearchActivity.start(mApp, query, type);
        mScreen = Play.open();
    }

    private ListView videos() {
        // Looked up by tag on each call, so it returns the fragment the screen currently holds.
        return ((ListFragment) mScreen.getSupportFragmentManager().findFragmentByTag("videos")).getListView();
    }

    private void waitForCards(int cards) {
        // An exact count, so waitForCards(0) waits for an empty result rather than a missing
        // adapter.
        Play.until(() -> videos().getAdapter() != null && videos().getAdapter().getCount() == cards, FeedService.class);
    }

    private String title(int card) {
        // Builds a new row (null convertView) instead of reading a laid-out child, so it works
        // before layout.
        View row = videos().getAdapter().getView(card, null, videos());
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void aHashtagThenAKeywordFindVideosAndPeople() {
        // Type 7 is what the hashtag link in PushTest opens with, and the header confirms it by
        // showing "#summer".
        open("summer", 7);
        // Only alice's beach video carries #summer; bob's "Snow #winter" must not match.
        waitForCards(1);
        assertEquals("#summer", ((TextView) mScreen.findViewById(R.id.header_title)).getText().toString());
        assertEquals("Beach day #summer", title(0));

        ((TextView) mScreen.findViewById(R.id.search_keywords_editbox)).setText("alice");
        mScreen.findViewById(R.id.search_button_layout).performClick();
        // The keyword "alice" finds both of her videos. "City walk", added later, is listed first.
        waitForCards(2);
        assertEquals("City walk", title(0));
        assertEquals("Beach day #summer", title(1));

        mScreen.findViewById(R.id.people_search).performClick();
        UserListSearchFragment people = (UserListSearchFragment) mScreen.getSupportFragmentManager().findFragmentByTag("people");
        // Waits, running UserService, until alice is the single person found.
        Play.until(() -> people.mUserListAdapter != null && people.mUserListAdapter.getCount() == 1, UserService.class);
        View row = people.mUserListAdapter.getView(0, null, (ListView) people.getView().findViewById(R.id.listed_users));
        assertEquals("alice", ((TextView) row.findViewById(R.id.fullname)).getText().toString());
        assertEquals(View.GONE, mScreen.findViewById(R.id.no_results).getVisibility());
    }

    @Test
    public void aKeywordWithoutVideosSaysSo() {
        open("summer", 7);
        waitForCards(1);
        ((TextView) mScreen.findViewById(R.id.search_keywords_editbox)).setText("nothing like this/that");
        mScreen.findViewById(R.id.search_button_layout).performClick();
        // The new keyword matches nothing, so the list empties to zero cards.
        waitForCards(0);

        assertEquals(View.VISIBLE, mScreen.findViewById(R.id.no_results).getVisibility());
    }

    @Test
    public void aSingleVideoShowsItsCardUnderTheLogo() {
        // Type 8 with a video's key shows that one video.
        open(sBeach, 8);
        waitForCards(1);

        assertEquals("Beach day #summer", title(0));
        assertEquals(View.VISIBLE, mScreen.findViewById(R.id.logo).getVisibility());
        // In this mode the keyword box is hidden and the logo is shown.
        assertEquals(View.GONE, mScreen.findViewById(R.id.search_keywords_editbox).getVisibility());
    }
}
