/*
 * Opens the music selector from the create screen and checks what comes back. For a bundled track,
 * that is the id, mode and volume extras on the CreateVideoService request or in the selector's
 * result. For an upload, it is a song picked from the media store, sent through UploadMusicService
 * and stored with the new video. Bundled previews need media info registered with the shadow
 * MediaPlayer. row builds a fresh row view from the adapter rather than reading laid-out children.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnelio.ijump.service.CreateVideoService;
import com.telnelio.ijump.service.UploadMusicService;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The music selector, opened from the create screen: a bundled track, or the user's own upload. */
public class MusicTest extends VideoScreens {

    @Test
    public void bundledTrackPreviewsAndGoesToTheNewVideoAtFullVolume() {
        CreateVideoActivity create = openCreate();
        Play.click(create, R.id.music_block);
        MusicSelectorActivity music = Play.open();
        ListView list = music.findViewById(android.R.id.list);
        assertEquals("No music", row(list, 0, R.id.select).getText().toString());
        // Registers a 200 ms length for track 13's resource URI, so the shadow player has media
        // info for the preview that starts when row 2 is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music,
                Uri.parse("android.resource://" + music.getPackageName() + "/" + R.raw.music_13)),
                new ShadowMediaPlayer.MediaInfo(200, 0));

        // Row 2 is track 13, as the music_text and music_id checks below confirm.
        row(list, 2, R.id.select).performClick();
        Play.idle();
        // A freshly built view for position 2 reflects the current state: the pause image means
        // the preview is playing.
        ImageView control = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.control_toggle_image);
        assertEquals(R.drawable.btn_over_pause, shadowOf(control.getDrawable()).getCreatedFromResId());
        ((SeekBar) music.findViewById(R.id.volume)).setProgress(10);
        Play.click(music, R.id.save);
        // With no service classes given, every started service is dropped. The selector still
        // finishes, and its result is handed back to the create screen.
        Play.settle();

        assertEquals("Track 13", ((TextView) create.findViewById(R.id.music_text)).getText().toString());
        ((TextView) create.findViewById(R.id.edit_title)).setText("Surf");
        Play.click(create, R.id.save);
        Play.settle();
        // Play records the create request even though the service was dropped, so its extras can
        // still be read.
        Intent request = Play.started(CreateVideoService.class).get(0);
        assertEquals(13, request.getIntExtra("music_id", -1));
        assertEquals(2, request.getIntExtra("music_mode", -1));
        assertEquals(10, request.getIntExtra("music_level", -1));
    }

    @Test
    public void noMusicIsSentWithoutVolume() {
        CreateVideoActivity create = openCreate();
        Play.click(create, R.id.music_block);
        MusicSelectorActivity music = Play.open();
        // Row 0 is No music, as the first test's check on its text shows.
        row(music.findViewById(android.R.id.list), 0, R.id.select).performClick();
        Play.click(music, R.id.save);

        // The result is read directly from the selector. All three extras are 0 rather than the -1
        // default, which proves they are present.
        Intent result = shadowOf(music).getResultIntent();
        assertEquals(0, result.getIntExtra("music_id", -1));
        assertEquals(0, result.getIntExtra("music_mode", -1));
        assertEquals(0, result.getIntExtra("music_level", -1));
    }

    @Test
    public void ownTrackIsUploadedAndTheNewVideoPlaysIt() throws Exception {
        songInTheMediaStore();
        CreateVideoActivity create = openCreate();
        Play.click(create, R.id.music_block);
        MusicSelectorActivity music = Play.open();

        Play.click(music, R.id.upload_music);
        Intent pick = shadowOf(music).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Plays the picker returning media item 7, whose title must then show on the selector.
        shadowOf(music).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        Play.idle();
        assertEquals("Surf song", ((TextView) music.findViewById(R.id.upload_music_text)).getText().toString());
        Play.click(music, R.id.save);
        // The upload has to go through UploadMusicService before the selector can finish.
        Play.settle(UploadMusicService.class);
        assertTrue(music.isFinishing());

        assertEquals("Surf song", ((TextView) create.findViewById(R.id.music_text)).getText().toString());
        ((TextView) create.findViewById(R.id.edit_title)).setText("Surfing");
        Play.click(create, R.id.save);
        Play.settle(CreateVideoService.class);
        // After the create, the top screen's intent carries the new video's hkey, which is used to
        // fetch it from the server.
        String hkey = Play.top().getIntent().getStringExtra("hkey");
        JsonObject video = Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video");
        assertEquals(1, video.get("music_id").getAsInt());
        assertEquals("Surf song", video.get("music_title").getAsString());
        assertTrue(video.get("music_url").getAsString().endsWith(".mp3"));
    }

    /**
     * Works even if the list has not laid out its children, because the view comes straight from
     * the adapter for that position.
     */
    private static TextView row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return (TextView) row.findViewById(id);
    }
}
