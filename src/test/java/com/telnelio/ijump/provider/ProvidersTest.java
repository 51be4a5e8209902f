package com.telnelio.ijump.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;


import com.telnelio.ijump.TestData;
import com.telnelio.ijump.model.VideoCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The providers' URIs, inserts, queries and deletes as the services use them.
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

    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void feedRowsReadWithCardProjectionAndDeleteKeepsVideosOfOtherFeeds() {
        mResolver.bulkInsert(FeedProvider.URI_FEEDS_FEED, new ContentValues[] {
                FeedProvider.toContentValues(mContext, TestData.video(1, "h1")),
                FeedProvider.toContentValues(mContext, TestData.video(2, "h2")) });
        mResolver.bulkInsert(FeedProvider.URI_FEEDS_POPULAR, new ContentValues[] {
                FeedProvider.toContentValues(mContext, TestData.video(1, "h1")) });

        Cursor c = mResolver.query(FeedProvider.URI_FEEDS_FEED, VideoCard.projection, null, null, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(0, c.getColumnIndexOrThrow("_id"));
        assertEquals("h1", c.getString(12));        // VideoCardManager's hkey index
        assertEquals("Owner 1", c.getString(5));    // owner's full name
        c.close();

        mResolver.delete(FeedProvider.URI_FEEDS_FEED, null, null);
        assertEquals(0, count(mResolver.query(FeedProvider.URI_FEEDS_FEED, null, null, null, null)));
        assertEquals(1, count(mResolver.query(FeedProvider.URI_FEEDS_POPULAR, null, null, null, null)));
        assertEquals(0, count(mResolver.query(VideoProvider.buildVideoUri("h2"), null, null, null, null)));
    }

    @Test
    public void usersAndFollowsAsUserServiceWritesThem() {
        ContentValues follow = new ContentValues();
        follow.put("user_id", 1L);
        follow.put("follow_id", 7L);
        mResolver.bulkInsert(UserProvider.URI_USERS, new ContentValues[] {
                UserProvider.toContentValues(TestData.user(7, "bob", "Bob Ray")), follow });

        Cursor c = mResolver.query(UserProvider.buildFollowsUri(1), UserProvider.projection, null, null, null);
        c.moveToFirst();
        assertEquals("bob", c.getString(UserProvider.INDEX_USERNAME));
        c.close();

        mResolver.delete(UserProvider.buildFollowsUri(1, 7), null, null);
        assertEquals(0, count(mResolver.query(UserProvider.buildFollowsUri(1), null, null, null, null)));
        assertEquals(1, count(mResolver.query(UserProvider.buildUsernameUri("bob"), null, null, null, null)));
    }

    @Test
    public void commentsAreScopedToTheirVideo() {
        mResolver.bulkInsert(CommentProvider.buildVideoCommentsUri("h1"), new ContentValues[] {
                comment(11, "h1", "first"), comment(12, "h1", "second") });
        mResolver.insert(CommentProvider.buildVideoCommentsUri("h2"), comment(13, "h2", "other"));

        Cursor c = mResolver.query(CommentProvider.buildVideoCommentsUri("h1"), null, null, null, "position ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("first", c.getString(c.getColumnIndexOrThrow(CommentProvider.Column.MESSAGE)));
        c.close();

        mResolver.delete(CommentProvider.buildVideoCommentsUri("h1"), null, null);
        assertEquals(0, count(mResolver.query(CommentProvider.buildVideoCommentsUri("h1"), null, null, null, null)));
        assertEquals(1, count(mResolver.query(CommentProvider.buildVideoCommentsUri("h2"), null, null, null, null)));
    }

    @Test
    public void uploadRowIsUpdatedAndDeletedByPosition() {
        mResolver.bulkInsert(UploadClipProvider.URI_UPLOADS, new ContentValues[] {
                UploadClipProvider.toContentValues("h1", 5, "/a.mp4", "t01", 4, 9, -1, null, null, 2.5f, 480, 480),
                UploadClipProvider.toContentValues("h1", 5, "/b.mp4", "t02", 4, 9, -1, null, null, 1.5f, 480, 480) });
        Cursor c = mResolver.query(UploadClipProvider.URI_UPLOADS, null, null, null, null);
        c.moveToFirst();
        int position = c.getInt(UploadClipProvider.INDEX_POSITION);
        c.close();

        ContentValues s3 = new ContentValues();
        s3.put(UploadClipProvider.Column.S3_PATH, "clips/x.mp4");
        mResolver.update(UploadClipProvider.buildUri(position), s3, "position = ?", new String[] { position + "" });
        mResolver.delete(UploadClipProvider.buildUri(position + 1), null, null);

        c = mResolver.query(UploadClipProvider.URI_UPLOADS, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("clips/x.mp4", c.getString(UploadClipProvider.INDEX_S3_PATH));
        c.close();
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
