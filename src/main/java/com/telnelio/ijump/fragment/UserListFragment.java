/*
 * Base fragment for user lists. onAttach keeps the activity as context, onCreate reads the app
 * user and datastore from the application, and onActivityCreated takes its settings from the
 * fragment arguments or the activity's intent extras. Subclasses override loadMoreUsers and
 * setUserListAdapter: onScroll calls loadMoreUsers within two rows of the list end while
 * mPagingKey is non-empty, and fillUserList gathers each page into mUsers before calling
 * setUserListAdapter.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.storage.Datastore;

import java.util.ArrayList;

public class UserListFragment extends Fragment implements AbsListView.OnScrollListener,
View.OnClickListener {

    protected Context mContext;

    protected Datastore mDatastore;

    /**
     * All pages shown so far, concatenated in arrival order; null before the first page.
     */
    protected User[] mUsers;
    protected User[] mCurrentUsers;
    protected ArrayList<User> mCachedUsers;

    protected String mHkey;

    protected Bundle mArgs;

    protected String mDisplayUsername;

    protected long mDisplayUserId;

    protected long mAppUserId;
    protected String mAppUsername;

    protected int mCurrentAction;

    /**
     * Set by subclasses from each response; null or empty ends paging in onScroll.
     */
    protected String mPagingKey;

    protected ProgressDialog mProgressDialog;

    static final int NO_ACTION = 0;

    protected String mCurrentFilter = "";

    protected boolean mFiltering = false;

    /**
     * Set by subclasses while a page request is pending, so onScroll cannot start a second one.
     */
    protected boolean mLoadingInBackground;

    protected LayoutInflater mInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAppUserId = TelneLioApplication.getApplication().getUserId_2();
        mAppUsername = TelneLioApplication.getApplication().getUsername();
        mDatastore = TelneLioApplication.getApplication().getDatastore();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mArgs = getArguments();
        // An empty argument bundle also falls back to the intent extras.
        if (mArgs == null || mArgs.isEmpty()) {
            mArgs = getActivity().getIntent().getExtras();
        }

        // Throws NullPointerException when neither source supplies arguments.
        Preconditions.checkNotNull(mArgs);

        mHkey = mArgs.getString("hkey");
        mCurrentAction = mArgs.getInt("action", NO_ACTION);
        mDisplayUserId = mArgs.getLong("user_id");
        mDisplayUsername = mArgs.getString("username");

        // With no username given, the list is for the app user, and any "user_id" argument is
        // overwritten.
        if (Strings.isNullOrEmpty(mDisplayUsername)) {
            mDisplayUserId = mAppUserId;
            mDisplayUsername = mAppUsername;
        }

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected void initProgressDialog() {

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(Util.getStringFromRId(mContext,
                R.string.loading));
        // Clearing the field on cancel lets the null checks in onPause and subclasses skip a
        // dialog already closed.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mProgressDialog = null;
            }
        });

        mProgressDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

        case R.id.back:
            onBackClick(view);
            break;
        case R.id.action:
            onActionClick(view);
            break;
        case R.id.reset:
            onResetClick(view);
            break;
        }
    }

    public void onResetClick(View view) {


    }

    public void onActionClick(View view) {


    }

    public void onBackClick(View view) {
        getActivity().finish();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        // Position just past the last visible row; with first 15 and 5 visible, index is 20, and
        // 20 + 2 >= 22 loads more when the list holds 22 rows.
        int index = firstVisibleItem + visibleItemCount;

        if (index + 2 >= totalItemCount && !Strings.isNullOrEmpty(mPagingKey)) {
            loadMoreUsers();
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public void loadMoreUsers() {


    }

    public void setUserListAdapter() {

    }

    protected User[] concatUsers(User[] users1, User[] users2) {

        // Both arrays must be non-null; the result holds users1 followed by users2.
        int users1Length = users1.length;
        int users2Length = users2.length;

        User[] newArray = new User[users1Length + users2Length];
        System.arraycopy(users1, 0, newArray, 0, users1Length);
        System.arraycopy(users2, 0, newArray, users1Length, users2Length);
        return newArray;
    }

    protected void fillUserList(User[] users) {

        // While filtering, the incoming page replaces the list instead of being appended;
        // otherwise users must be non-null once mUsers is set.
        if (mUsers == null || mFiltering) {
            mUsers = users;
        } else {
            mUsers = concatUsers(mUsers, users);
        }

        setUserListAdapter();

    }

}
