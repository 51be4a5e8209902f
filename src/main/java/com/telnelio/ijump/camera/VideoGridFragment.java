/*
 * Shows a grid of the device's gallery videos, lets the user pick clips in a numbered order, and
 * sets the picked clips as the hosting activity's result. onActivityCreated reads the media store
 * once into a cache of mp4 clips at least one second long, then copies a first screenful of that
 * cache into the list the adapter shows; scrolling near the end copies more. Each cell loads its
 * thumbnail on a background task that stores the bitmap on the clip for reuse. Toggling a cell
 * renumbers the selected clips so their order numbers stay contiguous. The trim button collects
 * the selected clips in that order, attaches Base64 thumbnails, and finishes with RESULT_OK.
 */
package com.telnelio.ijump.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.widget.LogCat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class VideoGridFragment extends Fragment {
    public static final int NO = 0;
    public static final int YES = 1;
    public static final int CLIPS_READY = 1;
    public static final int CLIPS_TO_BE_TRIMMED = 2;
    public static final int NOTHING_CHANGED = 3;

    public static final int BEGIN = 0;
    /**
     * Default end of a clip's range in milliseconds, used to initialise VideoClip.end.
     */
    public static final int END = 8000;// 8000 ms -> 8 sec

    /**
     * Clips longer than this are flagged mToBeTrimmed when the cache is built; a clip of exactly
     * 10200 ms is not flagged.
     */
    public static final int MAX_VIDEO_DURATION = 10200;// (ms) 10 seconds + 200 ms
    private static final int MINIMUM_TIME = 1;// (sec)minimum trimmer setting
    private static final int MAXIMUM_TIME = 10;// (sec) maximum trimmer setting

    private static final int SUGGESTED_TIME = 8;// (sec) suggested trimmer setting

    private VideoGridActivity mActivity;
    private ImageView mCancel;
    private Context mContext;
    private GridView mVideoGridView;
    private Cursor videocursor;
    private VideoGridAdapter mVideoGridAdapter;
    /**
     * Every qualifying clip from the media store, filled once by loadThumbnailsData in descending
     * _ID order.
     */
    private ArrayList<VideoClip> mVideoClipsCache = new ArrayList<VideoClip>();
    /**
     * The prefix of the cache that the grid shows; its size always equals mCurrentThumbIndex,
     * because clips are only ever appended by loadMoreThumbnails.
     */
    private ArrayList<VideoClip> mVideoClips = new ArrayList<VideoGridFragment.VideoClip>();
    private boolean mStopLoadingThumbnails;
    private boolean mAllLoaded;
    /**
     * Scroll threshold: when the first visible index plus the visible count reaches it, another
     * batch is loaded and the threshold moves forward.
     */
    private int mLastVisiblePos;

    private int mElementInScreenWidth;

    /**
     * Size of the first batch: one screenful of cells plus one extra row.
     */
    private int mMaxClipsInPage;
    private ArrayList<VideoClip> mSelectedClips;
    private ImageView mManuallyTrimView;
    private int[] mScreenDimension;
    /**
     * Count of selected clips, which is also the order number the next selected clip receives.
     */
    private int mTotalSelected = 0;
    protected final int LOADING_DIALOG = 1;
    protected final int MESSAGE_DIALOG = 2;
    protected final int VALIDATION_DIALOG = 3;

    /**
     * Cap on selected clips, enforced in sortSelectedItems.
     */
    private final int MAX_CLIPS = 25;
    private boolean mOnScrollListenerSet;
    /**
     * Next cache index to copy into mVideoClips.
     */
    private int mCurrentThumbIndex = 0;
    private LogCat logcat;

    public VideoGridFragment() {
        logcat = new LogCat().t(getClass().getSimpleName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VideoGridActivity, or this cast throws ClassCastException.
        mActivity = (VideoGridActivity) activity;
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_video_grid, null);
        mCancel = (ImageView) fragment.findViewById(R.id.btn_cancel);
        mVideoGridView = (GridView) fragment.findViewById(R.id.video_grid);
        mManuallyTrimView = (ImageView) fragment.findViewById(R.id.btn_manually_trim);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mScreenDimension = Util.getScreenSize(mContext);
        int thumbSize = Util.dipToPixel(mContext, 100);
        mElementInScreenWidth = mScreenDimension[0] / thumbSize;
        int mElementInScreenHeight = mScreenDimension[1] / thumbSize;
        mMaxClipsInPage = (mElementInScreenHeight * mElementInScreenWidth) + mElementInScreenWidth;
        // The cache must be filled before the first batch is copied from it.
        loadThumbnailsData();
        loadMoreThumbnails(mMaxClipsInPage);
        mTotalSelected = 0;
        mVideoGridAdapter = new VideoGridAdapter();
        mVideoGridView.setAdapter(mVideoGridAdapter);
        mLastVisiblePos = mMaxClipsInPage;
        mVideoGridView.setOnScrollListener(new GVOnScrollListener());
        mCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.log("Back clicked");
                getActivity().setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });
        mManuallyTrimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // disable click event
                mManuallyTrimView.setEnabled(false);
                trimmerCollectVideosAndProceed(true);
                // The collect call runs synchronously, so the button is enabled again at once;
                // this matters when nothing was selected and the activity stays open.
                mManuallyTrimView.setEnabled(true);
            }
        });
    }

    /**
     * Copies up to maxTotal clips from the cache, stopping at its end. With a cache of 30,
     * mCurrentThumbIndex 21 and maxTotal 12, l is 33, so the second branch copies indices 21 to 29
     * and leaves the index at 30; later calls copy nothing. add(k, ...) acts as an append because
     * k always equals the list's current size.
     */
    private void loadMoreThumbnails(int maxTotal) {
        int start = mCurrentThumbIndex;
        int l = start + maxTotal;
        if (l <= mVideoClipsCache.size()) {
            for (int k = start; k < l; k++) {
                mVideoClips.add(k, mVideoClipsCache.get(k));
                mCurrentThumbIndex = k + 1;
            }
        } else if (start < mVideoClipsCache.size()) {
            l = mVideoClipsCache.size();
            for (int k = start; k < l; k++) {
                mVideoClips.add(k, mVideoClipsCache.get(k));
                mCurrentThumbIndex = k + 1;
            }
        }
    }

    /**
     * Queries external video media for path, id and duration with no filter, ordered by the
     * caller's sortOrder.
     */
    public static Cursor getVideosInGallery(Context context, String sortOrder) {
        String[] proj = { Video.Media.DATA, Video.Media._ID, Video.Media.DURATION };
        return context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, sortOrder);
    }

    /**
     * Rows come in ascending _ID order and each kept clip is inserted at the front, so the cache
     * ends newest-id first. A clip is kept only if it lasts at least 1000 ms, has a non-empty path
     * and ends in ".mp4".
     */
    private void loadThumbnailsData() {
        Cursor videocursor = getVideosInGallery(mContext, Video.Media._ID);
        int idIdx = videocursor.getColumnIndex(Video.Media._ID);
        int dataIdx = videocursor.getColumnIndex(Video.Media.DATA);
        int durationIdx = videocursor.getColumnIndex(Video.Media.DURATION);
        boolean toast = false;
        if (videocursor.moveToFirst()) {
            do {
                Long duration = videocursor.getLong(durationIdx);
                String path = videocursor.getString(dataIdx);

                if (duration >= 1000 && path != null && path.length() != 0) {
                    VideoClip clip = new VideoClip();
                    clip.mId = videocursor.getInt(idIdx);
                    clip.mDuration = duration;
                    clip.mDisplayText = Util.getNiceTimeString(duration);
                    // For example, 10500 ms exceeds 10200 and is flagged for trimming, while 8000
                    // ms is not.
                    clip.mToBeTrimmed = duration > MAX_VIDEO_DURATION;
                    clip.mPath = path;
                    if (path.endsWith(".mp4")) {
                        mVideoClipsCache.add(0, clip);
                    } else {
                        // The toast is shown at most once per load, however many non-mp4 videos
                        // are skipped.
                        if (!toast) {
                            toast = true;
                            Toast.makeText(getActivity(), "TelneLio only uses mp4 files/videos taken by your camera!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } while (videocursor.moveToNext());
        }
        // The clips hold copied values, so the cursor can be closed once the loop ends.
        videocursor.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videocursor != null) {
            videocursor.close();
            videocursor = null;
        }
    }

    /**
     * Builds the result from the selected clips, ordered by their selection number (mOrder). It
     * finishes the activity only when at least one clip is selected. Otherwise nothing happens,
     * and the caller enables the button again.
     */
    private void trimmerCollectVideosAndProceed(boolean doTrim) {
        ArrayList<VideoClip> copy = new ArrayList<VideoGridFragment.VideoClip>();
        Map<Integer, VideoClip> mp = new HashMap<Integer, VideoClip>();
        // Keys are the selection numbers, which sortSelectedItems keeps unique and contiguous from
        // 1; the TreeSet then yields the clips in the order the user picked them.
        for (VideoClip vc : mVideoClips) {
            if (vc.mSelected) {
                mp.put(Integer.valueOf(vc.mOrder), vc);
            }
        }
        SortedSet<Integer> keys = new TreeSet<Integer>(mp.keySet());
        for (Integer key : keys) {
            copy.add(mp.get(key));
        }
        if (copy.size() > 0) {
            int thumbWidth;
            int thumbHeight;
            // Thumbnails are square, both sides taken from the capture_size dimension resource.
            thumbHeight = thumbWidth = (int) Util.getDimensionFromRId(mContext, R.dimen.capture_size);

            for (int i = 0; i < copy.size(); i++) {
                VideoClip vid = copy.get(i);
                Bitmap thumb = Util.squareAndResize(vid.mCachedBitmap);
                thumb = Util.resizeBitmap(thumb, thumbWidth, thumbHeight);
                vid.mBase64Thumb = Util.encodeTobase64(thumb);
                // Dropping the bitmap leaves the serialized clip carrying only the Base64
                // thumbnail; a later bind would reload the bitmap.
                vid.mCachedBitmap = null;
            }

            Intent data = new Intent();
            // The result carries the ordered clips as a JSON array under "video_clips" plus an
            // "action" value of 2.
            data.putExtra("video_clips", Util.gson.toJson(copy));
            data.putExtra("action", 2);
            mActivity.setResult(Activity.RESULT_OK, data);
            mActivity.finish();
        }
    }

    /**
     * Plain data holder for one gallery video, serialized with Gson into the activity result;
     * begin and end start at 0 and END.
     */
    public static class VideoClip {
        public boolean mSelected;
        public int mId;
        public String mPath;
        public boolean mToBeTrimmed;
        public double begin = 0d;
        public double end = END;
        public String previewImageUrl, videoUrl, classType;
        public long clipId;
        public Bitmap mCachedBitmap;
        public String mBase64Thumb;
        public boolean mUnused;
        public long mDuration;
        public String mDisplayText;
        /**
         * One-based position in the selection, or 0 when not selected.
         */
        public int mOrder;
        // For resurrecting seek bar
        public int scrollX = -1;
        public int seekBarMinValue = -1;
        public int seekBarMaxValue = -1;
    }

    public class VideoGridAdapter extends BaseAdapter {
        /**
         * Created from getActivity at construction, so the adapter must be built while the
         * fragment is attached, as onActivityCreated does.
         */
        private LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return mVideoClips.size();
        }

        @Override
        public Object getItem(final int position) {
            return mVideoClips.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The media store id serves as the stable item id.
            return mVideoClips.get(position).mId;
        }

        /**
         * Toggles selection of one clip and keeps order numbers contiguous. Selecting past
         * MAX_CLIPS only shows a toast. Example: with clips numbered 1, 2 and 3, deselecting 2
         * turns 3 into 2, mTotalSelected becomes 2 and the next pick gets 3.
         */
        private void sortSelectedItems(int position) {
            VideoClip video = mVideoClips.get(position);
            boolean isSelected = video.mSelected;
            if (mTotalSelected == MAX_CLIPS && !isSelected) {
                Util.toast(getActivity(), R.string.you_can_not_add_more);
                return;
            }
            if (!isSelected) {
                mTotalSelected += 1;
                video.mSelected = true;
                video.mOrder = mTotalSelected;
            } else {
                int order = video.mOrder;
                video.mSelected = false;
                video.mOrder = 0;
                mTotalSelected -= 1;
                for (int i = 0; i < mVideoClips.size(); i++) {
                    VideoClip cp = mVideoClips.get(i);
                    if (cp.mOrder > order) {
                        cp.mOrder--;
                    }
                }
            }
            // Redraws every visible cell so the renumbered badges appear.
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final VideoClip item = (VideoClip) getItem(position);
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_gallery, null);
                holder.imageview = (ImageView) convertView.findViewById(R.id.thumb_image);
                holder.checkbox = (TextView) convertView.findViewById(R.id.item_check_box);
                holder.textview = (TextView) convertView.findViewById(R.id.item_specs);
                holder.buttonview = (Button) convertView.findViewById(R.id.item_number);
                convertView.setTag(holder);
                // The listener is attached once per new cell view and reads the position from the
                // tag, which is reset on every bind because recycled views show different
                // positions.
                holder.checkbox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        sortSelectedItems(position);
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.checkbox.setTag(position);
            if (item.mOrder > 0) {
                holder.buttonview.setText("" + item.mOrder);
                holder.buttonview.setVisibility(View.VISIBLE);
            } else {
                holder.buttonview.setVisibility(View.GONE);
            }

            // Cancelling the previous load stops a thumbnail for the cell's old position from
            // landing on the recycled view; onPostExecute checks isCancelled.
            if (holder.task != null) {
                holder.task.cancel(true);
            }
            if (item.mCachedBitmap == null) {
                // Clears the recycled image so the old thumbnail is not shown while the new one
                // loads.
                holder.imageview.setImageDrawable(null);
                holder.task = new RenderThumbnailTask(mActivity, holder.imageview);
                holder.task.execute(item);
            } else {
                Util.setSquaredImageView(mActivity, holder.imageview, item.mCachedBitmap);
            }

            holder.textview.setText(item.mDisplayText);
            return convertView;
        }
    }

    static class ViewHolder {
        ImageView imageview;
        TextView checkbox;
        Button buttonview;
        TextView textview;
        int selectedOrder = -1;
        /**
         * The thumbnail load currently bound to this cell, kept so a rebind can cancel it.
         */
        RenderThumbnailTask task;
    }

    /**
     * Weak references let the activity and view be collected while a load is still pending;
     * onPostExecute then does nothing.
     */
    static class RenderThumbnailTask extends AsyncTask<VideoClip, Void, Bitmap> {
        private final WeakReference<ImageView> mImageViewReference;
        private final WeakReference<Activity> mActivityReference;

        public RenderThumbnailTask(Activity activity, ImageView imageView) {
            mActivityReference = new WeakReference<Activity>(activity);
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(VideoClip... params) {
            VideoClip clip = params[0];
            try {
                if (clip.mCachedBitmap == null) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = 2;
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;
                    Activity activity = mActivityReference.get();
                    if (activity != null) {
                        clip.mCachedBitmap = MediaStore.Video.Thumbnails.getThumbnail(activity
                                .getApplicationContext().getContentResolver(), clip.mId,
                                MediaStore.Video.Thumbnails.MINI_KIND, opt);
                    }
                }
            } catch (Exception e) {
                Util.log("Bitmap didn't found in gallery.");
            }
            return clip.mCachedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Activity activity = mActivityReference.get();
            ImageView imageView = mImageViewReference.get();
            // Skips the update if the activity or view was collected or the task was cancelled by
            // a rebind.
            if (activity != null && imageView != null && !isCancelled()) {
                Util.setSquaredImageView(activity, imageView, bitmap);
            }
        }
    }

    private final class GVOnScrollListener implements OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!mStopLoadingThumbnails) {
                // If the end is reached.
                if (firstVisibleItem + visibleItemCount >= mLastVisiblePos) {
                    loadMoreThumbnails(visibleItemCount);
                    mVideoGridAdapter.notifyDataSetChanged();
                    mLastVisiblePos += visibleItemCount;
                }
            }

        }
    }
}
