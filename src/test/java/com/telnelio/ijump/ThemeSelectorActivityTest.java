package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.common.base.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The theme selector opens on the video's theme, previews the theme tapped and returns it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeSelectorActivityTest {

    @Test
    public void opensOnTheCurrentThemeAndReturnsTheOneTapped() {
        Play.noFacebookNetwork();
        FragmentActivity host = Play.start(FragmentActivity.class);
        Fragment form = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(form, "form").commit();
        // Runs the commit at once, so the fragment is attached before it starts the selector.
        host.getSupportFragmentManager().executePendingTransactions();
        ThemeSelectorActivity.startForResult(form, 8, Optional.of(52));
        ThemeSelectorActivity selector = Play.open();

        ViewGroup strip = (ViewGroup) selector.findViewById(R.id.filter_grid);
        // The strip holds 15 theme tiles.
        assertEquals(15, strip.getChildCount());
        // The selected tile's background is darker_gray and the others are dark_gray.
        int selected = selector.getResources().getColor(R.color.darker_gray);
        assertEquals(selected, ((ColorDrawable) strip.getChildAt(7).getBackground()).getColor()); // theme 52

        // Tapping moves the selection: tile 9 turns darker_gray and tile 7 goes back to dark_gray.
        strip.getChildAt(9).performClick(); // theme 54
        assertEquals(selected, ((ColorDrawable) strip.getChildAt(9).getBackground()).getColor());
        assertEquals(selector.getResources().getColor(R.color.dark_gray),
                ((ColorDrawable) strip.getChildAt(7).getBackground()).getColor());
        // Play shows the preview, which loads the tapped theme's raw video, filters_54.
        selector.findViewById(R.id.play).performClick();
        VideoView preview = (VideoView) selector.findViewById(R.id.preview_video);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals("android.resource://com.telnelio.ijump/" + R.raw.filters_54, shadowOf(preview).getVideoURIString());

        // Save finishes with RESULT_OK, returning the theme's id 54 and its name "Theme 54".
        selector.findViewById(R.id.save).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals(54, shadowOf(selector).getResultIntent().getIntExtra("theme_id", -1));
        assertEquals("Theme 54", shadowOf(selector).getResultIntent().getStringExtra("theme_name"));
    }
}
