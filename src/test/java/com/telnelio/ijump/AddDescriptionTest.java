/*
 * Drives the description screen opened from the create screen and checks what comes back. A saved
 * description, including a hashtag from the hashtag button, reaches the create request, while
 * pressing back leaves the create screen's button label unchanged.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.telnelio.ijump.service.CreateVideoService;

import org.junit.Test;

/** The description screen, opened from the create screen. */
public class AddDescriptionTest extends VideoScreens {

    @Test
    public void descriptionWithAHashtagGoesToTheNewVideo() {
        CreateVideoActivity create = openCreate();
        Play.click(create, R.id.add_description);
        AddDescriptionActivity describe = Play.open();
        EditText text = describe.findViewById(R.id.description);
        text.setText("Waves ");
        // Puts the cursor after "Waves " (six characters), so the hashtag button inserts at the
        // end and appending "surf" yields "Waves #surf".
        text.setSelection(6);
        Play.click(describe, R.id.add_hashtag);
        text.append("surf");
        Play.click(describe, R.id.save);
        assertTrue(describe.isFinishing());
        Play.settle();

        // The button switching from add to change shows that the create screen received the saved
        // description.
        assertEquals(create.getString(R.string.change_description),
                ((TextView) create.findViewById(R.id.add_description)).getText().toString());
        ((EditText) create.findViewById(R.id.edit_title)).setText("Surf");
        Play.click(create, R.id.save);
        Play.settle();
        // The description travels as the "description" extra of the first CreateVideoService
        // start.
        assertEquals("Waves #surf", Play.started(CreateVideoService.class).get(0).getStringExtra("description"));
    }

    @Test
    public void backOnTheDescriptionScreenKeepsTheCreateScreenAsItWas() {
        CreateVideoActivity create = openCreate();
        Play.click(create, R.id.add_description);
        AddDescriptionActivity describe = Play.open();
        ((EditText) describe.findViewById(R.id.description)).setText("Never mind");
        describe.onBackPressed();
        Play.settle();

        // The label still reads add, so the text typed before back was never handed to the create
        // screen.
        assertEquals(create.getString(R.string.add_description),
                ((TextView) create.findViewById(R.id.add_description)).getText().toString());
    }
}
