/*
 * Shows an array of User objects as rows with a picture, a name and a follow button. getView
 * rebinds each recycled row and writes the user's id and name as view tags. The two click
 * handlers, attached once when a row is inflated, read those tags, so they act on whichever user
 * the row currently shows. Tapping a row opens that user's detail screen, and tapping the follow
 * button starts a follow through UserService.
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

public class UserListFollowAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private User[] mUsers;
	private long mAppUserId;
	private ImageLoader mImageLoader;

	public UserListFollowAdapter(Context context, User[] users, long appUserId) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUsers = users;
		mAppUserId = appUserId;
		mImageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return mUsers.length;
	}

	@Override
	public User getItem(int pos) {
		// Items are the User objects themselves, and getItemId uses the user's id rather than the
		// position.
		return mUsers[pos];
	}

	@Override
	public long getItemId(int position) {
		return mUsers[position].id;
	}
	
	private void setOnClick(final User cUser, final int pos, final View convView){		
		
		// These handlers are installed only at inflation, so they read the id and name from tags
		// instead of the cUser and pos parameters, which would be stale once the row is reused.
		convView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String userid = v.getTag(R.string.tag_userid).toString();
				String username = v.getTag(R.string.tag_username).toString();
				
				// Rows with an empty username tag do nothing when tapped.
				if(!Strings.isNullOrEmpty(username)){
					// Long.parseLong accepts the full range of user ids.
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
				// The button hides immediately once the follow request is started.
				v.setVisibility(View.GONE);
			}
		});
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User cUser = getItem(position);
		if (convertView == null) {
			convertView = inflateConvertView(cUser, position);
		}
		
		final ImageView mugshotView = (ImageView) Util.findView(convertView, R.id.mugshot);
		final TextView fullnameView = (TextView) Util.findView(convertView, R.id.fullname);
		final Button followButtonView = (Button) Util.findView(convertView, R.id.btn_follow);
		
		Util.log(mugshotView == null,"mugshotView == null");

		// Refreshed on each bind so that both handlers see the current user.
		convertView.setTag(R.string.tag_userid, cUser.id);		
		convertView.setTag(R.string.tag_username, cUser.username);
		
		followButtonView.setTag(R.string.tag_userid, cUser.id);
		followButtonView.setTag(R.string.tag_username, cUser.username);
		
		// A non-empty categoryName is shown in place of the user's full name.
		fullnameView.setText(Strings.isNullOrEmpty(cUser.categoryName)? cUser.fullName : cUser.categoryName);
					
		// The previous URL kept in the view's tag lets a reused row skip reloading the same
		// picture. Cancelling first keeps an earlier load from landing in a view that now shows a
		// different user.
		if (!Strings.isNullOrEmpty(cUser.profilePicSmall)){
			String lastUrl = (String) mugshotView.getTag(R.string.tag_url);
			if(lastUrl == null || !lastUrl.equals(cUser.profilePicSmall)){
				mImageLoader.cancelDisplayTask(mugshotView);
				mImageLoader.displayImage(cUser.profilePicSmall, mugshotView);
				mugshotView.setTag(R.string.tag_url, cUser.profilePicSmall);
			}
		}else {
			mImageLoader.cancelDisplayTask(mugshotView);
			// Clearing the URL tag makes a later remote picture load even if it repeats an earlier
			// one.
			mugshotView.setTag(R.string.tag_url, null);
			
			if(cUser.addressBookPhotoBitmap != null){
				mugshotView.setImageBitmap(cUser.addressBookPhotoBitmap);
			}else{
				if(!Strings.isNullOrEmpty(cUser.addressBookPhotoUri)){
					// The thumbnail is cached on the User, so the contact photo is read only once.
					cUser.addressBookPhotoBitmap = MyContacts.loadContactPhotoThumbnail(cUser.addressBookPhotoUri, mContext.getContentResolver());
					mugshotView.setImageBitmap(cUser.addressBookPhotoBitmap);
				}else
					mugshotView.setImageBitmap(null);				
			}
		}

		// The app user and users already being followed get no follow button, and the name then
		// extends to the right edge.
		if(cUser.id == mAppUserId || FollowCache.isFollowing(cUser.id)){
			followButtonView.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams)fullnameView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}else{
			followButtonView.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	private View inflateConvertView(User cUser, int position){
		View convView;
		
		convView = mInflater.inflate(R.layout.row_user_follow, null);		
		this.setOnClick(cUser, position, convView);
		
		return convView;
	}
	


}
