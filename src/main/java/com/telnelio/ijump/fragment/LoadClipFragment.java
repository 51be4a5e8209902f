/*
 * Loads the default scene of the video named by the launch intent's "hkey" extra, opens the
 * trimmer on its clips and submits the trimmer's result back as an edit. onActivityCreated starts
 * a get request through EditVideoService with a result receiver and shows a cancelable loading
 * dialog. The reply reaches onReceiveResult, which hands it to onGetReceiveResult; that method
 * turns the scene's used and unused clips into VideoGridFragment.VideoClip entries and starts
 * VideoTrimActivity. onActivityResult then either sends the edited clip lists with the saved scene
 * id or just finishes the activity. mSceneId is kept across instance-state saves.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.LoadClipActivity;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.camera.VideoGridFragment;
import com.telnelio.ijump.camera.VideoTrimActivity;
import com.telnelio.ijump.exception.ErrorHandler;
import com.telnelio.ijump.model.Clip;
import com.telnelio.ijump.model.SceneClip;
import com.telnelio.ijump.model.Video;
import com.telnelio.ijump.model.response.TelneLioBaseResponse;
import com.telnelio.ijump.model.response.VideoEditResponse;
import com.telnelio.ijump.service.EditVideoService;
import com.telnelio.ijump.service.ServiceResultReceiver;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.LogCat;

import java.util.ArrayList;
import java.util.List;

public class LoadClipFragment extends Fragment implements ServiceResultReceiver.IReceiver {

    /**
     * Request codes: REQUEST_GET tags the service result receiver and is the only code
     * onReceiveResult accepts; REQUEST_TRIM tags the trimmer activity launch.
     */
    private static final int REQUEST_GET = 1;
    private static final int REQUEST_TRIM = 2;

    private LogCat logcat = new LogCat().t(getClass().getSimpleName());

    private String mVideoUri;
    // For edit scene
    private String mHkey;
    /**
     * Stays -1 until a get reply with a default scene arrives; written in onSaveInstanceState and
     * read back in onCreate, and passed as the scene of any edit sent from onActivityResult.
     */
    private long mSceneId = -1;
    private List<Clip> mClips;

    // For creating or editing a new scene
    private List<Clip> mUnusedClips;
    private List<Clip> mDeletedClips;

    private Activity mActivity;
    private Context mContext;
    private Datastore mDatastore;

    private FrameLayout mContainer;
    private ProgressDialog mLoadingProgressDialog;

    // Edit video fields
    private ServiceResultReceiver mGetResultReceiver;

    private ErrorHandler mErrorHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mErrorHandler = TelneLioApplication.getApplication().getNewErrorHandler();
        mDatastore = TelneLioApplication.getApplication().getDatastore();
        if (savedInstanceState != null) {
            mSceneId = savedInstanceState.getLong("scene_id", -1);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for errorToast, which reads the screen size from it.
        mContext = activity;
    }

    /**
     * Puts only the "hkey" extra on the intent; onActivityCreated reads it back from the hosting
     * activity's intent.
     */
    public static void startActivity(Context ctx, String hkey, Optional<Uri> videoUri) {
        Intent intent = new Intent(ctx.getApplicationContext(), LoadClipActivity.class);
        intent.putExtra("hkey", hkey);
        ctx.startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_load_clip, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        Intent intent = mActivity.getIntent();

        mHkey = intent.getStringExtra("hkey");
        mVideoUri = intent.getStringExtra("video_uri");

        // Tagged with REQUEST_GET so the reply is routed by onReceiveResult; the Handler is
        // created on the thread running this callback, so the reply is handled there.
        mGetResultReceiver = new ServiceResultReceiver(new Handler(), this, REQUEST_GET);
        mLoadingProgressDialog = new ProgressDialog(getActivity());
        mLoadingProgressDialog.setMessage(getString(R.string.loading));
        // Cancelling the loading dialog finishes the host activity; the null check covers a
        // fragment that is no longer attached.
        mLoadingProgressDialog.setCancelable(true);
        mLoadingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });

        // Request the video for mHkey; the reply arrives through mGetResultReceiver.
        new EditVideoService.Builder(
                getActivity(),
                mHkey
        ).resultReceiver(mGetResultReceiver)
                .startGet();
        
        mLoadingProgressDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGetResultReceiver != null) {
            // Stops the receiver from calling back into this fragment once it is destroyed.
            mGetResultReceiver.setReceiver(null);
            mGetResultReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("scene_id", mSceneId);
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
        switch (requestCode) {
            case REQUEST_GET:
                onGetReceiveResult(resultCode, resultData);
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    private void onGetReceiveResult(int resultCode, Bundle resultData) {
        // The loading dialog is dismissed first, whatever the result code.
        mLoadingProgressDialog.dismiss();
        switch (resultCode) {
            case 200:
                VideoEditResponse videoEditResponse =
                (VideoEditResponse) resultData.get("video");

                // A 200 reply can still carry an error; it is shown in a dialog whose cancel
                // finishes the activity.
                if (videoEditResponse.error != null) {
                    showErrorDialogWithFinishOnCancel(videoEditResponse.error);
                    break;
                }

                Video video = videoEditResponse.data.video;
                if (video.defaultScene != null) {
                    mSceneId = video.defaultScene.id;
                    List<SceneClip> clips = video.defaultScene.clips;
                    List<SceneClip> unusedClips = video.defaultScene.unusedClips;

                    ArrayList<VideoGridFragment.VideoClip> videoClips = new ArrayList<VideoGridFragment.VideoClip>();

                    boolean selected = false;

                    // Used clips come first, followed by the unused ones
                    for(int i = 0, len = clips.size() + unusedClips.size(); i < len; i++) {
                        // j indexes whichever list clip i falls in: with 3 used and 2 unused
                        // clips, i = 3 gives unusedClips.get(0) and i = 4 gives
                        // unusedClips.get(1).
                        int j = i >= clips.size() ? i - clips.size() : i;
                        SceneClip clip =
                        i >= clips.size() ? unusedClips.get(j) : clips.get(j);

                        Clip storedClip = clip.clip;
                        VideoGridFragment.VideoClip videoClip = new VideoGridFragment.VideoClip();
                        videoClip.videoUrl = storedClip.clipSourcePath;
                        // Stored times are in seconds; the grid and the trimmer work in
                        // milliseconds, e.g. 2.5 becomes 2500.
                        videoClip.begin = clip.startTime * 1000.0;
                        videoClip.end = clip.endTime * 1000.0;
                        // The cast truncates, so a duration of 1.2345 s becomes 1234 ms.
                        videoClip.mDuration = (long)(storedClip.duration * 1000.0);
                        videoClip.previewImageUrl = storedClip.previewImage2Url;
                        videoClip.mId = (int)clip.id;
                        videoClip.classType = clip.classType;
                        videoClip.clipId = clip.clipId;

                        // Only the first entry is marked selected: the first used clip, or the
                        // first unused one when no clips are used. This matches the "index" of 0
                        // sent below.
                        if (!selected) {
                            videoClip.mSelected = true;
                            selected = true;
                        }

                        // Entries taken from unusedClips are flagged so the trimmer can tell them
                        // apart from used clips.
                        if (i >= clips.size()) {
                            videoClip.mUnused = true;
                        }

                        videoClips.add(videoClip);
                    }

                    Intent intent = new Intent(mActivity, VideoTrimActivity.class);
                    // The clip list travels as a JSON string built with Util.gson.
                    intent.putExtra("video_clips", Util.gson.toJson(videoClips));
                    intent.putExtra("editing", true);
                    intent.putExtra("index", 0);
                    intent.putExtra("calling_activity", mActivity.getClass().getSimpleName());
                    startActivityForResult(intent, REQUEST_TRIM);
                } else {
                    // A video without a default scene has nothing to trim, so the user is told and
                    // the activity closes.
                    Util.toast(getActivity(), R.string.this_video_hasn_t_any_clip);
                    mActivity.finish();
                }
                break;
            default:
                // Any code other than 200 goes to the error handler, reset and bound to the
                // current activity, and then the activity finishes.
                mErrorHandler.reset().setContext(getActivity()).handle(resultCode, resultData);
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
        }
    }

    void errorToast(String message) {
        int[] sizes = Util.getScreenSize(mContext);
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        // Long toast centred horizontally near the top, pushed down by a quarter of the second
        // value from Util.getScreenSize; for example 1920 gives an offset of 480.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, sizes[1] / 4);
        toast.show();
    }

    private void showErrorDialogWithFinishOnCancel(TelneLioBaseResponse.Error error) {
        new AlertDialog.Builder(getActivity()).setMessage(error.message)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the error dialog finishes the activity, since nothing was loaded to
                // edit.
                getActivity().finish();
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        logcat.m("onActivityResult").u(true);
        if (requestCode == REQUEST_TRIM) {
            // A trimmer result without an intent closes this activity; resultCode is not checked,
            // only the "action" extra.
            if (intent == null) {
                getActivity().finish();
            } else {
                // Defaults to 0 when the extra is missing; 0 and any other value not handled below
                // leave the activity open.
                int action = intent.getIntExtra("action", 0);

                switch (action) {
                    case 1:
                        // Action 1 saves the edit: it sends the scene id and the three JSON clip
                        // strings from the trimmer's extras. The application context is used
                        // because the activity finishes right after the service starts.
                        EditVideoService.Builder builder = 
                        new EditVideoService.Builder(getActivity().getApplicationContext(), mHkey);
                        builder.scene(mSceneId);
                        builder.used_clips(intent.getExtras().getString("scenes"));
                        builder.unused_clips(intent.getExtras().getString("unused_scenes"));
                        builder.deleted_clips(intent.getExtras().getString("deleted_scenes"));
                        builder.startEdit();
                        // The "saved" toast and finish happen at once, without waiting for the
                        // edit to complete; no result receiver is attached to this request.
                        Util.toast(getActivity(), R.string.video_saved);
                        getActivity().finish();
                        break;
                    case 3:
                        // Action 3 closes without sending any edit.
                        getActivity().finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
