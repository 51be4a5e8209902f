/*
 * Lets the user reorder and remove the clips passed in the intent's "clips" extra, preview each
 * clip's video, and return the edited list as the activity result. onActivityCreated turns each
 * Clip into a lightweight ClipItem held by ClipAdapter on a DragSortListView. The list's drop and
 * remove listeners change the adapter directly. Tapping a row's play view starts the VideoView,
 * and two Handler runnables poll playback: one drives the progress bar, the other hides the
 * loading spinner once the position moves past zero. Save maps the adapter's items back to the
 * original Clip objects by id. Most views are looked up on the activity, so its layout must
 * contain them.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.telnelio.ijump.R;
import com.telnelio.ijump.model.Clip;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ClipsEditorFragment extends Fragment implements View.OnClickListener{

	private Activity mActivity;
	private Context mContext;
	private ImageView mSave;
	private ImageView mCancel;
	/**
	 * Backing list of ClipAdapter; ArrayAdapter's remove and insert during drag and remove edit
	 * this list in place.
	 */
	private ArrayList<ClipItem> mClipItems;
	/**
	 * The clips as first received. They are never changed here, so on save they serve both to map
	 * ids back to Clip objects and to find which clips were removed.
	 */
	private List<Clip> clips;
	private List<Clip> unusedClips;
	/**
	 * Snapshot of the adapter's order, taken when Save is tapped; getSingleClipItem reads it, so
	 * it must be set before that method is called.
	 */
	private ArrayList<ClipItem> clipItems;
	private ArrayList<ClipItem> unusedClipItems;
    DragSortListView listView;
    private ClipAdapter adapter;
    private VideoView mPreview;
    private RelativeLayout mPreviewContainer;
    private RelativeLayout mProgressBarContainer;
    private RelativeLayout mSpinner;
    private ProgressBar progressBar;
    private AnimationDrawable frameAnimation;
    /**
     * Cleared on playback completion so progressChecker stops rescheduling itself; each new
     * preview sets it to true again.
     */
    Boolean keepChecking = true;
    Boolean startChecking = true;
    
    // Instantiate the Handler
    Handler handler = new Handler();

    // Define the code block to be executed
    final Runnable progressChecker = new Runnable() {
    	@Override
		public void run() {
    		// Runs every 50 ms while keepChecking is true; onDestroyView removes any pending run.
    		if(keepChecking) {
	    		// Progress is a whole percentage. For example, position 2500 ms of a 10000 ms clip
	    		// gives floor(25.0) = 25.
	    		progressBar.setProgress((int) Math.floor(100.0 * mPreview.getCurrentPosition() / mPreview.getDuration()));
	    		handler.postDelayed(this, 50);
    		}
    	}
    };
    
    final Runnable spinnerHider = new Runnable() {
    	@Override
		public void run() {
    		// Keeps rescheduling itself every 1 ms until the video's position moves past 0, which
    		// means playback has really begun. Only then does it stop the animation and hide the
    		// spinner.
    		if(mPreview.getCurrentPosition() > 0) {
    			frameAnimation.stop();
    			mSpinner.setVisibility(View.GONE);
    		} else {
    			handler.postDelayed(this, 1);
    		}
    	}
    };
    
    private View.OnClickListener previewVideo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row position stored on the play view in ClipAdapter.getView; this one listener
			// is shared by all rows.
			final int position = (Integer) v.getTag(R.string.tag_position);
			mPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
				}
			});
			mPreview.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return false;
				}
			});
			// On completion the preview and progress bar are hidden, and keepChecking is cleared
			// so the progress poller ends.
			mPreview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					keepChecking = false;
					
					mPreviewContainer.setVisibility(View.GONE);
					mProgressBarContainer.setVisibility(View.GONE);
    				
					mPreview.stopPlayback();
				}
			});
    		
			// The path is taken from the adapter's current item, so the preview follows the order
			// after any drags.
			mPreview.setVideoPath(adapter.getItem(position).mp4);
			
			mPreviewContainer.setVisibility(View.VISIBLE);
			mProgressBarContainer.setVisibility(View.VISIBLE);
			mSpinner.setVisibility(View.VISIBLE);
			frameAnimation.start();
			mPreview.start();

			// Reset here because an earlier completion may have left it false, and the checker
			// posted below would then stop at once.
			keepChecking = true;

			// Reset our progress bar
			progressBar.setProgress(0);

			// Set the time before the first check
			handler.postDelayed(progressChecker, 50);
    		
			handler.postDelayed(spinnerHider, 1);
		}
	};

    private DragSortListView.DropListener onDrop =
        new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Moves by removing first and then inserting at the target index. Example: [A, B,
                // C] with from 0 and to 2 becomes [B, C] and then [B, C, A].
                ClipItem item = adapter.getItem(from);
                adapter.remove(item);
                adapter.insert(item, to);
            }
        };
        
    private DragSortListView.RemoveListener onRemove = 
    	new DragSortListView.RemoveListener() {
    		@Override
    		public void remove(int which) {
            	// Only the adapter loses the item; clips keeps it, which is how Save later detects
            	// the deletion.
            	adapter.remove(adapter.getItem(which));
    		}
    	}; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_clips_editor, container, false);
		// Save and cancel are bound from the fragment's own view; every other view is found on the
		// activity in onActivityCreated.
		mSave = (ImageView) view.findViewById(R.id.save);
		mCancel = (ImageView) view.findViewById(R.id.cancel);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops pending poller runs so they do not touch the player or views after the view is
		// gone.
		handler.removeCallbacks(progressChecker);
		handler.removeCallbacks(spinnerHider);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		mActivity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing extra becomes an empty list, so Save and getSingleClip can iterate clips
		// without a null check.
		clips = (List<Clip>) mActivity.getIntent().getSerializableExtra("clips");
		if (clips == null)
			clips = new ArrayList<Clip>();
		unusedClips = (List<Clip>) mActivity.getIntent().getSerializableExtra("unused_clips");
		
		listView = (DragSortListView) mActivity.findViewById(R.id.listview);
		mPreview = (VideoView) mActivity.findViewById(R.id.video_preview);
		mPreviewContainer = (RelativeLayout) mActivity.findViewById(R.id.preview_container);
		mProgressBarContainer = (RelativeLayout) mActivity.findViewById(R.id.progress_bar_container);
		mSpinner = (RelativeLayout) mActivity.findViewById(R.id.spinner);
		progressBar = (ProgressBar) mActivity.findViewById(R.id.progress_bar);
		
		ImageView loadingView = (ImageView) mActivity.findViewById(R.id.loading);
		// The loading view's drawable must be an AnimationDrawable, or this cast throws.
		frameAnimation = (AnimationDrawable)loadingView.getDrawable();
		frameAnimation.setCallback(loadingView);
		frameAnimation.setVisible(true, true);
		
		mClipItems = new ArrayList<ClipItem>();
		// With no "clips" extra the list stays empty.
		if (clips != null) {
			for (int i = 0; i < clips.size(); i++) {

				Clip elem = clips.get(i);
				ClipItem item = new ClipItem();
				// Each clip must have a non-null user, or this line throws a NullPointerException.
				item.name = elem.user.fullName;
				item.cover = elem.previewImageUrl;
				item.id = elem.id;
				item.mp4 = elem.clipSourcePath;
				mClipItems.add(item);
			}
		}
		
		adapter = new ClipAdapter(mClipItems);
	    listView.setAdapter(adapter);
	    listView.setDropListener(onDrop);
		listView.setRemoveListener(onRemove);
		
		// The controller starts drags from the drag_handle view and removes a row when its
		// click_remove view is tapped; the two numeric modes are passed as they stand.
		DragSortController controller = new DragSortController(listView);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		controller.setDragInitMode(1);
		controller.setRemoveMode(0);
		
		// The controller is both the float-view manager and the touch listener, because it has to
		// see touches in order to start drags.
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(true);

		mSave.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	/**
	 * Linear search of the original clips by id; it returns null when no clip has that id.
	 */
	private Clip getSingleClip(long id) {
		int len = clips.size();
		Clip c;
		for (int i = 0; i < len; i++) {
			c = clips.get(i);
			if (c.id == id)
				return c;
		}
		return null;

	}
	
	/**
	 * Searches the snapshot taken at Save, not the live adapter; it throws a NullPointerException
	 * if called before clipItems is set.
	 */
	private ClipItem getSingleClipItem(long id) {
		int len = clipItems.size();
		ClipItem c;
		for (int i = 0; i < len; i++) {
			c = clipItems.get(i);
			if (c.id == id)
				return c;
		}
		return null;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			Intent intent = new Intent();
			clipItems = adapter.getItems();
			ArrayList<Clip> items = new ArrayList<Clip>();
			ArrayList<Clip> deleted = new ArrayList<Clip>();
			int i;
			for (i = 0; i < clipItems.size(); i++) {
				// Rebuilds the result in the adapter's current order by mapping each remaining
				// item back to its original Clip.
				items.add(getSingleClip(clipItems.get(i).id));
			}
			// Any original clip whose id is no longer among the items counts as deleted. Example:
			// clips [A, B, C] with the adapter at [C, A] gives items [C, A] and deleted [B].
			for (i = 0; i < clips.size(); i++) {
				ClipItem clip = getSingleClipItem(clips.get(i).id);
				if(clip == null)
					deleted.add(clips.get(i));  
			}
			intent.putExtra("clips", (ArrayList<Clip>) items);
			intent.putExtra("deleted_clips", (ArrayList<Clip>) deleted);
			mActivity.setResult(Activity.RESULT_OK, intent);
			mActivity.finish();

			break;

		case R.id.cancel:
			mActivity.setResult(Activity.RESULT_CANCELED);
			mActivity.finish();

			break;

		default:
			// Only save and cancel have this listener, so any other id throws.
			throw new UnsupportedOperationException();
		}
	}
	
	private class ClipAdapter extends ArrayAdapter<ClipItem> {

	    public ClipAdapter(List<ClipItem> clips) {
	        // ArrayAdapter writes each item's toString(), which is the author name, into the
	        // clip_author text view of row_edit_clip.
	        super(mActivity, R.layout.row_edit_clip, R.id.clip_author, clips);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = super.getView(position, convertView, parent);

	        // A new holder is made only when the superclass inflated a fresh row; a recycled row
	        // already carries its holder in its tag.
	        if (v != convertView && v != null) {
	            ViewHolder holder = new ViewHolder();
	            ImageView coverView = (ImageView) v.findViewById(R.id.clip_cover);
	            LinearLayout playView =  (LinearLayout) v.findViewById(R.id.play);
	            holder.clipCover = coverView;
	            holder.play = playView;
	            v.setTag(holder);
	        }
	        ViewHolder holder = (ViewHolder) v.getTag();

	        String cover = getItem(position).cover;
	        ImageLoader.getInstance().displayImage(cover, holder.clipCover);
	        
	        holder.clipCover.setTag(R.string.tag_options, Long.valueOf(getItem(position).id));
	        // Refreshed on every bind, because a recycled row may now show a different position.
	        holder.play.setTag(R.string.tag_position, Integer.valueOf(position));
	        holder.play.setOnClickListener(previewVideo);

	        return v;
	    }
	    
	    /**
	     * Copies the items in their current display order, so later changes to the adapter do not
	     * alter the returned list.
	     */
	    public ArrayList<ClipItem> getItems() {
	    	ArrayList<ClipItem> ret = new ArrayList<ClipItem>();
	    	int count = getCount();
	    	for(int i=0; i<count; i++) {
	    		ret.add(getItem(i));
	    	}
	    	return ret;
	    }
	    
	}
    private class ClipItem {

        @Override
        public String toString() {
            // This is the text ArrayAdapter places in the row's clip_author view.
            return name;
        }

        public String name;
        public String cover;
        public long id;
        public String mp4;
    }
    private class ViewHolder {
    	public ImageView clipCover;
    	public LinearLayout play;
    }
}
