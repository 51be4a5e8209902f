/*
 * Loads one video's editable settings through EditVideoService and shows them as a title field, a
 * description link, theme and music blocks and three checkbox rows. It sends the edited values
 * back, or a delete request, through the same service. onActivityCreated reads the hkey extra and
 * builds three ServiceResultReceivers, each tagged with a request code. It then either replays a
 * saved Bundle or starts a get request, and onReceiveResult routes each reply by its code. The
 * chosen theme, music and description are kept as view tags on their buttons, and the checkbox
 * state is kept in CheckboxManagers built by setFields. prepareEditedVideo reads all of these
 * back, so it can run only after a load or restore has filled them. The theme, music and
 * description sub-screens report back through onActivityResult.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.util.Strings;
import com.google.common.base.Optional;
import com.telnelio.ijump.AddDescriptionActivity;
import com.telnelio.ijump.EditVideoActivity;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.MusicSelectorActivity;
import com.telnelio.ijump.R;
import com.telnelio.ijump.ThemeSelectorActivity;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.VideoPollManager;
import com.telnelio.ijump.exception.ErrorHandler;
import com.telnelio.ijump.model.Clip;
import com.telnelio.ijump.model.Video;
import com.telnelio.ijump.model.response.TelneLioBaseResponse;
import com.telnelio.ijump.model.response.VideoEditResponse;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.service.EditVideoService;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.CheckboxManager;
import com.telnelio.ijump.widget.LogCat;
import com.telnelio.ijump.widget.MenuDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Acts as the click listener for its own buttons and as the target of all three
 * ServiceResultReceivers; the request code each receiver was built with tells onReceiveResult
 * which reply arrived.
 */
public class EditVideoFragment extends Fragment implements View.OnClickListener,
        ServiceResultReceiver.IReceiver {

    /**
     * Enforced live by the title TextWatcher and again in prepareEditedVideo; the counter shows
     * what is left, so a 12-character title shows 18.
     */
    private static final int MAX_TITLE_LENGTH = 30;
    /**
     * Overwritten with the music level each time setMusicButton runs; 5 matches the level assumed
     * when a music result carries none.
     */
    private int currentVolume = 5;

    /**
     * Codes 1 to 3 tag replies from EditVideoService and are routed in onReceiveResult; 4, 7 and 8
     * tag sub-screen results routed in onActivityResult, which throws IllegalStateException for
     * any code it does not list.
     */
    private static final int REQUEST_EDIT = 2;
    private static final int REQUEST_DELETE = 3;
    private static final int REQUEST_SELECT_MUSIC = 4;
    private static final int REQUEST_ADD_DESCRIPTION = 7;
    private static final int REQUEST_SELECT_THEME = 8;
    private static final int REQUEST_EDIT_CLIPS = 6;
    private static final int REQUEST_GET = 1;

    private ErrorHandler mErrorHandler;
    private Datastore mDatastore;
    private String mHkey;
    private String mVideoUri;
    /**
     * Stays -1 unless setFields gets a non-negative scene id; a negative id instead marks
     * recording as locked.
     */
    private long mSceneId = -1;
    private String mTitle;
    /**
     * The title as loaded or restored, before any edit in titleEdit.
     */
    private String originalTitle;
    private String[] mFilters;
    private String[] mMusics;

    private ProgressDialog mProgressDialog;
    /**
     * Cancelling any of these three dialogs finishes the host activity, so backing out of a
     * pending request leaves the screen rather than showing stale fields.
     */
    private ProgressDialog mSavingProgressDialog;
    private ProgressDialog mLoadingProgressDialog;
    private ProgressDialog mDeletingProgressDialog;
    /**
     * Created in onActivityCreated and detached in onDestroy so a late service reply is not
     * delivered to a destroyed fragment.
     */
    private ServiceResultReceiver mEditResultReceiver;
    private ServiceResultReceiver mGetResultReceiver;
    private ServiceResultReceiver mDeleteResultReceiver;

    private FrameLayout mContainer;
    private TextView mRequireApprovalView;
    private CheckboxManager mRequireApprovalManager;
    private TextView mAnyoneCanAddView;
    public VideoPollManager mVideoPollManager;
    private CheckboxManager mAnyoneCanAddManager;
    private TextView mVideoArePublicView;
    private CheckboxManager mVideoArePublicManager;
    private TextView themeText;
    private LinearLayout themeButton;
    private TextView musicText;
    private LinearLayout musicButton;
    private TextView recordingLocked;
    private TextView addDescription;
    private EditText titleEdit;
    private TextWatcher tw;
    private TextView counter;
    private Activity mActivity;
    private ImageView saveButton;
    private ImageView cancelButton;

    /**
     * Checked when the video has no default scene; its state is sent as the status value on save.
     */
    private CheckboxManager recordingLockedCheckbox;
    private Button removeButton;

    private String[] mSeeOptions;

    private String[] mRecOptions;

    private Context mContext;

    /**
     * Parallel to mFilters and mMusics: getFilterName and getMusicName return the name at the same
     * index as the matching id, so each name array must be at least as long as its id array.
     */
    private int[] themeIds;
    private int[] musicIds;

    /**
     * Must stay sorted because setFields looks values up with Arrays.binarySearch; only position 0
     * (type 0) checks the row, so type 1 or an unknown type shows unchecked.
     */
    private int[] viewabilityTypeIds = new int[]{0, 1, 2};

    private int[] permissionTypeIds = new int[]{0, 1, 2};

    private TypedArray themeResources;

    /**
     * Tagged with the runtime class name; playSample logs through it.
     */
    private LogCat logcat = new LogCat().t(getClass().getSimpleName());
    /**
     * Shared by playSample and stopMusic, and released in onDestroy.
     */
    private MediaPlayer mp = new MediaPlayer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One handler for the fragment's lifetime; every use calls reset() and setContext before
        // handle so no context from an earlier error remains.
        mErrorHandler = TelneLioApplication.getApplication().getNewErrorHandler();
        mDatastore = TelneLioApplication.getApplication().getDatastore();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used for intents, resource strings, the user query and toasts, so it is valid only once
        // the fragment is attached.
        mContext = activity;
    }

    /**
     * Launches EditVideoActivity with the extras that onActivityCreated later reads from the
     * host's intent: "hkey" always, "video_uri" only when a Uri is given.
     */
    public static void startActivity(Context ctx, String hkey, Optional<Uri> videoUri) {
        Intent intent = new Intent(ctx.getApplicationContext(), EditVideoActivity.class);
        intent.putExtra("hkey", hkey);
        if (videoUri.isPresent()) {
            intent.putExtra("video_uri", videoUri.get().toString());
        }
        ctx.startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_video, null);

        // Only the views are looked up here; listeners, text watching and content are set in
        // onActivityCreated, which runs after this method.
        titleEdit = (EditText) view.findViewById(R.id.edit_title);
        addDescription = (TextView) view.findViewById(R.id.add_description);
        counter = (TextView) view.findViewById(R.id.counter);
        recordingLocked = (TextView) view.findViewById(R.id.recording_locked);

        saveButton = (ImageView) view.findViewById(R.id.save);
        cancelButton = (ImageView) view.findViewById(R.id.btn_cancel);
        mContainer = (FrameLayout) view.findViewById(R.id.container);

        mVideoArePublicView = (TextView) view.findViewById(R.id.videos_are_public);
        mAnyoneCanAddView = (TextView) view.findViewById(R.id.anyone_can_add_clips);
        mRequireApprovalView = (TextView) view.findViewById(R.id.require_approval);
        themeText = (TextView) view.findViewById(R.id.filter_text);
        themeButton = (LinearLayout) view.findViewById(R.id.theme_block);
        musicText = (TextView) view.findViewById(R.id.music_text);
        musicButton = (LinearLayout) view.findViewById(R.id.music_block);

        removeButton = (Button) view.findViewById(R.id.remove);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept for the cancel button, which calls finish() without a null check.
        mActivity = getActivity();
        Intent intent = mActivity.getIntent();
        // hkey identifies the video in every get, edit and delete request.
        mHkey = intent.getStringExtra("hkey");
        mVideoUri = intent.getStringExtra("video_uri");

        // Each Handler is created on the thread running onActivityCreated, so replies reach
        // onReceiveResult on that thread and may touch views directly.
        mEditResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_EDIT);
        mGetResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_GET);
        mDeleteResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_DELETE);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.creating));

        mSavingProgressDialog = new ProgressDialog(getActivity());
        mSavingProgressDialog.setMessage(getString(R.string.saving));
        mSavingProgressDialog.setCancelable(true);
        mSavingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // getActivity() can be null if the fragment was detached while the dialog was up,
                // hence the check before finish().
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        mLoadingProgressDialog = new ProgressDialog(getActivity());
        mLoadingProgressDialog.setMessage(getString(R.string.loading));
        mLoadingProgressDialog.setCancelable(true);
        mLoadingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        mDeletingProgressDialog = new ProgressDialog(getActivity());
        mDeletingProgressDialog.setMessage(getString(R.string.deleting));
        mDeletingProgressDialog.setCancelable(true);
        mDeletingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });


        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        addDescription.setOnClickListener(this);
        removeButton.setOnClickListener(this);

        themeIds = getResources().getIntArray(R.array.theme_ids);
        musicIds = getResources().getIntArray(R.array.music_ids);
        themeResources = getResources().obtainTypedArray(R.array.theme_resource_ids);

        // Caps the title at MAX_TITLE_LENGTH as the user types and keeps the remaining-character
        // counter current.
        tw = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Detaching the watcher first stops its own setText from re-entering
                // onTextChanged; it is re-added at the end.
                titleEdit.removeTextChangedListener(tw);

                String title = titleEdit.getText().toString();
                int len = title.length();

                // Pasting 35 characters, for example, keeps the first 30, moves the cursor to the
                // end and leaves len at 30, so the counter reads 0.
                if (len > MAX_TITLE_LENGTH) {
                    titleEdit.setText(title.substring(0, MAX_TITLE_LENGTH));
                    titleEdit.setSelection(MAX_TITLE_LENGTH);
                    len = MAX_TITLE_LENGTH;
                }

                len = MAX_TITLE_LENGTH - len;

                counter.setText("" + len);
                titleEdit.addTextChangedListener(tw);
            }
        };

        titleEdit.addTextChangedListener(tw);

        mFilters = getResources().getStringArray(R.array.themes);
        mMusics = getResources().getStringArray(R.array.musics);
        mSeeOptions = getResources().getStringArray(R.array.viewability_types);
        mRecOptions = getResources().getStringArray(R.array.permission_types);


        musicButton.setOnClickListener(this);
        themeButton.setOnClickListener(this);

        // When no saved state holds the fields, a get request is started and its reply arrives in
        // onGetReceiveResult through mGetResultReceiver.
        if (!restoreInstanceState(savedInstanceState)) {
            new EditVideoService.Builder(getActivity(), mHkey)
                    .resultReceiver(mGetResultReceiver).startGet();
            mLoadingProgressDialog.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVideoArePublicManager == null) {
            return;
        }
        // Passing true skips title validation and the default-title lookup, and also captures the
        // music label text.
        EditedVideo ev = prepareEditedVideo(true);
        // prepareEditedVideo reads the checkbox managers, which exist only after setFields has
        // run; if state is saved before the fetch returns nothing is saved and the fetch reruns.
        if (ev != null && outState != null) {
            // Key names here must match those read back in restoreInstanceState.
            outState.putString("title", ev.title);
            outState.putString("description", ev.description);

            outState.putInt("themeId", ev.themeId);
            outState.putInt("musicMode", ev.musicMode);
            outState.putInt("musicLevel", ev.musicLevel);
            outState.putInt("musicId", ev.musicId);
            outState.putString("musicUrl", ev.musicUrl);
            outState.putString("musicName", ev.musicName);
            outState.putString("musicTitle", ev.musicTitle);

            outState.putString("musicBucket", ev.musicBucket);

            outState.putInt("viewabilityType", ev.viewabilityType);
            outState.putInt("permissionType", ev.permissionType);
            outState.putLong("sceneId", ev.sceneId);
            outState.putBoolean("requireApproval", ev.requireApproval);
        }
    }

    /**
     * Returns true only for a Bundle written by onSaveInstanceState, marked by the "sceneId" key;
     * it then runs the same setters as a fetched reply, so the UI ends in the same state as after
     * a load.
     */
    private boolean restoreInstanceState(Bundle savedInstanceState) {
        EditedVideo ev = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("sceneId")) {
            ev = new EditedVideo();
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
            ev.sceneId = savedInstanceState.getLong("sceneId");
            ev.requireApproval = savedInstanceState.getBoolean("requireApproval");


        }

        boolean restored = false;
        if (ev != null) {
            setFields(ev.title, ev.sceneId, ev.viewabilityType, ev.permissionType,
                    ev.requireApproval);
            setEditDescriptionButton(ev.description);
            setThemeButton(ev.themeId);
            setMusicButton(ev.musicId, ev.musicUrl, ev.musicBucket, ev.musicMode, ev.musicLevel,
                    ev.musicName);

            restored = true;
        }

        return restored;
    }

    /**
     * Fills the title and builds a fresh CheckboxManager for each of the four checkbox rows;
     * prepareEditedVideo and editVideo read these managers, so they stay null until this runs.
     */
    private void setFields(String title, long sceneId, int viewabilityType, int permissionType,
                           boolean requireApproval) {

        originalTitle = title;
        // setText fires the title watcher, which trims a title longer than 30 characters and
        // updates the counter.
        titleEdit.setText(originalTitle);

        boolean isLocked = false;

        // A scene id of -1, as sent when the video has no default scene, checks the
        // recording-locked row.
        if (sceneId >= 0) {
            mSceneId = sceneId;
        } else {
            isLocked = true;
        }

        recordingLockedCheckbox = new CheckboxManager(recordingLocked, isLocked);

        int viewabilityTypePos = Arrays.binarySearch(viewabilityTypeIds, viewabilityType);
        int permissionTypePos = Arrays.binarySearch(permissionTypeIds, permissionType);

        // Type 0 checks the public row; anything else leaves it unchecked.
        mVideoArePublicManager = new CheckboxManager(mVideoArePublicView,
                viewabilityTypePos == 0);

        mAnyoneCanAddManager = new CheckboxManager(mAnyoneCanAddView,
                permissionTypePos == 0);

        mRequireApprovalManager = new CheckboxManager(mRequireApprovalView, requireApproval);
    }

    /**
     * Linear scan of musicIds; an id not in the list, such as one for custom music, yields an
     * empty label.
     */
    private String getMusicName(int id) {

        for (int i = 0; i < musicIds.length; i++) {
            if (musicIds[i] == id)
                return mMusics[i];
        }
        return "";
    }

    /**
     * Same lookup as getMusicName, over themeIds and mFilters; an unknown theme id gives an empty
     * label.
     */
    private String getFilterName(int id) {

        for (int i = 0; i < themeIds.length; i++) {
            if (themeIds[i] == id)
                return mFilters[i];
        }
        return "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing each receiver's target means a reply arriving after destruction reaches no
        // fragment code.
        if (mEditResultReceiver != null) {
            mEditResultReceiver.setReceiver(null);
            mEditResultReceiver = null;
        }
        if (mGetResultReceiver != null) {
            mGetResultReceiver.setReceiver(null);
            mGetResultReceiver = null;
        }
        if (mDeleteResultReceiver != null) {
            mDeleteResultReceiver.setReceiver(null);
            mDeleteResultReceiver = null;
        }

        // stopMusic returns true whenever the player exists, so the player is released here unless
        // mp is null.
        if (stopMusic()) {
            mp.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopMusic();
    }

    /**
     * Stops playback only if a sample is playing; the return value tells the caller whether a
     * player exists at all.
     */
    private boolean stopMusic() {

        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {

        // Any view id not listed throws, so every view given this listener must have a case here.
        switch (view.getId()) {
            case R.id.btn_cancel:
                mActivity.finish();
                break;
            case R.id.save:
                editVideo();
                break;
            case R.id.add_description:
                editDescription();
                break;
            case R.id.theme_block:
                selectTheme(view);
                break;
            case R.id.music_block:
                selectMusic(view);
                break;
            case R.id.remove:
                // The delete request starts only when the user taps the remove choice in this
                // confirmation dialog.
                buildDeleteVideoDialog().show(getActivity().getFragmentManager(), "menu_dialog");
                break;

            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Passes the current description stored in the tag_options tag, or "" when there is none; the
     * reply comes back as REQUEST_ADD_DESCRIPTION.
     */
    private void editDescription() {
        Intent intent = new Intent(mContext, AddDescriptionActivity.class);
        intent.putExtra("description",
                (addDescription.getTag(R.string.tag_options) != null ? addDescription
                        .getTag(R.string.tag_options).toString() : ""));
        startActivityForResult(intent, REQUEST_ADD_DESCRIPTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the three sub-screen codes are expected here; the service codes arrive through
        // onReceiveResult instead.
        switch (requestCode) {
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
                throw new IllegalStateException();
        }
    }

    /**
     * The result code is ignored: any returned intent replaces the description, while a null
     * intent, as when no result was set, leaves it unchanged.
     */
    private void onEditDescriptionResultReceived(int resultCode, Intent data) {
        if (data != null) {
            String des = data.getStringExtra("description");
            setEditDescriptionButton(des);
        }
    }

    /**
     * Only RESULT_OK is acted on, and the theme changes only when a non-empty theme name came
     * back; a missing theme_id falls back to the first entry of themeIds.
     */
    private void onSelectThemeResultReceived(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                int themeId = data.getIntExtra("theme_id", themeIds[0]);
                String themeName = data.getStringExtra("theme_name");
                if (!Strings.isNullOrEmpty(themeName)) {
                    setThemeButton(themeId);
                }
                break;
        }
    }

    private void setThemeButton(int themeId) {
        themeButton.setTag(R.string.tag_theme_id, Integer.valueOf(themeId));
        themeText.setText(getFilterName(themeId));
    }

    private void onSelectMusicResultReceived(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Missing extras fall back to mode 1 and level 5; the URL, bucket and name may be
                // null.
                int musicId = data.getIntExtra("music_id", themeIds[0]);
                String musicUrl = data.getStringExtra("music_url");
                String musicBucket = data.getStringExtra("music_bucket");
                String musicName = data.getStringExtra("music_name");
                int musicMode = data.getIntExtra("music_mode", 1);
                int musicLevel = data.getIntExtra("music_level", 5);

                setMusicButton(musicId, musicUrl, musicBucket, musicMode, musicLevel, musicName);
                break;
        }
    }

    /**
     * Stores the music choice in tags on musicButton, which selectMusic and prepareEditedVideo
     * read back, and shows musicName as the label.
     */
    private void setMusicButton(int musicId, String musicUrl, String musicBucket, int musicMode,
                                int musicLevel, String musicName) {

        musicButton.setTag(R.string.tag_music_id, Integer.valueOf(musicId));
        // A built-in track has no URL, so an earlier custom URL and bucket are cleared.
        if (!Strings.isNullOrEmpty(musicUrl)) {
            musicButton.setTag(R.string.tag_music_url, musicUrl);
            musicButton.setTag(R.string.tag_music_bucket, musicBucket);
        } else {
            musicButton.setTag(R.string.tag_music_url, null);
            musicButton.setTag(R.string.tag_music_bucket, null);
        }

        musicButton.setTag(R.string.tag_music_mode, Integer.valueOf(musicMode));
        musicButton.setTag(R.string.tag_music_level, Integer.valueOf(musicLevel));
        musicButton.setTag(R.string.tag_music_title, musicName);
        musicText.setText(musicName);
        currentVolume = musicLevel;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Puts the cursor at the end of the title each time the screen resumes.
        titleEdit.setSelection(titleEdit.getText().length(),
                titleEdit.getText().length());
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
        // Routes each service reply by the code its ServiceResultReceiver was built with; an
        // unknown code throws.
        switch (requestCode) {
            case REQUEST_GET:
                onGetReceiveResult(resultCode, resultData);
                break;
            case REQUEST_EDIT:
                onEditReceiveResult(resultCode, resultData);
                break;
            case REQUEST_DELETE:
                onDeleteReceiveResult(resultCode, resultData);
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * The loading dialog is dismissed first in every branch; 200 carries a VideoEditResponse under
     * "video", and any other code goes to the error handler and then finishes the activity.
     */
    private void onGetReceiveResult(int resultCode, Bundle resultData) {
        mLoadingProgressDialog.dismiss();

        switch (resultCode) {
            case 200:
                VideoEditResponse videoEditResponse = (VideoEditResponse) resultData
                        .get("video");

                // A 200 reply can still carry an error; its message is shown in a dialog, and
                // cancelling that dialog finishes the activity.
                if (videoEditResponse.error != null) {
                    showErrorDialogWithFinishOnCancel(videoEditResponse.error);
                } else {
                    Video video = videoEditResponse.data.video;

                    // With no default scene, -1 is passed on, which checks the recording-locked
                    // row in setFields.
                    long sceneId = -1;
                    if (video.defaultScene != null) {
                        sceneId = video.defaultScene.id;
                    }
                    setFields(video.title,
                            sceneId,
                            video.viewabilityType,
                            video.permissionType,
                            video.ownerApprovalRequired);

                    setEditDescriptionButton(video.description);
                    setThemeButton(video.filterId);
                    // The label comes from the built-in music list, so for a musicId not in
                    // musicIds it is empty.
                    String name = getMusicName(video.musicId);

                    setMusicButton(video.musicId, video.musicUrl, video.musicBucket,
                            video.musicMode, video.musicLevel, name);

                }
                break;
            default:
                mErrorHandler.reset().setContext(getActivity())
                        .handle(resultCode, resultData);
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
        }
    }

    /**
     * The tag keeps the text for editDescription and prepareEditedVideo; null or empty input
     * stores "" and labels the link as "add" rather than "change".
     */
    private void setEditDescriptionButton(String des) {

        boolean descriptionExists = !Strings.isNullOrEmpty(des);
        addDescription.setTag(R.string.tag_options, descriptionExists ? des : "");
        addDescription.setText(Util.getStringFromRId(mContext, descriptionExists ?
                R.string.change_description : R.string.add_description));
    }

    /**
     * On success the activity finishes; on failure the screen stays open with its edits, so the
     * user can retry after the error handler reports.
     */
    private void onEditReceiveResult(int resultCode, Bundle resultData) {
        mSavingProgressDialog.dismiss();

        switch (resultCode) {
            case 200:
                Util.toast(getActivity(), R.string.video_saved);
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
            default:
                mErrorHandler.reset().setContext(getActivity())
                        .handle(resultCode, resultData);
                break;
        }
    }

    /**
     * Same pattern as onEditReceiveResult: success toasts and finishes, and failure leaves the
     * screen open.
     */
    private void onDeleteReceiveResult(int resultCode, Bundle resultData) {
        mDeletingProgressDialog.dismiss();

        switch (resultCode) {
            case 200:
                Util.toast(getActivity(), R.string.video_deleted);
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
            default:
                mErrorHandler.reset().setContext(getActivity())
                        .handle(resultCode, resultData);
                break;
        }
    }

    /**
     * Shows a long toast at the top centre, moved down by a quarter of the second value from
     * Util.getScreenSize.
     */
    void errorToast(String message) {
        int[] sizes = Util.getScreenSize(mContext);

        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, sizes[1] / 4);
        toast.show();
    }

    /**
     * Adds clip lists and a scene id to the fields inherited from CreateVideoFragment.NewVideo; in
     * this class, only the inherited fields and sceneId are read or written.
     */
    public static class EditedVideo extends CreateVideoFragment.NewVideo {
        List<Clip> clips;
        long sceneId;
        Set<Clip> deletedClips;
        List<Clip> unusedClips;
    }

    /**
     * Snapshots the UI into an EditedVideo. With false, the title is validated and a default is
     * built if it is blank, and a null return, after a toast, tells editVideo not to send
     * anything.
     */
    private EditedVideo prepareEditedVideo(boolean savingInstanceState) {
        EditedVideo editedVideo = new EditedVideo();

        String title = titleEdit.getText().toString().trim();

        if (!savingInstanceState) {

            // A blank title becomes a default built from the user's first name and the month and
            // day. If the dated form is too long, the undated form is tried; if that is still over
            // 30 characters, it is cut to 30.
            if (title == null || title.isEmpty()) {

                long ts = new Date().getTime();
                String monthDay = Util.getMonthAndDay("" + ts);
                ContentResolver contentResolver = mContext.getContentResolver();

                // Reads the current user's row; column index 2 is taken as the first name, and any
                // exception there asks the user for a title and aborts the save.
                Cursor cursor = contentResolver.query(
                        UserProvider.buildUserUri(TelneLioApplication.getApplication()
                                .getUserId_2().longValue()), null, null, null, null);

                cursor.moveToFirst();
                String firstName;
                try {
                    firstName = cursor.getString(2);
                } catch (Exception e) {
                    errorToast(getString(R.string.please_choose_video_title));
                    return null;
                }
                cursor.close();
                title = String.format(Util.getStringFromRId(mContext, R.string.def_title_with_date),
                        firstName, monthDay);

                if (title.length() > MAX_TITLE_LENGTH) {
                    title = String.format(
                            Util.getStringFromRId(mContext, R.string.def_title_no_date),
                            firstName);
                }

                if (title.length() > MAX_TITLE_LENGTH) {
                    title = title.substring(0, MAX_TITLE_LENGTH);
                }
            }

            // Typed titles are already capped by the watcher, so this guard matters only if text
            // exceeds the cap some other way.
            if (title.length() > MAX_TITLE_LENGTH) {
                errorToast(getString(R.string.video_title_limit));
                return null;
            }


        } else {
            // On the state-saving path, the visible label is kept as the music name, since the
            // title tag is copied below only for custom music.
            editedVideo.musicName = musicText.getText().toString();
        }

        editedVideo.title = title;
        editedVideo.themeId = (Integer) Util.getTag(themeButton, R.string.tag_theme_id);
        editedVideo.musicMode = Util.getTagInt(musicButton, R.string.tag_music_mode);
        editedVideo.musicLevel = Util.getTagInt(musicButton, R.string.tag_music_level);
        editedVideo.musicId = Util.getTagInt(musicButton, R.string.tag_music_id);
        editedVideo.musicUrl = (String) Util.getTag(musicButton, R.string.tag_music_url);

        // Title and bucket belong only to custom music with a URL; for built-in tracks they stay
        // unset.
        if (editedVideo.musicUrl != null) {
            editedVideo.musicTitle = Util.getTagString(musicButton, R.string.tag_music_title);
            editedVideo.musicBucket = Util.getTagString(musicButton, R.string.tag_music_bucket);
        }

        // Checked maps to 0 and unchecked to 2, so a video loaded with type 1 is saved as 2.
        editedVideo.viewabilityType = mVideoArePublicManager.isChecked() ? 0 : 2;
        editedVideo.permissionType = mAnyoneCanAddManager.isChecked() ? 0 : 2;
        editedVideo.requireApproval = mRequireApprovalManager.isChecked();
        // The tag is set by setEditDescriptionButton, which both the load and restore paths call,
        // so it holds at least "".
        editedVideo.description = addDescription.getTag(R.string.tag_options).toString();

        return editedVideo;
    }

    /**
     * Sends the edit only if prepareEditedVideo accepted the input. The recording-locked row
     * becomes the status value, and the URL fields go only with custom music. The dialog is shown
     * before the request starts, and the reply reaches onEditReceiveResult through
     * mEditResultReceiver.
     */
    private void editVideo() {
        EditedVideo ev = prepareEditedVideo(false);

        if (ev != null) {
            EditVideoService.Builder builder = new EditVideoService.Builder(getActivity()
                    .getApplicationContext(), mHkey);

            builder.title(ev.title)
                    .description(ev.description)
                    .status(Util.toInt(recordingLockedCheckbox.isChecked()))
                    .themeId(ev.themeId);

            if (ev.musicUrl != null) {
                builder.musicUrl(ev.musicUrl);
                builder.musicTitle(ev.musicTitle);
                builder.musicBucket(ev.musicBucket);
            }

            builder.musicId(ev.musicId)
                    .musicMode(ev.musicMode)
                    .musicLevel(ev.musicLevel)
                    .viewabilityType(ev.viewabilityType)
                    .permissionType(ev.permissionType);

            builder.requireApproval(ev.requireApproval);

            builder.resultReceiver(mEditResultReceiver);
            mSavingProgressDialog.show();
            builder.startEdit();
        }
    }

    /**
     * Builds the yes/no confirmation; the yes action shows the deleting dialog and starts a delete
     * for mHkey, whose reply comes to onDeleteReceiveResult, while the keep choice sends no
     * request.
     */
    private MenuDialog buildDeleteVideoDialog() {
        return MenuDialog.Builder.newYesNoAlertDialog(mContext,
                R.string.are_you_sure_remove_video_title,
                R.string.are_you_sure_remove_video,
                R.string.remove, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        EditVideoService.Builder builder = new EditVideoService.Builder(
                                getActivity().getApplicationContext(), mHkey);
                        builder.resultReceiver(mDeleteResultReceiver);
                        mDeletingProgressDialog.show();
                        builder.startDelete();
                    }
                }, R.string.keep_video);

    }

    /**
     * Opens the theme picker; its choice returns to onSelectThemeResultReceived under
     * REQUEST_SELECT_THEME.
     */
    public void selectTheme(View v) {
        ThemeSelectorActivity.startForResult(this, REQUEST_SELECT_THEME, Optional
                .fromNullable((Integer) v.getTag()));
    }

    /**
     * Passes the current music tags to the picker as Optionals, which are absent while the tags
     * are unset, as before the first load; the choice returns under REQUEST_SELECT_MUSIC.
     */
    public void selectMusic(View v) {

        Integer musicId = (Integer) Util.getTag(v, R.string.tag_music_id);
        Integer musicMode = (Integer) Util.getTag(v, R.string.tag_music_mode);
        Integer musicLevel = (Integer) Util.getTag(v, R.string.tag_music_level);
        String musicTitle = (String) Util.getTag(v, R.string.tag_music_title);

        MusicSelectorActivity.startForResult(this, REQUEST_SELECT_MUSIC,
                Optional.fromNullable(musicId),
                Optional.fromNullable(musicMode),
                Optional.fromNullable(musicLevel),
                Optional.fromNullable(musicTitle));
    }

    /**
     * The dialog has no buttons, so cancelling it (back or a tap outside) is the way out, and that
     * also finishes the activity.
     */
    private void showErrorDialogWithFinishOnCancel(TelneLioBaseResponse.Error error) {
        new AlertDialog.Builder(getActivity()).setMessage(error.message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        getActivity().finish();
                        dialogInterface.dismiss();
                    }
                })
                .show();

    }

    /**
     * Plays a raw resource sample through the shared player; any of the three caught exception
     * types is only logged, so a failed sample is silent.
     */
    private void playSample(int resid) {
        AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resid);
        try {
            // reset() returns the player to its idle state so a new data source can be set
            // whatever state the previous sample left it in.
            mp.reset();
            mp.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getDeclaredLength()
            );
            // prepare() is synchronous, so the sample is loaded before start() is called on the
            // next step.
            mp.prepare();

            mp.start();

            afd.close();
        } catch (IllegalArgumentException e) {
            logcat.u("Unable to play audio queue do to exception: " + e.getMessage());
        } catch (IllegalStateException e) {
            logcat.u("Unable to play audio queue do to exception: " + e.getMessage());
        } catch (IOException e) {
            logcat.u("Unable to play audio queue do to exception: " + e.getMessage());
        }
    }

}
