package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher with no stored user goes to sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartPointTest {

    @Test
    public void startWithoutUserShowsSignIn() {
        AppStartPoint start = Robolectric.buildActivity(AppStartPoint.class).setup().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(FacebookLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }
}
