/*
 * Exercises FeedProvider, VideoProvider and CommentProvider through the application's
 * ContentResolver under Robolectric. TestData.freshProviders() runs before each test, so rows from
 * one test do not reach another. Rows are built with the providers' own toContentValues helpers
 * and read back by projection and column index. The fixed indexes 5, 12 and 27 to 30 are positions
 * in VideoCard.projection, so reordering that projection breaks these assertions.
 */
package com.telnelio.ijump.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;


import com.telnelio.ijump.TestData;
import com.telnelio.ijump.model.CommentCompact;
import com.telnelio.ijump.model.UserCompact;
import com.telnelio.ijump.model.Video;
import com.telnelio.ijump.model.VideoCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The providers' rules that the feeds and the comments rest on: a feed's delete keeps the videos
 * that another feed still shows, a card's comment rows keep their order, and comments are kept
 * and deleted per video.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        TestData.freshProviders();
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
    }

    /**
     * Reads the row count and closes the cursor, so the one-line queries below leave no cursor
     * open.
     */
    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void feedRowsReadWithCardProjectionAndDeleteKeepsVideosOfOtherFeeds() {
        // Video h1 goes into both the main and the popular feed, h2 only into the main feed. After
        // the main feed is deleted, h1 must survive and h2 must be gone.
        mResolver.bulkInsert(FeedProvider.URI_FEEDS_FEED, new ContentValues[] {
                FeedProvider.toContentValues(mContext, TestData.video(1, "h1")),
                FeedProvider.toContentValues(mContext, TestData.video(2, "h2")) });
        mResolver.bulkInsert(FeedProvider.URI_FEEDS_POPULAR, new ContentValues[] {
                FeedProvider.toContentValues(mContext, TestData.video(1, "h1")) });

        Cursor c = mResolver.query(FeedProvider.URI_FEEDS_FEED, VideoCard.projection, null, null, null);
        assertEquals(2, c.getCount());
        // No sort order is given, and the test expects the first inserted row, h1, first.
        c.moveToFirst();
        // "_id" must be present for CursorAdapter, which needs that column; here it must also be
        // the first column of the card projection.
        assertEquals(0, c.getColumnIndexOrThrow("_id"));
        assertEquals("h1", c.getString(12));        // VideoCardManager's hkey index
        assertEquals("Owner 1", c.getString(5));    // owner's full name
        c.close();

        mResolver.delete(FeedProvider.URI_FEEDS_FEED, null, null);
        assertEquals(0, count(mResolver.query(FeedProvider.URI_FEEDS_FEED, null, null, null, null)));
        assertEquals(1, count(mResolver.query(FeedProvider.URI_FEEDS_POPULAR, null, null, null, null)));
        // Querying h2 through VideoProvider's single-video URI finds nothing. Deleting the main
        // feed also removed the video row that no other feed held.
        assertEquals(0, count(mResolver.query(VideoProvider.buildVideoUri("h2"), null, null, null, null)));
    }

    @Test
    public void aCardsLatestCommentsFollowItsDescriptionAndTheSeeAllLink() {
        Video video = TestData.video(1, "h1");
        video.description = "Our jump";
        video.totalComments = 6;
        // The latest comments are given newest first. totalComments is 6, more than the three
        // given, which is the case that yields the "See all 6 comments" row.
        video.latestComments = new CommentCompact[] { latest("newest"), latest("older"), latest("oldest") };
        mResolver.insert(FeedProvider.URI_FEEDS_FEED, FeedProvider.toContentValues(mContext, video));

        Cursor c = mResolver.query(FeedProvider.URI_FEEDS_FEED, VideoCard.projection, null, null, null);
        c.moveToFirst();
        assertEquals("Owner 1 Our jump", c.getString(27));     // VideoCardManager's comment rows
        assertEquals("See all 6 comments", c.getString(28));
        // Only two of the three latest comments appear, oldest of the two first: "older" then
        // "newest", and "oldest" is left out. Each is prefixed with the writer's full name.
        assertEquals("Bob Ray older", c.getString(29));
        assertEquals("Bob Ray newest", c.getString(30));
        c.close();
    }

    /**
     * Fills only the message and the writer's full name, which is all the comment rows checked
     * above use.
     */
    private CommentCompact latest(String message) {
        CommentCompact comment = new CommentCompact();
        comment.message = message;
        comment.user = new UserCompact();
        comment.user.fullName = "Bob Ray";
        return comment;
    }

    @Test
    public void commentsAreScopedToTheirVideo() {
        // Two comments for h1 go in one bulkInsert and one for h2 on its own. The query by h1's
        // URI must return only h1's two.
        mResolver.bulkInsert(CommentProvider.buildVideoCommentsUri("h1"), new ContentValues[] {
                comment(11, "h1", "first"), comment(12, "h1", "second") });
        mResolver.insert(CommentProvider.buildVideoCommentsUri("h2"), comment(13, "h2", "other"));

        // Sorting by "position ASC" puts "first" on top, so the bulkInsert order is stored as the
        // rows' position.
        Cursor c = mResolver.query(CommentProvider.buildVideoCommentsUri("h1"), null, null, null, "position ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("first", c.getString(c.getColumnIndexOrThrow(CommentProvider.Column.MESSAGE)));
        c.close();

        // Deleting through h1's comments URI removes only h1's rows; h2's single comment stays.
        mResolver.delete(CommentProvider.buildVideoCommentsUri("h1"), null, null);
        assertEquals(0, count(mResolver.query(CommentProvider.buildVideoCommentsUri("h1"), null, null, null, null)));
        assertEquals(1, count(mResolver.query(CommentProvider.buildVideoCommentsUri("h2"), null, null, null, null)));
    }

    private ContentValues comment(long id, String hkey, String message) {
        com.telnelio.ijump.model.Comment comment = new com.telnelio.ijump.model.Comment();
        comment.id = id;
        comment.message = message;
        comment.user = TestData.user(7, "bob", "Bob Ray");
        comment.user.profilePicSmall = "/s.png";
        comment.user.profilePicMedium = "/m.png";
        return CommentProvider.toContentValues(hkey, comment, "http://host");
    }
}
