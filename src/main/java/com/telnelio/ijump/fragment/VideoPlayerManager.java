/*
 * Plays one feed card's video inline in a VideoView and keeps the card's thumbnail strip in step
 * with playback. The constructor finds the card's widgets under the grandparent of the given view.
 * It resets whatever manager the static previousPlayer holds and then takes that slot, so only one
 * card plays at a time. start_video wires swipe, prepare, error and completion listeners, and
 * video_is_playing then starts playback and posts mProgressRunnable, which reposts itself while
 * keepChecking is true. reset returns the card to its preview state unless doNotReset was set, in
 * which case that call only clears the flag.
 */
package com.telnelio.ijump.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.util.Strings;
import com.google.gson.Gson;
import com.telnelio.ijump.EventTracker;
import com.telnelio.ijump.R;
import com.telnelio.ijump.SwipeTouchListener;
import com.telnelio.ijump.UserDetailActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.adapter.FeedAdapter;
import com.telnelio.ijump.model.VideoClips;
import com.telnelio.ijump.service.ViewCounterService;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.LogCat;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

public class VideoPlayerManager {

	/**
	 * Delay in milliseconds before the first progress check only; after that the runnable reposts
	 * itself every 50 ms.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL = 100;

	private static final int HIDE_TIME = 5000;
	private static final int HIDE_TIME_DELTA = 100;
	/**
	 * Stall count limit: the event fires once the counter exceeds this, which takes nine unchanged
	 * readings, about 450 ms at the 50 ms repost rate.
	 */
	private static final int STALLED_THRESHOLD = 8;
	/**
	 * Whether the editors-pick label was visible when playback started, so reset can show it
	 * again.
	 */
	boolean editorsPickWas;
	private boolean editVisibility;
	private ImageView imageView;
	private TextView editorsPick;
	private RelativeLayout parent;
	private RelativeLayout grandParent;
	private boolean controls_shown = false;
	private long mTrackingInitialPlayTime;
	private long mTrackingPlayClickTime;
	/**
	 * Set once playback passes 10 seconds, so this manager starts the view counter service at most
	 * once.
	 */
	private boolean mViewCountTriggered = false;

	/**
	 * Manager most recently constructed; a new one resets it before taking its place.
	 */
	public static VideoPlayerManager previousPlayer;
	/**
	 * When true, the next reset call changes no views and only sets this back to false.
	 */
	public boolean doNotReset = false;

	private boolean mTrackingStallTracked = false;
	private int mTrackingStalledConsecutiveCounter = 0;
	/**
	 * Last nonzero position in ms seen by the progress runnable; 0 means none yet, so no stall is
	 * counted before playback begins.
	 */
	private int mTrackingLastCurrentTime = 0;

	private Context mContext;
	private String mPlay_url;
	private String mHkey;
	private Gson gson = new Gson();
	/**
	 * Pixels added to each thumbnail's width when working out how far to scroll the strip.
	 */
	private int marginRight = 2;
	/**
	 * While true, the progress runnable does not auto-scroll the strip; a thumbnail click sets it
	 * back to false.
	 */
	private boolean userScrollDetected = false;

	private VideoCardManager.ViewHolder holder;
	private HorizontalScrollView mThumb_row_scrollview;
	private LinearLayout mThumb_row_List;
	private static ImageLoader imageloader = ImageLoader.getInstance();

	private ImageView playButton;
	private ImageView hiddenPlayButton;
	private ImageView resumeButton;
	private ImageView spinner;
	private ImageView nextSign;
	private ImageView previousSign;

	FeedAdapter callback;
	private int imageWidthAndHeight;
	VideoView videoView;
	private boolean mAutoplayEnabled;
	private Datastore mDatastore;
	private long mTimestamp;


	/**
	 * The view must sit in a RelativeLayout whose parent is also a RelativeLayout, or the casts
	 * throw ClassCastException.
	 */
	public VideoPlayerManager(View view, Context context, FeedAdapter callback, VideoCardManager.ViewHolder viewHolder, boolean autoplayEnabled, Datastore rawDatastore) {
		holder = viewHolder;
		parent = (RelativeLayout)view.getParent();
		grandParent = (RelativeLayout)parent.getParent();

		imageView = (ImageView) Util.findView(grandParent, R.id.preview);
		videoView = (VideoView) Util.findView(grandParent, R.id.video_view);
		editorsPick = (TextView)Util.findView(grandParent, R.id.editors_pick);
		playButton = (ImageView)Util.findView(grandParent, R.id.resume);
		hiddenPlayButton = (ImageView)Util.findView(grandParent, R.id.hidden_resume);
		resumeButton = (ImageView)Util.findView(grandParent, R.id.continue_from_pause);
		nextSign = (ImageView)Util.findView(grandParent, R.id.next);
		previousSign = (ImageView)Util.findView(grandParent, R.id.previous);
		spinner = (ImageView)Util.findView(grandParent, R.id.spinner);

		mContext = context;
		// The old manager's reset stops its video and clears previousPlayer, and the next step
		// then registers this manager.
		if (previousPlayer != null) {
			previousPlayer.reset();
		}

		previousPlayer = this;

		imageView.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		hiddenPlayButton.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);

		this.callback = callback;

		mThumb_row_scrollview = (HorizontalScrollView)Util.findView(grandParent, R.id.thumb_row_scrollview);
		mThumb_row_List = (LinearLayout)Util.findView(grandParent, R.id.thumb_row_list);
		mThumb_row_scrollview.setSmoothScrollingEnabled(true);
		mThumb_row_scrollview.setVerticalScrollBarEnabled(false);
		mThumb_row_scrollview.setHorizontalScrollBarEnabled(false);

		mAutoplayEnabled = autoplayEnabled;

		mDatastore = rawDatastore;
	}

	public void reset(){
		reset(false);
	}

	public void reset(boolean makePlayButtonVisible)
	{
		if(!doNotReset) {
			if(editorsPickWas)
				editorsPick.setVisibility(View.VISIBLE);

			// With autoplay on, the play button stays invisible because the card starts by itself.
			playButton.setVisibility(mAutoplayEnabled ? View.INVISIBLE : View.VISIBLE);
			hiddenPlayButton.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);

			parent.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);

			hide_controls();
			videoView.setVisibility(View.GONE);
			keepChecking = false;


			// The last thumbnail child is hidden outright; earlier children tagged hidden are
			// hidden, and every other one goes back to full opacity and opens the user's detail
			// screen on click.
			int c = mThumb_row_List.getChildCount();
			for (int i = 0; i < c; i++){
				ImageView iv = (ImageView)mThumb_row_List.getChildAt(i);
				if ((i == c - 1)){
					iv.setVisibility(View.GONE);
					break;
				}
				boolean hidden = false; 
				// A missing tag unboxes null and throws; the exception is swallowed and the child
				// counts as not hidden.
				try {
					hidden = (Boolean)iv.getTag(R.string.tag_hidden);
				} catch (Exception e) {
				}

				if (hidden){
					iv.setVisibility(View.GONE);					
				}

				iv.setAlpha(1.0f);
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String userid = v.getTag(R.string.tag_userid).toString();
						// Long.parseLong throws NumberFormatException if the user id tag is not
						// numeric.
						long uid = Long.parseLong(userid);
						String username = v.getTag(R.string.tag_username).toString();
						UserDetailActivity.start(mContext, uid, username);
					}
				});

			}

			nextSign.setVisibility(View.GONE);
			previousSign.setVisibility(View.GONE);
			resumeButton.setVisibility(View.GONE);

			// Stops and clears whichever manager holds the slot, which may be this one, so a later
			// constructor finds nothing to reset.
			if (previousPlayer != null) {
				Util.log("we stop the old video");
				previousPlayer.stop_playing_video();
				previousPlayer = null;
			}

			stop_playing_video();
		} else {
			doNotReset = false;
		}
	}

	public void start_video(String play_url, final String hkey, final String mVideoClips)
	{
		// Cleared on every start; the completion listener writes the finished card's hkey here.
		mDatastore.put("last_autoplayed", "");
		nextSign.setVisibility(View.VISIBLE);
		previousSign.setVisibility(View.VISIBLE);

		videoView.setOnTouchListener(new SwipeTouchListener(videoView, null){
			// Returns the index of the first clip whose end (timestamp plus duration, in seconds)
			// lies past the current position, or -1 once past every clip. Example: clips 0s+4s and
			// 4s+3s at position 5.2s give index 1.
			public int getPosition() {
				double currentVideoPosition = videoView.getCurrentPosition() / 1000.0;
				int current = -1;
				for (int i=0; i<holder.allClips.length; i++) {
					VideoClips vc = holder.allClips[i];
					if ((vc.timestamp + vc.duration) > currentVideoPosition) {
						current = i;
						break;
					}
				}
				return current;
			}

			@Override
			public void performNext() {
				int index = getPosition();
				// Seeks to the end of the current clip, the start of the next one; the last clip
				// has no next. An index of -1 seeks nothing.
				if (index >= 0 && index < holder.allClips.length-1) {
					videoView.seekTo((int)Math.floor((holder.allClips[index].timestamp + holder.allClips[index].duration) * 1000));
				}
				EventTracker.addEvent("MPlayer Swipe Next", "hkey", hkey, "index", ""+index);
			}

			@Override
			public void performPrev() {
				int index = getPosition();
				// Seeks to the start of the clip before the current one; at index 0 or -1 it does
				// not seek. Example: index 1 seeks to allClips[0].timestamp * 1000 ms.
				if (index > 0) {
					index--;
					videoView.seekTo((int)Math.floor(holder.allClips[index].timestamp * 1000));
				}
				EventTracker.addEvent("MPlayer Swipe Prev", "hkey", hkey, "index", ""+index);
			}

			@Override
			public void togglePause() {
				if (videoView.isPlaying()) {
					video_is_playing(false);
					EventTracker.addEvent("MPlayer Pause Clicked", "hkey", hkey);
				} else {
					video_is_playing(true);
					EventTracker.addEvent("MPlayer Resume Clicked", "hkey", hkey);
				}
			}

			@Override
			public void resetAnimation() {
				nextSign.setVisibility(View.GONE);
				previousSign.setVisibility(View.GONE);
				nextSign.setAlpha((float) 0);
				previousSign.setAlpha((float) 0);
			}

			@Override
			public void animateSigns(float dragDistance) {
				// The drag limit is a quarter of the view width. Example: width 400 gives 100, and
				// a drag of -50 gives opacity 0.1 + 0.5 * 0.9 = 0.55.
				int intScaledDragDistance = mViewWidth/4;
				// no need to animate if drag distance is greater than threshold
				if(intScaledDragDistance < dragDistance)
					return;

				// opacity of signs varies from 0.1 to 1.0 depending on drag distance
				float opacity = 0.1f + Math.abs(dragDistance) / intScaledDragDistance * (1-0.1f);
				// A positive drag shows the previous sign and a negative one shows the next sign,
				// hiding the other.
				if (dragDistance > 0) {						
					nextSign.setAlpha((float) 0);
					nextSign.setVisibility(View.GONE);

					previousSign.setAlpha(opacity);						
					previousSign.setVisibility(View.VISIBLE);
				}
				else {
					previousSign.setAlpha((float) 0);
					previousSign.setVisibility(View.GONE);
					nextSign.setAlpha(opacity);						
					nextSign.setVisibility(View.VISIBLE);
				}
			}
		});

		// Cleared so the progress runnable scrolls to the first matching clip again.
		activeClip = null;
		// The row height is taken as each thumbnail's width when computing scroll offsets.
		imageWidthAndHeight = mThumb_row_List.getHeight();

		int c = mThumb_row_List.getChildCount();
		// Reverses reset's pass over the strip: the last child and tagged-hidden children are
		// shown, and the other children are dimmed to 0.5 and seek on click.
		for (int i = 0; i < c; i++) {
			ImageView iv = (ImageView)mThumb_row_List.getChildAt(i);
			if ((i == c - 1)) {
				iv.setVisibility(View.VISIBLE);
				break;
			}
			boolean hidden = false; 
			try {
				hidden = (Boolean)iv.getTag(R.string.tag_hidden);
			} catch (Exception e) {
			}

			if (hidden){
				iv.setVisibility(View.VISIBLE);					
			}
			iv.setAlpha(0.5f);

			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setAlpha(1.0f);
					userScrollDetected = false;
					// The tag holds seconds as a Double; 12.345 seeks to 12345 ms.
					double timestamp = (Double)v.getTag(R.string.tag_timestamp);
					videoView.seekTo((int)Math.floor(timestamp * 1000));
				}
			});
		}
		mPlay_url = play_url;
		mHkey = hkey;

		spinner.setVisibility(View.VISIBLE);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {  

			@Override  
			public void onPrepared(MediaPlayer mp) {  
				spinner.setVisibility(View.GONE);
			}  
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				spinner.setVisibility(View.GONE);

				// The feed is reloaded from the server only when the play URL is null or empty.
				if (Strings.isNullOrEmpty(play_url)) {
					callback.reloadFeedFromServer();
				}

				return false;
			}
		});

		videoView.setVideoPath(play_url);


		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Stores holder.currentHkey before reset so the finished video is recorded.
				mDatastore.put("last_autoplayed", holder.currentHkey);
				reset(true);
			}
		});

		video_is_playing(true);

		// Visibility is recorded before hiding the label so reset can restore it.
		editorsPickWas =	editorsPick.getVisibility() == View.VISIBLE;
		editorsPick.setVisibility(View.GONE);

		// Stall tracking starts fresh for each video; -1 marks that no first frame has been seen.
		mTrackingLastCurrentTime = 0;
		mTrackingStallTracked = false;
		mTrackingStalledConsecutiveCounter = 0;
		mTrackingPlayClickTime = new Date().getTime();
		mTrackingInitialPlayTime = -1;
	}

	/**
	 * true posts the progress check and starts playback; false pauses and shows the resume button,
	 * and the runnable stops at its next run once keepChecking is false.
	 */
	public void video_is_playing(boolean check)
	{

		keepChecking = check;

		if (check) {
			handler.postDelayed(mProgressRunnable, PROGRESS_UPDATE_INTERVAL);
			videoView.start();
			resumeButton.setVisibility(View.GONE);
		}

		else {
			videoView.pause();
			resumeButton.setVisibility(View.VISIBLE);
		}
	}

	private void hide_controls()
	{
		controls_shown = false;
		mTimestamp = 0;
	}

	Boolean keepChecking = true;
	Handler handler = new Handler();
	protected LogCat logcat = new LogCat().t(getClass().getSimpleName());

	final Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (keepChecking) {
				// Thumbnail sync is skipped while the position is still 0.
				if (videoView.getCurrentPosition()!=0) {
					double currentVideoPosition = videoView.getCurrentPosition() / 1000.0;
					// The consolidated clip list must not be empty; syncing begins only after the
					// first clip's timestamp is passed.
					if (holder.consolidatedDisplayPictureClips.get(0).timestamp < currentVideoPosition) {
						double d = videoView.getDuration() / 1000.0;
						VideoClips selectedClip = null;
						int x = 0;
						// x counts the clips that end before the position, so it ends as
						// selectedClip's index.
						for (VideoClips vc: holder.consolidatedDisplayPictureClips) {
							if ((vc.duration + vc.timestamp) >= currentVideoPosition) {
								selectedClip = vc;
								vc.imageHolder.setAlpha(1.0f);
								break;
							} else {
								x++;
							}
						}

						if (!userScrollDetected && selectedClip != null && selectedClip != activeClip) {
							activeClip = selectedClip;
							// Example: 80 px thumbnails, margin 2, x = 3 scrolls to 246 px.
							int scrollToDistance = (int)Math.floor((imageWidthAndHeight+marginRight) * x);
							mThumb_row_scrollview.smoothScrollTo(scrollToDistance,0);
							mThumb_row_scrollview.invalidate();
						}


					}
				}

				final int current = videoView.getCurrentPosition();
				final int duration = videoView.getDuration();
				final int bufferPercentage = videoView.getBufferPercentage(); // 0...100

				if(keepChecking) {
					handler.postDelayed(this, 50);
				}

				// 10000 ms is the ten-second mark that counts as a view.
				if(mViewCountTriggered==false && current >= 10000)
				{
					mViewCountTriggered = true;
					ViewCounterService.startService(mContext, mHkey);
				}
				if (!mTrackingStallTracked) {
					// A reading counts as stalled only if an earlier nonzero position exists, the
					// position is unchanged, and it is more than 500 ms from the end, so the
					// natural end is not counted.
					if ((mTrackingLastCurrentTime > 0 && mTrackingLastCurrentTime == current) && (current < duration - 500)) {
						mTrackingStalledConsecutiveCounter++;
					}
					else{
						mTrackingStalledConsecutiveCounter = 0;
					}

					if (mTrackingStalledConsecutiveCounter > STALLED_THRESHOLD) {
						mTrackingStallTracked = true; // fire one-time only

						// Connection and quality are inferred only from the URL containing
						// "-lowq", not measured.
						boolean lowq = mPlay_url!=null && mPlay_url.contains("-lowq") ? true : false;

						EventTracker.addEvent("Play Video Stalled", "duration", ""+Util.milliSecondsToSecondsRound3(duration),
								"initial", ""+Util.milliSecondsToSecondsRound3(mTrackingInitialPlayTime),
								"current", ""+Util.milliSecondsToSecondsRound3(current),
								"playable", ""+Util.milliSecondsToSecondsRound3(bufferPercentage*duration/100),
								"forceLowq", lowq ? "1" : "0",
								"connection", lowq ? "Mobile" : "WiFi",
								"quality", lowq ? "low" : "normal");
					}
					else{
						if (current > 0) {
							if (mTrackingInitialPlayTime == -1) {
								// Wall-clock ms from start_video to the first nonzero position.
								mTrackingInitialPlayTime = (new Date().getTime() - mTrackingPlayClickTime);
							}
							mTrackingLastCurrentTime = current;
						}	
					}
				}
			}
		}
	};

	public  static ArrayList<String> listOfHkeys = new ArrayList<String>();

	private VideoClips activeClip;
	/**
	 * Stops the progress runnable, but calls stopPlayback only while the video is playing; a
	 * failure is logged to Crashlytics instead of thrown.
	 */
	public void stop_playing_video() {
		keepChecking = false;
		try {
			if (videoView != null && videoView.isPlaying()) {
				videoView.stopPlayback();
			}
		} catch(Exception ex) {
			Crashlytics.logException(new Exception("videoView.stopPlayback() failed."));
		}
	}
}
