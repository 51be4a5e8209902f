/*
 * Runs the video-recording screen: it inflates its layout into the given root view, wires the
 * buttons and the shutter to the controller, and places the views as stacked bands sized from the
 * screen width. A square preview sits under the top bar, and the camera image is center-cropped
 * into it through a TextureView transform. Recorded or picked clips are kept in mRecordedClips,
 * and each clip has a thumbnail row in a horizontal strip. The clips leave this screen either as
 * path, source and orientation arrays in the result intent or as a JSON list sent to the trim
 * activity. Surface, display, zoom and shutter events are passed to the VideoController, and its
 * preview, pause and zoom state feed back into the layout.
 */
package com.telnelio.ijump.camera2;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;
import com.telnelio.ijump.AddClipActivity;
import com.telnelio.ijump.EventTracker;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.camera.VideoGridActivity;
import com.telnelio.ijump.camera.VideoGridFragment;
import com.telnelio.ijump.camera.VideoTrimActivity;
import com.telnelio.ijump.camera2.ui.CameraControls;
import com.telnelio.ijump.camera2.ui.CameraRootView;
import com.telnelio.ijump.camera2.ui.RenderOverlay;
import com.telnelio.ijump.camera2.ui.ZoomRenderer;
import com.telnelio.ijump.camera2.util.ApiHelper;
import com.telnelio.ijump.camera2.util.CameraUtil;
import com.telnelio.ijump.widget.LogCat;
import com.telnelio.ijump.widget.MenuDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One object takes three kinds of callback: display-rotation changes from CameraRootView,
 * SurfaceTexture lifecycle events from mTextureView, and holder events from the SurfaceView that
 * initializeSurfaceView may add.
 */
public class VideoUI implements
        CameraRootView.MyDisplayListener,
        TextureView.SurfaceTextureListener,
        SurfaceHolder.Callback {
    private static final String TAG = "CAM_VideoUI";

    private static final int CMD_PLAY = 0;
    private static final int CMD_REMOVE = 1;
    private static final int CMD_CANCEL = 2;

    private CameraActivity mActivity;
    private VideoController mController;
    private View mRootView;

    private VideoView mVideoView;
    private TextureView mTextureView;

    /**
     * This height is read from the top bar's layout params, not from a measured size, so it is
     * already known in the constructor before any layout pass. Every vertical offset below the top
     * bar starts from it.
     */
    private int mTopBarHeight;
    private CameraControls mCameraControls;

    private ShutterButton mShutterButton;
    private LinearLayout mScrollViewLinearLayout;
    private LinearLayout mThumbOfVideosTaken;
    private ImageView mGallery;
    private Button mCancel;
    private Button mAccept;
    private TextView mRecordingHint;
    private Button mJcBtnSwitchCamera;
    /**
     * The overlay gradient is rounded once, from the drawable of the first inflated clip row, and
     * the result is reused for every later row.
     */
    private Bitmap roundedGradient;

    /**
     * Set by showRecordingUI. While it is true, tapping the preview thumb does nothing.
     */
    private boolean mRecordingStarted = false;
    private SurfaceView mSurfaceView = null;
    /**
     * These hold the last TextureView size seen by mLayoutListener, without any swap for rotation.
     * They are the size used whenever the transform is recomputed later.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    /**
     * Always long side over short side, so it is at least 1. It starts at 4:3 until setPreviewSize
     * supplies the real camera size.
     */
    private float mAspectRatio = 4f / 3f;

    private static final int UPDATE_TRANSFORM_MATRIX = 1;
    private Matrix mMatrix = null;

    /**
     * Kept in the same order as the thumbnail rows. That order becomes the order of the arrays in
     * the result intent and of the list sent to the trimmer.
     */
    private ArrayList<RecordedClip> mRecordedClips = new ArrayList<RecordedClip>();
    private ArrayList<Long> mRecordedClipsDuration = new ArrayList<Long>();

    /**
     * Holds the size from the last setTransformMatrix call, so that deplayedSetTransformMatrix can
     * retry with the same values.
     */
    private int _delayedWidth;
    private int _delayedHeight;
    private LinearLayout remainderBottomCover;

    /**
     * Describes one clip in the strip: its content URI, its row views, a source code, the
     * recording orientation captured when it was added, a duration, and a base64 thumbnail. The
     * thumbnail is an empty string until one is available.
     */
    private class RecordedClip {
        long duration = -1;
        Uri successfullyAddedVideo;
        ImageView videoImageView;
        RelativeLayout videoImageLayout;
        String base64Thumb;
        int clipSource;
        int clipOrientation;

        /**
         * This constructor leaves the row views null and the duration at -1. RenderThumbnailTask
         * checks videoImageView for null, so a clip built this way gets no thumbnail update.
         */
        public RecordedClip (Uri successfullyAddedVideo, int clipSource, int clipOrientation) {
            this.successfullyAddedVideo = successfullyAddedVideo;
            this.clipSource = clipSource;
            this.clipOrientation = clipOrientation;
        }

        public RecordedClip(Uri successfullyAddedVideo, ImageView videoImageView, RelativeLayout videoImageLayout,
                int clipSource, int clipOrientation, long duration, String base64Thumb) {
            this.successfullyAddedVideo = successfullyAddedVideo;
            this.videoImageView = videoImageView;
            this.videoImageLayout = videoImageLayout;

            this.clipSource = clipSource;
            this.clipOrientation = clipOrientation;
            this.duration = duration;
            this.base64Thumb = base64Thumb;
        }
    }

    LogCat logcat = new LogCat().t(this.getClass().getSimpleName());

    private View mPreviewThumb;
    private View mFlashOverlay;
    private List<Integer> mZoomRatios;
    private MediaPlayer mPlayer;
    private SurfaceTexture mSurfaceTexture;
    /**
     * This is the size the preview would have before it is cropped to the view, as computed in
     * setTransformMatrix. animateCapture uses it to size its snapshot, and it also sizes a visible
     * SurfaceView.
     */
    private float mSurfaceTextureUncroppedWidth;
    private float mSurfaceTextureUncroppedHeight;
    /**
     * The gallery picker and the trimmer both use CODE_VIDEO_GRID as their request code, so both
     * results come back under the same code.
     */
    public static final int CODE_VIDEO_GRID = 3;
    public static final int CODE_VIDEO_REC = 4;
    private PreferenceGroup mJcPreferenceGroup;
    private CameraPreference.OnPreferenceChangedListener mJcPreferenceChangedListener;

    private final AnimationManager mAnimationManager;
    private RenderOverlay mRenderOverlay;
    private PreviewGestures mGestures;
    private ZoomRenderer mZoomRenderer;
    private int mZoomMax;

    /**
     * A Handler built without arguments binds to the looper of the thread that creates this
     * object. A message posted by setPreviewSize is therefore handled later on that thread, using
     * whatever preview size is stored when it runs.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TRANSFORM_MATRIX:
                    setTransformMatrix(mPreviewWidth, mPreviewHeight);
                    break;
            }
        }
    };

    /**
     * The transform is recomputed only when the view's bounds actually change size. A layout pass
     * with the same width and height does nothing.
     */
    private View.OnLayoutChangeListener mLayoutListener =
            new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v,
                    int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                int height = bottom - top;

                int previewWidth = width;
                int previewHeight = height;
                // At a display rotation of 90 or 270 degrees the preview's width and height are
                // swapped relative to the view. onScreenSizeChanged receives both pairs but uses
                // only the unswapped one.
                if (CameraUtil.getDisplayRotation(mActivity) % 180 != 0) {
                    previewWidth = height;
                    previewHeight = width;
                }

                // The comparison uses the unswapped view size, because that is the pair stored in
                // mPreviewWidth and mPreviewHeight.
                if (mPreviewWidth != width || mPreviewHeight != height) {
                    mPreviewWidth = width;
                    mPreviewHeight = height;
                    onScreenSizeChanged(width, height, previewWidth, previewHeight);
                }
            }
        };

    public static final double topBarRatio = 0.1;
    /**
     * This value is both the progress bar's maximum and the source of VideoClip2's default end of
     * 10.0, which is 10000 / 1000.0.
     */
    public static final int maximumDuration = 10000;
    public static final int minimumDuration = 1000;
    /**
     * Copied into each RecordedClip when it is added to the strip. It stays at -1 until something
     * outside this class sets it.
     */
    public int mCurrentRecordOrientation = -1;
    private ImageView mAnimationStartView;
    private ProgressBar mProgressBar;
    /**
     * Set by resetProgressBar so that the next updateProgressBar call draws the bar invisible
     * once. That call then clears the flag.
     */
    boolean mHideProgressBar = false;
    /**
     * The hint is shown until the first clip is added. loadClipIntoHorizontalScrollView then
     * writes true under this key in PREFS_NAME, and the constructor hides the hint from then on.
     */
    private static final String RECORDING_HINT_SHOWN = "recording_hint_shown2";
    private static final String PREFS_NAME = "camera2_prefs";
    private int mScreenWidth;
    /**
     * The position in mRecordedClips of the clip last tapped for trimming. updateThumbView relies
     * on it, so it is only meaningful after trimCurrentClip has run.
     */
    private int indexOfUserSelectedClip;

    public VideoUI(CameraActivity activity, VideoController controller, View parent) {
        mActivity = activity;
        mController = controller;
        mRootView = parent;
        // The layout is inflated with attachToRoot set to true, so the views become children of
        // parent and every findViewById below searches that tree.
        mActivity.getLayoutInflater().inflate(R.layout.camera2_video_module,
                (ViewGroup) mRootView, true);
        mVideoView = (VideoView)mRootView.findViewById(R.id.videoview123);
        mTextureView = (TextureView) mRootView.findViewById(R.id.preview_content);
        remainderBottomCover = (LinearLayout) mRootView.findViewById(R.id.bottom_camera_cover);
        mFlashOverlay = mRootView.findViewById(R.id.flash_overlay);
        mShutterButton = (ShutterButton) mRootView.findViewById(R.id.shutter_button);

        mCancel = (Button) mRootView.findViewById(R.id.btn_cancel);
        mAccept = (Button) mRootView.findViewById(R.id.btn_accept);
        mGallery = (ImageView) mRootView.findViewById(R.id.btn_pick_from_gallery);

        mJcBtnSwitchCamera = (Button) mRootView.findViewById(R.id.jc_btn_switch_camera);
        mCameraControls = (CameraControls) mRootView.findViewById(R.id.camera_controls);

        mScrollViewLinearLayout = (LinearLayout) mRootView.findViewById(R.id.thumbs);
        mRecordingHint = (TextView) mRootView.findViewById(R.id.record_hint);

        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) mRootView.findViewById(R.id.all_thumbs);
        horizontalScrollView.setVerticalScrollBarEnabled(false);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);

        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar);

        RelativeLayout topBar = (RelativeLayout) mRootView.findViewById(R.id.top_bar);
        mTopBarHeight = topBar.getLayoutParams().height;

        // The SurfaceTexture listener is registered here so that onSurfaceTextureAvailable reaches
        // the controller as soon as the texture view creates its surface.
        setCameraViewToTextureView();

        initializeMiscControls();
        initializeControlByIntent();
        initializeOverlay();
        // initializeViewSizes must run before initializeAnimationStartView, because the latter
        // reads the bottom cover height set here. initializeOverlay must also run before
        // initializeZoom is ever called, since that method uses mGestures without a null check.
        initializeViewSizes();
        initializeAnimationStartView();
        setupGalleryView();

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
        boolean recordingHintShown = settings.getBoolean(RECORDING_HINT_SHOWN, false);

        if(recordingHintShown) {
            mRecordingHint.setVisibility(View.GONE);
        } else {
            mRecordingHint.setVisibility(View.VISIBLE);
        }

        mAnimationManager = new AnimationManager();
    }

    /**
     * The screen is laid out as bands measured as top margins from the top of the screen: top bar,
     * a square preview whose side is the screen width, the trimming bar, and a bottom cover that
     * fills the rest. For example, with a 100 px top bar, a 1080x1920 screen and a 150 px trimming
     * bar, the trimming bar starts at 1180 and the cover starts at 1330 with a height of 590.
     */
    private void initializeViewSizes() {
        //get the screen Height
        int[] screenDimension = Util.getScreenSize(mActivity);
        int screenWidth = screenDimension[0];
        int screenHeight = screenDimension[1];

        // Align the progress bar's bottom with the bottom of the preview content
        int progressBarHeight = mCancel.getLayoutParams().height + ((FrameLayout.LayoutParams)mCancel.getLayoutParams()).bottomMargin + ((FrameLayout.LayoutParams)mCancel.getLayoutParams()).topMargin;

        FrameLayout.LayoutParams progressBarLayoutParam = (FrameLayout.LayoutParams)mProgressBar.getLayoutParams();
        // Subtracting the bar's own height puts its bottom edge exactly on the lower edge of the
        // square preview, at mTopBarHeight + screenWidth.
        progressBarLayoutParam.setMargins(0, mTopBarHeight + screenWidth - progressBarLayoutParam.height, 0, 0);
        mProgressBar.setLayoutParams(progressBarLayoutParam);

        // Set trimming bar top to be just below the progress bar
        LinearLayout trimmingBar = (LinearLayout) mRootView.findViewById(R.id.trimming_bar);
        FrameLayout.LayoutParams trimmingBarLayoutParams = (FrameLayout.LayoutParams) trimmingBar.getLayoutParams();
        trimmingBarLayoutParams.setMargins(0, mTopBarHeight + screenWidth, 0, 0);
        int trimmingBarHeight = trimmingBarLayoutParams.height;
        trimmingBar.setLayoutParams(trimmingBarLayoutParams);

        // set pickerContainer top to be at the middle of the trimming box
        LinearLayout pickerContainer = (LinearLayout) mRootView.findViewById(R.id.picker_container);
        FrameLayout.LayoutParams pickerContainerParams = (FrameLayout.LayoutParams) pickerContainer.getLayoutParams();
        // This is half the room left in the trimming bar after a 31 dp picker, which centers the
        // picker vertically; the same value is used as its right margin. At density 3 with a 150
        // px bar it is (150 - 93) / 2 = 28 px.
        int marginRight = (trimmingBarHeight - Util.dipToPixel(mActivity, 31)) / 2;
        pickerContainerParams.setMargins(0, mTopBarHeight + screenWidth + marginRight, marginRight, 0);
        pickerContainer.setLayoutParams(pickerContainerParams);

        // set remainder's top to be  next below the trimming box
        int remainingHeight = mTopBarHeight + screenWidth + trimmingBarHeight;
        FrameLayout.LayoutParams remainingBottomCoverParams = (FrameLayout.LayoutParams) remainderBottomCover.getLayoutParams();
        remainingBottomCoverParams.setMargins(0, 
                remainingHeight, 
                0, 
                0);
        // The cover's height is whatever is left of the screen, so the bands together span the
        // full screen height.
        remainingBottomCoverParams.height = screenHeight - remainingHeight;
        remainderBottomCover.setLayoutParams(remainingBottomCoverParams);

        // Integer division applies here. With progressBarHeight 150 and a 1080x1920 screen, (1920
        // - 1080) / 3 = 280, so the offset is -130 and the video view's top margin moves it 130 px
        // up.
        final int offset = progressBarHeight - (screenHeight - screenWidth) / 3;
        Runnable changeViewRunnable = new Runnable() {
            public void run() {
                FrameLayout.LayoutParams vidViewLayouParam = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
                vidViewLayouParam.setMargins(0, offset, 0, 0);
                mVideoView.setLayoutParams(vidViewLayouParam);
            }
        };
        // The video view margin is applied later through Util.setRunnable, with 3000 as the delay
        // argument, not at construction time.
        Util.setRunnable(changeViewRunnable , 3000);
    }

    public void setCameraViewToTextureView() {
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.addOnLayoutChangeListener(mLayoutListener);
    }

    /**
     * When squareAndResize yields null, the whole parent container of the gallery button is
     * hidden, not just the image.
     */
    private void setupGalleryView() {
        Bitmap bm = Util.getLastThumbnail(mActivity);
        bm = Util.squareAndResize(bm);
        if(bm != null) {
            mGallery.setImageBitmap(Util.getRoundedCornerBitmap(bm, 24f));
        } else {
            ((View) mGallery.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * The start view fills the band between the top bar and the bottom cover. With the numbers
     * used in initializeViewSizes, its height is 1920 - 100 - 590 = 1230 px.
     */
    private void initializeAnimationStartView() {
        mScreenWidth = Util.getScreenSize(mActivity)[0];

        mProgressBar.setMax(maximumDuration);

        // Setup mAnimationStartView
        mAnimationStartView = (ImageView) mRootView.findViewById(R.id.animation_start_view);

        int screenHeight = Util.getScreenSize(mActivity)[1];
        int heightOfStartView = screenHeight
                - mTopBarHeight
                - remainderBottomCover.getLayoutParams().height;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mAnimationStartView
                .getLayoutParams();
        lp.setMargins(0, mTopBarHeight, 0, 0);
        lp.height = heightOfStartView;
        mAnimationStartView.setLayoutParams(lp);
    }

    /**
     * The SurfaceView is added at index 0, so it is drawn beneath every other child of the root.
     * getSurfaceHolder, hideSurfaceView and showSurfaceView use mSurfaceView without a null check,
     * so this method must run before any of them.
     */
    public void initializeSurfaceView() {
        mSurfaceView = new SurfaceView(mActivity);
        ((ViewGroup) mRootView).addView(mSurfaceView, 0);
        mSurfaceView.getHolder().addCallback(this);
    }

    private void initializeControlByIntent() {
        mJcBtnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both mJcPreferenceGroup, set by initializePopup, and
                // mJcPreferenceChangedListener, set by setPrefChangedListener, must be set before
                // this button is tapped.
                ListPreference pref = mJcPreferenceGroup.findPreference("pref_camera_id_key");
                if(pref != null) {
                    int index = pref.findIndexOfValue(pref.getValue());
                    CharSequence[] values = pref.getEntryValues();
                    // The modulo makes the choice wrap around the list of camera ids. With values
                    // {"0","1"} and index 1, (1 + 1) % 2 = 0, so camera id 0 is requested.
                    index = (index + 1) % values.length;
                    int newCameraId = Integer.parseInt((String) values[index]);
                    mJcPreferenceChangedListener.onCameraPickerClicked(newCameraId);
                }

                EventTracker.addEvent("Switch camera clicked");
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.addEvent("Camera Cancel Clicked");
                askConfirmationToExitIfClipsExist();
            }
        });

        mGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.addEvent("Camera Gallery Clicked");
                Intent intent = new Intent(mActivity, VideoGridActivity.class);
                mActivity.startActivityForResult(intent, CODE_VIDEO_GRID);
            }
        });

        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.addEvent("Camera Accept Clicked");
                returnToMainActivity();
            }
        });
    }

    /**
     * The clip paths, sources and orientations go into three parallel arrays, and each index
     * refers to the same clip in all three. With no clips the extras are left out, but the result
     * is still RESULT_OK and the activity finishes.
     */
    public void returnToMainActivity() {
        // return the products here back to Main Activity
        Intent resultIntent = new Intent();

        int len = mRecordedClips.size();
        if(len>0) {
            String[] clipPaths = new String[len];
            int[] clipSources = new int[len];
            int[] clipOrientations = new int[len];
            for(int i=0;i<len;i++) {
                RecordedClip recordedClip = mRecordedClips.get(i);
                // When Util.getRealPathFromURI throws NullPointerException, the URI's string form
                // is stored instead, so every array slot gets a value.
                try {
                    clipPaths[i] = Util.getRealPathFromURI(mActivity, recordedClip.successfullyAddedVideo);
                } catch (NullPointerException e) {
                    clipPaths[i] = recordedClip.successfullyAddedVideo.toString();
                }
                clipSources[i] = recordedClip.clipSource;
                clipOrientations[i] = recordedClip.clipOrientation;
            }
            resultIntent.putExtra("clip_paths", clipPaths);
            resultIntent.putExtra("clip_sources", clipSources);
            resultIntent.putExtra("clip_orientations", clipOrientations);
        }
        mActivity.setResult(Activity.RESULT_OK, resultIntent);
        mActivity.finish();
    }

    /**
     * INVISIBLE keeps each view's space in the layout during recording. Once any clip exists, the
     * gallery container stays GONE whatever the recording state.
     */
    public void toggleVisibilityBasedOnRecordingStatus(boolean isRecording) {
        int visibility = isRecording ? View.INVISIBLE : View.VISIBLE;
        mAccept.setVisibility(visibility);
        mScrollViewLinearLayout.setVisibility(visibility);
        mJcBtnSwitchCamera.setVisibility(visibility);

        if(mRecordedClips != null && mRecordedClips.size() > 0) {
            ((View) mGallery.getParent()).setVisibility(View.GONE);
        } else {
            ((View) mGallery.getParent()).setVisibility(visibility);
        }
    }

    /**
     * The ratio is long side over short side whatever the orientation, so 1280x720 and 720x1280
     * both give about 1.778. A zero size is rejected before the division. The transform is
     * recomputed later through mHandler.
     */
    public void setPreviewSize(int width, int height) {
        if (width == 0 || height == 0) {
            Log.w(TAG, "Preview size should not be 0.");
            return;
        }
        if (width > height) {
            mAspectRatio = (float) width / height;
        } else {
            mAspectRatio = (float) height / width;
        }
        mHandler.sendEmptyMessage(UPDATE_TRANSFORM_MATRIX);
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public void onScreenSizeChanged(int width, int height, int previewWidth,
            int previewHeight) {
        setTransformMatrix(width, height);
    }

    /**
     * The value shares units with the bar's maximum, maximumDuration. The first call after
     * resetProgressBar leaves the bar invisible, and later calls show it.
     */
    public void updateProgressBar(final int currentPlayTime) {
        mProgressBar.setVisibility(mHideProgressBar ? View.INVISIBLE: View.VISIBLE);
        mHideProgressBar = false;
        mProgressBar.setProgress(currentPlayTime);
    }

    /**
     * Progress animates down to 0 over 400 ms and slows toward the end. The next progress update
     * is also flagged to hide the bar.
     */
    public void resetProgressBar() {
        ObjectAnimator anim = ObjectAnimator.ofInt(mProgressBar, "progress", 0);
        mHideProgressBar = true;
        anim.setDuration(400);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    /**
     * This scales the texture so the camera image covers the view at mAspectRatio, then crops
     * equally on both sides. For a 1080x1080 view at 4:3 the else branch gives a width of
     * max(1080, 810) = 1080 and a height of max(1080, 1440) = 1440, so scaleY is about 1.333 and
     * the top and bottom are trimmed.
     */
    private void setTransformMatrix(int width, int height) {
        _delayedWidth = width;
        _delayedHeight = height;
        Crashlytics.log("setTransformMatrix start");

        // Below API 16 nothing is done until a SurfaceTexture exists. The call retries every 50 ms
        // through deplayedSetTransformMatrix, and stops retrying once the controller reports it is
        // paused.
        if (!ApiHelper.AT_LEAST_16) {
            Crashlytics.log("setTransformMatrix not 16");
            if (mSurfaceTexture == null) {
                Crashlytics.log("setTransformMatrix surface null");
                if (!mController.isPaused()) {
                    mHandler.postDelayed(deplayedSetTransformMatrix, 50);
                } else {
                    Crashlytics.log("setTransformMatrix paused");
                }
                return;
            } else {
                Crashlytics.log("setTransformMatrix surface present");
            }
        }

        // getTransform copies the current transform into mMatrix when it is not null. It allocates
        // a new matrix on the first call, when mMatrix is still null.
        mMatrix = mTextureView.getTransform(mMatrix);
        float scaledTextureWidth, scaledTextureHeight;
        // For a landscape view of 1920x1080 at 16:9, both maxima equal the view size, so the scale
        // is 1 and nothing is cropped.
        if (width > height) {
            scaledTextureWidth = Math.max(width,(int) (height * mAspectRatio));
            scaledTextureHeight = Math.max(height,(int) (width/mAspectRatio));
        } else {
            scaledTextureWidth = Math.max(width,(int) (height/mAspectRatio));
            scaledTextureHeight = Math.max(height, (int) (width * mAspectRatio));
        }

        if (mSurfaceTextureUncroppedWidth != scaledTextureWidth
                || mSurfaceTextureUncroppedHeight != scaledTextureHeight) {
            mSurfaceTextureUncroppedWidth = scaledTextureWidth;
            mSurfaceTextureUncroppedHeight = scaledTextureHeight;
        }

        float scaleX = scaledTextureWidth/ width;
        float scaleY = scaledTextureHeight/height;

        // The pivot is at the view's center, so any overflow is split evenly between opposite
        // edges.
        mMatrix.setScale(scaleX, scaleY, width/2f, height/2f);
        mTextureView.setTransform(mMatrix);

        // Resize the surface view to the uncropped preview size.
        if (mSurfaceView != null && mSurfaceView.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurfaceView
                    .getLayoutParams();
            lp.width = (int) mSurfaceTextureUncroppedWidth;
            lp.height = (int) mSurfaceTextureUncroppedHeight;
            lp.gravity = Gravity.CENTER;
            mSurfaceView.requestLayout();
        }
    }

    public void animateFlash() {
        mAnimationManager.startFlashAnimation(mFlashOverlay);
    }

    /**
     * The snapshot is a tenth of the uncropped size, so 1080x1440 gives 108x144. The bitmap is
     * returned as well as animated, and it is null when there is no texture view.
     */
    public Bitmap animateCapture() {
        Bitmap bitmap = null;
        if (mTextureView != null) {
            // Scale down the previewed image.
            bitmap = mTextureView.getBitmap(
                    (int) mSurfaceTextureUncroppedWidth / 10,
                    (int) mSurfaceTextureUncroppedHeight / 10);
        }
        animateCapture(bitmap);
        return bitmap;
    }

    /**
     * The snapshot is squared into mAnimationStartView, and the animation then runs from that view
     * toward mPreviewThumb.
     */
    public void animateCapture(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "No valid bitmap for capture animation.");
            return;
        }
        Util.setSquaredImageView(mActivity, mAnimationStartView, Util.squareAndResize(bitmap));
        mAnimationManager.startCaptureAnimation(mAnimationStartView, mPreviewThumb);
    }

    public void cancelAnimations() {
        mAnimationManager.cancelAnimations();
    }

    public void hideUI() {
        mCameraControls.setVisibility(View.INVISIBLE);
    }

    public void showUI() {
        mCameraControls.setVisibility(View.VISIBLE);
    }

    public boolean arePreviewControlsVisible() {
        return mCameraControls.getVisibility() == View.VISIBLE;
    }

    public boolean collapseCameraControls() {
        return false;
    }

    public void enableCameraControls(boolean enable) {
    }

    /**
     * This cast only succeeds when the root passed to the constructor is a CameraRootView. Once
     * the listener is registered, onDisplayChanged starts firing.
     */
    public void initDisplayChangeListener() {
        ((CameraRootView) mRootView).setDisplayChangeListener(this);
    }

    public void removeDisplayChangeListener() {
        ((CameraRootView) mRootView).removeDisplayChangeListener();
    }

    // SurfaceHolder callbacks
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.v(TAG, "Surface changed. width=" + width + ". height=" + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "Surface created");
    }

    /**
     * The holder's surface is gone at this point, so the controller is told to stop the preview.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "Surface destroyed");
        mController.stopPreview();
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceView.getHolder();
    }

    /**
     * The texture view takes over showing the preview. The transform is recomputed for the current
     * preview size after the switch.
     */
    public void hideSurfaceView() {
        mSurfaceView.setVisibility(View.GONE);
        mTextureView.setVisibility(View.VISIBLE);
        setTransformMatrix(mPreviewWidth, mPreviewHeight);
    }

    public void showSurfaceView() {
        mSurfaceView.setVisibility(View.VISIBLE);
        mTextureView.setVisibility(View.GONE);
        setTransformMatrix(mPreviewWidth, mPreviewHeight);
    }

    /**
     * The zoom renderer and the gestures are created only on the first call, but the renderer is
     * added to the overlay on every call. PreviewGestures drives zoom through mZoomRenderer.
     */
    private void initializeOverlay() {
        mRenderOverlay = (RenderOverlay) mRootView.findViewById(R.id.render_overlay);
        // Initialize zoom related settings/
        if (mZoomRenderer == null) {
            mZoomRenderer = new ZoomRenderer(mActivity, false);
        }

        mRenderOverlay.addRenderer(mZoomRenderer);

        // Gestures
        if (mGestures == null) {
            mGestures = new PreviewGestures(mActivity, mZoomRenderer);
            mRenderOverlay.setGestures(mGestures);
        }
        mPreviewThumb = mRootView.findViewById(R.id.preview_thumb);
        mPreviewThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mRecordingStarted) {
                    Toast.makeText(mActivity, "preview thumb clicked", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void setPrefChangedListener(CameraPreference.OnPreferenceChangedListener listener) {
        mJcPreferenceChangedListener = listener;
    }

    private void initializeMiscControls() {
        mShutterButton.setOnShutterButtonListener(mController);
        mShutterButton.setVisibility(View.VISIBLE);
        mShutterButton.requestFocus();
        mShutterButton.enableTouch(true);
    }

    public void setAspectRatio(double ratio) {
    }

    public void showTimeLapseUI(boolean enable) {
    }

    /**
     * Preview gestures are switched off while the shutter is held and switched back on when it is
     * released.
     */
    public void setShutterPressed(boolean pressed) {
        if (mGestures != null) {
            mGestures.setEnabled(!pressed);
        }
    }

    public void enableShutter(boolean enable) {
        if (mShutterButton != null) {
            mShutterButton.setEnabled(enable);
        }
    }

    public void showPreviewBorder(boolean enable) {
    }

    /**
     * Besides storing the flag that mutes the preview-thumb tap, this hides the camera-switch
     * button for the duration of the recording.
     */
    public void showRecordingUI(boolean recording) {
        mRecordingStarted = recording;
        mJcBtnSwitchCamera.setVisibility(recording ? View.GONE : View.VISIBLE);
    }

    private void setShowMenu(boolean show) {
        if (mJcBtnSwitchCamera != null) {
            mJcBtnSwitchCamera.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Controls, gestures, the render overlay and the camera-switch button are all shown or hidden
     * together with the preview's focus.
     */
    public void onPreviewFocusChanged(boolean previewFocused) {
        if (previewFocused) {
            showUI();
        } else {
            hideUI();
        }
        if (mGestures != null) {
            mGestures.setEnabled(previewFocused);
        }
        if (mRenderOverlay != null) {
            mRenderOverlay.setVisibility(previewFocused ? View.VISIBLE : View.GONE);
        }
        setShowMenu(previewFocused);
    }

    public void initializePopup(PreferenceGroup pref) {
        mJcPreferenceGroup = pref;
    }

    /**
     * Without Camera.Parameters or zoom support, gesture zoom is switched off and the rest is
     * skipped. Otherwise mZoomRatios is indexed by zoom level, so the renderer shows the ratio for
     * the camera's current zoom.
     */
    public void initializeZoom(Camera.Parameters param) {
        if ((param == null) || !param.isZoomSupported()) {
            mGestures.setZoomEnabled(false);
            return;
        }
        mGestures.setZoomEnabled(true);
        mZoomMax = param.getMaxZoom();
        mZoomRatios = param.getZoomRatios();

        mZoomRenderer.setZoomMax(mZoomMax);
        mZoomRenderer.setZoom(param.getZoom());
        mZoomRenderer.setZoomValue(mZoomRatios.get(param.getZoom()));
        mZoomRenderer.setOnZoomChangeListener(new ZoomChangeListener());

    }

    /**
     * Triggers the shutter's click handling from code, as if the user had tapped it.
     */
    public void clickShutter() {
        mShutterButton.performClick();
    }

    public void pressShutter(boolean pressed) {
        mShutterButton.setPressed(pressed);
    }

    public View getShutterButton() {
        return mShutterButton;
    }

    public boolean isVisible() {
        return mCameraControls.getVisibility() == View.VISIBLE;
    }

    /**
     * Called by CameraRootView after the display rotates. It flips the control layout if needed
     * and asks the controller to recompute the camera orientation.
     */
    @Override
    public void onDisplayChanged() {
        mCameraControls.checkLayoutFlip();
        mController.updateCameraOrientation();
    }

    // SurfaceTexture callbacks
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        // The texture is stored before the controller is notified, so getSurfaceTexture already
        // returns it during that notification.
        mSurfaceTexture = surface;
        mController.onPreviewUIReady();
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurfaceTexture = null;
        mController.onPreviewUIDestroyed();
        Log.d(TAG, "surfaceTexture is destroyed");
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                            int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * The accept button and the gallery container are mutually exclusive: clips show accept, and
     * no clips show the gallery.
     */
    public void recordingActivityHasClips(boolean hasClips) {
        if(hasClips) {
            mAccept.setVisibility(View.VISIBLE);
            ((View) mGallery.getParent()).setVisibility(View.GONE);
        } else {
            mAccept.setVisibility(View.GONE);
            ((View) mGallery.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing a null URI and a null thumbnail makes the main overload resolve the URI from the
     * path and render the thumbnail in the background.
     */
    public void loadClipIntoHorizontalScrollView(String val, float fduration, int clipSource) {
        Uri tempUri = null;
        Bitmap bitmapThumb = null;
        loadClipIntoHorizontalScrollView(tempUri, bitmapThumb, fduration, clipSource, val);
    }

    /**
     * With a URI and a thumbnail both supplied, the main overload never reads the path argument.
     */
    public void loadClipIntoHorizontalScrollView(Uri uri, Bitmap bitmapThumb, float fduration) {
        // clip source 4: recorded with the camera
        loadClipIntoHorizontalScrollView(uri, bitmapThumb, fduration, 4, "");
    }

    /**
     * Builds a thumbnail row for the clip and appends a RecordedClip. It also records that the
     * recording hint has been shown and inserts the row just before the strip's last child. The
     * thumbnail arrives either now or later from RenderThumbnailTask, and tapping the row opens
     * the trimmer.
     */
    public void loadClipIntoHorizontalScrollView(Uri uri, Bitmap bitmapThumb, float fduration, int clipSource, String path) {
        ImageView videoImageView;

        if(uri == null) {
            uri = Util.getVideoContentUri(mActivity, new File(path));
        }

        LayoutInflater inflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeLayout = (RelativeLayout) inflator.inflate(R.layout.item_recorded_clip, null);

        // set duration
        TextView textView = (TextView) relativeLayout.findViewById(R.id.duration);
        Math.round(fduration / 1000.0f);
        String durationString = Util.getNiceTimeString((int)fduration);
        // Only a single leading character '0' is dropped, so a string starting with "03" loses
        // just that first zero.
        if(durationString.startsWith("0")) {
            durationString = durationString.substring(1);
        }
        textView.setText(durationString);

        // set Thumbnail
        videoImageView = (ImageView) relativeLayout.findViewById(R.id.thumb_image);
        if(bitmapThumb!=null) {
            bitmapThumb = Util.squareAndResize(bitmapThumb);
            videoImageView.setImageBitmap(Util.getRoundedCornerBitmap(bitmapThumb, 6f));
        }

        ImageView overthumb_image = (ImageView) relativeLayout.findViewById(R.id.over_thumb_image);
        if(roundedGradient == null) {
            // The inflated drawable is cast to BitmapDrawable, and its rounded copy is built only
            // once.
            roundedGradient = Util.getRoundedCornerBitmap(((BitmapDrawable) overthumb_image.getDrawable()).getBitmap(), 6f);
        }
        overthumb_image.setImageBitmap(roundedGradient);
        // The tag holds the URI string, so the click handler can find this clip by comparing
        // strings in trimCurrentClip.
        overthumb_image.setTag(R.string.tag_options, uri.toString());
        overthumb_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String curi = v.getTag(R.string.tag_options).toString();
                trimCurrentClip(curi);
            }
        });

        // update mRecordedVideos and scrollView
        RecordedClip recordedClip = new RecordedClip(uri, videoImageView, relativeLayout, clipSource, mCurrentRecordOrientation, (long)fduration,
                bitmapThumb==null ? "" : Util.encodeTobase64(bitmapThumb));
        mRecordedClips.add(recordedClip);
        mRecordingHint.setVisibility(View.GONE);
        SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
        // commit writes the preference synchronously, on the calling thread.
        settings.edit().putBoolean(RECORDING_HINT_SHOWN, true).commit();

        mScrollViewLinearLayout.addView(relativeLayout, mScrollViewLinearLayout.getChildCount()-1);

        // Start an asynctask to get the "real" thumbnail in the background.
        if(bitmapThumb == null) {
            new VideoGridFragment.VideoClip();
            (new RenderThumbnailTask(mActivity, recordedClip)).execute(path);
        }
    }

    /**
     * Confirming closes the activity and logs the event. Declining only closes the dialog, since
     * the second listener argument is 0.
     */
    private MenuDialog buildCancelWithoutConfirmationDialog() {
        return MenuDialog.Builder.newYesNoAlertDialog(
                mActivity,
                R.string.recording_video,
                R.string.discard_unsaved_and_exit,
                0,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mActivity.finish();
                        EventTracker.addEvent("Camera cancel confirmed");
                    }
                }, 0);
        }

    /**
     * Every clip is converted and marked to be trimmed, not only the tapped one. The tapped clip's
     * position is found by matching URI strings: for clips A, B and C with B tapped, index is 1.
     * With no match, index stays at 0.
     */
    protected void trimCurrentClip(String curi) {
        ArrayList<VideoGridFragment.VideoClip> videoClips = new ArrayList<VideoGridFragment.VideoClip>();

        int len = mRecordedClips.size();
        int index = 0;
        if(len>0) {
            String[] clipPaths = new String[len];
            int[] clipSources = new int[len];
            int[] clipOrientations = new int[len];

            for(int i=0;i<mRecordedClips.size();i++) {
                VideoGridFragment.VideoClip videoClip = new VideoGridFragment.VideoClip();

                RecordedClip recordedClip = mRecordedClips.get(i);
                try{
                    videoClip.mPath = Util.getRealPathFromURI(mActivity, recordedClip.successfullyAddedVideo);
                } catch (NullPointerException e) {
                    videoClip.mPath = recordedClip.successfullyAddedVideo.toString();
                }

                if(recordedClip.successfullyAddedVideo.toString().equals(curi)) index = i;
                videoClip.mDuration = recordedClip.duration;
                videoClip.mToBeTrimmed = true;
                videoClip.mBase64Thumb = recordedClip.base64Thumb;
                videoClips.add(videoClip);
            }
        }
        indexOfUserSelectedClip = index;
        startVideoTrimActivity(videoClips, index);
    }

    /**
     * The video view replaces the texture view until playback completes, and then the texture view
     * is shown again. Playback starts only once the player reports it is prepared.
     */
    protected void playCurrentClip(String val) {
        mVideoView.setVisibility(View.VISIBLE);
        mTextureView.setVisibility(View.GONE);

        mVideoView.setVideoPath(val);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoView.start();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mVideoView.setVisibility(View.GONE);
                mTextureView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Updates the clip last chosen in trimCurrentClip, so that call must come first. The new URI
     * replaces the old one, and its string is set as the tag of the thumbnail image view.
     */
    protected void updateThumbView(String newUri) {
        RecordedClip recordedClip = mRecordedClips.get(indexOfUserSelectedClip);
        recordedClip.successfullyAddedVideo = Uri.parse(newUri);
        recordedClip.videoImageView.setTag(newUri);
    }

    /**
     * Removes every row except the last child, working from the back so the remaining indices stay
     * valid: with 4 children it removes indices 2, 1 and 0. It then reloads each path with its
     * duration. Both arrays are read at the same index, so they must be the same length.
     */
    private void updateThumbViews(String[] selectedVideos, long[] selectedDurationsS) {
        for(int i = mScrollViewLinearLayout.getChildCount()-2; i >=0; i--) {
            mScrollViewLinearLayout.removeViewAt(i);
        }
        mGallery.setVisibility(View.GONE);

        // load in all the selected videos; clip source 6: trimmed (cached), 5: from the gallery
        for(int i = 0; i<selectedVideos.length; i++) {
            String clipPath = selectedVideos[i];
            float fduration = selectedDurationsS[i];
            // The path alone decides the source code: any path containing "/cache/" is treated as
            // trimmed.
            loadClipIntoHorizontalScrollView(clipPath, fduration, clipPath.contains("/cache/") ? 6 : 5);
        }
    }

    /**
     * The requestCode and resultCode are not consulted, and data must not be null. Action 1
     * replaces all clips with the returned ones and immediately finishes with them. Action 2 opens
     * the trimmer at the first returned clip. Action 0, the default, does nothing.
     */
    public void handleReturnsFromOtherActivitiesStartedByVideoUI(int requestCode,
            int resultCode, Intent data) {
        int action = data.getIntExtra("action", 0);

        switch (action) {
        case 1:
            // keep the selected clips

            mRecordedClips = new ArrayList<RecordedClip>();
            mRecordedClipsDuration = new ArrayList<Long>();

            String[] selectedVideos = data.getStringArrayExtra("selected_videos");
            long[] selectedDurationsS = data.getLongArrayExtra("duration");

            updateThumbViews(selectedVideos, selectedDurationsS);

            // Show accept button if there are any clips
            if(selectedVideos.length > 0) {
                mAccept.setVisibility(View.VISIBLE);
            }

            // go back to Main Activity
            returnToMainActivity();
            break;
        case 2:
            // trim the returned clips

            ArrayList<VideoGridFragment.VideoClip> videoClips = Util.gson.fromJson(data.getStringExtra("video_clips"),
                    new TypeToken<ArrayList<VideoGridFragment.VideoClip>>(){}.getType());
            startVideoTrimActivity(videoClips, 0);
            break;

        default:
        }
    }

    /**
     * The clip list travels as a JSON string together with the position of the clip to open first.
     * calling_activity names the screen that started the trimmer.
     */
    private void startVideoTrimActivity(ArrayList<VideoGridFragment.VideoClip> videoClips, int index) {
        Intent intent = new Intent(mActivity, VideoTrimActivity.class);
        intent.putExtra("video_clips", Util.gson.toJson(videoClips));
        intent.putExtra("index", index);
        intent.putExtra("calling_activity",
                mActivity.mCallingAction == "add_clip" ? AddClipActivity.getSimpleName() : CameraActivity.getSimpleName());
        mActivity.startActivityForResult(intent, VideoUI.CODE_VIDEO_GRID);
    }

    /**
     * A confirmation dialog appears only when clips exist. With none, the event is logged and the
     * activity finishes at once.
     */
    public void askConfirmationToExitIfClipsExist() {
        if(mRecordedClips.size()>0) {
            buildCancelWithoutConfirmationDialog().show(mActivity.getFragmentManager(), "menu_dialog");
        } else {
            EventTracker.addEvent("Camera cancel confirmed");
            mActivity.finish();
        }
    }

    /**
     * Decodes a MINI_KIND video frame off the main thread and applies it on the main thread in
     * onPostExecute. It holds the activity and the clip only through weak references, so a pending
     * task does not keep them alive.
     */
    private static class RenderThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<RecordedClip> mRecordedClip;
        private final WeakReference<Activity> mActivityReference;

        public RenderThumbnailTask(Activity activity, RecordedClip recordedClip) {
            mActivityReference = new WeakReference<Activity>(activity);
            mRecordedClip = new WeakReference<RecordedClip>(recordedClip);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String path = params[0];
            Bitmap bm = null;
            try {
                // Any exception from the decoder is caught and logged, and a null bitmap is then
                // passed on to onPostExecute.
                bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            } catch (Exception ex) {
                Util.log("Bitmap didn't found in gallery.");
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            Activity activity = mActivityReference.get();
            RecordedClip recordedClip = mRecordedClip.get();

            // The result is applied only if the activity and the clip are still reachable, the
            // clip has a row image view, and the task was not cancelled.
            if (activity != null && recordedClip != null && recordedClip.videoImageView != null && !isCancelled()) {
                bm = Util.squareAndResize(bm);
                recordedClip.videoImageView.setImageBitmap(Util.getRoundedCornerBitmap(bm, 6f));
                // Storing the encoded thumbnail means a later trim request passes this frame along
                // in mBase64Thumb.
                recordedClip.base64Thumb = Util.encodeTobase64(bm);
            }
        }
    }

    /**
     * A plain data holder. Its trim range defaults to 0.0 through maximumDuration / 1000.0, which
     * is 10.0.
     */
    public static class VideoClip2 {
        public String mPath;
        public boolean mToBeTrimmed;
        Bitmap mCachedBitmap;
        public long mDuration;
        boolean mSelected;

        String mDisplayText;
        int mId, mOrder;
        double begin = 0.0, end = maximumDuration /1000.0;
    }

    private class ZoomChangeListener implements ZoomRenderer.OnZoomChangedListener {
        @Override
        public void onZoomStart() {
        }

        @Override
        public void onZoomEnd() {
        }

        /**
         * The controller returns the zoom level it actually applied, and the renderer shows the
         * ratio for that level, which may differ from the requested index.
         */
        @Override
        public void onZoomValueChanged(int index) {
            int newZoom = mController.onZoomChanged(index);
            if (mZoomRenderer != null) {
                mZoomRenderer.setZoomValue(mZoomRatios.get(newZoom));
            }
        }
    }

    /**
     * Re-runs setTransformMatrix with the last stored size. On old API levels each run posts
     * itself again after 50 ms while the texture is missing, so the loop ends once the texture
     * arrives or the controller pauses.
     */
    private Runnable deplayedSetTransformMatrix = new Runnable() {
        @Override
        public void run() {
            setTransformMatrix(_delayedWidth, _delayedHeight);
        }
    };

}
