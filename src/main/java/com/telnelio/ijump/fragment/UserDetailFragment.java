/*
 * Shows one user's profile as a list header (picture, name, tagline, website, follower and
 * following counts, and a follow or settings button) above a list that switches between that
 * user's video feed and liked feed. Data moves in two stages: FeedService and UserService fetch
 * from the network and report back through ServiceResultReceiver to onReceiveResult, which stores
 * the next paging key and restarts cursor loaders that read the local providers into the adapters
 * and header. Scrolling near the list end asks for the next page of the visible feed. onAttach
 * must run before onActivityCreated, which needs a username either in the arguments or in the host
 * activity's intent extras.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telnelio.ijump.AppStartPoint;
import com.telnelio.ijump.EventTracker;
import com.telnelio.ijump.FollowCache;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.R;
import com.telnelio.ijump.SearchActivity;
import com.telnelio.ijump.UserDetailActivity;
import com.telnelio.ijump.UserListFollowActivity;
import com.telnelio.ijump.UserSettingsActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.VideoPollManager;
import com.telnelio.ijump.adapter.FeedAdapter;
import com.telnelio.ijump.model.VideoCard;
import com.telnelio.ijump.provider.FeedProvider;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.service.UserService;
import com.telnelio.ijump.view.TabView;
import com.telnelio.ijump.widget.ExternalActivityFilter;
import com.telnelio.ijump.widget.LogCat;
import com.telnelio.ijump.widget.MenuDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Fragment for detail of one user, as well as one user's videos and feed info.
 *
 */
public class UserDetailFragment extends BaseFeedFragment implements ServiceResultReceiver.IReceiver {

  /**
   * Request codes that each ServiceResultReceiver carries back to onReceiveResult, whose switch
   * picks the handler by value, so the values must stay distinct.
   */
  private static final int REQUEST_USER_DETAIL = 1;
  private static final int REQUEST_CONTRIBUTED = 3;
  private static final int REQUEST_OWNED = 2;  
  private static final int REQUEST_LIKES = 4;
  private static final int REQUEST_FOLLOW_UNFOLLOW = 5;

  /**
   * Column order defines the IDX_USER_* positions below, so adding or moving a column means
   * renumbering them; for example "tagline" is element 10, which IDX_USER_TAGLINE reads.
   */
  private static final String[] USER_PROJECTION = {
      "_id", "profile_pic_medium",
      "full_name", "total_videos_owned",
      "total_followers", "total_followeds",
      "total_likes", "first_name",
      "last_name", "email",
      "tagline", "website",
      "total_contributed", "total_rejumps", 
      "category_name"};

  private static final int IDX_USER_ID = 0;
  private static final int IDX_USER_PROFILE_PIC = 1;
  private static final int IDX_USER_FULL_NAME = 2;
  private static final int IDX_USER_TOTAL_VIDEOS = 3;
  private static final int IDX_USER_TOTAL_FOLLOWERS = 4;
  private static final int IDX_USER_TOTAL_FOLLOWINGS = 5;
  private static final int IDX_USER_TOTAL_LIKES = 6;
  private static final int IDX_USER_FIRST_NAME = 7;
  private static final int IDX_USER_LAST_NAME = 8;
  private static final int IDX_USER_EMAIL = 9;
  private static final int IDX_USER_TAGLINE = 10;
  private static final int IDX_USER_WEBSITE = 11;
  private static final int IDX_USER_TOTAL_CONTRIBUTED = 12;
  private static final int IDX_USER_TOTAL_REJUMPED = 13;
  private static final int IDX_USER_CATEGORY_NAME = 14;
  
  private static final String[] FOLLOWS_PROJECTION = {
      "user_id", "follow_id"};

  /**
   * A Handler built with no arguments is bound to the Looper of the thread that creates the
   * fragment; it is passed to every result receiver made in onActivityCreated.
   */
  private Handler mHandler = new Handler();

  /**
   * Keys returned by the last successful fetch of each feed. A null key makes the next fetch start
   * at the first page, and a null or empty key after a fetch stops onScroll from asking for more.
   */
  private String mOwnedPagingKey;  
  private String mLikesPagingKey;
  private String mContributedPagingKey;
  
  /**
   * Zero when only a username was supplied; the user-detail loader then queries by username and
   * copies the id from the row it finds.
   */
  private long mUserId;
  private String mUsername;

  private TextView _title;
  private TabView mOwnedTab;
  private TabView mLikesTab;

  private FeedAdapter mOwnedFeedAdapter; 
  private FeedAdapter mLikesFeedAdapter;
  private FeedAdapter mContributedFeedAdapter;

  // Views in Header
  private ImageView mMugshotView;
  private TextView mFullnameView;
  private TextView mTaglineView;
  private TextView mWebsiteView;
  private Button mFollowView;
  private Button mEditSettingsView;
  private Button mFindFriendsView;
  private LinearLayout mTabBar;
  private TextView _mtitle;
  private LinearLayout mFollowBlock;

  private View mHeaderView;
  private View mFooterView; // For loading more videos.

  /**
   * Set when a tab click triggers that feed's first fetch, so choosing the tab again only swaps
   * the adapter.
   */
  private boolean mOwnedServiceCalled = false;
  private boolean mContributedServiceCalled = false;
  private boolean mLikedServiceCalled = false;

  /**
   * Set when a fetch starts and cleared when its result arrives, whatever the result code, so the
   * many scroll events near the list end start at most one request per feed at a time.
   */
  private boolean mLoadingOwnedInBackground = false; // async task status
  private boolean mLoadingLikesInBackground = false; // async task status
  private boolean mLoadingContributedInBackground = false; // async task status

  private ServiceResultReceiver mOwnedResultReceiver;
  private ServiceResultReceiver mContributedResultReceiver;
  private ServiceResultReceiver mLikesResultReceiver;
  private ServiceResultReceiver mFollowUnfollowResultReceiver;
  
  private Activity mActivity;
  private Context mContext;

  private long mAppUserId;
  private LinearLayout mFollowersContainer;
  
  private LinearLayout mFollowingContainer;
  private LinearLayout mUploadsContainer;
  private TextView mFollowersTot;
  private TextView mFollowingTot;
  private TextView mUploadsTot;
  private TextView mFollowersTab;
  private TextView mFollowingTab;
  private TextView mUploadsTab;
  private String mMugshotUrl;
  
  /**
   * Copied from the user row by the user-detail loader; the click handlers use them to ignore taps
   * on empty tabs, e.g. the likes tab does nothing while totalLikes is 0.
   */
  private int totalOwned;
  private int totalFollowers;
  private int totalFollowings;
  private int totalLikes;
  private int totalAdded;
  private int totalRejumped;
  private int totalMyVideos;
  private int screenWidth;
  
  /**
   * Keeps the activity as both context and activity and caches element 0 of Util.getScreenSize as
   * the width; all of these are needed before onActivityCreated and the loaders run.
   */
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mContext = activity;
    mActivity = activity;
    screenWidth = Util.getScreenSize(mContext)[0];
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Id of the signed-in app user, compared with mUserId to decide between the own-profile layout
    // (settings button, editable picture) and another user's layout (follow button).
    mAppUserId = ((TelneLioApplication)TelneLioApplication.getApplication()).getUserId_2();
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Arguments take priority; when they are absent or empty, the host activity's intent extras
    // must supply "user_id" and "username".
    Bundle bundle = getArguments();
    if (bundle == null || bundle.isEmpty()) {
      bundle = getActivity().getIntent().getExtras();
    }

    // The three adapters come from the base class under generic names; each gets a back-reference
    // to this fragment, which onDetach clears again.
    mOwnedFeedAdapter = mFeedAdapter1;
    mContributedFeedAdapter = mFeedAdapter2;
    mLikesFeedAdapter = mFeedAdapter3;

    // TODO refactor into the base class
    mOwnedFeedAdapter.mUserDetailFragment = this;
    mContributedFeedAdapter.mUserDetailFragment = this;
    mLikesFeedAdapter.mUserDetailFragment = this;

    // A missing "user_id" reads as 0, which is allowed and means lookup by username. A negative id
    // or an empty username is first logged to Crashlytics and then rejected below with
    // IllegalArgumentException.
    Preconditions.checkNotNull(bundle);
    mUserId = bundle.getLong("user_id", 0);
    mUsername = bundle.getString("username");

    if(mUserId<0 || Strings.isNullOrEmpty(mUsername)){
      Crashlytics.logException(new Exception("Id "+mUserId+" Username " + mUsername));
    }

    Preconditions.checkArgument(mUserId >= 0);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(mUsername));

    // One receiver per request kind, each tagged with its request code so onReceiveResult can tell
    // the replies apart; onDestroy detaches all four.
    mOwnedResultReceiver = new ServiceResultReceiver(mHandler, this, REQUEST_OWNED);
    mContributedResultReceiver = new ServiceResultReceiver(mHandler, this, REQUEST_CONTRIBUTED);
    mLikesResultReceiver = new ServiceResultReceiver(mHandler, this, REQUEST_LIKES);
    mFollowUnfollowResultReceiver = new ServiceResultReceiver(mHandler, this, REQUEST_FOLLOW_UNFOLLOW);

    // Title in the top bar
    _title = (TextView) getActivity().findViewById(R.id.title);

    // Add Header to ListView
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    
    // The header and footer are kept across a new activity being attached, so view fields and
    // listeners set here survive it; they are inflated again when still attached to an old list.
    if (mHeaderView == null || mHeaderView.getParent() != null) {
      // Inflated without a parent so that it can be added to the list as a header view.
      mHeaderView = inflater.inflate(R.layout.header_user_detail, null);
      mFollowBlock = (LinearLayout)Util.findView(mHeaderView, R.id.follow_follow);      
      mTabBar = (LinearLayout)Util.findView(mHeaderView, R.id.tab_bar);
      
      mFullnameView = (TextView)Util.findView(mHeaderView, R.id.fullname);
      
      mMugshotView = (ImageView)Util.findView(mHeaderView, R.id.mugshot);
      if(mAppUserId == mUserId){//is user profile, so open the settings when clicking on the mugshot
        mMugshotView.setOnClickListener(editSettings );
      }else
        ((ImageView)mHeaderView.findViewById(R.id.ico_edit)).setVisibility(View.GONE);
      mTaglineView = (TextView)Util.findView(mHeaderView, R.id.tagline); 
      mWebsiteView = (TextView)Util.findView(mHeaderView, R.id.website);
      mFollowView = (Button)Util.findView(mHeaderView, R.id.btn_follow);
      mEditSettingsView = (Button)Util.findView(mHeaderView, R.id.btn_settings);
      mFindFriendsView = (Button)Util.findView(mHeaderView, R.id.btn_find_friends);
      mOwnedTab = (TabView) Util.findView(mHeaderView, R.id.tab_videos);                
      mFollowersTab = (TextView) Util.findView(mHeaderView, R.id.tab_followers);
      mFollowingTab = (TextView) Util.findView(mHeaderView, R.id.tab_following);
      mUploadsTab = (TextView) Util.findView(mHeaderView, R.id.tab_uploads);
      mFollowersContainer = (LinearLayout) Util.findView(mHeaderView, R.id.followers_container);
      mFollowingContainer = (LinearLayout) Util.findView(mHeaderView, R.id.following_container);
      mUploadsContainer = (LinearLayout) Util.findView(mHeaderView, R.id.uploads_container);
      mFollowersTot = (TextView) Util.findView(mHeaderView, R.id.tot_followers);
      mFollowingTot = (TextView) Util.findView(mHeaderView, R.id.tot_following);
      mUploadsTot = (TextView) Util.findView(mHeaderView, R.id.tot_uploads);
      mLikesTab = (TabView) Util.findView(mHeaderView, R.id.tab_likes);

      // The check also requires mUserId > 0, so a profile opened by username only (id 0) always
      // takes the follow-button branch here.
      if (mUserId > 0 && mUserId == mAppUserId) { //this is me
        mEditSettingsView.setVisibility(View.VISIBLE);
        mEditSettingsView.setOnClickListener(editSettings );//set the settings details
      } else {
        mFollowView.setVisibility(View.VISIBLE);
        mFollowView.setOnClickListener(new View.OnClickListener() { // Follow or unfollow a user.
          @Override
          public void onClick(View v) {
            followOrUnfollowUser();
          }
        });

        // The initial button state comes from FollowCache, and every user-detail load sets it
        // again.
        markFollowing(FollowCache.isFollowing(mUserId));
      }
    }

    if (mFooterView == null || mFooterView.getParent() != null) {
      mFooterView = inflater.inflate(R.layout.footer_loading, null);
    }    

    // On older Android versions a ListView rejects header and footer views once an adapter is set,
    // so the adapter is cleared first; setupTabs attaches the owned feed adapter afterwards.
    setListAdapter(null);
    getListView().addHeaderView(mHeaderView);
    getListView().addFooterView(mFooterView);

    // setupTabs selects the owned tab and sets its adapter; then the first owned page is requested
    // with the paging key, which is still null. The footer must already be inflated, because
    // loadMoreOwnedVideos shows it.
    setupTabs(); 

    loadMoreOwnedVideos(); 

    // view
    getListView().setOnScrollListener(this);

    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

        // key is 'hkey' for owned/contributed/likes feed item click.
        // key is 'username' for follower/followee feed item click
        String hkey = (String)v.getTag(R.string.tag_hkey);
        String username = (String)v.getTag(R.string.tag_username);
        ListAdapter currentAdapter = getListAdapter();

        if (!Strings.isNullOrEmpty(hkey) 
            && (currentAdapter == mOwnedFeedAdapter || currentAdapter == mContributedFeedAdapter || currentAdapter == mLikesFeedAdapter)) { //Is feed item

          // The key is passed to SearchActivity along with the literal 8, unchanged.
          SearchActivity.start(mContext, hkey, 8);                 

        } else if (!Strings.isNullOrEmpty(username)) { // clicked on follower/followee
          // The row id from the list is passed on as the user id of the profile to open.
          UserDetailActivity.start(getActivity(), id, username);
        }
      }
    }); 


  }

  /**
   * The scroll state is ignored; paging is driven only from onScroll.
   */
  public void onScrollStateChanged(AbsListView view, int scrollState) {

  }

  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

    // Fires once the last visible row is within two of the end. For example, with 10 rows scrolled
    // past, 8 visible and 20 in total, 10 + 8 + 2 = 20 ≥ 20, so the next page is requested. The
    // count includes the header and footer views. Only the visible feed with a non-empty key
    // fetches, and the loading flags drop repeat calls.
    if(firstVisibleItem + visibleItemCount + 2 >= totalItemCount) { // 2 is just some threshold.
      ListAdapter curAdapter = getListAdapter();
      if(curAdapter == mOwnedFeedAdapter && !Strings.isNullOrEmpty(mOwnedPagingKey)) {
        loadMoreOwnedVideos();
      } 
      else if(curAdapter == mLikesFeedAdapter && !Strings.isNullOrEmpty(mLikesPagingKey)) {
        loadMoreLikes();
      }
    }
  }

  private ExternalActivityFilter setInviteToTelneLioTexts() {
    mContext.getResources();
    String share_url = "http://app.example/l/gi/" + mAppUserId;
    return null;
  }

  /**
   * Builds a menu with one item per app the filter reports. Each item shares through its app and
   * logs an event. A copy-link item puts an invite URL built from the app user's id on the
   * clipboard and shows a toast, and a cancel item has no listener.
   */
  public MenuDialog buildInvitePopup() {

    MenuDialog.Builder builder = new MenuDialog.Builder(mContext);
    builder.setMessage(R.string.telnelio_is_more_fun_with_friends);    
    final ExternalActivityFilter filter = setInviteToTelneLioTexts();
    final List<ExternalActivityFilter.externalApp> apps = filter.getInstalledSupportedApps();
    for(int i = 0; i < apps.size(); ++i) {
      final ExternalActivityFilter.externalApp ea = apps.get(i);
      builder.addItem(new MenuDialog.Item(ea.getLabel(), 4, new View.OnClickListener(){
        @Override
        public void onClick(View v) {  	    	
          filter.share(ea.getName());
          EventTracker.addEvent("Invite Friends to use TelneLio via  Clicked");
        }
      }).setDrawableLeft(builder.resizeDrawable(ea.getIcon(),30,30)));
    }
    builder.addItem(new MenuDialog.Item(mContext.getString(R.string.copy_link), 4, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(mContext.getResources().getString(R.string.invite_to_telnelio_url), "http://app.example/l/gi/" + mAppUserId);
        clipboard.setPrimaryClip(clip);
        EventTracker.addEvent("Copy General Invite URL Clicked");
        // The cast holds because mContext is set from the attached activity in onAttach.
        Util.toast((Activity)mContext, R.string.done);
      }
    }).setDrawableLeft(builder.resizeDrawable(R.drawable.copy_to_clipboard,30,30)));
    builder.addItem(new MenuDialog.Item(mContext.getString(R.string.cancel), 0, null));
    return builder.build();
  }
  

  /**
   * Clears the back-references set in onActivityCreated, so the adapters stop pointing at a
   * detached fragment.
   */
  public void onDetach() {
    super.onDetach();
    // TODO refactor into the base class
    if (mOwnedFeedAdapter != null) { mOwnedFeedAdapter.mUserDetailFragment = null; }
    if (mContributedFeedAdapter != null) { mContributedFeedAdapter.mUserDetailFragment = null; }
    if (mLikesFeedAdapter != null) { mLikesFeedAdapter.mUserDetailFragment = null; }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only a result code of 1000 is handled, whatever the request code. The new picture URL from
    // the extras replaces the picture with FIT_XY scaling; a null or empty URL leaves the picture
    // unchanged.
    if(resultCode == 1000) {
      String newMugShotUrl = data.getExtras().getString("profile_pic_medium");
      if(!Strings.isNullOrEmpty(newMugShotUrl)) {
        mMugshotView.setScaleType(ImageView.ScaleType.FIT_XY); 
        ImageLoader.getInstance().displayImage(newMugShotUrl, mMugshotView);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Each receiver was built with this fragment as its target; setReceiver(null) replaces that
    // target, and the field is dropped so nothing here reuses it after destruction.
    if (mOwnedResultReceiver != null) {
      mOwnedResultReceiver.setReceiver(null);
      mOwnedResultReceiver = null;
    }
    if (mLikesResultReceiver != null) {
      mLikesResultReceiver.setReceiver(null);
      mLikesResultReceiver = null;
    }
    if (mContributedResultReceiver!= null) {
      mContributedResultReceiver.setReceiver(null);
      mContributedResultReceiver = null;
    }
    if (mFollowUnfollowResultReceiver != null) {
      mFollowUnfollowResultReceiver.setReceiver(null);
      mFollowUnfollowResultReceiver = null;
    }
  }
  
  // Stop the playing video when the fragment is paused.
  @Override
  public void onPause() {
    super.onPause();
    if (VideoPlayerManager.previousPlayer != null) {
      VideoPlayerManager.previousPlayer.reset();
    }
  }
  
  @Override
  public void onStart(){
    super.onStart();
  }
  
  @Override
  public void onResume() {
    super.onResume();    // Reload the data once jumped back to this view.
    // Every loader is restarted on each resume, so changes made to the local provider data while
    // another screen was showing, such as in settings, appear here.
    reloadFromLocalDB();
  }

  /**
   * Reload Local DB records.
   *
   */
  public void reloadFromLocalDB() {
    // Loader ids pair with callbacks: 1 is the user row, 2 the owned feed, 3 the contributed feed
    // and 4 the liked feed. The result handlers restart the same ids, so the two places must stay
    // in step. Nothing is restarted while no activity is attached.
    if (getActivity() != null) {
      getLoaderManager().restartLoader(1, null, userDetailCallback);
      getLoaderManager().restartLoader(2, null, ownedFeedCallback);
      getLoaderManager().restartLoader(3, null, contributedFeedCallback);
      getLoaderManager().restartLoader(4, null, likesFeedCallback);
    }    
  }

  /**
   * Restarts only the user row loader and, unlike reloadFromLocalDB, does not check for an
   * attached activity first.
   */
  public void reloadUserDetailFromLocalDB() {
    getLoaderManager().restartLoader(1, null, userDetailCallback);
  }

  
  @Override
  protected void onRefreshClicked(View v) {  
	// Restarts paging of whichever feed tab is showing; see refresh.
	refresh();
  }

  private void setupTabs() {
    // The owned tab is the default selection and adapter.
    selectTab(mOwnedTab);
    setListAdapter(mOwnedFeedAdapter);
    mOwnedTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps are ignored while the user's video total (owned + rejumped + contributed) is 0.
        if(totalMyVideos > 0) {
          selectTab(v);
          setListAdapter(mOwnedFeedAdapter);
          if(!mOwnedServiceCalled) {
            mOwnedServiceCalled = true;
            loadMoreOwnedVideos();  
          }
        }
      }
    });

    mLikesTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(totalLikes > 0) {
          selectTab(v);
          setListAdapter(mLikesFeedAdapter);
          if(!mLikedServiceCalled) {
            mLikedServiceCalled = true;
            loadMoreLikes();  
          }  
        }        
      }
    });

    // The follower list opens only when the loaded count is above zero; the following container
    // below works the same way.
    mFollowersContainer.setOnClickListener(new View.OnClickListener() { // the tab for showing total number of followers
      @Override
      public void onClick(View v) {
        if(totalFollowers > 0) { //At least one follower
          UserListFollowActivity.startListFollowers(mContext, mUserId, mUsername);
        }
      }
    });

    mFollowingContainer.setOnClickListener(new View.OnClickListener() { // the tab for showing total number of followings
      @Override
      public void onClick(View v) {
        if(totalFollowings > 0) { //At least one following
          UserListFollowActivity.startListFollowings(mContext, mUserId, mUsername);
        }
      }
    });

    mUploadsContainer.setOnClickListener(new View.OnClickListener() { // the tab for showing total number of pending uploads
      @Override
      public void onClick(View v) {
        // Nothing to do yet.
      }
    });
  }

  /**
   * Both tabs are cleared before the given view is selected, so exactly one of them shows as
   * selected when v is one of the two.
   */
  private void selectTab(View v) {
    mOwnedTab.setSelected(false);
    mLikesTab.setSelected(false);


    v.setSelected(true);
  }

  /**
   * Does nothing while an owned fetch is running. Otherwise it shows the footer spinner and
   * fetches the page after mOwnedPagingKey (the first page when the key is null); the reply
   * arrives in onOwnedResultReceived.
   */
  private void loadMoreOwnedVideos() {
    if(!mLoadingOwnedInBackground) {
      mLoadingOwnedInBackground = true;
      mFooterView.setVisibility(View.VISIBLE);
      new FeedService.Builder(getActivity())
      .pagingKey(mOwnedPagingKey)
      .resultReceiver(mOwnedResultReceiver)
      .startFetchingOwned(mUsername);
    }
  }

  /**
   * Same pattern as loadMoreOwnedVideos, for the liked feed, with its own flag, key and receiver.
   */
  private void loadMoreLikes() {
    if (!mLoadingLikesInBackground) {
      mLoadingLikesInBackground = true;
      mFooterView.setVisibility(View.VISIBLE);
      new FeedService.Builder(getActivity())
      .pagingKey(mLikesPagingKey)
      .resultReceiver(mLikesResultReceiver)
      .startFetchingUserLikes(mUsername);
    }
  }

  /**
   * Routes each reply by the request code its receiver was built with. An unknown code throws
   * UnsupportedOperationException, which is not caught here. getLoaderManager throws
   * IllegalStateException once the fragment is no longer attached, and that case is only logged.
   */
  public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
    Util.log(requestCode, "requestCode");
    try {
      switch (requestCode) {
      case REQUEST_OWNED:
        onOwnedResultReceived(resultCode, resultData);
        break;
      case REQUEST_LIKES:
        onLikesResultReceived(resultCode, resultData);
        break;
      case REQUEST_CONTRIBUTED:
        onContributedResultReceived(resultCode, resultData);
        break;
      case REQUEST_FOLLOW_UNFOLLOW:
        //following/unfollowing a user from here, refresh follow status in user detail
        getLoaderManager().restartLoader(1, null, userDetailCallback);
        break;
      default:
        throw new UnsupportedOperationException("Request " + requestCode + " is not supported.");
      }
    } catch (IllegalStateException ise) {
      Crashlytics.log(ise.getMessage());
    }
  }

  /**
   * The flag and footer are reset for every result code, so a failed fetch can be retried by
   * scrolling. Only 200 stores the new key, reloads the owned feed and the user row (whose counts
   * may have changed) and ends the host's refresh. A null key in the result stops further paging.
   */
  private void onOwnedResultReceived(int resultCode, Bundle resultData) {
    mLoadingOwnedInBackground = false;
    mFooterView.setVisibility(View.GONE);
    switch (resultCode) {
    case 200:
      mOwnedPagingKey = resultData.getString("paging_key");
      LoaderManager loaderManager = getLoaderManager();
      loaderManager.restartLoader(2, null, ownedFeedCallback);
      loaderManager.restartLoader(1, null, userDetailCallback);
      onRefreshComplete();
      break;
    }
  }
  
  /**
   * Only hosts that are an AppStartPoint are told that the refresh has finished; other hosts are
   * left alone.
   */
  private void onRefreshComplete() {
    if(getActivity() instanceof AppStartPoint){
      ((AppStartPoint)getActivity()).completeRefresh();
    }
  }

  /**
   * Handles contributed-feed replies the same way as owned ones, restarting loader 3 instead of 2.
   */
  private void onContributedResultReceived(int resultCode, Bundle resultData) {
    mLoadingContributedInBackground = false;
    mFooterView.setVisibility(View.GONE);
    switch (resultCode) {
    case 200:
      mContributedPagingKey = resultData.getString("paging_key");
      LoaderManager loaderManager = getLoaderManager();
      loaderManager.restartLoader(3, null, contributedFeedCallback);
      loaderManager.restartLoader(1, null, userDetailCallback);
      onRefreshComplete();
      break;
    }
  }

  /**
   * Resets the visible feed's key to null so the fetch restarts at the first page; other adapters
   * are ignored. If a fetch for that feed is already running, the loading flag makes the call a
   * no-op, and that fetch's reply then overwrites the null key.
   */
  public void refresh() {
    ListAdapter currentAdapter = getListAdapter();
    if(currentAdapter == mOwnedFeedAdapter) {
      mOwnedPagingKey = null;
      loadMoreOwnedVideos();
    } else if(currentAdapter == mLikesFeedAdapter) {
      mLikesPagingKey = null;
      loadMoreLikes();
    }
  }

  /**
   * Handles liked-feed replies the same way as owned ones, restarting loader 4.
   */
  private void onLikesResultReceived(int resultCode, Bundle resultData) {
    mLoadingLikesInBackground = false;
    mFooterView.setVisibility(View.GONE);
    switch (resultCode) {
    case 200:
      mLikesPagingKey = resultData.getString("paging_key");
      LoaderManager loaderManager = getLoaderManager();
      loaderManager.restartLoader(4, null, likesFeedCallback);
      loaderManager.restartLoader(1, null, userDetailCallback);
      onRefreshComplete();
      break;
    }
  }

  // ----------------- Loaders -------------------------- 
  private final LoaderManager.LoaderCallbacks<Cursor> userDetailCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public Loader<Cursor> onCreateLoader(int code, Bundle data) {
      // Queries by id once one is known (above zero), otherwise by username; loader 1 switches to
      // the id query after onLoadFinished has filled mUserId.
      return mUserId > 0 ? 
          new CursorLoader(getActivity(), UserProvider.buildUserUri(mUserId), USER_PROJECTION, null, null, null)
      : new CursorLoader(getActivity(), UserProvider.buildUsernameUri(mUsername), USER_PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // An empty cursor leaves the header exactly as it was.
      boolean cursorIsNotEmpty = cursor.moveToFirst();
      
      if(cursorIsNotEmpty){        
        // Adopts the id from the row when the screen was opened by username only, so later loads,
        // follow calls and follow lists use the real id.
        if(mUserId == 0){
          mUserId = cursor.getLong(IDX_USER_ID);
        }
        mMugshotUrl = cursor.getString(IDX_USER_PROFILE_PIC);
        totalOwned = cursor.getInt(IDX_USER_TOTAL_VIDEOS);
        totalRejumped = cursor.getInt(IDX_USER_TOTAL_REJUMPED);
        totalAdded = cursor.getInt(IDX_USER_TOTAL_CONTRIBUTED);
        totalFollowers = cursor.getInt(IDX_USER_TOTAL_FOLLOWERS);
        totalFollowings = cursor.getInt(IDX_USER_TOTAL_FOLLOWINGS);
        totalLikes = cursor.getInt(IDX_USER_TOTAL_LIKES);
        // For example, 5 owned, 2 rejumped and 1 contributed give 8, which the videos tab shows.
        totalMyVideos = totalOwned + totalRejumped + totalAdded;
        
        final String full_name = cursor.getString(IDX_USER_FULL_NAME);
        final String tagline = cursor.getString(IDX_USER_TAGLINE);
        final String website = cursor.getString(IDX_USER_WEBSITE);
        final String categoryName = cursor.getString(IDX_USER_CATEGORY_NAME);

        // A non-empty category name hides the follow block and the tabs, and is used as the title
        // in place of the full name.
        if(!Strings.isNullOrEmpty(categoryName)){//not a person
          mFollowBlock.setVisibility(View.GONE);//hide follow
          mTabBar.setVisibility(View.GONE);//hide tabs
        }        
        
        if(mUserId != mAppUserId){          
          _title.setText(Strings.isNullOrEmpty(categoryName) ? full_name : categoryName);
          _title.setVisibility(View.VISIBLE);
        }        

        // The tagline and website views are only ever made visible here; a later load with an
        // empty value leaves them showing the old text.
        if(!Strings.isNullOrEmpty(tagline)) {
          mTaglineView.setText(tagline);
          mTaglineView.setVisibility(View.VISIBLE);
        }

        if(!Strings.isNullOrEmpty(website)) {
          mWebsiteView.setText(website);        
          mWebsiteView.setVisibility(View.VISIBLE);
          mWebsiteView.setTag(website);
          mWebsiteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String url = (String)v.getTag();

              if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
              }

              Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(browserIntent);                    
            }});
        }

        int height = screenWidth/4;

        (new LogCat(mMugshotUrl)).p("mMugshotUrl").e();
        if(!Strings.isNullOrEmpty(mMugshotUrl)) {
          ImageLoader.getInstance().displayImage(mMugshotUrl, mMugshotView);
        } else {
          mMugshotView.setImageResource(R.drawable.no_picture);
        }

        mOwnedTab.setCount(totalMyVideos);
        // Util.formatNumber is used only for positive counts; zero or a negative value shows as
        // "0".
        mFollowingTot.setText(totalFollowings>0 ? Util.formatNumber(totalFollowings) : "0" );
        mFollowersTot.setText(totalFollowers>0 ? Util.formatNumber(totalFollowers) : "0" );
        int tot = 0;
        // Any exception from the poll manager leaves the pending upload count at 0.
        try{
          tot = VideoPollManager.getInstance().totalPendingUploads();  
        }catch(Exception e){}
        
        mUploadsTot.setText(""+tot);

        mLikesTab.setCount(totalLikes);

        // The follow state is read from FollowCache on every load, so when a follow or unfollow
        // reply restarts loader 1, the button catches up with the cache.
        markFollowing(FollowCache.isFollowing(mUserId));
        
      }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) { 
      loader.reset();
    }
  };

  private final LoaderManager.LoaderCallbacks<Cursor> ownedFeedCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public Loader<Cursor> onCreateLoader(int code, Bundle data) {
      // The feed loaders are keyed by username, not by id, so they work before the id is known.
      Uri feedUri = FeedProvider.buildUserOwnedFeed(mUsername);
      return new CursorLoader(getActivity(), feedUri, VideoCard.projection, null, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // Swaps the freshly loaded cursor into the owned feed adapter; the contributed and liked
      // callbacks below do the same for their adapters.
      mOwnedFeedAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { 
      loader.reset();
    }
  };

  private final LoaderManager.LoaderCallbacks<Cursor> contributedFeedCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public Loader<Cursor> onCreateLoader(int code, Bundle data) {
      Uri feedUri = FeedProvider.buildUserContributedFeed(mUsername);
      return new CursorLoader(getActivity(), feedUri, VideoCard.projection, null, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      mContributedFeedAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { 
      loader.reset();
    }
  };

  private final LoaderManager.LoaderCallbacks<Cursor> likesFeedCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public Loader<Cursor> onCreateLoader(int code, Bundle data) {
      Uri feedUri = FeedProvider.buildUserLikesFeed(mUsername);
      return new CursorLoader(getActivity(), feedUri, VideoCard.projection, null, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      mLikesFeedAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { 
      loader.reset();
    }
  };

  public void followOrUnfollowUser() {
    
    // All three tab adapters are FeedAdapters, so the cast holds. The current state is read from
    // the button tag, which markFollowing sets in the same branch that makes the button visible.
    // The adapter is updated and the button flips immediately, without waiting for the service
    // reply.
    FeedAdapter currentAdapter = (FeedAdapter)getListAdapter();
    
    boolean following = (Boolean)Util.getTag(mFollowView, R.string.tag_following);
    UserService.Builder builder = new UserService.Builder(getActivity());
    builder.resultReceiver(mFollowUnfollowResultReceiver);
    if(following) {
      currentAdapter.unfollowNow(mUserId);
      builder.startUnfollow(mUsername, mUserId);
    } else {
      currentAdapter.followNow(mUserId);
      builder.startFollow(mUsername, mUserId);
    }
    markFollowing(!following);
  }

  /**
   * Stores the state as the button tag for followOrUnfollowUser to read. Following shows a white
   * background with dark text; not following shows a blue background with white text.
   */
  private void markFollowing(boolean following) {
    mFollowView.setTag(R.string.tag_following, following);
    if (following) {
      mFollowView.setText(R.string.following);
      mFollowView.setTextColor(getResources().getColor(R.color.almostblack));
    }
    else {
      mFollowView.setText(R.string.follow);
      mFollowView.setTextColor(getResources().getColor(R.color.white));
    }
    mFollowView.setBackgroundResource(following ? R.drawable.bt_white : R.drawable.bt_blue);
  }
  
  /**
   * Opens settings with the id, username and current picture URL under request code 1000. It is
   * wired both to the picture and to the settings button on the user's own profile.
   */
  View.OnClickListener editSettings = new View.OnClickListener() {
    @Override
    public void onClick(View v) {      
            
      Intent myIntent = new Intent(mActivity, UserSettingsActivity.class);
      myIntent.putExtra("user_id", mUserId);
      myIntent.putExtra("username", mUsername);
      myIntent.putExtra("mugshot", mMugshotUrl);
      startActivityForResult(myIntent, 1000);
                   
    }
  };  
  
}
