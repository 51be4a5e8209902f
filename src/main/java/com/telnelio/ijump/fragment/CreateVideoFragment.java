/*
 * Drives the screen that turns a set of recorded clips into a new video: the user sets a title,
 * description, theme, music track, privacy options and autoshare toggles, and the fragment then
 * hands everything to CreateVideoService. The three clip arrays arrive through the hosting
 * CreateVideoActivity's intent. Each choice is kept as a tag on its button view, and
 * prepareNewVideo gathers those tags into a NewVideo, which feeds both the service request and the
 * saved instance state. Call order matters: onAttach sets mActivity and onCreateView binds the
 * views before onActivityCreated wires listeners and defaults. The service reply comes back
 * through ServiceResultReceiver to onReceiveResult, which saves a thumbnail, starts the Twitter
 * and Tumblr posts, opens the invite screen and finishes the activity.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.util.Strings;
import com.google.common.base.Optional;
import com.telnelio.ijump.AddDescriptionActivity;
import com.telnelio.ijump.CreateVideoActivity;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.MusicSelectorActivity;
import com.telnelio.ijump.R;
import com.telnelio.ijump.ThemeSelectorActivity;
import com.telnelio.ijump.UserListInviteActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.exception.ErrorHandler;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.service.CreateVideoService;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.service.SettingsService;
import com.telnelio.ijump.service.UserService;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.CheckboxManager;
import com.telnelio.ijump.widget.LogCat;
import com.telnelio.ijump.widget.MenuDialog;
import com.telnelio.ijump.widget.OAuthWebView;
import com.telnelio.ijump.widget.TumblrUtil;
import com.telnelio.ijump.widget.TwitterUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Random;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Encapsulates activity that creates a video. Takes a series of clips
 * and adds a theme and music track.
 *
 */
public class CreateVideoFragment extends Fragment
    implements View.OnClickListener,
               ServiceResultReceiver.IReceiver
{
    /**
     * Upper bound on title characters, enforced both by the live text watcher and by
     * prepareNewVideo; the counter view shows how many of these characters are left.
     */
    public static final int MAX_TITLE_LENGTH=30;

    /**
     * Request codes for the selector and description screens; onActivityResult switches on them to
     * route each returned result to its own handler.
     */
    private static final int REQUEST_SELECT_THEME = 8;
    private static final int REQUEST_ADD_DESCRIPTION = 7;
    private static final int REQUEST_SELECT_MUSIC = 4;
    private int mOnlyIntro=0;

    /**
     * mMusics pairs by index with musicIds and mFilters pairs with filterIds; the three clip
     * arrays come straight from the launching intent and are passed on unchanged.
     */
    private String[] mClipPaths, mMusics, mRecOptions, mSeeOptions;
    /**
     * musicIds and filterIds are loaded from resources in onActivityCreated; getMusicName and
     * getFilterName rely on each id sitting at the same index as its display name.
     */
    private int[] mClipSources, mClipOrientations, musicIds, filterIds;

    private ErrorHandler mErrorHandler;

    protected       String API_KEY;
    private Datastore mDatastore;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private ServiceResultReceiver mResultReceiver;
    /**
     * Mirrors the music level most recently given to setMusicButton; it starts at 5.
     */
    private int currentVolume=5;

    private EditText titleEdit;
    private TextView counter;
    /**
     * Held in a field so the watcher can detach itself while it rewrites the text, then attach
     * again.
     */
    private TextWatcher tw;
    private TypedArray themeResources;
    private LogCat logcat = new LogCat().t(getClass().getSimpleName());
    /**
     * Created together with the fragment, reset and reused by playSample, stopped in onPause and
     * released in onDestroy.
     */
    private MediaPlayer mp = new MediaPlayer();
    /**
     * Thumbnail of the last clip; it is shown in the preview and, after the service succeeds,
     * written to disk under the new video's hkey.
     */
    private Bitmap videoCover;
    private TextView addDescription;
    private CreateVideoActivity mActivity;
    private ImageView videoPreview,cancelButton,
        saveButton,autoshareFb,autoshareTwitter,
        autoshareTumblr;
    private String[] mFilters;
    private LinearLayout themeButton,
        blockVideoSettings,
        musicButton;
    private CheckboxManager mVideoArePublicManager,
        mAnyoneCanAddManager,
        mRequireApprovalManager;
    private TextView themeText,musicText,showSettings,
        mVideoArePublicView, mAnyoneCanAddView,mRequireApprovalView;
    /**
     * Headless child fragment that asks for Facebook publish permission; because of the null check
     * in onAttach it is added only the first time this instance attaches.
     */
    private FacebookPermissionNoUIFragment mFbPermsFragment;
    /**
     * The autoshare toggle that opened the current OAuth flow, so closeOAuthView(true) can switch
     * it back off when sign-in fails.
     */
    private ImageView mCurrentAutoshareImageView;
    /**
     * At most one OAuth web view is kept; a click that needs a new one closes the old one first.
     */
    private OAuthWebView mOAuthView;
    private boolean oauthStarted;
    /**
     * Cached copy of the settings JSON from the datastore; setAutoshareFb updates it and writes it
     * back.
     */
    private User mUserSettings;

    /**
     * Takes a fresh error handler and the shared datastore from the application object; the later
     * callbacks and background tasks use both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mErrorHandler = TelneLioApplication.getApplication().getNewErrorHandler();
        mDatastore = TelneLioApplication.getApplication().getDatastore();
    }

    /**
     * The cast throws ClassCastException unless the host is a CreateVideoActivity, and the host
     * gets a back-reference to this fragment. With setRetainInstance(true) the same instance can
     * attach again to a new activity, so the permission callback is registered again on each
     * attach while the child fragment is only added once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext  = activity;
        mActivity = (CreateVideoActivity) activity;
        mActivity.mCreateVideoFragment = this;

        setRetainInstance(true);
        // Starts a sync of the latest follows through UserService each time the fragment attaches.
        new UserService.Builder(activity).startSyncLatestFollows();

        if(mFbPermsFragment==null){
            mFbPermsFragment =
                new FacebookPermissionNoUIFragment();
            //attach as a headless child fragment
            getChildFragmentManager()
                .beginTransaction()
                .add(mFbPermsFragment,"FBPERMTAG")
                .commit();
        }

        // The toggle is only turned on once publish permission is granted; a cancel leaves it as
        // it was.
        mFbPermsFragment.setPermissionCallback(
            new FacebookPermissionNoUIFragment.PublishPermissionCallback(){

		    @Override
		    public void onGranted(){
                setAutoshareFb(true);
		    }

		    @Override
		    public void onCancelled(){
                //no-op
		    }
		});
    }

	/**
	 * Static launcher; the keys used here must match the ones read back in onActivityCreated. The
	 * three arrays then travel together through NewVideo into the service request.
	 */
	public static void startActivity(Context ctx,
                                     String[] clipPaths,
                                     int[] clipSources,
                                     int[] clipOrientations) {        
		Intent intent = new Intent(ctx.getApplicationContext(),
		    CreateVideoActivity.class);
        intent.putExtra("clip_paths", clipPaths);//array
        intent.putExtra("clip_sources", clipSources);
            //array
        intent.putExtra("clip_orientations", clipOrientations);
		ctx.startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.fragment_create_video,
                                     null);
		videoPreview = (ImageView)view.findViewById(R.id.video_preview);
		titleEdit = (EditText)view.findViewById(R.id.edit_title);
		addDescription = (TextView)view.findViewById(R.id.add_description);
		counter = (TextView)view.findViewById(R.id.counter);
		themeText = (TextView)view.findViewById(R.id.filter_text);
		themeButton = (LinearLayout)view.findViewById(R.id.theme_block);
		musicText = (TextView)view.findViewById(R.id.music_text);
		musicButton = (LinearLayout)view.findViewById(R.id.music_block);
		showSettings = (TextView)view.findViewById(R.id.show_settings);
		blockVideoSettings = (LinearLayout)view.findViewById(R.id.video_settings);
        // The settings block starts hidden; the showSettings listener toggles it.
        blockVideoSettings.setVisibility(View.GONE);
            
        mVideoArePublicView =
            (TextView)view.findViewById(R.id.videos_are_public);
		mAnyoneCanAddView =
            (TextView)view.findViewById(R.id.anyone_can_add_clips);
		mRequireApprovalView =
            (TextView)view.findViewById(R.id.require_approval);

		saveButton = (ImageView)view.findViewById(R.id.save);
		cancelButton = (ImageView)view.findViewById(R.id.btn_cancel);
        autoshareFb = (ImageView)
            view.findViewById(R.id.autoshare_fb);
        autoshareTwitter = (ImageView)
            view.findViewById(R.id.autoshare_twitter);
        autoshareTumblr = (ImageView)
            view.findViewById(R.id.autoshare_tumblr);
		return view;
	}

	/**
	 * Runs after onAttach and onCreateView, so mActivity and all views are ready here. It reads
	 * the clip arrays, wires the listeners, picks a random theme and track, and finally applies
	 * any saved state on top of those defaults.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//get clip paths
        mClipPaths = mActivity.getIntent().
            getStringArrayExtra("clip_paths");
        mClipSources = mActivity.getIntent().
            getIntArrayExtra("clip_sources");
        mClipOrientations = mActivity.getIntent().
            getIntArrayExtra("clip_orientations");

        // Setup a Result Receiver which receives the result
        // of our newly created upload video event.
        mResultReceiver = new ServiceResultReceiver(this);
		// Shown in createNewVideo just before the service starts, and cancelled on any result in
		// onReceiveResult.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.creating));
		
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		addDescription.setOnClickListener(this);

		titleEdit.postDelayed(new Runnable() {
        @Override
            public void run() {
                //show the keyboard after a short delay
                InputMethodManager keyboard =
                    (InputMethodManager)mActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(titleEdit, 0);
            }
            }, 50);

		// The watcher removes itself before calling setText, so the truncation does not fire
		// onTextChanged again inside itself, and adds itself back at the end. Example: pasting 35
		// characters leaves the first 30, puts the cursor at 30 and shows 0; a 12-character title
		// shows 18.
		tw = new TextWatcher() {
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {
            }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
			    titleEdit.removeTextChangedListener(tw);
			    String title = titleEdit.getText().toString();
			    int len = title.length();
			    if (len>MAX_TITLE_LENGTH) {
                    titleEdit.setText(
                        title.substring(0, MAX_TITLE_LENGTH));
                    titleEdit.setSelection(MAX_TITLE_LENGTH);
                    len = MAX_TITLE_LENGTH;
                }
                // Converts the length into remaining characters, 30 minus the current length.
                len = MAX_TITLE_LENGTH-len;
                counter.setText(""+len);
                titleEdit.addTextChangedListener(tw);
		    }
		};
		titleEdit.addTextChangedListener(tw);

		// The cover is taken from the last clip; with no clips videoCover stays null and is passed
		// to the preview as null.
		if (mClipPaths!=null && mClipPaths.length > 0) {
			videoCover = ThumbnailUtils.createVideoThumbnail(
                mClipPaths[mClipPaths.length-1],
                MediaStore.Video.Thumbnails.MINI_KIND);
		}

		Util.setSquaredImageView(mContext, videoPreview, videoCover);

		// Theme names and ids are parallel resource arrays; getFilterName maps an id to the name
		// at the same index.
		mFilters = getResources().getStringArray(
            R.array.themes);
		filterIds = getResources().getIntArray(
            R.array.theme_ids);
        //default to something lucky
		int[] preferredThemes =
            getResources().getIntArray(R.array.lucky_video_ids);
		// Random.nextInt throws IllegalArgumentException for a bound of 0, so the lucky theme and
		// lucky music resource arrays must not be empty.
		int selectedFilterIndex =
            new Random().nextInt(preferredThemes.length);
		int selectedFilterId =
            preferredThemes[selectedFilterIndex];
		themeButton.setOnClickListener(this);
        // Stores the chosen id as the theme button's tag and shows its name; prepareNewVideo reads
        // the id back from that tag.
        setThemeButton(selectedFilterId);

		mMusics = getResources().getStringArray(
            R.array.musics);
		musicIds = getResources().getIntArray(
            R.array.music_ids);
		int[] preferredMusics =
            getResources().getIntArray(R.array.lucky_music_ids);
		int selectedMusicIndex =
            new Random().nextInt(preferredMusics.length);
		int selectedMusicId =
            preferredMusics[selectedMusicIndex];
        // Obtained here and recycled in onDestroy.
        themeResources = getResources().obtainTypedArray(
            R.array.theme_resource_ids);
		musicButton.setOnClickListener(this);
		// The starting track is bundled, so url and bucket are null and setMusicButton clears
		// those tags; mode 2 and level 5 are the starting values, and the level also becomes
		// currentVolume.
		setMusicButton(selectedMusicId, null, null,
                       2, 5,
                       getMusicName(selectedMusicId));
		// Sets the description tag to an empty string, so editDescription and prepareNewVideo
		// never find a null tag.
		setEditDescriptionButton("");
		
		// Opening the settings block also hides the soft keyboard; a second click hides the block
		// again.
		showSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (blockVideoSettings.getVisibility()==View.GONE) {
					blockVideoSettings.setVisibility(View.VISIBLE);
					Util.hideKeyboard(mActivity);
				}
				else
					blockVideoSettings.setVisibility(View.GONE);
			}
		});

        // Defaults: public and open to additions are checked, approval is unchecked;
        // prepareNewVideo turns these states into the request's type codes.
        mVideoArePublicManager = new CheckboxManager(mVideoArePublicView, 
                                                     true);
        mAnyoneCanAddManager = new CheckboxManager(mAnyoneCanAddView, 
                                                   true);
        mRequireApprovalManager = new CheckboxManager(
            mRequireApprovalView, false);
        mSeeOptions = getResources().getStringArray(
            R.array.viewability_types);
        mRecOptions = getResources().getStringArray(
            R.array.permission_types);

        // Without a Facebook uid the toggle is hidden. Otherwise its first state comes from the
        // cached settings, and a click on an unselected toggle asks for permission instead of
        // selecting it, since the grant callback selects it.
        String fbUid = TelneLioApplication.getApplication().getFbUid();
        if (Strings.isNullOrEmpty(fbUid)) {
            autoshareFb.setVisibility(View.GONE);
        } else {
            checkAndSetIfFacebookEnabled();
            autoshareFb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.isSelected()) {
                        //toggle off
                        setAutoshareFb(false);
                    } else {
                        //needs publish perms
                        mFbPermsFragment.requestPublishPermission(false);
                    }
                }
            });                    
        }
        // The toggle flips at once. If it is switched on and no Twitter token is stored, an OAuth
        // web view is laid over the screen; a failed or unreadable sign-in switches the toggle
        // back off through closeOAuthView(true).
        autoshareTwitter.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Equivalent to !v.isSelected(): the new state is the opposite of the current
                    // one.
                    boolean toEnable = !v.isSelected() ? true : false;
                    v.setSelected(toEnable);
                    if (toEnable) {
                        String[] twitterConn =
                            TwitterUtil.retrieveAccessToken(mDatastore);
                        if (twitterConn == null) {
                            mCurrentAutoshareImageView = (ImageView)v;
                            // An earlier flow is closed with failed=false, so the toggle that
                            // started it keeps its state.
                            if (mOAuthView != null) {
                                closeOAuthView(false);
                            }
                            mOAuthView = new OAuthWebView(mContext);

                            // The view goes into the activity's frame with id
                            // fragment_create_video, the same container closeOAuthView removes it
                            // from.
                            FrameLayout frameLayout =
                                (FrameLayout)mActivity.findViewById(
                                    R.id.fragment_create_video);
                            frameLayout.addView(mOAuthView);
                            mOAuthView.setDebugEnabled(true);
                            OAuthService oauthService =
                                TwitterUtil.serviceBuilder();
                            mOAuthView.start(oauthService,
                                             "http://videoapp.example/android_twitter_callback",
                                             TwitterUtil.url("https://api.twitter.com/1.1/account/verify_credentials.json"),
                                             new OAuthWebView.Listener() {
                                                 @Override
                                                 public void onFailure(OAuthWebView view, 
                                                                       OAuthWebView.Result result) { 
                                                     closeOAuthView(true);
                                                     Util.log("Failed due to "+result);
                                                 }
                                                 @Override
                                                 public void onSuccess(OAuthWebView view, 
                                                                       Token accessToken, 
                                                                       String responseBody) {
                                                     // A token is stored only when the credentials
                                                     // response carries a screen_name; a missing name or
                                                     // any parse exception counts as a failure.
                                                     try {
                                                         TwitterUtil.TwitterResponse twitterResponse =
                                                             Util.gson.fromJson(responseBody,
                                                                           TwitterUtil.TwitterResponse.class);
                                                         if (twitterResponse.screen_name != null) {
                                                             TwitterUtil.storeAccessToken(mDatastore, accessToken);
                                                             closeOAuthView(false);
                                                         } else {
                                                             closeOAuthView(true);
                                                         }
                                                     } catch (Exception e) {
                                                         closeOAuthView(true);
                                                     }
                                                 }
                                             });
                        }
                    }
                }
            });

        // Same flow as Twitter, with one more step: after a good sign-in the user picks which blog
        // to post to.
        autoshareTumblr.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean toEnable = !v.isSelected() ? true : false;
                    v.setSelected(toEnable);
                    if (toEnable) {
                        String[] tumblrConn =
                            TumblrUtil.retrieveAccessToken(mDatastore);
                        if (tumblrConn == null) {
                            mCurrentAutoshareImageView = (ImageView)v;
                            if (mOAuthView != null) {
                                closeOAuthView(false);
                            }
                            mOAuthView = new OAuthWebView(mContext);
                            FrameLayout frameLayout =
                                (FrameLayout)mActivity.findViewById(
                                    R.id.fragment_create_video);
                            frameLayout.addView(mOAuthView);
                            OAuthService oauthService =
                                TumblrUtil.serviceBuilder();
                            mOAuthView.start(oauthService,
                                             "http://videoapp.example/android_tumblr_callback",
                                             TumblrUtil.url("https://api.tumblr.com/v2/user/info?api_key=YOUR_TUMBLR_API_KEY"),
                                             new OAuthWebView.Listener() {
                                                 @Override
                                                 public void onFailure(OAuthWebView view, 
                                                                       OAuthWebView.Result result) { 
                                                     closeOAuthView(true);
                                                     Util.log("Failed due to "+result);
                                                 }
                                                 @Override
                                                 public void onSuccess(OAuthWebView view,
                                                                       Token accessToken, 
                                                                       String responseBody) {
                                                     // Success needs meta.status 200 and a user object;
                                                     // the token is stored before the blog is chosen. Any
                                                     // other status or an exception switches the toggle
                                                     // back off.
                                                     try {
                                                         TumblrUtil.TumblrResponse TumblrResponse =
                                                             Util.gson.fromJson(responseBody, 
                                                                                TumblrUtil.TumblrResponse.class);
                                                         if (TumblrResponse.meta.status == 200) {
                                                             if (TumblrResponse.response != null &&
                                                                 TumblrResponse.response.user != null) {
                                                                 TumblrUtil.storeAccessToken(mDatastore, accessToken);
                                                                 // Done before the web view closes, so the blog menu
                                                                 // or the no-blog toast appears right after sign-in.
                                                                 askUserToChoseABlog(TumblrResponse.response.user.blogs);
                                                                 closeOAuthView(false);
                                                             }
                                                         } else {
                                                             closeOAuthView(true);
                                                         }
                                                     } catch (Exception e) {
                                                         closeOAuthView(true);
                                                     }
                                                 }
                                             });
                        }
                    }
                }
            });
        // Runs last, so saved choices override the random theme and track and the empty
        // description set above.
        restoreInstanceState(savedInstanceState);
    }
    
    /**
     * prepareNewVideo(true) skips the default-title and length checks and takes the music name
     * from its label. When it returns null, for example with an empty title, nothing is written
     * and restoreInstanceState keeps the defaults.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        NewVideo nv = prepareNewVideo(true);
        if (nv!=null && outState!=null) {
            outState.putString("title", nv.title);
            outState.putString("description", nv.description);
            outState.putInt("themeId", nv.themeId);
            outState.putInt("musicMode", nv.musicMode);
            outState.putInt("musicLevel", nv.musicLevel);
            outState.putInt("musicId", nv.musicId);
            outState.putString("musicUrl", nv.musicUrl);
            outState.putString("musicName", nv.musicName);
            outState.putString("musicTitle", nv.musicTitle);
            outState.putString("musicBucket", nv.musicBucket);
            outState.putInt("viewabilityType", nv.viewabilityType);
            outState.putInt("permissionType", nv.permissionType);
            outState.putStringArray("clipPaths", nv.clipPaths);
            outState.putIntArray("clipSources", nv.clipSources);
            outState.putIntArray("clipOrientations", nv.clipOrientations);
        }
    }

    /**
     * The "themeId" key marks a bundle written by onSaveInstanceState; an
     * EditVideoFragment.EditedVideo is used only as a holder for the values read back. Of those
     * values, only theme, music and description are pushed back to the views. Returns whether
     * anything was restored.
     */
    private boolean restoreInstanceState(Bundle savedInstanceState) {

        EditVideoFragment.EditedVideo ev = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("themeId")) {
            ev = new EditVideoFragment.EditedVideo();
            ev.title = savedInstanceState.getString("title");
            ev.description = savedInstanceState.getString("description");
            ev.themeId = savedInstanceState.getInt("themeId");
            ev.musicMode = savedInstanceState.getInt("musicMode");
            ev.musicLevel = savedInstanceState.getInt("musicLevel");
            ev.musicId = savedInstanceState.getInt("musicId");
            ev.musicUrl = savedInstanceState.getString("musicUrl");
            ev.musicTitle = savedInstanceState.getString("musicTitle");
            ev.musicName = savedInstanceState.getString("musicName");
            ev.musicBucket = savedInstanceState.getString("musicBucket");
            ev.viewabilityType = savedInstanceState.getInt("viewabilityType");
            ev.permissionType = savedInstanceState.getInt("permissionType");
            ev.clipOrientations = savedInstanceState.getIntArray("clipOrientations");
            ev.clipSources = savedInstanceState.getIntArray("clipSources");
            ev.clipPaths = savedInstanceState.getStringArray("clipPaths");
        }

        if (ev==null) {
            return false;
        }
        
        //restore description, theme id, music ids
        setThemeButton(ev.themeId);
        setMusicButton(ev.musicId, ev.musicUrl, ev.musicBucket,
                       ev.musicMode, ev.musicLevel, ev.musicName);
        setEditDescriptionButton(ev.description);
        return true;
    }

    //todo: relocate to model graph
    //if user has set, turn on
    private boolean checkAndSetIfFacebookEnabled() {
        // Reads the cached settings JSON; the toggle is selected only when the user opted into
        // sharing and the permission fragment reports publish permission. The parsed settings stay
        // cached for setAutoshareFb.
        String userJson = mDatastore.getString("user_settings_json");
        if (!Strings.isNullOrEmpty(userJson)) {
            mUserSettings = Util.gson.fromJson(userJson,User.class);
            if (mUserSettings.optOgCreate &&
                mFbPermsFragment.hasPublishPermissions()) {
                autoshareFb.setSelected(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the cursor after the last character of the title, so typing appends to it.
     */
    @Override
    public void onResume() {
        super.onResume();
        titleEdit.setSelection(
            titleEdit.getText().length(),
            titleEdit.getText().length());
    }

    /**
     * One blog is stored at once; several open a menu to choose from. With no blog the toggle is
     * switched off, a toast is shown and the stored token is reset, so the next enable starts
     * sign-in again.
     */
    private void askUserToChoseABlog(final TumblrUtil.Blog[] blogs) {
        if (blogs != null && blogs.length != 0) {
            if (blogs.length == 1) {
                TumblrUtil.storeBlogName(mDatastore, blogs[0].name);
            } else {
                buildBlogsPopup(blogs).show(
                    mActivity.getFragmentManager(), 
                    "menu_dialog");
            }
        } else {//blog is null or length is zero
            autoshareTumblr.setSelected(false);
            Util.toast(mActivity, R.string.you_have_no_blog); 
            TumblrUtil.resetAccessToken(mDatastore);
        }
    }

    /**
     * One menu item per blog plus a cancel item. The chosen blog is looked up by the Integer index
     * in the clicked view's tag; the listener's own i shadows the loop counter. Cancel switches
     * the toggle off but keeps the stored token.
     */
    private MenuDialog buildBlogsPopup(final TumblrUtil.Blog[] blogs) {
        MenuDialog.Builder builder = new MenuDialog.Builder(mContext);
        builder.setTitle(R.string.where_you_want_to_share_the_new_video);

        for (int i=0; i<blogs.length; i++) {
            builder.addItem(new MenuDialog.Item(blogs[i].name,
                                                TextView.TEXT_ALIGNMENT_CENTER, 
                                                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = (Integer)v.getTag();
                        TumblrUtil.storeBlogName(mDatastore,blogs[i].name);
                    }
                }));
        }

        builder.addItem(new MenuDialog.Item(mContext.getString(R.string.cancel),
                                            0,
                                            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.log("canceled");
                    autoshareTumblr.setSelected(false);
                }
            }));
        return builder.build();
    }

    /**
     * Updates the toggle, sends the choice to SettingsService under action 2008 with the user id
     * as a decimal string, then writes the new value into the cached settings JSON so
     * checkAndSetIfFacebookEnabled reads it next time.
     */
    private void setAutoshareFb(boolean toEnable) {
        autoshareFb.setSelected(toEnable);
        Intent intent = new Intent(getActivity(), SettingsService.class);
        intent.putExtra("user_id",
                        Long.toString(TelneLioApplication.getApplication().getUserId_2().longValue()));
        intent.putExtra("action", 2008);
        intent.putExtra("autoshare_on_create_video", toEnable);
        getActivity().startService(intent);
        // With no cached settings yet, the choice starts them.
        if (mUserSettings == null) mUserSettings = new User();
        mUserSettings.optOgCreate = toEnable;
        mDatastore.put("user_settings_json",
                       Util.gson.toJson(mUserSettings));
        Util.toast(mActivity, toEnable ? R.string.facebook_sharing_enabled :
                   R.string.facebook_sharing_disabled);
    }

    //write to local disk
    private void saveThumbNail(Bitmap bmpOriginal,String hkey) {              
        String filename =
            Util.createTempFile(mContext,"preview-"+hkey+"-",".png");       
        try {
            //square crop and resize
            bmpOriginal =
                Util.squareAndResize(bmpOriginal);
            Util.saveBitmap(bmpOriginal, filename);
        } catch (Exception e) { 
            e.printStackTrace();
        }
    }

    /**
     * Linear search of the parallel arrays; returns "" for an unknown id. Example: musicIds {3, 7}
     * with names {"A", "B"} gives "B" for id 7.
     */
    private String getMusicName(int id) {
        for (int i=0; i<musicIds.length; i++) {
            if (musicIds[i]==id)
                return mMusics[i];
        }
        return "";
    }

    /**
     * Same lookup as getMusicName for themes; an unknown id gives an empty label.
     */
    private String getFilterName(int id) {
        for (int i=0; i<filterIds.length; i++) {
            if (filterIds[i]==id)
                return mFilters[i];
        }
        return "";
    }

    /**
     * Clears the result receiver's callback and drops the reference, recycles the theme typed
     * array, and releases the player whenever it exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mResultReceiver != null) {
            mResultReceiver.setReceiver(null);
            mResultReceiver = null;
        }
        if (themeResources!=null)
            themeResources.recycle();
        if (stopMusic())
            mp.release();
    }

    /**
     * Stops any playback while the screen is not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopMusic();
    }

    /**
     * Returns true whenever the player exists, whether or not it was playing, so onDestroy's
     * release depends only on mp being non-null.
     */
    private boolean stopMusic() {
        if (mp!=null) {
            if (mp.isPlaying())
                mp.stop();
            return true;
        }
        return false;
    }

    /**
     * On yes, deletes only clip files whose path contains "/cache/" and leaves every other path on
     * disk, then finishes the activity.
     */
    private MenuDialog buildCancelThisVideoDialog() {
        return MenuDialog.Builder.newYesNoAlertDialog(
            mContext, 
            R.string.are_you_sure_cancel_video,
            R.string.are_you_sure_cancel_video_body, 
            0,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clean up files
                    for(String clipPath: mClipPaths) {
                        if(clipPath.contains("/cache/")) { 
                            Util.deleteFile(clipPath);
                        }
                    }
                    mActivity.finish();
                }
            },
            0);
    }

	/**
	 * Dispatches by view id; any other view throws UnsupportedOperationException, so this listener
	 * is only set on the five views handled here.
	 */
	@Override
	public void onClick(View view) {		
		switch (view.getId()) {
		case R.id.btn_cancel:
            buildCancelThisVideoDialog().show(
                getActivity().getFragmentManager(), 
                "menu_dialog");
			break;
		case R.id.save:
			createNewVideo();
			break;
		case R.id.add_description://set title and description
			editDescription();
			break;
		case R.id.theme_block:
			selectTheme(view);
			break;
		case R.id.music_block:
			selectMusic(view);
			break;
		default:
			throw new UnsupportedOperationException();
		}		
	}

	/**
	 * Passes the current theme id from the button's tag; Optional.fromNullable makes it absent
	 * when no tag is set.
	 */
	public void selectTheme(View v) {
		ThemeSelectorActivity.startForResult(
            this,
            REQUEST_SELECT_THEME,
            Optional.fromNullable((Integer)Util.getTag(v,R.string.tag_theme_id)));
	}

	/**
	 * Hands the selector the current music id, mode, level and title from the button's tags, each
	 * absent when unset.
	 */
	public void selectMusic(View v) {
        Integer musicId =
            (Integer)Util.getTag(v,R.string.tag_music_id);
        Integer musicMode =
            (Integer)Util.getTag(v,R.string.tag_music_mode);
        Integer musicLevel =
            (Integer)Util.getTag(v,R.string.tag_music_level);
        String musicTitle =
            (String)Util.getTag(v,R.string.tag_music_title);
		MusicSelectorActivity.startForResult(
            this, 
            REQUEST_SELECT_MUSIC,
            Optional.fromNullable(musicId),
            Optional.fromNullable(musicMode),
            Optional.fromNullable(musicLevel),
            Optional.fromNullable(musicTitle));
	}
	
	/**
	 * The tag is a String set by setEditDescriptionButton, so the current text is passed on, or ""
	 * when there is none.
	 */
	private void editDescription() {
		Intent intent = new Intent(mContext, AddDescriptionActivity.class);

		String description = 
            addDescription.getTag(R.string.tag_options).toString();
        intent.putExtra("description", description);
		startActivityForResult(intent, REQUEST_ADD_DESCRIPTION);
	}

    /**
     * Every result is forwarded to the Facebook permission fragment first, then routed by request
     * code; unknown codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, 
                                 int resultCode, 
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFbPermsFragment.onActivityResult(requestCode,
                                          resultCode, data);
        switch(requestCode) {
        case REQUEST_SELECT_MUSIC:
            onSelectMusicResultReceived(resultCode, data);
            break;
        case REQUEST_ADD_DESCRIPTION:
            onEditDescriptionResultReceived(resultCode, data);
            break;
        case REQUEST_SELECT_THEME:
            onSelectThemeResultReceived(resultCode, data);
            break;
        default:
            break;
        }
    }

	private void onEditDescriptionResultReceived(
        int resultCode, 
        Intent data) {
		// Back on the description screen returns no data: the description stays as it was.
		if (data == null) return;
		// resultCode is not checked; a missing extra gives null, which setEditDescriptionButton
		// treats as no description.
		String des = data.getStringExtra("description");
		setEditDescriptionButton(des);			
	}

    //set visible region, optionally add des as the tag
    private void setEditDescriptionButton(String des) {
        boolean descriptionExists = Strings.isNullOrEmpty(des) ? 
            false : true;
        addDescription.setTag(
            R.string.tag_options,
            !descriptionExists ? "" : des);
        addDescription.setText(
            Util.getStringFromRId(mContext, 
                                  descriptionExists ? 
                                  R.string.change_description : 
                                  R.string.add_description)
            );
    }

	/**
	 * The theme changes only on RESULT_OK with a non-empty theme_name; a missing theme_id falls
	 * back to the first id in filterIds.
	 */
	private void onSelectThemeResultReceived(
        int resultCode,
        Intent data) {

        switch(resultCode) {
        case Activity.RESULT_OK:
            int themeId = data.getIntExtra("theme_id",
                                           filterIds[0]);
            String themeName =
                data.getStringExtra("theme_name");
            if (!Strings.isNullOrEmpty(themeName)) {
                setThemeButton(
                    themeId);
            }
            break;
        default:
            break;
        }
	}

    /**
     * The tag is read by selectTheme and prepareNewVideo.
     */
    private void setThemeButton(int themeId) {
        themeButton.setTag(R.string.tag_theme_id, themeId);

        //todo: add icon support here.
        themeText.setText(getFilterName(themeId));
    }

	/**
	 * On RESULT_OK the returned extras replace the current selection; missing mode and level
	 * extras become 0.
	 */
	private void onSelectMusicResultReceived(
        int resultCode, 
        Intent data) {

        switch(resultCode) {
        case Activity.RESULT_OK:
            //add music id and url and text
            int musicId = data.getIntExtra("music_id", 
                                           filterIds[0]);//default theme
            String musicUrl =
                data.getStringExtra(
                    "music_url");
            String musicBucket =
                data.getStringExtra(
                    "music_bucket");
            String musicName =
                data.getStringExtra(
                    "music_name");
            int musicMode =
                data.getIntExtra("music_mode", 0);
            int musicLevel =
                data.getIntExtra("music_level", 0);
            setMusicButton(musicId, musicUrl, 
                           musicBucket, musicMode, 
                           musicLevel, musicName);
            break;
        default:
            break;
        }
	}

    /**
     * The url and bucket tags are kept only with a non-empty url and are cleared otherwise;
     * prepareNewVideo treats a null url tag as a bundled track and then skips title and bucket.
     */
    private void setMusicButton(int musicId, String musicUrl, 
                                String musicBucket, int musicMode, 
                                int musicLevel, String musicName) {
        musicButton.setTag(R.string.tag_music_id, musicId);
        if (!Strings.isNullOrEmpty(musicUrl)) {
            musicButton.setTag(R.string.tag_music_url, musicUrl);
            musicButton.setTag(R.string.tag_music_bucket, musicBucket);
        } else {
            musicButton.setTag(R.string.tag_music_url, null);
            musicButton.setTag(R.string.tag_music_bucket, null);
        }
        musicButton.setTag(R.string.tag_music_mode, musicMode);
        musicButton.setTag(R.string.tag_music_level, musicLevel);
        musicButton.setTag(R.string.tag_music_title, musicName);
        
        musicText.setText(musicName);
		currentVolume = musicLevel;
    }

    /**
     * Any result cancels the progress dialog. On 200 the thumbnail is saved, and only when an
     * invite url came back are the autoshare posts started, the invite screen opened and the
     * activity finished. Every other code goes to the error handler.
     */
    @Override
        public void onReceiveResult(int requestCode, int resultCode, 
                                    Bundle resultData) {
        mProgressDialog.cancel();
        switch (resultCode) {
        case 200:
            //save preview
            String hkey = resultData.getString("hkey");
            saveThumbNail(videoCover,hkey);

            String title = resultData.getString("title");
            String inviteUrl = resultData.getString("invite url");
            if(inviteUrl != null) {
                if (autoshareTwitter.isSelected()) {
                    String[] tokenStr = TwitterUtil.retrieveAccessToken(mDatastore);
                    if (tokenStr != null) {
                        // Element 0 of the stored Twitter pair is the token and element 1 the
                        // secret; the tweet reads watch_my_video, title and invite url, separated
                        // by single spaces.
                        new TwitterUpdateStatusTask().execute(tokenStr[0], tokenStr[1],
                                                              getResources().getString(R.string.watch_my_video) + " " + title + " " + inviteUrl);
                    }
                }
                
                if (autoshareTumblr.isSelected()) {
                    String[] tokenStr = TumblrUtil.retrieveAccessToken(mDatastore);
                    if (tokenStr != null) {
                        // Argument order must match TumblrPostTask.doInBackground: blog name from
                        // element 2, embed code, title, token, secret.
                        new TumblrPostTask().execute(tokenStr[2],
                                                     formatTumblrVideoCode(hkey),
                                                     title,
                                                     tokenStr[0],
                                                     tokenStr[1]);
                    }
                }
                UserListInviteActivity.startVideoInviteJCFbAddressBook(mContext, hkey,
                                                                       title, inviteUrl, 0L, null, true);
                finishup(hkey);
            }            
            break;
        default:
            mErrorHandler.reset().setContext(getActivity()).handle(resultCode,resultData);
            break;
        }
    }

    /**
     * Builds a 480 by 480 iframe whose src path contains the hkey; it is posted to Tumblr as the
     * video embed.
     */
    private String formatTumblrVideoCode(String hkey) {
        return "<iframe "+
            "src='http://videoapp.example/videos/" + hkey + "/embed' "+
            "allowFullScreen='true' "+ 
            "webkitallowfullscreen='true' "+
            "mozallowfullscreen='true' "+
            "class='telnelio-player' "+
            "type='text/html' "+ 
            "width='480' height='480' "+
            "frameborder='0'></iframe>";			
    }

    /**
     * With failed=true the toggle that opened the flow is switched back off. Returns true only if
     * a web view was open and has now been cancelled and removed.
     */
    private boolean closeOAuthView(boolean failed) {
        if(mCurrentAutoshareImageView != null && failed){
            mCurrentAutoshareImageView.setSelected(false);
        }
        if (mOAuthView != null) {
            mOAuthView.cancel();
            FrameLayout frameLayout =
                (FrameLayout)mActivity.findViewById(
                    R.id.fragment_create_video);
            frameLayout.removeView(mOAuthView);
            mOAuthView = null;
            return true;
        }
        return false;
    }

    /**
     * An open OAuth view is closed as a failure; otherwise the cancel dialog is shown. Returns
     * false in both cases.
     */
    public boolean onBackPressed() {
        if (!closeOAuthView(true)) 
            buildCancelThisVideoDialog().show(
                getActivity().getFragmentManager(), 
                "menu_dialog");
        return false;
    }
	
	private void createNewVideo() {
        // A null result means prepareNewVideo has already shown the error toast.
        NewVideo nv = prepareNewVideo(false);
        if (nv != null) {
            //prepare service
            CreateVideoService.Builder builder =
                new CreateVideoService.Builder(getActivity().getApplicationContext(),
                                               nv.title);
            // Music url, title and bucket go into the request only for a track that has a url.
            if (nv.musicUrl!=null)
                builder.musicUrl(nv.musicUrl)
                    .musicTitle(nv.musicTitle)
                    .musicBucket(nv.musicBucket);

            //start processing
            mProgressDialog.show();
            builder.description(nv.description)
                .themeId(nv.themeId)
                .musicMode(nv.musicMode)
                .musicLevel(nv.musicLevel)
                .musicId(nv.musicId)
                .viewabilityType(nv.viewabilityType)
                .permissionType(nv.permissionType)
                .clipPaths(nv.clipPaths)
                .clipSources(nv.clipSources)
                .clipOrientations(nv.clipOrientations)
                .requireApproval(nv.requireApproval)
                .resultReceiver(mResultReceiver)
                .startService();
        }
    }

    /**
     *
     * New video request intermediary.
     */
    public static class NewVideo {
        String title,description;
        String musicUrl,musicTitle,musicBucket,musicName;
        String[] clipPaths;
        int[] clipSources, clipOrientations;
        int themeId,musicMode,musicLevel,musicId,permissionType,
            viewabilityType;
        boolean requireApproval;
    }

    /**
     * Move logic of deriving and sanity checking title, tag, theme,
     * etc to a class intermediary. null indicates that the
     * prepareNewVideo() method already displayed the toast message.
     * @param savingInstanceState whether or not this is being called from an
     * onSaveInstance event.
     * @return the combined request object
     *
     */
    private NewVideo prepareNewVideo(boolean savingInstanceState) {
        NewVideo newVideo = new NewVideo();
        String title = titleEdit.getText().toString().trim();
        if (!savingInstanceState) {
            if (Strings.isNullOrEmpty(title)) {
                //give it a unique title
                long ts=(new Date()).getTime();
                // The current time is passed to Util.getMonthAndDay as a decimal millisecond
                // string.
                String monthDay = Util.getMonthAndDay(""+ts);

                // Looks up the current user's row; any exception while reading column 2 is treated
                // as no name, and the user is asked to enter a title.
                Cursor c = mContext.getContentResolver().query(
                    UserProvider.buildUserUri(TelneLioApplication.getApplication().getUserId_2()), 
                    null,null,null,null);
                c.moveToFirst();
                String firstName;
                try {
                    firstName = c.getString(2);//first name
                }catch(Exception e){
                    errorToast(
                        getString(R.string.please_choose_video_title));
                    return null;
                }
                c.close();
                title = String.format(
                    Util.getStringFromRId(
                        mContext, R.string.def_title_with_date),
                    firstName,monthDay);
                if (title.length() > MAX_TITLE_LENGTH) {
                    title = String.format(
                    Util.getStringFromRId(
                        mContext, R.string.def_title_no_date),
                    firstName);
                }
                if (title.length() > MAX_TITLE_LENGTH) {
                    title = title.substring(0, 
                                            MAX_TITLE_LENGTH);
                }
            }
            //now do sanity checking
            if (title.length() > MAX_TITLE_LENGTH) {
                errorToast(
                   getString(R.string.video_title_limit));
                return null;
            }
        } else {//e.g. serialze instance
            // In save mode, the music name is taken from the visible label, since no tag is read
            // for it.
            newVideo.musicName = musicText.getText().toString();
        }//eo-save instance
        //normalize title if it isn't met with error
        titleEdit.setText(title);
            
        //sanity checking
        if (Strings.isNullOrEmpty(title)) {
            errorToast("Title null.");
            return null;
        }
        //preparing the request object
        newVideo.title = title;
        // The cast reads the id that setThemeButton stored; onActivityCreated sets it, so it is
        // present by the time this runs.
        newVideo.themeId = 
            (Integer)Util.getTag(themeButton, R.string.tag_theme_id);
        newVideo.musicMode = 
            Util.getTagInt(musicButton, R.string.tag_music_mode);
        newVideo.musicLevel =
            Util.getTagInt(musicButton,R.string.tag_music_level);
        newVideo.musicId =
            Util.getTagInt(musicButton,R.string.tag_music_id);
        newVideo.musicUrl = 
            (String)Util.getTag(musicButton,R.string.tag_music_url);
        if (newVideo.musicUrl!=null) {
            newVideo.musicTitle = 
                Util.getTagString(musicButton,R.string.tag_music_title);
            newVideo.musicBucket = 
                Util.getTagString(musicButton,R.string.tag_music_bucket);
        }
        // A checked box maps to type 0 and an unchecked one to 2, for both viewability and
        // permission.
        newVideo.viewabilityType = 
            mVideoArePublicManager.isChecked() ? 
            0 : 
            2;
        newVideo.permissionType = 
            mAnyoneCanAddManager.isChecked() ? 
            0 : 
            2;
        newVideo.requireApproval =
            mRequireApprovalManager.isChecked();
        newVideo.description = 
            addDescription.getTag(R.string.tag_options).toString();
        // The clip arrays are passed by reference, not copied.
        newVideo.clipPaths = mClipPaths;
        newVideo.clipSources = mClipSources;
        newVideo.clipOrientations = mClipOrientations;
        //all went well, good to go
        return newVideo;
    }

    /**
     * Long toast at top centre, moved down by a quarter of sizes[1] from Util.getScreenSize; for
     * 1920 that is 480 px.
     */
    private void errorToast(String message) {
        int[] sizes = Util.getScreenSize(mContext);
        Toast toast = Toast.makeText(getActivity(), 
                                     message, 
                                     Toast.LENGTH_LONG);                
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 
                         0, sizes[1]/4);
        toast.show();
    }

	/**
	 * Records the hkey and the last clip path joined by one space, so a local preview can use the
	 * clip; nothing is stored when there are no clips.
	 */
	private void finishup(String hkey) {
        // Store the hkey and the last clip path for local previews
        if(mClipPaths != null && mClipPaths.length > 0) {
            mDatastore.put("last_local_hkey_path",
                           hkey + " " + mClipPaths[mClipPaths.length-1]);
        }
		getActivity().finish();
	}

	/**
	 * Resets the shared player before loading the raw resource, prepares it synchronously and
	 * starts it; the three caught exceptions are only logged.
	 */
	private void playSample(int resid) {
        AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resid);
        try {
            mp.reset();
            mp.setDataSource(afd.getFileDescriptor(),
                             afd.getStartOffset(), 
                             afd.getDeclaredLength());            
            mp.prepare();
            mp.start();
            afd.close();
        } catch (IllegalArgumentException e) {
            Util.log("Unable to play audio queue do to exception: " +
                         e.getMessage());
        } catch (IllegalStateException e) {
            Util.log("Unable to play audio queue do to exception: " +
                         e.getMessage());
        } catch (IOException e) {
            Util.log("Unable to play audio queue do to exception: " +
                         e.getMessage());
        }
	}

    /**
     * Posts the video embed to the chosen blog, signed with the stored token. A failure resets the
     * stored Tumblr token, so the next enable starts sign-in again.
     */
    private class TumblrPostTask extends AsyncTask<String, String, Boolean>{
        protected void onPostExecute(Boolean result) {
            if (result) {
                Util.log("Tumblr successfully");
            } else {
                TumblrUtil.resetAccessToken(mDatastore);
                Util.log("Tumblr failed");
            }
        }
        
        /**
         * Params in order: blog name, embed code, caption title, token, secret. Returns true only
         * when the reply has meta.status 201; any exception gives false.
         */
        protected Boolean doInBackground(String... params) {
            try {
                String blogname = params[0];
                String iframecode = params[1];
                String title = params[2];
                String token = params[3];
                String secret = params[4];
                Token accessToken = new Token(token, secret);
                OAuthService oauthService = TumblrUtil.serviceBuilder();
                OAuthRequest request =
                    new OAuthRequest(Verb.POST,
                                     TumblrUtil.url("http://api.tumblr.com/v2/blog/"+ blogname +".tumblr.com/post"+
                                     "?api_key=YOUR_TUMBLR_API_KEY"));
                request.addBodyParameter("type","video");
                request.addBodyParameter("tags","TelneLio");
                request.addBodyParameter("caption", title);
                request.addBodyParameter("embed", iframecode);
                oauthService.signRequest(accessToken, request);
                org.scribe.model.Response response = request.send();
                TumblrUtil.TumblrResponse TumblrResponse =
                    Util.gson.fromJson(response.getBody(), TumblrUtil.TumblrResponse.class);
                if(TumblrResponse.meta.status==201){
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Sends one status update signed with the stored Twitter token; a failure resets that token,
     * so the next enable starts sign-in again.
     */
    private class TwitterUpdateStatusTask extends AsyncTask<String, String, Boolean>{

        protected void onPostExecute(Boolean result) {
            if (result) {
                Util.log("Tweet successfully");
            } else {
                TwitterUtil.resetAccessToken(mDatastore);
                Util.log("Tweet failed");
            }
        }
        
        /**
         * Params in order: token, secret, status text. Success means the parsed reply has a
         * created_at; any exception gives false.
         */
        protected Boolean doInBackground(String... params) {
            Boolean success = false;
            try {
                String accessTokenString = params[0];
                String accessTokenSecret = params[1];
                Token accessToken = new Token(accessTokenString, accessTokenSecret);
                OAuthService oauthService = TwitterUtil.serviceBuilder();
                OAuthRequest request =
                    new OAuthRequest(
                        Verb.POST,
                        TwitterUtil.url("https://api.twitter.com/1.1/statuses/update.json"));
                request.addBodyParameter("status", params[2]);
                oauthService.signRequest(accessToken, request);

                Response response = request.send();
                TwitterUtil.TwitterResponse twitterResponse =
                    Util.gson.fromJson(response.getBody(),
                                       TwitterUtil.TwitterResponse.class);
                success = twitterResponse.created_at != null ? true : false;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return success;
        }
    }
}
