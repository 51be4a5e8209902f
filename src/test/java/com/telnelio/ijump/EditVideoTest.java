package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.google.gson.JsonObject;
import com.telnelio.ijump.fragment.EditVideoFragment;
import com.telnelio.ijump.service.EditVideoService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J11: the edit screen, opened from a feed card's edit menu, against the API stand-in. */
public class EditVideoTest extends VideoScreens {

    @Test
    public void editedInfoIsSavedAtTheServer() throws Exception {
        String hkey = sServer.addVideo("vera", "Old title");
        EditVideoActivity edit = openEdit(hkey);
        EditText title = (EditText) edit.findViewById(R.id.edit_title);
        assertEquals("Old title", title.getText().toString());
        assertTrue(edit.findViewById(R.id.anyone_can_add_clips).isSelected());

        title.setText("New title");
        click(edit, R.id.anyone_can_add_clips);
        click(edit, R.id.save);
        StartedServices.run(EditVideoService.class);

        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.video_saved), ShadowToast.getTextOfLatestToast());
        JsonObject video = Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video");
        assertEquals("New title", video.get("title").getAsString());
        assertEquals(2, video.get("permission_type").getAsInt());
    }

    @Test
    public void removedVideoIsGoneFromTheServer() throws Exception {
        String hkey = sServer.addVideo("vera", "Gone soon");
        EditVideoActivity edit = openEdit(hkey);
        click(edit, R.id.remove);
        clickFirstMenuItem(edit);
        StartedServices.run(EditVideoService.class);

        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.video_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(Play.get(sServer, "/videos/" + hkey + ".json"));
    }

    @Test
    public void someoneElsesVideoShowsTheRefusalAndCloses() {
        EditVideoActivity edit = openEdit(sServer.addVideo("wes", "Not mine"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Only the owner can change this video", shadowOf(dialog).getMessage().toString());
        dialog.cancel();
        idle();

        assertTrue(edit.isFinishing());
    }

    /** Opens the edit screen as the feed card does and lets it load the video. */
    private EditVideoActivity openEdit(String hkey) {
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        EditVideoFragment.startActivity(feed, hkey, Optional.<Uri>absent());
        EditVideoActivity edit = open(shadowOf(feed).getNextStartedActivity());
        StartedServices.run(EditVideoService.class);
        return edit;
    }
}
