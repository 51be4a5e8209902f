/*
 * Base for list-based feeds. It wraps the list in a header layout, keeps three feed adapters, and
 * watches scrolling so it can start video autoplay once a scroll settles. Subclasses choose the
 * list adapter and implement onRefreshClicked. Comment screens opened through startCommentActivity
 * report back so that the adapter that opened them can redraw.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.telnelio.ijump.CommentActivity;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.adapter.FeedAdapter;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.LogCat;

import java.util.Date;

public abstract class BaseFeedFragment extends ListFragment implements AbsListView.OnScrollListener{
    public Context mContext;
    private Datastore mDatastore;
    private long mCurrentUserId;
	/**
	 * Tagged with the concrete subclass name, since getClass is evaluated on the subclass
	 * instance.
	 */
	protected LogCat logcat = new LogCat().t(getClass().getSimpleName());
    
	protected FeedAdapter mFeedAdapter1;
	protected FeedAdapter mFeedAdapter2;
	protected FeedAdapter mFeedAdapter3;
	/**
	 * Adapter that opened the last comment screen; it is refreshed when that screen returns OK.
	 */
	protected FeedAdapter cAdapter;
	  
	/**
	 * Written on each scroll and read by the delayed runnable to tell whether a newer scroll has
	 * superseded it.
	 */
	private long lastscrolltime;
	private int scrollposition;
	View mContentView;
	private static final int MILLIS_BEFORE_STARTING_AUTOPLAY = 300;
	private boolean mAutoplayEnabled;
	
	protected abstract void onRefreshClicked(View mContentView);    
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		mCurrentUserId = TelneLioApplication.getApplication().getUserId_2();
		mDatastore = TelneLioApplication.getApplication().getDatastore();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The default list view is added inside the inflated header layout, and that outer layout
		// becomes the fragment's view.
		View innerView = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_header,
				null);
		innerView.findViewById(android.R.id.list);
		v.addView(innerView);
		// New adapters are made on every view creation, and each is given the current activity.
		mFeedAdapter1 = new FeedAdapter(mContext);
		mFeedAdapter2 = new FeedAdapter(mContext);
		mFeedAdapter3 = new FeedAdapter(mContext);
		mFeedAdapter1.mActivity = getActivity();
		mFeedAdapter2.mActivity = getActivity();
		mFeedAdapter3.mActivity = getActivity();
		mContentView = v;
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnScrollListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		boolean autoplayDisabled = true;
		// The Wi-Fi checks run only when autoplayDisabled is false; with it set to true,
		// short-circuiting leaves autoplay off.
		mAutoplayEnabled = !autoplayDisabled && Util.isWifiEnabled(mContext) && Util.isWifiConnected(mContext);	
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		startAutoplay(firstVisibleItem);
	}	
	
	/**
	 * Example: scrolls at 1000 ms and 1200 ms schedule runnables for 1300 ms and 1500 ms; the
	 * first sees lastscrolltime 1200, not its own 1000, and skips, so only the second autoplays
	 * the latest first visible position.
	 */
	private void startAutoplay(int firstVisibleItem) {
		if (mAutoplayEnabled) {
			final long scrolltime = new Date().getTime();
			lastscrolltime = scrolltime;
			scrollposition = firstVisibleItem;
			// only autoplay if no newer scroll happened in the meantime
			Runnable r = new Runnable() {
				@Override
				public void run() {
					FeedAdapter currentAdapter = (FeedAdapter) getListAdapter();
					// A null adapter, as before subclasses set one, skips autoplay.
					if (currentAdapter != null && lastscrolltime == scrolltime) {
						currentAdapter.videoCardManager.autoplay(scrollposition);
					}					
				}
			};
			Util.setRunnable(r, MILLIS_BEFORE_STARTING_AUTOPLAY);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	
	}
	
	/**
	 * Request code 4003 ties the result to the handler below; start_keyboard is added only when
	 * startKeyboard is true.
	 */
	public void startCommentActivity(FeedAdapter fa, String hkey, long videoOwnerId, boolean startKeyboard) {
		cAdapter = fa;
		Intent intent = new Intent(getActivity().getApplicationContext(), CommentActivity.class);
		intent.putExtra("hkey", hkey);
		intent.putExtra("owner_id", videoOwnerId);
		if (startKeyboard) {
			intent.putExtra("start_keyboard", "yes");
		}
		startActivityForResult(intent, 4003);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Util.log(requestCode + " " + resultCode, "requestCode, resultCode");
		// Non-OK results and other request codes change nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
            case 4003:
            	// cAdapter is set in startCommentActivity, but is null if the fragment was recreated meanwhile.
            	if (cAdapter != null) {
            		cAdapter.notifyDataSetChanged();
            	}
                break;
			}
		}
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			return null;
		}
	
		@Override
		protected void onPostExecute(String[] result) {
			// Runs on the UI thread after the empty background step: it calls refreshClear, asks
			// the subclass to refresh, then sleeps 500 ms on that thread.
			mDatastore.refreshClear();
			onRefreshClicked(mContentView);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
	}	
}
