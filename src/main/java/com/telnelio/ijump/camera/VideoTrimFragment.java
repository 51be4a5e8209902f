/*
 * Trims a video clip to a range of at most ten seconds, using a square video preview above a
 * horizontal strip of one-second frame thumbnails with a two-thumb range bar on top. The clip is
 * loaded in three stages. First a background task downloads the file when only a URL is known and
 * opens a MediaMetadataRetriever. Then the VideoView is prepared and its prepared listener sizes
 * the strip, builds the range bar and restores saved thumb positions. Thumbnail bitmaps come from
 * the retriever through serial background tasks and a shared LRU cache keyed by clip id and
 * second. The strip's scroll offset in pixels plus the thumb positions give the selected interval
 * in milliseconds, which drives seeking, playback and getSelectedInterval.
 */
package com.telnelio.ijump.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.util.Strings;
import com.google.common.base.Preconditions;
import com.telnelio.ijump.LoadClipActivity;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.widget.LogCat;
import com.telnelio.ijump.widget.OrientationDetector;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.lucasr.twowayview.TwoWayView;

/**
 * The trimming fragment that allows to trim a given video clip.
 * Supports getting a video clip from an SD location or from a remote location (URL).
 */
public class VideoTrimFragment extends Fragment{
	/**
	 * An hard maximum time for videos (in seconds).
	 */
	static final int MAXIMUM_TIME = 10;

	/**
	 * A slightly lower desired time for the videos (in seconds).
	 * Actually, in the SeekBar in this Fragment, an amount of time
	 * closer to MAXIMUM_TIME but still lower than it will show up as default.
	 */
	private static final int SUGGESTED_TIME = 8;

	/**
	 * An hard minimum time for videos (in seconds).
	 */
	private static final int MINIMUM_TIME = 1;

	private static final int SINGLE_FRAME_DURATION = 2;

	/**
	 * How much time is shown in the player, selected from all the gathered resources.
	 * WARNING. This should be higher than MAXIMUM_TIME.
	 */
	private static final int VISIBLE_TIME = MAXIMUM_TIME + 5;

	/**
	 * Passed to Util.downloadAndSaveTempFile as the prefix for files fetched from a clip's URL.
	 */
	public static final String DOWNLOADED_PREFIX = "downloaded-";

	/**
	 * Padding to applied to the bottom of the gallery of "thumbnails" of the clip:
	 * the seekbar will lay on this.
	 */
	public static final int SCROLLVIEW_PADDING = 12;

	/**
	 * Set in onAttach to the hosting activity and used for view creation, resources and downloads.
	 */
	private Context mContext;
	private MediaMetadataRetriever mediaMetadataRetriever;
	/**
	 * Video width divided by height as reported by the prepared player; below 1 means portrait,
	 * which picks the layout branch in fixVideoViewSizes.
	 */
	private float mAspectRatio;
	private String clipFixed;

	/**
	 * Extracts and scales one thumbnail frame off the UI thread. The cache, retriever, image view
	 * and scroller are all held weakly, so a pending task never keeps them alive; if any needed
	 * one has been collected the task yields null and draws nothing.
	 */
	static class PreviewImageTask extends AsyncTask<Void, Void, Bitmap> {
		WeakReference<LruCache<String, Bitmap>> mMemoryCacheReference;
		String mCacheKey;
		WeakReference<MediaMetadataRetriever> mRetrieverReference;
		/**
		 * The frame's time in whole seconds; it doubles as the thumbnail's index in the strip,
		 * since each strip item covers one second.
		 */
		int mPosition;
		float mWidth;
		float mHeight;
		WeakReference<ImageView> mImageViewReference;
		WeakReference<View> mClipIndexCheckerReference;

		public PreviewImageTask(
				LruCache<String, Bitmap> memoryCache,
				String cacheKey,
				MediaMetadataRetriever retriever,
				int position,
				int w, int h,
				ImageView imageView,
				View clipIndexChecker) {
			mMemoryCacheReference = new WeakReference<LruCache<String, Bitmap>>(memoryCache);
			mCacheKey = cacheKey;
			Util.log(mCacheKey, "mCacheKey");
			mRetrieverReference = new WeakReference<MediaMetadataRetriever>(retriever);
			mPosition = position;
			mWidth = w;
			mHeight = h;
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mClipIndexCheckerReference = new WeakReference<View>(clipIndexChecker);
		}

		/**
		 * Tries the cache first and only decodes on a miss, so a frame that another task already
		 * produced is not extracted twice.
		 */
		@Override
		protected Bitmap doInBackground(Void... arg0) {
			LruCache<String, Bitmap> memoryCache = mMemoryCacheReference.get();
			if (memoryCache == null)	return null;

			View checker = mClipIndexCheckerReference.get();
			// The scroller is used only as a liveness check: once it has been collected the
			// fragment's views are gone, and nothing is decoded.
			if (checker == null)	return null;

			Bitmap bmpScaled = memoryCache.get(mCacheKey);
			if (bmpScaled == null) {
				MediaMetadataRetriever retriever = mRetrieverReference.get();
				if (retriever == null)	return null;

				try {
					// getFrameAtTime takes microseconds, hence seconds times 1,000,000;
					// OPTION_CLOSEST_SYNC returns the nearest key frame, which is faster but may
					// be slightly off the exact second.
					Bitmap bmpOriginal = retriever.getFrameAtTime(
							mPosition * 1000000L,
							MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					final float h = bmpOriginal.getHeight();
					final float w = bmpOriginal.getWidth();
					final boolean isVertical = (h>w);

					Matrix matrix = new Matrix();
					final float scaleHeight = mHeight/h;
					final float ratio = w/h;
					// Crops the centred square of the frame and scales it by the target height
					// over the frame height. Example: a 1920x1080 frame gives x = (1920-1080)/2 =
					// 420, y = 0, size 1080, scale 100/1080, so the thumbnail is 100x100.
					final float x = isVertical ? 0 : (w-h)/2;
					final float y = isVertical ? (h-w)/2 : 0;
					final float size = isVertical ? w : h;
					matrix.postScale(scaleHeight, scaleHeight);
					bmpScaled = Bitmap.createBitmap(bmpOriginal,
							(int)x, (int)y, (int)size, (int)size,
							matrix, true);

					if (bmpScaled != null) {
						// Stored under the clip-and-second key so loadBitmap and the precache
						// loops can reuse it.
						memoryCache.put(mCacheKey, bmpScaled);
					}
				} catch (Exception e) {
					// Any extraction failure, including a null frame from the retriever, is only
					// logged and the task returns null.
					Util.log("ERROR: " + e.getMessage());
				}
			}
			return bmpScaled;
		}

		/**
		 * Runs on the UI thread. Preload tasks pass a null image view, so their result only fills
		 * the cache.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null)	return;
			ImageView iv = mImageViewReference.get();
			if (iv==null)	return;
			// The tag is compared because list items are recycled: if the view has since been
			// rebound to another second, this older result must not overwrite it.
			if (mCacheKey.equals(iv.getTag()))
				iv.setImageBitmap(result);
		}
	}

	/**
	 * GUI elements.
	 */
	private TwoWayView mTrimmerScroller;
	private RelativeLayout mPlayLayout;
	private RelativeLayout mTrimmerScrollerContainer;
	private ProgressBar mPlaybackProgressView;
	private RelativeLayout mPlaybackProgressbarContainer;
	private VideoView mTrimmerVideoView;
	private LogCat logcat = new LogCat().t(getClass().getSimpleName());
	private ImageView mScrollerEndFillerView;

	/**
	 * A RangeSeekBar.
	 */
	private RangeSeekBar<Integer> seekBar;


	/**
	 * Screen dimensions.
	 * To set sizes of scroller views.
	 * They're got at the startup of the fragment.
	 */
	private int[] mScreenDimension;
	/**
	 * Never assigned in the code shown here.
	 */
	protected int mScrollerPaddingTop;

	/**
	 * Clip dimension.
	 * To set sizes of scroller views' children.
	 */
	private int mPreviewFrameHeight;
	private int mPreviewFrameWidth;
	protected int mUsedFramesSeekbarThumbOffset;
	/**
	 * Starts at -1; nothing shown here changes or reads it.
	 */
	protected int mUsedFramesSeekbarPosition = -1;

	private int mSidePadding;

	/**
	 * Thumbnail cache sized in kilobytes, created in onCreate and shared with every
	 * PreviewImageTask.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Empties the thumbnail cache; entries are keyed by clip id, so this matters mainly for
	 * memory.
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * Clip length in milliseconds. It is the saved duration when that is positive, otherwise the
	 * player's value, clamped to 0 if that is -1.
	 */
	private int mCurrentClipDurationMs;
	private int mCurrentClipDurationSubSecond;
	private int mCurrentClipPreviewTotalWidth;
	/**
	 * One thumbnail per second of clip, rounded: 12400 ms gives 12 frames. It stays 0 until the
	 * first onPrepared, and the scroll and precache code return early while it is 0.
	 */
	private int mCurrentClipPreviewFramesCount;
	/**
	 * Furthest pixel the right thumb may reach, computed in onPrepared from the suggested time and
	 * the clip's strip width.
	 */
	private int mMaxAdmittedSeekBarPosition;
	/**
	 * Smallest pixel gap allowed between the two thumbs, equal to MINIMUM_TIME seconds of strip.
	 */
	private int mSeekBarMinimum;
	private VideoGridFragment.VideoClip mVideoClip;
	/**
	 * Horizontal scroll offset of the thumbnail strip in pixels. It is added to both thumb
	 * positions to turn them into clip time.
	 */
	protected int mCurrentSelectionStartPixel;
	/**
	 * Selected [start, end] in milliseconds of clip time, rebuilt by getVideoSelectionInterval;
	 * null until the first preview update.
	 */
	protected int[] mCurrentSelectionInterval;

	/**
	 * Assigned by the hosting activity. It receives the downloaded path and the changes flag, and
	 * it closes the progress dialog.
	 */
	public VideoTrimActivity mVideoTrimActivity;

	/**
	 * Special method to create a new fragment
	 * with the arguments.
	 * @param videoClip The videoClip to use.
	 *
	 * @return A new VideoTrimFragment.
	 */
	public static VideoTrimFragment newInstance(VideoGridFragment.VideoClip videoClip) {
		Bundle b = new Bundle();
		videoClip.mBase64Thumb = "";
		b.putString("video_clip", Util.gson.toJson(videoClip));

		VideoTrimFragment f = new VideoTrimFragment();
		f.setArguments(b);
		return f;
	}

	/**
	 * Reuses the existing views for another clip: stops playback, drops the thumbnail payload and
	 * restarts the whole load sequence through clipInit.
	 */
	public void loadANewClip(VideoGridFragment.VideoClip videoClip) {
		if (mTrimmerVideoView.isPlaying()) {
			mTrimmerVideoView.pause();
			onVideoStopPlaying();
		}
		videoClip.mBase64Thumb = "";
		mVideoClip = videoClip;
		clipInit();
	}

	/**
	 * Sets up the memory cache for the preview bitmaps.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The cache is created here, before onActivityCreated loads the clip and the adapter
	    // starts asking it for bitmaps.
	    super.onCreate(savedInstanceState);

	    // Get max available VM memory, exceeding this amount will throw an
	    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
	    // int in its constructor.
	    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	    // Use 1/8th of the available memory for this memory cache.
	    final int cacheSize = maxMemory / 8;

	    // Example: a 256 MB heap is 262144 KB, so the cache holds 32768 KB; a 100x100 ARGB_8888
	    // thumbnail costs 40000 bytes, counted as 39 KB.
	    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in kilobytes rather than
	            // number of items.
	            return bitmap.getByteCount() / 1024;
	        }
	    };
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so the setup in onActivityCreated and the later callbacks have a Context without
		// calling getActivity each time.
		mContext = activity;
	}

	/**
	 * Create the UI and make sure the fragment
	 * knows about the application and the context.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root view's layout parameters from XML are not applied
		// against the container.
		View v = inflater.inflate(R.layout.fragment_video_trim, null);

		mTrimmerVideoView = (VideoView) v.findViewById(R.id.trimmer_video_view);
		mPlayLayout = (RelativeLayout) v.findViewById(R.id.play_layout);
		mTrimmerScrollerContainer = (RelativeLayout) v.findViewById(R.id.trimmer_scroller_container);
		mTrimmerScroller = (TwoWayView) v.findViewById(R.id.trimmer_scroller);
		mPlaybackProgressView = (ProgressBar) v.findViewById(R.id.trimmer_playback_progress_bar);
		mPlaybackProgressbarContainer = (RelativeLayout) v.findViewById(R.id.trimmer_playback_progress_bar_container);
		return v;
	}

	/**
	 * Called when the activity finished to create this fragment.
	 * Take the arguments, store them and set the base data
	 * to operate.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters here: arguments are parsed first, then the layout is measured, and only
		// then does clipInit start loading.
		super.onActivityCreated(savedInstanceState);

		// get some data to work with.
		Bundle arguments = getArguments();
		Preconditions.checkNotNull(arguments);
		mVideoClip = Util.gson.fromJson(arguments.getString("video_clip"), VideoGridFragment.VideoClip.class);
		if (Strings.isNullOrEmpty(mVideoClip.mPath)
				&& Strings.isNullOrEmpty(mVideoClip.videoUrl)) {
			// A clip with neither a local path nor a URL is reported and left unloaded; the views
			// stay in their inflated state.
			Crashlytics.logException(new Exception("VideoTrimFragment called without any extra."));
			return;
		}

		mScreenDimension = Util.getScreenSize(mContext);
		// Scrolling the strip moves the selection window across the clip. Idle scroll states
		// trigger prefetching of nearby thumbnails.
		mTrimmerScroller.setOnScrollListener(new TwoWayView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(TwoWayView view, int scrollState) {
				if (scrollState == TwoWayView.OnScrollListener.SCROLL_STATE_IDLE) {
					currentClipPrecacheMoreBitmapsAroundCurrentIndex();
				}
			}

			@Override
			public void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// twowayview 0.1.4 has no onScrollByOffset callback: the offset comes from the first visible frame.
				View first = view.getChildAt(0);
				// Rebuilds the absolute scroll offset from the first visible item. Example: item 3
				// with 100 px frames, no padding and its left edge at -40 gives 3*100 - (-40) =
				// 340.
				int startPixel = first == null ? 0 : firstVisibleItem * mPreviewFrameWidth + view.getPaddingLeft() - first.getLeft();
				if (startPixel != mCurrentSelectionStartPixel) onScrollByOffset(view, startPixel - mCurrentSelectionStartPixel);
			}

			// Applies a scroll delta to the selection window. Playback is stopped so the player
			// does not keep running outside the new window, then the preview seeks to the new
			// start.
			public void onScrollByOffset(TwoWayView view, int offset) {
				if (mCurrentClipPreviewFramesCount == 0)	return;
				if (mTrimmerVideoView.isPlaying()) {
					mTrimmerVideoView.pause();
					onVideoStopPlaying();
				}
				mCurrentSelectionStartPixel += offset;
				updateVideoPreview();
			}
		});
		// Tapping the preview toggles between pausing and playing the current selection.
		mPlayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTrimmerVideoView.isPlaying()) {
					mTrimmerVideoView.pause();
					onVideoStopPlaying();
				} else {
					playCurrentSelection();
				}
			}
		});

		Bitmap thumbLeftImage = BitmapFactory.decodeResource(
				getResources(), R.drawable.seek_thumb_normal_left);
		// The thumb bitmap's width is used as the strip's side padding, so the thumbs can sit over
		// the strip's edges.
		mSidePadding = thumbLeftImage.getWidth();

		final int clipWidth = mScreenDimension[0] - mSidePadding*2;
		// Ten frames exactly fill the strip. With a 1080 px screen and 40 px thumbs, the strip is
		// 1000 px and each frame is 100 px square, so 100 px stands for one second.
		mPreviewFrameWidth = clipWidth / MAXIMUM_TIME;
		mPreviewFrameHeight = mPreviewFrameWidth;
		final int minimumWidth = mPreviewFrameWidth * MINIMUM_TIME;

		// The masks and sizes depend on mScreenDimension and mPreviewFrameWidth, so they must be
		// set after the lines above.
		setSquaredMasks();
		setDimensionsAndPaddings();

		mScrollerEndFillerView = new ImageView(mContext);
		// The end filler has zero width; it is the extra last item the adapter returns after the
		// thumbnails.
		mScrollerEndFillerView.setLayoutParams(new TwoWayView.LayoutParams(0, mPreviewFrameWidth));

		// Stays true until onPrepared has built the strip; callers can poll it through
		// checkIfIsRenderingBitmaps.
		isRenderingBitmaps = true;

		clipInit();
	}

	/**
	 * Resolves a readable clip file off the UI thread, downloading it when only a URL is known,
	 * then opens a retriever and hands both to clipSet.
	 */
	public class LoadMediaMetadataRetriever extends AsyncTask<String, Void, String> {
		public LoadMediaMetadataRetriever() {
			// When a clip is reloaded, the old range bar is removed and the strip and video are
			// hidden until onPrepared shows them again.
			if (seekBar != null) {
				mTrimmerScrollerContainer.removeView(seekBar);
				mTrimmerScrollerContainer.setVisibility(View.INVISIBLE);
				mTrimmerVideoView.setAlpha(0);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Parameters are positional: the local path first, then the URL.
			String path = params[0];
			String videoUrl = params[1];
			if (Strings.isNullOrEmpty(path)) {
				path = Util.downloadAndSaveTempFile(mContext, DOWNLOADED_PREFIX, videoUrl);
			}
			return path;
		}

		@Override
		protected void onPostExecute(String path) {
			// Runs on the UI thread. An empty path skips setDataSource entirely. A failing local
			// path falls back to streaming the URL; if that fails too, the dialog is closed with
			// true and loading stops.
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try {
				if (!Strings.isNullOrEmpty(path)) {
					mmr.setDataSource(path);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (!Strings.isNullOrEmpty(mVideoClip.videoUrl)) {
					try {
						mmr.setDataSource(mVideoClip.videoUrl, new HashMap<String, String>());
					} catch (Exception e2) {
						e2.printStackTrace();
						mVideoTrimActivity.stopProgressDialog(true);
						return;
					}
				}
			}
			try {
				// Any exception in clipSet is logged, and the progress dialog is closed with true.
				clipSet(path, mmr);
			} catch (Exception e) {
				e.printStackTrace();
				Crashlytics.logException(new Throwable("The user closed the activity before completing the download of the clip or the download failed."));
				mVideoTrimActivity.stopProgressDialog(true);
			}
		}
	}

	/**
	 * The previous retriever is released before the new load starts; the field keeps the released
	 * instance until clipSet assigns the new one.
	 */
	@SneakyThrows
	private void clipInit() {
		if (mediaMetadataRetriever != null) {
			mediaMetadataRetriever.release();
		}
		new LoadMediaMetadataRetriever().execute(mVideoClip.mPath, mVideoClip.videoUrl);
	}

	/**
	 * Stores the resolved path and retriever, then prepares the VideoView. All measurements that
	 * need the clip's duration and size are done in the prepared callback.
	 */
	private void clipSet(final String path, MediaMetadataRetriever mmr) {
		// Only a clip that had no local path gets the downloaded path stored, and only when the
		// activity is attached.
		if (Strings.isNullOrEmpty(mVideoClip.mPath)) {
			if (mVideoTrimActivity != null) {
				// Save the path in case it was empty.
				mVideoClip.mPath = path;
				mVideoTrimActivity.loadVideoClipPath(mVideoClip.mId, path);
			}
		}
		mediaMetadataRetriever = mmr;
		// The listener is set before setVideoPath at the end of this method, so it is in place
		// when preparation completes.
		mTrimmerVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				final int durationFromMetadataRetrieverInMs = mp.getDuration();

				// Prefer the clip's known duration, fall back to the player's one.
				mCurrentClipDurationMs = (int) (mVideoClip.mDuration > 0 ? mVideoClip.mDuration : durationFromMetadataRetrieverInMs);
				if (mCurrentClipDurationMs == -1) {
					Crashlytics.log("Clip coming from CameraActivity has duration = 0");
					mCurrentClipDurationMs = 0;
				}

				final int srcVideoWidth = mp.getVideoWidth();
				final int srcVideoHeight = mp.getVideoHeight();
				mAspectRatio = ((float)srcVideoWidth) / ((float)srcVideoHeight);
				fixVideoViewSizes(mVideoClip.mPath);

				// Splits the duration into whole seconds of strip frames; the round goes to the
				// nearer second.
				mCurrentClipDurationSubSecond = mCurrentClipDurationMs % 1000;
				mCurrentClipPreviewFramesCount = Math.round( (float)mCurrentClipDurationMs / 1000f );

				final int clipWidth = mPreviewFrameWidth * mCurrentClipPreviewFramesCount;
				// Worked values with a 1000 px strip: max admitted = 1000*8/10 = 800. A 12400 ms
				// clip gives clipWidth 1200 and visible 800; since 800 is not below 800, the limit
				// becomes min(1200, 1000) = 1000. A 5600 ms clip gives 6 frames, clipWidth 600,
				// visible 600 and limit 600.
				final int maxAdmittedSeekBarPosition = (mScreenDimension[0] - mSidePadding*2) * SUGGESTED_TIME / MAXIMUM_TIME;
				final int visibleSeekBarPosition =
						maxAdmittedSeekBarPosition >= clipWidth ?
								clipWidth :
								maxAdmittedSeekBarPosition;
				// Clamped to at least 1 because it later divides clip time per pixel.
				mCurrentClipPreviewTotalWidth = clipWidth > 0 ? clipWidth : 1;
				mMaxAdmittedSeekBarPosition =
						visibleSeekBarPosition < maxAdmittedSeekBarPosition ?
								visibleSeekBarPosition :
								Math.min(clipWidth,
										mScreenDimension[0] - mSidePadding*2);

				if (mCurrentClipPreviewTotalWidth <= 0) {
					Crashlytics.log("durationFromMetadataRetrieverInMs="+durationFromMetadataRetrieverInMs+", mVideoClip.mDuration="+mVideoClip.mDuration+", duration="+mCurrentClipDurationMs);
					Crashlytics.logException(new Exception("mCurrentClipPreviewTotalWidth is <= 0"));
				}
				// A new adapter makes the strip rebuild every item for the new frame count.
				mTrimmerScroller.setAdapter(new TrimmerClipThumbnailsAdapter());

				mCurrentSelectionStartPixel = 0;

				// Prefetching is scheduled through Util.setRunnable so it runs after the adapter
				// has laid out and visible positions exist.
				Util.setRunnable(new Runnable() {
					@Override
					public void run() {
						currentClipPrecacheMoreBitmapsAroundCurrentIndex();
					}
				}, 1);
				updateVideoPreview();

				isRenderingBitmaps = false;

				// One second of strip: 1000 px * 1 / 10 = 100 px.
				mSeekBarMinimum = (mScreenDimension[0] - mSidePadding*2) * MINIMUM_TIME / MAXIMUM_TIME;
				if (seekBar != null) {
					mTrimmerScrollerContainer.removeView(seekBar);
				}
				float heightOfRangeSeekBar = mPreviewFrameWidth + Util.dipToPixel(mContext, SCROLLVIEW_PADDING);
				// The bar's range is the strip's pixel width, not time; its values are pixels
				// relative to the visible strip.
				seekBar = new RangeSeekBar<Integer>(0, mScreenDimension[0] - mSidePadding*2, getActivity(),
						heightOfRangeSeekBar, OrientationDetector.getDeviceDefaultOrientation(getActivity()));
				seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
					@Override
					public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
						// Any thumb move marks the trim as changed on the activity, then seeks the
						// preview to the new start.
						setChangesDone();
						updateVideoPreview();
					}
				});
				seekBar.setOnPositionChangedListener(new RangeSeekBar.OnPositionChangeListener(){
					@Override
					public void onPositionChanged(float currentPos, boolean isRightThumbPressed) {
						if (mTrimmerVideoView.isPlaying()) {
							mTrimmerVideoView.pause();
							onVideoStopPlaying();
						}

						if (isRightThumbPressed) {
							int currentPosInt = (int)currentPos;
							int max = seekBar.getSelectedMinValue().intValue();
							// Right thumb: past the admitted limit it snaps back to that limit.
							// Closer than the minimum gap to the left thumb, it is placed at left
							// thumb plus the gap, e.g. left 300 with a 100 px gap puts it at 400.
							if (currentPos > mMaxAdmittedSeekBarPosition) {
								max = mMaxAdmittedSeekBarPosition;
								seekBar.setSelectedMaxValue(max);
							} else if (currentPos - max < mSeekBarMinimum) {
								max += mSeekBarMinimum;
								seekBar.setSelectedMaxValue(max);
							}
						} else {
							int currentPosInt = (int)currentPos;
							int min = seekBar.getSelectedMaxValue().intValue();
							// Left thumb: if it comes within the minimum gap of the right thumb,
							// it is set to right minus the gap.
							if (min - currentPos < mSeekBarMinimum) {
								min -= mSeekBarMinimum;
								seekBar.setSelectedMinValue(min);
							}
						}
					}
				});
				int seekBarMinStart = -1;
				// Remembers the bar's initial left value, so a restored begin that lands after the
				// restored end can be undone below.
				int seekBarMin = seekBar.getSelectedMinValue();
				// A saved thumb position is preferred. Otherwise the clip's begin time, in
				// milliseconds, is turned into pixels at the save's scale (the clip's drawn width
				// over its duration), but only when called from LoadClipActivity.
				if (mVideoClip.seekBarMinValue > 0) {
					seekBar.setSelectedMinValue(mVideoClip.seekBarMinValue);
				} else if (mVideoClip.begin > 0 && mVideoTrimActivity.mCallingActivity.equals(LoadClipActivity.getSimpleName())) {
					// Example: begin 3000 ms, strip 1200 px, duration 12400 ms gives
					// 3000*1200/12400 = 290.3, rounded to 290 px; it is only applied when below
					// the admitted limit.
					seekBarMinStart = (int) Math.round(mVideoClip.begin * mCurrentClipPreviewTotalWidth / mCurrentClipDurationMs);
					if (seekBarMinStart < mMaxAdmittedSeekBarPosition) {
						seekBar.setSelectedMinValue(seekBarMinStart);
					}
				}
				if (mVideoClip.seekBarMaxValue > 0) {
					seekBar.setSelectedMaxValue(mVideoClip.seekBarMaxValue);
				} else if (mVideoClip.end > 0 && mVideoTrimActivity.mCallingActivity.equals(LoadClipActivity.getSimpleName())) {
					int seekBarMaxEnd = (int) Math.round(mVideoClip.end * mCurrentClipPreviewTotalWidth / mCurrentClipDurationMs);
					seekBarMaxEnd = seekBarMaxEnd < mMaxAdmittedSeekBarPosition ?
							seekBarMaxEnd : mMaxAdmittedSeekBarPosition;
					seekBar.setSelectedMaxValue(seekBarMaxEnd);
					// seekBarMinStart is still -1 when no begin was restored, so this reset only
					// happens after a begin conversion.
					if (seekBarMinStart > seekBarMaxEnd) {	// handle incorrectly defined values while cropping.
						seekBar.setSelectedMinValue(seekBarMin);
					}
				} else {
					// Reached only when no saved or loaded end exists. The default right thumb is
					// the visible position, e.g. 800 px, which is eight seconds.
					seekBar.setSelectedMaxValue(visibleSeekBarPosition);
				}

				RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				rparams.setMargins(0, 0, 0, 0);
				mTrimmerScrollerContainer.addView(seekBar, rparams);

				// Recomputed now that the thumbs hold their restored values; the earlier call ran
				// with the previous or no bar.
				updateVideoPreview();
				mVideoTrimActivity.stopProgressDialog(false);

				mTrimmerScrollerContainer.setVisibility(View.VISIBLE);
				// Undoes the hiding done in the LoadMediaMetadataRetriever constructor.
				mTrimmerVideoView.setAlpha(1);
			}
		});
		mTrimmerVideoView.setVideoPath(mVideoClip.mPath);
	}

	private void setChangesDone() {
		if (mVideoTrimActivity != null) {
			mVideoTrimActivity.mChangesDone = true;
		}
	}

	private boolean isRenderingBitmaps;

	/**
	 * Lets the activity know whether the first clip setup is still in progress.
	 */
	public boolean checkIfIsRenderingBitmaps() {
		return isRenderingBitmaps;
	}

	@Override
	@SneakyThrows
	public void onDestroy() {
		super.onDestroy();
		// The retriever holds native resources, so it is released when the fragment is destroyed.
		if (mediaMetadataRetriever != null) {
			mediaMetadataRetriever.release();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Returns {top bar height, side trim padding, screen width minus both paddings}; the last
	 * value is the side of the square preview.
	 */
	public int[] getLayoutSizes() {
		final int topBarHeight = (int) Util.getDimensionFromRId(mContext, R.dimen.top_bar_height);
		final int videoViewOffsetLeft = (int) Util.getDimensionFromRId(mContext, R.dimen.trim_padding);
		final int videoViewWidth = mScreenDimension[0] - videoViewOffsetLeft * 2;
		return new int[] { topBarHeight, videoViewOffsetLeft, videoViewWidth };
	}

	/**
	 * Places four masks around a square preview window. Example: a 1080 px screen with 40 px
	 * padding gives a 1000 px square starting 20 px down, so the bottom mask begins at 1020.
	 */
	public void setSquaredMasks() {
		final Activity activity = getActivity();
		final int[] sizes = getLayoutSizes();
		final int videoViewOffsetLeft = sizes[1];
		final int videoViewOffsetTop = sizes[1] / 2;
		final int videoViewWidth = sizes[2];

		// Offset top
		RelativeLayout maskTopView = (RelativeLayout) activity.findViewById(R.id.mask_top);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) maskTopView.getLayoutParams();
		params.height = videoViewOffsetTop;
		maskTopView.setLayoutParams(params);

		// Offset left
		RelativeLayout maskLeftView = (RelativeLayout) activity.findViewById(R.id.mask_left);
		params = (FrameLayout.LayoutParams) maskLeftView.getLayoutParams();
		params.height = videoViewWidth;
		params.width  = videoViewOffsetLeft;
		params.setMargins(0, videoViewOffsetTop, 0, 0);
		maskLeftView.setLayoutParams(params);

		// Offset right
		RelativeLayout maskRightView = (RelativeLayout) activity.findViewById(R.id.mask_right);
		params = (FrameLayout.LayoutParams) maskRightView.getLayoutParams();
		params.height = videoViewWidth;
		params.width  = videoViewOffsetLeft;
		params.setMargins(0, videoViewOffsetTop, 0, 0);
		maskRightView.setLayoutParams(params);

		// Offset bottom
		RelativeLayout maskBottomView = (RelativeLayout) activity.findViewById(R.id.mask_bottom);
		params = (FrameLayout.LayoutParams) maskBottomView.getLayoutParams();
		params.setMargins(0, videoViewWidth + videoViewOffsetTop, 0, 0);
		maskBottomView.setLayoutParams(params);

		// Set the play layout proportional to the video clip.
		params = (FrameLayout.LayoutParams) mPlayLayout.getLayoutParams();
		params.height = videoViewWidth;
		mPlayLayout.setLayoutParams(params);
	}

	/**
	 * Scales the VideoView so that the clip covers the square window, with the masks hiding the
	 * overflow.
	 */
	public void fixVideoViewSizes(String tempClipPath) {
		if (clipFixed == tempClipPath)	return;

		Activity activity = getActivity();
		final int[] sizes = getLayoutSizes();
		final int topBarHeight = sizes[0];
		final int videoViewOffsetLeft = sizes[1];
		final int videoViewWidth = sizes[2];
		// Portrait clip: the height grows to width over aspect. Example: 1000 / 0.5625 = 1777, and
		// the top margin is -(777)/3 + 20 = -239, which shifts the view up.
		if (mAspectRatio < 1) {
			final int videoViewHeight = (int)(videoViewWidth / mAspectRatio);
			FrameLayout.LayoutParams fparams = (FrameLayout.LayoutParams) mTrimmerVideoView.getLayoutParams();
			final int y = - (videoViewHeight - videoViewWidth)/3 + videoViewOffsetLeft/2;
			fparams.setMargins(videoViewOffsetLeft, y, videoViewOffsetLeft, 0);
			mTrimmerVideoView.setLayoutParams(fparams);
		} else {
			// Landscape clip: the computed value is applied as the width and the square side as
			// the height. Example: aspect 1.777 gives 1777 wide, and the left margin is -(777)/2 +
			// 40 = -348.
			final int videoViewHeight = (int)(videoViewWidth * mAspectRatio);
			FrameLayout.LayoutParams fparams = (FrameLayout.LayoutParams) mTrimmerVideoView.getLayoutParams();
			final int x = - (videoViewHeight - videoViewWidth)/2 + videoViewOffsetLeft;
			fparams.height = videoViewWidth;
			fparams.width  = videoViewHeight;
			fparams.setMargins(x, videoViewOffsetLeft/2, 0, 0);
			mTrimmerVideoView.setLayoutParams(fparams);
		}
	}

	private void setDimensionsAndPaddings () {
		int statusBarHeight = Util.getStatusBarHeight(mContext);
		int arrow_jump_height = Util.getDrawableSize(getActivity(), R.drawable.seek_thumb_centered)[1];
		final int top_bar_height = (int) Util.getDimensionFromRId(mContext, R.dimen.top_bar_height);
		final int videoViewOffsetLeft = (int) Util.getDimensionFromRId(mContext, R.dimen.trim_padding);
		// The strip and the playback bar start one trim padding above the bottom of a square of
		// screen width, just under the preview.
		final int videoViewOffsetTop = mScreenDimension[0] - videoViewOffsetLeft;
		final int scrollerBarHeight = Util.dipToPixel(mContext, SCROLLVIEW_PADDING);

		FrameLayout.LayoutParams scrollerContainerParams =
				(FrameLayout.LayoutParams) mTrimmerScrollerContainer.getLayoutParams();
		scrollerContainerParams.height = mPreviewFrameWidth + scrollerBarHeight;
		scrollerContainerParams.setMargins(0, videoViewOffsetTop, 0, 0);
		mTrimmerScrollerContainer.setLayoutParams(scrollerContainerParams);

		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams) mTrimmerScroller.getLayoutParams();
		params.height = mPreviewFrameWidth;
		// The strip is inset by the thumb width on both sides and centred vertically in the taller
		// container that holds the range bar.
		params.setMargins(mSidePadding, scrollerBarHeight/2, mSidePadding, scrollerBarHeight/2);
		mTrimmerScroller.setLayoutParams(params);

		FrameLayout.LayoutParams pbLayoutParams =
				(FrameLayout.LayoutParams) mPlaybackProgressbarContainer.getLayoutParams();
		pbLayoutParams.setMargins(0, videoViewOffsetTop, 0, 0);
		pbLayoutParams.height = mPreviewFrameWidth + scrollerBarHeight;
		mPlaybackProgressbarContainer.setLayoutParams(pbLayoutParams);

		RelativeLayout.LayoutParams pbParams =
				(RelativeLayout.LayoutParams) mPlaybackProgressView.getLayoutParams();
		pbParams.height = mPreviewFrameWidth + scrollerBarHeight;
		pbParams.setMargins(0, scrollerBarHeight/2, 0, scrollerBarHeight/2);
		mPlaybackProgressView.setLayoutParams(pbParams);
	}

	/**
	 * Converts the scroll offset plus each thumb's pixel position into milliseconds, at duration
	 * over strip width ms per pixel. Example: 12400 ms over 1200 px is about 10.33 ms/px, so
	 * offset 300 plus thumb 100 gives 4133 ms.
	 */
	private void getVideoSelectionInterval() {
		int startingPixel = 0;
		int endingPixel = mMaxAdmittedSeekBarPosition;
		// Without a range bar the interval falls back to 0 and the admitted limit value.
		if (seekBar != null) {
			double timeMilliforEachPixel = (double) mCurrentClipDurationMs / mCurrentClipPreviewTotalWidth;
			int actualWindowPxFromStart = mCurrentSelectionStartPixel;
			startingPixel = (int) ((actualWindowPxFromStart + seekBar.getSelectedMinValue().intValue()) * timeMilliforEachPixel);
			actualWindowPxFromStart = mCurrentSelectionStartPixel;
			endingPixel = (int) ((actualWindowPxFromStart + seekBar.getSelectedMaxValue().intValue()) * timeMilliforEachPixel);
		}
		mCurrentSelectionInterval = new int[] {startingPixel, endingPixel};
	}

	/**
	 * Shows the selection's first frame by seeking the player to its start.
	 */
	private void updateVideoPreview() {
		getVideoSelectionInterval();
		mTrimmerVideoView.seekTo(mCurrentSelectionInterval[0]);
	}

	void loadBitmap(MediaMetadataRetriever retriever, int position, int w, int h, ImageView imageView) {
		// The key joins the clip id and the second, and it also serves as the view tag that
		// onPostExecute checks.
		String cacheKey = new StringBuilder().append(mVideoClip.mId).append("_").append(position).toString();
		imageView.setTag(cacheKey);
		Bitmap bmp = mMemoryCache.get(cacheKey);
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
		} else {
			// The image is cleared before the task starts, so a recycled view does not show the
			// previous second's frame meanwhile.
			imageView.setImageBitmap(null);
			PreviewImageTask task = new PreviewImageTask(
					mMemoryCache, cacheKey, retriever,
					position, w, h,
					imageView, mTrimmerScroller);
			// The serial executor runs extractions one at a time, so only one frame is pulled from
			// the shared retriever at once.
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	/**
	 * Does nothing until a selection interval exists, i.e. before the first preview update.
	 */
	private void playCurrentSelection() {
		if (mCurrentSelectionInterval == null) {
			return;
		}

		// The progress bar is padded so that it spans exactly the pixels between the two thumbs,
		// and its maximum is the selection length in milliseconds.
		mPlaybackProgressbarContainer.setPadding(
				(int)(mSidePadding + seekBar.getSelectedMinValue()), 0,
				(int)(mScreenDimension[0] - mSidePadding - seekBar.getSelectedMaxValue()), 0);
		mPlaybackProgressView.setMax(mCurrentSelectionInterval[1] - mCurrentSelectionInterval[0]);
		mPlaybackProgressView.setProgress(0);

		mPlaybackProgressbarContainer.setVisibility(View.VISIBLE);
		// Starts the position polling that moves the progress bar and stops playback at the
		// selection end.
		Util.setRunnable(checkVideoPosition, 100);

		mTrimmerVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false leaves the error to VideoView's own default handling.
				return false;
			}
		});
		mTrimmerVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onVideoStopPlaying();
			}
		});
		mTrimmerVideoView.seekTo(mCurrentSelectionInterval[0]);
		mTrimmerVideoView.start();
	}

	protected void onVideoStopPlaying() {
		mPlaybackProgressbarContainer.setVisibility(View.GONE);
	}

	private Runnable checkVideoPosition = new Runnable() {
		@Override
		public void run() {
			// Re-schedules itself only while the video plays, so polling ends on its own after a
			// pause or a stop. An exception also ends the polling.
			if (mTrimmerVideoView.isPlaying()) {
				try {
					final int position = mTrimmerVideoView.getCurrentPosition();
					// Progress is measured from the selection start, matching the maximum set in
					// playCurrentSelection.
					mPlaybackProgressView.setProgress(position - mCurrentSelectionInterval[0]);
					if (position >= mCurrentSelectionInterval[1]) {
						mTrimmerVideoView.pause();
						onVideoStopPlaying();
					}
					Util.setRunnable(checkVideoPosition, 100);
				} catch (Exception e) {
					//no op.
				}
			}
		}
	};

	/**
	 * Supplies one square thumbnail per second of clip and then the zero-width filler as the last
	 * item.
	 */
	class TrimmerClipThumbnailsAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			// Example: 12 frames give 13 items, and position 12 is the filler.
			return mCurrentClipPreviewFramesCount+1;
		}

		/**
		 * All the thumbnails + 1 white space.
		 */
		@Override
		public int getViewTypeCount () {
			return 2;
		}

		/**
		 * The thumbnails + 1 white space.
		 */
		@Override
		public int getItemViewType(int position) {
			return position < getCount()-1 ?
			TYPE_THUMBNAIL :
				TYPE_ENDFILL;
		}

		static final int TYPE_THUMBNAIL = 0;
		static final int TYPE_ENDFILL = 1;

		@Override
		public View getView(int position, View v, ViewGroup container) {
			final int itemType = getItemViewType(position);
			if (itemType == TYPE_ENDFILL) {
				// The same filler instance is returned each time rather than a recycled view.
				return mScrollerEndFillerView;
			}

			int lastItemIndex = getCount()-2;
			final int w = mPreviewFrameWidth;
			if (position == lastItemIndex) {
				final int subsec = (int)mVideoClip.mDuration % 1000;
				final int subsecPixels = (int)mVideoClip.mDuration % 1000 * w / 1000;
			}

			ImageView iv = (ImageView) v;
			if (iv == null) {
				iv = new ImageView(mContext);
				final TwoWayView.LayoutParams params = new TwoWayView.LayoutParams(
						mPreviewFrameWidth, mPreviewFrameHeight);
				iv.setLayoutParams(params);
			}
			// Every thumbnail view goes through loadBitmap, which shows a cached frame at once or
			// starts a task for it.
			loadBitmap(mediaMetadataRetriever, position, mPreviewFrameWidth, mPreviewFrameHeight, iv);
			return (View)iv;
		}
	}

	/**
	 * Warms the cache with up to 20 thumbnails past the last visible item and 20 before the first
	 * one, within 0 and the frame count. Tasks start only for keys not already cached.
	 */
	private void currentClipPrecacheMoreBitmapsAroundCurrentIndex() {
		if (	mediaMetadataRetriever==null ||
				mMemoryCache==null ||
				mTrimmerScroller==null ||
				mCurrentClipPreviewFramesCount == 0) {
			return;
		}

		// Visible positions are read only once; scrolling afterwards does not change which frames
		// this call queues.
		final int clipLastVisibleIndex = mTrimmerScroller.getLastVisiblePosition();
		final int clipFirstVisibleIndex = mTrimmerScroller.getFirstVisiblePosition();
		final int idealPreloadSize = 20;
		for (int i= clipLastVisibleIndex+1; i<=clipLastVisibleIndex+idealPreloadSize && i<mCurrentClipPreviewFramesCount; ++i) {
			final String cacheKey = new StringBuilder().append(mVideoClip.mId).append("_").append(i).toString();
			if (mMemoryCache.get(cacheKey) == null) {
				PreviewImageTask task = new PreviewImageTask(
						mMemoryCache, cacheKey, mediaMetadataRetriever,
						i, mPreviewFrameWidth, mPreviewFrameHeight,
						null, mTrimmerScroller);
				task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
		}
		for (int i= clipFirstVisibleIndex-1; i>=0 && i>=clipFirstVisibleIndex-idealPreloadSize; --i) {
			final String cacheKey = new StringBuilder().append(mVideoClip.mId).append("_").append(i).toString();
			if (mMemoryCache.get(cacheKey) == null) {
				PreviewImageTask task = new PreviewImageTask(
						mMemoryCache, cacheKey, mediaMetadataRetriever,
						i, mPreviewFrameWidth, mPreviewFrameHeight,
						null, mTrimmerScroller);
				task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
		}
	}

	/**
	 * Returns {start ms, end ms, scroll offset px, left thumb px, right thumb px, flag}, or null
	 * before any selection exists. The flag is 0 only when the clip is at most ten seconds long,
	 * the start is at or before 0 and the end is within 100 ms of the clip's end. Example: a 7200
	 * ms clip with selection [0, 7150] gives 0.
	 */
	public int[] getSelectedInterval() {
		if (mCurrentSelectionInterval == null) return null;

		boolean fullClipSelected =
				mCurrentClipDurationMs <= MAXIMUM_TIME*1000 &&
				mCurrentSelectionInterval[0] <= 0 &&
				(Math.abs(mCurrentSelectionInterval[1] - mCurrentClipDurationMs) <= 100);
		return new int[] {
				mCurrentSelectionInterval[0],
				mCurrentSelectionInterval[1],
				mCurrentSelectionStartPixel,
				seekBar.getSelectedMinValue().intValue(), seekBar.getSelectedMaxValue().intValue(),
				fullClipSelected ? 0 : 1};
	}
}
