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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J6: the music selector, opened from the create screen: a bundled track, or the user's own upload. */
public class MusicTest extends VideoScreens {

    @Test
    public void bundledTrackPreviewsAndGoesToTheNewVideoAtFullVolume() {
        CreateVideoActivity create = openCreate();
        click(create, R.id.music_block);
        ShadowActivity.IntentForResult started = startedForResult(create, MusicSelectorActivity.class);
        MusicSelectorActivity music = open(started.intent);
        ListView list = (ListView) music.findViewById(android.R.id.list);
        assertEquals("No music", row(list, 0, R.id.select).getText().toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music,
                Uri.parse("android.resource://" + music.getPackageName() + "/" + R.raw.music_13)),
                new ShadowMediaPlayer.MediaInfo(200, 0));

        row(list, 2, R.id.select).performClick();
        idle();
        ImageView control = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.control_toggle_image);
        assertEquals(R.drawable.btn_over_pause, shadowOf(control.getDrawable()).getCreatedFromResId());
        ((SeekBar) music.findViewById(R.id.volume)).setProgress(10);
        click(music, R.id.save);
        handBack(create, started, music);

        assertEquals("Track 13", ((TextView) create.findViewById(R.id.music_text)).getText().toString());
        ((TextView) create.findViewById(R.id.edit_title)).setText("Surf");
        click(create, R.id.save);
        Intent request = takeService(CreateVideoService.class);
        assertEquals(13, request.getIntExtra("music_id", -1));
        assertEquals(2, request.getIntExtra("music_mode", -1));
        assertEquals(10, request.getIntExtra("music_level", -1));
    }

    @Test
    public void noMusicIsSentWithoutVolume() {
        CreateVideoActivity create = openCreate();
        click(create, R.id.music_block);
        ShadowActivity.IntentForResult started = startedForResult(create, MusicSelectorActivity.class);
        MusicSelectorActivity music = open(started.intent);
        row((ListView) music.findViewById(android.R.id.list), 0, R.id.select).performClick();
        click(music, R.id.save);

        Intent result = shadowOf(music).getResultIntent();
        assertEquals(0, result.getIntExtra("music_id", -1));
        assertEquals(0, result.getIntExtra("music_mode", -1));
        assertEquals(0, result.getIntExtra("music_level", -1));
    }

    @Test
    public void ownTrackIsUploadedAndTheNewVideoPlaysIt() throws Exception {
        songInTheMediaStore();
        CreateVideoActivity create = openCreate();
        click(create, R.id.music_block);
        ShadowActivity.IntentForResult started = startedForResult(create, MusicSelectorActivity.class);
        MusicSelectorActivity music = open(started.intent);

        click(music, R.id.upload_music);
        ShadowActivity.IntentForResult pick = shadowOf(music).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(music).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        idle();
        assertEquals("Surf song", ((TextView) music.findViewById(R.id.upload_music_text)).getText().toString());
        click(music, R.id.save);
        StartedServices.run(UploadMusicService.class);
        assertTrue(music.isFinishing());
        handBack(create, started, music);

        assertEquals("Surf song", ((TextView) create.findViewById(R.id.music_text)).getText().toString());
        ((TextView) create.findViewById(R.id.edit_title)).setText("Surfing");
        click(create, R.id.save);
        StartedServices.run(CreateVideoService.class);
        String hkey = shadowOf(create).getNextStartedActivity().getStringExtra("hkey");
        JsonObject video = Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video");
        assertEquals(1, video.get("music_id").getAsInt());
        assertEquals("Surf song", video.get("music_title").getAsString());
        assertTrue(video.get("music_url").getAsString().endsWith(".mp3"));
    }

    private static TextView row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return (TextView) row.findViewById(id);
    }
}
