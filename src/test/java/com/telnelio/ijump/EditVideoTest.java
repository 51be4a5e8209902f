/*
 * Drives the edit screen through three paths: save changed details, remove the video after
 * confirming in a menu, and open a video that belongs to another user. Each test goes through
 * openEdit, which starts the screen from a bare Activity and runs EditVideoService so the video's
 * details arrive. The assertions then check the screen, for finishing and the toast, and also the
 * JSON that the inherited sServer returns for the video.
 */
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The edit screen, opened from a feed card's edit menu, against the API stand-in. */
public class EditVideoTest extends VideoScreens {

    @Test
    public void editedInfoIsSavedAtTheServer() throws Exception {
        String hkey = sServer.addVideo("viewer", "Old title");
        EditVideoActivity edit = openEdit(hkey);
        EditText title = (EditText) edit.findViewById(R.id.edit_title);
        assertEquals("Old title", title.getText().toString());
        // The toggle starts selected. The click below changes it, and the server then records
        // permission_type 2.
        assertTrue(edit.findViewById(R.id.anyone_can_add_clips).isSelected());

        title.setText("New title");
        Play.click(edit, R.id.anyone_can_add_clips);
        Play.click(edit, R.id.save);
        // Only EditVideoService intents run here, and any other started service is dropped. The
        // save goes through that service, so the screen finishes and the toast appears only after
        // it runs.
        Play.settle(EditVideoService.class);

        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.video_saved), ShadowToast.getTextOfLatestToast());
        // An unsigned GET reads the stored video back, so the assertions check what the server
        // kept rather than what the screen shows.
        JsonObject video = Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video");
        assertEquals("New title", video.get("title").getAsString());
        assertEquals(2, video.get("permission_type").getAsInt());
    }

    @Test
    public void removedVideoIsGoneFromTheServer() throws Exception {
        String hkey = sServer.addVideo("viewer", "Gone soon");
        EditVideoActivity edit = openEdit(hkey);
        Play.click(edit, R.id.remove);
        // Clicking remove opens a menu dialog, and nothing is deleted until its remove item is
        // tapped.
        Play.tapMenuItem(R.string.remove);
        Play.settle(EditVideoService.class);

        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.video_deleted), ShadowToast.getTextOfLatestToast());
        // Play.get returns the answer's data object, so null means the server answered without one
        // for the deleted key.
        assertNull(Play.get(sServer, "/videos/" + hkey + ".json"));
    }

    @Test
    public void someoneElsesVideoShowsTheRefusalAndCloses() {
        // The video is owned by wes rather than viewer, so loading it brings up the refusal dialog
        // instead of the form.
        EditVideoActivity edit = openEdit(sServer.addVideo("wes", "Not mine"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Only the owner can change this video", shadowOf(dialog).getMessage().toString());
        // Cancelling the dialog is what finishes the screen. The idle lets the cancel handling run
        // on the main looper.
        dialog.cancel();
        Play.idle();

        assertTrue(edit.isFinishing());
    }

    /** Opens the edit screen as the feed card does and lets it load the video. */
    private EditVideoActivity openEdit(String hkey) {
        // Starts a fresh task with a plain Activity, then asks it to start the edit screen with no
        // Uri. Play.open picks up that start request.
        EditVideoFragment.startActivity(Play.<Activity>start(Activity.class), hkey, Optional.<Uri>absent());
        EditVideoActivity edit = Play.open();
        // The form is filled only after EditVideoService loads the video, which is why the title
        // can be checked right after this returns.
        Play.settle(EditVideoService.class);
        return edit;
    }
}
