/*
 * Binds rows of a video feed list to cursor rows and drives their autoplay and upload-progress
 * display. makeNewViewHolder caches each row's child views in a ViewHolder stored as the row's
 * tag. loadNewCard then fills that holder from fixed cursor columns: title, reason line, like,
 * rejump and comment rows, a strip of contributor thumbnails built from the clip JSON, and preview
 * and creator images loaded through the shared ImageLoader. Each bound holder is recorded under
 * its cursor position, which autoplay later uses to find a card whose preview is mostly on screen
 * and press its play button. While a card's key has a poll status in VideoPollManager,
 * UpdateProgressBarJob refreshes its progress bar once a second on the holder's own Handler, and
 * requeries the adapter once that status is gone.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;
import com.telnelio.ijump.FollowCache;
import com.telnelio.ijump.R;
import com.telnelio.ijump.UserDetailActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.VideoPollManager;
import com.telnelio.ijump.adapter.FeedAdapter;
import com.telnelio.ijump.model.Contributor;
import com.telnelio.ijump.model.LinkedText;
import com.telnelio.ijump.model.LocalComment;
import com.telnelio.ijump.model.SimpleComment;
import com.telnelio.ijump.model.UserCompact;
import com.telnelio.ijump.model.VideoCard;
import com.telnelio.ijump.model.VideoClips;
import com.telnelio.ijump.model.VideoPollStatus;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.LinkedTextView;
import com.telnelio.ijump.widget.LogCat;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoCardManager {
    /**
     * Shared by all instances and overwritten from a string resource each time a manager is
     * constructed.
     */
    public static String seeAllComments;
    public static final String IS_OUTDATED = "is outdated";
    public static final String AUTOPLAY = "autoplay";
    public static final String PREVIEW_PREFIX = "preview-";
    public static final int COMMENTS_MAX_ROWS = 5;
    public static final int SEE_ALL_ROW = 2;
    public static final int LIKES_ROW = 1;
    public static final int COMMENT_ROW = 3;
    private Handler handler = new Handler();
    private int marginRight = 2;
    /**
     * Set by the thumbnail strip's touch listener in loadNewCard the first time any strip is
     * touched; nothing in this class resets it.
     */
    private boolean userScrollDetected = false;
    /**
     * Cached thumbnail-strip widths in pixels, where 0 means not yet measured; loadNewCard
     * computes each one at most once and reuses it for every later card.
     */
    private int mScrollWidth = 0;
    private int mScrollLargeWidth = 0;
    private LogCat logcat;
    private int hrefCounter;
    private long mCurrentUserId;
    private boolean mAutoplayEnabled;
    /**
     * Maps a cursor position to the holder last bound at that position; loadNewCard keeps each
     * holder under a single key, and autoplay reads it.
     */
    private Map<Integer, ViewHolder> viewHolders;
    /**
     * Maps a card key to the path of a local temp cover image shown while the card has no preview
     * URL.
     */
    private Map<String, String> tempCoverMap;
    /**
     * One ImageLoader instance shared by every manager for preview, creator and contributor
     * images.
     */
    static ImageLoader imageloader = ImageLoader.getInstance();
    private Datastore mDatastore;
    public SparseArray<VideoCard> listOfVideoCard;
    public SparseArray<Runnable> listOfRunnables;
    private Context mContext;
    private Activity mActivity;
    private FeedAdapter mFeedAdapter;
    private int imageWidthAndHeight;
    protected String mAppUsername;
    protected String mBaseUrl;
    private VideoPollManager mVideoPollManager;

    private boolean mLoadingInBackground;

    /**
     * Divisor applied to elapsed poll time before it is turned into progress; with 1 the elapsed
     * value is used unchanged.
     */
    private static final int SINGLE = 1;

    /**
     * Upper reference for the progress curve in getDiff; the first step of that curve is TOTAL /
     * 2.
     */
    private static final int TOTAL = 100;

    private static final int PROGRESS_BAR_AUTO_REFRESH_MS = 1000;

    /**
     * States for giving the first visible row under the header a plain white background: NEEDED
     * while a reason row is shown, NOT_NEEDED when it is hidden, and MANAGED once a like or rejump
     * row has taken the white background.
     */
    private static final int FIRST_TOP_BORDER_NEEDED = 1;
    private static final int FIRST_TOP_BORDER_NOT_NEEDED = 2;
    private static final int FIRST_TOP_BORDER_MANAGED = 3;

    public VideoCardManager(Context aContext, Datastore aDatastore,
            long currentUserId, FeedAdapter aFeedAdapter, String appUsername, String baseUrl, boolean autoplayEnabled) {
        viewHolders = new HashMap<Integer, ViewHolder>();
        tempCoverMap = new HashMap<String, String>();
        mCurrentUserId = currentUserId;
        logcat = new LogCat().t("VideoCardManager");

        listOfRunnables = new SparseArray<Runnable>();
        mContext = aContext;
        // The cast makes an Activity a precondition; any other Context throws ClassCastException
        // here.
        mActivity = (Activity) aContext;
        mDatastore = aDatastore;
        mFeedAdapter = aFeedAdapter;
        mAppUsername = appUsername;
        mBaseUrl = baseUrl;

        mVideoPollManager = VideoPollManager.getInstance();
        hrefCounter = 0;
        seeAllComments = Util.getStringFromRId(mContext, R.string.see_all_x_comments);
        // The link colour is written into a static field of VideoCard, so it applies to every
        // card, not just this manager's.
        VideoCard.resLinkColor = mContext.getResources().getColor(R.color.light_blue);

        mAutoplayEnabled = autoplayEnabled;

    }

    /*
     * Returns size of the card image (video width & height)
     */
    public int getVideoImageSize() {
        // The first entry of the screen size is used for both width and height, which gives the
        // square card size.
        return Util.getScreenSize(mContext)[0];
    }

    public void lazyLoadAllCardImages(View anchor, ViewHolder aViewHolder) {
        ViewHolder holder = (ViewHolder) anchor
                .getTag(R.string.HOLDER_TAG);
    }

    /**
     * Returns the holder already stored as the view's tag when there is one, so a recycled row
     * view is only searched for its children once.
     */
    public ViewHolder makeNewViewHolder(View findView) {
        ViewHolder returnValue = (ViewHolder) findView.getTag();
        if (returnValue == null) {
            ViewHolder holder = new ViewHolder();
            // Each new holder takes the next counter value, starting at 0 for the first holder
            // this manager creates.
            holder.hrefCounter = hrefCounter++;
            holder.rowFeedContainer = (RelativeLayout) Util.findView(findView,
                    R.id.row_feed_container);
            holder.titleView = (TextView) Util.findView(findView, R.id.title);
            holder.reasonView = (TextView) Util.findView(findView, R.id.reason);
            holder.ownerNameView = (TextView) Util.findView(findView,
                    R.id.owner_name);
            holder.comment_row = (LinearLayout) Util.findView(findView,
                    R.id.commentrow);
            holder.followView = (Button) Util.findView(findView, R.id.follow);
            holder.followViewContainer = (LinearLayout) Util.findView(findView,
                    R.id.follow_container);
            holder.previewImageView = (ImageView) Util.findView(findView,
                    R.id.preview);
            holder.inviteButton = (ImageView) Util.findView(findView,
                    R.id.btn_invite);
            holder.playButton = (ImageView) Util.findView(findView, R.id.resume);
            holder.hiddenPlayButton = (ImageView) Util.findView(findView, R.id.hidden_resume);
            // Looks up the same view id as playButton, so both fields point to one view.
            holder.resume_image = (ImageView) Util.findView(findView, R.id.resume);
            holder.dotsButtonView = (ImageView) Util.findView(findView,
                    R.id.button_dots);
            holder.likeButtonView = (ImageView) Util.findView(findView,
                    R.id.button_like);
            holder.editorSPick = (TextView) Util.findView(findView,
                    R.id.editors_pick);
            holder.like_row = (LinearLayout) Util.findView(findView,
                    R.id.likerow);
            holder.rejump_row = (LinearLayout) Util.findView(findView,
                    R.id.rejumprow);
            holder.reason_row = (LinearLayout) Util.findView(findView,
                    R.id.reasonrow);
            holder.commentButtonView = (ImageView) Util.findView(findView,
                    R.id.button_comment);
            holder.rejumpButtonView = (ImageView) Util.findView(findView,
                    R.id.button_rejump);
            holder.separator = (ImageView) Util.findView(findView,
                    R.id.separator_bottom);
            holder.addClipButton = (Button) Util.findView(findView,
                    R.id.add_clip_btn);
            holder.thumb = (ImageView) Util.findView(findView, R.id.thumb_user);

            holder.videoContainer = (RelativeLayout) Util.findView(findView, R.id.video_container);
            holder.likeTextView = (LinkedTextView) Util.findView(findView, R.id.like_textview);
            holder.rejumpTextView = (TextView) Util.findView(findView, R.id.rejump_textview);

            holder.videoView = (VideoView)Util.findView(findView, R.id.video_view);
            holder.uploadingLayout = (LinearLayout)Util.findView(findView, R.id.uploading);
            holder.progressBar = (ProgressBar)Util.findView(findView, R.id.progress_bar);

            holder.progressBarHandler = new Handler();
            // The four comment views are found by built id names comment0 to comment3, matching
            // the array length of 4; each gets the adapter so links inside it can reach it.
            for (int x = 0; x < holder.listOfCommentTextView.length; x++) {
                holder.listOfCommentTextView[x] = (LinkedTextView) Util
                        .findView(
                                findView,
                                Util.getRId(mContext, "comment" + x, "id"));
                holder.listOfCommentTextView[x].adapter = mFeedAdapter;
            }

            // Set Video size based on available space (screen width).
            // We want 1:1 ratio (video:available space).
            int videoSize = getVideoImageSize();
            // Both the video container and the preview are forced to the same square side, e.g.
            // 1080 x 1080 on a screen 1080 pixels wide.
            holder.videoContainer.getLayoutParams().height = videoSize;
            holder.videoContainer.getLayoutParams().width = videoSize;
            holder.previewImageView.getLayoutParams().height = videoSize;
            holder.previewImageView.getLayoutParams().width = videoSize;

            // Storing the holder as the tag is what lets the null check above return it on the
            // next call for this view.
            findView.setTag(holder);
            returnValue = holder;
        }
        return returnValue;
    }

    /**
     * Fills a holder from the cursor's current row. The cursor must already be positioned on the
     * row, and the holder should come from makeNewViewHolder for aView, because the method relies
     * on its cached child views.
     */
    public void loadNewCard(View aView, Cursor cursor, long userid, final ViewHolder aViewHolder) {

        // Tracks which row gets the white top background; see the FIRST_TOP_BORDER_* constants.
        int setFirstTopBorderNeeded = FIRST_TOP_BORDER_NEEDED;
        ViewHolder holder = aViewHolder;
            // A recycled row may still own the video view of the last player, so that player is
            // reset before the row shows a different card.
            if (VideoPlayerManager.previousPlayer != null && holder.videoView == VideoPlayerManager.previousPlayer.videoView) {
                VideoPlayerManager.previousPlayer.reset();
                Util.log("VideoPlayerManager.previousPlayer != null");
            }
            // With autoplay on, the visible play button is hidden and the hidden one shown
            // instead; autoplay still clicks playButton.
            if (mAutoplayEnabled) {
                holder.playButton.setVisibility(View.INVISIBLE);
                holder.hiddenPlayButton.setVisibility(View.VISIBLE);
            }

            String allJson = cursor.getString(34);
            holder.mVideoClips = allJson;
            holder.consolidatedDisplayPictureClips = new ArrayList<VideoClips>();
            // The key bound before this call is kept for the temp-cover cleanup further down.
            String prevHkey = holder.currentHkey;
            holder.currentHkey = cursor.getString(12);
            holder.mCreatorId = cursor.getLong(4);
            holder.mCreatorUsername = cursor.getString(19);
            holder.mCreatorName = cursor.getString(5);
            holder.ownerNameView.setText(holder.mCreatorName);
            holder.mPlayUrl = cursor.getString(6);
            if (cursor.getInt(33) > 0) {
                holder.editorSPick.setVisibility(View.VISIBLE);
            } else {
                holder.editorSPick.setVisibility(View.GONE);
            }
            holder.mPlayLowqUrl = cursor.getString(7);

            holder.inviteUrl = cursor.getString(16);
            holder.mCommentCount = cursor.getInt(11);
            holder.mTotalRejumps = cursor.getInt(41);
            holder.mFeedReason = cursor.getInt(38);

            // Any positive reason loads the actor fields and shows the reason row, but only
            // reasons 4, 2 and 5 keep it visible; for example, reason 3 falls into the final else
            // branch below, which hides the row again.
            if (holder.mFeedReason > 0) {
                holder.mActorId = cursor.getLong(35);
                holder.mActorUsername = cursor.getString(36);
                holder.mActorName = cursor.getString(37);
                holder.reason_row.setVisibility(View.VISIBLE);
                setFirstTopBorderNeeded = FIRST_TOP_BORDER_NEEDED;
            }

            if (holder.mFeedReason == 4) {
                holder.reasonView.setText(mContext.getResources().getString(
                        R.string.rejumped_by_x, holder.mActorName));
                holder.reasonView.setCompoundDrawablesWithIntrinsicBounds(
                        mContext.getResources().getDrawable(
                                R.drawable.icon_rejump_exsm), null, null,
                        null);
            } else if (holder.mFeedReason == 2) {
                holder.reasonView.setText(mContext.getResources().getString(
                        R.string.new_clip_by_x, holder.mActorName));
                holder.reasonView.setCompoundDrawablesWithIntrinsicBounds(
                        mContext.getResources().getDrawable(
                                R.drawable.icon_add_exsm), null, null,
                        null);

            } else if (holder.mFeedReason == 5) {
                holder.reasonView.setText(mContext.getResources().getString(
                        R.string.invited_by_x, holder.mActorName));
                holder.reasonView.setCompoundDrawablesWithIntrinsicBounds(
                        mContext.getResources().getDrawable(
                                R.drawable.icon_invited_exsm), null, null,
                        null);
            } else {
                // Reason 0 or any reason without its own text hides the row, so the next visible
                // row must supply the white top background.
                holder.reason_row.setVisibility(View.GONE);
                setFirstTopBorderNeeded = FIRST_TOP_BORDER_NOT_NEEDED;
            }

            holder.mRejumped = cursor.getInt(40) > 0;
            // On the viewer's own cards the rejump button is made invisible but still takes up its
            // space; on other cards its selected state and icon follow the rejumped column.
            if (holder.mCreatorId == mCurrentUserId) {
                holder.rejumpButtonView.setVisibility(View.INVISIBLE);
            } else {
                holder.rejumpButtonView.setVisibility(View.VISIBLE);
                if (holder.mRejumped) {
                    holder.rejumpButtonView.setSelected(true);
                    holder.rejumpButtonView
                            .setImageResource(R.drawable.icon_rejump_pushed);
                } else {
                    holder.rejumpButtonView.setSelected(false);
                    holder.rejumpButtonView
                            .setImageResource(R.drawable.icon_rejump_teal_new);
                }
            }

            holder.titleView.setText((String) cursor.getString(1));

            String contributors = cursor.getString(15);
            holder.progressBar.setTag(holder);
            holder.allContributorsJson = contributors;
            holder.dotsButtonView.setTag(holder);
            holder.mSceneId = cursor.getLong(13);
            int scrollWidth = 0;
            // Cards with a negative scene id, or with column 14 set to 1, hide the add-clip and
            // invite buttons, so the thumbnail strip may span the screen width minus 16dp.
            if (holder.mSceneId < 0 || cursor.getInt(14) == 1) {
                holder.addClipButton.setVisibility(View.GONE);
                holder.inviteButton.setVisibility(View.GONE);
                if (mScrollLargeWidth == 0) {
                    mScrollLargeWidth = Util.getScreenSize(mContext)[0]
                            - Util.dipToPixel(mContext, 16);
                }
                scrollWidth = mScrollLargeWidth;
            } else {
                holder.addClipButton.setVisibility(View.VISIBLE);
                holder.inviteButton.setVisibility(View.VISIBLE);
                // Measured once from where the invite button sits on screen in the first card
                // bound this way, e.g. a 1080 pixel screen, button at x 900 and 16dp equal to 48
                // pixels give 132; later cards reuse the cached value.
                if (mScrollWidth == 0) {
                    int[] location = new int[2];
                    holder.inviteButton.getLocationOnScreen(location);
                    mScrollWidth = Util.getScreenSize(mContext)[0]
                            - location[0] - Util.dipToPixel(mContext, 16);
                }
                scrollWidth = mScrollWidth;
            }

            holder.followView.setTag(R.string.tag_hkey, holder.currentHkey);
            aView.setTag(R.string.tag_hkey, holder.currentHkey);
            // The creator sees an edit button in the follow slot; other users see follow only
            // while FollowCache reports they do not follow the creator, otherwise the slot is
            // invisible.
            if (holder.mCreatorId == mCurrentUserId) {
                holder.followView.setText(mContext.getResources().getString(
                        R.string.edit));
                holder.followViewContainer.setVisibility(View.VISIBLE);
            } else {
                if (!FollowCache.isFollowing(holder.mCreatorId)) {
                    holder.followView.setText(mContext.getResources()
                            .getString(R.string.follow));
                    holder.followViewContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.followViewContainer.setVisibility(View.INVISIBLE);
                }
            }

            holder.mLiked = cursor.getInt(9) > 0;
            holder.likerCount = cursor.getInt(10);
            if (holder.mLiked) {
                setLikesButtonAsLiked(holder);
            } else {
                setLikesButtonAsUnliked(holder);
            }

            LinkedText linkedText[] = null;
            Type t = new TypeToken<LinkedText[]>() {
            }.getType();
            linkedText = Util.gson.fromJson(cursor.getString(26), t);
            // setupLinkText's boolean decides whether the like row is shown; the first visible row
            // after a hidden reason row takes the plain white background and marks the border as
            // handled.
            if(holder.likeTextView.setupLinkText(cursor.getString(25), linkedText)) {
                holder.like_row.setVisibility(View.VISIBLE);
                if(setFirstTopBorderNeeded == FIRST_TOP_BORDER_NOT_NEEDED) {
                    holder.like_row
                            .setBackgroundResource(R.drawable.bg_pure_white);
                    setFirstTopBorderNeeded = FIRST_TOP_BORDER_MANAGED;
                }
            }
            else {
                holder.like_row.setVisibility(View.GONE);
            }

            if(holder.mTotalRejumps > 0) {
                holder.rejump_row.setVisibility(View.VISIBLE);
                // A count of exactly 1 selects the singular string; any other positive count
                // selects the plural one.
                holder.rejumpTextView.setText(mContext.getResources().getString(holder.mTotalRejumps == 1 ? R.string.x_rejump : R.string.x_rejumps, holder.mTotalRejumps));
                holder.rejumpTextView.setVisibility(View.VISIBLE);
                // Reached only if neither the reason row nor the like row has already claimed the
                // white background.
                if(setFirstTopBorderNeeded == FIRST_TOP_BORDER_NOT_NEEDED) {
                    holder.rejump_row
                            .setBackgroundResource(R.drawable.bg_pure_white_right);
                    setFirstTopBorderNeeded = FIRST_TOP_BORDER_MANAGED;
                }
            } else {
                holder.rejump_row.setVisibility(View.GONE);
                holder.rejumpTextView.setVisibility(View.GONE);
            }

            // The strip container is looked up again on every bind instead of being cached in
            // makeNewViewHolder.
            holder.thumbRowList = (LinearLayout) Util.findView(aView,
                    R.id.thumb_row_list);
            int imageWidthAndHeight = Util.dipToPixel(mContext, 36);


            holder.allClips = Util.gson.fromJson(holder.mVideoClips,
                    VideoClips[].class);
            // Merge consecutive clips by the same user into one thumbnail entry.
            for (VideoClips vc : holder.allClips) {
                // Clips without a small profile picture get no thumbnail; runs of clips by the
                // same user merge into the first clip of the run, whose duration grows. For
                // example, A 3s, A 2s, B 4s, A 1s becomes A 5s, B 4s, A 1s. The merged entry is
                // the same object as in allClips, so its duration changes there too.
                if(vc.profile_pic_small != null) {
                    if(holder.consolidatedDisplayPictureClips.size() == 0)
                        holder.consolidatedDisplayPictureClips.add(vc);
                    else if(vc.user_id == holder.consolidatedDisplayPictureClips.get(holder.consolidatedDisplayPictureClips.size() - 1).user_id) {
                        VideoClips clips = holder.consolidatedDisplayPictureClips
                                .get(holder.consolidatedDisplayPictureClips
                                        .size() - 1);
                        clips.duration += vc.duration;

                    }
                    else
                        holder.consolidatedDisplayPictureClips.add(vc);
                }
                else {
                    double a = vc.timestamp + vc.duration;
                }
            }
            // Old thumbnails are cleared first, because a recycled row still holds the strip of
            // the card it showed before.
            holder.thumbRowList.removeAllViews();
            holder.thumbRowScrollview = (HorizontalScrollView) Util.findView(aView, R.id.thumb_row_scrollview);
            holder.thumbRowScrollview.setSmoothScrollingEnabled(true);
            holder.thumbRowScrollview.setVerticalScrollBarEnabled(false);
            holder.thumbRowScrollview.setHorizontalScrollBarEnabled(false);
            ViewGroup.LayoutParams scrollParams = holder.thumbRowScrollview.getLayoutParams();
            scrollParams.width = scrollWidth;
            holder.thumbRowScrollview.setLayoutParams(scrollParams);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageWidthAndHeight, imageWidthAndHeight);
            params.setMargins(0, 0, marginRight, 0);
            // Records which user ids already have a thumbnail, so in the A, B, A example the
            // second A thumbnail is added but set GONE and tagged as hidden.
            Map<Long, Boolean> onlyOne = new HashMap<Long, Boolean>();
            holder.thumbRowList.setVisibility(View.VISIBLE);
            for (VideoClips vc : holder.consolidatedDisplayPictureClips) {
                long uid = vc.user_id;
                ImageView iv = new ImageView(mContext);
                vc.imageHolder = iv;
                holder.thumbRowList.addView(iv, params);
                if (!Strings.isNullOrEmpty(vc.profile_pic_small)) {
                    imageloader.displayImage(vc.profile_pic_small, iv);
                } else
                    iv.setImageResource(R.drawable.no_picture);

                // Each thumbnail carries the clip's timestamp, user id and username as tags; the
                // click listener reads id and username back from the view to open that user's
                // detail screen.
                iv.setTag(R.string.tag_timestamp, Double.valueOf(vc.timestamp));
                iv.setTag(R.string.tag_userid, Long.valueOf(vc.user_id));
                iv.setTag(R.string.tag_username, vc.username);
                iv.setTag(R.string.tag_timestamp, Double.valueOf(vc.timestamp));
                iv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String userid = v.getTag(R.string.tag_userid).toString();

                        long uid = Long.parseLong(userid);
                        String username = v.getTag(R.string.tag_username).toString();
                        UserDetailActivity.start(mContext, uid,
                                username);
                    }
                });
                if (onlyOne.containsKey(uid)) {
                    iv.setVisibility(View.GONE);
                    iv.setTag(R.string.tag_hidden, Boolean.valueOf(true));
                }
                onlyOne.put(uid, true);
            }

            // A trailing view, GONE from the start, is appended after the thumbnails; its height
            // comes from the strip's current height, which is 0 before the strip has been laid
            // out.
            LinearLayout.LayoutParams ivparams = new LinearLayout.LayoutParams(
                    scrollWidth - Util.dipToPixel(mContext, 37),
                    holder.thumbRowList.getHeight());
            ImageView iv = new ImageView(mContext);
            iv.setVisibility(View.GONE);
            holder.thumbRowList.addView(iv, ivparams);

            // The strip returns to its start because a recycled scroll view keeps the offset of
            // the previous card.
            holder.thumbRowScrollview.scrollTo(0, 0);
            holder.thumbRowScrollview.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch to the scroll view itself; the listener
                    // only records that the user has scrolled.
                    userScrollDetected = true;
                    return false;
                }
            });

            String sourceString = cursor.getString(32);
            Type listType = new TypeToken<ArrayList<Contributor>>() {
            }.getType();

            ArrayList<Contributor> shownContributors = Util.gson.fromJson(
                    sourceString, listType);

            for (int x = 0; x < shownContributors.size(); x++) {
                Contributor contributor = shownContributors.get(x);
            }

                // A poll status for the key marks a card whose upload is still running: the
                // uploading layout replaces the follow slot and the progress loop starts on this
                // holder's handler.
                VideoPollStatus videoStatus = mVideoPollManager.get(holder.currentHkey);
                if(videoStatus != null) {
                    holder.uploadingLayout.setVisibility(View.VISIBLE);
                    holder.followViewContainer.setVisibility(View.GONE);
                    UpdateProgressBarJob.updateProgressAndReschedule(mFeedAdapter, holder.progressBarHandler, holder.progressBar, holder.currentHkey);
                    holder.resume_image.setImageResource(R.drawable.btn_over_loading);
                }
                else {
                    // With no upload running, a positive column 21 shows the play icon and removes
                    // the card from the adapter's outdated map; otherwise only an error is logged.
                    if(cursor.getInt(21) > 0) {
                        mFeedAdapter.mOutdatedCardMap.remove(holder.currentHkey);
                        holder.resume_image
                                .setImageResource(R.drawable.icon_play);
                        holder.uploadingLayout.setVisibility(View.GONE);
                    }
                    else {
                        Util.log("ERROR: Video without clips.");
                    }
                }

            Type td = new TypeToken<LinkedText[][]>() {
            }.getType();

            // Column 31 holds one LinkedText array per comment, and the code below reads entries 0
            // to 3, one for each comment view.
            LinkedText[][] commentLinkText = Util.gson.fromJson(cursor.getString(31), td);

            // Only the first comment decides whether the comment row is shown; it takes the white
            // background when no earlier row has, without changing the border state.
            if(holder.listOfCommentTextView[0].setupLinkText(cursor.getString(27), commentLinkText[0])) {
                holder.comment_row.setVisibility(View.VISIBLE);
                if(setFirstTopBorderNeeded == FIRST_TOP_BORDER_NOT_NEEDED) {
                    holder.comment_row
                            .setBackgroundResource(R.drawable.bg_pure_white_right);
                }
            }
            else {
                holder.comment_row.setVisibility(View.GONE);
            }

            holder.listOfCommentTextView[1].setupLinkText(cursor.getString(28),commentLinkText[1]);
            holder.listOfCommentTextView[2].setupLinkText(cursor.getString(29),commentLinkText[2]);
            holder.listOfCommentTextView[3].setupLinkText(cursor.getString(30),commentLinkText[3]);

            // A non-null tag means a URL was loaded into this view before, so any pending load for
            // the recycled view is cancelled before the new one starts.
            if (holder.previewImageView.getTag() != null) {
                imageloader.cancelDisplayTask(holder.previewImageView);
            }
            String previewImageUrl = cursor.getString(2);
            if (!Strings.isNullOrEmpty(previewImageUrl)) {
                // The image is reloaded only when the URL differs from the one stored in the tag,
                // so rebinding the same card does not blank and refetch the preview.
                if (!previewImageUrl.equals(holder.previewImageView.getTag())) {
                    holder.previewImageView.setImageBitmap(null);
                    imageloader.displayImage(previewImageUrl,
                            holder.previewImageView);
                    holder.previewImageView.setTag(previewImageUrl);
                }
                // Once a card has a real preview URL, its temp cover files named with the preview
                // prefix and key are deleted.
                if (tempCoverMap.containsKey(holder.currentHkey)) {
                    Util.clearTempFilesContaining(mContext, PREVIEW_PREFIX + holder.currentHkey);
                    tempCoverMap.remove(prevHkey);
                }
            } else {
                // With no preview URL, a temp file whose name contains the card key is shown
                // instead and remembered in tempCoverMap.
                String tempCover = Util.findTempFileContaining(mContext,
                        holder.currentHkey);
                if (!Strings.isNullOrEmpty(tempCover)) {
                    tempCoverMap.put(holder.currentHkey, tempCover);
                    imageloader.displayImage(
                            Uri.fromFile(new File(tempCover)).toString(),
                            holder.previewImageView);
                }

            }

            // The creator picture follows the same cancel and compare-with-tag pattern as the
            // preview image.
            if (holder.thumb.getTag() != null) {
                imageloader.cancelDisplayTask(holder.thumb);
            }
            String creatorDisplayPictureUrl = cursor.getString(22);
            if (Strings.isNullOrEmpty(creatorDisplayPictureUrl)) {
                holder.thumb.setImageBitmap(null);
            } else if (!creatorDisplayPictureUrl.equals(holder.thumb.getTag())) {
                // The old bitmap is cleared first so the previous creator's picture is not shown
                // while the new one loads.
                holder.thumb.setImageBitmap(null);
                imageloader.displayImage(creatorDisplayPictureUrl, holder.thumb);
                holder.thumb.setTag(creatorDisplayPictureUrl);
            }

        // Holders are keyed by cursor position, and the holder last bound for a position is
        // stored. autoplay looks them up by that position.
        viewHolders.values().remove(holder);
        viewHolders.put(cursor.getPosition(), holder);

    }

    /**
     * Decides whether a card's preview is shown enough to autoplay, from its visible rectangle in
     * the preview's own coordinates; a null holder counts as not visible.
     */
    private boolean isCompletelyVisible(ViewHolder viewHolder) {
        boolean returnValue = false;
        if (viewHolder != null) {
            boolean isTopHalfVisible = false;
            boolean isBottomHalfVisible = false;
            Rect rectf = new Rect();
            viewHolder.previewImageView.getLocalVisibleRect(rectf);

            final int BAR_TO_HALF_VISIBLE = 55; // percent
            // Top case: the preview's top edge is on screen and more than 55% of its width is
            // visible, e.g. with width 1080 the visible height must exceed 594.
            isTopHalfVisible = rectf.top == 0 ? rectf.height() > rectf.width()*BAR_TO_HALF_VISIBLE/100 : false;
            // Bottom case: the bottom edge is on screen, the same 55% rule holds, and the visible
            // centre lies below half the width; a rectangle from 480 to 1080 in a 1080 preview has
            // centre 780, above 540, so it qualifies.
            isBottomHalfVisible = rectf.bottom == viewHolder.previewImageView.getHeight() ? rectf.height() > rectf.width()*BAR_TO_HALF_VISIBLE/100 && (int)rectf.exactCenterY() > rectf.width()/2 : false;
            returnValue = isTopHalfVisible || isBottomHalfVisible;
        }
        return returnValue;
    }

    /**
     * Tries the holder bound at position first and, if it is not visible enough, the one at
     * position + 1; a missing holder just fails the visibility check.
     */
    public void autoplay(int position) {
        ViewHolder viewHolder = viewHolders.get(position);

        ImageView playView = null;
        boolean thisView = isCompletelyVisible(viewHolder);
        if(thisView) {
            playView = viewHolder.playButton;
        }
        else {
            viewHolder = viewHolders.get(position + 1);
            thisView = isCompletelyVisible(viewHolder);
            if(thisView)
                playView = viewHolder.playButton;
        }
        // Skips the card checked last if its key matches the stored last-autoplayed key; any
        // exception thrown in this check is ignored and autoplay goes on.
        try {
            String lastAutoplayed = mDatastore.getString("last_autoplayed");
            if(lastAutoplayed != null && lastAutoplayed.equals(viewHolder.currentHkey))
                return;
        }
        catch (Exception ex) {

        }
        // Nothing happens unless one of the two cards qualified and its play button is not GONE.
        if(
                playView != null &&
                playView.getVisibility() != View.GONE) {

            // When Util.isAudioOn returns false, the volume is set to 0 before playback starts.
            if (!Util.isAudioOn(mContext)) {
                Util.setVolume(mContext, 0);
            }
            // The AUTOPLAY tag is set before the synthetic click, so the click handler can read it
            // from the view.
            playView.setTag(R.string.tag_options, AUTOPLAY);
            playView.callOnClick();
        }

    }

    // Adds up successively smaller shares of total while diff allows,
    // so the progress value grows ever slower towards total.
    private static int getDiff(int total, int diff, int factor) {
        // Example with total 100 and factor 2: diff 30 gives 30, diff 80 gives 50 + 15 = 65, and
        // diff 130 gives 50 + 25 + 3 = 78. Recursion stops once total / factor reaches 0, at
        // factor 128.
        int building = total / factor;
        if (diff >= building && building != 0)
            return (building + getDiff(total, (diff - building) / factor, factor * 2));
        else
            return diff;
    }

    /**
     * Holds one row's cached child views and the card data last bound to it; the class is an inner
     * class, so every holder belongs to one manager.
     */
    public class ViewHolder {
        public RelativeLayout rowFeedContainer;
        public TextView reasonView;
        public LinearLayout like_row;
        public LinearLayout rejump_row;
        public LinearLayout reason_row;
        public TextView ownerNameView;
        public TextView titleView;
        public String viewIDString;
        public ImageView previewImageView;
        public ImageView inviteButton;
        public ImageView playButton;
        public ImageView hiddenPlayButton;
        public ImageView resume_image;
        public ImageView dotsButtonView;
        public ImageView likeButtonView;
        public ImageView likeButtonIcon;
        public ImageView separator;
        public ImageView commentButtonView;
        public ImageView rejumpButtonView;
        public Button followButtonView;
        public Button followView;
        public LinearLayout followViewContainer;
        public ImageView thumb;
        public Integer hrefCounter;
        public TextView editorSPick;
        public Button addClipButton;
        String inviteUrl;
        public String currentHkey;
        public RelativeLayout videoContainer;
        public LinearLayout comment_row;
        public LinearLayout thumbRowList;
        public HorizontalScrollView thumbRowScrollview;
        public String allContributorsJson;
        public VideoClips[] allClips;
        public ArrayList<VideoClips> consolidatedDisplayPictureClips;
        public String mCreatorName;
        public VideoView videoView;
        public LinearLayout uploadingLayout;
        public String mVideoClips;
        public long mFeedScore;
        public long mSceneId;
        public SimpleComment mComments[];
        public long mActorId;
        public String mActorUsername;
        public long mCreatorId;
        public int mTotalRejumps;
        public String mCreatorUsername;
        public String mActorName;
        public boolean mRejumped;
        public int mCommentCount;
        public boolean mLiked;
        public int mFeedReason;
        public String mPlayUrl;
        public String mPlayLowqUrl;
        public ProgressBar progressBar;
        public Handler progressBarHandler;
        public int position;
        /**
         * Fixed at four entries; makeNewViewHolder fills each one from the comment0 to comment3
         * ids.
         */
        public LinkedTextView[] listOfCommentTextView = new LinkedTextView[4];
        public int likerCount;
        public LinkedTextView likeTextView;
        public TextView rejumpTextView;
        public static final int SHOWN_NUMBER_OF_LIKERS = 4;
        public ArrayList<UserCompact> mLatestLikers = new ArrayList<UserCompact>();
        public static final int MAX_NUMBER_OF_CONTRIBUTORS = 4;
        public ArrayList<Contributor> mContributors = new ArrayList<Contributor>();

        public SimpleComment mDescriptionComment;

        /**
         * A null invite URL stays null; otherwise the parameter is joined with '&' when the URL
         * already has a '?' and with '?' when it does not.
         */
        public String getInviteUrl() {
            if (inviteUrl != null) {
                if (inviteUrl.contains("?")) {
                    return inviteUrl + "&mtclk=andinv";
                } else
                    return inviteUrl + "?mtclk=andinv";
            }
            return null;
        }

        /**
         * Works on a copy, so mContributors is not changed.
         */
        public ArrayList<Contributor> getContributorsForThumbs() {
            ArrayList<Contributor> shownContributors = (ArrayList<Contributor>) mContributors
                    .clone();
            // With more than four contributors, the copy keeps the last four plus a placeholder
            // whose text is the hidden count. For six contributors c0 to c5, "+2" is appended and
            // indexes 1 and 0 are removed, leaving c2 to c5 and "+2". With four or fewer the loop
            // starts below 0 and nothing is removed.
            if (shownContributors.size() > MAX_NUMBER_OF_CONTRIBUTORS) {
                Contributor c = new Contributor();
                c.text = ("+" + (getNumberOfContributors() - MAX_NUMBER_OF_CONTRIBUTORS));
                shownContributors.add(c);
            }
            for (int x = getNumberOfContributors() - 1
                    - MAX_NUMBER_OF_CONTRIBUTORS; x >= 0; x--) {
                shownContributors.remove(x);
            }
            return shownContributors;
        }

        public int getNumberOfContributors() {
            return mContributors.size();
        }

        /**
         * Takes the first four likers in list order, but when the current user appears after the
         * list is full, the oldest entry is dropped so that user is shown. For L0 to L5 with the
         * user at L5, the result is L1, L2, L3, L5.
         */
        public ArrayList<UserCompact> getLikers(long currentUserId) {
            ArrayList<UserCompact> shownLikers = new ArrayList<UserCompact>();
            boolean currentUserLiked = false;
            for (UserCompact liker : mLatestLikers) {
                if (!currentUserLiked && liker.id == currentUserId
                        && shownLikers.size() >= SHOWN_NUMBER_OF_LIKERS) {
                    shownLikers.remove(0);
                    currentUserLiked = true;
                }
                if (shownLikers.size() < SHOWN_NUMBER_OF_LIKERS) {
                    shownLikers.add(liker);
                } else if (currentUserLiked)
                    break;
            }
            return shownLikers;
        }

        /**
         * Removes only the first matching liker and skips null entries.
         */
        public void removeLiker(long userId) {
            for (int x = 0; x < mLatestLikers.size(); x++) {
                if (mLatestLikers.get(x) != null
                        && mLatestLikers.get(x).id == userId) {
                    mLatestLikers.remove(x);
                    break;
                }
            }
        }

        /**
         * WiFi selects the normal play URL; any other connection type selects the low-quality URL.
         */
        public String getPlayUrlByConnection(Context c) {
            return Util.currentNetConnectionType(c) == Util.NetConnectionType.WIFI ? mPlayUrl
                    : mPlayLowqUrl;
        }

        /**
         * The local comment's altered text becomes the message, and its user fields are copied
         * into a new Contributor.
         */
        public SimpleComment getSimpleCommentsFromLocalComments(LocalComment l) {
            SimpleComment c = new SimpleComment();
            c.createdTs = l.createdTs;
            c.id = l.id;
            c.message = l.alterText;
            c.user = new Contributor(l.userid, l.username, l.fullName,
                    l.smallPic);
            return c;
        }

    }

    /**
     * Posted on a holder's Handler to refresh one card's upload progress. It holds only weak
     * references, so a pending job does not keep the adapter, bar or handler reachable.
     */
    static class UpdateProgressBarJob implements Runnable {

        private WeakReference<FeedAdapter> mFeedAdapterReference;
        private WeakReference<ProgressBar> mProgressBarReference;
        private WeakReference<Handler> mHandlerReference;
        private String mHkey;

        public UpdateProgressBarJob(FeedAdapter feedAdapter, Handler handler, ProgressBar bar, String hkey) {
            mFeedAdapterReference = new WeakReference<FeedAdapter>(feedAdapter);
            mProgressBarReference = new WeakReference<ProgressBar>(bar);
            mHandlerReference = new WeakReference<Handler>(handler);
            mHkey = hkey;
        }

        @Override
        public void run() {
            updateProgressAndReschedule(mFeedAdapterReference.get(), mHandlerReference.get(), mProgressBarReference.get(), mHkey);
        }

        /**
         * Runs one progress update and reposts itself, so at most one chain runs per handler
         * because all earlier pending work is cleared first. hkey must not be null.
         */
        public static void updateProgressAndReschedule(final FeedAdapter feedAdapter, final Handler handler, final ProgressBar progressBar, final String hkey) {

            if (handler != null)
                handler.removeCallbacksAndMessages(null);

            // The chain stops when the adapter or bar has been collected, or when the bar has no
            // holder tag.
            if (feedAdapter == null || progressBar == null)
                return;

            ViewHolder barCard = (ViewHolder)progressBar.getTag();
            if (barCard == null)
                return;

            // A recycled bar whose holder is now bound to a different card also stops the chain.
            if (!hkey.equals(barCard.currentHkey))
                return;

            VideoPollStatus videoPollStatus = VideoPollManager.getInstance().get(hkey);
            // A missing status means the upload is no longer tracked, so the adapter is requeried
            // to rebind from fresh data and no new job is posted.
            if (videoPollStatus == null) {
                feedAdapter.requery();
                return;
            }

            long now = VideoPollStatus.getTimestamp();
            // Elapsed time since the status was created, in the units of
            // VideoPollStatus.getTimestamp, is fed through getDiff, so 80 units show as 65.
            int partial = (int)(now - videoPollStatus.createdTs) / SINGLE;
            int diff = getDiff(TOTAL, partial, 2);

            progressBar.setProgress(diff);

            // A collected handler ends the chain after this last update.
            if (handler != null) {
                handler.postDelayed(new UpdateProgressBarJob(feedAdapter, handler, progressBar, hkey), PROGRESS_BAR_AUTO_REFRESH_MS);
            }
        }
    }

    private void setLikesButtonAsLiked(ViewHolder holder) {
        holder.likeButtonView.setSelected(true);
        holder.likeButtonView.setImageResource(R.drawable.icon_like_pushed);
    }

    private void setLikesButtonAsUnliked(ViewHolder holder) {
        holder.likeButtonView.setSelected(false);
        holder.likeButtonView.setImageResource(R.drawable.icon_like_teal_new);
    }

    /**
     * Reads column 4 from the first row the user provider returns for this id, and closes the
     * cursor before returning.
     */
    private String getUserFullname(long userId) {
        Cursor c = mContext.getContentResolver().query(
                UserProvider.buildUserUri(userId), null, null, null, null);
        c.moveToFirst();
        String fullName = c.getString(4);
        c.close();
        return fullName;
    }

}
