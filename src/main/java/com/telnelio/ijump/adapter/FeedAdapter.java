/*
 * Binds video-feed rows from a database cursor and handles every tap on a row's controls: playing,
 * liking, rejumping, following, commenting, inviting, sharing, editing and flagging. Row layout
 * and data filling go through VideoCardManager; each control resolves its row's ViewHolder and
 * acts on that holder's hkey and creator. Like, rejump, follow and flag requests are sent to
 * background services with ServiceResultReceivers that call back into onReceiveResult. Like and
 * rejump changes are written to the local cache before the server answers, and the owning fragment
 * is then told to reload. The owning fragments and mActivity are public fields that must be
 * assigned after construction.
 */
package com.telnelio.ijump.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.common.base.Optional;
import com.telnelio.ijump.EventTracker;
import com.telnelio.ijump.FollowCache;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.TelnelioBaseActivity;
import com.telnelio.ijump.R;
import com.telnelio.ijump.TextLinkClickListener;
import com.telnelio.ijump.UserDetailActivity;
import com.telnelio.ijump.UserListFollowActivity;
import com.telnelio.ijump.UserListInviteActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.VideoPollManager;
import com.telnelio.ijump.fragment.EditVideoFragment;
import com.telnelio.ijump.fragment.FeedFragment;
import com.telnelio.ijump.fragment.LoadClipFragment;
import com.telnelio.ijump.fragment.SearchFeedFragment;
import com.telnelio.ijump.fragment.UserDetailFragment;
import com.telnelio.ijump.fragment.VideoCardManager;
import com.telnelio.ijump.fragment.VideoCardManager.ViewHolder;
import com.telnelio.ijump.fragment.VideoPlayerManager;
import com.telnelio.ijump.model.VideoCard;
import com.telnelio.ijump.service.FlagService;
import com.telnelio.ijump.service.LikeService;
import com.telnelio.ijump.service.RejumpService;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.service.ServiceResultReceiver.IReceiver;
import com.telnelio.ijump.service.UserService;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.ExternalActivityFilter;
import com.telnelio.ijump.widget.ExternalActivityFilter.externalApp;
import com.telnelio.ijump.widget.LogCat;
import com.telnelio.ijump.widget.MenuDialog;
import com.telnelio.ijump.widget.MenuDialog.Builder;
import com.telnelio.ijump.widget.MenuDialog.Item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One adapter serves three host screens (main feed, search feed and user detail) through the
 * nullable fragment fields. It is also the click listener for most row views, the service result
 * sink, and the text-link listener.
 */
public class FeedAdapter extends CursorAdapter implements OnClickListener, IReceiver, TextLinkClickListener {
	/**
	 * Request codes are passed to the four ServiceResultReceivers and come back to
	 * onReceiveResult, which uses them to tell the replies apart.
	 */
	static final int REQUEST_CODE_FLAG_VIDEO = 1;
	static final int REQUEST_CODE_LIKE_VIDEO = 2;
	static final int REQUEST_CODE_FOLLOW_UNFOLLOW = 3;
	static final int REQUEST_CODE_REJUMP_VIDEO = 4;
	private LogCat logcat = new LogCat().t(this.getClass().getSimpleName());
	private final Context mContext;
	protected String mAppUsername, mBaseUrl;
	private Datastore mDatastore;
	private final long mCurrentUserId;
	private final LayoutInflater mInflater;
	private VideoCard mCurrentCard;
	
	/**
	 * Created when the adapter is built, so it is bound to the constructing thread's looper; the
	 * result receivers post their callbacks through it.
	 */
	Handler mHandler = new Handler();
	/**
	 * Popups are shown through mActivity.getFragmentManager(), so tapping dots, follow/edit or
	 * invite with this still null fails with a NullPointerException.
	 */
	public Activity mActivity; // MUST be publicly assigned after constructed

	// mFeedFragment will be non-null for the main video feed,
	// and possibly null for feed in the user profile page
	public FeedFragment mFeedFragment;
	public SearchFeedFragment mSearchFeedFragment;
	public UserDetailFragment mUserDetailFragment;
	/**
	 * When true, newView hides the bottom separator on each row it inflates.
	 */
	public boolean mSingleVideo = false;
	public final Map<String, Boolean> mOutdatedCardMap = new HashMap<>();
	public static final String IS_OUTDATED = "is outdated";
	/**
	 * Builds a fresh ViewHolder and fills a row from the cursor on every bind.
	 */
	public VideoCardManager videoCardManager;
	public FeedAdapter(Context context) {
		// The adapter starts with no cursor and with auto-requery off, so rows appear only after a
		// cursor is supplied later through the standard CursorAdapter methods.
		super(context, null, false);
		new LogCat("FeedAdapter activated").t("FeedAdapter").x();

		mContext = context;
		mInflater = LayoutInflater.from(context);
		mAppUsername = TelneLioApplication.getApplication().getUsername();
		mCurrentUserId = TelneLioApplication.getApplication().getUserId_2();
		mDatastore = TelneLioApplication.getApplication().getDatastore();
		mBaseUrl = TelneLioApplication.getApplication().getBaseUrl();
		
		// All four receivers report to this adapter and share mHandler; they are assigned here
		// because the fields are final.
		mFlagVideoResultReceiver = new ServiceResultReceiver(mHandler, this, REQUEST_CODE_FLAG_VIDEO);
		mLikeVideoResultReceiver = new ServiceResultReceiver(mHandler, this, REQUEST_CODE_LIKE_VIDEO);
		mFollowUnfollowResultReceiver = new ServiceResultReceiver(mHandler, this, REQUEST_CODE_FOLLOW_UNFOLLOW);
		mRejumpVideoResultReceiver = new ServiceResultReceiver(mHandler, this, REQUEST_CODE_REJUMP_VIDEO);
		
		// Because autoplayDisabled is fixed at true, the conditional takes its false branch and
		// mAutoplayEnabled is always false, whatever the Wi-Fi state.
		boolean autoplayDisabled = true;
		mAutoplayEnabled = autoplayDisabled || !Util.isWifiEnabled(mContext) ? false : Util.isWifiConnected(mContext);
		
        // The manager gets the same user id, name, base URL and autoplay flag that this adapter
        // uses, so both render and act with identical settings.
        videoCardManager = new VideoCardManager(context,mDatastore, mCurrentUserId, this,mAppUsername,mBaseUrl, mAutoplayEnabled);
	}
	
	/**
	 * Builds the public watch link with the current user as inviter. For example, hkey "abc" and
	 * user 42 give base + "/watch/abc?mtclk=andshr&inviter_id=42". A null base URL becomes the
	 * text "null" through String.valueOf.
	 */
	private String getShareUrl(String hkey){
		return new StringBuilder(String.valueOf(mBaseUrl)).append("/").append("watch").append("/").append(hkey).append("?mtclk=andshr&inviter_id=").append(mCurrentUserId).toString();
	}
	
	/**
	 * Chooses the owner wording when the viewer created the video and the generic wording
	 * otherwise. It then registers that text for each supported external app key; only some keys
	 * also get the subject line.
	 */
	private ExternalActivityFilter setShareVideoTexts(final ViewHolder holder) {
		Resources res = mContext.getResources();
		String shareSubject = res.getString(R.string.share_video_subject);
		String shareText;
		String shareTextShort;

		if (holder.mCreatorId == mCurrentUserId) {
			shareText = res.getString(R.string.share_video_text_my,getShareUrl(holder.currentHkey));

		} else {
			shareText = res.getString(R.string.share_video_text_this,getShareUrl(holder.currentHkey));

		}
		// The short and long share texts are the same string here; they are kept as separate
		// variables because the apps are registered with one or the other.
		shareTextShort = shareText;

		final ExternalActivityFilter filter = new ExternalActivityFilter(mContext);
		filter.setExtra("Facebook", R.string.facebook, shareTextShort,null);
		filter.setExtra("Twitter", R.string.twitter, shareTextShort,null);
		filter.setExtra("Tumblr", R.string.tumblr, shareText,shareSubject);
		filter.setExtra("Google+", R.string.google_plus, shareTextShort,null);
		filter.setExtra("Messaging", R.string.text_message, shareText,shareSubject);
		filter.setExtra("Gmail", R.string.gmail, shareText,shareSubject);
		filter.setExtra("Email", R.string.email, shareText,shareSubject);
		return filter;
	}

	/**
	 * Lists one entry per installed supported app, then a copy-link entry and a cancel entry.
	 * Picking an app hands the prepared text to that app and records an analytics event.
	 */
	private MenuDialog buildSharePopup(final ViewHolder holder) {
		Builder builder = new MenuDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.share_video_title));
		final ExternalActivityFilter filter = setShareVideoTexts(holder);
		// Only apps the filter reports as installed become menu entries, so on a device with none
		// of them the menu shows just copy-link and cancel.
		final List<externalApp> apps = filter.getInstalledSupportedApps();
		for (int i = 0; i < apps.size(); i++) {
			final externalApp ea = apps.get(i);
			builder.addItem(new Item(ea.getLabel(), 4, new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					filter.share(ea.getName());
					EventTracker.addEvent("Video Share "+ea.getName()+" Clicked");
				}
			}).setDrawableLeft(builder.resizeDrawable(ea.getIcon(),30,30)));			
		}
		builder.addItem(new Item(mContext.getString(R.string.copy_link), 4, new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cbm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the same inviter-tagged URL that getShareUrl builds for shared text.
				ClipData clip = ClipData.newPlainText(mContext.getResources().getString(R.string.share_the_video), getShareUrl(holder.currentHkey));
				cbm.setPrimaryClip(clip);
				EventTracker.addEvent("Video Share Copy Clicked");
				Util.toast(mActivity, R.string.done);
			}
		}).setDrawableLeft(builder.resizeDrawable(R.drawable.copy_to_clipboard,30,30)));
		builder.addItem(new Item(mContext.getString(R.string.cancel), 0, null));
		return builder.build();
	}
	
	/**
	 * Builds the same kind of filter as the share version, but uses the video's invite URL. The
	 * subject holds the title, cut to 30 characters by Util.truncate.
	 */
	private ExternalActivityFilter setInviteCostarsTexts(final ViewHolder holder) {
		Resources res = mContext.getResources();
		String title = holder.titleView.getText().toString();
		String costarSubject = res.getString(R.string.add_to_my_video,Util.truncate(title, 30));
		String costarText;
		String costarTextShort;

		if (holder.mCreatorId == mCurrentUserId) {
			costarText = res.getString(R.string.invite_video_text_my,holder.getInviteUrl());

		} else {
			costarText = res.getString(R.string.invite_video_text_this,holder.getInviteUrl());

		}
		costarTextShort = costarText;
		final ExternalActivityFilter filter = new ExternalActivityFilter(mContext);
		filter.setExtra("Facebook", R.string.facebook, costarTextShort,null);
		filter.setExtra("Twitter", R.string.twitter, costarTextShort,null);
		filter.setExtra("Tumblr", R.string.tumblr, costarText,costarSubject);
		filter.setExtra("Google+", R.string.google_plus, costarTextShort,null);
		filter.setExtra("Messaging", R.string.text_message, costarText,costarSubject);
		filter.setExtra("Gmail", R.string.gmail, costarText,costarSubject);
		filter.setExtra("Email", R.string.email, costarText,costarSubject);
		return filter;
	}
	
	/**
	 * The holder's values are copied into finals before the menu is built. The in-app invite entry
	 * therefore uses the row's state from when the popup opened, even if the row view is later
	 * rebound to another card.
	 */
	private MenuDialog buildInvitePopup(final ViewHolder holder) {
		final String hkey = holder.currentHkey;
		final String title = holder.titleView.getText().toString();
		final String inviteUrl = holder.getInviteUrl();
		final long creatorId = holder.mCreatorId; 
		final String creatorName = holder.mCreatorName;
		Builder builder = new MenuDialog.Builder(mContext);
		builder.setTitle(R.string.invite_costars);
		builder.addItem(new Item(mContext.getString(R.string.telnelio), 4, new OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteTelnelioContributors(hkey,title, inviteUrl, creatorId, creatorName);
				EventTracker.addEvent("Video Invite Telnelio Clicked");
			}
		}).setDrawableLeft(builder.resizeDrawable(R.drawable.telnelio_icon,30,30)));
		final ExternalActivityFilter filter = setInviteCostarsTexts(holder);
		final List<externalApp> apps = filter.getInstalledSupportedApps();
		for (int i = 0; i < apps.size(); i++) {
			final externalApp ea = apps.get(i);
			builder.addItem(new Item(ea.getLabel(), 4, new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					filter.share(ea.getName());
					EventTracker.addEvent("Video Invite "+ea.getName()+" Clicked");
				}
			}).setDrawableLeft(builder.resizeDrawable(ea.getIcon(),30,30)));			
		}
		builder.addItem(new Item(mContext.getString(R.string.copy_link), 4, new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cbm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Invite to video url", inviteUrl);
				cbm.setPrimaryClip(clip);
				EventTracker.addEvent("Video Invite Copy Clicked");
				Util.toast(mActivity, R.string.done);
			}
		}).setDrawableLeft(builder.resizeDrawable(R.drawable.copy_to_clipboard,30,30)));
		builder.addItem(new Item(mContext.getString(R.string.cancel), 0, null));
		return builder.build();
	}
	
	/**
	 * Builds a menu with three actions: in-app invite, system share chooser and copy link. Unlike
	 * buildInvitePopup, it reads the holder lazily inside each click, so the values come from the
	 * row at click time.
	 */
	private MenuDialog buildInvitePopupOld2Step(final ViewHolder holder) {
		Builder builder = new MenuDialog.Builder(mContext);
		builder.setTitle(R.string.invite_costars);
		
		// Invite TELNELIO contributors
		builder.addItem(new Item(mContext.getString(R.string.invite_telnelio_friends), 1, new OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteTelnelioContributors(
						holder.currentHkey,
						holder.titleView.getText().toString(),
						holder.getInviteUrl(),
						holder.mCreatorId, 
						holder.mCreatorName);
			}
		}));

		// Invite other contributors
		builder.addItem(new Item(mContext.getString(R.string.invite_with_other_apps), 1, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Resources res = mContext.getResources();
				// A plain-text ACTION_SEND wrapped in a chooser lets any installed app receive the
				// invite. The title of the chooser is the invite heading.
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				String shareSubject = res.getString(R.string.add_to_this_telnelio_video);
				String shareText;

				shareIntent.setType("text/plain");

				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);

				if (holder.mCreatorId == mCurrentUserId) {
					shareText = res.getString(R.string.invite_video_text_my,holder.getInviteUrl());
				} else {
					shareText = res.getString(R.string.invite_video_text_this,holder.getInviteUrl());
				}

				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				String sharePopupTitle = res.getString(R.string.invite_costars);

				mContext.startActivity(Intent.createChooser(shareIntent, sharePopupTitle));
				EventTracker.addEvent("Video Invite Other Clicked");
			}
		}));
		
		builder.addItem(new Item(mContext.getString(R.string.copy_link), 1, new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cbm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Invite to video url", holder.getInviteUrl());
				cbm.setPrimaryClip(clip);
				EventTracker.addEvent("Video Invite Copy Clicked");
				Util.toast(mActivity, R.string.done);
			}
		}));
		
		builder.addItem(new Item(mContext.getString(R.string.cancel), 0, null));
		return builder.build();
	}
	
	/**
	 * Opened from the row's dots button. It offers share through the system chooser and report;
	 * report opens a separate confirmation dialog.
	 */
	private MenuDialog buildReportPopup(final ViewHolder holder) {
		Builder builder = new MenuDialog.Builder(mContext);
		builder.addItem(new Item(mContext.getString(R.string.share_video_title), 1, new OnClickListener() { // onClick for share
			@Override
			public void onClick(View v) {
				shareVideoViaIntent(holder);
				EventTracker.addEvent("Feed Other Clicked");
			}
		}));
		
		builder.addItem(new Item(mContext.getString(R.string.report), 2, new OnClickListener() {
			@Override
			public void onClick(View v) {
				buildReportDialog(holder).show(mActivity.getFragmentManager(), "menu_dialog");
			}
		}));
		
		builder.addItem(new Item(mContext.getString(R.string.cancel), 0, null));
		
		return builder.build();
	}

	/**
	 * The flag request starts only when the user confirms. FlagService receives the hkey and the
	 * flag receiver, and the flag reply is ignored in onReceiveResult.
	 */
	private MenuDialog buildReportDialog(final ViewHolder holder) {
		return Builder.newYesNoAlertDialog(mContext, 
			Util.getStringFromRId(mContext, R.string.are_you_sure_flag_video_title), 
			String.format(Util.getStringFromRId(mContext, R.string.are_you_sure_flag_video_body), holder.titleView.getText().toString()),
			R.string.flag, 
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent flagIntent = new Intent(mContext, FlagService.class);
					flagIntent.setData(FlagService.URI_FLAG_VIDEO);
					
					String hkey = holder.currentHkey;
					flagIntent.putExtra("hkey", hkey);
					flagIntent.putExtra("result_receiver", mFlagVideoResultReceiver);
					mContext.startService(flagIntent);
				}
			}, R.string.cancel);
	}
	
	/**
	 * Both edit entries open an editor for the row's hkey with no preselected media, passing
	 * Optional.absent().
	 */
	private MenuDialog buildVideoEditPopup(final ViewHolder holder) {
		Builder builder = new MenuDialog.Builder(mContext);
		// Edit clips
		builder.addItem(new Item(mContext.getString(R.string.edit_clips), 1, new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadClipFragment.startActivity(mContext, holder.currentHkey, Optional.<android.net.Uri>absent());
				EventTracker.addEvent("Feed Edit Clips Clicked");
			}
		}));
		
		// Edit Description // Video Title
		builder.addItem(new Item(mContext.getString(R.string.edit_info), 1, new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditVideoFragment.startActivity(mContext, holder.currentHkey, Optional.<android.net.Uri>absent());
				EventTracker.addEvent("Feed Edit Clicked");
			}
		}));
		
		builder.addItem(new Item(mContext.getString(R.string.cancel), 0, null));
		
		return builder.build();
	}
	
	/**
	 * Every attached host fragment reloads from the local database, not just the first one found.
	 * Like and rejump call this after writing the cache so the change shows at once.
	 */
	public void requery() {
		if (mFeedFragment != null) {
			mFeedFragment.reloadFromLocalDB();
		}
		if (mSearchFeedFragment != null) {
			mSearchFeedFragment.reloadFromLocalDB();
		}
		if (mUserDetailFragment != null) {
			mUserDetailFragment.reloadFromLocalDB();
		}
	}

	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	};

	/**
	 * A new ViewHolder is made on each bind, even for recycled views, and loadNewCard fills the
	 * row from the cursor's current position.
	 */
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		ViewHolder vh = videoCardManager.makeNewViewHolder(v);
		videoCardManager.loadNewCard(v, cursor, mCurrentUserId, vh);
	}

	@Override
	public void onTextLinkClick(View textView, String clickedString) {
		Log.v("Hyperlink clicked is :: "+ clickedString,"Hyperlink clicked is :: "+ clickedString);
	}

	/**
	 * Computed once in the constructor and passed to each VideoPlayerManager created on play.
	 */
	private boolean mAutoplayEnabled;
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.row_feed, null);
		ImageView likeButtonView = (ImageView) Util.findView(v, R.id.button_like);
		ImageView commentButtonView = (ImageView) Util.findView(v, R.id.button_comment);
		ImageView inviteButton = (ImageView) Util.findView(v, R.id.btn_invite);
		ImageView rejumpButtonView = (ImageView) Util.findView(v, R.id.button_rejump);
		ImageView playButton = (ImageView) Util.findView(v, R.id.resume);
		ImageView hiddenPlayButton = (ImageView) Util.findView(v, R.id.hidden_resume);
		ImageView unmuteView =(ImageView) Util.findView(v, R.id.unmute);
		Button addClipButton = (Button) Util.findView(v, R.id.add_clip_btn);
		ImageView dotsButtonView = (ImageView) Util.findView(v, R.id.button_dots);
		TextView titleView = (TextView) Util.findView(v, R.id.title);
		TextView ownerNameView = (TextView) Util.findView(v, R.id.owner_name);
		ImageView thumb = (ImageView) Util.findView(v, R.id.thumb_user);
		TextView rejumpTextView = (TextView) Util.findView(v, R.id.rejump_textview);
		TextView reason=(TextView) Util.findView(v, R.id.reason);
		Button followButton= (Button) Util.findView(v, R.id.follow);
		if(mSingleVideo){
			ImageView separator=(ImageView)Util.findView(v, R.id.separator_bottom);
			separator.setVisibility(View.GONE);
		
		}
		setSquaredViews(v);
		TextView othersView=(TextView) Util.findView(v, R.id.others);

		ownerNameView.setOnClickListener(this);
		followButton.setOnClickListener(this);

		likeButtonView.setOnClickListener(this);
		commentButtonView.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		hiddenPlayButton.setOnClickListener(this);
		addClipButton.setOnClickListener(this);
		rejumpButtonView.setOnClickListener(this);
		titleView.setOnClickListener(this);
		thumb.setOnClickListener(this);
		reason.setOnClickListener(this);
		rejumpTextView.setOnClickListener(this);
		// The dots button casts its own tag to ViewHolder instead of calling getViewHolder. It
		// therefore needs the holder set directly on that view.
		dotsButtonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				buildReportPopup(holder).show(mActivity.getFragmentManager(), "menu_dialog");
			}
		});
		return v;
	}
	
	/**
	 * Makes the video container, preview and video view square at full screen width. For example,
	 * a 1080-pixel-wide screen gives each view 1080 by 1080.
	 */
	private void setSquaredViews(View v){
		RelativeLayout videoContainer= (RelativeLayout) Util.findView(v, R.id.video_container);
		ImageView previewView= (ImageView) Util.findView(v, R.id.preview);
		VideoView videoView= (VideoView) Util.findView(v, R.id.video_view);
		int w= Util.getScreenSize(mContext)[0];
		videoContainer.getLayoutParams().width=w;
		videoContainer.getLayoutParams().height=w;
		previewView.getLayoutParams().width=w;
		previewView.getLayoutParams().height=w;
		videoView.getLayoutParams().width=w;
		videoView.getLayoutParams().height=w;
	}
	
	/**
	 * Walks up from the clicked view through its parents until one has a ViewHolder tag. A clicked
	 * view must therefore sit inside a row whose tag, or an ancestor's tag, is the holder.
	 */
	public static ViewHolder getViewHolder(View view){
		ViewHolder holder =view.getTag() instanceof ViewHolder? (ViewHolder) view.getTag():null;
		if(holder ==null){
			holder = getViewHolder((View) view.getParent());
		}
		return holder;
	}
	
	@Override
	public void onClick(View view) {
		// Every branch except the default one relies on this holder being found.
		ViewHolder holder = getViewHolder(view);
		switch (view.getId()) {
		case R.id.thumb_user:
		case R.id.owner_name:
			if (holder.mCreatorUsername != null) {
				UserDetailActivity.start(mContext, holder.mCreatorId, holder.mCreatorUsername);
			}
			break;

		case R.id.resume:
		case R.id.hidden_resume:
			// An autoplay start marks the button with a non-empty tag_options value. The value is
			// read and then cleared so a later manual tap counts as a click. A missing tag makes
			// toString throw, which is caught and leaves isAutoplay null, meaning a manual tap.
			String isAutoplay = null;
			try {
				isAutoplay = view.getTag(R.string.tag_options).toString();
				view.setTag(R.string.tag_options, "");
			} catch (Exception e) {
			}
			// An entry in VideoPollManager for this hkey means the video is not playable yet. A
			// manual tap shows a toast and reloads the feed, while an autoplay trigger stops
			// silently.
			if (VideoPollManager.getInstance().get(holder.currentHkey) != null) {
				if(Strings.isNullOrEmpty(isAutoplay)){
					toast(R.string.video_not_still_worked);
					reloadFeedFromServer();
					EventTracker.addEvent("Feed Play Outdated","hkey",holder.currentHkey);
				}
				break;
			}
			// An empty URL for the current connection gets the same toast and reload treatment.
			// Otherwise a new VideoPlayerManager is created for every play request.
			String playUrl = holder.getPlayUrlByConnection(mContext);
			if (Strings.isNullOrEmpty(playUrl)) {
				toast(R.string.video_not_still_worked);
				reloadFeedFromServer();
			} else {
				VideoPlayerManager vpm = new VideoPlayerManager(view, mContext, this, holder, mAutoplayEnabled, mDatastore);
				vpm.start_video(playUrl, 
						holder.currentHkey, 
						holder.mVideoClips
						);
			}
			// Logged whether or not playback started, labelled as click or autoplay from the tag
			// read above.
			EventTracker.addEvent("Feed Play "+(Strings.isNullOrEmpty(isAutoplay)?"Clicked":"Triggered by Autoplay"),"hkey",holder.currentHkey,"url","url",Util.stripHostFromUrl(playUrl));
			break;
		
		case R.id.follow:
			// The button's label decides the action. The follow string means follow; any other
			// label opens the edit menu instead.
			String text = ((Button) view).getText().toString();
			if (text.equals(mContext.getResources().getString(R.string.follow))) {
				long id = holder.mCreatorId;
				// The creator is added to FollowCache and the list redrawn before the server
				// request, so the button changes at once. The service reply then refreshes user
				// detail through onReceiveResult.
				followNow(id);
				UserService.Builder builder = new UserService.Builder(mContext);
				builder.resultReceiver(mFollowUnfollowResultReceiver);
				builder.startFollow(holder.mCreatorUsername, id);
			

			} else {
				EventTracker.addEvent("Feed Edit Clicked");
				buildVideoEditPopup(holder).show(mActivity.getFragmentManager(), "menu_dialog");;
				
			}
			break;
		
		case R.id.btn_invite:
			buildInvitePopupOld2Step(getViewHolder(view)).show(mActivity.getFragmentManager(), "menu_dialog");
			
			// Opening the invite menu also starts a sync of the latest follows through
			// UserService.
			new UserService.Builder(mActivity)
				.startSyncLatestFollows();
			
			EventTracker.addEvent("Feed Add Contrib Clicked");
			break;
		case R.id.add_clip_btn:
			// Adding a clip needs the host activity to be a TelnelioBaseActivity; any other host
			// throws IllegalStateException.
			if (mActivity instanceof TelnelioBaseActivity) {
				((TelnelioBaseActivity) mActivity).startAddClip(holder.currentHkey, holder.mSceneId);
			} else {
				throw new IllegalStateException("SAM CAUSED THIS");
			}
			EventTracker.addEvent("Feed Add Clip Clicked");
			break;
		case R.id.reason:
			UserDetailActivity.start(mContext, holder.mActorId, holder.mActorUsername);
			break;
		case R.id.rejump_textview:
			UserListFollowActivity.startListRejumpers(mContext, holder.currentHkey);
			break;
			
		case R.id.button_like:
			// Rows without an hkey ignore like taps.
			if (holder.currentHkey == null) {
				break;
			}
			
			// mLiked is the state before the tap. True sends an unlike and false sends a like.
			boolean like = holder.mLiked;
			
			Intent intent = new Intent(mContext, LikeService.class);
			intent.setData(like ? LikeService.URI_UNLIKE_VIDEO : LikeService.URI_LIKE_VIDEO);
			intent.putExtra("hkey", holder.currentHkey);
			intent.putExtra("result_receiver", mLikeVideoResultReceiver);
			mContext.startService(intent);

			// After the service call starts, the cached like state is flipped and the count
			// adjusted without waiting for the server. For example, unliked with likerCount 5
			// becomes liked with 6, and liked with 5 becomes unliked with 4.
			EventTracker.addEvent("Feed Like Clicked");
			
			// UPDATE UI
			LikeService.updateVideoLikeInCache(
					holder.currentHkey,
					mCurrentUserId,
					mAppUsername,
					!like,
					(like ? -1 : 1) + holder.likerCount,
					mContext);
			// The last-started player is marked doNotReset before requery reloads the rows.
			if (VideoPlayerManager.previousPlayer != null) {
				VideoPlayerManager.previousPlayer.doNotReset = true;
			}	 
			requery();
			break;
			
		case R.id.button_comment:
			EventTracker.addEvent("Feed Comment Clicked");
			startCommentActivity(holder.currentHkey, holder.mCreatorId, true);
			break;
		
		case R.id.button_rejump:
			// Works like the like branch, using mRejumped and mTotalRejumps. For example, not
			// rejumped with 3 becomes rejumped with 4 in the cache before the service replies.
			boolean rejump = holder.mRejumped;
			
			intent = new Intent(mContext, RejumpService.class);
			intent.setData(rejump ? RejumpService.URI_UNREJUMP_VIDEO : RejumpService.URI_REJUMP_VIDEO);
			intent.putExtra("hkey", holder.currentHkey);
			intent.putExtra("result_receiver", mRejumpVideoResultReceiver);
			mContext.startService(intent);
			EventTracker.addEvent("Feed Rejump Clicked");
			
			// UPDATE UI
			RejumpService.updateVideoRejumpsInCache(
					holder.currentHkey,
					mCurrentUserId,
					mAppUsername,
					!rejump,
					(rejump ? -1 : 1) + holder.mTotalRejumps,
					mContext);
			
			if (VideoPlayerManager.previousPlayer != null) {
				VideoPlayerManager.previousPlayer.doNotReset = true;
			}
			requery();
			break;
		
		default:
			// Views not matched by id are handled by their tags. A user-id and user-name pair
			// opens that profile, and Long.parseLong requires the id tag to be numeric. A
			// contributors tag opens the contributor list for the row's video.
			if (view.getTag(R.string.tag_userid) != null && view.getTag(R.string.tag_username) != null) {
				// View was another person's view
				String userid = view.getTag(R.string.tag_userid).toString();
				long uid = Long.parseLong(userid);
				String username = view.getTag(R.string.tag_username).toString();
				
				UserDetailActivity.start(mContext, uid, username);
				EventTracker.addEvent("Feed Cast Clicked");
			} else if (view.getTag(R.string.tag_contributors) != null) {
				UserListFollowActivity.startListContributors(mContext, holder.currentHkey, view.getTag(R.string.tag_contributors).toString());
				EventTracker.addEvent("Feed More Casts Clicked");
			}
			break;
		}
	}

	@Override
	public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
		switch (requestCode) {
		case REQUEST_CODE_FLAG_VIDEO:
			break;
			
		case REQUEST_CODE_LIKE_VIDEO:
			if (mUserDetailFragment != null) {
				mUserDetailFragment.reloadUserDetailFromLocalDB();
			}
			break;
		
		case REQUEST_CODE_FOLLOW_UNFOLLOW:
			if (mUserDetailFragment != null) {
				mUserDetailFragment.reloadUserDetailFromLocalDB();
			}
			break;
			
		case REQUEST_CODE_REJUMP_VIDEO:
			if (mUserDetailFragment != null) {
				mUserDetailFragment.reloadUserDetailFromLocalDB();
			}
			break;
		}
	}
	
	private final ServiceResultReceiver mFlagVideoResultReceiver;
	private final ServiceResultReceiver mLikeVideoResultReceiver;
	private final ServiceResultReceiver mFollowUnfollowResultReceiver;
	private final ServiceResultReceiver mRejumpVideoResultReceiver;
	/**
	 * Sends the request to the first attached host in the order feed, search, user detail. With
	 * none attached, nothing happens.
	 */
	public void startCommentActivity(String hkey, long videoOwnerId, boolean startKeyboard) {
		if (mFeedFragment != null) {
			mFeedFragment.startCommentActivity(this, hkey, videoOwnerId, startKeyboard);
		}
		else if (mSearchFeedFragment != null) {
			mSearchFeedFragment.startCommentActivity(this, hkey, videoOwnerId, startKeyboard);
		}
		else if (mUserDetailFragment != null) {
			mUserDetailFragment.startCommentActivity(this, hkey, videoOwnerId, startKeyboard);
		}
	}
	
	/**
	 * If Util.toast throws, for example when mActivity is null, it tries the feed fragment's
	 * activity, then the search fragment's activity, and finally a plain Toast on the adapter's
	 * context.
	 */
	private void toast(int stringId) {
		try {
			Util.toast(mActivity, stringId);
		} catch (Exception e) {
			Util.log("YOUR ATTENTION PLEASE, mActivity IN FeedAdapter IS NULL");
			if (mFeedFragment != null) {
				Util.toast(mFeedFragment.getActivity(), stringId);
			}
			else if (mSearchFeedFragment != null) {
				Util.toast(mSearchFeedFragment.getActivity(), stringId);
			} else {
				Toast.makeText(mContext, stringId, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Only the feed or search fragment is asked to reload, in that order; the user detail screen
	 * is not. The last-started player is reset either way.
	 */
	public void reloadFeedFromServer() {
		if (mFeedFragment != null) {
			mFeedFragment.reloadFeedFromServer();
		}
		else if (mSearchFeedFragment != null) {
			mSearchFeedFragment.reloadFeedFromServer();
		}
		
		if (VideoPlayerManager.previousPlayer != null) {
			VideoPlayerManager.previousPlayer.reset();
		}
	}
	
	/**
	 * Updates FollowCache and redraws at once; the follow request itself is sent separately by the
	 * caller.
	 */
	public void followNow(long mCreatorId){
		FollowCache.add(mCreatorId);
		notifyDataSetChanged();
	}
	/**
	 * Removes the creator from FollowCache and redraws, undoing followNow's local state.
	 */
	public void unfollowNow(long mCreatorId){
		FollowCache.remove(mCreatorId);
		notifyDataSetChanged();
	}
	
	/**
	 * Opens the in-app invite list for this video, passing false as the last argument.
	 */
	private void inviteTelnelioContributors(String hkey, String title, String inviteUrl, long creatorId, String creatorName) {
		UserListInviteActivity.startVideoInviteJcOnly(
				mContext,
				hkey,
				title,
				inviteUrl,
				creatorId,
				creatorName,
				false);
	}
	
	/**
	 * Builds the same owner or generic share text as setShareVideoTexts. It sends the text through
	 * the system chooser instead of the custom app menu.
	 */
	public void shareVideoViaIntent(final ViewHolder holder){
		Resources res = mContext.getResources();
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		String shareSubject = res.getString(R.string.share_video_subject);
		String shareText;

		shareIntent.setType("text/plain");

		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);

		if (holder.mCreatorId == mCurrentUserId) {
			shareText = res.getString(R.string.share_video_text_my,getShareUrl(holder.currentHkey));
		} else {
			shareText = res.getString(R.string.share_video_text_this,getShareUrl(holder.currentHkey));
		}

		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		String sharePopupTitle = res.getString(R.string.share_video_title);

		mContext.startActivity(Intent.createChooser(shareIntent, sharePopupTitle));
	}
	
}
