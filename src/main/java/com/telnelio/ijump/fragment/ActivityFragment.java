/*
 * Shows a web feed with two tabs, news and following, in one WebView. The first load uses makeUrl,
 * which may append a one-shot last_news_at value from the datastore. Tab presses switch the URL
 * through the radio manager, and refresh reloads makeUrl after a delay.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.R;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.RadioManager;

public class ActivityFragment extends WebviewFragment {
	WebView mWebView;
	TextView mRefreshView;
	public static final int DELAY = 1000;
	private Datastore mDatastore;
	
    private RadioManager mHorizontalRadioButtons;
    Activity mActivity;
    
    private static final int TOTAL_BAR = 2;
    Button mNewsFeedView;
    Button mFollowingFeedView;
    private static final String NEWS_URL = "http://feeds.example/users/news_feed.html";
    private static final String FOLLOWING_URL = "http://feeds.example/users/following_feed.html";
    private static final int NEWS_CODE = 0;
    private static final int NEWS = 1;
    private static final int FOLLOWING_CODE = 1;
    private static final int FOLLOWING = 2;
    
    /**
     * Indexed by tab position: 0 is news and 1 is following, matching the button order given to
     * the radio manager.
     */
    private String[] mUrls = {   	
    	NEWS_URL,
    	FOLLOWING_URL,
    }; 	

    private String getUrl(int mode) {
    	return mUrls[mode];
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDatastore = TelneLioApplication.getApplication().getDatastore();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_activity, null);
		mWebView = (WebView) v.findViewById(R.id.explore_webview);
		mNewsFeedView = (Button) v.findViewById(R.id.bar_news);
		mFollowingFeedView = (Button) v.findViewById(R.id.bar_following);
		mActivity = getActivity();
		// Starts with tab 0 checked; onCheck receives the tab index, which getUrl uses directly,
		// so buttons and URLs must stay in the same order.
		mHorizontalRadioButtons = new RadioManager(new Button[] { 
				mNewsFeedView
				, mFollowingFeedView
			 }, 0, new RadioManager.onCheckListener() {
			@Override
			public void onCheck(int checked) {
				String url = getUrl(checked);
				setWebView(mWebView, url, true);
			}
		});
		return v;
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setWebView(mWebView, makeUrl(), true);
	}
 
	/**
	 * Example: a stored last_news_at of 1500 gives NEWS_URL?last_news_at=1500 and deletes the key,
	 * so the next call returns plain NEWS_URL; a stored 0 or an absent key adds nothing.
	 */
	public String makeUrl() {
		String url = NEWS_URL;
		long value = mDatastore.getLong("last_news_at", 0);
		if (value > 0) {
			mDatastore.remove("last_news_at");
			url = url + "?last_news_at=" + value;
		}		
		return url;		
	}
	
    @Override
	public void refresh() {
		super.refresh();
		// When a refresh view is present it turns grey, then after DELAY ms turns blue and
		// reloads; exceptions thrown there are swallowed.
		if (mRefreshView != null) {
			mRefreshView.setBackgroundResource(R.drawable.bt_light_grey);
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						mRefreshView.setBackgroundResource(R.drawable.bt_blue);
						mWebView.loadUrl(makeUrl());
					} catch (Exception e) {
						//no-op
					}
				}
				
			};
			mRefreshView.postDelayed(r, DELAY);
		}
	}
    
    @Override
    public void onLoaded(WebView view, String url) {
		super.onLoaded(view, url);
    }
}
