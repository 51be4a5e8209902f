/*
 * Shows a paged list of users, chosen by the "action" argument. Contributors come from a JSON
 * array in the arguments. Likers, rejumpers, followers and following are fetched from services
 * that report back through four ServiceResultReceivers. loadMoreUsers sets the title and starts
 * the matching fetch, and each fetch sets mLoadingInBackground so only one request runs at a time.
 * The matching result handler clears that flag, keeps the next paging key, parses the users with
 * Gson and hands them to the base class's fillUserList, which appends them and rebuilds the
 * adapter; the base onScroll then asks for more while a paging key remains.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.adapter.UserListFollowAdapter;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.service.UserListService;
import com.telnelio.ijump.service.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserListFollowFragment extends UserListFragment implements ServiceResultReceiver.IReceiver {

    /**
     * Replaced with a new adapter over the whole mUsers array each time fillUserList runs; it
     * stays null until the first page arrives.
     */
    public UserListFollowAdapter mUserListAdapter;
    private ListView mUserListView;

    private TextView mTitleView;

    private EditText mEditView;

    private ImageView mBackButton;

    /**
     * Each receiver is tagged with one REQUEST_ code so onReceiveResult can tell which fetch
     * answered; they are created in onActivityCreated and released in onDestroy.
     */
    private ServiceResultReceiver mLikeResultReceiver;
    private ServiceResultReceiver mFollowersResultReceiver;
    private ServiceResultReceiver mFollowingResultReceiver;
    private ServiceResultReceiver mRejumpResultReceiver;

    /**
     * These only need to differ from one another; they are matched against requestCode in
     * onReceiveResult.
     */
    private static final int REQUEST_LIKES = 1;
    private static final int REQUEST_FOLLOWERS = 3;
    private static final int REQUEST_FOLLOWING = 4;
    private static final int REQUEST_REJUMPS = 6;

    /**
     * Compared with mCurrentAction from the "action" argument; any other value makes loadMoreUsers
     * do nothing, leaving the list empty.
     */
    private static final int LIST_LIKERS = 3001;
    private static final int LIST_CONTRIBUTORS = 3002;
    private static final int LIST_FOLLOWERS = 3006;
    private static final int LIST_FOLLOWING = 3005;
    private static final int LIST_REJUMPERS = 3009;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        return inflator.inflate(R.layout.fragment_user_follow_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The receivers must exist before the loadMoreUsers call at the end of this method, since
        // its fetch reports to them; each Handler binds to the calling thread's looper.
        mLikeResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_LIKES);
        mFollowersResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_FOLLOWERS);
        mFollowingResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_FOLLOWING);
        mRejumpResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_REJUMPS);

        View v = getView();

        mTitleView = (TextView) Util.findView(v, R.id.user_list_title);
        mUserListView = (ListView) Util.findView(v, R.id.listed_users);
        mEditView = (EditText) Util.findView(v, R.id.keyword);

        // A missing key reads as false, so the header is shown unless the caller asks to hide it.
        boolean hideHeader = mArgs.getBoolean("hide_header");
        if (!hideHeader) {
            LinearLayout listHeaderView = (LinearLayout) Util.findView(getView(), R.id.list_header_view);
            listHeaderView.setVisibility(View.VISIBLE);
        }

        mBackButton = (ImageView) getView().findViewById(R.id.back);
        if (mArgs.getBoolean("hide_back_button")) {
            mBackButton.setVisibility(View.GONE);
        }
        // The base onClick sends the back view to onBackClick, which finishes the host activity.
        mBackButton.setOnClickListener(this);
        // The base onScroll drives paging by calling loadMoreUsers near the end of the list.
        mUserListView.setOnScrollListener(this);

        // Requests the first page; mPagingKey starts null because only the result handlers set it.
        loadMoreUsers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return, since data behind them may have changed while the fragment
        // was paused.
        if(mUserListAdapter != null) {
            mUserListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any result code other than 200 shows a failure toast and clears mLoadingInBackground, so a
     * later page can still be requested.
     */
    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {

        // The dialog is cancelled on every result, success or failure, before the result is
        // routed.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }

        switch (resultCode) {

        case 200:

            // A 200 result with a request code not listed here is ignored and leaves
            // mLoadingInBackground set.
            switch (requestCode) {
            case REQUEST_LIKES:
                onLikesResultReceived(resultCode, resultData);
                break;
            case REQUEST_FOLLOWERS:
                onFollowersResultReceived(resultCode, resultData);
                break;
            case REQUEST_FOLLOWING:
                onFollowingResultReceived(resultCode, resultData);
                break;
            case REQUEST_REJUMPS:
                onRejumpsResultReceived(resultCode, resultData);
                break;
            }

            break;

        default:
            mLoadingInBackground = false;
            Util.toast(getActivity(), R.string.operation_failed);
        }

    }

    @Override
    public void loadMoreUsers() {

        // Runs again on each page request from onScroll, so the title is reset every time, to the
        // same text.
        switch (mCurrentAction) {

        case LIST_CONTRIBUTORS:
            mTitleView.setText(R.string.contributors);
            loadMoreContributors();
            break;
        case LIST_LIKERS:
            mTitleView.setText(R.string.likes2);
            loadMoreLikes();
            break;
        case LIST_REJUMPERS:
            mTitleView.setText(R.string.rejumps);
            loadMoreRejumps();
            break;
        case LIST_FOLLOWERS:
            mTitleView.setText(R.string.followers);
            loadMoreFollowers();
            break;
        case LIST_FOLLOWING:
            mTitleView.setText(R.string.following);
            loadMoreFollowing();
            break;
        }
    }

    @Override
    public void setUserListAdapter() {
        mUserListAdapter = new UserListFollowAdapter(mContext, mUsers, mAppUserId);
        mUserListView.setAdapter(mUserListAdapter);
    }

    private void loadMoreFollowing() {

        // onScroll fires many times near the list end; this guard drops repeat calls until the
        // pending request's result or failure clears the flag.
        if (!mLoadingInBackground) {
            mLoadingInBackground = true;

            new UserService.Builder(getActivity())
            .pagingKey(mPagingKey)
            .resultReceiver(mFollowingResultReceiver)
            .startSyncFollowing(mDisplayUserId, mDisplayUsername);
        }
    }

    /**
     * Followers and following results share the same Bundle keys, "paging_key" and "users", so one
     * parser serves both.
     */
    private void onFollowersResultReceived(int resultCode, Bundle resultData) {
        onFollowingResultReceived(resultCode, resultData);
    }

    void onFollowingResultReceived(int resultCode, Bundle resultData) {

        mLoadingInBackground = false;

        // Replaces the previous key; a null or empty key stops the base onScroll from requesting
        // further pages.
        mPagingKey = resultData.getString("paging_key");
        User[] users = Util.gson.fromJson(
                resultData.getString("users"),
                User[].class);

        fillUserList(users);
    }

    private void loadMoreFollowers() {

        if (!mLoadingInBackground) {
            mLoadingInBackground = true;

            new UserService.Builder(getActivity())
            .pagingKey(mPagingKey)
            .resultReceiver(mFollowersResultReceiver)
            .startSyncFollowers(mDisplayUserId, mDisplayUsername);
        }
    }

    private void loadMoreLikes() {

        if (!mLoadingInBackground) {
            mLoadingInBackground = true;
            UserListService.fetchLikesList(mContext,
                    mHkey, mPagingKey, mLikeResultReceiver);
        }
    }

    private void loadMoreRejumps() {

        if (!mLoadingInBackground) {
            mLoadingInBackground = true;
            UserListService.fetchRejumpsList(mContext,
                    mHkey, mPagingKey, mRejumpResultReceiver);
        }
    }

    /**
     * Contributors need no request: the list comes as JSON under the "users" argument, and an
     * earlier mCurrentUsers is kept when that key is absent.
     */
    private void loadMoreContributors() {

        String users = mArgs.getString("users");
        if (users != null) {
            mCurrentUsers = Util.gson.fromJson(users, User[].class);
        }
        Map<String, Object> m = new HashMap<String, Object>();
        if (mCurrentUsers != null) {
            for (int i = 0; i < mCurrentUsers.length; i++) {
                User u = mCurrentUsers[i];
                m.put(u.id + "", i);

            }
        }

        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }

        // With no users to show, a toast appears and the host activity is finished after 1000 ms;
        // the cast relies on mContext being the activity stored in onAttach.
        if (mCurrentUsers == null) {
            Util.toast(
                    getActivity(),
                    Util.getStringFromRId(mContext,
                            R.string.something_went_wrong), true);

            Util.setRunnable(new Runnable() {

                @Override
                public void run() {
                    ((Activity) mContext).finish();
                }
            }, 1000); // 1 sec.
            
        } else {
            // This path never sets mPagingKey, so the onScroll paging check stays false and
            // contributors load once.
            fillUserList(mCurrentUsers);
        }
    }

    /**
     * Same parsing as onFollowingResultReceived; resultCode is always 200 here because
     * onReceiveResult filters it.
     */
    private void onLikesResultReceived(int resultCode, Bundle resultData) {

        mLoadingInBackground = false;
        mPagingKey = resultData.getString("paging_key");
        User[] users = Util.gson.fromJson(
                resultData.getString("users"),
                User[].class);
        fillUserList(users);
    }

    private void onRejumpsResultReceived(int resultCode, Bundle resultData) {

        mLoadingInBackground = false;
        mPagingKey = resultData.getString("paging_key");
        User[] users = Util.gson.fromJson(
                resultData.getString("users"),
                User[].class);
        fillUserList(users);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passes null to setReceiver on each receiver in place of the fragment given at
        // construction, then drops the field so the check is not repeated.
        if (mLikeResultReceiver != null) {
            mLikeResultReceiver.setReceiver(null);
            mLikeResultReceiver = null;
        }

        if (mRejumpResultReceiver != null) {
            mRejumpResultReceiver.setReceiver(null);
            mRejumpResultReceiver = null;
        }

        if (mFollowersResultReceiver != null) {
            mFollowersResultReceiver.setReceiver(null);
            mFollowersResultReceiver = null;
        }

        if (mFollowingResultReceiver != null) {
            mFollowingResultReceiver.setReceiver(null);
            mFollowingResultReceiver = null;
        }

    }



    /**
     * Builds users the app user follows from the local provider, by column position: 0 id, 1
     * username, 4 full name, 7 small picture. Rows with a null or empty full name are skipped, and
     * each kept user gets userType 1. A locked database logs the error, shows a toast, finishes
     * the activity and returns an empty list.
     */
    private ArrayList<User> getPeopleIFollow() {
        ArrayList<User> users = new ArrayList<User>();
        User user = new User();

        Cursor c = null;

        try {
            c = UserProvider.getUsersFollowedBy(mContext, mAppUserId);
        } catch (SQLiteDatabaseLockedException e) {
            Crashlytics.log(e.toString());
            Toast.makeText(getActivity(),
                    "Something stopped working. Please try again.",
                    Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return users;
        }

        if (c.moveToFirst()) {
            do {

                user = new User();
                user.userType = 1;

                user.id = c.getLong(0);
                user.username = c.getString(1);
                user.fullName = c.getString(4);
                if (!Strings.isNullOrEmpty(user.fullName)) {
                    user.profilePicSmall = c.getString(7);
                    users.add(user);
                }

            } while (c.moveToNext());
        }

        // Closed only on the normal path; the locked-database path returns before a cursor exists.
        c.close();

        return users;
    }
}
