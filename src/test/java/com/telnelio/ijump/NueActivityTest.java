/*
 * Runs under the plain Robolectric runner with no server. Two Next clicks reach the third page
 * marker, and Get started must then start the invite screen in its onboarding form and finish the
 * walkthrough.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Onboarding walkthrough: Next pages through to the last page, Get started opens the invite
 * screen in its onboarding form.
 */
@RunWith(RobolectricTestRunner.class)
public class NueActivityTest {

    @Test
    public void walkThroughToInvites() {
        NueActivity nue = Play.start(NueActivity.class);
        nue.findViewById(R.id.next).performClick();
        nue.findViewById(R.id.next).performClick();
        // The third marker is selected only when two Next clicks have reached the last page.
        assertTrue(nue.findViewById(R.id.marker3).isSelected());

        nue.findViewById(R.id.getStarted).performClick();
        Intent next = shadowOf(nue).getNextStartedActivity();
        assertEquals(UserListInviteActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so true proves the is_nue extra was set.
        assertTrue(next.getBooleanExtra("is_nue", false));
        assertTrue(nue.isFinishing());
    }
}
