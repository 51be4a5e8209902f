/*
 * Exercises the camera screen with Robolectric shadows in place of the device. setUp turns on the
 * camera feature, registers one back camera with id 0 and orientation 90, and adds a 720p profile
 * for that camera (MPEG-4, H.264, 2 Mbps, 30 fps, 1280x720, AAC). The recording test calls the
 * surface callbacks by hand, because no real surface is ever created. A tap starts the recorder,
 * which is reached through the activity's private field. The shadow recorder writes nothing, so
 * the test copies the test clip to the recorder's output path and registers metadata and a frame
 * for that path; the activity's MediaMetadataRetriever reads these back. A second tap two seconds
 * later stops the recording, and accept returns the one clip. The second test switches the camera
 * feature off and expects a toast and a closing activity.
 */
package com.telnelio.ijump.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.telnelio.ijump.Play;
import com.telnelio.ijump.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The camera screen records a clip with a tap to start and a tap to stop, shows it in the strip
 * and returns it on accept. ShadowCamera and ShadowMediaRecorder stand for the device; the test
 * writes the file the recorder would have written.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordActivityTest {

    @Before
    public void setUp() {
        Play.noFacebookNetwork();
        Capture.runTasksInline();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera id 0 is the one the 720p profile below is keyed to.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                10, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    @Test
    public void recordsAClipAndReturnsItOnAccept() throws Exception {
        VideoRecordActivity activity = Play.start(VideoRecordActivity.class);
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.camera_preview);
        // Without a real surface, these callbacks are what open the camera and preview at 480x480.
        activity.surfaceCreated(preview.getHolder());
        activity.surfaceChanged(preview.getHolder(), PixelFormat.OPAQUE, 480, 480);

        View record = activity.findViewById(R.id.button_capture);
        // All event times derive from t, and the stop tap below comes 2000 ms after the start tap.
        long t = SystemClock.uptimeMillis() + 5000;
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(record.isSelected());
        // The recorder is private, so it is read by reflection to reach its shadow.
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mMediaRecorder");
        ShadowMediaRecorder device = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, device.getState());
        // Recording is capped at 10000 ms.
        assertEquals(10000, device.getMaxDuration());
        String path = device.getOutputPath();
        assertTrue(path, path.endsWith(".mp4") && path.contains("TelneLio"));
        // Gives the stopped recording a real file at the path the recorder was given.
        Capture.copyClip(new File(path));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        // The duration must match the clip's 4000 ms.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // A frame is registered at 2,000,000 µs, half of the 4000 ms duration.
        ShadowMediaMetadataRetriever.addFrame(path, 2000000, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));

        // A second tap more than a second later stops the recording and keeps the clip.
        record.dispatchTouchEvent(MotionEvent.obtain(t + 2000, t + 2000, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Runs the work posted by the stop, so the accept button and the strip are updated before
        // they are checked.
        Play.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.accept).getVisibility());
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.thumbs);
        assertEquals(2, strip.getChildCount()); // the clip's thumbnail and its separator

        activity.findViewById(R.id.accept).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertArrayEquals(new String[] { path }, result.getStringArrayExtra("clip_paths"));
        // Source 4 marks a clip recorded on this screen.
        assertArrayEquals(new int[] { 4 }, result.getIntArrayExtra("clip_sources"));
        // One orientation per clip path.
        assertEquals(1, result.getIntArrayExtra("clip_orientations").length);
    }

    @Test
    public void withoutACameraItSaysSoAndCloses() {
        // Overrides setUp's true before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        VideoRecordActivity activity = Play.start(VideoRecordActivity.class);
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.camera_preview);
        // The missing camera shows up once the surface callback runs, so the toast and the finish
        // are checked after it.
        activity.surfaceCreated(preview.getHolder());

        assertEquals("The camera is not available.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
