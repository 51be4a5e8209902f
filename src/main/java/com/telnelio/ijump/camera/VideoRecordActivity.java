/*
 * Records short video clips with the device camera, collects them together with clips picked from
 * a gallery screen, and hands the list back to the calling activity. Surface callbacks drive the
 * camera: surfaceCreated opens it and picks a camcorder profile, surfaceChanged creates a fresh
 * MediaRecorder and starts the preview, and surfaceDestroyed releases both. A touch on the capture
 * button starts recording plus a CountDownTimer whose ticks reach mTimerHandler to fill the
 * progress bar; a later touch or the timer's end stops it. A kept recording is appended to three
 * parallel lists (path, source, orientation), and LoadPreviewTask adds an animated thumbnail.
 * Accept, or a gallery selection, packs those lists into the result and finishes.
 */
package com.telnelio.ijump.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;
import com.telnelio.ijump.ApphanceForUtest;
import com.telnelio.ijump.EventTracker;
import com.telnelio.ijump.TelnelioFragmentActivity;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.widget.MenuDialog;
import com.telnelio.ijump.widget.OrientationDetector;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoRecordActivity extends TelnelioFragmentActivity implements View.OnClickListener, SurfaceHolder.Callback {
  
  /**
   * Request code for the gallery picker, and also for the trim screen opened from a gallery
   * result, so both come back through the same branch of onActivityResult.
   */
  private static final int CODE_VIDEO_GRID = 3;
  /**
   * Request code for trimming one already collected clip; its result only replaces that clip's
   * path and thumbnail tag.
   */
  private static final int CODE_VIDEO_REC  = 4;
  private static final int TIMER_HANDLER_TICK =1;
  private static final int TIMER_HANDLER_FINISH = 2;
  /**
   * Any touch within 1000 ms of the last start or stop is ignored completely, including the
   * release that follows a quick tap.
   */
  private static final int NO_CLICK_TIME = 1000;
  /**
   * A release stops recording only if more than 1680 ms passed since the start. For example, down
   * at 5000 and up at 7000 stops on release; up at 6200 is ignored and recording continues until
   * the next press or the timer.
   */
  private static final int I_AM_VINE_TIME = 1680;
  
  /**
   * Number of progress bar steps spread over TIMER_RUNTIME, so each step is 5 ms of recording.
   */
  public static final int PROGRESSBAR_MAX_VALUE = 2000;  
  public static final long DEFAULT_DURATION = 10000;
 
  /**
   * Copied into maxVideoDuration in onCreate, which sets the CountDownTimer length.
   */
  private static final long MAX_VIDEO_DURATION_IN_MILLIS = 10000;
  
  /**
   * Used to turn remaining milliseconds into progress; it equals the timer length, so progress
   * ends at PROGRESSBAR_MAX_VALUE.
   */
  protected static final int TIMER_RUNTIME = 10000;  

  /**
   * Static, so the pixel size is computed once per process and shared by every instance; -1 means
   * not yet computed.
   */
  private static int imageSize=-1;
  /**
   * Screen y of the first thumbnail ever added, cached like imageSize and used as the target
   * height of the fly-in animation.
   */
  private static int heightPositionOfThumbs = -1;
  /**
   * Set from the camera info in checkShutterSoundSupport. When true, openCamera disables the
   * shutter sound; when false, muteAudio mutes the system stream instead.
   */
  private boolean mSupportShutterSound = false;
  
  /**
   * The three lists are parallel: the same index refers to the same clip, so every add and remove
   * must touch all three together.
   */
  private ArrayList <String> mClipPaths = new ArrayList <String>();  // returned as result
  /**
   * Source 4 marks a recorded clip; picked clips get 6 when their path contains "/cache/" and 5
   * otherwise.
   */
  private ArrayList <Integer> mClipSources = new ArrayList <Integer>(); //  used to return clip sources
  /**
   * Recorded clips store the detector orientation read at record start; picked clips store -1.
   */
  private ArrayList <Integer> mClipOrientations = new ArrayList <Integer>(); //  used to return clip orientations
  /**
   * Set by a thumbnail click; play, trim, update and remove all act on this index.
   */
  private int mClipIndex; // to be used with the arrays of clip above

  private Context mContext;
  private Button mStartBtn;
  protected ProgressBar mProgressBar;
  
  private Activity mActivity;
  private MediaRecorder mMediaRecorder;
  
  private SurfaceHolder mSurfaceHolder;
  private SurfaceView mSurfaceView;
  private VideoView mVideoView;
  private FrameLayout mBigFrame;
  private Camera mCamera;
  private Button mFacingBtn;

  /**
   * File of the latest recording, named after the current time in milliseconds; deleted again when
   * a recording is discarded or too short.
   */
  private File mRecordedFile;
  
  /**
   * Shared by the touch listener, timer handler, cancel path and surface callbacks; set only after
   * MediaRecorder.start succeeds and cleared at the top of stopRecording.
   */
  private boolean mRecordingInProgress;
 
  /**
   * Labels read by OtherOptionsAdapter by position.
   */
  private String[] mOptions;  
  private CountDownTimer mCountDownTimer;
  /**
   * Event time of the last accepted start or stop; compared against NO_CLICK_TIME and
   * I_AM_VINE_TIME, and reset to 0 after a thumbnail load when not recording.
   */
  private long mClickedTimestamp = 0;

  private HorizontalScrollView mAllThumbs;
  private ImageView mPickBtn;
  private LinearLayout mThumbs;
  private ImageView mCancel;
  private ImageView mAcceptBtn;
  private ImageView mVideoThumbnail;
  /**
   * Thumbnail last clicked; the remove dialog detaches it and updateThumbView retags it.
   */
  private ImageView mCurrentThumbView;
  private int mCurrentRecordOrientation;
  private OrientationDetector mOrientationDetector;
  private VideoTrimFragment mVideoTrimFragment;

  /**
   * Hard limits handed to the recorder: 10000 ms and 10 * 1024 * 1024 = 10485760 bytes.
   */
  private final int cMaxRecordDurationInMs = 10000;
  private final long cMaxFileSizeInBytes = 10 *1024*1024;
  /**
   * Folder under the public Movies directory where recordings are written; onCreate creates it or
   * finishes.
   */
  private final File cVideoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "TelneLio");

  /**
   * Thumbnail size and gap in dip, converted to pixels with Util.dipToPixel.
   */
  private final static int THUMB_SIZE = 40;
  private final static int THUMB_RIGHT_MARGIN = 6;

  private long maxVideoDuration;
 
  /**
   * Receives the timer callbacks as messages, so progress updates and the timed stop run in the
   * handler's thread, the one that built the activity.
   */
  private final Handler mTimerHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case TIMER_HANDLER_TICK:
          if (mRecordingInProgress) {
            int millisUntilFinish = msg.arg1;
            // Example: 7500 ms left gives 2500 ms passed and progress 2500 * 2000 / 10000 = 500.
            // The largest product, 10000 * 2000, fits in an int.
            int timePassed = TIMER_RUNTIME - millisUntilFinish;
            int progress = timePassed * PROGRESSBAR_MAX_VALUE / TIMER_RUNTIME  ;
            mProgressBar.setProgress(progress);
          } else {
            // A tick that arrives after recording has stopped, or failed to start, cancels the
            // timer so no finish message follows.
            mCountDownTimer.cancel();          
          }
          break;
        case TIMER_HANDLER_FINISH:
          if (mRecordingInProgress) {
            if (mProgressBar != null) {
              mProgressBar.setProgress(PROGRESSBAR_MAX_VALUE);
            }
            // The timed stop keeps the clip and restarts preview; the clip is added only if the
            // recorder stopped without error.
            if (stopRecording(true, true) == true) {
              returnRecordedFile();
            }
            EventTracker.addEvent("Camera Timer Expired");
          }
          break;
      }
    }
  };
  
  protected void onStart() {
    super.onStart();
    // The detector exists only between onStart and onStop; startRecording reads it, so recording
    // depends on this order.
    mOrientationDetector = new OrientationDetector(this);
    ApphanceForUtest.onStart(this);
  }

  protected void onStop() {
    super.onStop();
    mOrientationDetector.dismiss();
    ApphanceForUtest.onStop(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Crashlytics.log("Activity onCreate " + getClass().getName());

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    mContext = this;
     
    mActivity = this;
    EventTracker.addEvent("Activity Camera Create");

    setContentView(R.layout.activity_video_record);

    // The output folder must exist or be creatable; otherwise the activity finishes before any
    // view is looked up.
    if ((cVideoFile.exists() == false) && (cVideoFile.mkdirs() == false)) {
      Util.toast(this, Util.getStringFromRId(mContext, R.string.create_gallery_folder_failed));
      EventTracker.addEvent("Error Create Movie Folder");
      finish();
      return;
    }
    
    mBigFrame = (FrameLayout) findViewById(R.id.bigFramelayout);
    mAllThumbs = ((HorizontalScrollView) findViewById(R.id.all_thumbs));
    mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
    // Preview and playback views get the same square mask layout so a played clip lines up with
    // the live preview.
    setSquaredMasks(mActivity, mSurfaceView);

    mVideoView = ((VideoView)findViewById(R.id.video_view));
    setSquaredMasks(mActivity, mVideoView);    

    mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
    mProgressBar.setMax(PROGRESSBAR_MAX_VALUE);
        
    mStartBtn = (Button) findViewById(R.id.button_capture);
    mPickBtn =(ImageView)findViewById(R.id.btn_pick_from_gallery);
    mVideoThumbnail =(ImageView)findViewById(R.id.video_thumbnail);  
    mThumbs = (LinearLayout)findViewById(R.id.thumbs);
    mCancel = (ImageView)findViewById(R.id.btn_cancel);
    mAcceptBtn = (ImageView) findViewById(R.id.accept);
    RelativeLayout accept_parent = (RelativeLayout) findViewById(R.id.btn_accept_parent);
    RelativeLayout cancel_parent = (RelativeLayout) findViewById(R.id.btn_cancel_parent);
     
    // Enlarges the tap area of the small cancel and accept icons inside their parent layouts.
    Util.expandTouchArea(cancel_parent, mCancel, 50);

    Util.expandTouchArea(accept_parent, mAcceptBtn, 50);
    
    mRecordingInProgress = false;
    // Must be set before the CountDownTimer below is built, since the timer takes its length from
    // it.
    maxVideoDuration = MAX_VIDEO_DURATION_IN_MILLIS;
    
    mFacingBtn = (Button) findViewById(R.id.btn_set_facing);
    mCancel.setOnClickListener(this);
    mAcceptBtn.setOnClickListener(this);
    mPickBtn.setOnClickListener(this);
    showPickFromGalleryButton();
    
    // populate recent thumbnail
    new GalleryThumbnailTask(mContext, mVideoThumbnail).execute();
    
    // Labels for OtherOptionsAdapter.
    mOptions = mActivity.getResources().getStringArray(R.array.other_recording_options);
       
    // Ticks every 50 ms for maxVideoDuration; the same timer is restarted on every recording
    // start.
    mCountDownTimer = new CountDownTimer(maxVideoDuration, 50) {
      
      public void onTick(long millisUntilFinish) {
        final Message msg = new Message();
        msg.what = TIMER_HANDLER_TICK;
        msg.arg1 = (int)millisUntilFinish;
        mTimerHandler.sendMessage(msg);
      }
      
      public void onFinish() {
        final Message msg = new Message();
        msg.what = TIMER_HANDLER_FINISH;
        mTimerHandler.sendMessage(msg);
      }
    };
       
    // Decides start or stop from the event time against mClickedTimestamp; events inside the 1000
    // ms window are not consumed.
    mStartBtn.setOnTouchListener(new View.OnTouchListener() {
    @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        boolean letsStartRecording = false;
        boolean letsStopRecording = false;
        // Event time is in the same uptime milliseconds as mClickedTimestamp, which is 0 at first,
        // so the first touch always passes the gate.
        long clickedTimestamp =  event.getEventTime();
        
        // Example: start at 5000; a press at 5800 is ignored, a press at 7000 stops.
        if ((clickedTimestamp - mClickedTimestamp) > NO_CLICK_TIME) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            if (mRecordingInProgress == true)
              letsStopRecording = true;
            else
              letsStartRecording = true;
            break;
          case MotionEvent.ACTION_UP:
            // A press always toggles, but a release only stops after a hold long enough to count
            // as press-and-hold.
            if ((mRecordingInProgress == true) && ((clickedTimestamp - mClickedTimestamp) > I_AM_VINE_TIME))
              letsStopRecording = true;
            break;
          }
        }
               
        if (letsStartRecording == true) {
          consumed = true;
          EventTracker.addEvent("Camera Start Clicked");
          Crashlytics.log("Timestamps " + clickedTimestamp + " - " + mClickedTimestamp);
          // The timer starts even if startRecording fails; its first tick then sees no recording
          // and cancels it.
          startRecording();
          // Stamped after starting so the matching release of a quick tap falls inside the ignore
          // window.
          mClickedTimestamp = clickedTimestamp;
          mCountDownTimer.start(); // will trigger onFinish when time elapsed
        } else
          if (letsStopRecording == true) {
            consumed = true;
            EventTracker.addEvent("Camera Stop Clicked");
            Crashlytics.log("Timestamps " + clickedTimestamp + " - " + mClickedTimestamp);
            mClickedTimestamp = clickedTimestamp;
            // Cancelled before stopping so no finish message can stop the recorder a second time.
            mCountDownTimer.cancel();
            // A too-short recording makes stopRecording return false, and nothing is added.
            if (stopRecording(true, true) == true)
              returnRecordedFile();        
          }
        return consumed;
      }
    });
        
    // From here the surface callbacks open, preview and release the camera.
    mSurfaceHolder = mSurfaceView.getHolder();
    mSurfaceHolder.addCallback(this);
  }

  /**
   * Menu for the clip at mClipIndex: play, trim (staging builds only), remove, or cancel.
   */
  private MenuDialog buildCurrentClipPopup() {

    MenuDialog.Builder builder = new MenuDialog.Builder(mContext);
    builder.addItem(new MenuDialog.Item(getString(R.string.play), 1, new View.OnClickListener() {
      public void onClick(View v) {
        playCurrentClip();
      }
    }));
    
    if (Util.isStaging(mContext)) {
      builder.addItem(new MenuDialog.Item(getString(R.string.trim), 1, new View.OnClickListener() {  
        public void onClick(View v) {
          trimCurrentClip();
        }
      }));
    }

    builder.addItem(new MenuDialog.Item(getString(R.string.remove), 2, new View.OnClickListener() {  
      public void onClick(View v) {
        buildRemoveCurrentClipDialog().show(getFragmentManager(), "menu_dialog");            
      }
    }));
        
    builder.addItem(new MenuDialog.Item(getString(R.string.cancel), 0, null));  
    return builder.build();
  }


  /**
   * Wraps the current clip in a single VideoClip marked for trimming, with duration -1, and sends
   * it as JSON; the result returns under CODE_VIDEO_REC and goes to updateThumbView.
   */
  protected void trimCurrentClip() {
 
    VideoGridFragment.VideoClip videoClip = new VideoGridFragment.VideoClip();
    videoClip.mPath = mClipPaths.get(mClipIndex);
    videoClip.mDuration = -1;
    videoClip.mToBeTrimmed = true;
    VideoGridFragment.VideoClip[] videoClips = new VideoGridFragment.VideoClip[1];
    videoClips[0] = videoClip;
   
    Intent intent = new Intent(getApplicationContext(), VideoTrimActivity.class);
    intent.putExtra("video_clips", Util.gson.toJson(videoClips));
    intent.putExtra("calling_activity", VideoRecordActivity.class.getSimpleName());
    startActivityForResult(intent, CODE_VIDEO_REC);
  }


  /**
   * Only the path changes; source and orientation at the same index stay as they were. The tag
   * must be updated too, or later clicks on this thumbnail would not find the clip.
   */
  protected void updateThumbView(String newPath) {
    mClipPaths.set(mClipIndex, newPath);
    mCurrentThumbView.setTag(R.string.tag_options , newPath);
  }


  /**
   * Plays the clip at mClipIndex over the preview area. Hiding the SurfaceView destroys its
   * surface, so surfaceDestroyed releases the camera; showing it again on completion brings
   * surfaceCreated and surfaceChanged back to reopen it.
   */
  protected void playCurrentClip() {
 
    String currentClipPath = mClipPaths.get(mClipIndex);
    mSurfaceView.setVisibility(View.GONE);
    mVideoView.setVisibility(View.VISIBLE);
    
    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {      
      @Override
      public void onPrepared(MediaPlayer mp) {
        // do nothing
      }
    });
    
    mVideoView.setOnErrorListener( new MediaPlayer.OnErrorListener() {

      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error to the player's default handling.
        return false;
      }      
    });
    
    mVideoView.setVideoPath(currentClipPath);
    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {            
      public void onCompletion(MediaPlayer mp) {
        mVideoView.setVisibility(View.GONE);
        mSurfaceView.setVisibility(View.VISIBLE);        
      }
    });
    
    mVideoView.start();
  }

  private void showPickFromGalleryButton() {
    mPickBtn.setVisibility(View.VISIBLE);
    mVideoThumbnail.setVisibility(View.VISIBLE);
  }

  private void hidePickFromGalleryButton() {
    mPickBtn.setVisibility(View.INVISIBLE);
    mVideoThumbnail.setVisibility(View.INVISIBLE);
  }

  /**
   * Yes/no dialog that drops the clip at mClipIndex from all three lists and detaches its
   * thumbnail.
   */
  private MenuDialog buildRemoveCurrentClipDialog() {
    
    return MenuDialog.Builder.newYesNoAlertDialog(mContext, R.string.remove_clip,
        R.string.do_you_want_to_remove_this_clip, R.string.remove, new View.OnClickListener() {      
           public void onClick(View v) {
             
             // The bounds check keeps a stale index from throwing; the thumbnail view is still
             // removed either way.
             if ((mClipPaths.size() != 0) && (mClipIndex < mClipPaths.size())) {
               
               // remove clip paths
               mClipPaths.remove(mClipIndex);
               mClipSources.remove(mClipIndex);
               mClipOrientations.remove(mClipIndex);
             }
             
             mCurrentThumbView.setVisibility(View.GONE);
             // The parent may already be null if the view was detached earlier.
             ViewGroup papa = ((ViewGroup) mCurrentThumbView.getParent());
             if (papa != null)
               ((ViewGroup) mCurrentThumbView.getParent()).removeView(mCurrentThumbView);
             
             // With no clips left, accepting makes no sense, so the gallery entry is offered
             // again.
             if (mClipPaths.size() == 0) {
               mAcceptBtn.setVisibility(View.GONE);
               showPickFromGalleryButton();
             }
          }

        }, R.string.cancel) ;
  }
  

  
  /**
   * 
   * @param activity
   * @param v
   * @return the beforeSquaredHeight
   */
  public static int setSquaredMasks(Activity activity, View v) {

    // Makes the squared area as tall as sizes[0] and offsets the given view so its middle part
    // shows through. Example: sizes {1080, 1920} and a top bar of 120 give topMargin (1920 - 1080)
    // / 3 - 120 = 160; the view is moved up 160 and made 1920 tall.
    LinearLayout mSquared = (LinearLayout)activity.findViewById(R.id.squared);
    LinearLayout mBeforeSquared = (LinearLayout)activity.findViewById(R.id.before_squared);
    RelativeLayout mTopGrayBar = (RelativeLayout)activity.findViewById(R.id.top_gray_bar);
    int [] sizes = Util.getScreenSize(activity);    
    
    ViewGroup.LayoutParams params = mSquared.getLayoutParams();
    params.height= sizes[0]; 
    mSquared.setLayoutParams(params);
    
    int beforeSquaredHeight = mTopGrayBar.getLayoutParams().height;    
    int topMargin = (sizes[1] - sizes[0]) / 3 - beforeSquaredHeight;
    
    params = mBeforeSquared.getLayoutParams();
    params.height = beforeSquaredHeight;
    mBeforeSquared.setLayoutParams(params);    
    
    // Only views inside a FrameLayout are shifted; others keep their layout and only the masks
    // change.
    if (v.getLayoutParams() instanceof FrameLayout.LayoutParams)
    {
      FrameLayout.LayoutParams paramx = (FrameLayout.LayoutParams) v.getLayoutParams();
      paramx.setMargins(0, -topMargin, 0, 0);
      paramx.height = sizes[1];
      v.setLayoutParams(paramx);
    }
    return beforeSquaredHeight;
  }
  
  /**
   * Adds an invisible thumbnail plus a spacer to the strip and returns the thumbnail's screen x,
   * which is read right after addView, before a layout pass has placed it.
   */
  private int addThumbView(Bitmap bm, final String uristr) {
    if (imageSize == -1)
      imageSize = Util.dipToPixel(mContext, THUMB_SIZE);
    
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
    ImageView thumb = new ImageView(mContext);
    int oneDip = Util.dipToPixel(mContext, 1);
    thumb.setPadding(oneDip, oneDip, oneDip, oneDip);
    thumb.setBackgroundColor(Util.getColor(mContext, R.color.gray));
    // Kept invisible until the fly-in animation in LoadPreviewTask ends and reveals every child of
    // the strip.
    thumb.setVisibility(View.INVISIBLE);
    thumb.setLayoutParams(params);
    if (bm != null)
      Util.setSquaredImageView(mContext, thumb, bm);
    
    // The path tag is how a click finds its clip, since views and list indices can shift after
    // removals.
    thumb.setTag(R.string.tag_options, uristr);
      
    thumb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // find its index in mClipPaths
        String curi = v.getTag(R.string.tag_options).toString();
        int i = 0;
        // The first matching path wins, so duplicate paths map to the first; with no match
        // mClipIndex keeps its old value.
        for (i = 0; i < mClipPaths.size(); i++) {
          
          if (mClipPaths.get(i).toString().equals(curi)) {
            mClipIndex = i;
            break;
          }
        }
        mCurrentThumbView = (ImageView) v;
        buildCurrentClipPopup().show(getFragmentManager(), "menu_dialog");
      }
      
    });
    
    mThumbs.addView(thumb, params);
    FrameLayout.LayoutParams sparams = new FrameLayout.LayoutParams(
        Util.dipToPixel(mContext, THUMB_RIGHT_MARGIN), imageSize);
    ImageView separator = new ImageView(mContext);
    separator.setLayoutParams(sparams);
    mThumbs.addView(separator, sparams);
    int[] location = new int[2];
    thumb.getLocationOnScreen(location);
    if (heightPositionOfThumbs == -1)
      heightPositionOfThumbs = location[1];
    
    return location[0];
  }
  
  /**
   * Returns RESULT_OK either way; with no clips the intent carries no extras.
   */
  private void returnToMainActivity() {
    // start new activity back with the selections
    Intent resultIntent = new Intent();
    
    Util.log(mClipPaths, "mClipPaths");

    int len = mClipPaths.size();
    if (len > 0) {
      
      resultIntent.putExtra("clip_paths", mClipPaths.toArray(new String[len]));
      int [] clipSources = new int[len];
      int [] clipOrientations = new int[len];
      
      // Relies on the three lists having equal length; the path array above was sized from
      // mClipPaths.
      for (int i=0; i<mClipSources.size(); i++) {
        clipSources[i] = mClipSources.get(i).intValue();
        clipOrientations[i] = mClipOrientations.get(i).intValue();
      }
     
      resultIntent.putExtra("clip_sources", clipSources);
      resultIntent.putExtra("clip_orientations", clipOrientations);
    }
    setResult(Activity.RESULT_OK, resultIntent);
    finish();
  }

  /**
   * Index passed to Camera.open and CamcorderProfile; cycled by the facing button.
   */
  private int currentCameraId = 0;
  /**
   * Camcorder quality chosen for the current camera; -1 until
   * setupCameraAndSelectBestProfileForCurrentCamera finds one.
   */
  private int bestProfile = -1;
  /**
   * Read once when the activity object is built; the facing button is shown only when this is
   * exactly 2.
   */
  private int totCameras = Camera.getNumberOfCameras();
  /**
   * Tracks whether preview runs so stopPreview is called only on a previewing camera.
   */
  private boolean mCameraIsInPreview = false;

  @Override
  public void onClick(View v) {
    
    switch (v.getId()) {
    
      // Switching is refused while recording. The current camera is released before the next is
      // opened, since a camera can be opened by only one client at a time.
      case R.id.btn_set_facing:
        if ((mRecordingInProgress == false) && (mCamera != null)) {
          
          if (mCameraIsInPreview == true) {
            mCameraIsInPreview = false;
            mCamera.stopPreview();
          }
          
          mCamera.release();
          // Cycles through the ids and wraps to 0, e.g. 0, 1, 0 with two cameras.
          currentCameraId++;
          if (currentCameraId >= Camera.getNumberOfCameras())
            currentCameraId = 0;
          
          try {
            mCamera = openCamera(currentCameraId);
          } catch (RuntimeException e) {
            EventTracker.addEvent("Error SwitchCamera RuntimeException");
            mCamera = null;
            Util.toast(this, Util.getStringFromRId(mContext, R.string.camera_is_not_available));
            finish();
            return;
          }
          
          try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
          } catch (IOException e) {
            Crashlytics.logException(e);
          }
          
          // Preview may not be running on a freshly opened camera, so a failure here is ignored.
          try { mCamera.stopPreview(); } catch (Exception ex) { }
          // The profile is picked again for the new id before setBestPreviewSize, which reads it.
          if (setupCameraAndSelectBestProfileForCurrentCamera() == true) {
            setBestPreviewSize(mCamera, mSurfaceView.getWidth(), mSurfaceView.getHeight());
            mCameraIsInPreview = true;
            mCamera.startPreview();
            EventTracker.addEvent("Camera Switch Clicked");
          }
        }
        break;
      
      case R.id.btn_pick_from_gallery:
      { 
        // Disabled until onActivityResult re-enables it, so the gallery screen is not launched
        // twice.
        mVideoThumbnail.setEnabled(false);
     
        // start new activity for selection
        Intent intent = new Intent(getApplicationContext(), VideoGridActivity.class);
        startActivityForResult(intent, CODE_VIDEO_GRID);     
        EventTracker.addEvent("Camera Gallery Clicked");       
      }
      break;
      
      case R.id.btn_cancel:
        EventTracker.addEvent("Camera Cancel Clicked");
        cancelWithConfirmation();
        break;
        
      case R.id.accept:
        returnToMainActivity();
        EventTracker.addEvent("Camera Accept Clicked");
        break;
      default:
        break;
    } 
  }
  
  /**
   * Confirmation that discards any ongoing recording without restarting preview, then finishes.
   */
  private MenuDialog buildCancelWithoutConfirmationDialog() {
    return MenuDialog.Builder.newYesNoAlertDialog(mContext, R.string.recording_video, R.string.discard_unsaved_and_exit, 0, new View.OnClickListener() {  
        @Override
        public void onClick(View v) {

          if (mRecordingInProgress == true)
            stopRecording(false, false);
         
          finish();            
          EventTracker.addEvent("Camera cancel confirmed");
        }

    }, 0);
  }
  
  /**
   * Finishes straight away when there is nothing to lose; a recording with no earlier clips is
   * discarded and the activity finishes without asking; otherwise the user must confirm.
   */
  private void cancelWithConfirmation() {
    
    if ((mRecordingInProgress == false) && (mClipPaths.size() == 0)) {
      finish();
    } else {
      // check if some video was recorded, if so then ask for confirmation
      if (mRecordingInProgress == true) {
        // Passing false deletes the file, so the interrupted clip is never added.
        stopRecording(false, false);
        if (mClipPaths.size() == 0) {
          finish();         
          EventTracker.addEvent("Camera cancel confirmed during recording");
          return;
        }
      }         
      buildCancelWithoutConfirmationDialog().show(getFragmentManager(), "menu_dialog");     
    } 
  }
  
  //////////////////////////
  //// Life Cycle methods //
  //////////////////////////
  
  @Override
  public void onBackPressed() {
    // Back follows the same path as the cancel button so clips are not lost without confirmation.
    EventTracker.addEvent("Camera Back Clicked");
    cancelWithConfirmation();
  }

  @Override
  protected void onDestroy() {
    Crashlytics.log("Activity onDestroy " + getClass().getName());
    super.onDestroy();   
  }
 
  
  //////////////////////////
  //// Util Methods ////////
  //////////////////////////

  private void returnRecordedFile() {
    
    if ((mRecordedFile != null) && (mRecordedFile.exists() == true)) {
      String clipPath = mRecordedFile.getAbsolutePath();
      mClipPaths.add(clipPath);
      mClipSources.add(Integer.valueOf(4));
      mClipOrientations.add(mCurrentRecordOrientation);
      new LoadPreviewTask().execute(clipPath);
      MediaScannerConnection.scanFile(getApplicationContext(), new String[] { clipPath }, null, null);
    }
  }
  
  /**
   * The w and h arguments are replaced by the profile's frame size, so preview matches the
   * recorded frame. Example: profile 1280x720 (ratio 1.778); 640x480 (1.333) is skipped, 1920x1080
   * differs in height by 360, 1280x720 by 0 and wins.
   */
  private void setBestPreviewSize(Camera camera, int w, int h) {
    Camera.Parameters p = null;
    try {
      // If parameters cannot be read the preview size is left unchanged.
      p = camera.getParameters();
    } catch (RuntimeException e) {
      Crashlytics.logException(e);
    }
    if (p != null) {

      CamcorderProfile camcorderProfile = CamcorderProfile.get(currentCameraId, bestProfile);
      w = camcorderProfile.videoFrameWidth;
      h = camcorderProfile.videoFrameHeight;

      List<Camera.Size> sizes = p.getSupportedPreviewSizes();
      Camera.Size optimalSize = null;

      final double ASPECT_TOLERANCE = 0.05;
      double targetRatio = (double) w / h;

      double minDiff = Double.MAX_VALUE;

      int targetHeight = h;

      // Try to find an size match aspect ratio and size
      for (Camera.Size size : sizes) {
        double ratio = (double) size.width / size.height;
        if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
          continue;
        if (Math.abs(size.height - targetHeight) < minDiff) {
          optimalSize = size;
          minDiff = Math.abs(size.height - targetHeight);
        }
      }

      // When no size is within 0.05 of the ratio, the camera keeps its current preview size.
      if (optimalSize != null) {
        p.setPreviewSize(optimalSize.width, optimalSize.height);
        camera.setParameters(p);
      }
    }
  }

  //////////////////////////
  //// SurfaceHolder.Callback Methods ////////
  //////////////////////////
  
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Each surface change replaces the recorder and restarts preview with the current display
    // orientation; nothing happens without an open camera.
    if (mCamera != null) {

      if (mMediaRecorder == null)
        mMediaRecorder = new MediaRecorder();
      else {
        mMediaRecorder.release();
        mMediaRecorder = new MediaRecorder();
      }

      try {
        mCameraIsInPreview = false;
        // Preview is stopped first because preview size and display must not change while it runs;
        // failure is ignored when it was not running.
        mCamera.stopPreview();
      } catch (Exception ex) {
      }

      try {
        Util.log("surfaceChanged");
        mCamera.setPreviewDisplay(holder);
        mCamera.setDisplayOrientation(getDisplayOrientation());
        setBestPreviewSize(mCamera, width, height);
        mCameraIsInPreview = true;
        mCamera.startPreview();
      } catch (Exception e) {
        Util.log("surfaceChanged failed...");
        Crashlytics.logException(e);
      }
    }
  }
  
  /**
   * The flag read here comes from the camera last passed through getDisplayOrientation, which both
   * callers run after opening.
   */
  @TargetApi(17)
  private Camera openCamera(int i_currentcamera){
    Camera camera = Camera.open(i_currentcamera);
    if ( mSupportShutterSound == true){
      camera.enableShutterSound(false);
    }
    return camera;
  }
  
  /**
   * Opens the camera only if the device reports one; any failure leaves mCamera null, shows a
   * toast and finishes.
   */
  public void surfaceCreated(SurfaceHolder holder) {
    if (getApplicationContext().getPackageManager().hasSystemFeature(
        PackageManager.FEATURE_CAMERA) && (Camera.getNumberOfCameras() > 0)) {
      
      try {
        mCamera = openCamera(currentCameraId);
      } catch (RuntimeException e) {
        EventTracker.addEvent("Error Camera RuntimeException");
      }
    }
    
    if (mCamera == null) {
      Util.toast(this,  Util.getStringFromRId(mContext, R.string.camera_is_not_available));
      finish();
    } else {
      if (setupCameraAndSelectBestProfileForCurrentCamera() == true) {
        
        boolean enableFeature = true;
        // The facing button appears only with exactly two cameras and a usable profile.
        if (totCameras == 2 && enableFeature) {
          mFacingBtn.setVisibility(View.VISIBLE);
          mFacingBtn.setOnClickListener(this);
        }
      }
    }
  }

  /**
   * Frees everything whenever the surface goes away, including during playback; an active
   * recording is discarded first.
   */
  public void surfaceDestroyed(SurfaceHolder holder) {
    if (mRecordingInProgress) {
      stopRecording(false, false);
    }

    if (mMediaRecorder != null) {
      mMediaRecorder.release();
      mMediaRecorder = null;
    }

    if (mCamera != null) {
      if (mCameraIsInPreview == true) {
        mCameraIsInPreview = false;
        mCamera.stopPreview();
      }

      // The callback is cleared before release so no frame callback reaches a released camera.
      mCamera.setPreviewCallback(null);
      mCamera.release();
      mCamera = null;
    }
  }
  
  /**
   * Prefers 720p, then QUALITY_HIGH, then the first id from 0 to 99 with a profile. Finishes the
   * activity and returns false when bestProfile is still -1.
   */
  private boolean setupCameraAndSelectBestProfileForCurrentCamera() {
    boolean isCameraSetupOK = true;
    
    mCamera.setDisplayOrientation(getDisplayOrientation());
    
    if (CamcorderProfile.hasProfile(currentCameraId, CamcorderProfile.QUALITY_720P))
      bestProfile = CamcorderProfile.QUALITY_720P;
    else
      if (CamcorderProfile.hasProfile(currentCameraId, CamcorderProfile.QUALITY_HIGH)) 
        bestProfile = CamcorderProfile.QUALITY_HIGH;
      else {
        for(int i = 0; i < 100; i++) {
          if (CamcorderProfile.hasProfile(currentCameraId, i)) {
            bestProfile = i;
            break;
          }
        }
      }
  
    if (bestProfile == -1) {
      isCameraSetupOK = false;
      Util.toast(this, Util.getStringFromRId(mContext,  R.string.camera_not_supported));
      finish();
    } 
    return isCameraSetupOK;
  }
  
  /**
   * canDisableShutterSound exists only from API 17, so older devices always report false.
   */
  @TargetApi(17)
  private void checkShutterSoundSupport(Camera.CameraInfo info) {
    
    if (Build.VERSION.SDK_INT >= 17) {
      mSupportShutterSound = info.canDisableShutterSound;
    } else {
      mSupportShutterSound = false;
    }
  }
  //ROTATION methods
  public int getDisplayOrientation() {
    // Degrees for setDisplayOrientation. Example: back camera at 90 with rotation 0 gives (90 - 0
    // + 360) % 360 = 90; front camera at 270 gives (270 + 0) % 360 = 270, then (360 - 270) % 360 =
    // 90 after mirroring.
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(currentCameraId, info);
    // Also refreshes mSupportShutterSound for the current camera as a side effect.
    checkShutterSoundSupport(info);
    
    int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation) {

      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
      
      default: break;
    }

    int result = 0;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      result = (info.orientation + degrees) % 360;
      result = (360 - result) % 360;  // compensate the mirror
    } else {
      result = (info.orientation - degrees + 360) % 360;
    }
    return result;
  }
  
  /**
   * Orientation hint for the recorder. Front cameras swap 90 and 270 for landscape rotations and
   * use the back-camera formula, except on devices whose manufacturer and model match the listed
   * substrings, which use the mirrored formula. Example: front camera at 270 with rotation 90
   * gives degrees 270 and (270 - 270 + 360) % 360 = 0.
   */
  public int getRecordOrientation() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(currentCameraId, info);
    
    int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation) {

      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 90 : 270;
        break;
      
      default: break;
    }

    int result = 0;
    boolean htcFrontFacingCameraWasScrewedUp = false;
    if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) && (Build.MANUFACTURER.toLowerCase().contains("htc") == true)) {
      final String model = Build.MODEL.toLowerCase();
      if (model.contains("incredible") || model.contains("vivo") || model.contains("saga") || model.contains("desire")
          || model.contains("pyramid") || model.contains("sensation") || model.contains("evo") || model.contains("amaze")) {

        htcFrontFacingCameraWasScrewedUp = true;
      }
    }

    if (htcFrontFacingCameraWasScrewedUp) {
      result = (info.orientation + degrees) % 360;
      result = (360 - result) % 360;  // compensate the mirror
    } else {
      result = (info.orientation - degrees + 360) % 360;
    }
    return result;
  }

  /**
   * Call order matters: preview stopped, camera unlocked for the recorder, sources set before
   * setProfile, then output, preview surface, limits and orientation hint, then prepare and start.
   * Returns true only once the recorder has started.
   */
  private boolean startRecording() {
    boolean recording = false;
    
    if (mCamera != null) {
      muteAudio(true);
      hidePickFromGalleryButton();
      mAcceptBtn.setVisibility(View.INVISIBLE);
      mFacingBtn.setVisibility(View.INVISIBLE);
      mAllThumbs.setVisibility(View.INVISIBLE);
      mProgressBar.setVisibility(View.VISIBLE);
      mCameraIsInPreview = false;
      mCamera.stopPreview();
      
      try {
        // Unlock hands the camera to MediaRecorder; a failure is only logged and setCamera below
        // is still tried.
        mCamera.unlock();
      } catch (RuntimeException re) {
        Crashlytics.log("VideoRecordActivity startRecording unlock exception: " + re.getMessage());
      }
      
      try {
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile camcoderProfile = CamcorderProfile.get(currentCameraId, bestProfile);
        String outputFormat = Util.getOutputFormat(camcoderProfile.fileFormat);
       
        mMediaRecorder.setProfile(camcoderProfile);
        // The file name is the current time in milliseconds plus an extension derived from the
        // profile's file format.
        String lVideoFileFullPath = cVideoFile.getPath() + File.separator + String.valueOf(System.currentTimeMillis())+ "."+ outputFormat;
        mRecordedFile = new File (lVideoFileFullPath);
        mMediaRecorder.setOutputFile(mRecordedFile.getPath());
        mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
        mMediaRecorder.setMaxDuration(cMaxRecordDurationInMs);
        mMediaRecorder.setMaxFileSize(cMaxFileSizeInBytes);
        // Captured once per clip and stored when the clip is kept.
        mCurrentRecordOrientation = mOrientationDetector.getOrientation();
        Util.log(mCurrentRecordOrientation ,"mCurrentRecordOrientation");
       
        // the orientation hint cannot be changed during recording, e.g. when switching camera
        mMediaRecorder.setOrientationHint(getRecordOrientation());
        mMediaRecorder.prepare();
        mMediaRecorder.start();
        mRecordingInProgress = true;
        mStartBtn.setSelected(true);
        recording = true;
      } catch (IOException e) {
        Crashlytics.logException(e);
        // A recorder that failed mid-setup is replaced, so the next attempt starts from a fresh
        // object.
        mMediaRecorder.release();
        mMediaRecorder = new MediaRecorder();
        restoreAfterFailedStart();
        Util.toast(this, Util.getStringFromRId(mContext,  R.string.unable_to_start_recording));
      } catch (RuntimeException e) {
        Crashlytics.logException(e);
        mMediaRecorder.release();
        mMediaRecorder = new MediaRecorder();
        restoreAfterFailedStart();
        Util.toast(this, Util.getStringFromRId(mContext, R.string.unable_to_start_recording));
      }
    }
    return recording;
  }

  /**
   * Undoes the UI changes of startRecording and takes the camera back with reconnect, which is
   * needed after unlock, before restarting preview.
   */
  private void restoreAfterFailedStart() {
    muteAudio(false);
    if (mClipPaths.size() == 0)
      showPickFromGalleryButton();
    else
      mAcceptBtn.setVisibility(View.VISIBLE);
    if (totCameras == 2)
      mFacingBtn.setVisibility(View.VISIBLE);
    mAllThumbs.setVisibility(View.VISIBLE);
    mProgressBar.setVisibility(View.GONE);
    try {
      mCamera.reconnect();
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
    try {
      mCameraIsInPreview = true;
      mCamera.startPreview();
    } catch (RuntimeException re) {
      Crashlytics.logException(re);
    }
  }
  
  private void muteAudio(boolean val){
    // Used only when the shutter sound cannot be turned off at the camera; errors from the audio
    // service are ignored.
    if ( mSupportShutterSound == false ){
      try{
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM,val);
      } catch(Exception ex){
      }      
    }
  }

  /**
   * 
   * @return false if error occurred
   */
  private boolean stopRecording(boolean success, boolean startPreviewAgain) {
    boolean retOk = true;
   
    muteAudio(false);
    // Cleared first so pending timer ticks cancel the timer instead of updating progress.
    mRecordingInProgress = false;
    mFacingBtn.setVisibility(View.VISIBLE);
    mAcceptBtn.setVisibility(View.VISIBLE);
    mAllThumbs.setVisibility(View.VISIBLE);
    mProgressBar.setVisibility(View.GONE);
    
    try {
      mMediaRecorder.stop();
      if (success == false) {
        // means do not keep, just discard
        if ((mRecordedFile != null) && (mRecordedFile.exists() == true))
          mRecordedFile.delete();
      }
    } catch (RuntimeException e) {
      Util.toast(this, R.string.too_short);
      retOk = false;
      
      if ((mRecordedFile != null) && (mRecordedFile.exists() == true)) {
        mRecordedFile.delete();
        mProgressBar.setProgress(0);
      }
    }
    
    // The recorder is always replaced, because a stopped or failed recorder cannot be started
    // again.
    mMediaRecorder.reset();
    mMediaRecorder.release();
    mMediaRecorder = new MediaRecorder();

    try {
      // Reconnect locks the camera back to this process after the recorder used it.
      mCamera.reconnect();
    } catch (IOException e) {
      Crashlytics.logException(e);
    }
    
    try { 
      mCamera.stopPreview(); 
    } catch (Exception ex) { 
      Crashlytics.log("stopRecording stopPreview failed: " + ex.getMessage());
    }
    
    // The capture button is deselected only when preview restarts.
    if (startPreviewAgain == true) {
      try {
        mCameraIsInPreview = true;
        mCamera.startPreview();
        mStartBtn.setSelected(false);
      } catch (RuntimeException re) {
        Crashlytics.logException(re);  
        Crashlytics.log("stopRecording startPreview failed: " + re.getMessage());
      } 
    }
    
    return retOk;
  }

  /**
   * Handles gallery, trim-from-gallery and trim-from-clip results. Any exception, such as null
   * data when the user backed out, keeps the user here; otherwise the activity returns to its
   * caller unless the code below says not to.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    Crashlytics.log("Activity onActivityResult " + getClass().getName() + " RQC:" + requestCode + " RSC:" + resultCode);
    Util.log("onActivityResult " + requestCode);
    super.onActivityResult(requestCode, resultCode, data);

    // Re-enables the thumbnail disabled when the gallery was opened.
    mVideoThumbnail.setEnabled(true);
    
    boolean returnResult = true;
    switch (requestCode) {
      case CODE_VIDEO_GRID:
      case CODE_VIDEO_REC:
       
        try {
          // get the selected image paths, continue regardless
          int action = data.getIntExtra("action", 0);
          // Action 1 carries selected paths; action 2 carries clips to trim; any other action on
          // non-null data returns the current clips.
          if (action == 1) {
            
            String[] selectedVideos = data.getStringArrayExtra("selected_videos");
            
            // check if it is the trim. If so then simply update the thumbview
            if (requestCode == CODE_VIDEO_REC) {

              // An empty array throws and lands in the catch, so the user stays. The break leaves
              // the whole switch, skipping returnToMainActivity.
              updateThumbView(selectedVideos[0]);
              break;
              
            } else {
              
              for (int i = 0; i < selectedVideos.length; i++) {
                String clipPath = selectedVideos[i];
                mClipPaths.add(clipPath);
                // Picked clips get source 6 or 5 and orientation -1; with returnResult still true
                // the activity then returns them at once.
                mClipSources.add(clipPath.contains("/cache/")?Integer.valueOf(6) : Integer.valueOf(5));
                mClipOrientations.add(-1);
                
                // generate here the image thumb for the selections
                if (returnResult == false) {
                  new LoadPreviewTask().execute(clipPath);
                }
              }           
            }
            
          } else if (action == 2) {     
                // Forwards the clips to the trim screen under CODE_VIDEO_GRID, so its result comes
                // back through this branch as action 1.
                returnResult = false;
                String clipsGson = data.getStringExtra("video_clips");
                ArrayList<VideoGridFragment.VideoClip> videoClips = Util.gson.fromJson(clipsGson, new TypeToken<ArrayList<VideoGridFragment.VideoClip>>(){}.getType());
                Intent intent = new Intent(mContext.getApplicationContext(), VideoTrimActivity.class);
                intent.putExtra("video_clips", Util.gson.toJson(videoClips));
                intent.putExtra("calling_activity", VideoRecordActivity.class.getSimpleName());
                startActivityForResult(intent, CODE_VIDEO_GRID);
          } 
        } catch (Exception ex) { 
          returnResult = false;
          Util.log("There are not results. It is coming back to record activity");
        } 
        
        if (returnResult == true) {
          returnToMainActivity();
        }
        break;
    }
  }

  /**
   * Builds a micro thumbnail off the main thread, then adds it to the strip and flies a full-width
   * copy down into its slot.
   */
  private class LoadPreviewTask extends AsyncTask<String, Void, Bitmap> {

    private String mClipPath = null;

    @Override
    protected Bitmap doInBackground(String... clipPaths) {

      Bitmap bm = null;
      if (clipPaths.length > 0) {
        // load video thumb here
        mClipPath = clipPaths[0];
        bm = ThumbnailUtils.createVideoThumbnail(mClipPath, MediaStore.Video.Thumbnails.MICRO_KIND);
      }
      return bm;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);

      // Without a bitmap the clip stays in the lists but gets no thumbnail.
      if (bitmap != null) {
        if (mClipPath != null) {
          int leftPosition = addThumbView(bitmap, mClipPath);
          // Target x for the fly-in. Example: x 20, imageSize 120 and 3 clips give (20 + 20 + 120)
          // * 2 = 320.
          leftPosition = (leftPosition + leftPosition + imageSize) * (mClipPaths.size() - 1);
          final ImageView animatedImage = new ImageView(mContext);
          int[] sizes = Util.getScreenSize(mContext);
          RelativeLayout mTopGrayBar = (RelativeLayout) findViewById(R.id.top_gray_bar);
          // Same top offset as in setSquaredMasks, so the flying image starts exactly over the
          // preview square.
          int topMargin = (sizes[1] - sizes[0]) / 3 - mTopGrayBar.getLayoutParams().height;
          FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizes[0], sizes[0]);
          params.topMargin = topMargin;
          animatedImage.setLayoutParams(params);
          mBigFrame.addView(animatedImage, params);
          Util.setSquaredImageView(mContext, animatedImage, bitmap, 1);
          animatedImage.bringToFront();
          // Shrinks the square image to thumbnail size, e.g. 120 / 1080 of its width and height.
          Animation anim = new ScaleAnimation(1f, (imageSize) * 1f / animatedImage.getLayoutParams().width, 1f,
              (imageSize) * 1f / animatedImage.getLayoutParams().height);
          anim.setDuration(400);

          if (leftPosition < 0) {
            leftPosition = -1 * leftPosition;
          }

          // Moves the image from its start to the thumbnail row, using the cached first-thumbnail
          // height.
          Animation anim2 = new TranslateAnimation(0, (leftPosition - animatedImage.getLeft()), 0,
              (heightPositionOfThumbs - animatedImage.getTop() - topMargin - imageSize));
          anim2.setDuration(800);
          AnimationSet animSet = new AnimationSet(true);
          animSet.setFillEnabled(true);
          animSet.addAnimation(anim);
          animSet.addAnimation(anim2);
          animatedImage.startAnimation(animSet);
          animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              animatedImage.setVisibility(View.GONE);

              // Reveals every strip child, including the new thumbnail that was added invisible.
              for (int i = 0; i < mThumbs.getChildCount(); i++) {
                mThumbs.getChildAt(i).setVisibility(View.VISIBLE);
              }
            }
          });
          mAcceptBtn.setVisibility(View.VISIBLE);
        }       
      }
      
      // Unless a new recording has started meanwhile, resets the progress bar and the tap
      // timestamp, so the next tap is not blocked by the 1000 ms check.
      if (mRecordingInProgress == false) {
        mProgressBar.setProgress(0);
        mClickedTimestamp = 0;

        // The recorder is replaced again here, after the clip has been handled.
        if (mMediaRecorder != null) {
          mMediaRecorder.release();
          mMediaRecorder = new MediaRecorder();
        }
      }
    }
  }

  // populate the view with the most recent pic
  private static class GalleryThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Weak references let the activity and view be collected if they go away before the task
     * finishes.
     */
    private final WeakReference<Context> mContextReference;
    private final WeakReference<ImageView> mImageViewReference;
    
    public GalleryThumbnailTask(Context context, ImageView imageView) {
      mContextReference = new WeakReference<Context>(context);
      mImageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
      Context context = mContextReference.get();
      Bitmap bm = null;
      if (context != null) {
        bm = Util.getLastThumbnail(context); 
      }
      return bm;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      Context context = mContextReference.get();
      ImageView imageView = mImageViewReference.get();
      // The bitmap may be null when no recent media exists; it is passed on as is.
      if ((context != null) && (imageView != null)) {
        Util.setSquaredImageView(context, imageView, bitmap);
      }
    }
  }

  /**
   * Spinner adapter for the mOptions labels; it reads mOptions, mActivity and mContext from the
   * enclosing activity.
   */
  public class OtherOptionsAdapter extends ArrayAdapter<String> {
    public OtherOptionsAdapter(Context context, int textViewResourceId, String[] objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return (View) getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
      // A new row is inflated for each call; convertView is not reused.
      View row = mActivity.getLayoutInflater().inflate(R.layout.row_other_options_adapter, parent, false);
      TextView label = (TextView) row.findViewById(R.id.command);
      label.setText(mOptions[position]);

      // Positions 0 to 2 get blue, red and dark gray buttons with white text; later positions keep
      // the layout's default look.
      switch (position) {
        case 0:
          label.setBackgroundResource(R.drawable.bt_blue);
          label.setTextColor(Util.getColor(mContext, R.color.white));
          break;

        case 1:
          label.setBackgroundResource(R.drawable.bt_red);
          label.setTextColor(Util.getColor(mContext, R.color.white));
          break;

        case 2:
          label.setBackgroundResource(R.drawable.bt_dark_gray);
          label.setTextColor(Util.getColor(mContext, R.color.white));
          break;
      }
      
      return row;
    }
  }  
}
