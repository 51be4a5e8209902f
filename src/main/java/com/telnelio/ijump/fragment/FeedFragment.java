/*
 * Abstract list fragment for a feed kept behind a content provider. It asks FeedService for pages
 * from mServiceUri, then reads the rows back through a CursorLoader on mContentUri. Service
 * results arrive through a ServiceResultReceiver: success stores the paging key and restarts the
 * loader, while failure counts a retry and passes the code to ErrorHandler. Scrolling near the end
 * requests the next page while a paging key exists. onStart fetches again from the first page when
 * the last request started over five minutes ago. mLoadingInBackground blocks concurrent requests
 * and decides whether an empty cursor keeps the list hidden.
 */
package com.telnelio.ijump.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.telnelio.ijump.AppStartPoint;
import com.telnelio.ijump.CommentActivity;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.adapter.FeedAdapter;
import com.telnelio.ijump.exception.ErrorHandler;
import com.telnelio.ijump.model.VideoCard;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.service.ServiceResultReceiver;

import java.util.Date;

/**
 * The only constructor takes two arguments, which the ValidFragment lint check flags because the
 * framework re-creates fragments through a no-argument constructor.
 */
@SuppressLint("ValidFragment")
public abstract class FeedFragment extends BaseFeedFragment implements
      LoaderManager.LoaderCallbacks<Cursor>, ServiceResultReceiver.IReceiver
{
   /**
    * After three failures in a row, loadMore only logs. reloadFeedFromServer or a successful
    * result resets the count.
    */
   private static final int MAX_RETRIES = 3;
   private final Uri mContentUri;
   private final Uri mServiceUri;
   private FeedAdapter mFeedAdapter;
   private ServiceResultReceiver mResultReceiver;
   /**
    * Start time in milliseconds of the last service request; 0 makes the first onStart treat the
    * feed as stale.
    */
   private long mLastLoadedFromServer = 0;
   /**
    * Null asks the service for the first page; a success replaces it with the key for the next
    * page.
    */
   private String mPagingKey = null;
   private boolean mIsMoreAvailable = false;
   private int mRetries = 0;

   private boolean mLoadingInBackground = false;
   private ErrorHandler mErrorHandler;

   public FeedFragment(Uri contentUri, Uri serviceUri)
   {
      mContentUri = contentUri;
      mServiceUri = serviceUri;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      mErrorHandler = TelneLioApplication.getApplication().getNewErrorHandler();
   }

   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      mResultReceiver = new ServiceResultReceiver(new Handler(), this);

      // inject the fragment into the adapter
      mFeedAdapter = mFeedAdapter1;
      // Gives the adapter a back-reference to this fragment; onDetach clears it again.
      mFeedAdapter.mFeedFragment = this;
      setListAdapter(mFeedAdapter);
      setEmptyText(getString(R.string.no_results_found));

      // TODO: seems like we want to show refresher if there is anything cached.
      setListShown(false);
      // The server request and the local loader both start here, so cached rows can show while the
      // fetch runs.
      reloadFeedFromServer();
      getLoaderManager().initLoader(0, null, this);
   }

   public void scrollToTop()
   {
      this.setSelection(0);
   }

   @Override
   public void onDetach()
   {
      super.onDetach();

      if (mFeedAdapter != null)
         mFeedAdapter.mFeedFragment = null;
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // try to reload if stale
      long now = new Date().getTime();
      // 300000 ms is five minutes. Example: if the last request was 6 minutes ago, the feed is
      // fetched again; if it was 2 minutes ago, only the local query is rerun.
      if (now - mLastLoadedFromServer > 300000L)
         reloadFeedFromServer();
      else
         reloadFromLocalDB();
   }

   public void reloadFromLocalDB()
   {
      try
      {
         // restartLoader can throw IllegalStateException when the fragment is not attached; it is
         // logged to Crashlytics instead of crashing.
         getLoaderManager().restartLoader(0, null, this);
      }
      catch (IllegalStateException ise)
      {
         Crashlytics.log(ise.getMessage());
      }
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      if (mResultReceiver != null)
      {
         mResultReceiver.setReceiver(null);
         mResultReceiver = null;
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Resets the shared previous player so a video does not keep playing while the feed is
      // paused.
      if (VideoPlayerManager.previousPlayer != null)
      {
         VideoPlayerManager.previousPlayer.reset();
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id)
   {
      // Rows without an hkey tag are not clickable through to comments.
      String hkey = (String) Util.getTag(v, R.string.tag_hkey);
      if (!TextUtils.isEmpty(hkey))
         CommentActivity.start(getActivity(), hkey);
   }

   @Override
   public void onScroll(AbsListView absListView, int firstVisibleItem,
         int visibleItemCount, int totalItemCount)
   {
      super.onScroll(absListView, firstVisibleItem, visibleItemCount,
            totalItemCount);

      // Loads when the last visible row is within three of the end. Example: first 10 + visible 8
      // = 18 >= 21 - 3 = 18, so a load is triggered.
      if (!mLoadingInBackground && mIsMoreAvailable)
         if (firstVisibleItem + visibleItemCount >= totalItemCount
               - 3)
         {
            Util.log("Infinite Scroll, load more.");
            loadMore();
         }
   }

   @Override
   public void onScrollStateChanged(AbsListView absListView, int scrollstate)
   {
      super.onScrollStateChanged(absListView, scrollstate);

      // State 0 is AbsListView's idle state, so a collection is requested only after scrolling
      // stops.
      if (scrollstate == 0)
         System.gc();
   }

   @Override
   protected void onRefreshClicked(View v)
   {
      reloadFeedFromServer();
   }

   public void reloadFeedFromServer()
   {
      // Starts again from the first page with a fresh retry count, but loadMore still does nothing
      // while a request is in flight.
      mPagingKey = null;
      mRetries = 0;
      loadMore();
   }

   private void loadMore()
   {
      if (!mLoadingInBackground)
         if (mRetries >= MAX_RETRIES)
         {
            Log.w("TelneLio_Dev", "Retries maxed out. " + MAX_RETRIES);
         }
         else
         {
            Activity activity = getActivity();
            if (activity != null)
            {
               Intent intent = new Intent(activity.getBaseContext(),
                     FeedService.class);
               intent.setData(mServiceUri);
               // The receiver travels in the intent so the service can report the result back to
               // onReceiveResult.
               intent.putExtra("result_receiver", mResultReceiver);
               intent.putExtra("paging_key", mPagingKey);
               activity.startService(intent);

               // The flag and timestamp change only when a service was actually started; with no
               // activity both stay as they were.
               mLoadingInBackground = true;
               mLastLoadedFromServer = new Date().getTime();
            }
         }
   }

   @Override
   public void onReceiveResult(int requestCode, int resultCode, Bundle resultData)
   {
      // Cleared for every result code, so the next scroll or refresh can issue a request.
      mLoadingInBackground = false;
      switch (resultCode)
      {
         case 200:

            mRetries = 0;
            // load more
            mPagingKey = resultData.getString("paging_key");
            // A null or empty key ends infinite scrolling until a full reload.
            mIsMoreAvailable = !TextUtils.isEmpty(mPagingKey);

            // refresh view
            try
            {
               //since this is getting called by an async task, we don't know if the 
               //activity ever been created at the time of callback
               if (getActivity() != null)
               {
                  // Restarting the loader re-queries mContentUri so the list shows whatever the
                  // fetch returned.
                  getLoaderManager().restartLoader(0, null, this);

                  if (getActivity() instanceof AppStartPoint)
                     ((AppStartPoint) getActivity()).completeRefresh();
               }
            } catch(IllegalStateException e)
            {
               Crashlytics.log("If you see this message, your solution to check getActivity is null is not working to prevent the illegal state exception");
            }
            break;

         default:
            // Each failure counts toward MAX_RETRIES; any success resets the count to zero.
            mRetries++;
            mErrorHandler.reset().setContext(getActivity())
                  .handle(resultCode, resultData);
            break;
      }

   }

   @Override
   public Loader<Cursor> onCreateLoader(int requestCode, Bundle args)
   {
      // Queries every row of mContentUri with no selection or sort order, using
      // VideoCard.projection for the columns.
      return new CursorLoader(getActivity().getBaseContext(), mContentUri,
            VideoCard.projection, null, null, null);
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
   {
      Preconditions.checkNotNull(mFeedAdapter);
      mFeedAdapter.changeCursor(cursor);
      // The list is shown when rows exist or no fetch is pending. An empty cursor during a fetch
      // keeps the progress state, while an empty cursor after the fetch shows the empty text.
      if (cursor == null)
      {
         setListShown(false);
      }
      else if (cursor.getCount() > 0 || !mLoadingInBackground)
      {
         setListShown(true);
      }
      else
      {
         setListShown(false);
      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader)
   {
      loader.reset();
      // Releases the adapter's cursor so it no longer reads from a reset loader.
      mFeedAdapter.swapCursor(null);
   }
}
