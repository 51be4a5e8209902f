package com.telnelio.ijump.service;

import static com.telnelio.ijump.TestData.column;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.telnelio.ijump.Play;
import com.telnelio.ijump.ViewerSignedIn;
import com.telnelio.ijump.provider.FeedProvider;

import org.junit.Test;

/**
 * View counting (ViewCounterService, which a card's play starts), against the API stand-in: the
 * counted view reaches the server, where it orders the popular feed.
 */
public class VideoServicesTest extends ViewerSignedIn {

    @Test
    public void viewedVideoRisesInThePopularFeed() {
        String viewed = sServer.addVideo("viewer", "Quiet one");
        sServer.addVideo("viewer", "Newer one");
        // The newer video would lead on a tie; one view makes this one's popularity score 1
        // against 0.
        ViewCounterService.startService(mApp, viewed);
        Play.settle(ViewCounterService.class);

        mApp.startService(new Intent(mApp, FeedService.class).setData(FeedService.URI_POPULAR));
        Play.settle(FeedService.class);
        assertEquals(viewed, column(FeedProvider.URI_FEEDS_POPULAR, "hkey"));
    }
}
