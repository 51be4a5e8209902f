/*
 * Shows a grid of users that is filled page by page from UserService. onActivityCreated finds the
 * views, sets up the header and back button and triggers the first load. loadMoreUsers acts only
 * when mCurrentAction is LIST_CATEGORIES and starts a following sync with the current paging key.
 * The result comes back through a ServiceResultReceiver to onReceiveResult, which on code 200
 * stores the next paging key and passes the decoded users to fillUserList. The inherited
 * mLoadingInBackground and mPagingKey are shared by the request and result paths.
 */
package com.telnelio.ijump.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.adapter.UserGridFollowAdapter;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.service.UserService;

import java.util.ArrayList;

public class UserGridFollowFragment extends UserListFragment implements ServiceResultReceiver.IReceiver
{
	/**
	 * Request code given to the receiver and matched in onReceiveResult.
	 */
	private static final int REQUEST_CATEGORIES = 7;
	/**
	 * The only mCurrentAction value that loadMoreUsers handles; any other action loads nothing.
	 */
	private static final int LIST_CATEGORIES = 3010;

	private GridView mUserGridView;
	private UserGridFollowAdapter mUserListAdapter;

    private TextView mTitleView;
	private FrameLayout mSearchView;
	private EditText mEditView;
	private ImageView mActionButton;
	private ImageView mBackButton;

	/**
	 * Its receiver is detached and the reference cleared in onDestroy.
	 */
	private ServiceResultReceiver mCategoriesResultReceiver;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_follow_grid, null);

		return view;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mCategoriesResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_CATEGORIES);

		View view = getView();
		mTitleView = Util.findView(view, R.id.user_list_title);
		mUserGridView = Util.findView(view, R.id.gridded_users);
		mSearchView = Util.findView(view, R.id.search);
		mEditView = Util.findView(view, R.id.keyword);
		mActionButton = Util.findView(view, R.id.action);

		// getBoolean yields false for a missing key, so the header is shown unless the caller asks
		// to hide it.
		boolean hideHeader = mArgs.getBoolean("hide_header");
		if (!hideHeader) {
            LinearLayout llay = Util.findView(getView(), R.id.list_header_view);
            llay.setVisibility(View.VISIBLE);
		}

		mBackButton = (ImageView) getView().findViewById(R.id.back);
		if (mArgs.getBoolean("hide_back_button")) mBackButton.setVisibility(View.GONE);

		mActionButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		// Scroll events go to this fragment's inherited handler, alongside the clicks.
		mUserGridView.setOnScrollListener(this);
		loadMoreUsers();
	}

	@Override
	public void loadMoreUsers() {
		switch (mCurrentAction) {
			case LIST_CATEGORIES:
                mTitleView.setText(R.string.likes2);
				loadMoreCategories();
				break;
		}
	}


	@Override
	public void setUserListAdapter() {
		// The adapter is built over the shared mUsers list, so onResume only needs
		// notifyDataSetChanged.
		mUserListAdapter = new UserGridFollowAdapter(mContext, mUsers, mAppUserId);
		mUserGridView.setAdapter(mUserListAdapter);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The adapter stays null until setUserListAdapter has run.
		if (mUserListAdapter != null)
		{
			mUserListAdapter.notifyDataSetChanged();
		}
	}

	private void loadMoreCategories() {
		// The flag drops repeat scroll triggers while a page is still being fetched. It is cleared
		// when any result arrives.
		if (!mLoadingInBackground) {
			mLoadingInBackground = true;

            new UserService.Builder(getActivity())
                    .pagingKey(mPagingKey)
                    .resultReceiver(mCategoriesResultReceiver)
                    .startSyncFollowing(mDisplayUserId, mDisplayUsername);
		}
	}

	private void onCategoriesResultReceived(int resultCode, Bundle resultData) {

		// The flag is cleared first so the next scroll can request another page.
		mLoadingInBackground = false;

		// The paging key is kept for the next request, and the users arrive as a JSON array
		// decoded with gson.
		mPagingKey = resultData.getString("paging_key");
		User[] users = Util.gson.fromJson(resultData.getString("users"), User[].class);

        fillUserList(users);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mCategoriesResultReceiver != null) {
            mCategoriesResultReceiver.setReceiver(null);
			mCategoriesResultReceiver = null;
		}
	}

    /**
     * Reads users followed by the app user from the local provider, using cursor columns 0, 1, 4
     * and 7, and keeps only rows with a non-empty full name. If the database is locked, it logs
     * the error, shows a toast, finishes the activity and returns an empty list.
     */
    private ArrayList<User> getPeopleIFollow() {

        ArrayList<User> users = new ArrayList<User>();

        User user = new User();

        Cursor cursor = null;

        try {
            cursor = UserProvider.getUsersFollowedBy(mContext, mAppUserId);
        } catch (SQLiteDatabaseLockedException e) {
            Crashlytics.log(e.toString());
            Toast.makeText(getActivity(), "Something stopped working. Please try again.", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return users;
        }

        if (cursor.moveToFirst()) {
            do {

                user = new User();
                user.userType = 1;
                user.id = cursor.getLong(0);
                user.username = cursor.getString(1);
                user.fullName = cursor.getString(4);
                if (!Strings.isNullOrEmpty(user.fullName)) {
                    user.profilePicSmall = cursor.getString(7);
                    users.add(user);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return users;
    }


	/** From ServiceResultReceiver.IReceiver **/
	@Override
	public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {

		// Any result, success or failure, cancels the progress dialog.
		if (mProgressDialog != null) mProgressDialog.cancel();

		switch (resultCode) {
			case 200:

				// A 200 result with another request code is ignored.
				switch (requestCode) {
					case REQUEST_CATEGORIES:
						onCategoriesResultReceived(resultCode, resultData);
						break;
				}
				break;

			// When a request fails, mLoadingInBackground is cleared so that loadMoreCategories can
			// send further requests.
			default:
				mLoadingInBackground = false;
                Util.toast(getActivity(), R.string.operation_failed);
				break;
		}
	}
}
