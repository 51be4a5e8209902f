/*
 * Shows a grid of categories fetched through UserService and, when the action or back button is
 * tapped, turns the user's checked picks into follow and unfollow requests, then opens the general
 * invite screen and finishes the activity. onActivityCreated binds the views, makes this fragment
 * the click and scroll listener, and calls loadMoreUsers, which only loads when mCurrentAction is
 * LIST_CATEGORIES. Results come back through a ServiceResultReceiver tagged REQUEST_CATEGORIES. A
 * 200 result parses the "users" JSON into a User[] and hands it to fillUserList.
 * mLoadingInBackground keeps category requests from overlapping.
 */
package com.telnelio.ijump.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telnelio.ijump.FollowCache;
import com.telnelio.ijump.R;
import com.telnelio.ijump.UserListInviteActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.adapter.CategoryGridAdapter;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.service.UserService;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays categories in a grid to pick and follow
 *
 */

public class CategoryGridFragment extends UserListFragment implements ServiceResultReceiver.IReceiver
{
   /**
    * Request code given to the receiver so onReceiveResult can route category results; a 200
    * result with any other request code is ignored.
    */
   private static final int REQUEST_CATEGORIES = 7;
   /**
    * The only mCurrentAction value that makes loadMoreUsers fetch anything; for any other action
    * it does nothing.
    */
   private static final int LIST_CATEGORIES = 3010;
   private GridView mUserGridView;
   private TextView mActionButton;
   private TextView mTitleView;
   private ImageView mBackButton;
   private ServiceResultReceiver mCategoriesResultReceiver;
   private CategoryGridAdapter mUserListAdapter;
   private EditText mEditView;
   private FrameLayout mSearchView;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Inflated with a null parent, so the root element's layout attributes are not resolved
      // against the container.
      View view = inflater.inflate(R.layout.fragment_category_grid, null);
      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      // Created before loadMoreUsers runs at the end of this method, because that request passes
      // this receiver to the service.
      mCategoriesResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_CATEGORIES);

      View view = this.getView();
      mTitleView = Util.findView(view, R.id.user_list_title);
      mUserGridView = Util.findView(view, R.id.grid_users);
      mSearchView = Util.findView(view, R.id.search);
      mEditView = Util.findView(view, R.id.keyword);
      mActionButton = Util.findView(view, R.id.action);
      mBackButton = (ImageView) getView().findViewById(R.id.back);
      mActionButton.setOnClickListener(this);
      mBackButton.setOnClickListener(this);

      mUserGridView.setOnScrollListener(this);

      loadMoreUsers();
   }

   @Override
   public void loadMoreUsers()
   {
      switch (mCurrentAction)
      {
         case LIST_CATEGORIES:
            mTitleView.setText(R.string.pick_3_categories);
            loadMoreCategories();
            break;
         default:
            break;
      }
   }
   
   @Override
   public void setUserListAdapter()
   {
      // The adapter is given mActionButton; onActionClick later reads the selection back from that
      // button's tag as a JSON list of CategoryChecked.
      mUserListAdapter = new CategoryGridAdapter(mContext, mUsers, mActionButton);
      mUserGridView.setAdapter(mUserListAdapter);
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      // The adapter is null until setUserListAdapter has run, so the first resume may have nothing
      // to refresh.
      if (mUserListAdapter != null)
      {
         mUserListAdapter.notifyDataSetChanged();
      }
   }

   private void loadMoreCategories()
   {
      if (!mLoadingInBackground)
      {
         // Set before the service starts, so scroll callbacks during the request cannot start a
         // second one.
         mLoadingInBackground = true;

         new UserService.Builder(getActivity()).pagingKey(mPagingKey)
         .resultReceiver(mCategoriesResultReceiver).startSyncCategories("categories");
      }
   }

   private void onCategoriesResultReceived(int resultCode, Bundle resultData)
   {
      mLoadingInBackground = false;

      // Stored so the next loadMoreCategories call asks the service for the following page.
      mPagingKey = resultData.getString("paging_key");

      String jsonUsers = resultData.getString("users");
      User[] users = Util.gson.fromJson(jsonUsers, User[].class);

      fillUserList(users);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      if (mCategoriesResultReceiver != null)
      {
         // Detaches this fragment so a result that arrives after destruction is not delivered to
         // it.
         mCategoriesResultReceiver.setReceiver(null);
         mCategoriesResultReceiver = null;
      }
   }
   
   @Override
   public void onActionClick(View v)
   {
      List<CategoryGridAdapter.CategoryChecked> idList = Util.gson.fromJson((String) mActionButton.getTag(), new TypeToken<ArrayList<CategoryGridAdapter.CategoryChecked>>(){}.getType());
      // With no selection tag, no follow changes are sent, but the invite screen still opens and
      // the activity still finishes.
      if (idList != null)
      {
            List<CategoryGridAdapter.CategoryChecked> unFollowed = new ArrayList<CategoryGridAdapter.CategoryChecked>();
            // Reconciles the picks against FollowCache. A followed category that is still checked
            // is dropped from idList, so it is not sent again. A followed category that is no
            // longer checked is added as an unfollow. Example: followed {A, B}, checked {B, C}: B
            // is removed, A is added, and the request becomes [C, A].
            for(int i = 0; i < mUsers.length; i++)
            {
               if (FollowCache.isFollowing(mUsers[i].id))
               {
                  boolean found = false;
                  for (int j = 0; j < idList.size(); j++)
                  {
                     if (idList.get(j).userid == mUsers[i].id)
                     {
                        found = true;
                        // Removing at j and breaking at once means the index shift from remove
                        // never skips an element.
                        idList.remove(j);
                        break;
                     }
                  }

                  if (!found)
                  {
                     // A position of -1 marks this entry as an unfollow when resultIds is built
                     // below.
                     unFollowed.add(new CategoryGridAdapter.CategoryChecked(-1, -1, mUsers[i].username, mUsers[i].id));
                  }
               }
            }
            
            idList.addAll(unFollowed);
          
            UserService.UserIdName[] resultIds = new UserService.UserIdName[idList.size()];
            for (int i = 0; i < idList.size(); i++)
            {
               // The third argument is true only for entries that carry a real grid position,
               // meaning they are to be followed. Unfollow entries carry -1, so it is false for
               // them.
               resultIds[i] = new UserService.UserIdName(idList.get(i).userid, idList.get(i).username, idList.get(i).positionInList != -1);
            }
            
            // Started without a result receiver, so this fragment never learns whether the follow
            // sync succeeded.
            new UserService.Builder(mContext).startSyncFollowUsers(resultIds);
      }
      
       //open invite friends
      UserListInviteActivity.startGeneralInvite(mContext, true);
      getActivity().finish();
   }
   
   /**
    * Leaving through back therefore still sends the selection changes and opens the invite screen.
    */
   @Override
   public void onBackClick(View v)
   {
      // same as do action, so turned around
      onActionClick(v);
   }

   @Override
   public void onReceiveResult(int requestCode, int resultCode, Bundle resultData)
   {
      // The progress dialog is cancelled for every result, whatever its code.
      if (mProgressDialog != null)
      {
         mProgressDialog.cancel();
      }
      
      switch (resultCode)
      {
         // Only HTTP 200 reaches the handler; every other code shows a failure toast and clears
         // mLoadingInBackground for a category request, so a later attempt can load again.
         case 200:
            switch (requestCode)
            {
               case REQUEST_CATEGORIES:
                  onCategoriesResultReceived(resultCode, resultData);
                  break;
            }
            break;
         default:
            if (requestCode == REQUEST_CATEGORIES)
            {
               mLoadingInBackground = false;
            }
            Util.toast(getActivity(), R.string.operation_failed);
            break;
      }
   }
}
