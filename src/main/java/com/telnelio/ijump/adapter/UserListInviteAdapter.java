/*
 * A list adapter for an invite screen that shows users as rows with a tappable name acting as a
 * checkbox, a picture and per-service icons. Users flagged visible at construction are shown;
 * hidden ones stay aside until makeUserTypeVisible reveals a whole type and re-sorts the list.
 * Tapping a name, or selectAllFriendsByType, flips each User's checked flag and a running count
 * mTotalChecked. That count drives the image and visibility of the action button and the per-type
 * totals. Both are found as views under the root view.
 */
package com.telnelio.ijump.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.telnelio.ijump.MyContacts;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserListInviteAdapter extends BaseAdapter {

	/**
	 * Users currently shown; mUsers is an array copy of this list and must be rebuilt whenever it
	 * changes.
	 */
	private List<User> mVisibleUsers = new ArrayList<User>();
	/**
	 * Users hidden at construction; revealed ones stay in this list, so the visible flag is what
	 * stops them being added twice.
	 */
	private List<User> mInvisibleUsers = new ArrayList<User>();
	/**
	 * Backing array for getCount, getItem and getView; only visible users are in it.
	 */
	private User[] mUsers;
	private LayoutInflater mInflater;
	private Context mContext;
	private TextView mTotalContactsView;
	private TextView mTotalFacebookView;
	private ImageLoader mImageLoader;
	/**
	 * 0 = not known yet, -1 = don't show totals, 1 = show totals
	 */
	private int mShowTotals = 0;
	/**
	 * Counts only check changes made through this adapter, starting from zero, adjusted by one per
	 * change rather than recounted.
	 */
	private int mTotalChecked = 0;


	public UserListInviteAdapter( Context context,
			User[] users, View rootView) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getInstance();
		this.mRootView = rootView;
		fillMUsers(users);
	}
	
	/**
	 * Reveals every hidden user of the given type, then re-sorts by User's natural ordering and
	 * rebuilds mUsers before notifying, so the list sees the new size.
	 */
	public void makeUserTypeVisible(int userType) {
		for (User u : mInvisibleUsers) {
			if (u.userType == userType && !u.visible) {
				mVisibleUsers.add(u);
				u.visible = true;
			}
		}
		Collections.sort(mVisibleUsers);
		mUsers = mVisibleUsers.toArray(new User[mVisibleUsers.size()]);
		notifyDataSetChanged();
		
	}

	/**
	 * Splits the input by its visible flag, keeping input order; nothing is sorted here.
	 */
	private void fillMUsers(final User[] users) {
		for (User u : users) {
			if (u.visible) {
				mVisibleUsers.add(u);
			} else {
				mInvisibleUsers.add(u);
			}
		}
		mUsers = mVisibleUsers.toArray(new User[mVisibleUsers.size()]);
	}

	public void setRootView(View rootView) {
	    this.mRootView = rootView;
	}

	@Override
	public int getCount() {
		return mUsers.length;
	}

	@Override
	public User getItem(int position) {
		return mUsers[position];
	}

	@Override
	public long getItemId(int position) {
		return mUsers[position].id;
	}
	
	/**
	 * Installed once per inflated row; the listener reads the user and state from the name view's
	 * tags rather than the captured cUser, because the row view is recycled for other positions.
	 */
	private void setOnClick(final User cUser, final int position,
			final View convertView) {
		convertView.findViewById(R.id.fullname).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag holds 0 or 1 as set in getView; 1 - value toggles it, e.g. 0 becomes 1
				// and the tag is stored back for the next tap.
				int value = Integer.parseInt(v.getTag(R.string.tag_checked).toString());
				Util.toggleCheckbox(mContext, (TextView)v, value);
				value = 1 - value;
				v.setTag(R.string.tag_checked, value);

				
				int type = Integer.parseInt(v.getTag(R.string.tag_type).toString());
				updateUser((User) v.getTag(R.string.tag_user), value, v);
			}
		});
		
	}

	/**
	 * Sets the flag from the 0/1 value, moves the count by one and refreshes button and totals.
	 * The button is found through the clicked view's root each time.
	 */
	private void updateUser(User user, int value, View view) {
		user.checked = value == 1;
		if (user.checked) {
			mTotalChecked ++;
		} else {
			mTotalChecked --;
		}
		mActionButton = (ImageView) Util.findView(view.getRootView(), R.id.action);
		showActionButton();
		updateTotals();
	}

	/**
	 * Shows the ok image when anything is checked, else the next image; hides the button at zero
	 * unless mDontHideActionButton is set.
	 */
	private void showActionButton() {
		mActionButton.setImageResource(mTotalChecked > 0 ? R.drawable.ok_button_item : R.drawable.next_button_item);
		mActionButton.setVisibility(mTotalChecked > 0 || mDontHideActionButton ?  View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public View getView(final int position, View convertView,ViewGroup parent) {
		final User cUser = mUsers[position];
		if (convertView == null) {
		    convertView = inflateConvertView(cUser, position);
        }
		ImageView mugShotView = (ImageView)Util.findView(convertView, R.id.mugshot);
		TextView nameView = (TextView)Util.findView(convertView, R.id.fullname);
		// Tags are rewritten on each bind so the listener installed at inflation acts on this
		// row's current user.
		nameView.setTag(R.string.tag_user, cUser);
		nameView.setTag(R.string.tag_checked, cUser.checked ? 1 : 0);
		nameView.setText(cUser.fullName);
		setServicesIcons(cUser, convertView, nameView, position);
		
		
		// Picture choice: remote URL first, then a cached address book bitmap, then a thumbnail
		// loaded from the address book URI, else cleared.
		if (!Strings.isNullOrEmpty(cUser.profilePicSmall)) {
			String lastUrl = (String)mugShotView.getTag(R.string.tag_url);
			// Skips reloading when the view already shows this URL, as when the same row is
			// rebound.
			if (lastUrl == null || !lastUrl.equals(cUser.profilePicSmall)) { 
				mImageLoader.cancelDisplayTask(mugShotView);
				mImageLoader.displayImage(cUser.profilePicSmall, mugShotView);
				mugShotView.setTag(R.string.tag_url, cUser.profilePicSmall);
			}
		} else {
			// Cancels any pending remote load so a late download for a previous user can't
			// overwrite this picture; clearing the tag forces a reload if a URL row reuses the
			// view.
			mImageLoader.cancelDisplayTask(mugShotView);
			mugShotView.setTag(R.string.tag_url, null);
			if (cUser.addressBookPhotoBitmap != null) {
				mugShotView.setImageBitmap(cUser.addressBookPhotoBitmap);
			} else if (!Strings.isNullOrEmpty(cUser.addressBookPhotoUri)) {
				// Loaded on the calling thread and cached on the User, so later binds reuse the
				// bitmap.
				cUser.addressBookPhotoBitmap = MyContacts.loadContactPhotoThumbnail(cUser.addressBookPhotoUri,
						mContext.getContentResolver());
				mugShotView.setImageBitmap(cUser.addressBookPhotoBitmap);
			} else {
				mugShotView.setImageBitmap(null);
			}
		}
    	return convertView;
	}

    private View inflateConvertView(final User cUser, final int position) {
        final View convertView;
        convertView = mInflater.inflate(R.layout.row_user_invite, null);
        setOnClick(cUser, position, convertView);
        return convertView;
    }

	/**
	 * Only users in mUsers are affected. The count changes only for users whose state flips, e.g.
	 * five users of the type with two already checked and check true adds 3.
	 */
	public void selectAllFriendsByType(int type, boolean check) {
		for (User u : mUsers) {
			if (u.userType == type) {
				if (u.checked != check) {
					mTotalChecked += check ? 1 : -1;
					u.checked = check;
				}
				
			}
		}
		notifyDataSetChanged();
		// If no row was tapped yet the button hasn't been found, so it is looked up under the root
		// view.
		if (mActionButton == null && mRootView != null) {
			mActionButton = (ImageView) Util.findView(mRootView, R.id.action);
		}
		if (mActionButton != null) {
			showActionButton();
		}
		updateTotals();
	}
	
	private boolean iAmInvitingSomeone = true;
	private View mRootView;
	private ImageView mActionButton;
	/**
	 * When set, the action button stays visible even with nothing checked.
	 */
	public boolean mDontHideActionButton;
	
	/**
	 * A missing view is skipped; a total of zero or less hides the view.
	 */
	private void setTotal(TextView totalView, int total) {
		if (totalView != null) {
			if (total > 0) {
				totalView.setText("" + total);
				totalView.setVisibility(View.VISIBLE);
			} else {
				totalView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Recounts checked users from scratch over the visible users, unlike the running
	 * mTotalChecked.
	 */
	private void updateTotals() {
		if (!iAmInvitingSomeone) {
			return;
		}
		// The total views are looked up once; mShowTotals caches whether that worked.
		if (mShowTotals != -1 && mTotalContactsView == null) {
			try {
				mTotalContactsView = (TextView) Util.findView(mRootView, R.id.total_contacts);
				mTotalFacebookView = (TextView) Util.findView(mRootView, R.id.total_facebook);
				mShowTotals = 1;
			} catch (Exception e) {
				// A failed lookup switches totals off for the rest of the adapter's life, since -1
				// skips the lookup above.
				mShowTotals = -1;
			}
		}
		if (mShowTotals != 1) {
			return;
		}
		int fbchecks = 0;
		int cchecks = 0;
		int len = 0;
		for (User u :mUsers) {
			len ++;
			if (!u.checked) {
				continue;
			}
			// Only types 2 and 3 have total views; checked users of other types are not counted.
			switch (u.userType) {
			case 2: // Facebook friend
				fbchecks ++;
				break;
			case 3: // address book contact
				cchecks ++;
				break;
			}
			
		}
		
		setTotal(mTotalFacebookView, fbchecks);
		setTotal(mTotalContactsView, cchecks);
	}
	
	/**
	 * Every branch sets all four icons because row views are recycled; an icon left untouched
	 * would keep the previous user's state.
	 */
	private void setServicesIcons(User cUser, View convertView, TextView nameView,
			int position) {
		boolean checked = cUser.checked;
		Util.initCheckbox(mContext, nameView, checked ? 1 : 0);

		ImageView icoEmailImg = (ImageView) convertView.findViewById(R.id.ico_email);
		ImageView icoSmsImg = (ImageView) convertView.findViewById(R.id.ico_phone);
		ImageView facebookImg = (ImageView) convertView.findViewById(R.id.ico_fb);
		ImageView jcImg = (ImageView) convertView.findViewById(R.id.ico_jc);

		nameView.setTag(R.string.tag_type, cUser.userType);
		switch (cUser.userType) {
		case 1: // TelneLio friend
			icoEmailImg.setVisibility(View.GONE);
			icoSmsImg.setVisibility(View.GONE);
			facebookImg.setVisibility(View.GONE);
			jcImg.setVisibility(View.VISIBLE);
			break;
		case 2: // Facebook friend
			icoEmailImg.setVisibility(View.GONE);
			icoSmsImg.setVisibility(View.GONE);
			facebookImg.setVisibility(View.VISIBLE);
			jcImg.setVisibility(View.GONE);
			break;
		case 3: // address book contact
			// Address book rows show the email and SMS icons only when that contact has at least
			// one address or number.
			if (cUser.addressBookEmails != null
					&& cUser.addressBookEmails.size() > 0) {
				icoEmailImg.setVisibility(View.VISIBLE);
			} else {
				icoEmailImg.setVisibility(View.GONE);
			}
			if (cUser.addressBookPhoneNumbers != null
					&& cUser.addressBookPhoneNumbers.size() > 0) {
				icoSmsImg.setVisibility(View.VISIBLE);
			} else {
				icoSmsImg.setVisibility(View.GONE);
			}
			facebookImg.setVisibility(View.GONE);
			jcImg.setVisibility(View.GONE);
			break;
		default:
			icoEmailImg.setVisibility(View.GONE);
			icoSmsImg.setVisibility(View.GONE);
			facebookImg.setVisibility(View.GONE);
			jcImg.setVisibility(View.GONE);
			break;
		}
	}	
	
}
