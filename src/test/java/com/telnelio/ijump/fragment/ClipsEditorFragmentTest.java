package com.telnelio.ijump.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.telnelio.ijump.R;
import com.telnelio.ijump.TestData;
import com.telnelio.ijump.model.Clip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J4: the clips editor (activity_clips_editor, which nothing in the app opens yet) lists a video's
 * clips by author; a clip dragged to a new place and one removed come back as the new order and
 * the deleted clips.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipsEditorFragmentTest {

    @Test
    public void savesTheNewOrderAndTheRemovedClips() {
        ArrayList<Clip> clips = new ArrayList<Clip>();
        for (int i = 1; i <= 3; i++) {
            Clip clip = new Clip();
            clip.id = i;
            clip.user = TestData.user(i, "user" + i, "Author " + i);
            clip.clipSourcePath = "/sdcard/clip" + i + ".mp4";
            clips.add(clip);
        }
        Intent intent = new Intent().putExtra("clips", clips);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class, intent).create();
        controller.get().setContentView(R.layout.activity_clips_editor);
        FragmentActivity activity = controller.start().resume().visible().get();

        DragSortListView list = (DragSortListView) activity.findViewById(R.id.listview);
        assertEquals("Author 1", ((TextView) list.getChildAt(0).findViewById(R.id.clip_author)).getText().toString());
        list.moveItem(0, 2); // as a drag by the handle from the top to the bottom drops it
        list.removeItem(0); // as a tap on the first row's cross, which slides the row out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.save).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("[3, 1]", ids(result.getSerializableExtra("clips")));
        assertEquals("[2]", ids(result.getSerializableExtra("deleted_clips")));
    }

    @SuppressWarnings("unchecked")
    private static String ids(Object clips) {
        List<Long> ids = new ArrayList<Long>();
        for (Clip clip : (List<Clip>) clips) {
            ids.add(clip.id);
        }
        return ids.toString();
    }
}
