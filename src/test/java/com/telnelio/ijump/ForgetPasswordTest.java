/*
 * Adds a user, enters that user's email on the reset screen and runs LoginService to send the
 * request. It checks that the server recorded a reset for exactly that address, that the success
 * toast was shown and that the screen is finishing.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.telnelio.ijump.service.LoginService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Forgotten password, against the API stand-in: the reset is requested and the screen closes.
 */
public class ForgetPasswordTest extends StandInTest {

    @Test
    public void resetPassword() {
        sServer.addUser("finn", "finn@example.com", "secret1");
        ForgetPasswordActivity screen = Play.start(ForgetPasswordActivity.class);
        ((EditText) screen.findViewById(R.id.email)).setText("finn@example.com");
        screen.findViewById(R.id.reset_password).performClick();
        Play.settle(LoginService.class);

        // A one-item list means exactly one reset was requested, for this address.
        assertEquals(Arrays.asList("finn@example.com"), sServer.passwordResets());
        assertEquals(screen.getString(R.string.forgotten_password_success_message), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
