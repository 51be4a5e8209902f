/*
 * Tests the controls on a card of the Feed tab. Each test starts AppStartPoint, takes the
 * UserFeedFragment from main_content and waits for FeedService to fill the list. It then clicks a
 * card control and checks the card's state, the intent that was started or what the server
 * recorded. The seed runs once per class, so all tests share the same users and videos, and a
 * like, rejump or flag from one test stays for the others. The server sorts the feed by event time
 * and breaks ties by the higher video id, so the video added last leads the list.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnelio.ijump.fragment.UserFeedFragment;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.service.FlagService;
import com.telnelio.ijump.service.LikeService;
import com.telnelio.ijump.service.RejumpService;
import com.telnelio.ijump.service.UserListService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The actions on a card of the Feed tab, against the API stand-in: like, rejump (and the rejumpers
 * list it leads to), share and report through the card's menu.
 */
public class CardActionsTest extends ViewerSignedIn {
    /**
     * The hkey of the video the seed adds last; every test that acts on card() acts on this video.
     */
    private static String sHkey;
    private AppStartPoint mHost;
    private UserFeedFragment mFeed;

    /**
     * The viewer follows one user and is invited to another user's video, so the feed holds a
     * followed user's video and an invited one.
     */
    @BeforeClass
    public static void seed() {
        sServer.addUser("alice", "alice@example.com", "secret2");
        sServer.follow("viewer", "alice");
        sServer.addUser("carl", "carl@example.com", "secret4");
        // invite only puts the viewer among the video's invitees. The server's feed then lists the
        // video with the owner as actor.
        sServer.invite(sServer.addVideo("carl", "Party"), "viewer");
        // This video is added after the invited one, so it has the higher id and comes first when
        // both videos' times fall in the same second.
        sHkey = sServer.addVideo("alice", "Beach day");
    }

    @Before
    public void showTheFeed() {
        mHost = Play.start(AppStartPoint.class);
        mFeed = (UserFeedFragment) mHost.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The wait is on the adapter and on at least one laid-out row, since card() reads a child
        // view and not adapter data.
        Play.until(() -> mFeed.getListAdapter() != null && mFeed.getListView().getChildCount() > 0, FeedService.class);
    }

    private View card() {
        // getChildAt counts the rows on screen, so after a scroll this is the top visible card,
        // not adapter position 0.
        return mFeed.getListView().getChildAt(0);
    }

    @Test
    public void aCardOfAVideoTheUserIsInvitedToSaysWhoInvited() {
        // Selecting position 1 scrolls the invited video to the top, where card() finds it.
        mFeed.getListView().setSelection(1);
        Play.settle();

        TextView reason = card().findViewById(R.id.reason);
        assertTrue(reason.isShown());
        // The expected text uses the inviting user's name: for an invite, the server sends the
        // video's owner as feed_actor.
        assertEquals(mHost.getString(R.string.invited_by_x, "carl"), reason.getText().toString());
    }

    @Test
    public void likingACardSavesTheLikeAndMarksTheButton() throws Exception {
        card().findViewById(R.id.button_like).performClick();
        // The test waits until the button shows its selected state, running LikeService in the
        // meantime.
        Play.until(() -> card().findViewById(R.id.button_like).isSelected(), LikeService.class);

        // The server lists likers newest first, and the viewer is the only liker, so the viewer is
        // entry 0.
        assertEquals(sViewer, Play.get(sServer, "/videos/" + sHkey + "/likes.json").getAsJsonArray("users")
                .get(0).getAsJsonObject().get("id").getAsLong());
    }

    @Test
    public void rejumpingACardListsTheUserAmongItsRejumpers() {
        card().findViewById(R.id.button_rejump).performClick();
        // The rejump line is tapped only once it is shown, after RejumpService has run.
        Play.until(() -> card().findViewById(R.id.rejump_textview).isShown(), RejumpService.class);
        card().findViewById(R.id.rejump_textview).performClick();

        UserListFollowActivity rejumpers = Play.open();
        ListView users = rejumpers.findViewById(R.id.listed_users);
        // The rejumpers screen fills its list through UserListService.
        Play.until(() -> users.getChildCount() > 0, UserListService.class);
        assertEquals(rejumpers.getString(R.string.rejumps),
                ((TextView) rejumpers.findViewById(R.id.user_list_title)).getText().toString());
        // The server's addUser makes the username the first name, so the viewer's full name reads
        // viewer.
        assertEquals("viewer", ((TextView) users.getChildAt(0).findViewById(R.id.fullname)).getText().toString());
    }

    @Test
    public void sharingACardOffersItsWatchLink() {
        card().findViewById(R.id.button_dots).performClick();
        Play.tapMenuItem(R.string.share_video_title);

        // Sharing goes through a chooser, whose wrapped EXTRA_INTENT carries the text.
        Intent chooser = shadowOf(mHost).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected link is the server's base url, then /watch/ and the hkey, with the share
        // tracking query and the viewer's id as inviter_id.
        assertEquals(mHost.getString(R.string.share_video_text_this,
                sServer.url() + "/watch/" + sHkey + "?mtclk=andshr&inviter_id=" + sViewer),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void invitingToACardOffersItsInviteLinkToOtherApps() throws Exception {
        card().findViewById(R.id.btn_invite).performClick();
        Play.tapMenuItem(R.string.invite_with_other_apps);

        Intent invite = shadowOf(mHost).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The server builds invite_url from its own url, /in/ and the video's invite token, so it
        // is read back instead of rebuilt.
        String link = Play.get(sServer, "/videos/" + sHkey + ".json").getAsJsonObject("video").get("invite_url").getAsString();
        assertEquals(mHost.getString(R.string.invite_video_text_this, link + "?mtclk=andinv"),
                invite.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportingACardFlagsTheVideo() {
        card().findViewById(R.id.button_dots).performClick();
        // Report opens a submenu, and Flag in it sends the flag through FlagService.
        Play.tapMenuItem(R.string.report);
        Play.tapMenuItem(R.string.flag);
        Play.settle(FlagService.class);

        // One flag stays under the server's limit of three, so the video is still visible to the
        // later tests of this class.
        assertTrue(sServer.videoFlaggers(sHkey).contains(sViewer));
    }
}
