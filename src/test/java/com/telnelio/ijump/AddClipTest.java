/*
 * Tests the add-clip flow. A feed activity starts the add-clip screen for a video's default scene.
 * That screen opens the camera, and the test plays back the camera's result and lets
 * UploadClipService run. It then reads the clip count back from the server. A second case backs
 * out of the camera and checks that no upload service was started.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telnelio.ijump.camera.VideoRecordActivity;
import com.telnelio.ijump.service.UploadClipService;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

/** Adding a clip to someone's video from a feed card: camera, then upload. */
public class AddClipTest extends VideoScreens {

    /** On a phone set to German, which writes decimals with a comma. */
    @Test
    @Config(qualifiers = "de")
    public void clipFromTheCameraJoinsSomeonesVideo() throws Exception {
        // The server's addVideo gives each new video one clip of its owner, so the video starts
        // with one clip.
        String hkey = sServer.addVideo("wes", "Open jam");
        AddClipActivity add = openAddClip(hkey);
        VideoRecordActivity camera = Play.open();
        // The add-clip screen opens the camera with action add_clip, not as a plain new recording.
        assertEquals("add_clip", camera.getIntent().getStringExtra("action"));

        File clip = clip("mine.mp4");
        // The camera's answer is three parallel arrays with one entry per clip, holding the path,
        // the source and the orientation; each must have the same length as the paths.
        camera.setResult(Activity.RESULT_OK, new Intent()
                .putExtra("clip_paths", new String[] { clip.getPath() }).putExtra("clip_sources", new int[] { 4 })
                .putExtra("clip_orientations", new int[] { 0 }));
        camera.finish();
        // The add-clip screen turns the camera's result into an UploadClipService start, and
        // settling with that class lets the upload finish before the checks.
        Play.settle(UploadClipService.class);
        assertTrue(add.isFinishing());

        // Together with the owner's seeded clip, the one uploaded clip makes total_clips 2.
        assertEquals(2, Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video")
                .get("total_clips").getAsInt());
    }

    @Test
    public void cancelledCameraClosesWithoutUploading() throws Exception {
        AddClipActivity add = openAddClip(sServer.addVideo("wes", "Open jam"));
        // Finishing without setResult gives RESULT_CANCELED, as backing out of the camera does.
        Play.<VideoRecordActivity>open().finish();
        Play.settle();

        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        // No UploadClipService was started at all, so no clip could reach the server.
        assertTrue(Play.started(UploadClipService.class).isEmpty());
    }

    /** Opens the add-clip screen as a feed card's add button does, for the video's scene. */
    private AddClipActivity openAddClip(String hkey) throws Exception {
        TelnelioBaseActivity feed = Play.start(TelnelioBaseActivity.class);
        // The scene id is read from the video JSON's default_scene, which the server fills from
        // the video's own scene id.
        feed.startAddClip(hkey, Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video")
                .getAsJsonObject("default_scene").get("id").getAsLong());
        AddClipActivity add = Play.open();
        // The feed starts the add-clip screen for a result under request code 2001.
        assertEquals(2001, Play.requestCode(add));
        return add;
    }
}
