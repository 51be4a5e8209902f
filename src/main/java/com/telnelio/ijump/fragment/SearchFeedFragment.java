/*
 * Shows a server-backed video feed for one search, with the kind chosen by the numeric mType:
 * category lists, keyword or hashtag searches, or a single video looked up by key. loadMoreVideos
 * asks FeedService for a page, passing mPagingKey and mSearchReceiver. onReceiveResult stores the
 * next paging key and restarts the loader whose id is mType; searchFeedCallback maps that id to a
 * FeedProvider URI and swaps the resulting cursor into the adapter. Scrolling near the end
 * requests the next page while a paging key remains. changeKeywords starts a fresh search whose
 * counter lets stale replies be dropped.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telnelio.ijump.R;
import com.telnelio.ijump.SearchActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.adapter.FeedAdapter;
import com.telnelio.ijump.model.VideoCard;
import com.telnelio.ijump.provider.FeedProvider;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.service.ServiceResultReceiver;

public class SearchFeedFragment extends BaseFeedFragment implements ServiceResultReceiver.IReceiver {

    /**
     * onActivityCreated reads these arguments; when they are absent it reads the host activity's
     * intent extras under the same keys.
     */
    public static SearchFeedFragment newInstance(int type, String query) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("query", query);

        SearchFeedFragment f = new SearchFeedFragment();
        f.setArguments(args);
        return f;
    }

    private ListView mListView;
    private SearchActivity mActivity;

    private String mQuery;
    private String mPagingKey;
    private int mType;

    public TextView mTitleView;
    private ImageView mLogo;

    public FeedAdapter mFeedAdapter;
    /**
     * True while a FeedService request is in flight. It blocks overlapping page requests, and any
     * reply clears it.
     */
    private boolean mLoadingSearchInBackground = false;
    /**
     * newSearchIndex counts changeKeywords calls, and prevSearchIndex is the index echoed by the
     * last search reply; newSearchIndex > prevSearchIndex means a newer search is pending.
     */
    private int newSearchIndex = 0;
    private int prevSearchIndex = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = (SearchActivity) getActivity();

        // Arguments are read only while mQuery is unset, so a query and type already set on this
        // instance, for example by changeKeywords, are kept. checkNotNull throws when neither
        // arguments nor intent extras exist.
        if (mQuery == null) {
            Bundle args = getArguments();
            if (args == null || args.isEmpty()) {
                args = mActivity.getIntent().getExtras();
            }
            Preconditions.checkNotNull(args);

            mQuery = args.getString("query");
            mType = args.getInt("type");
        }

        // onReceiveResult does not check request code 6; this single receiver carries every page
        // reply.
        mSearchReceiver = new ServiceResultReceiver(new Handler(), this,
                6);

        mLogo = (ImageView) mActivity.findViewById(R.id.logo);
        mTitleView = (TextView) mActivity.findViewById(R.id.header_title);

        // Takes the adapter from the inherited mFeedAdapter1 field and gives it a back-reference
        // to this fragment, which onDetach clears.
        mFeedAdapter = mFeedAdapter1;
        String title = mQuery;

        mLogo.setVisibility(View.GONE);
        switch (mType) {
            case 1:
            case 2:
                // For types 1 and 2 the query is a JSON string array and the title is its first
                // element; for example, a query ["a","b"] is titled a.
                String[] str = Util.gson.fromJson(mQuery, String[].class);
                title = str[0];
                break;

            case 6:
                mLogo.setVisibility(View.GONE);
                break;

            case 7:
                // A char plus a String concatenates, so a query of cats is titled #cats.
                title = '#' + title;
                break;

            // Types 8 and 9 show a single video: the logo is visible, the title is empty, the
            // adapter is in single-video mode and the container background is white.
            case 8:
            case 9:
                mLogo.setVisibility(View.VISIBLE);
                title = "";

                mFeedAdapter.mSingleVideo = true;
                LinearLayout feedContainer = (LinearLayout) getView().findViewById(R.id.feed_container);
                feedContainer.setBackgroundColor(Util.getColor(mActivity.getApplicationContext(), R.color.white));
                break;
        }
        mTitleView.setText(title);

        mListView = getListView();
        mFeedAdapter.mSearchFeedFragment = this;
        setListAdapter(mFeedAdapter);

        // The first page is requested right away, while onStart separately fills the list from the
        // local database.
        loadMoreVideos();

        mListView.setOnScrollListener(this);
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        super.onScroll(absListView, firstVisibleItem, visibleItemCount,
                totalItemCount);

        // Loads when the last visible row is within two of the end; for example, first 10, visible
        // 8 and total 20 gives 20 >= 20. A null or empty paging key means there is no further
        // page, and the load methods skip calls while a request is in flight unless a newer search
        // is pending.
        if (firstVisibleItem + visibleItemCount + 2 >= totalItemCount
                && !Strings.isNullOrEmpty(mPagingKey)) {

            loadMoreVideos();
        }

    }

    /**
     * Switches to a keyword search (type 6) and bumps newSearchIndex, so the request below goes
     * out even if an older one is still running, and onReceiveResult discards the older reply. The
     * title text is set, but the view is hidden.
     */
    public void changeKeywords(final String query) {
        newSearchIndex ++;

        mQuery = query;
        mType = 6;
        mTitleView.setText(mQuery);
        mTitleView.setVisibility(View.GONE);
        loadMoreVideos();

    }

    private final LoaderManager.LoaderCallbacks<Cursor> searchFeedCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int code, Bundle arg1) {
            // Loader ids equal mType. Ids 1 and 2 map to fixed feeds, 6 and 8 to URIs built from
            // mQuery, and any other id, including 7, to a hashtag feed.
            Uri feedUri = null;
            switch (code) {
                case 1:
                    feedUri = FeedProvider.URI_FEEDS_POPULAR;
                    break;
                case 2:
                    feedUri = FeedProvider.URI_FEEDS_RECENT;
                    break;
                case 6:
                    feedUri = FeedProvider.buildSearchFeed(mQuery);
                    break;
                case 8:
                    feedUri = FeedProvider.buildHkeyFeed(mQuery);
                    break;
                default:
                    feedUri = FeedProvider.buildHashtagFeed(mQuery);
                    break;
            }
            return new CursorLoader(mActivity, feedUri, VideoCard.projection,
                    null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
            mFeedAdapter.changeCursor(c);
            // didReceiveResults stays false until a server reply succeeds, so the first load from
            // the local database never touches the no-results state.
            if (didReceiveResults) {
                if (c.moveToFirst()) {
                    mActivity.noVideosResults = false;
                } else {
                    mActivity.noVideosResults = true;

                    if (mType == 8 || mType == 9) {
                        //dont show "No results found" for single video page
                        mActivity.finish();
                        return;
                    }
                }
                // Reached for both empty and non-empty cursors; the activity decides what to show
                // from noVideosResults.
                mActivity.showNoResultsMessage();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            loader.reset();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        if (mFeedAdapter != null)
            mFeedAdapter.mSearchFeedFragment = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (VideoPlayerManager.previousPlayer != null) {
            VideoPlayerManager.previousPlayer.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected ProgressDialog mProgressDialog;
    private ServiceResultReceiver mSearchReceiver;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passes null to the receiver's setReceiver and drops the field, so the receiver keeps no
        // reference to this destroyed fragment.
        if (mSearchReceiver != null) {
            mSearchReceiver.setReceiver(null);
            mSearchReceiver = null;
        }
    }

    private boolean didReceiveResults = false;

    @Override
    public void onStart() {
        super.onStart();

        // the silent hkey lookup shows a progress dialog until the result arrives
        if (mType == 9) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.show();

        } else {
            reloadFromLocalDB();
        }

    }

    /**
     * Uses restartLoader rather than initLoader, so a changed mType or mQuery produces a new URI.
     * An IllegalStateException is logged to Crashlytics instead of propagating.
     */
    public void reloadFromLocalDB() {
        try {
            getLoaderManager().restartLoader(mType, null, searchFeedCallback);
        } catch (IllegalStateException ise) {
                Crashlytics.log(ise.getMessage());
        }
    }

    @Override
    protected void onRefreshClicked(View v) {
        reloadFeedFromServer();


    }

    public void reloadFeedFromServer() {
        // With the key cleared, the next request starts from the first page.
        mPagingKey = null;
        loadMoreVideos();
    }

    /**
     * Types other than 1, 2 and 6 through 9 request nothing.
     */
    private void loadMoreVideos() {
        switch (mType) {
            case 1:
            case 2:
                loadMoreCategoryVideos();
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                loadMoreSearchVideos();
                break;
        }
    }

    private void loadMoreSearchVideos() {
        // Requires a non-empty query and either no request in flight or a newer search pending. A
        // newer search sends an empty paging key to start from its own first page; for example,
        // after changeKeywords newSearchIndex is 1 and prevSearchIndex is 0, so the request goes
        // out with key "" and index 1.
        if (!Strings.isNullOrEmpty(mQuery) &&
                (!mLoadingSearchInBackground || newSearchIndex > prevSearchIndex)) {
            mLoadingSearchInBackground = true;
            new FeedService.Builder(mActivity).pagingKey(newSearchIndex > prevSearchIndex ? "" : mPagingKey).currentIndex(newSearchIndex)
                    .resultReceiver(mSearchReceiver).startSyncSearch(mQuery, mType);
        }
    }

    private void loadMoreCategoryVideos() {
        // Category loads carry no search index, so only the in-flight flag prevents duplicate
        // requests.
        if (!mLoadingSearchInBackground) {
            mLoadingSearchInBackground = true;
            new FeedService.Builder(mActivity).pagingKey(mPagingKey)
                    .resultReceiver(mSearchReceiver)
                    .startCategorySearch(mType);
        }
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode,
                                Bundle resultData) {
        // Cleared for every reply, success or failure, so the next scroll can request again.
        mLoadingSearchInBackground = false;
        if (mProgressDialog != null) {
            // Errors from dismiss are swallowed, and the field is nulled only when dismiss
            // succeeds.
            try {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (Exception e) {
            }
        }

        switch (resultCode) {
            case 200:
                didReceiveResults = true;

                // A missing paging_key gives null, which stops onScroll from paging further.
                mPagingKey = resultData.getString("paging_key");

                // For keyword searches, a reply whose index is below newSearchIndex belongs to a
                // superseded search and is not loaded; for example, a reply with index 0 while
                // newSearchIndex is 1 returns here.
                if (mType == 6) {
                    prevSearchIndex = resultData.getInt("index");
                    if (prevSearchIndex < newSearchIndex) {
                        return;
                    }
                }

                // A type 9 lookup returns the key it resolved; from then on the fragment acts as
                // type 8, with that key as its query.
                if (mType == 9){
                    mQuery = resultData.getString("hkey");
                    mType = 8;
                }

                getLoaderManager().restartLoader(mType, null,
                        searchFeedCallback);
                break;
            default:
                // Any non-200 code shows an alert whose OK button does nothing else; paging state
                // is left as it was.
                new AlertDialog.Builder(mActivity)
                        .setMessage(getString(R.string.oops_try_again))
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                    }
                                }).show();
                break;
        }
    }
}
