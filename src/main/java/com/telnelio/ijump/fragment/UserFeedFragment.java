/*
 * Feed screen that reuses FeedFragment with the feed provider URI and feed service URI.
 */
package com.telnelio.ijump.fragment;

import com.telnelio.ijump.provider.FeedProvider;
import com.telnelio.ijump.service.FeedService;

public class UserFeedFragment extends FeedFragment
{
	public UserFeedFragment() {
		super (FeedProvider.URI_FEEDS_FEED, FeedService.URI_FEED);
	}
}
