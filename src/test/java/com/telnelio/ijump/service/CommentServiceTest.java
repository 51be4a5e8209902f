package com.telnelio.ijump.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.telnelio.ijump.StandInTest;
import com.telnelio.ijump.Play;
import com.telnelio.ijump.TestData;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.Comment;
import com.telnelio.ijump.model.response.CommentResponse;
import com.telnelio.ijump.provider.CommentProvider;
import com.telnelio.ijump.provider.VideoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * CommentService (list, post, delete, like) and FlagService on a comment, started as
 * CommentFragment starts them, against the API stand-in; each checks what the fragment reads.
 */
public class CommentServiceTest extends StandInTest {
    private static String sHkey;

    private Application mApp;
    private final TestData.Results mResults = new TestData.Results();

    @BeforeClass
    public static void seed() {
        sServer.addUser("olga", "olga@example.com", "secret1");
        sServer.addUser("carl", "carl@example.com", "secret2");
        sHkey = sServer.addVideo("olga", "Ski jump");
    }

    @Before
    public void setUp() throws Exception {
        TestData.freshProviders();
        mApp = RuntimeEnvironment.getApplication();
        TestData.signIn("carl@example.com", "secret2");
    }

    @Test
    public void listHoldsTheVideosCommentsNewestFirst() {
        sServer.addComment(sHkey, "olga", "First!");
        sServer.addComment(sHkey, "carl", "Nice one");
        CommentService.fetchCommentList(mApp, sHkey, null, mResults);
        Play.settle(CommentService.class);

        assertEquals(200, mResults.lastCode());
        assertEquals("", mResults.last().getString("paging_key"));
        CommentResponse list = Util.gson.fromJson(mResults.last().getString("comment_json"), CommentResponse.class);
        assertEquals("Nice one", list.data.comments.get(0).message);
        assertEquals("carl", list.data.comments.get(0).user.username);
    }

    @Test
    public void postedCommentComesBackAndIsCachedFirst() {
        Comment cached = new Comment();
        cached.id = 999;
        cached.user = TestData.user(5, "olga", "Olga");
        cached.user.profilePicSmall = cached.user.profilePicMedium = "/p.png";
        mApp.getContentResolver().insert(CommentProvider.buildVideoCommentsUri(sHkey),
                CommentProvider.toContentValues(sHkey, cached, sServer.url()));
        CommentService.createComment(mApp, sHkey, "Great landing", mResults);
        Play.settle(CommentService.class);

        assertEquals(200, mResults.lastCode());
        CommentResponse posted = Util.gson.fromJson(mResults.last().getString("comment_json"), CommentResponse.class);
        assertEquals("Great landing", posted.data.comment.message);
        assertNotNull(posted.data.comment.user.profilePicSmall);
        Cursor c = mApp.getContentResolver().query(CommentProvider.buildVideoCommentsUri(sHkey), null, null, null, "position ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(posted.data.comment.id, c.getLong(c.getColumnIndexOrThrow("_id")));
        c.close();
        c = mApp.getContentResolver().query(VideoProvider.buildVideoUri(sHkey), null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void deletedCommentReportsItsRowPosition() {
        long id = sServer.addComment(sHkey, "carl", "Oops");
        CommentService.deleteComment(mApp, sHkey, id, 3, mResults);
        Play.settle(CommentService.class);

        assertEquals(200, mResults.lastCode());
        assertEquals(3, mResults.last().getInt("position"));
        assertEquals(0, mResults.last().getInt("total_likes"));
    }

    @Test
    public void likeAndUnlikeReportTheNewCountAndRowPosition() {
        long id = sServer.addComment(sHkey, "olga", "Who likes this?");
        CommentService.likeComment(mApp, id, "2", true, mResults);
        Play.settle(CommentService.class);
        assertEquals(200, mResults.lastCode());
        assertEquals(1, mResults.last().getInt("total_likes"));
        assertEquals("2", mResults.last().getString("position"));

        CommentService.likeComment(mApp, id, "2", false, mResults);
        Play.settle(CommentService.class);
        assertEquals(200, mResults.lastCode());
        assertEquals(0, mResults.last().getInt("total_likes"));
    }

    @Test
    public void flaggedCommentEchoesItsId() {
        long id = sServer.addComment(sHkey, "olga", "Spam spam");
        mApp.startService(new Intent(mApp, FlagService.class).setData(FlagService.URI_FLAG_COMMENT)
                .putExtra("comment_id", "" + id).putExtra("result_receiver", mResults));
        Play.settle(FlagService.class);

        assertEquals(200, mResults.lastCode());
        assertEquals("" + id, mResults.last().getString("comment_id"));
    }
}
