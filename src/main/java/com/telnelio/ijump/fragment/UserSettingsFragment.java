/*
 * Shows and edits the signed-in user's profile settings (names, email, tagline, website, opt-in
 * flags, autoplay, autoshare) and uploads a new profile photo. onCreateView binds the views and
 * prepares the optional autoshare rows and fb login parts. onActivityCreated then reads the user
 * id and name from arguments or the activity intent, loads or rebuilds the User model and wires
 * every listener. saveSettings validates the fields and sends the model to SettingsService, and a
 * chosen image is decoded, cropped, rotated and sent the same way. Service replies, including fb
 * login and sign-out, come back through mResultReceiver into onReceiveResult, which decides
 * whether to persist, alert or finish the activity.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telnelio.ijump.AppStartPoint;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.R;
import com.telnelio.ijump.StaticWebActivity;
import com.telnelio.ijump.UserSettingsActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.service.LoginService;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.service.SettingsService;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.CheckboxManager;
import com.telnelio.ijump.widget.LogCat;
import com.telnelio.ijump.widget.TumblrUtil;
import com.telnelio.ijump.widget.TwitterUtil;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class UserSettingsFragment extends Fragment 
							      implements ServiceResultReceiver.IReceiver, ImageChooserListener {
	
	public static final int REQUEST_CAMERA_CAPTURE = 1;
	public static final int REQUEST_PIC_CROP = 2;
	
	/**
	 * Settings kept only on the device. Autoplay is persisted inverted under "autoplay_disabled",
	 * so a missing key (default false) reads as autoplay on.
	 */
	private class LocalSettings {
		public boolean autoplayEnabled;
	}
	protected LogCat logcat = new LogCat().t(this.getClass().getSimpleName());
	
	/**
	 * Must be zero or more. onActivityCreated fails its precondition when the argument is missing
	 * and the -1 default is used.
	 */
	private long mUserId;
	private String mUsername;
	private String mMugshotUrl;
	/**
	 * Stays empty until a 1002 result supplies "profile_pic_medium". backToProfile hands back
	 * whatever it holds.
	 */
	private String newMugShotUrl="";
	private String mFbUid;
	private ImageView mUserPhotoView;
	private TextView mFirstnameView;
	private TextView mLastnameView;
	private TextView mEmailView;
	private TextView mTaglineView;
	private TextView mWebsiteView;
	private ImageView mBackToProfile;
	private TextView mTopPickEnabled;
	private CheckboxManager mTopPickManager;
	private TextView mAutoplayEnabled;
	private CheckboxManager mAutoplayManager;
	private TextView mAutoshareTwitterView;
	private CheckboxManager mAutoshareTwitterManager;
	private TextView mAutoshareTumblrView;
	private CheckboxManager mAutoshareTumblrManager;
	private TextView mWhenWatchView;
	private CheckboxManager mWhenWatchManager;
	private TextView mWhenFollowView;
	private CheckboxManager mWhenFollowManager;
	private TextView mWhenCreateView;
	private CheckboxManager mWhenCreateManager;
	private TextView mWhenRecordView;
	private CheckboxManager mWhenRecordManager;
	private TextView mWhenLikeView;
	private CheckboxManager mWhenLikeManager;
	private TextView mWhenCommentView;
	private CheckboxManager mWhenCommentManager;
	private ImageChooserManager imageChooserManager;
	private TextView mShareFeedbackView;
	private TextView mTOSView;
    private TextView mPrivacyView;
	private Button mSignoutView;
	/**
	 * True when the screen was opened only to change the photo. In that case the gallery opens at
	 * once, and backToProfile(true) calls finish the activity.
	 */
	private boolean mEditImageOnly;
	/**
	 * Serialized with Gson both to send to SettingsService and to cache under
	 * "user_settings_json".
	 */
	private User mUserModel;
	private Datastore mDatastore;
	private LocalSettings mLocalSettings;
	private Uri picUri;
	
	/**
	 * Receives fb session changes through uiHelper and forwards them to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session,	SessionState state, Exception exception) {
			logcat.u("callback called.");
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Created only when no fb uid is known, so each lifecycle forward below checks it for null.
	 */
	private UiLifecycleHelper uiHelper;
	private LoginButton mFacebookAuthButton;
	/**
	 * Filled by the login button's user-info callback; setFbUid prefers its id.
	 */
	private GraphUser mGraphUser;
	
	/**
	 * Built with a Handler on the thread that constructs the fragment. It is put into each service
	 * intent so that replies land in onReceiveResult.
	 */
	private final ServiceResultReceiver mResultReceiver = 
			new ServiceResultReceiver(new Handler(), this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The datastore is needed by onCreateView (tokens) and by onActivityCreated, so it is
		// fetched here, before either runs.
		mDatastore = TelneLioApplication.getApplication().getDatastore();
	}
	
	
	/**
	 * Binds the views and sets up the parts that depend on stored state: the autoshare rows, the
	 * fb login helper and the version label.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_settings,null);
		mUserPhotoView = (ImageView) view.findViewById(R.id.user_photo);
		mFirstnameView = (TextView) view.findViewById(R.id.first_name_s);
		mLastnameView = (TextView) view.findViewById(R.id.last_name_s);
		mEmailView = (TextView) view.findViewById(R.id.email_s);
		mTaglineView = (TextView) view.findViewById(R.id.tagline_s);
		mWebsiteView = (TextView) view.findViewById(R.id.website_s);
		mBackToProfile = (ImageView) view.findViewById(R.id.back);
		mTopPickEnabled = (TextView) view.findViewById(R.id.top_pick_enabled);
		mAutoplayEnabled = (TextView) view.findViewById(R.id.autoplay_enabled);
		mWhenWatchView = (TextView) view.findViewById(R.id.when_watch);
		mWhenFollowView = (TextView) view.findViewById(R.id.when_follow);
		mWhenLikeView = (TextView) view.findViewById(R.id.when_like);
		mWhenCommentView = (TextView) view.findViewById(R.id.when_comment);
		mWhenCreateView = (TextView) view.findViewById(R.id.when_create);
		mWhenRecordView = (TextView) view.findViewById(R.id.when_record);
		
		// autoshare options, shown only for services with a stored access token
		String[] tumblrToken = TumblrUtil.retrieveAccessToken(mDatastore);
		String[] twitterToken = TwitterUtil.retrieveAccessToken(mDatastore);
		
		// Each autoshare manager exists only for a service that has a token, and it starts
		// checked. saveAutoshareOptions relies on a null manager to skip services that are absent.
		if (tumblrToken != null || twitterToken != null) {
			LinearLayout autoshareRoot = (LinearLayout) view.findViewById(R.id.autoshare_options);
			autoshareRoot.setVisibility(View.VISIBLE);
			if (twitterToken != null) {
				LinearLayout container = (LinearLayout) 
						view.findViewById(R.id.autoshare_twitter_container);
				container.setVisibility(View.VISIBLE);
				mAutoshareTwitterView = (TextView) view.findViewById(R.id.autoshare_twitter);
				mAutoshareTwitterManager = new CheckboxManager(mAutoshareTwitterView, true);
				
			}
			if (tumblrToken != null) {
				LinearLayout container = (LinearLayout) 
						view.findViewById(R.id.autoshare_tumblr_container);
				container.setVisibility(View.VISIBLE);
				mAutoshareTumblrView = (TextView) view.findViewById(R.id.autoshare_tumblr);
				mAutoshareTumblrManager = new CheckboxManager(mAutoshareTumblrView, true);
			}
		}
		
		// without a fb uid, set up the hidden login button and the fb session helper
		mFbUid = TelneLioApplication.getApplication().getFbUid();
		// The same uid is tested again in onActivityCreated to decide whether the opt-in boxes
		// trigger an fb login.
		if (Strings.isNullOrEmpty(mFbUid)) {
			mFacebookAuthButton = (LoginButton) view.findViewById(R.id.facebook_auth_button_hidden);
			mFacebookAuthButton.setFragment(this);
			mFacebookAuthButton.setReadPermissions(Arrays.asList("email"));
			
			mFacebookAuthButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
				@Override
				public void onUserInfoFetched(GraphUser user) {
					mGraphUser = user;
				}
			});
			
			// uiHelper.onCreate gets the saved state so the fb session can be restored when the
			// fragment is recreated.
			uiHelper = new UiLifecycleHelper(getActivity(), callback);
			uiHelper.onCreate(savedInstanceState);
		}
		
		mShareFeedbackView = (TextView) view.findViewById(R.id.share_feedback);
		mTOSView = (TextView) view.findViewById(R.id.tos);
        mPrivacyView = (TextView) view.findViewById(R.id.privacy);
		mSignoutView = (Button) view.findViewById(R.id.signout);
		TextView mVersionView = (TextView) view.findViewById(R.id.version);
		PackageInfo packageInfo;
		try {
			packageInfo = getActivity().getPackageManager()
									   .getPackageInfo(getActivity().getPackageName(), 0);
			// The label reads as the version string, then the versionName, then the last-update
			// time, which is passed as its millisecond value in text form to Util.getDatestring.
			mVersionView.setText(Util.getStringFromRId(getActivity(), R.string.version) + " " +
								 packageInfo.versionName + ", " + 
								 Util.getDatestring(packageInfo.lastUpdateTime + "")
								 );
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info the label is hidden rather than shown partly filled.
			mVersionView.setVisibility(View.GONE);
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * mGraphUser is set only by the login button's user-info callback. Until it has arrived, the
	 * uid that the login service stored is taken.
	 */
	private void setFbUid() {
		mFbUid = mGraphUser != null ? mGraphUser.getId() : TelneLioApplication.getApplication().getFbUid();
	}

	/**
	 * Loads the arguments and the user model, fills the views and attaches all listeners. It runs
	 * after onCreateView, so every view field is already bound.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		// Arguments win. The activity's intent extras are used only when the fragment got no
		// bundle or an empty one, and if both are absent checkNotNull throws.
		if (args == null || args.isEmpty()) {
			args = getActivity().getIntent().getExtras();
		}
		Preconditions.checkNotNull(args);
		mUserId = args.getLong("user_id", -1);
		mUsername = args.getString("username");
		mMugshotUrl = args.getString("mugshot");
		mEditImageOnly = args.getBoolean("image_edit");
		// Passes "started" to the parent activity. A failed cast or a detached activity is only
		// logged by setParentNewMugShotUrl.
		this.setParentNewMugShotUrl("started");
		Preconditions.checkArgument(mUserId >= 0);
		// A missing or empty username also stops the screen here.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(mUsername));
		
		// retrieve user settings
		String userJson = mDatastore.getString("user_settings_json");
		if (!Strings.isNullOrEmpty(userJson)) {
			mUserModel = Util.gson.fromJson(userJson, User.class);
		}

		// in case user settings are empty -> populate
		if (mUserModel == null || mUserModel.id != mUserId) {
			mUserModel = new User();
			mUserModel.id = mUserId;
			// initialize optional settings
			mUserModel.topPickEnabled = true;
			mUserModel.optOgComment = true;
			mUserModel.optOgCreate = true;
			mUserModel.optOgFollow = true;
			mUserModel.optOgLike = true;
			mUserModel.optOgRecord = true;
			mUserModel.optOgWatch = true;
			
			// populate required fields
			Uri userUri = UserProvider.buildUserUri(mUserId);
			ContentResolver cr = getActivity().getContentResolver();
			Cursor userCursor = cr.query(userUri, null, 
										 null, null, null);
			// An empty cursor leaves the text fields as empty strings. saveSettings then rejects
			// them until the user types names and an email.
			if (userCursor.moveToFirst()){
				mUserModel.firstName = userCursor.getString(
						userCursor.getColumnIndex("first_name"));
				mUserModel.lastName = userCursor.getString(
						userCursor.getColumnIndex("last_name"));
				mUserModel.email = userCursor.getString(
						userCursor.getColumnIndex("email"));
				mUserModel.tagline = userCursor.getString(
						userCursor.getColumnIndex("tagline"));
				mUserModel.website = userCursor.getString(
						userCursor.getColumnIndex("website"));
			} else {
				mUserModel.firstName = "";
				mUserModel.lastName = "";
				mUserModel.email = "";
				mUserModel.tagline = "";
				mUserModel.website = "";
			}
		}
		// retrieve (and initialize if need) local settings
		mLocalSettings = new LocalSettings();
		mLocalSettings.autoplayEnabled = 
				!mDatastore.getBoolean("autoplay_disabled", false);
		
		mFirstnameView.setText(mUserModel.firstName);
		mLastnameView.setText(mUserModel.lastName);
		mEmailView.setText(mUserModel.email);
		mTaglineView.setText(mUserModel.tagline);
		mWebsiteView.setText(mUserModel.website);
		mWebsiteView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && !Strings.isNullOrEmpty(mWebsiteView.getText().toString())) {
					if (!mWebsiteView.getText().toString().startsWith("http://")
							&& !mWebsiteView.getText().toString().startsWith("https://")) {
						mWebsiteView.setText("http://" + mWebsiteView.getText().toString());
					}
				}
			}
		});

		if(!Strings.isNullOrEmpty(mMugshotUrl)){
			// Without a URL the placeholder drawable is shown instead.
			ImageLoader.getInstance().displayImage(mMugshotUrl, mUserPhotoView);
		}else{
			mUserPhotoView.setImageResource(R.drawable.no_picture);
		}
		
		mBackToProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToProfile(false);
			}
		});
		
		mUserPhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFromGallery();
			}
		});
		
		// init checkbox mangers
		mTopPickManager = new CheckboxManager(mTopPickEnabled, mUserModel.topPickEnabled);
		mAutoplayManager = new CheckboxManager(mAutoplayEnabled, mLocalSettings.autoplayEnabled);
		
		CheckboxManager.Callback fbCallback = null;
		// Without an fb uid, the six opt-in flags are forced off before the managers read them,
		// and checking any of those boxes clicks the hidden login button. mFbUid is tested again
		// at click time because setFbUid may have filled it by then.
		if (Strings.isNullOrEmpty(mFbUid)) {
			// set to false
			mUserModel.optOgWatch = false;
			mUserModel.optOgFollow = false;
			mUserModel.optOgCreate = false;
			mUserModel.optOgRecord = false;
			mUserModel.optOgLike = false;
			mUserModel.optOgComment = false;
			// Attach callback to trigger the fb login
			fbCallback = new CheckboxManager.Callback() {	
				@Override
				public void onCheck(boolean status) {
					if (Strings.isNullOrEmpty(mFbUid)) {
						// hidden button triggers the fb auth
						mFacebookAuthButton.performClick();		 
					}
				}
			};
		}
		mWhenWatchManager = new CheckboxManager(mWhenWatchView, mUserModel.optOgWatch, fbCallback);
		mWhenFollowManager = new CheckboxManager(mWhenFollowView, mUserModel.optOgFollow, fbCallback);
		mWhenCreateManager = new CheckboxManager(mWhenCreateView, mUserModel.optOgCreate, fbCallback);
		mWhenRecordManager = new CheckboxManager(mWhenRecordView, mUserModel.optOgRecord, fbCallback);
		mWhenLikeManager = new CheckboxManager(mWhenLikeView, mUserModel.optOgLike, fbCallback);
		mWhenCommentManager = new CheckboxManager(mWhenCommentView, mUserModel.optOgComment, fbCallback);

		mShareFeedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareFeedback();
			}
		});
		
		mTOSView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StaticWebActivity.start(getActivity(), "http://app-site.example/tos?app_webview=1");
			}
		});

        mPrivacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticWebActivity.start(getActivity(), "http://app-site.example/privacy?app_webview=1");
            }
        });
		
		mSignoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sign-out reply also arrives in onReceiveResult through mResultReceiver.
				new LoginService.Builder(getActivity(), mResultReceiver).signout();
			}
		});
		
		// In photo-only mode the chooser opens right after the views are ready.
		if(mEditImageOnly) pickFromGallery();
	}
	
	/**
	 * Maps the EXIF orientation tag values 3, 6 and 8 to rotation degrees 180, 90 and -90. Any
	 * other value, and any read failure, gives -1, which resizeSquareAndRotate treats as no
	 * rotation.
	 */
	public static int getOrientation(String filePathOriginal) {
		int orientation = -1;
		try {
			ExifInterface exif = new ExifInterface(filePathOriginal);
			exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
			exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
			
			
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case 3:
				    orientation = 180;
				    break;
				case 6:
					orientation = 90;
				    break;
				case 8:
					orientation = -90;
				    break;
				default :
					orientation = -1;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return orientation;
	}
	
	/**
	 * Routes a completed login dialog to the same path as an opened session.
	 */
	public void onComplete(Bundle values) {
		onFbLoggedIn();
	}

	
	/**
	 * Sends the active session's access token and its expiry in milliseconds to LoginService. The
	 * reply arrives in onReceiveResult through mResultReceiver.
	 */
	private void onFbLoggedIn() {
		logcat.m("loggedIn?").u(true);
		Session session = Session.getActiveSession();
		String accessToken = session.getAccessToken();
		long expires = session.getExpirationDate().getTime();
		Intent intent = new Intent(getActivity(), LoginService.class);
		intent.putExtra("fb_access_token", accessToken);
		intent.putExtra("fb_expires", expires);
		intent.putExtra("result_receiver", mResultReceiver);
		getActivity().startService(intent);
		
	}
	
	public void onFacebookError(FacebookError e) {
		e.printStackTrace();		
	}

	public void onError(DialogError e) {
		e.printStackTrace();
	}
	
	public void onCancel() {
		logcat.u("Facebook Login Cancelled");
	}
	
	/**
	 * This is called every time facebook notifies us
	 * that current active session state has been changed.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Only an opened state leads anywhere; a closed state is just logged.
		if (state.isOpened()) {
			Util.log("Logged in...");
			onFbLoggedIn();
		} else if (state.isClosed()) {
			Util.log("Logged out...");

		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		logcat.u("onResume");
		if (uiHelper != null) uiHelper.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		logcat.u("onPause");
		if (uiHelper != null) uiHelper.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		logcat.u("onDestroy");
		if (uiHelper != null) {
			uiHelper.onDestroy();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (uiHelper != null) {
			uiHelper.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * With the flag true, the activity is finished only in photo-only mode, so the full settings
	 * screen stays open after those results. The result code 1000 carries newMugShotUrl back to
	 * the caller.
	 */
	private void backToProfile(boolean onlyIfEditImageIsTrue){
		if(onlyIfEditImageIsTrue){
			if(!mEditImageOnly) return;
		}
		Intent i = new Intent();
		i.putExtra("profile_pic_medium", newMugShotUrl);
		Activity activityAttached = getActivity();
		// getActivity() is null after detachment, and service replies may still arrive then.
		if (activityAttached != null) {
			activityAttached.setResult(1000,i);
			activityAttached.finish();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	// load values from manager into user model
	private void updateUserModel() {
		mUserModel.topPickEnabled = mTopPickManager.isChecked();
		mUserModel.optOgComment = mWhenCommentManager.isChecked();
		mUserModel.optOgCreate = mWhenCreateManager.isChecked();
		mUserModel.optOgFollow = mWhenFollowManager.isChecked();
		mUserModel.optOgLike = mWhenLikeManager.isChecked();
		mUserModel.optOgRecord = mWhenRecordManager.isChecked();
		mUserModel.optOgWatch = mWhenWatchManager.isChecked();
	}
	
	/**
	 * Called when the fb account belongs to another user. It calls check() only on the managers
	 * that currently report checked.
	 */
	private void resetFBCheckboxes () {
		if (mWhenCommentManager.isChecked()) mWhenCommentManager.check();
		if (mWhenCreateManager.isChecked()) mWhenCreateManager.check();
		if (mWhenFollowManager.isChecked()) mWhenFollowManager.check();
		if (mWhenLikeManager.isChecked()) mWhenLikeManager.check();
		if (mWhenRecordManager.isChecked()) mWhenRecordManager.check();
		if (mWhenWatchManager.isChecked()) mWhenWatchManager.check();
	}
	
	/**
	 * Stores the inverse of the box, matching how onActivityCreated reads "autoplay_disabled".
	 */
	private void saveLocalSettings() {
		//taking care of autoplay 
		mDatastore.put("autoplay_disabled", !mAutoplayManager.isChecked());
	}
	
	/**
	 * Unchecking an autoshare box deletes that service's stored token, so its row is not shown the
	 * next time onCreateView runs.
	 */
	private void saveAutoshareOptions() {
		if (mAutoshareTwitterManager != null) {
			if (!mAutoshareTwitterManager.isChecked()) {
				TwitterUtil.resetAccessToken(mDatastore);
			}
		}
		if (mAutoshareTumblrManager != null) {
			if (!mAutoshareTumblrManager.isChecked()) {
				TumblrUtil.resetAccessToken(mDatastore);
			}
		}
	}
	
	/**
	 * Handles the replies sent through mResultReceiver. It returns early when detached because
	 * every branch needs the activity.
	 */
	@Override
	public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
		Activity activity = getActivity();
		if (activity == null) return;
		if (resultCode == 200) {
			// A 200 reply with a token is treated as an fb connect result. One without a token is
			// treated as a successful settings save: the model is cached and the activity
			// finished.
			String token = resultData.getString("token");
			if (!Strings.isNullOrEmpty(token)) {
				// resultCode = SUCCESS and token exists: make sure that this fb is not
				// associated with another user
				String connect = resultData.getString("connect");
				// "dupe" means this fb account is already tied to another user. The session is
				// closed and its token cleared, and the opt-in boxes are reset so they are not
				// left on without a linked account.
				if (connect != null && connect.equals("dupe")) {
					Util.toast(getActivity(), R.string.this_fb_is_associated_with_another_user);
					Session session = Session.getActiveSession();
					session.closeAndClearTokenInformation();
					
					// reset fb checkboxes
					resetFBCheckboxes();	
				} else {
					setFbUid();	
				}
			} else {
				// resultCode = SUCCESS and no token: save user settings into the datastore and
				// back  to profile
				mDatastore.put("user_settings_json", Util.gson.toJson(mUserModel));
				backToProfile(false);
			}
		}else if(resultCode == 5000){
			// Result 5000 restarts at AppStartPoint with "sign_out" set. CLEAR_TOP removes the
			// activities above it.
			Intent intent = new Intent(activity, AppStartPoint.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("sign_out", true);
			startActivity(intent);
        
		}else if(resultCode == 1004){
			backToProfile(true);
		}else if(resultCode == 1002){
			// Result 1002 carries the new photo URL, which goes both to the parent activity and
			// into the result that backToProfile returns.
			newMugShotUrl = resultData.getString("profile_pic_medium");
			setParentNewMugShotUrl(newMugShotUrl);
			backToProfile(true);
		}else if(resultCode == 1003){
			// Result 1003 restores the previous photo in the view before showing the alert.
			ImageLoader.getInstance().displayImage(mMugshotUrl, mUserPhotoView);
			String msg = "";
			msg = activity.getString(R.string.picture_update_failed);
			showAlert(msg);
			backToProfile(true);	
			
		}else if (resultCode == 1005) {
			// Result 1005 looks up a string resource named "error" plus the code; for example,
			// code 12 looks for error12. If the lookup throws, the reply's "message" is shown
			// unchanged.
			int code = resultData.getInt("code");
			String error = resultData.getString("message");
			//try to get error in the user's preferred language from strings.xml
			try {
				error = Util.getStringFromRId(activity, Util.getRId(activity, "error" + code , "string"));
			} catch (Exception exception) {
				//in case it fails, print default error message
			}
			showAlert(error);
			backToProfile(true);	
		}else {
			backToProfile(true);	
		}
		
	}
	
	/**
	 * The cast assumes the host is UserSettingsActivity. Any exception, including a different host
	 * or a null activity, is caught and logged.
	 */
	private void setParentNewMugShotUrl(String newMugShotUrl2) {
		try{
			((UserSettingsActivity) getActivity()).setNewMugShotUrl(newMugShotUrl2);
			Util.log("setNewMugShotUrl successed");
		}catch(Exception e){
			Util.log("setNewMugShotUrl failed");
		}
	}

	/**
	 * Opens a chooser for an email to the support address with a localized subject.
	 */
	private void ShareFeedback() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[]{ "support@app-site.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
				Util.getStringFromRId(getActivity(), R.string.feedback_subject));
		
		startActivity(Intent.createChooser(emailIntent, ""));
	}
	
	/**
	 * Copies the trimmed text into the model and stores the autoshare and autoplay choices, then
	 * validates. Those choices are stored even when validation fails. On success it starts
	 * SettingsService with action 2004 and the model as JSON. Every path returns an empty string,
	 * and the outcome arrives later in onReceiveResult.
	 */
	public String saveSettings() {
		
		// load values from TextViews to user model
		mUserModel.firstName = mFirstnameView.getText().toString().trim();
		mUserModel.lastName = mLastnameView.getText().toString().trim();
		mUserModel.email = mEmailView.getText().toString().trim();
		mUserModel.tagline = mTaglineView.getText().toString().trim();
		mUserModel.website = mWebsiteView.getText().toString().trim();
		
		// save autoshare and local settings in the datastore
		saveAutoshareOptions();
		saveLocalSettings();
		
		// Checks run in the order first name, last name, email, website, and only the first
		// failure is alerted. An empty website passes; a non-empty one must match WEB_URL.
		if (mUserModel.firstName.length() == 0){
			showAlert(getActivity().getString(R.string.type_firstname));
			return "";
		}else if(mUserModel.lastName.length() == 0){
			showAlert(getActivity().getString(R.string.type_lastname));
			return "";
		}else if(mUserModel.email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(mUserModel.email).matches()){
			showAlert(getActivity().getString(R.string.type_email));
			return "";
		}else if(mUserModel.website.length() != 0 && !Patterns.WEB_URL.matcher(mUserModel.website).matches()){
			showAlert(getActivity().getString(R.string.type_website));
			return "";
		}else{
			ShowProgressPopUp();
			// updateUserModel runs only after validation, so the checkbox states are copied just
			// before serialization.
			updateUserModel();
			String data = Util.gson.toJson(mUserModel);
			Intent serviceIntent = new Intent(getActivity(), SettingsService.class);
			serviceIntent.putExtra("user_id", Long.toString(mUserId));
			serviceIntent.putExtra("user", data);
			serviceIntent.putExtra("action", 2004);
			serviceIntent.putExtra("result_receiver", mResultReceiver);
			getActivity().startService(serviceIntent);
			
			return "";
		}
	}
	
	/**
	 * Shows a toast with a custom layout holding the saving text, centered vertically, for the
	 * long duration.
	 */
	private void ShowProgressPopUp() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,
		  (ViewGroup) getActivity().findViewById(R.id.toast_layout));

		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(R.string.saving);

		Toast toast = new Toast(getActivity().getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);		
		toast.show();
	}
	
	
	/**
	 * Does nothing when detached, since an AlertDialog needs an Activity context.
	 */
	private void showAlert(String msg) {
		Activity activityAttached = getActivity();
		if (activityAttached != null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activityAttached);
			alertDialogBuilder.setMessage(msg).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

	}
	
	/**
	 * Creates a new chooser on each call with request code 291, which onActivityResult matches. An
	 * exception from choose() is only printed.
	 */
	private void pickFromGallery() {
		imageChooserManager = new ImageChooserManager(this, 291);
		imageChooserManager.setImageChooserListener(this);
		try {
			imageChooserManager.choose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Forwards the result to uiHelper first so fb login results reach the session. Chooser results
	 * are then handed back to imageChooserManager, which calls onImageChosen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logcat.u("onActivityResult");
		if (uiHelper != null) uiHelper.onActivityResult(requestCode, resultCode, data);
		
		Bundle extras = new Bundle();
		if (requestCode == 291) {
			// A null intent or a null manager shows the error toast instead.
			if (data != null && imageChooserManager != null) {
				imageChooserManager.submit(requestCode, data);
			} else {
				// no image was chosen
				Util.toast(getActivity(), R.string.error_picking_the_picture);
			}
		}
	}
	
	@Override
	public void onError(String reason) {
		
	}


	/**
	 * Posts its work to the main looper because it updates mUserPhotoView. The photo is decoded to
	 * about 180 px, cropped square and rotated by its EXIF orientation. It is then shown,
	 * compressed to JPEG at quality 50 and sent to SettingsService with action 2005.
	 */
	@Override
	public void onImageChosen(final ChosenImage image) {
		new Handler(getActivity().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bitmap bm = null;
				byte[] bdata = null;
				int size = 180;
				if (image != null) {
						int orientation = getOrientation(image.getFilePathOriginal());
						bm = readBestBitmap(image.getFilePathOriginal(),size);
						if (bm != null) {
								
								bm = resizeSquareAndRotate(bm, size, orientation);
							
								mUserPhotoView.setImageBitmap(bm);
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
							 	bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
							 	bdata = bos.toByteArray();
								
								Intent serviceIntent = new Intent(getActivity(), SettingsService.class);
								serviceIntent.putExtra("output", bdata);
								serviceIntent.putExtra("user_id", Long.toString(mUserId));
								serviceIntent.putExtra("username", mUsername);
								serviceIntent.putExtra("action", 2005);
								serviceIntent.putExtra("result_receiver", mResultReceiver);
								getActivity().startService(serviceIntent);
						}
				   	// The chosen file's folder is emptied whether or not decoding succeeded.
				   	Util.emptyTempFolder(Util.getFolderFromFilename(image.getFilePathOriginal()));
				} else {
					logcat.u("image is null");
				}
			}
		});
	}
	
	/**
	 * The order is resize to size, then square, then rotate. Rotation is skipped for -1.
	 */
	public static Bitmap resizeSquareAndRotate(Bitmap bm, int size, int orientation){
		bm = Util.resizeBitmapTo(bm, size);
		bm = Util.squareAndResize(bm);
		if(orientation != -1){
			bm = Util.rotateBitmap(bm, orientation);
		}
		return bm;
	}
	
	/**
	 * Decodes with sample sizes 6, 4, 2, then 1, and stops at the first decode whose width reaches
	 * minsize. For example, a photo 300 px wide at minsize 180 is still under the limit at step 2
	 * (150 px), so the full decode at step 1 is returned. If no step reaches minsize, the step 1
	 * decode is what comes back.
	 */
	public static Bitmap readBestBitmap(String filename, int minsize) {
		Date now = new Date();
		BitmapFactory.Options options= new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    int[] scaleSteps={6,4,2,1};    
	    Bitmap result = null;
	    for (int i = 0; i < scaleSteps.length; i++) {
		    options.inSampleSize = scaleSteps[i]; 
		    try {
			    result = BitmapFactory.decodeFile(filename, options);
			    // A failed decode leaves result null, so getWidth throws into the catch, which
			    // returns null at once without trying the remaining steps.
			    if (result.getWidth() >= minsize) {
			    	break;
			    }
		    } catch (Exception e) {
		    	result = null;
		    	break;
			}
	    }
	    return result;
	}
}
