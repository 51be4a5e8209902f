/*
 * Shows a horizontal strip of theme tiles built from parallel resource arrays, a large preview of
 * the chosen theme with a play button for its video, and returns the chosen theme to the calling
 * activity. onCreateView only looks up views, and onActivityCreated does the setup: it loads the
 * arrays, sizes the strip, adds one tile per theme, selects the theme named by the "theme_id"
 * extra, scrolls to it and wires the listeners. The current choice travels through view tags.
 * onPageSelected stores the position on the thumbnail and the video resource id on the play
 * button, and the select and play listeners read them back. mPrevLL tracks the highlighted tile so
 * setLLColor can swap the highlight.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.widget.ScrollingScrollView;

public class ThemeSelectorFragment extends Fragment
{
	/**
	 * Set in onActivityCreated, not onCreateView; mContext is the same activity object.
	 */
	private Activity mActivity;
	private Context mContext;
	private ImageView mCancelButton;
	private ImageView mSelectButton;
	private ProgressBar mPreviewVideoProgress;
	private ImageView mPreviewThumbnailView;
	private LinearLayout mPreviewPlayButton;
    private VideoView mPreviewVideoView;
	private ScrollingScrollView mHorizScrollView;
	private LinearLayout mFilterGrid;
	/**
	 * Index of the theme shown in the preview; written by onPageSelected.
	 */
	private int mPosition = 0;

	/**
	 * mThemeIds, mThemeTitles and the two TypedArrays are read by the same index, so entry i of
	 * each describes the same theme.
	 */
	private int[] mThemeIds;
	private String[] mThemeTitles;
	/**
	 * Entries are resolved with getResourceId, which falls back to filters_0 (image) or raw
	 * filters_0 (video) when an entry is not a resource.
	 */
	private TypedArray mThemeResIds;
	private TypedArray mThemeVideoIds;
    private TextView mThemeTitleView;
    /**
     * Tile that currently has the darker background; first set by insertThumb for the initial
     * position, then replaced by setLLColor.
     */
    private LinearLayout mPrevLL;

	private LinearLayout mRow;
	/**
	 * Number of themes, taken from the length of theme_resource_ids; the tile loop and the
	 * last-tile margin rule depend on it.
	 */
	private int mCount;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_theme_selector, null);

		mPreviewThumbnailView = (ImageView) view.findViewById(R.id.preview_thumbnail);
		mPreviewPlayButton = (LinearLayout) view.findViewById(R.id.play);
		mPreviewVideoProgress = (ProgressBar) view.findViewById(R.id.preview_video_progress);
        mPreviewVideoView = (VideoView) view.findViewById(R.id.preview_video);
        mThemeTitleView = (TextView) view.findViewById(R.id.title);
        mCancelButton = (ImageView) view.findViewById(R.id.cancel);
        mSelectButton = (ImageView) view.findViewById(R.id.save);
		mHorizScrollView = (ScrollingScrollView) view.findViewById(R.id.horizontal_scrollview);
		mFilterGrid = (LinearLayout) view.findViewById(R.id.filter_grid);

		return view;
	}


	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        mContext = mActivity;
		mThemeIds = getResources().getIntArray(R.array.theme_ids);
		mThemeTitles = getResources().getStringArray(R.array.themes);
		mThemeResIds = getResources().obtainTypedArray(R.array.theme_resource_ids);
		mThemeVideoIds = getResources().obtainTypedArray(R.array.theme_video_ids);

		mCount = mThemeResIds.length();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mFilterGrid.getLayoutParams();
        // Reserves 96dp plus 2px per theme, e.g. 5 themes at density 2 give 192*5 + 10 = 970px,
        // which must cover each thumbnail's width and 1px gap.
        int width = Util.dipToPixel(mContext, 96)*mCount + mCount*2;
        Util.log(width, "width");
		params.width = width;
		mFilterGrid.setLayoutParams(params);

		// The caller may pass "theme_id"; without it the first theme id is used, and
		// Util.getPosition turns the id into an index.
		int initThemeId = mActivity.getIntent().getIntExtra("theme_id", mThemeIds[0]);
		mPosition = Util.getPosition(mThemeIds, initThemeId);

        int thumbWidth = 0;
		// Tiles are added in order, so a tile's child index equals its theme index; every tile has
		// the same 96dp width, so the last returned value serves for centering.
		for (int i=0; i<mCount; i++)
		{
			thumbWidth = insertThumb(i, mPosition == i);
		}
		// Fills the preview and the view tags before any click can read them.
		onPageSelected(mPosition);

        // Scroll so the selected thumbnail is centered on screen
        int[] screenSize = Util.getScreenSize(mContext);
        // For example, tiles 192px wide and position 3 give 576 + 96 = 672; on a 1080px screen the
        // scroll distance is 672 - 540 = 132.
        int centerOfSelectedThumbAt = mPosition*thumbWidth + thumbWidth/2;
        mHorizScrollView.setDistance(centerOfSelectedThumbAt - (screenSize[0]/2));

		MediaController mediaController = new MediaController(getActivity());
		mediaController.setMediaPlayer(mPreviewVideoView);

        mPreviewVideoView.setOnPreparedListener(videoOnPreparedListener);
        mPreviewVideoView.setOnCompletionListener(videoOnCompletionListener);
        mPreviewVideoView.setOnErrorListener(videoOnErrorListener);

        // The screen opens in thumbnail mode, with the video hidden and the play button shown.
        this.showVideoPlayer(false);

        mPreviewPlayButton.setOnClickListener(playClickListener);
        mSelectButton.setOnClickListener(selectClickListener);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();

				getActivity().finish();
			}
		});

		// Runs last, once the view exists; it reads the heights declared in the layout params.
		fixPreviewVideoPosition();
	}


    // Vertically centers the preview container between the top bar and the thumbnail list
    private void fixPreviewVideoPosition() {
        RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.top_bar);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rl.getLayoutParams();
        int th = params.height;
        RelativeLayout rl1 = (RelativeLayout) getView().findViewById(R.id.filter_list_container);
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) rl1.getLayoutParams();
        int lh = params1.height;

        RelativeLayout rl2 = (RelativeLayout) getView().findViewById(R.id.theme_preview_container);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) rl2.getLayoutParams();
        int ch = params2.height;

        // Relies on the three containers having explicit pixel heights, since wrap or match values
        // would be negative constants. Example: screen 1920, status bar 50, list 300, top bar 100
        // give h0 = 1470; a container of 800 gets (1470 - 800) / 2 + 100 = 435 as its top margin.
        int h0 = Util.getScreenSize(mContext)[1] - Util.getStatusBarHeight(mContext) - lh - th;
        int h1 = (h0 - ch)/2;
        int marginTop = (h0 - ch)/2 + th;

        Util.log(new int[]{Util.getScreenSize(mContext)[1], lh, th, ch, h0, h1, marginTop}, "{screenSize[1], lh, th, ch, h0, h1, marginTop}");

        params2.setMargins(0, marginTop, 0, 0);
        rl2.setLayoutParams(params2);
    }


    /**
     * Builds one tile: a vertical layout 96dp wide holding an 80dp image and the title, tagged
     * with its index and highlighted when set is true. It returns the tile width in pixels.
     */
    private int insertThumb (int i, boolean set)
    {
        LinearLayout llay = new LinearLayout(mActivity);
        llay.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Util.dipToPixel(mContext, 96), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every tile but the last gets a 1px right gap, which the 2px-per-tile allowance in the
        // strip width covers.
        if (i < mCount-1) llp.setMargins(0, 0, 1, 0);
        int p = Util.dipToPixel(mContext, 12);
        int b = Util.dipToPixel(mContext, 8);
        llay.setPadding(p, p, p, b);
        llay.setLayoutParams(llp);
        // The index is stored under tag_position and read back by selectPreview.
        llay.setTag(R.string.tag_position, i);
        llay.setOnClickListener(selectPreview);

        ImageView imageView = new ImageView(mActivity);
        int width = Util.dipToPixel(mContext, 80);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        // This bottom margin is in raw pixels, not dp.
        lp.setMargins(0, 0, 0, 8);
        imageView.setLayoutParams(lp);
        imageView.setImageResource(mThemeResIds.getResourceId(i, R.drawable.filters_0));
        llay.addView(imageView);

        TextView textView = new TextView(mActivity);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp1);
        textView.setText(mThemeTitles[i]);
        textView.setTextColor(Util.getColor(mContext, R.color.white));
        textView.setTextSize(10.0f);
        textView.setGravity(Gravity.CENTER);
        llay.addView(textView);

        llay.setBackgroundColor(Util.getColor(mContext, (set)?R.color.darker_gray:R.color.dark_gray));
        if (set) mPrevLL = llay;

        mFilterGrid.addView(llay);

		return llp.width;
    }


	/**
	 * Reads the position that onPageSelected stored on the preview thumbnail. It returns that
	 * theme's id and title as RESULT_OK extras "theme_id" and "theme_name", then finishes the
	 * activity.
	 */
	private View.OnClickListener selectClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int pos = (Integer)mPreviewThumbnailView.getTag();

			int themeId = mThemeIds[pos];
			String themeTitle = mThemeTitles[pos];

			Intent resultData = new Intent();
			resultData.putExtra("theme_id", themeId);
			resultData.putExtra("theme_name", themeTitle);
			getActivity().setResult(Activity.RESULT_OK, resultData);
			getActivity().finish();
		}
	};


	private View.OnClickListener selectPreview = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag holds a boxed Integer, parsed through its string form.
			int position = Integer.parseInt(v.getTag(R.string.tag_position).toString());

			setLLColor((LinearLayout) v);

			// Playback is stopped before the preview changes, because onPageSelected retags the
			// play button with the new theme's video.
			if (mPreviewVideoView.isPlaying()) {
                mPreviewVideoView.stopPlayback();;
                showVideoPlayer(false);
			}
			onPageSelected(position);

		}
	};


	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

            showVideoPlayer(true);
            int videoResId = (Integer) v.getTag();
            String videoResName = "android.resource://" + getActivity().getPackageName() + "/" + videoResId;
            mPreviewVideoView.setVideoURI(Uri.parse(videoResName));
            mPreviewVideoProgress.setVisibility(View.VISIBLE);
			mPreviewVideoView.start();

		}
	};


    /**
     * Forces a relayout, then a redraw now and another after 1000ms, then hides the spinner once
     * the video is ready.
     */
    private MediaPlayer.OnPreparedListener videoOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {

            View view = getView();
            view.requestLayout();
            view.postInvalidateDelayed(1000);
            view.postInvalidate();

            mPreviewVideoProgress.setVisibility(View.GONE);
        }
    };


    /**
     * Returns to thumbnail mode and shows a toast; returning false leaves the error unhandled for
     * the framework's default handling.
     */
    private MediaPlayer.OnErrorListener videoOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            showVideoPlayer(false);
            Util.toast(getActivity(), "Error Playing Video");
            return false;
        }
    };


    /**
     * When a video ends, the preview goes back to the thumbnail and play button.
     */
    private MediaPlayer.OnCompletionListener videoOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            showVideoPlayer(false);
        }
    };

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


    /**
     * Uses INVISIBLE rather than GONE, so the hidden views keep their layout space and the preview
     * does not shift.
     */
    private void showVideoPlayer(boolean shown) {

        if (shown) {
            mPreviewVideoView.setVisibility(View.VISIBLE);
            mPreviewThumbnailView.setVisibility(View.INVISIBLE);
            mPreviewPlayButton.setVisibility(View.INVISIBLE);
        } else {
            mPreviewThumbnailView.setVisibility(View.VISIBLE);
            mPreviewVideoView.setVisibility(View.INVISIBLE);
            mPreviewPlayButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Highlights the clicked tile and resets the previous one to the normal color; it relies on
     * mPrevLL having been set by insertThumb.
     */
    private void setLLColor(LinearLayout ll) {
        ll.setBackgroundColor(Util.getColor(mContext, R.color.darker_gray));
        mPrevLL.setBackgroundColor(Util.getColor(mContext, R.color.dark_gray));
        mPrevLL = ll;
    }


	/**
	 * Stores the position, shows that theme's image and tags the thumbnail with the index and the
	 * play button with the video id, which the click listeners depend on.
	 */
	public void onPageSelected (int pos)
	{
		mPosition = pos;
		int resId = mThemeResIds.getResourceId(pos, R.drawable.filters_0);
		mPreviewThumbnailView.setImageResource(resId);
		mPreviewThumbnailView.setTag(pos);
		mPreviewPlayButton.setTag(mThemeVideoIds.getResourceId(pos, R.raw.filters_0));
	}

}
