/*
 * Starts the launch activity against the test API server in two states. With no stored user it
 * must forward to the Facebook login screen and finish itself. With a signed-in user it shows only
 * the growl counters whose values are not zero.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.telnelio.ijump.service.GrowlService;

import org.junit.Test;

/**
 * The launcher with no stored user goes to sign-in; a signed-in user's main screen shows the
 * activity counters (growl) that the API stand-in reports and are not zero.
 */
public class AppStartPointTest extends StandInTest {

    @Test
    public void startWithoutUserShowsSignIn() {
        AppStartPoint start = Play.start(AppStartPoint.class);

        // getNextStartedActivity reads the intent the activity started without launching it.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(FacebookLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void theMainScreenShowsTheGrowlCountersThatAreNotZero() throws Exception {
        sServer.addUser("gina", "gina@example.com", "secret1");
        sServer.addUser("hal", "hal@example.com", "secret2");
        // One video, one follow and two comments on it, with no likes, so comments should read 2,
        // follows 1, and the like counter stay hidden.
        String hkey = sServer.addVideo("gina", "Garden");
        sServer.follow("hal", "gina");
        sServer.addComment(hkey, "hal", "Nice");
        sServer.addComment(hkey, "hal", "Again");
        TestData.freshProviders();
        TestData.signIn("gina@example.com", "secret1");

        AppStartPoint start = Play.start(AppStartPoint.class);
        // Lets the GrowlService the screen starts run before the counter views are read.
        Play.settle(GrowlService.class);

        TextView comments = (TextView) start.findViewById(R.id.growl_comment);
        assertTrue(comments.isShown());
        assertEquals("2", comments.getText().toString());
        assertEquals("1", ((TextView) start.findViewById(R.id.growl_follows)).getText().toString());
        assertFalse(start.findViewById(R.id.growl_like).isShown());
    }
}
