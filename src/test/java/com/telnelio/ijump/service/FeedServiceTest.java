package com.telnelio.ijump.service;

import static com.telnelio.ijump.TestData.column;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;

import com.telnelio.ijump.Play;
import com.telnelio.ijump.ViewerSignedIn;
import com.telnelio.ijump.provider.FeedProvider;

import org.junit.Test;

/**
 * A profile's Likes tab (FeedService, as UserDetailFragment starts it) against the API stand-in: it
 * shares the owned videos' path, and stores only the videos the user likes, in the likes feed.
 */
public class FeedServiceTest extends ViewerSignedIn {

    @Test
    public void likesTabStoresTheLikedVideos() {
        String liked = sServer.addVideo("viewer", "Liked");
        sServer.addVideo("viewer", "Not liked");
        // The like goes through LikeService, so the server holds one liked and one unliked video
        // of the same owner.
        mApp.startService(new Intent(mApp, LikeService.class).setData(LikeService.URI_LIKE_VIDEO).putExtra("hkey", liked));
        Play.settle(LikeService.class);

        new FeedService.Builder(mApp).startFetchingUserLikes("viewer");
        Play.settle(FeedService.class);
        Cursor c = mApp.getContentResolver().query(FeedProvider.buildUserLikesFeed("viewer"), null, null, null, null);
        // Both videos are the viewer's own; only the liked one may land in the likes feed.
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(liked, column(FeedProvider.buildUserLikesFeed("viewer"), "hkey"));
    }
}
