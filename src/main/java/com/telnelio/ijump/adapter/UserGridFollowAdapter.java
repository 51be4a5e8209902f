/*
 * Binds users to grid cells with a name, a photo and a follow button, and lets a check box on each
 * cell toggle the user's checked flag. Toggle order is kept in checkedItems, whose entries pair a
 * list position with an order index, and a checked user's button shows that index. Photos come
 * from a remote URL through the image loader. Without a URL, the photo comes from a cached or
 * freshly loaded address book thumbnail.
 */
package com.telnelio.ijump.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.telnelio.ijump.MyContacts;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserGridFollowAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private User[] mUsers;
	private User[] mUnvisibleUsers;
    private int mShowTotals = 0;
	private ImageView mActionButton;
    private ImageLoader mImageLoader; 
    private long mAppUserId;

	private class orderedCheck
	{
		int positionInList;
		int positionInCheckedList;
		
		public orderedCheck(int listPosition, int checkedListPosition)
		{
			this.positionInList = listPosition;
			this.positionInCheckedList = checkedListPosition;
		}
	}
	private List<orderedCheck> checkedItems = new ArrayList<orderedCheck>();
	public UserGridFollowAdapter(Context context, User[] users, long appUserId) {
		mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUsers = users;     
        mAppUserId = appUserId;
        // Prepare ImageLoader       
        mImageLoader = ImageLoader.getInstance();          
	}	
    public int getCount() {
        return mUsers.length;
    }
    public User getItem(int position) {
        return mUsers[position];
    }
    public long getItemId(int position) {
        return mUsers[position].id;
    }
    /**
     * Runs at each bind, so the badge text and visibility follow the user now bound to the view.
     */
    private void setOnClick(final User cUser, final int position, final View convertView) {
        Button followButtonView = (Button)Util.findView(convertView, R.id.btn_follow);
		final TextView checkboxView = (TextView)Util.findView(convertView, R.id.item_check_box);
    	// The position is taken from this tag when clicked.
    	checkboxView.setTag(Integer.valueOf(position));
    	// For a checked user, the button's text is the stored order index of the matching entry.
    	// If no entry matches, the text is not changed.
    	if(cUser.checked) {
    		for(orderedCheck oc : checkedItems) {
    			if(oc.positionInList == position) {
    				followButtonView.setText(""+oc.positionInCheckedList);
    			}
    		}
    		followButtonView.setVisibility(View.VISIBLE);
    	}
    	else {
    		followButtonView.setVisibility(View.GONE);
    	}
    	
    	// A new listener replaces the previous one on every bind. It reads the position from the
    	// tag, flips the flag, updates the order and refreshes the grid.
    	checkboxView.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {		
                final int position = (Integer) v.getTag();
                mUsers[position].checked = !mUsers[position].checked;
                sortSelectedItems(position);
                notifyDataSetChanged();
    		}
    	});
    }
    
    /**
     * Removes the position from the order if present, else appends it with an index equal to the
     * current size. On removal, each later entry gets index i-1 and is written one slot down over
     * the removed one, then the last slot is dropped. For positions 4, 9, 2 at indices 0, 1, 2,
     * toggling 4 gives 9 at 0 and 2 at 1.
     */
    private void sortSelectedItems(int position) {
    	boolean ok = false;
    	int len = checkedItems.size();
    	for (int i=0; i<len; ++i) {
    		orderedCheck oc = checkedItems.get(i);
    		if (oc.positionInList == position)
    		{
    			ok = true;
    			continue;
    		}
    		else if(ok){
    			oc.positionInCheckedList = i-1;
    			checkedItems.set(i-1, oc);
    		}
    	}
    	
    	if(!ok) {
    		checkedItems.add(new orderedCheck(position, checkedItems.size()));
    	}
    	else {
    		checkedItems.remove(len-1);
    	}
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	User cUser = mUsers[position];
    	
        if (convertView == null) {
        	convertView = inflateConvertView(cUser, position);
        }
        
        ImageView mugshotView = (ImageView)Util.findView(convertView, R.id.mugshot);
        TextView fullnameView = (TextView)Util.findView(convertView, R.id.fullname);
        Button followButtonView = (Button)Util.findView(convertView, R.id.btn_follow);
        
        convertView.setTag(R.string.tag_userid, cUser.id);
        convertView.setTag(R.string.tag_username, cUser.username);
        fullnameView.setTag(R.string.tag_user, cUser);
        fullnameView.setTag(R.string.tag_checked, Integer.valueOf(cUser.checked ? 1:0));
        followButtonView.setTag(R.string.tag_userid, cUser.id);
        followButtonView.setTag(R.string.tag_username, cUser.username);
        setOnClick(cUser, position, convertView);
        
        fullnameView.setText(cUser.fullName);
        
        if(!Strings.isNullOrEmpty(cUser.profilePicSmall)) {
        	String lastUrl = (String)mugshotView.getTag(R.string.tag_url);
        	
        	// set new image only once
        	if(lastUrl == null || !lastUrl.equals(cUser.profilePicSmall)) {
				mImageLoader.cancelDisplayTask(mugshotView);
		        mImageLoader.displayImage(cUser.profilePicSmall, mugshotView);
		        mugshotView.setTag(R.string.tag_url, cUser.profilePicSmall);
        	}
        }
        else {
			// Without a URL, any pending load is cancelled and the URL tag is cleared, so a later
			// bind with a URL loads again.
			mImageLoader.cancelDisplayTask(mugshotView);
		    mugshotView.setTag(R.string.tag_url, null); 
			if(cUser.addressBookPhotoBitmap != null) {
				mugshotView.setImageBitmap(cUser.addressBookPhotoBitmap);
			}
			else if (!Strings.isNullOrEmpty(cUser.addressBookPhotoUri)) {
				// The thumbnail is stored on the user, so while it is non-null later binds reuse
				// it instead of reading the content resolver again.
				cUser.addressBookPhotoBitmap = MyContacts.loadContactPhotoThumbnail(cUser.addressBookPhotoUri, mContext.getContentResolver());
				mugshotView.setImageBitmap(cUser.addressBookPhotoBitmap);
			}	
			else {
				mugshotView.setImageBitmap(null);
			}
        }

        return convertView;
    }
    private View inflateConvertView(final User cUser, final int position)
    {
        View convertView = null;
        convertView = mInflater.inflate(R.layout.item_user_list,  null);
    	return convertView;
    }
}
