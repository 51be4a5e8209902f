package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.telnelio.ijump.service.LoginService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Email sign-in from the sign-in choices, against the API stand-in: the user is stored and the
 * start screen opens; a wrong password shows the app's failure toast.
 */
public class SignInTest extends StandInTest {

    @Test
    public void signInWithEmail() {
        long id = sServer.addUser("dora", "dora@example.com", "secret1");
        FacebookLoginActivity choices = Robolectric.buildActivity(FacebookLoginActivity.class).create().start().get();
        choices.findViewById(R.id.btn_login).performClick();
        ShadowActivity.IntentForResult loginRequest = shadowOf(choices).getNextStartedActivityForResult();

        Activity login = Robolectric.buildActivity(UserLoginActivity.class, loginRequest.intent).create().start().get();
        ((EditText) login.findViewById(R.id.email)).setText("dora@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login).performClick();
        StartedServices.run(LoginService.class);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(id, (long) TelneLioApplication.getApplication().getUserId_2());
        shadowOf(choices).receiveResult(loginRequest.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        Intent next = shadowOf(choices).getNextStartedActivity();
        assertEquals(AppStartPoint.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheFailureToastAndStaysOnTheForm() {
        sServer.addUser("eve", "eve@example.com", "secret1");
        Activity login = Robolectric.buildActivity(UserLoginActivity.class).create().start().get();
        ((EditText) login.findViewById(R.id.email)).setText("eve@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("wrong-one");
        login.findViewById(R.id.login).performClick();
        StartedServices.run(LoginService.class);

        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.failed_login), ShadowToast.getTextOfLatestToast());
        assertEquals(-1L, (long) TelneLioApplication.getApplication().getUserId_2());
        assertEquals("Privacy Policy", ((TextView) login.findViewById(R.id.privacy_policy)).getText().toString());
    }
}
