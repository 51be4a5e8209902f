/*
 * Runs a people search for a query and shows only the answer to the newest request. changeKeywords
 * tags each request with a rising index and sends it with a ServiceResultReceiver. The reply
 * arrives in onReceiveResult, and its index is checked before the users go to the inherited
 * following-list handling. fillUserList then has the hosting SearchActivity refresh.
 */
package com.telnelio.ijump.fragment;

import android.os.Bundle;
import android.os.Handler;

import com.telnelio.ijump.R;
import com.telnelio.ijump.SearchActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.service.UserService;

public class UserListSearchFragment extends UserListFollowFragment implements ServiceResultReceiver.IReceiver {
    private static final int LIST_SEARCH_RESULTS = 3007;

    private static final int REQUEST_PEOPLE_SEARCH = 5;

    private ServiceResultReceiver mSearchResultReceiver;

    public String mQuery;

    private int newSearchIndex = 0;

    private int prevSearchIndex = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built before the first search because changeKeywords hands this receiver to the service.
        mSearchResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_PEOPLE_SEARCH);
        changeKeywords(mArgs.getString("query"));
    }

    public void changeKeywords(String query) {
        mQuery = query;
        mUsers = null;
        // When the new index is ahead of the last answered one (1 against 0 on the first call),
        // the paging key is empty, so paging starts over for the new query.
        newSearchIndex++;
        new UserService.Builder(getActivity()).pagingKey(newSearchIndex > prevSearchIndex ? "" : mPagingKey)
                .currentIndex(newSearchIndex).resultReceiver(mSearchResultReceiver).startSyncSearch(mQuery);
    }

    private void onPeopleSearchResultReceived(int resultCode, Bundle resultData) {
        // If searches 1 and 2 go out quickly and the reply tagged 1 arrives, it is stored here but
        // dropped below because 2 is current.
        prevSearchIndex = resultData.getInt("index");
        // Only the answer to the latest search is shown
        if(prevSearchIndex == newSearchIndex) {
            onFollowingResultReceived(resultCode, resultData);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSearchResultReceiver != null) {
            mSearchResultReceiver.setReceiver(null);
            mSearchResultReceiver = null;
        }
    }

    @Override
    public void fillUserList(User[] users) {
        // Casts the host to SearchActivity, so this fragment must live inside one.
        super.fillUserList(users);
        ((SearchActivity)getActivity()).refreshUserList();
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
        if (mProgressDialog != null)
            mProgressDialog.cancel();
        switch (resultCode) {
        case 200:
            int action = resultData.getInt("action");
            switch (action) {
            case LIST_SEARCH_RESULTS:
                onPeopleSearchResultReceived(resultCode, resultData);
                break;
            }
            break;
        // Any non-200 code shows a failure toast; a 200 with another action is ignored.
        default:
            Util.toast(this.getActivity(), R.string.operation_failed);
            break;
        }
    }

}
