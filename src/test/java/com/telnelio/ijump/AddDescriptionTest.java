package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.telnelio.ijump.service.CreateVideoService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** J7: the description screen, opened from the create screen. */
public class AddDescriptionTest extends VideoScreens {

    @Test
    public void descriptionWithAHashtagGoesToTheNewVideo() {
        CreateVideoActivity create = openCreate();
        click(create, R.id.add_description);
        ShadowActivity.IntentForResult started = startedForResult(create, AddDescriptionActivity.class);
        AddDescriptionActivity describe = open(started.intent);
        EditText text = (EditText) describe.findViewById(R.id.description);
        text.setText("Waves ");
        text.setSelection(6);
        click(describe, R.id.add_hashtag);
        text.append("surf");
        click(describe, R.id.save);
        assertTrue(describe.isFinishing());
        handBack(create, started, describe);

        assertEquals(create.getString(R.string.change_description),
                ((TextView) create.findViewById(R.id.add_description)).getText().toString());
        ((EditText) create.findViewById(R.id.edit_title)).setText("Surf");
        click(create, R.id.save);
        assertEquals("Waves #surf", takeService(CreateVideoService.class).getStringExtra("description"));
    }

    @Test
    public void backOnTheDescriptionScreenKeepsTheCreateScreenAsItWas() {
        CreateVideoActivity create = openCreate();
        click(create, R.id.add_description);
        ShadowActivity.IntentForResult started = startedForResult(create, AddDescriptionActivity.class);
        AddDescriptionActivity describe = open(started.intent);
        ((EditText) describe.findViewById(R.id.description)).setText("Never mind");
        describe.onBackPressed();
        handBack(create, started, describe);

        assertEquals(create.getString(R.string.add_description),
                ((TextView) create.findViewById(R.id.add_description)).getText().toString());
    }
}
