/*
 * Hosts the add-clip flow. It reads hkey and scene_id from the host activity's intent and
 * immediately opens the video recorder. On success it passes the recorded clips to the upload
 * service and finishes the activity. The nested Builder creates the intent that carries those two
 * extras.
 */
package com.telnelio.ijump.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.telnelio.ijump.AddClipActivity;
import com.telnelio.ijump.TelneLioApplication;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.camera.VideoRecordActivity;
import com.telnelio.ijump.service.UploadClipService;
import com.telnelio.ijump.storage.Datastore;

public class AddClipFragment extends ListFragment{
	public static final String ADD_CLIP = "add_clip";
	private String mHkey;
	private Long mSceneId;
	private Context mContext;
	private Datastore mDatastore;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDatastore = TelneLioApplication.getApplication().getDatastore();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		Intent intent = getActivity().getIntent();
		mHkey = intent.getStringExtra("hkey");
		// A missing scene_id reads as 0.
		mSceneId = intent.getLongExtra("scene_id", 0L);
		// Runs on every onActivityCreated, so a recreated fragment opens the recorder again.
		startCameraActivity();
	}
	
	private void startCameraActivity() {
		Intent intent = new Intent(getActivity(), VideoRecordActivity.class);
		intent.putExtra("action", ADD_CLIP);
		// Request code 2000 must match the case in onActivityResult.
		startActivityForResult(intent, 2000);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//the camera returns here
		super.onActivityResult(requestCode, resultCode, data);
		// With RESULT_OK but another request code nothing happens and the activity stays open.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
            case 2000:
            	String[] paths = data.getStringArrayExtra("clip_paths");
            	int[] sources = data.getIntArrayExtra("clip_sources");
            	int[] orientations = data.getIntArrayExtra("clip_orientations");
            	// The three arrays come from the recorder's result and are passed unchanged, along
            	// with the hkey and scene id read earlier.
            	UploadClipService.startService(getActivity(), paths, sources, orientations, 8, mHkey, mSceneId, null);
            	Util.log( getActivity() == null, "ACTION_TAKE_VIDEO" );
            	getActivity().finish();
                break;
			}
		} else {
			// Any non-OK result, such as a cancel, is forwarded to the caller before finishing.
			getActivity().setResult(resultCode);
			getActivity().finish();
		}
	}
	
    public static class Builder {
        private final Context mContext;
        private final Intent mIntent;
        public Builder(Context ctx) {
            mContext = ctx;
            // The intent targets AddClipActivity through the application context; start launches
            // it from the original context.
            mIntent = new Intent(ctx.getApplicationContext(), AddClipActivity.class);
        }
        
        public Builder hkey(String hkey, long sceneId) {
        	mIntent.putExtra("hkey", hkey);
        	mIntent.putExtra("scene_id", sceneId);
        	return this;
        }
        public void start() {
            mContext.startActivity(mIntent);
        }
    }

}
