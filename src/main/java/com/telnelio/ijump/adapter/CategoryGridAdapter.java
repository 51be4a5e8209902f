/*
 * Shows users as category tiles in a grid and lets the user pick them in order by tapping. Picks
 * live in checkedItems, each with its order index. The constructor pre-picks users already
 * followed, a tap toggles a pick and renumbers the rest, and getView reads the list to show an
 * order badge. The picked list is serialized to JSON into the next view's tag, and that view stays
 * at half opacity until more than two tiles are picked.
 */
package com.telnelio.ijump.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnelio.ijump.FollowCache;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryGridAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private User[] mUsers;
	private User[] mUnvisibleUsers;
    private int mShowTotals = 0;
	private ImageView mActionButton;
    private ImageLoader mImageLoader;
    private TextView mNextView;

	private static final int HEIGHT = 87; 
	private static final int WIDTH = 157; 
	private int height = 0;

	static class ViewHolder {
		ImageView imageview;
		TextView textview;
		TextView buttonview;
		int position;
	}

	/**
	 * Orders picks by their index in the picked list, so sorting restores pick order after a
	 * removal.
	 */
	public static class CategoryChecked implements Comparable<CategoryChecked>
	{
		public int positionInList;
		int positionInCheckedList;
		public String username;
		public long userid;
		
		public CategoryChecked(int listPosition, int checkedListPosition, String name, long id) {
			this.positionInList = listPosition;
			this.positionInCheckedList = checkedListPosition;
			this.username = name;
			this.userid = id;
		}
		
		@Override
		public int compareTo(CategoryChecked another) {
			return (this.positionInCheckedList - another.positionInCheckedList);
		}
	}


	private List<CategoryChecked> checkedItems = new ArrayList<CategoryChecked>();
	private	List<Integer> initiallyCheckeds = new ArrayList<Integer>();
	private boolean initialized = false;

	public CategoryGridAdapter(Context context, User[] users, TextView next_view) {
		mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUsers = users;     
        // Prepare ImageLoader       
        mImageLoader = ImageLoader.getInstance();  
        mNextView = next_view;
        // initialize checked items
        for(int i=0; i<mUsers.length; i++) {
        	if(FollowCache.isFollowing(mUsers[i].id)) {
        		// Passing false skips the JSON tag and the refresh here, so the next view's tag is
        		// first written on a tap.
        		checkItem(i, false);
        	}
        }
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
    private String getItemUsername(int position) {
        return mUsers[position].username;
    }
	
	private void adjustHeight(ImageView v)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
		// All tiles share one height, computed once from the first value of the screen size: half
		// of that width less 18 dp, scaled by 87/157. With a 1080-pixel width and 18 dp as 54 px,
		// the tile width is 513 and the height 284.
		if(this.height == 0)
		{
			int[] metrics = Util.getScreenSize(mContext);
			int width = (metrics[0]-Util.dipToPixel(mContext, 18))/2;
			this.height = width*HEIGHT/WIDTH;
		}
		if (this.height > 0) {
			params.height = this.height;
			v.setLayoutParams(params);
		}		
	}
	

	private void checkItem(final int position, boolean setDataChange)
	{
    	// Toggles a pick. If the position is already picked, the entries after it move down one
    	// index before it is removed: for picks 3, 7, 5 with indices 0, 1, 2, tapping 7 leaves 3
    	// at 0 and 5 at 1. Otherwise the position is appended with the next index.
    	int k = -1;
    	int len = checkedItems.size();
    	for (int i=0; i<len; ++i) {
    		CategoryChecked oc = checkedItems.get(i);
    		if (oc.positionInList == position)
    		{
    			k = i;
    			continue;
    		}
    		else if(k > -1){
    			 oc.positionInCheckedList = oc.positionInCheckedList-1;
    		}
    	}
    	
    	if(k == -1) {
    		String username = getItemUsername(position);
    		checkedItems.add(new CategoryChecked(position, checkedItems.size(), username, getItemId(position)));
    	}
    	else {
    		checkedItems.remove(k);
			Collections.sort(checkedItems);
		}
    	
        setOpacity();
        
        if(setDataChange)
        {
            mNextView.setTag(Util.gson.toJson(this.checkedItems));
            this.notifyDataSetChanged();
        }		
	}
	
	private void setOpacity() {
		mNextView.setAlpha(this.checkedItems.size() <=2 ? 0.5f : 1);
	}
	private int getPositionInCheckedList(int position) {
		int len = checkedItems.size();
    	for (int i=0; i<len; ++i) {
    		CategoryChecked oc = checkedItems.get(i);
    		if (oc.positionInList == position ) {
    			return oc.positionInCheckedList;
    		}
		}
    	return -1;

	}
	
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	User user = getItem(position);    	
    	ViewHolder holder = null;
    	
        if (convertView == null) {
        	holder = new ViewHolder();
        	convertView = mInflater.inflate(R.layout.item_category, null);
        	holder.imageview = (ImageView) convertView.findViewById(R.id.mugshot);
        	holder.textview = (TextView) convertView.findViewById(R.id.fullname);
        	holder.buttonview = (TextView) convertView.findViewById(R.id.counter);
            // The listener is attached only when a view is inflated. It reads the holder from the
            // view's tag, so a recycled view toggles the position it is bound to now, not the one
            // it was created for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {                	
                	ViewHolder holder = (ViewHolder) v.getTag();
                	checkItem(holder.position, true);
                }
            });
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }        
        holder.position = position;
        convertView.setTag(holder);        

        int picl = getPositionInCheckedList(position);
        if(picl != -1) {
        	// Stored indices start at 0, so the badge adds one and the first pick reads 1.
        	holder.buttonview.setText(""+(picl+1));
        	holder.buttonview.setVisibility(View.VISIBLE);
        }
        else {
        	holder.buttonview.setVisibility(View.GONE);
        }
        
		// Cancels any load still pending for this recycled image view, so an earlier user's image
		// does not land in it after the new one.
		mImageLoader.cancelDisplayTask(holder.imageview);
        mImageLoader.displayImage(user.categoryImageUrl, holder.imageview);
        holder.imageview.setTag(R.string.tag_url, user.categoryImageUrl);
		adjustHeight(holder.imageview);		
		holder.textview.setText(user.categoryName);
        return convertView;
    }
}
