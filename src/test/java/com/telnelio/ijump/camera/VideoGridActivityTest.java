/*
 * Drives the gallery picker from the camera screen over the Capture.Gallery media store. setUp
 * inserts five rows: a.mp4 4000 ms, b.3gp 4000 ms, c.mp4 900 ms, d.mp4 12000 ms and e.mp4 2000 ms.
 * The picker must drop b (not mp4) and c (under a second), leaving e, d, a. Gallery ignores the
 * sort order and returns rows in insertion order, so the newest-first listing comes from the
 * picker itself. Picking d then a and choosing manual trim finishes the picker with action 2. The
 * camera then starts VideoTrimActivity with request code 3, passing the clips as a JSON list in
 * picking order.
 */
package com.telnelio.ijump.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telnelio.ijump.Play;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * From the camera's gallery button the picker lists the gallery's mp4 clips of a second or
 * more, newest first; the clips picked, in the order picked, go back to the camera, which hands
 * them to the trimmer.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoGridActivityTest {

    @Before
    public void setUp() {
        Play.noFacebookNetwork();
        // The picker's AsyncTasks complete inside the calls that start them, so the grid is filled
        // before the assertions run.
        Capture.runTasksInline();
        // Every thumbnail request to MediaStore returns this 96x96 bitmap, which gives each listed
        // clip a thumbnail to encode.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        Capture.Gallery.install();
        Context context = RuntimeEnvironment.getApplication();
        Capture.Gallery.addVideo(context, "/sdcard/DCIM/a.mp4", 4000);
        Capture.Gallery.addVideo(context, "/sdcard/DCIM/b.3gp", 4000);
        Capture.Gallery.addVideo(context, "/sdcard/DCIM/c.mp4", 900);
        Capture.Gallery.addVideo(context, "/sdcard/DCIM/d.mp4", 12000);
        Capture.Gallery.addVideo(context, "/sdcard/DCIM/e.mp4", 2000);
    }

    @Test
    public void picksGalleryClipsInOrderAndHandsThemToTheTrimmer() {
        VideoRecordActivity camera = Play.start(VideoRecordActivity.class);
        camera.findViewById(R.id.btn_pick_from_gallery).performClick();
        VideoGridActivity picker = Play.open();

        assertEquals("TelneLio only uses mp4 files/videos taken by your camera!", ShadowToast.getTextOfLatestToast());
        GridView grid = (GridView) picker.findViewById(R.id.video_grid);
        // Grid positions are 0 for e, 1 for d and 2 for a.
        assertEquals(3, grid.getAdapter().getCount()); // e, d, a: newest first
        // d's 12000 ms is shown as minutes and seconds.
        assertEquals("00:12", ((TextView) grid.getChildAt(1).findViewById(R.id.item_specs)).getText().toString());
        grid.getChildAt(1).findViewById(R.id.item_check_box).performClick(); // d
        grid.getChildAt(2).findViewById(R.id.item_check_box).performClick(); // a
        Play.idle();
        // The second clip picked is numbered 2.
        assertEquals("2", ((TextView) grid.getChildAt(2).findViewById(R.id.item_number)).getText().toString());
        picker.findViewById(R.id.btn_manually_trim).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra("action", 0));
        // Delivers the picker's result to the camera, which starts the trimmer.
        Play.settle();

        VideoTrimActivity trimmer = Play.top();
        assertEquals(3, Play.requestCode(trimmer));
        Intent trim = trimmer.getIntent();
        assertEquals("VideoRecordActivity", trim.getStringExtra("calling_activity"));
        // The clips arrive as a JSON list and are read back with the same Gson instance the app
        // uses.
        List<VideoGridFragment.VideoClip> clips = Util.gson.fromJson(trim.getStringExtra("video_clips"),
                new TypeToken<List<VideoGridFragment.VideoClip>>() {}.getType());
        assertEquals(2, clips.size());
        assertEquals("/sdcard/DCIM/d.mp4", clips.get(0).mPath);
        assertTrue(clips.get(0).mToBeTrimmed); // over 10.2 s
        assertEquals("/sdcard/DCIM/a.mp4", clips.get(1).mPath);
        assertFalse(clips.get(1).mToBeTrimmed);
        // The thumbnail is the stub bitmap, encoded.
        assertFalse(clips.get(1).mBase64Thumb.isEmpty());
    }
}
