package com.telnelio.ijump.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.telnelio.ijump.TestData;
import com.telnelio.ijump.provider.FeedProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * FeedService's choice of API path and of the feed it stores into, for each service URI.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedServiceTest {
    private final FeedService mService = new FeedService();

    @Before
    public void setUp() throws Exception {
        TestData.freshProviders();
    }

    @Test
    public void pathsAndFeedsPerServiceUri() {
        Uri likes = FeedService.buildUserLikesUri("bob");
        assertEquals("/bob/profile_feed.json", mService.getFeedPath(likes));
        assertEquals(FeedProvider.buildUserLikesFeed("bob"), mService.getContentUri(likes));

        Uri hashtag = FeedService.buildSearchUri("surf", FeedService.CODE_USER_HASHTAG);
        assertEquals("/search.json", mService.getFeedPath(hashtag));
        assertEquals(FeedProvider.buildHashtagFeed("surf"), mService.getContentUri(hashtag));

        Uri hkey = FeedService.buildSearchUri("h1", FeedService.CODE_HKEY);
        assertEquals("/videos/h1.json", mService.getFeedPath(hkey));
        assertEquals(FeedProvider.buildHkeyFeed("h1"), mService.getContentUri(hkey));

        assertEquals("/in/tok.json", mService.getFeedPath(FeedService.buildSearchUri("tok", FeedService.CODE_TOKEN)));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void tokenUriHasNoFeedOfItsOwn() {
        mService.getContentUri(FeedService.buildSearchUri("tok", FeedService.CODE_TOKEN));
    }

    @Test
    public void ownedFeedIsFetchedAndStored() {
        final List<String> requests = new ArrayList<String>();
        final Bundle[] result = new Bundle[1];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedService.class)
            .setData(FeedService.buildUserOwnedUri("bob"))
            .putExtra("result_receiver", new ServiceResultReceiver(new ServiceResultReceiver.IReceiver() {
                @Override
                public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
                    result[0] = resultData;
                }
            }));
        IntentServiceController<FeedService> controller = Robolectric.buildIntentService(FeedService.class, intent).create();
        controller.get().mHttpRequestFactory = TestData.factory(
                "{\"data\":{\"videos\":[" + json("h1") + "," + json("h2") + "],\"paging_key\":\"p2\"}}", requests);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("GET ") && requests.get(0).endsWith("/bob/profile_feed.json?filter=posts&query=bob"));
        assertEquals("p2", result[0].getString("paging_key"));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
            .query(FeedProvider.buildUserOwnedFeed("bob"), null, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    private static String json(String hkey) {
        return "{\"id\":" + hkey.substring(1) + ",\"hkey\":\"" + hkey + "\",\"owner\":{\"id\":5,\"username\":\"bob\"},"
            + "\"contributors\":[],\"latest_comments\":[],\"latest_likers\":[]}";
    }
}
