/*
 * Configures FeedFragment with FeedProvider's recent-feeds URI and FeedService's recent URI; it
 * adds no other behaviour.
 */
package com.telnelio.ijump.fragment;

import com.telnelio.ijump.provider.FeedProvider;
import com.telnelio.ijump.service.FeedService;

public class RecentFeedFragment extends FeedFragment {
 
	public RecentFeedFragment() {
		super(FeedProvider.URI_FEEDS_RECENT, FeedService.URI_RECENT);
	}
}
