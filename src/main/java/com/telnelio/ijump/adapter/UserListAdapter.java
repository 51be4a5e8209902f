/*
 * Binds an array of User objects to rows of a list or grid, and mListType (set at construction)
 * picks the row layout and click behaviour. getView fills each recycled row and stores the user's
 * id, name and check state as view tags. The click handlers are attached once per inflated row and
 * read those tags back, so a reused row acts on the user it currently shows. Checking rows updates
 * User.checked and the mTotalChecked counter, which drive the screen's action button and, when
 * iAmInvitingSomeone is set, per-source totals. In grid mode, selections are kept in checkedItems
 * in the order they were made.
 */
package com.telnelio.ijump.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.telnelio.ijump.EventTracker;
import com.telnelio.ijump.FollowCache;
import com.telnelio.ijump.MyContacts;
import com.telnelio.ijump.R;
import com.telnelio.ijump.UserDetailActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.service.UserService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private User[] mUsers, mUnvisibleUsers;
	private int mCount;
	private long mAppUserId;
	private int mCurrentAction;
	private ImageLoader mImageLoader;
	private ImageView mActionButton;
	private int mShowTotals = 0;
	private TextView mTotalContactsView;
	private TextView mTotalFacebookView;
	/**
	 * Number of users whose checked flag is set, kept in step by updateUser and
	 * selectAllFriendsByType; the action button's image and visibility depend on whether it is
	 * above zero.
	 */
	private int mTotalChecked = 0;
	private View mRootView;
	private int mListType;
	private boolean iAmInvitingSomeone;
	/**
	 * Grid-mode selections in the order they were made; each entry's positionInCheckedList is its
	 * index in this list.
	 */
	private List<orderedCheck> checkedItems = new ArrayList<orderedCheck>();

	public static final int DEFAULT_LIST = 0;
	/**
	 * FOLLOW_LIST has the same value as DEFAULT_LIST, so every switch or comparison on mListType
	 * treats the two the same way.
	 */
	public static final int FOLLOW_LIST = 0;
	public static final int FOLLOW_GRID = 1;
	public static final int INVITE_LIST = 2;
	
	/**
	 * When true, the action button stays visible even with nothing checked.
	 */
	public boolean mDontHideActionButton = false;
	
	public UserListAdapter(Context context, User[] users, long appUserId, int currentAction, View rootView, int listType) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUsers = users;
		mAppUserId = appUserId;
		mCurrentAction = currentAction;
		mImageLoader = ImageLoader.getInstance();
		mRootView = rootView;
		mListType = listType;
	}

	public void setRootView(View v){
		mRootView = v;
	}

	@Override
	public int getCount() {
		return mUsers.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Users of type 4 get their own view type, so the framework recycles their rows only among
		// themselves.
		final User cUser = mUsers[position];

		if (cUser.userType == 4){
			return 1;
		}else
			return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}	
	
	private void setOnClick(final User cUser, final int pos, final View convView){		
		final ImageView mugshotView = (ImageView) Util.findView(convView, R.id.mugshot);
		final TextView fullnameView = (TextView) Util.findView(convView, R.id.fullname);
		final Button followButtonView = (Button) Util.findView(convView, R.id.btn_follow);
		final TextView checkboxView = (TextView) Util.findView(convView, R.id.item_check_box);
		// Runs only when a row is inflated. Per-user data is therefore read from tags inside the
		// handlers rather than from cUser or pos, because getView rewrites those tags each time a
		// row is reused.
		switch(mListType){
		case DEFAULT_LIST:
			convView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String userid = v.getTag(R.string.tag_userid).toString();
					String username = v.getTag(R.string.tag_username).toString();

					// Rows whose username tag is empty open nothing.
					if(!Strings.isNullOrEmpty(username)){
						long uid = Long.parseLong(userid);
						UserDetailActivity.start(mContext, uid, username);
						EventTracker.addEvent("User List - User Clicked");
					}
				}
			});
			
			convView.findViewById(R.id.btn_follow).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					UserService.Builder builder = new UserService.Builder(mContext);
					builder.startFollow(
						v.getTag(R.string.tag_username).toString(), 
						Long.parseLong(v.getTag(R.string.tag_userid).toString())
					);
					// The follow button hides as soon as the request is started, without waiting
					// for a result.
					v.setVisibility(View.GONE);
				}
			});			
			break;
		case FOLLOW_GRID:
			checkboxView.setTag(pos);
			if(cUser.checked){
				// A checked grid item shows its selection rank as the button text. For example, an
				// entry (positionInList 7, positionInCheckedList 2) shows "2" on the item at
				// position 7.
				for(orderedCheck oc : checkedItems){
					if(oc.positionInList == pos){
						followButtonView.setText(oc.positionInCheckedList + "");
					}
				}
				followButtonView.setVisibility(View.VISIBLE);
			}else
				followButtonView.setVisibility(View.GONE);
			
			checkboxView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					sortSelectedItems(position);
					
				}
			});			
			break;
		case INVITE_LIST:
			convView.findViewById(R.id.fullname).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The checked tag holds 0 or 1, and 1 - checked flips it, so 0 becomes 1 and 1
					// becomes 0. The new value is written back before updateUser counts it.
					int checked = Integer.parseInt(v.getTag(R.string.tag_checked).toString());
					Util.toggleCheckbox(mContext, (TextView) v, checked);
					checked = 1 - checked;
					v.setTag(R.string.tag_checked, checked);
					int userType = Integer.parseInt(v.getTag(R.string.tag_type).toString());
					User cUser = (User)v.getTag(R.string.tag_user);
					updateUser(cUser, checked, v);
				}
			});		
			break;
		}

	}
	
	private void updateUser(User cUser, int checked, View convView){
		// The counter moves by one on each toggle, so it assumes each call actually changes the
		// user's state.
		cUser.checked = checked == 1? true : false;
		if(cUser.checked)
			mTotalChecked++;
		else
			mTotalChecked--;
		
		// The action button is searched for from the root of the clicked view's hierarchy, because
		// the adapter has no direct reference to it.
		mActionButton = (ImageView)Util.findView(convView.getRootView(), R.id.action);
		showActionButton();
	
		updateTotals();
	}

	private void showActionButton(){
		// The button shows the OK image while anything is checked and the next image otherwise.
		// Hiding uses INVISIBLE, so the button keeps its space in the layout.
		mActionButton.setImageResource(mTotalChecked > 0 ? R.drawable.ok_button_item : R.drawable.next_button_item);
		mActionButton.setVisibility(mTotalChecked > 0 || mDontHideActionButton? View.VISIBLE : View.INVISIBLE);
	}
	
	private void sortSelectedItems(int pos){
	
		//remove an already checked item and renumber the ones after it, otherwise append it
		boolean doReorder = false;
		// Entries after the removed one move down an index, and their rank is set to that new
		// index. For example, with [(5,0),(8,1),(2,2)], toggling 8 removes index 1, i drops back
		// to 0, and the next pass gives (2) rank 1, leaving [(5,0),(2,1)]. Toggling 7 instead
		// finds nothing and appends (7,2).
		for(int i = 0; i < checkedItems.size(); i++){
			orderedCheck oc = checkedItems.get(i);
			if(oc.positionInList == pos){
				checkedItems.remove(i);
				// Stepping i back keeps the element that slid into slot i from being skipped.
				i--;
				doReorder = true;
			}else if(doReorder){
				oc.positionInCheckedList = i;
			}
		}
		if(!doReorder){
			checkedItems.add(new orderedCheck(pos, checkedItems.size()));
		}
	}	
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User cUser = mUsers[position];
		if (convertView == null) {
			convertView = inflateConvertView(cUser, position);
		}
		
		final ImageView mugshotView = (ImageView) Util.findView(convertView, R.id.mugshot);
		final TextView fullnameView = (TextView) Util.findView(convertView, R.id.fullname);
		final Button followButtonView = (Button) Util.findView(convertView, R.id.btn_follow);

		// These tags are refreshed on every bind so the handlers attached at inflation act on the
		// user now shown.
		convertView.setTag(R.string.tag_userid, cUser.id);		
		convertView.setTag(R.string.tag_username, cUser.username);
		
		fullnameView.setTag(R.string.tag_user, cUser);
		fullnameView.setTag(R.string.tag_checked, cUser.checked ? 1 : 0);
		
		followButtonView.setTag(R.string.tag_userid, cUser.id);
		followButtonView.setTag(R.string.tag_username, cUser.username);
		
		if(mListType == FOLLOW_GRID)
			convertView.findViewById(R.id.item_check_box).setTag(position);
		
		fullnameView.setText(cUser.fullName);
		
		setServicesIcons(cUser, convertView, fullnameView, position);
					
		// The last URL loaded into the view is kept as a tag, so a reused row showing the same
		// picture skips reloading. Cancelling first stops an older request from finishing into a
		// view that now belongs to another user.
		if (!Strings.isNullOrEmpty(cUser.profilePicSmall)){
			String lastUrl = (String) mugshotView.getTag(R.string.tag_url);
			if(lastUrl == null || !lastUrl.equals(cUser.profilePicSmall)){
				mImageLoader.cancelDisplayTask(mugshotView);
				mImageLoader.displayImage(cUser.profilePicSmall, mugshotView);
				mugshotView.setTag(R.string.tag_url, cUser.profilePicSmall);
			}
		}else {
			mImageLoader.cancelDisplayTask(mugshotView);
			// Clearing the URL tag makes the next remote picture for this view load, even if it
			// matches an earlier one.
			mugshotView.setTag(R.string.tag_url, null);
			
			if(cUser.addressBookPhotoBitmap != null){
				mugshotView.setImageBitmap(cUser.addressBookPhotoBitmap);
			}else{
				if(!Strings.isNullOrEmpty(cUser.addressBookPhotoUri)){
					// The loaded thumbnail is stored on the User, so the contact photo is read
					// only once per user.
					cUser.addressBookPhotoBitmap = MyContacts.loadContactPhotoThumbnail(cUser.addressBookPhotoUri, mContext.getContentResolver());
					mugshotView.setImageBitmap(cUser.addressBookPhotoBitmap);
				}else
					mugshotView.setImageBitmap(null);				
			}
		}

		// The follow button appears only in the default list, for other users who are not already
		// followed. Otherwise it is hidden (except in the grid, where setOnClick uses it for the
		// selection number) and the name extends to the right edge.
		if(mListType == DEFAULT_LIST && cUser.id != mAppUserId && !FollowCache.isFollowing(cUser.id)){
			if(mListType != INVITE_LIST)
				followButtonView.setVisibility(View.VISIBLE);
		}else{
			if(mListType != FOLLOW_GRID)
				followButtonView.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams)fullnameView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		
		return convertView;
	}
	
	private View inflateConvertView(User cUser, int position){
		View convView;

		if(mListType == FOLLOW_GRID){
			convView = mInflater.inflate(R.layout.item_category, null);
		}else{
			convView = mInflater.inflate(R.layout.row_user_list, null);
		}
		
		this.setOnClick(cUser, position, convView);
		
		return convView;
	}
	
	public void selectAllFriendsByType(int userType, boolean isChecked){
		// Only users whose state actually changes adjust mTotalChecked, so the counter stays equal
		// to the number of checked users.
		for(User u : mUsers){
			if(u.userType == userType){
				boolean wasChecked = u.checked;
				if(wasChecked != isChecked){
					mTotalChecked += isChecked? 1: -1;
					u.checked = isChecked;				
				}
			}
		}
		
		notifyDataSetChanged();
		// The action button is looked up lazily from mRootView when no click has found it yet; if
		// neither is available, the button update is skipped.
		if (mActionButton == null && mRootView != null) {
			mActionButton = (ImageView) Util.findView(mRootView, R.id.action);
		}
		if (mActionButton != null) {
			showActionButton();
		}
		updateTotals();
	}

				
	private void setTotal(TextView tv, int total){
		if(tv != null){
			// A total of zero or less hides the view instead of showing "0".
			if(total > 0){
				tv.setText(total + "");
				tv.setVisibility(View.VISIBLE);
			}else{
				tv.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateTotals(){
		if(!this.iAmInvitingSomeone)
			return;
		
		// mShowTotals is 0 before the lookup, 1 once the total views were looked up without an
		// exception, and -1 after a failed lookup, which prevents further attempts.
		if(mShowTotals != -1 && mTotalContactsView == null){
			try {
				mTotalContactsView = (TextView)Util.findView(mRootView, R.id.total_contacts);
				mTotalFacebookView = (TextView)Util.findView(mRootView, R.id.total_facebook);
				
				mShowTotals = 1;
			} catch (Exception e) {
				mShowTotals = -1;
			}	
		}
		
		if(mShowTotals == 1){
			int fbchecks = 0, cchecks = 0, len = 0;
			// Only users of type 2 and type 3 are counted, each into its own total.
			for(User u : mUsers){
				len++;
				switch(u.userType){
				case 2: // facebook
					if(u.checked)
						fbchecks++;
					break;
				case 3: // address book
					if(u.checked)
						cchecks++;
					break;
				}
			}  			
			setTotal(mTotalFacebookView, fbchecks);
			setTotal(mTotalContactsView, cchecks);
		}
	}
	
	private void setServicesIcons(final User cUser, View convView, TextView fullnameView, int pos){
		// Only invite lists show checkboxes and source icons; other modes leave these views as
		// inflated.
		if(mListType == INVITE_LIST){
			Util.initCheckbox(mContext, fullnameView, cUser.checked ? 1 : 0);
			ImageView iconEmail = (ImageView)(convView.findViewById(R.id.ico_email));
			ImageView iconPhone = (ImageView)(convView.findViewById(R.id.ico_phone));
			ImageView iconFb = (ImageView)(convView.findViewById(R.id.ico_fb));
			ImageView iconJc = (ImageView)(convView.findViewById(R.id.ico_jc));
			
			// The user type is kept as a tag on the name view, next to its checked state, so the
			// invite click handler can read it.
			fullnameView.setTag(R.string.tag_type, cUser.userType);

			switch(cUser.userType){
			case 3: // address book
				if(cUser.addressBookEmails != null && cUser.addressBookEmails.size() > 0){
					iconEmail.setVisibility(View.VISIBLE);
				}else
					iconEmail.setVisibility(View.GONE);
				
				if(cUser.addressBookPhoneNumbers != null && cUser.addressBookPhoneNumbers.size() > 0){
					iconPhone.setVisibility(View.VISIBLE);						
				}else
					iconPhone.setVisibility(View.GONE);
				
				iconFb.setVisibility(View.GONE);
				iconJc.setVisibility(View.GONE);
				break;
			case 2: // facebook
				iconEmail.setVisibility(View.GONE);
				iconPhone.setVisibility(View.GONE);
				iconFb.setVisibility(View.VISIBLE);
				iconJc.setVisibility(View.GONE);
				break;
			case 1:
				iconEmail.setVisibility(View.GONE);
				iconPhone.setVisibility(View.GONE);
				iconFb.setVisibility(View.GONE);
				iconJc.setVisibility(View.VISIBLE);
				break;
			default:			
				iconEmail.setVisibility(View.GONE);
				iconPhone.setVisibility(View.GONE);
				iconFb.setVisibility(View.GONE);
				iconJc.setVisibility(View.GONE);
				break;
			}				
		}
	}
	
	
	/**
	 * Pairs an item's adapter position with its 0-based rank among the grid selections.
	 */
	private class orderedCheck{
		 int positionInList;
		 int positionInCheckedList;
		 
		 public orderedCheck(int pil, int picl){
			 this.positionInList = pil;
			 this.positionInCheckedList = picl;
		 }
	 }
}
