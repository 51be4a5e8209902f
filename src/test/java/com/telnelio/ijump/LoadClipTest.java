package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.google.common.base.Optional;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.telnelio.ijump.camera.VideoGridFragment;
import com.telnelio.ijump.camera.VideoTrimActivity;
import com.telnelio.ijump.fragment.LoadClipFragment;
import com.telnelio.ijump.service.EditVideoService;

import org.junit.Test;

import java.util.List;

/** Loading a video's clips into the trim screen and saving what it hands back: a trimmed clip, not whole seconds long and ending past the right thumb's default place, saved untouched, twice, keeps its trim. */
public class LoadClipTest extends VideoScreens {

    @Test
    public void aTrimmedClipSavedUntouchedOnTheTrimScreenKeepsItsTimes() throws Exception {
        String hkey = sServer.addVideo("viewer", "Jumps");
        // The clip is 9.5 s long and trimmed to 1.0–9.5 s.
        sServer.trimClip(hkey, 9.5, 1.0, 9.5, new byte[] {0, 0, 0, 8});
        double[] times = {1.0, 9.5};
        // The second round starts from whatever the first save stored.
        for (int save = 0; save < 2; save++) {
            LoadClipFragment.startActivity(Play.<Activity>start(Activity.class), hkey, Optional.<Uri>absent());
            LoadClipActivity load = Play.open();
            Play.settle(EditVideoService.class);

            VideoTrimActivity trimmer = Play.top();
            Intent trim = trimmer.getIntent();
            assertTrue(trim.getBooleanExtra("editing", false));
            assertEquals(LoadClipActivity.getSimpleName(), trim.getStringExtra("calling_activity"));
            List<VideoGridFragment.VideoClip> clips = Util.gson.fromJson(trim.getStringExtra("video_clips"),
                    new TypeToken<List<VideoGridFragment.VideoClip>>() {}.getType());
            assertEquals(1, clips.size());
            // Durations are in milliseconds, so 9.5 s is 9500.
            assertEquals(9500, clips.get(0).mDuration);

            VideoView video = (VideoView) trimmer.findViewById(R.id.trimmer_video_view);
            Play.until(() -> shadowOf(video).getVideoPath() != null, EditVideoService.class);
            // The player is prepared with the same 9500 ms, so the trim bar is laid out over the
            // clip's real length.
            Play.prepare(video, 9500);
            // OK is pressed with the thumbs untouched, so only the conversion to pixels and back
            // can move the times.
            Play.click(trimmer, R.id.btn_ok);
            Play.settle(EditVideoService.class);

            assertTrue(load.isFinishing());
            JsonObject clip = Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video")
                    .getAsJsonObject("default_scene").getAsJsonArray("scene_clips").get(0).getAsJsonObject();
            // The bar works in pixels (10 frames of 28 for these 9.5 s): the first save keeps the
            // times within a pixel's time, the second changes nothing
            double tolerance = save == 0 ? 9.5 / 280 : 0;
            assertEquals(times[0], clip.get("start_time").getAsDouble(), tolerance);
            assertEquals(times[1], clip.get("end_time").getAsDouble(), tolerance);
            // The next round expects exactly the times this save stored.
            times = new double[] {clip.get("start_time").getAsDouble(), clip.get("end_time").getAsDouble()};
        }
    }
}
