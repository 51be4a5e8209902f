/*
 * Supplies rows for a user list from an array of User objects. A user with userType 4 becomes a
 * separator row showing fullName, and every other user becomes a user row. The action code, fixed
 * for the adapter, picks the mode. In invite mode (3003, 3008, 3004) tapping the name toggles a
 * checkbox and reports the new state to UserListFragment.updateUser. Otherwise tapping the row
 * opens user detail and the follow button starts a follow through UserService. Click listeners are
 * attached only when a row is first inflated and read their data from view tags, which getView
 * rewrites on every bind so a recycled row acts on its current user.
 */
package com.telnelio.ijump.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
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
import com.telnelio.ijump.fragment.UserListFragment;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.service.UserService;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserListBaseAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;	
	private long mAppUserId;
	/**
	 * Kept as given, and getView writes a loaded address book bitmap back into these User objects.
	 */
	private User[] mUsers;
	private UserListFragment mUserListFragment;
	private ImageLoader mImageLoader;
	private int mCurrentAction;

	public UserListBaseAdapter(Context context, User[] Users, long appUserId, int currentAction, UserListFragment userListFragment) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUsers = Users;
		mAppUserId = appUserId;
		mCurrentAction = currentAction;
		mUserListFragment = userListFragment;
		mImageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return mUsers.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the User at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		User cUser = mUsers[position];
		// user type 4 is a separator row
		return cUser.userType == 4 ? 1 : 0;		
    }
	
	@Override
	public int getViewTypeCount() {
	    // Two types keep recycled separator views and user row views apart; getItemViewType
	    // returns 1 for separators and 0 for user rows.
	    return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		User cUser = mUsers[position];		
		// Depends only on mCurrentAction, so every user row in one adapter gets the same mode.
		boolean iAmInvitingSomeone = false;
		
		if (cUser.userType == 4) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_separator, null);
			}
			
			TextView separatorView = (TextView) Util.findView(convertView, R.id.separator);			
			separatorView.setText(cUser.fullName);
		
		} else {

			// invite actions
			if (mCurrentAction == 3003 || mCurrentAction == 3008 || mCurrentAction == 3004) {
				iAmInvitingSomeone = true;
			}
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_user_list, null);
				// in invite mode, tapping the name toggles its checkbox
				if (iAmInvitingSomeone) {
					convertView.findViewById(R.id.fullname).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag holds 0 or 1; a tap on an unchecked name gives 0, the tag
							// becomes 1, and updateUser receives 1.
							int checked = Integer.parseInt(v.getTag(R.string.tag_checked).toString());
							Util.toggleCheckbox(mContext, (TextView) v, checked);
							v.setTag(R.string.tag_checked, checked == 0 ? 1 : 0);
							mUserListFragment.updateUser((User)v.getTag(R.string.tag_user), (checked == 0 ? 1 : 0));
							
						}
					});
				} else {
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// These tags are set from cUser on each bind below, and the id is
							// stored boxed, so it is read back through toString and parsed.
							String userid = view.getTag(R.string.tag_userid).toString();
							String username = view.getTag(R.string.tag_username).toString();
							// A row with a null or empty username ignores the tap.
							if (!Strings.isNullOrEmpty(username)) {
								long uid = Long.parseLong(userid);
								UserDetailActivity.start(mContext, uid, username);
								EventTracker.addEvent("User List - User Clicked");
							}
						}
					});
					convertView.findViewById(R.id.btn_follow).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new UserService.Builder(mContext).startFollow(
									v.getTag(R.string.tag_username).toString(),
									Long.parseLong(v.getTag(R.string.tag_userid).toString()));
							// The button hides straight after the follow request is started,
							// without waiting for a result.
							v.setVisibility(View.GONE);
						}
					});
				}
			}
			
			ImageView mugshotView = (ImageView) Util.findView(convertView, R.id.mugshot);			
			TextView fullnameView = (TextView) Util.findView(convertView, R.id.fullname);
			Button followButtonView = (Button) Util.findView(convertView, R.id.btn_follow);
			if (iAmInvitingSomeone) {
				// The checkbox is reset from cUser.checked on every bind, so a recycled row never
				// keeps the previous user's state.
				Util.initCheckbox(mContext, fullnameView, (cUser.checked ? 1 : 0));
				// show the source icon for this user
				ImageView iconEmail = (ImageView) convertView.findViewById(R.id.ico_email);
				ImageView iconPhone = (ImageView) convertView.findViewById(R.id.ico_phone);
				ImageView iconFb = (ImageView) convertView.findViewById(R.id.ico_fb);
				ImageView iconJc = (ImageView) convertView.findViewById(R.id.ico_jc);
				
				// Type 1 shows only ico_jc and type 2 only ico_fb. Type 3 shows ico_email and
				// ico_phone each only when its list is non-empty, and any other type shows none.
				switch (cUser.userType) {
					case 1:					
						iconEmail.setVisibility(View.GONE);
						iconPhone.setVisibility(View.GONE);
						iconFb.setVisibility(View.GONE);
						iconJc.setVisibility(View.VISIBLE);
						break;
						
					case 2:
						iconEmail.setVisibility(View.GONE);
						iconPhone.setVisibility(View.GONE);
						iconFb.setVisibility(View.VISIBLE);
						iconJc.setVisibility(View.GONE);
						break;
							
					case 3:
						if (cUser.addressBookEmails != null && cUser.addressBookEmails.size() > 0) {
							iconEmail.setVisibility(View.VISIBLE);
						} else {
							iconEmail.setVisibility(View.GONE);
						}
						if (cUser.addressBookPhoneNumbers != null && cUser.addressBookPhoneNumbers.size() > 0) {
							iconPhone.setVisibility(View.VISIBLE);
						} else {
							iconPhone.setVisibility(View.GONE);
						}
						iconFb.setVisibility(View.GONE);
						iconJc.setVisibility(View.GONE);					
						break;
							
					default:					
						iconEmail.setVisibility(View.GONE);
						iconPhone.setVisibility(View.GONE);
						iconFb.setVisibility(View.GONE);
						iconJc.setVisibility(View.GONE);
						break;				
				}	
			}
			// Rewritten on every bind, because the listeners attached at inflation read their user
			// from these tags.
			convertView.setTag(R.string.tag_userid, cUser.id);
			convertView.setTag(R.string.tag_username, cUser.username);
			fullnameView.setTag(R.string.tag_user, cUser);
			fullnameView.setTag(R.string.tag_checked, cUser.checked ? 1 : 0);
			followButtonView.setTag(R.string.tag_userid, cUser.id);
			followButtonView.setTag(R.string.tag_username, cUser.username);			
			fullnameView.setText(cUser.fullName);

			// use the remote avatar if there is one, otherwise the address book photo
			if (!Strings.isNullOrEmpty(cUser.profilePicSmall)) {
				// Do not bother recreating downloadable avatar if it is the same
				String lastUrl = (String)mugshotView.getTag(R.string.tag_url);				
				// If a recycled row already holds the same URL, no new load starts; a different or
				// missing URL cancels the old task first.
				if (lastUrl == null || !lastUrl.equals(cUser.profilePicSmall)) {
					mImageLoader.cancelDisplayTask(mugshotView);
					mImageLoader.displayImage(cUser.profilePicSmall, mugshotView);
					mugshotView.setTag(R.string.tag_url, cUser.profilePicSmall);		
				}
			} else {
				// Cancelling the pending load stops a late remote image from replacing this row's
				// picture, and clearing the URL tag makes a later remote avatar load again.
				mImageLoader.cancelDisplayTask(mugshotView);
				mugshotView.setTag(R.string.tag_url, null);		
							
				if (cUser.addressBookPhotoBitmap != null) {
					mugshotView.setImageBitmap(cUser.addressBookPhotoBitmap);
				} else if (!Strings.isNullOrEmpty(cUser.addressBookPhotoUri)) {
					// load on demand and cache the thumbnail on the user
					cUser.addressBookPhotoBitmap = MyContacts.loadContactPhotoThumbnail(cUser.addressBookPhotoUri, mContext.getContentResolver());
					mugshotView.setImageBitmap(cUser.addressBookPhotoBitmap);				
				} else {
					// Clears any image left by a recycled row.
					mugshotView.setImageBitmap(null);
				}
			}

			// do not show follow button for myself, or for those I am following already, or when already in invite mode
			if (cUser.id == mAppUserId || FollowCache.isFollowing(cUser.id) || iAmInvitingSomeone) {
				followButtonView.setVisibility(View.GONE);
				((RelativeLayout.LayoutParams)fullnameView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else {
				followButtonView.setVisibility(View.VISIBLE);		
			}
		}

		return convertView;
	}
}
