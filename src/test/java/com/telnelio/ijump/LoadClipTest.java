package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

/** J13: loading a video's clips into the trim screen and saving what it hands back. */
public class LoadClipTest extends VideoScreens {

    @Test
    public void trimmedClipIsSavedToTheVideo() throws Exception {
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

        clips.get(0).begin = 1.0; // the trim screen keeps 1 s to 3 s
        shadowOf(load).receiveResult(trim.intent, Activity.RESULT_OK, new Intent().putExtra("action", 1)
                .putExtra("scenes", Util.gson.toJson(clips)).putExtra("unused_scenes", "[]").putExtra("deleted_scenes", "[]"));
        StartedServices.run(EditVideoService.class);

        assertTrue(load.isFinishing());
        JsonObject video = Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video");
        assertEquals(2.0, video.get("duration").getAsDouble(), 0.001);
    }
}
