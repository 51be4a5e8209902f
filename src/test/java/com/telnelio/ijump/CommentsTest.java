/*
 * Exercises the comments screen for a video against the test API server while signed in as the
 * viewer. Before each test a new video is added and the feed service stores it. open then starts
 * the screen with that video's hkey and waits through waitForRows until the list holds the
 * expected rows, both as adapter items and as laid-out children. message pulls the comment text
 * out of a row so assertions can read it.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnelio.ijump.provider.VideoProvider;
import com.telnelio.ijump.service.CommentService;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.service.FlagService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The comments of a video against the API stand-in, as a card's comment button opens them:
 * the list, posting, deleting one's own comment, flagging another's.
 */
public class CommentsTest extends ViewerSignedIn {
    private String mHkey;
    private CommentActivity mScreen;
    private ListView mList;

    @BeforeClass
    public static void seed() {
        // Runs once per class, so the follow is shared by every test and the followed user's
        // videos reach the viewer's feed.
        sServer.addUser("alice", "alice@example.com", "secret2");
        sServer.follow("viewer", "alice");
    }

    /** A new video of alice's, in the viewer's stored feed as the Feed tab leaves it. */
    @Before
    public void loadTheFeed() {
        // A fresh video for each test keeps comments added by earlier tests out of the row counts.
        mHkey = sServer.addVideo("alice", "Beach day");
        storeTheFeed();
    }

    private void storeTheFeed() {
        // Starts FeedService on the feed URI and waits for it, so the new video is stored before
        // the screen opens.
        mApp.startService(new Intent(mApp, FeedService.class).setData(FeedService.URI_FEED));
        Play.settle(FeedService.class);
    }

    /** Opens the screen as BaseFeedFragment.startCommentActivity does and waits for the list. */
    private void open(int comments) {
        mScreen = Play.start(new Intent(mApp, CommentActivity.class).putExtra("hkey", mHkey).putExtra("owner_id", 0L));
        mList = mScreen.findViewById(R.id.comments_to_video);
        waitForRows(comments);
    }

    private void waitForRows(int rows) {
        // Both counts must match because rows are read through getChildAt, which only sees views
        // already laid out; CommentService is let run while waiting.
        Play.until(() -> mList.getAdapter() != null && mList.getAdapter().getCount() == rows
                && mList.getChildCount() == rows, CommentService.class);
    }

    /**
     * Searches the row depth-first for the first LinkEnabledTextView and returns its text, or null
     * when the subtree has none.
     */
    private static String message(View view) {
        if (view instanceof LinkEnabledTextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = message(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    @Test
    public void commentsShowAndANewOneIsPosted() {
        sServer.addComment(mHkey, "alice", "Nice #beach");
        open(1);
        assertEquals("Nice #beach", message(mList.getChildAt(0)));
        assertEquals("alice", ((TextView) mList.getChildAt(0).findViewById(R.id.fullname)).getText().toString());

        ((EditText) mScreen.findViewById(R.id.edit_comment)).setText("Great jump");
        // The posted comment is appended as the second row, and the input field is cleared
        // afterwards.
        mScreen.findViewById(R.id.new_comment).performClick();
        waitForRows(2);

        assertEquals("Great jump", message(mList.getChildAt(1)));
        assertEquals("", ((EditText) mScreen.findViewById(R.id.edit_comment)).getText().toString());
    }

    @Test
    public void anEmptyCommentIsNotSent() {
        open(0);
        ((EditText) mScreen.findViewById(R.id.edit_comment)).setText("   ");
        // Text of only spaces counts as empty: a toast is shown and no service is started.
        mScreen.findViewById(R.id.new_comment).performClick();

        assertEquals(mScreen.getString(R.string.your_comment_is_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void leavingWithATypedCommentAsksFirst() {
        open(0);
        ((EditText) mScreen.findViewById(R.id.edit_comment)).setText("Half a thought");
        // Back with typed text does not finish at once; the screen only finishes once yes is
        // confirmed.
        mScreen.onBackPressed();
        assertFalse(mScreen.isFinishing());

        Play.tapMenuItem(R.string.yes);
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void theWriterDeletesHisOwnComment() {
        sServer.addComment(mHkey, "alice", "First");
        sServer.addComment(mHkey, "viewer", "Oops");
        // Stores the feed again so the stored video row counts both comments before one is
        // deleted.
        storeTheFeed();
        open(2);
        View own = mList.getChildAt(1);
        // Only the row written by the viewer shows a delete button.
        assertEquals(View.VISIBLE, own.findViewById(R.id.delete_comment).getVisibility());
        assertEquals(View.GONE, mList.getChildAt(0).findViewById(R.id.delete_comment).getVisibility());

        own.findViewById(R.id.delete_comment).performClick();
        Play.tapMenuItem(R.string.delete);
        waitForRows(1);

        assertEquals("First", message(mList.getChildAt(0)));
        // Deleting also lowers the stored row's total_comments from 2 to 1.
        assertEquals("1", TestData.column(VideoProvider.buildVideoUri(mHkey), "total_comments"));
    }

    @Test
    public void anotherUsersCommentIsFlagged() {
        sServer.addComment(mHkey, "alice", "Rude words");
        open(1);
        View row = mList.getChildAt(0);
        row.findViewById(R.id.flag_comment).performClick();
        Play.tapMenuItem(R.string.flag);
        // Waits, while FlagService runs, for the row's flagged mark to appear.
        Play.until(() -> mList.getChildAt(0).findViewById(R.id.flagged).getVisibility() == View.VISIBLE, FlagService.class);

        String id = TelneLioApplication.getApplication().getDatastore().getString("flagged_comments");
        // Flagged comment ids are kept as one colon-separated string, so a single flag yields
        // exactly one entry.
        assertEquals(1, id.split(":").length);
    }
}
