package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telnelio.ijump.service.LoginService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Email sign-up from the sign-in choices, against the API stand-in: the new user is stored and
 * goes on to the walkthrough.
 */
public class SignUpTest extends StandInTest {

    @Test
    public void signUpWithEmail() {
        FacebookLoginActivity choices = Robolectric.buildActivity(FacebookLoginActivity.class).create().start().get();
        choices.findViewById(R.id.email_signup_button).performClick();
        ShadowActivity.IntentForResult signUpRequest = shadowOf(choices).getNextStartedActivityForResult();

        Activity signUp = Robolectric.buildActivity(RegisterUserActivity.class, signUpRequest.intent).create().start().get();
        ((EditText) signUp.findViewById(R.id.first_name)).setText("Eve");
        ((EditText) signUp.findViewById(R.id.last_name)).setText("Stone");
        ((EditText) signUp.findViewById(R.id.email)).setText("eve@example.com");
        ((EditText) signUp.findViewById(R.id.password)).setText("secret1");
        signUp.findViewById(R.id.register).performClick();
        StartedServices.run(LoginService.class);

        assertTrue(signUp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertTrue(TelneLioApplication.getApplication().getUserId_2() > 0);
        shadowOf(choices).receiveResult(signUpRequest.intent, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        Intent next = shadowOf(choices).getNextStartedActivity();
        assertEquals(NueActivity.class.getName(), next.getComponent().getClassName());
    }
}
