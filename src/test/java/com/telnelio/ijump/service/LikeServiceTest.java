/*
 * Tests LikeService.updateVideoLikeInCache on a cached video row, with no server involved. setUp
 * stores user ann (id 1, "Ann Lee") and video h9, which has one like, from Bob Ray. Each test then
 * updates that row and reads back the liked flag, total likes, likers text and the likers-link
 * JSON. The link JSON is parsed with Gson into LinkedText spans. The user row is inserted so the
 * update can show ann by her full name.
 */
package com.telnelio.ijump.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.telnelio.ijump.TestData;
import com.telnelio.ijump.model.LinkedText;
import com.telnelio.ijump.model.UserCompact;
import com.telnelio.ijump.model.Video;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.provider.VideoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The like shown on a cached card before the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class LikeServiceTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TestData.freshProviders();
        mContext = RuntimeEnvironment.getApplication();
        // Ann must be in UserProvider before the like, since the expected likers text names her as
        // "Ann Lee".
        mContext.getContentResolver().insert(UserProvider.URI_USERS,
                UserProvider.toContentValues(TestData.user(1, "ann", "Ann Lee")));
        Video video = TestData.video(9, "h9");
        video.totalLikes = 1;
        UserCompact bob = new UserCompact();
        bob.id = 7;
        bob.username = "bob";
        bob.fullName = "Bob Ray";
        video.latestLikers = new UserCompact[] { bob };
        mContext.getContentResolver().insert(VideoProvider.URI_VIDEOS, VideoProvider.toContentValues(mContext, video));
    }

    /**
     * Returns h9's liked flag, total likes, likers text and link JSON as strings, in projection
     * order. The flag reads back as "1" or "0".
     */
    private String[] likeColumns() {
        Cursor c = mContext.getContentResolver().query(VideoProvider.buildVideoUri("h9"), new String[] {
                VideoProvider.Column.LIKED, VideoProvider.Column.TOTAL_LIKES, VideoProvider.Column.LIKERS,
                VideoProvider.Column.LIKERSLINK }, null, null, null);
        c.moveToFirst();
        String[] row = { c.getString(0), c.getString(1), c.getString(2), c.getString(3) };
        c.close();
        return row;
    }

    @Test
    public void likeAddsTheUserToTheLikersTextAndUnlikeRemovesIt() {
        // Arguments: hkey, user id 1, username "ann", liked, and the new total of 2 likes.
        LikeService.updateVideoLikeInCache("h9", 1, "ann", true, 2, mContext);
        String[] row = likeColumns();
        assertEquals("1", row[0]);
        assertEquals("2", row[1]);
        // The new liker comes first, ahead of Bob Ray, and two likers take the plural "like this".
        assertEquals("Ann Lee, Bob Ray like this", row[2]);
        LinkedText[] links = new Gson().fromJson(row[3], LinkedText[].class);
        assertEquals(2, links.length);
        assertEquals("ann", links[0].username);
        // The second span covers "Bob Ray": "Ann Lee, " is 9 characters, so it starts at 9 and
        // ends 7 characters later at 16.
        assertEquals(9, links[1].start);
        assertEquals(16, links[1].end);

        LikeService.updateVideoLikeInCache("h9", 1, "ann", false, 1, mContext);
        row = likeColumns();
        assertEquals("0", row[0]);
        // After the unlike only Bob Ray remains, which takes the singular "likes this".
        assertEquals("Bob Ray likes this", row[2]);
    }

    @Test
    public void fromFiveLikesTheCountIsShown() {
        // With a total of 5, the text shows the count instead of names, and the first span is of
        // type TYPE_MORE_THAN_5_LIKERS.
        LikeService.updateVideoLikeInCache("h9", 1, "ann", true, 5, mContext);
        String[] row = likeColumns();
        assertEquals("5 likes", row[2]);
        assertEquals(LinkedText.TYPE_MORE_THAN_5_LIKERS, new Gson().fromJson(row[3], LinkedText[].class)[0].type);
    }
}
