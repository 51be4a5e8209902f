package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telnelio.ijump.camera.VideoRecordActivity;
import com.telnelio.ijump.service.UploadClipService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** J12: adding a clip to someone's video from a feed card: camera, then upload. */
public class AddClipTest extends VideoScreens {

    @Test
    public void clipFromTheCameraJoinsSomeonesVideo() throws Exception {
        String hkey = sServer.addVideo("wes", "Open jam");
        AddClipActivity add = openAddClip(hkey);
        ShadowActivity.IntentForResult camera = startedForResult(add, VideoRecordActivity.class);
        assertEquals("add_clip", camera.intent.getStringExtra("action"));

        File clip = clip("mine.mp4");
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, new Intent()
                .putExtra("clip_paths", new String[] { clip.getPath() }).putExtra("clip_sources", new int[] { 4 })
                .putExtra("clip_orientations", new int[] { 0 }));
        idle();
        assertTrue(add.isFinishing());
        StartedServices.run(UploadClipService.class);

        assertEquals(2, Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video")
                .get("total_clips").getAsInt());
    }

    @Test
    public void cancelledCameraClosesWithoutUploading() {
        AddClipActivity add = openAddClip(sServer.addVideo("wes", "Open jam"));
        ShadowActivity.IntentForResult camera = startedForResult(add, VideoRecordActivity.class);
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Opens the add-clip screen as a feed card's add button does, for the video's scene. */
    private AddClipActivity openAddClip(String hkey) {
        TelnelioBaseActivity feed = Robolectric.buildActivity(TelnelioBaseActivity.class).setup().get();
        long sceneId;
        try {
            sceneId = Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video")
                    .getAsJsonObject("default_scene").get("id").getAsLong();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        feed.startAddClip(hkey, sceneId);
        ShadowActivity.IntentForResult started = startedForResult(feed, AddClipActivity.class);
        assertEquals(2001, started.requestCode);
        return open(started.intent);
    }
}
