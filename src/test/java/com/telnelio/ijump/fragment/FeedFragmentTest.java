package com.telnelio.ijump.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnelio.ijump.CommentActivity;
import com.telnelio.ijump.R;
import com.telnelio.ijump.StandInTest;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.TestData;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.storage.Datastore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Feed tab against the API stand-in: a signed-in user who follows alice sees her 12 videos,
 * 10 a page; a card plays in its VideoView.
 */
public class FeedFragmentTest extends StandInTest {
    private static JsonObject sSession;
    private static String sNewest;
    private final List<Intent> mFeedRequests = new ArrayList<Intent>();
    private UserFeedFragment mFragment;

    /** Hosts the fragment as the Feed tab does. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(1);
            setContentView(frame);
        }
    }

    @BeforeClass
    public static void seed() throws Exception {
        sServer.addUser("viewer", "viewer@example.com", "secret1");
        sServer.addUser("alice", "alice@example.com", "secret2");
        sServer.follow("viewer", "alice");
        for (int i = 1; i <= 12; i++) {
            sNewest = sServer.addVideo("alice", "Jump " + i);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(sServer.url() + "/users/sign_in.json").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write("email=viewer%40example.com&password=secret1".getBytes("UTF-8"));
        out.close();
        sSession = new JsonParser().parse(new InputStreamReader(c.getInputStream(), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("data");
    }

    @Before
    public void signInAndShowFeed() throws Exception {
        TestData.freshProviders();
        Datastore ds = TelneLioApplication.getApplication().getDatastore();
        ds.put("secret", sSession.get("secret").getAsString());
        ds.put("access_token", sSession.get("access_token").getAsString());
        ds.put("user_id", sSession.getAsJsonObject("user").get("id").getAsLong());
        ds.put("username", "viewer");

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        mFragment = new UserFeedFragment();
        host.getSupportFragmentManager().beginTransaction().add(1, mFragment).commit();
        settle(10);
    }

    @Test
    public void feedShowsCardsWithTitlesAndOwners() {
        assertEquals(1, mFeedRequests.size());
        assertEquals(FeedService.URI_FEED, mFeedRequests.get(0).getData());
        assertEquals(10, mFragment.getListAdapter().getCount());
        View card = firstCard();
        assertEquals("Jump 12", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals("alice", ((TextView) card.findViewById(R.id.owner_name)).getText().toString());
    }

    @Test
    public void tappingACardOpensItsComments() {
        mFragment.getListView().performItemClick(firstCard(), 0, 0);

        Intent comments = shadowOf(mFragment.getActivity()).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(sNewest, comments.getStringExtra("hkey"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        ListView list = mFragment.getListView();
        list.setSelection(9);
        settle(12);

        assertEquals(2, mFeedRequests.size());
        assertNull(mFeedRequests.get(0).getStringExtra("paging_key"));
        assertNotNull(mFeedRequests.get(1).getStringExtra("paging_key"));
        assertEquals(12, mFragment.getListAdapter().getCount());
    }

    @Test
    public void playingACardStartsItsVideo() {
        View card = firstCard();
        card.findViewById(R.id.resume).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        VideoView video = (VideoView) card.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(shadow.getVideoPath(), shadow.getVideoPath().startsWith(sServer.url() + "/"));
        assertTrue(shadow.getVideoPath(), shadow.getVideoPath().endsWith(".mp4"));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    private View firstCard() {
        ListView list = mFragment.getListView();
        assertTrue(list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    /**
     * Plays the system until the list holds the wanted number of cards: runs the FeedService
     * requests the fragment starts, idles the main looper, and lets the loader's thread finish.
     */
    private void settle(int cards) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (FeedService.class.getName().equals(next.getComponent().getClassName())) {
                    mFeedRequests.add(next);
                    Robolectric.buildIntentService(FeedService.class, next).create().handleIntent();
                }
            }
            if (mFragment.getListAdapter() != null && mFragment.getListAdapter().getCount() >= cards
                    && mFragment.getListView().getChildCount() > 0) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The feed did not show " + cards + " cards");
    }
}
