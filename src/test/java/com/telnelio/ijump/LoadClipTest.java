package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.telnelio.ijump.camera.VideoGridFragment;
import com.telnelio.ijump.camera.VideoTrimActivity;
import com.telnelio.ijump.fragment.LoadClipFragment;
import com.telnelio.ijump.service.EditVideoService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** J13: loading a video's clips into the trim screen and saving what it hands back: untouched clips keep their times. */
public class LoadClipTest extends VideoScreens {

    @Test
    public void clipsSavedUntouchedOnTheTrimScreenKeepTheirTimes() throws Exception {
        String hkey = sServer.addVideo("vera", "Jumps");
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        LoadClipFragment.startActivity(feed, hkey, Optional.<Uri>absent());
        LoadClipActivity load = open(shadowOf(feed).getNextStartedActivity());
        StartedServices.run(EditVideoService.class);

        ShadowActivity.IntentForResult trim = startedForResult(load, VideoTrimActivity.class);
        assertTrue(trim.intent.getBooleanExtra("editing", false));
        assertEquals(LoadClipActivity.getSimpleName(), trim.intent.getStringExtra("calling_activity"));
        List<VideoGridFragment.VideoClip> clips = Util.gson.fromJson(trim.intent.getStringExtra("video_clips"),
                new TypeToken<List<VideoGridFragment.VideoClip>>() {}.getType());
        assertEquals(1, clips.size());
        assertEquals(3000, clips.get(0).mDuration);

        VideoTrimActivity trimmer = open(trim.intent);
        click(trimmer, R.id.btn_ok);
        handBack(load, trim, trimmer);
        StartedServices.run(EditVideoService.class);

        assertTrue(load.isFinishing());
        JsonObject clip = Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video")
                .getAsJsonObject("default_scene").getAsJsonArray("scene_clips").get(0).getAsJsonObject();
        assertEquals(0.0, clip.get("start_time").getAsDouble(), 0.001);
        assertEquals(3.0, clip.get("end_time").getAsDouble(), 0.001);
    }
}
