package com.telnelio.ijump.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.telnelio.ijump.Play;
import com.telnelio.ijump.R;
import com.telnelio.ijump.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/**
 * A gallery clip handed from the camera to the trimmer; dragging the range bar's right thumb
 * to half the clip and confirming cuts the clip into a new file, which the camera returns as a
 * trimmed clip.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimActivityTest {

    @Before
    public void setUp() {
        Play.noFacebookNetwork();
        Capture.runTasksInline();
        // Gives the screens that query the media store an empty one.
        Capture.Gallery.install();
    }

    @Test
    public void trimsTheSelectedRangeIntoANewClip() throws Exception {
        // The public DCIM folder, where gallery clips are kept.
        File original = Capture.copyClip(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "clip4s.mp4"));
        VideoGridFragment.VideoClip clip = new VideoGridFragment.VideoClip();
        clip.mPath = original.getPath();
        // Matches the clip's 4 s.
        clip.mDuration = 4000;
        ArrayList<VideoGridFragment.VideoClip> picked = new ArrayList<VideoGridFragment.VideoClip>();
        picked.add(clip);

        // The picker's result, handed to the camera, which starts the trimmer.
        VideoRecordActivity camera = Play.start(VideoRecordActivity.class);
        camera.findViewById(R.id.btn_pick_from_gallery).performClick();
        Activity grid = Play.open();
        // The same extras the picker returns: action 2 and the picked clips as JSON.
        grid.setResult(Activity.RESULT_OK, new Intent().putExtra("action", 2).putExtra("video_clips", Util.gson.toJson(picked)));
        grid.finish();
        // Delivers this result to the camera, which starts the trimmer.
        Play.settle();
        VideoTrimActivity trimmer = Play.top();
        assertEquals("1 clip", ((TextView) trimmer.findViewById(R.id.movie_total_clips)).getText().toString());

        // The device's player gets the clip ready.
        VideoView video = (VideoView) trimmer.findViewById(R.id.trimmer_video_view);
        assertEquals(original.getPath(), shadowOf(video).getVideoPath());
        // Reports the player prepared with the clip's 4000 ms.
        Play.prepare(video, 4000);

        // The bar lies over the frames, one value per pixel; its right thumb starts at the clip's end.
        ViewGroup frames = (ViewGroup) trimmer.findViewById(R.id.trimmer_scroller_container);
        // The bar is the container's last child, drawn over the frames.
        RangeSeekBar<?> bar = (RangeSeekBar<?>) frames.getChildAt(frames.getChildCount() - 1);
        int end = bar.getSelectedMaxValue().intValue();
        long t = SystemClock.uptimeMillis();
        // The touch starts on the right thumb's image, or the drag would move no thumb.
        float x = xOf(bar, end);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // At one value a pixel, moving end / 2 px left leaves end - end / 2 with int division,
        // e.g. 201 gives 101.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - end / 2, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - end / 2, 5, 0));
        assertEquals(end - end / 2, bar.getSelectedMaxValue().intValue());

        trimmer.findViewById(R.id.btn_ok).performClick();
        // Runs the cut, at once because tasks run inline.
        Play.idle();
        assertTrue(trimmer.isFinishing());
        Intent trimmed = shadowOf(trimmer).getResultIntent();
        assertEquals(1, trimmed.getIntExtra("action", 0));
        String path = trimmed.getStringArrayExtra("selected_videos")[0];
        assertNotEquals(original.getPath(), path);
        // The cut is a new file in the cache, and the original stays in DCIM.
        assertTrue(path, path.contains("/cache/") && new File(path).length() > 0);

        // Delivers the trimmer's result to the camera.
        Play.settle();
        assertTrue(camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        assertArrayEquals(new String[] { path }, result.getStringArrayExtra("clip_paths"));
        assertArrayEquals(new int[] { 6 }, result.getIntArrayExtra("clip_sources"));
        assertArrayEquals(new int[] { -1 }, result.getIntArrayExtra("clip_orientations"));
    }

    /** Where the right thumb's image sits: just right of its value's position on the track. */
    private static float xOf(RangeSeekBar<?> bar, int value) {
        int padding = bar.getResources().getDrawable(R.drawable.seek_thumb_normal_left).getIntrinsicWidth();
        // padding + value is the value's place on the track, plus half a thumb for the image's
        // middle, e.g. padding 30 and value 200 give 30 + 200 + 15 = 245.
        return padding + value + padding / 2f;
    }
}
