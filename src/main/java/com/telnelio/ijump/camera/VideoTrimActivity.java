/*
 * Lets the user review a list of video clips received as JSON and pick one to edit in an embedded
 * trim fragment. Long-pressing a thumbnail starts a drag that can reorder clips, move them between
 * a used strip and an unused strip, or drop them on a trash area. mVideoClips, mCurrentIndex and
 * the two thumbnail containers are shared state that the drag code keeps in the same order, with
 * used clips first and unused ones after. Switching clips first copies the fragment's selected
 * interval into the current clip through updateInterval, then reloads the fragment. Saving either
 * returns the clips as JSON split into used, unused and deleted lists, or trims them on a
 * background task and returns file paths and durations.
 */
package com.telnelio.ijump.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.util.Strings;
import com.google.gson.reflect.TypeToken;
import com.telnelio.ijump.AddClipActivity;
import com.telnelio.ijump.EventTracker;
import com.telnelio.ijump.TelnelioFragmentActivity;
import com.telnelio.ijump.LoadClipActivity;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.camera.VideoGridFragment.VideoClip;
import com.telnelio.ijump.widget.MenuDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoTrimActivity extends TelnelioFragmentActivity implements View.OnDragListener {

    /**
     * Set by swaps, deletions and updateInterval. While true, the back button asks for
     * confirmation before discarding.
     */
    public boolean mChangesDone;

    /**
     * Ordered clips parsed from the "video_clips" extra. An index here equals a thumbnail's global
     * position: children of mThumbsContainer come first, then children of mUnusedThumbsContainer.
     */
    public ArrayList<VideoClip> mVideoClips;

    /**
     * The single trim fragment, reused for other clips through loadANewClip. save() sets it to
     * null, after which onChangesDone, updateInterval and loadANewVideoTrimFragment do nothing.
     */
    private VideoTrimFragment mVideoTrimFragment;

    /**
     * Simple class name of the caller, taken from the extras. It decides the trash rules, the drag
     * limits and which result save() produces.
     */
    public String mCallingActivity;

    /**
     * startProgressDialog ignores new requests while this dialog is showing, so at most one dialog
     * is shown at a time.
     */
    ProgressDialog mProgressDialog;

    static ImageLoader imageloader = ImageLoader.getInstance();

    /**
     * The clip the trim fragment is editing. updateInterval writes into it, so it must still point
     * at the old clip when updateInterval runs before a switch.
     */
    public VideoClip mCurrentVideoClip;

    private ImageView mBackBtn;

    private ImageView mSaveBtn;

    private LinearLayout mThumbsContainer;

    private LinearLayout mUnusedThumbsContainer;

    private View mPreviewThumb;

    /**
     * Made visible when a drag starts, but only if deletion is allowed. It is hidden again on a
     * drop or at the end of the drag.
     */
    private RelativeLayout mTrashOverlay;

    /**
     * Drop target that deletes the dragged clip through ThumbManager.removeCurrentClip.
     */
    private LinearLayout mTrashView;
    private RelativeLayout overlayAntiClick;

    private ThumbManager mThumbManager;

    /**
     * Index in mVideoClips of the clip being edited. It starts from the "index" extra, and
     * swapPosition and removeCurrentClip keep it in step with the list.
     */
    private int mCurrentIndex;

    /**
     * Gson copies of removed clips. They are returned as "deleted_scenes".
     */
    public ArrayList<VideoGridFragment.VideoClip> mDeletedVideoClips = new ArrayList<VideoGridFragment.VideoClip>();

    private LinearLayout mThumbOfVideosTaken;

    private ArrayList<Uri> successfullyAddedVideo = new ArrayList<Uri>();

    private FrameLayout mRootView;

    /**
     * Generation counter for progress dialogs, so a delayed auto-dismiss only closes the dialog it
     * was scheduled for.
     */
    private int mProgressDialogId = 0;

    /**
     * Clip ids whose error reload has already run. This limits the retry in stopProgressDialog to
     * one per id.
     */
    private HashMap<Integer, Boolean> triedYetMap = new HashMap<Integer, Boolean>();

    // Count the attempts to load video trim fragment
    private int antiLoop = 0;

    private int mScrollDistance;

    private ArrayList<Integer> mClipSources = new ArrayList<Integer>();

    private ArrayList<ImageView> videoImageViews = new ArrayList<ImageView>();

    private ArrayList<RelativeLayout> videoImageLayouts = new ArrayList<RelativeLayout>();

    private int indexOfUserSelectedClip;

    /**
     * Frame of the highlighted thumbnail. loadNewClip un-highlights it before highlighting
     * another, so setCurrentThumbBorderColor must set it while the thumbnails are built.
     */
    private FrameLayout lastSelected;

    /**
     * Comes from the "editing" extra. When false, the unused strip stays hidden,
     * mUnusedThumbsContainer stays null and getCountUnused returns 0.
     */
    private boolean mShowUnuseds;

    private LinearLayout mRemainderBottomCover;

    private static final int LOADING_ATTEMPTS = 2;

    /**
     * When true, the system back key is ignored.
     */
    public boolean noBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);
        // The same cleanup call with the "downloaded-" prefix is repeated on every exit path.
        Util.removeFileFromTmpInSDCard("downloaded-");
        mRootView = (FrameLayout) findViewById(R.id.trim_activity);
        // The root also takes drops that land outside both strips. Its onDrag then falls through
        // to stopDragging, so the dragged thumbnail's alpha is restored.
        mRootView.setOnDragListener(this);

        mBackBtn = (ImageView) findViewById(R.id.btn_back);
        mSaveBtn = (ImageView) findViewById(R.id.btn_ok);
        mThumbsContainer = (LinearLayout) findViewById(R.id.thumb_list);
        HorizontalScrollView horizScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scrollview);
        horizScrollView.setVerticalScrollBarEnabled(false);
        horizScrollView.setHorizontalScrollBarEnabled(false);

        final VideoTrimActivity activity = this;
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unsaved edits, a yes/no dialog appears first, and the screen is left only
                // on yes.
                if (mChangesDone) {
                    buildCancelWithoutConfirmationDialog(activity).show(activity.getFragmentManager(),
                            "menu_dialog");
                } else {
                    goBack();
                }
            }
        });

        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangesDone();
            }
        });

        mPreviewThumb = (ImageView) findViewById(R.id.preview_thumb);

        mTrashOverlay = (RelativeLayout) findViewById(R.id.trash_overlay);

        mTrashView = (LinearLayout) findViewById(R.id.trash);
        mTrashView.setOnDragListener(new View.OnDragListener() {

            @Override
            public boolean onDrag(View v, DragEvent event) {
                boolean result = false;
                // Returns false while fewer than two clips remain, unless the caller is
                // VideoRecordActivity, so the last clip cannot be deleted. This check runs on
                // every drag event.
                if (mThumbManager.getCount() < 2 && !mCallingActivity.equals(VideoRecordActivity.class.getSimpleName())) {
                    return result;
                }
                switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // do nothing
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setBackgroundResource(R.drawable.circular_red_shape);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundResource(R.color.transparent);
                    break;
                case DragEvent.ACTION_DROP:
                    // Dropped on the trash, delete the clip
                    mThumbManager.removeCurrentClip();
                    v.setBackgroundResource(R.color.transparent);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setBackgroundResource(R.color.transparent);
                    break;
                default:
                    break;
                }

                // Returns true for every action, including DRAG_STARTED, so the trash keeps
                // receiving the later events of the same drag.
                result = true;
                return result;
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // The "editing" flag shows the unused strip and makes both strips drop targets for
            // onDrag.
            mShowUnuseds = extras.getBoolean("editing", false);
            if (mShowUnuseds) {
                mThumbsContainer.setOnDragListener(this);
                LinearLayout unusedContainer = (LinearLayout) findViewById(R.id.unused_clip_container);
                unusedContainer.setVisibility(View.VISIBLE);
                mUnusedThumbsContainer = (LinearLayout) findViewById(R.id.unused_thumb_list);
                mUnusedThumbsContainer.setOnDragListener(this);
                HorizontalScrollView unusedHorizScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scrollview);
                unusedHorizScrollView.setVerticalScrollBarEnabled(false);
                unusedHorizScrollView.setHorizontalScrollBarEnabled(false);
            }
            // Bundle.getInt returns 0 when "index" is missing. The value must be a valid index,
            // because loadVideoTrimFragment reads that element.
            mCurrentIndex = extras.getInt("index");
            String videoClips = extras.getString("video_clips");
            mCallingActivity = extras.getString("calling_activity");

            if (!Strings.isNullOrEmpty(videoClips)) {
                mVideoClips = Util.gson.fromJson(videoClips, new TypeToken<ArrayList<VideoClip>>() {
                }.getType());
                if (mVideoClips != null && mVideoClips.size() > 0) {
                    // Clips with id 0 get sequential ids starting at 10000000; for example, two
                    // such clips get 10000000 and 10000001. A nonzero id lets triedYetMap and
                    // loadVideoClipPath tell clips apart.
                    int id = 10000000;
                    for (int i = 0; i < mVideoClips.size(); i++) {
                        VideoClip clip = mVideoClips.get(i);
                        if (clip.mId == 0) {
                            clip.mId = id;
                            id++;
                        }
                        if (mCurrentIndex == i) {
                            clip.mSelected = true;
                        }
                    }
                    // Builds the thumbnails and mThumbManager. The trash and drag listeners use
                    // mThumbManager, which stays null unless a non-empty clip list reaches this
                    // point.
                    loadAllTheClipsIntoHorizontalScrollView();
                    loadVideoTrimFragment();

                }
            } else {
                // With no clip JSON, only a logged exception results: no thumbnails and no
                // fragment are created.
                Crashlytics.logException(new Exception("The activity was started without any values in EXTRA_VIDEO_CLIPS"));
            }

        } else {
            Crashlytics.logException(new Exception("The activity was started without any extras"));
        }
    }

    /**
     * Order matters here. updateInterval needs the fragment to still exist, and save() then sets
     * it to null, so a second call does nothing.
     */
    private void onChangesDone() {
        if (mVideoTrimFragment != null) {

            mVideoTrimFragment.clearCache();
            updateInterval();
            save();

        }
    }

    /**
     * Returns RESULT_OK with "action" 3, while both save paths use "action" 1.
     */
    private void goBack() {
        Util.removeFileFromTmpInSDCard("downloaded-");
        Intent resultData = new Intent();
        resultData.putExtra("action", 3);
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    /**
     * The yes callback clears the fragment cache when a fragment exists, leaves through goBack,
     * and records the event.
     */
    private MenuDialog buildCancelWithoutConfirmationDialog(Activity activity) {
        return MenuDialog.Builder.newYesNoAlertDialog(activity, R.string.editing_video, R.string.discard_edited_and_exit,
                0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mVideoTrimFragment != null) {
                            mVideoTrimFragment.clearCache();
                        }
                        goBack();
                        EventTracker.addEvent("Camera cancel confirmed");
                    }
                }, 0);
    }

    private void disableButtons() {
        mSaveBtn.setEnabled(false);
    }

    private void enableButtons() {
        mSaveBtn.setEnabled(true);
    }

    /**
     * Shows a non-cancelable dialog and schedules a dismiss after 5000 ms. The runnable closes it
     * only if no newer dialog was shown since. Example: dialog 1 is shown at 0 s and closed, then
     * dialog 2 is shown at 3 s. The runnable firing at 5 s sees id 1, which differs from 2, and
     * leaves dialog 2 open.
     */
    public void startProgressDialog(int id) {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(id));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
            final int dialogId = ++mProgressDialogId;
            Util.setRunnable(new Runnable() {
                @Override
                public void run() {
                    if (dialogId == mProgressDialogId) {
                        stopProgressDialog(false);
                    }
                }
            }, 5000);
        }
    }

    /**
     * Exceptions thrown by dismiss are ignored. With error true, the current clip is reloaded once
     * per clip id; a second error for the same id only closes the dialog. error true requires
     * mCurrentVideoClip to be set.
     */
    public void stopProgressDialog(boolean error) {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (Exception e) {
            }
        }

        if (error && !triedYetMap.containsKey(mCurrentVideoClip.mId)) {
            triedYetMap.put(mCurrentVideoClip.mId, true);
            loadANewVideoTrimFragment(mCurrentVideoClip);
        }
    }

    /**
     * A clip without a path shows the loading dialog until stopProgressDialog is called. The path
     * may arrive later through loadVideoClipPath.
     */
    private void loadVideoTrimFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mCurrentVideoClip = mVideoClips.get(mCurrentIndex);
        if (Strings.isNullOrEmpty(mCurrentVideoClip.mPath)) {
            startProgressDialog(R.string.loading);
        }
        mVideoTrimFragment = VideoTrimFragment.newInstance(mCurrentVideoClip);
        mVideoTrimFragment.mVideoTrimActivity = this;
        ft.add(R.id.trim_fragment_container, mVideoTrimFragment);
        ft.commit();
    }

    /**
     * Stores a path that arrives after loading. The current clip is checked first; otherwise every
     * clip with a matching id is updated.
     */
    public void loadVideoClipPath(long id, String path) {
        if (mCurrentVideoClip.mId == id) {
            mCurrentVideoClip.mPath = path;
        } else {
            for (VideoClip clip : mVideoClips) {
                if (clip.mId == id) {
                    clip.mPath = path;
                }
            }
        }
    }

    /**
     * Does nothing without a fragment. While the fragment is still rendering bitmaps, it retries
     * every 10 ms. After more than 100 retries, roughly one second, it loads anyway and resets
     * antiLoop. Any exception closes the dialog and is logged.
     */
    private void loadANewVideoTrimFragment(final VideoClip videoClip) {
        if (mVideoTrimFragment != null) {
            boolean isStillRenderingBitmaps = mVideoTrimFragment.checkIfIsRenderingBitmaps();

            try {
                if (!isStillRenderingBitmaps || antiLoop > 100) {
                    mCurrentVideoClip = videoClip;
                    if (Strings.isNullOrEmpty(mCurrentVideoClip.mPath)) {
                        startProgressDialog(R.string.loading);
                    }
                    mVideoTrimFragment.loadANewClip(mCurrentVideoClip);
                    antiLoop = 0;
                } else {
                    antiLoop++;
                    // Trimmer is still rendering bitmaps, try again after 10ms
                    Util.setRunnable(new Runnable() {
                        @Override
                        public void run() {
                            loadANewVideoTrimFragment(videoClip);
                        }
                    }, 10);
                }
            } catch (Exception e) {
                stopProgressDialog(false);
                e.printStackTrace();
                Crashlytics.logException(new Exception("Trim fragment was still rendering bitmaps after 100 attempts."));
            }
        }
    }

    /**
     * Sets mVideoTrimFragment to null before completing, so onChangesDone cannot trigger the
     * completion twice.
     */
    private void save() {
        if (mVideoTrimFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mVideoTrimFragment);
            mVideoTrimFragment = null;
            trimmerCompleteSelection();
        }
    };

    @Override
    public void onBackPressed() {
        if (!noBack) {
            super.onBackPressed();
        }
    }

    /**
     * A LoadClipActivity caller gets the clip JSON without trimming. Every other caller gets clips
     * trimmed on a background task.
     */
    private void trimmerCompleteSelection() {
        if (mCallingActivity.equals(LoadClipActivity.getSimpleName())) {
            dontTrimAndProceed();
        } else {

            new PrepareVideosTask(this).execute(mVideoClips.toArray(new VideoClip[mVideoClips.size()]));
        }
    }

    // Converts milliseconds to seconds, truncated to two decimals
    private double getTimeInSeconds(double t) {
        // Truncates rather than rounds. For example, 12345 ms becomes 1234, which becomes 12.34 s.
        int tmp = (int) (t / 10);
        return tmp / 100d;
    }

    /**
     * Converts begin and end from milliseconds to seconds in place, in the shared clip objects.
     * The first getCountUsed clips count as used, because used thumbnails precede unused ones. For
     * example, with 5 clips and 3 thumbnails in the used strip, indices 0 to 2 are used and 3 to 4
     * are unused.
     */
    private void dontTrimAndProceed() {
        Intent resultData = new Intent();
        resultData.putExtra("action", 1);
        ArrayList<VideoClip> useds = new ArrayList<VideoClip>();
        ArrayList<VideoClip> unuseds = new ArrayList<VideoClip>();
        int totalUsed = mThumbManager.getCountUsed();
        for (int i = 0; i < mVideoClips.size(); i++) {
            VideoClip clip = mVideoClips.get(i);
            clip.begin = getTimeInSeconds(clip.begin);
            clip.end = getTimeInSeconds(clip.end);
            if (i < totalUsed) {
                useds.add(clip);
            } else {
                unuseds.add(clip);
            }
        }
        resultData.putExtra("scenes", Util.gson.toJson(useds));
        resultData.putExtra("unused_scenes", Util.gson.toJson(unuseds));
        resultData.putExtra("deleted_scenes", Util.gson.toJson(mDeletedVideoClips));
        Util.removeFileFromTmpInSDCard("downloaded-");
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    /**
     * Returns the trimmed file's path, or null when the clip is null or trimming throws. begin and
     * end are in milliseconds, so dividing by 1000 passes seconds as doubles. An IOException is
     * only printed. Other exceptions are logged along with whether the source file exists and its
     * size.
     */
    private String trimVideo(VideoClip clip) {
        String result = null;
        if (clip == null) {
            Crashlytics.log("VideoClip is null");
        } else {
            Mp4Trimmer mp4Trimmer = new Mp4Trimmer(this, clip.mPath);
            if (mp4Trimmer == null) {
                Crashlytics.log("Unable to find clip at: " + clip.mPath);
            } else {
                try {
                    result = mp4Trimmer.trim(clip.begin / 1000, clip.end / 1000);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    File file = new File(clip.mPath);
                    if (file.exists()) {
                        Crashlytics.log("Trim file size " + file.length() + " " + clip.mPath);
                    } else {
                        Crashlytics.log("Trim file not found " + clip.mPath);
                    }
                    Crashlytics.logException(e);
                }
            }
        }
        return result;
    }

    /**
     * Pairs an output path with its duration for the result intent.
     */
    private class TrimmedVideo {
        long duration;
        String path;
    }

    /**
     * Runs the trimming off the main thread behind the processing dialog. Clips whose trim fails
     * are counted in mErrorCount and left out, so the result can be shorter than the input.
     */
    class PrepareVideosTask extends AsyncTask<VideoClip[], Void, TrimmedVideo[]> {

        Activity mActivity;
        int mErrorCount = 0;

        public PrepareVideosTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            startProgressDialog(R.string.processing);
        }

        @Override
        protected TrimmedVideo[] doInBackground(VideoClip[]... params) {
            VideoClip[] selectedClips = params[0];
            ArrayList<TrimmedVideo> finalTrimmed = new ArrayList<VideoTrimActivity.TrimmedVideo>();

            for (VideoClip clip : selectedClips) {
                if (clip.mToBeTrimmed) {
                    String trimmedPath = trimVideo(clip);
                    if (trimmedPath != null) {
                        TrimmedVideo tv = new TrimmedVideo();
                        tv.path = trimmedPath;
                        // Duration is end minus begin, in milliseconds. For example, begin 2000
                        // and end 7500 give 5500.
                        tv.duration = (long) (clip.end - clip.begin);
                        finalTrimmed.add(tv);
                    } else {
                        mErrorCount++;
                    }
                } else {
                    // A clip not marked for trimming passes through with its original path and
                    // mDuration.
                    TrimmedVideo tv = new TrimmedVideo();
                    tv.path = clip.mPath;
                    tv.duration = clip.mDuration;
                    finalTrimmed.add(tv);
                }
            }
            return finalTrimmed.toArray(new TrimmedVideo[finalTrimmed.size()]);
        }

        @Override
        protected void onPostExecute(TrimmedVideo[] result) {
            // Closes the dialog before reporting errors and finishing.
            stopProgressDialog(false);
            if (mErrorCount > 0) {
                int[] screenDimension = Util.getScreenSize(mActivity);
                Toast toast = Toast.makeText(mActivity, "Oops, " + mErrorCount
                        + " clips were not added due to errors.", Toast.LENGTH_LONG);
                // Places the toast a quarter of the screen height below the top.
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, screenDimension[1] / 4);
                toast.show();
            }
            Intent resultData = new Intent();
            // paths and durations are parallel arrays indexed like the result.
            String[] paths = new String[result.length];
            long[] durations = new long[result.length];
            for (int i = 0; i < result.length; i++) {
                paths[i] = result[i].path;
                durations[i] = result[i].duration;
            }
            resultData.putExtra("selected_videos", paths);
            resultData.putExtra("duration", durations);
            resultData.putExtra("action", 1);
            Util.removeFileFromTmpInSDCard("downloaded-");

            // Unlike dontTrimAndProceed, begin and end stay in milliseconds in this JSON.
            if (mCallingActivity.equals(LoadClipActivity.getSimpleName())) {
                ArrayList<VideoClip> useds = new ArrayList<VideoClip>();
                ArrayList<VideoClip> unuseds = new ArrayList<VideoClip>();
                int totalUsed = mThumbManager.getCountUsed();
                for (int i = 0; i < mVideoClips.size(); i++) {
                    if (i < totalUsed) {
                        useds.add(mVideoClips.get(i));
                    } else {
                        unuseds.add(mVideoClips.get(i));
                    }
                }

                resultData.putExtra("scenes", Util.gson.toJson(useds));
                resultData.putExtra("unused_scenes", Util.gson.toJson(unuseds));
                resultData.putExtra("deleted_scenes", Util.gson.toJson(mDeletedVideoClips));
            }
            setResult(Activity.RESULT_OK, resultData);
            finish();
        }
    }

    /**
     * Sizes the bottom cover to fill the screen below the top bar, a square preview as wide as the
     * screen, and the seek bar. Side padding is the width of the seek thumb image. Example: a 1080
     * px screen with a 40 px thumb gives a 1000 px bar, a 100 px frame, and a seek bar of 100 px
     * plus 12 dp.
     */
    private void loadAllTheClipsIntoHorizontalScrollView() {
        int screenWidth = Util.getScreenSize(this)[0];
        int topBarHeight = (int) Util.getDimensionFromRId(VideoTrimActivity.this, R.dimen.top_bar_height);
        int trimPadding = (int) Util.getDimensionFromRId(VideoTrimActivity.this, R.dimen.trim_padding);

        Bitmap thumbLeftImage = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal_left);
        int mSidePadding = thumbLeftImage.getWidth();

        int scrollbarWidth = screenWidth - mSidePadding * 2;
        int mPreviewFrameWidth = scrollbarWidth / 10;
        int seekBarHeight = mPreviewFrameWidth + Util.dipToPixel(this, 12);

        RelativeLayout maskBottom = (RelativeLayout) findViewById(R.id.bottom_camera_cover);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) maskBottom.getLayoutParams();
        // Height is the screen height minus the top bar, minus the screen width less half the trim
        // padding, minus the seek bar, minus 12 dp.
        params.height = Util.getScreenSize(this)[1]
                - (topBarHeight + screenWidth - trimPadding / 2 + seekBarHeight + Util.dipToPixel(this, 12));
        maskBottom.setLayoutParams(params);

        // The constructor adds every thumbnail, so mThumbManager exists only after this line.
        mThumbManager = new ThumbManager(this);
    }

    /**
     * Handles drops on the root and on both strips. A drop on the used strip moves the dragged
     * clip to the end of that strip. A drop on the unused strip does so only while more than one
     * used clip remains. Other actions return early; DROP and DRAG_ENDED both restore the dragged
     * thumbnail.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
        case DragEvent.ACTION_DROP:
            int position = getPositionFromClipData(event);
            if (position >= 0) {
                switch (v.getId()) {
                case R.id.thumb_list:
                    mThumbManager.dropClipOn(position, ThumbManager.USEDS);
                    break;
                case R.id.unused_thumb_list:
                    if (mThumbManager.getCountUsed() > 1) {
                        mThumbManager.dropClipOn(position, ThumbManager.UNUSEDS);
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        case DragEvent.ACTION_DRAG_ENDED:
            break;
        default:
            return true;
        }
        mThumbManager.stopDragging();
        return true;
    }

    // The dragged clip position is carried as plain text in the clip data
    private int getPositionFromClipData(DragEvent event) {
        // Stays -1 when the clip data is absent or not a number, and onDrag then skips the move.
        int position = -1;
        try {
            ClipData.Item positionItem = event.getClipData().getItemAt(0);
            position = Integer.parseInt(positionItem.getText().toString());
        } catch (Exception e) {
        }
        return position;
    }

    /**
     * Builds one thumbnail view per clip and tells a tap from a long press by timing. It starts
     * platform drags, swaps thumbnails live as a drag crosses them, and keeps holder.position,
     * mUnused, mVideoClips and mCurrentIndex aligned with the views.
     */
    public class ThumbManager implements View.OnTouchListener, View.OnDragListener {

        /**
         * Delay in ms before a held press turns into a drag.
         */
        private static final int IS_HOLDING_ON = 110;
        /**
         * A press released within this many ms counts as a tap.
         */
        private static final int IS_A_CLICK = 100;
        private static final int MOVE_ITEMS = 1;
        private static final int STOP_DRAGGING = 0;

        private int aCurrentId;
        private boolean aDragging;

        /**
         * Position recorded at touch-down, reset to -1 after a tap.
         */
        private int aDraggedPosition = -1;
        /**
         * Position of the last thumbnail the drag entered. Outside append mode, swapPosition moves
         * only onto this thumbnail.
         */
        private int aEntered = -1;

        private TextView aMovieTotal;
        private TextView aUnusedMovieTotal;
        private Context aContext;
        /**
         * Event time of the pending touch-down. 0 means none, which blocks both the delayed drag
         * start and the tap test.
         */
        private long aClickedTimestamp;
        /**
         * Incremented on each touch-down, so a delayed runDragging from an earlier press cannot
         * start a drag.
         */
        private int aLastEventId;
        private Bitmap aRoundedGradient;
        private float aThumbWidth = -1;
        /**
         * Holder of the last pressed thumbnail. Dragging, swapping and removal all act on it.
         */
        private ViewHolder aCurrentHolder;
        /**
         * Set by a drop so that DRAG_ENDED skips its own reset.
         */
        private boolean aDropped;
        /**
         * True after a move into the used strip and cleared on each touch-down. It blocks a
         * further strip drop onto used in the same gesture.
         */
        private boolean aLastWasDroppedOnUseds;

        /**
         * Positions match the strips only when clips flagged mUnused follow the rest in
         * mVideoClips. Those clips also need the "editing" extra, since mUnusedThumbsContainer is
         * only looked up then.
         */
        public ThumbManager(Context context) {
            aContext = context;
            for (int i = 0; i < mVideoClips.size(); i++) {
                addThumb(i);
            }
            setMovieTotal();
            debug("constructor");
        }

        /**
         * Picks the singular string for 0 or 1 used clips and the plural one otherwise; for
         * example, 3 gives movie_clips.
         */
        private void setMovieTotal() {
            if (aMovieTotal == null) {
                aMovieTotal = (TextView) ((Activity) aContext).findViewById(R.id.movie_total_clips);
            }

            int totalUsed = getCountUsed();
            int totalUnused = getCountUnused();

            aMovieTotal.setText(aContext.getResources().getString(
                    totalUsed > 1 ? R.string.movie_clips : R.string.movie_clip, totalUsed));
            if (mShowUnuseds) {
                if (aUnusedMovieTotal == null) {
                    aUnusedMovieTotal = (TextView) ((Activity) aContext).findViewById(R.id.unused_movie_total_clips);
                    aUnusedMovieTotal.setVisibility(View.VISIBLE);
                }
                aUnusedMovieTotal.setText(aContext.getResources()
                        .getString(R.string.submitted_clips, totalUnused));
            }
        }

        /**
         * Deep copies through a Gson round trip, so the copy shares no objects with the list.
         */
        private ArrayList<VideoClip> clone(ArrayList<VideoClip> videoClips) {
            return Util.gson.fromJson(Util.gson.toJson(videoClips),
                    new TypeToken<ArrayList<VideoGridFragment.VideoClip>>() {
                    }.getType());
        }

        private VideoClip clone(VideoClip videoClip) {
            return Util.gson.fromJson(Util.gson.toJson(videoClip), VideoClip.class);
        }

        /**
         * onTouch has already set aCurrentHolder to the touched thumbnail, so that frame gets the
         * highlight. updateInterval saves the old clip's interval before mCurrentIndex and the
         * fragment switch to the new clip.
         */
        private void loadNewClip(View v) {
            debug("loadNewClip");
            ViewHolder holder = (ViewHolder) v.getTag();
            int position = holder.position;
            if (mCurrentIndex != position) {
                // Change border color of previously selected view
                lastSelected.setSelected(false);
                lastSelected.setBackgroundResource(R.drawable.lighter_brown_round_bg);

                lastSelected = aCurrentHolder.thumbImageContainer;
                lastSelected.setSelected(true);
                lastSelected.setBackgroundResource(R.drawable.teal_round_bg);
            }
            updateInterval();
            mCurrentIndex = position;
            aDraggedPosition = -1;

            loadANewVideoTrimFragment(holder.videoClip);
            debug("");
        }

        private void startDragging(int position) {
            // The position travels as plain text and is read back by getPositionFromClipData.
            ClipData data = ClipData.newPlainText("position", "" + position);
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(aCurrentHolder.thumbContainer);
            aCurrentHolder.thumbContainer.startDrag(data, shadowBuilder, null, 0);
            // Stop the clock
            aClickedTimestamp = 0;
            if (aThumbWidth == -1) {
                aThumbWidth = aCurrentHolder.thumbContainer.getWidth();
            }
            aCurrentHolder.thumbContainer.setAlpha(0.3F);
            // Shows the trash under the same rule the trash listener applies.
            if (getCount() > 1 || mCallingActivity.equals(VideoRecordActivity.class.getSimpleName())) {
                mTrashOverlay.setVisibility(View.VISIBLE);
            }
        }

        private void stopDragging() {
            aCurrentHolder.thumbContainer.setAlpha(1);
        }

        private void continueDragging() {
            aCurrentHolder.thumbContainer.setAlpha(.5f);
        }

        /**
         * After 110 ms, starts a drag if the press is still pending and no newer touch-down has
         * happened. Resetting the timestamp means the later ACTION_UP is no longer a tap.
         */
        private void runDragging(final int eventId, final int position) {
            Util.setRunnable(new Runnable() {
                @Override
                public void run() {
                    if (aClickedTimestamp > 0 && aLastEventId == eventId) {
                        startDragging(position);
                    }
                    aClickedTimestamp = 0;
                }
            }, IS_HOLDING_ON);
        }

        private void debug(String x) {
        }

        /**
         * Sends the dragged clip to the end of a strip. It goes to unused when it is a used clip
         * or an unused clip that is not already last. It goes to used when it was not just placed
         * there and it is unused or not the last used clip. Example: with 4 used and 2 unused
         * clips, dropping position 5 on unused does nothing.
         */
        public void dropClipOn(int oldPosition, int where) {
            logcat.m("mCurrentIndex >= getCountUsed()").u(mCurrentIndex + ">=" + getCountUsed());
            if ((where == UNUSEDS && (oldPosition < getCountUsed() || (oldPosition >= getCountUsed() && oldPosition < getCount() - 1)))
                    || (where == USEDS && !aLastWasDroppedOnUseds && (oldPosition >= getCountUsed() || oldPosition < getCountUsed() - 1))) {
                // Two scenarios
                if (where == UNUSEDS) {
                    // Scenario 1: A clip drops on unused frame
                    // Send the last child
                    View child = mUnusedThumbsContainer.getChildAt(getCountUnused() - 1);
                    // A null child means the unused strip is empty, so swapPosition targets the
                    // last global index.
                    if (child != null) {
                        ViewHolder holder = (ViewHolder) child.getTag();
                        swapPosition(holder, true);
                    } else {
                        swapPosition(null, true);
                    }
                } else {
                    // Scenario 2: A clip drops on used frame
                    // Send the last used child
                    View child = mThumbsContainer.getChildAt(getCountUsed() - 1);
                    ViewHolder holder = (ViewHolder) child.getTag();
                    swapPosition(holder, true);
                }
            }
        }

        /**
         * The target is the holder's position, or the last index when holder is null. The dragged
         * view is removed and reinserted, then positions are rewritten and the clip is moved in
         * mVideoClips so the list follows the views.
         */
        private void swapPosition(ViewHolder holder, boolean appendMode) {
            debug("swapPosition");
            int position;
            if (holder != null) {
                position = holder.position;
            } else {
                position = getCount() - 1;
            }
            int oldPosition = aCurrentHolder.position;
            if (aEntered == position || appendMode) {
                stopDragging();

                boolean forceAppendInUseds;
                if (appendMode) {
                    forceAppendInUseds = false;
                } else {
                    // getCountUsed is read before the removal. Example: with 3 used clips, moving
                    // position 0 onto 2 leaves 2 used clips, and 2 >= 2 would send it to unused.
                    // This flag keeps it in the used strip at index 2.
                    forceAppendInUseds = aCurrentHolder.position < getCountUsed() && position == getCountUsed() - 1;
                }
                ((ViewGroup) aCurrentHolder.thumbContainer.getParent()).removeView(aCurrentHolder.thumbContainer);

                // getCountUsed now excludes the removed view. The unused insert index is the
                // global position minus that count.
                if (position >= getCountUsed() && !forceAppendInUseds) {
                    if (appendMode) {
                        mUnusedThumbsContainer.addView(aCurrentHolder.thumbContainer);
                    } else {
                        mUnusedThumbsContainer.addView(aCurrentHolder.thumbContainer, position - getCountUsed());
                    }
                    aLastWasDroppedOnUseds = false;
                } else {
                    if (appendMode) {
                        mThumbsContainer.addView(aCurrentHolder.thumbContainer);
                    } else {
                        mThumbsContainer.addView(aCurrentHolder.thumbContainer, position);
                    }
                    aLastWasDroppedOnUseds = true;
                }
                reassignPositions();
                // Update the clip list too
                mVideoClips.remove(oldPosition);
                mVideoClips.add(position, aCurrentHolder.videoClip);

                // mCurrentIndex follows the moved clip. If the edited clip sat at the target slot,
                // it takes oldPosition.
                if (oldPosition == mCurrentIndex) {
                    mCurrentIndex = position;
                } else {
                    if (mCurrentIndex == position) {
                        mCurrentIndex = oldPosition;
                    }
                }
                logcat.m("swap mCurrentIndex >= getCountUsed()").u(mCurrentIndex + ">=" + getCountUsed());
                mChangesDone = true;
                setMovieTotal();
                continueDragging();
                debug("");
            }
        }

        /**
         * Copies the clip into mDeletedVideoClips before removing it from the list and the strip.
         * Removing an earlier clip shifts the index down; for example, current 3 with removal at 1
         * gives 2. If no clips remain and the caller is VideoRecordActivity or AddClipActivity,
         * editing completes.
         */
        private void removeCurrentClip() {
            debug("removeCLip");
            int position = aCurrentHolder.position;
            mDeletedVideoClips.add(clone(mVideoClips.get(position)));
            mVideoClips.remove(position);
            ((ViewGroup) aCurrentHolder.thumbContainer.getParent()).removeView(aCurrentHolder.thumbContainer);
            reassignPositions();
            // Deleting the clip being edited switches the editor to the first used thumb. The
            // deleted view is already removed, so child 0 is the new first used thumb.
            if (position == mCurrentIndex && getCountUsed() > 0) {
                // Try to set the new first to be the current index.
                mCurrentIndex = 0;
                View firstTab = mThumbsContainer.getChildAt(0);
                ViewHolder holder = (ViewHolder) firstTab.getTag();
                holder.thumbImageContainer.setBackgroundResource(R.drawable.teal_round_bg);
                lastSelected = holder.thumbImageContainer;
                lastSelected.setSelected(true);
                loadNewClip(holder.thumbContainer);
            } else if (position < mCurrentIndex) {
                mCurrentIndex--;
            }
            mChangesDone = true;
            aEntered = -1;
            setMovieTotal();
            stopDragging();
            debug("");
            if (getCount() == 0 && (mCallingActivity.equals(VideoRecordActivity.class.getSimpleName()) || mCallingActivity
                    .equals(AddClipActivity.getSimpleName()))) {
                // All clips were removed, finish editing
                onChangesDone();
            }
        }

        /**
         * Walks global indices, taking the first getCountUsed from the used strip and the rest
         * from the unused strip. It rewrites holder.position and mUnused. Example with 3 used and
         * 2 unused: i=3 maps to unused child 0 and i=4 to unused child 1. A mismatch between views
         * and list is logged rather than thrown.
         */
        private void reassignPositions() {
            for (int i = 0; i < getCount(); i++) {
                if (i < getCountUsed()) {
                    try {
                        View child = mThumbsContainer.getChildAt(i);
                        ViewHolder holder = (ViewHolder) child.getTag();
                        holder.position = i;
                        holder.videoClip.mUnused = false;
                    } catch (Exception e) {
                        Crashlytics.logException(new Throwable(
                                "Trying to reassing the position of a null used child in removeCurrentiClip"));
                    }
                } else {
                    try {
                        int j = i - getCountUsed();
                        View child = mUnusedThumbsContainer.getChildAt(j);
                        ViewHolder holder = (ViewHolder) child.getTag();
                        holder.position = i;
                        holder.videoClip.mUnused = true;
                    } catch (Exception e) {
                        Crashlytics.logException(new Throwable(
                                "Trying to reassing the position of a null unused child in removeCurrentiClip"));
                    }
                }
            }
        }

        private void swapItems() {
        }

        /**
         * x is the drag location inside the hovered thumbnail. Moving right swaps once x exceeds a
         * quarter of the width; moving left swaps once x is below three quarters. For a 200 px
         * thumbnail, that is past 50 and under 150.
         */
        private void swapViews(ViewHolder holder, float x, int action) {
            boolean toRight = aCurrentHolder.position < holder.position;
            if (aCurrentHolder.position != holder.position) {
                switch (action) {
                case STOP_DRAGGING:
                    stopDragging();
                    break;
                case MOVE_ITEMS:
                    continueDragging();
                    // If the center of the clip is > then the limits
                    if (toRight) {
                        if (aThumbWidth - x < 3 * aThumbWidth / 4) {
                            swapPosition(holder, false);
                        }
                    } else {
                        if (aThumbWidth - x > aThumbWidth / 4) {
                            swapPosition(holder, false);
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        }

        /**
         * Returning true on ACTION_DOWN keeps the later events of the gesture coming to this view.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = true;
            ViewHolder holder = (ViewHolder) v.getTag();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                aLastEventId++;
                aCurrentHolder = holder;
                aCurrentId = holder.videoClip.mId;
                aDraggedPosition = holder.position;
                runDragging(aLastEventId, aDraggedPosition);
                // Start the clock for a long click
                aLastWasDroppedOnUseds = false;
                aClickedTimestamp = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                // Check for click
                if (event.getEventTime() - aClickedTimestamp < IS_A_CLICK) {
                    loadNewClip(v);
                }
                aClickedTimestamp = 0;
                consumed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // Touch was cancelled, reset the click timer
                aClickedTimestamp = 0;
                break;
            default:
                consumed = false;
                break;
            }
            return consumed;
        }

        /**
         * Each thumbnail tracks the drag: ENTERED records the target, LOCATION swaps live, and
         * DROP and ENDED restore the dragged view and hide the trash.
         */
        @Override
        public boolean onDrag(View v, DragEvent event) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder.position != aCurrentHolder.position) {
            }

            switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                aDropped = false;
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                aDragging = true;
                aEntered = holder.position;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // Only reset when the clip was not dropped
                if (!aDropped) {
                    stopDragging();
                    aDragging = false;
                    mTrashOverlay.setVisibility(View.GONE);
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (aDragging) {
                    // With a LoadClipActivity caller and a single used clip at position 0, the
                    // drag is aborted so the used strip cannot be emptied.
                    if (aDraggedPosition == 0 && getCountUsed() == 1
                            && mCallingActivity.equals(LoadClipActivity.getSimpleName())) {
                        stopDragging();
                        aDragging = false;
                        mTrashOverlay.setVisibility(View.GONE);
                        break;
                    }
                    swapViews(holder, event.getX(), MOVE_ITEMS);
                }
                break;
            case DragEvent.ACTION_DROP:
                aDropped = true;
                stopDragging();
                mTrashOverlay.setVisibility(View.GONE);
                aDragging = false;
                break;
            }
            return true;
        }

        /**
         * Highlights the thumbnail of the edited clip and records it in lastSelected for
         * loadNewClip.
         */
        private void setCurrentThumbBorderColor(ViewHolder holder, int position) {
            if (position == mCurrentIndex) {
                holder.thumbImageContainer.setBackgroundResource(R.drawable.teal_round_bg);
                holder.thumbImageContainer.setSelected(true);
                lastSelected = holder.thumbImageContainer;
            } else {
                holder.thumbImageContainer.setBackgroundResource(R.drawable.lighter_brown_round_bg);
                holder.thumbImageContainer.setSelected(false);
            }
        }

        /**
         * Inflates the thumbnail, stores its holder as the view tag, and attaches it to the strip
         * given by mUnused. Touch and drag listeners both come from this manager.
         */
        private void addThumb(int position) {
            final VideoClip videoClip = getItem(position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.item_recorded_clip, null);
            ViewHolder holder = new ViewHolder((RelativeLayout) convertView);
            convertView.setTag(holder);
            holder.videoClip = videoClip;
            holder.position = position;
            holder.thumbContainer.setOnDragListener(this);
            setCurrentThumbBorderColor(holder, position);

            // Set the video clip duration
            int duration = Math.round(videoClip.mDuration / 1000F);
            if (duration > 0) {
                String time = Util.getNiceTimeString(videoClip.mDuration);
                // Strip a leading zero
                if (time.startsWith("0")) {
                    time = time.substring(1);
                }
                holder.thumbDuration.setText(time);
            }
            holder.thumbDuration.setVisibility(View.GONE);
            // A preview URL is preferred. Otherwise the base64 thumbnail is decoded and then
            // cleared.
            if (!Strings.isNullOrEmpty(videoClip.previewImageUrl)) {
                // Download the image on background thread
                new RenderThumbnailTask(holder).execute();
            } else if (!Strings.isNullOrEmpty(videoClip.mBase64Thumb)) {
                Bitmap bm = Util.decodeBase64(videoClip.mBase64Thumb);
                // Release the encoded thumb
                videoClip.mBase64Thumb = "";
                holder.thumb.setImageBitmap(Util.getRoundedCornerBitmap(bm, 6f));
            }
            // Same gradient for all, reuse them
            if (aRoundedGradient == null) {
                int marginLeft = (int) Util.getDimensionFromRId(aContext, R.dimen.capture_margin_left);
                int marginTop = (int) Util.getDimensionFromRId(aContext, R.dimen.capture_margin_top);
                aRoundedGradient = Util.getRoundedCornerBitmap(((BitmapDrawable) holder.overThumb.getDrawable())
                        .getBitmap(), 6f);
            }
            holder.overThumb.setImageBitmap(aRoundedGradient);
            holder.overThumb.setTag(R.string.tag_position, position);

            // Set the click listeners
            convertView.setOnTouchListener(this);

            // The strip follows the clip's flag, not its index.
            if (videoClip.mUnused) {
                mUnusedThumbsContainer.addView(convertView);
            } else {
                mThumbsContainer.addView(convertView);
            }
        }

        /**
         * Ties a thumbnail view to its clip and global position. It is stored as the tag of the
         * thumbnail root.
         */
        private class ViewHolder {
            int position;
            RelativeLayout thumbContainer;
            FrameLayout thumbImageContainer;
            ImageView thumb;
            ImageView overThumb;
            TextView thumbDuration;
            VideoClip videoClip;

            public ViewHolder(View v) {
                thumbContainer = (RelativeLayout) v;
                thumbImageContainer = (FrameLayout) thumbContainer.findViewById(R.id.thumb_container);
                thumb = (ImageView) thumbContainer.findViewById(R.id.thumb_image);
                overThumb = (ImageView) thumbContainer.findViewById(R.id.over_thumb_image);
                thumbDuration = (TextView) thumbContainer.findViewById(R.id.duration);
            }
        }

        /**
         * Downloads the preview bitmap off the main thread, then rounds its corners and sets it on
         * the main thread.
         */
        private class RenderThumbnailTask extends AsyncTask<ViewHolder, Void, Bitmap> {
            private final WeakReference<ViewHolder> mHolderReference;

            public RenderThumbnailTask(ViewHolder holder) {
                // Use a WeakReference to ensure the ImageView can be garbage collected
                mHolderReference = new WeakReference<ViewHolder>(holder);
            }

            // Actual download method, run in the task thread
            @Override
            protected Bitmap doInBackground(ViewHolder... params) {
                ViewHolder holder = mHolderReference.get();
                return Util.getBitmapFromURL(holder.videoClip.previewImageUrl);
            }

            @Override
            protected void onPostExecute(Bitmap bm) {
                // Verify the bitmap was found
                if (bm != null) {
                    // Bind the bitmap to the imageview along with rounded corner
                    ViewHolder holder = mHolderReference.get();
                    holder.thumb.setImageBitmap(Util.getRoundedCornerBitmap(bm, 6f));
                }
            }
        }

        public VideoClip getItem(int position) {
            return mVideoClips.get(position);
        }

        /**
         * Derived from the used strip's children, so the views must be updated before a caller
         * relies on this count.
         */
        public int getCountUsed() {
            return mThumbsContainer.getChildCount();
        }

        public int getCountUnused() {
            return mShowUnuseds ? mUnusedThumbsContainer.getChildCount() : 0;
        }

        /**
         * Derived from mVideoClips. Both the list and the views must be updated before
         * reassignPositions runs.
         */
        public int getCount() {
            return mVideoClips.size();
        }

        /**
         * Strip identifiers passed to dropClipOn.
         */
        public static final int USEDS = 0;
        public static final int UNUSEDS = 1;
    }

    // Whether two values differ by less than 0.05
    private boolean asAlmostEqual(double num1, double num2) {
        return Math.abs(num1 - num2) < 0.05D;
    }

    /**
     * The interval holds begin, end, scrollX, seek bar minimum, seek bar maximum, and a trim flag
     * where 1 means true. A null interval leaves the clip and mChangesDone untouched; otherwise
     * mChangesDone is set even if no value changed.
     */
    private void updateInterval() {
        if (mVideoTrimFragment != null) {
            int[] interval = mVideoTrimFragment.getSelectedInterval();
            if (interval != null) {

                mCurrentVideoClip.begin = interval[0];
                mCurrentVideoClip.end = interval[1];
                mCurrentVideoClip.scrollX = interval[2];
                mCurrentVideoClip.seekBarMinValue = interval[3];
                mCurrentVideoClip.seekBarMaxValue = interval[4];
                mCurrentVideoClip.mToBeTrimmed = interval[5] == 1 ? true : false;

                mChangesDone = true;

            }
        }
    }

    /**
     * set and get throw unless both lists already hold indexOfUserSelectedClip.
     */
    protected void updateThumbView(String newPath) {

        successfullyAddedVideo.set(indexOfUserSelectedClip, Uri.parse(newPath));
        videoImageViews.get(indexOfUserSelectedClip).setTag(newPath);
    }
}
