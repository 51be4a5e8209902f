/*
 * Tests email sign-up through RegisterUserActivity. One path starts from the sign-in choices and
 * fills the four fields. The two photo paths first pick a picture through the system chooser,
 * which the test answers with a JPEG from the cache dir. LoginService makes the account, and
 * SettingsService sends the picture once the account exists. So the photo tests either wait for
 * both services or leave between them.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.telnelio.ijump.service.LoginService;
import com.telnelio.ijump.service.SettingsService;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/**
 * Email sign-up from the sign-in choices, against the API stand-in: the new user is stored and
 * goes on to the walkthrough; a picked photo becomes the new user's picture.
 */
public class SignUpTest extends StandInTest {

    @Test
    public void signUpWithEmail() {
        // The email button on the sign-in screen opens the form, which Play.open then takes.
        Play.start(FacebookLoginActivity.class).findViewById(R.id.email_signup_button).performClick();
        RegisterUserActivity signUp = Play.open();
        ((EditText) signUp.findViewById(R.id.first_name)).setText("Eve");
        ((EditText) signUp.findViewById(R.id.last_name)).setText("Stone");
        ((EditText) signUp.findViewById(R.id.email)).setText("eve@example.com");
        ((EditText) signUp.findViewById(R.id.password)).setText("secret1");
        signUp.findViewById(R.id.register).performClick();
        // The server asks for a first name, a valid email not yet registered and a password of at
        // least 5 characters, and these values pass.
        Play.settle(LoginService.class);

        assertTrue(signUp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // A positive id shows that the new user is signed in.
        assertTrue(TelneLioApplication.getApplication().getUserId_2() > 0);
        // A new user goes on to the walkthrough.
        assertEquals(NueActivity.class, Play.top().getClass());
    }

    /** In the graphics mode the start uses. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signUpWithAPickedPhoto() throws Exception {
        Activity signUp = Play.start(RegisterUserActivity.class);
        registerWithAPhoto(signUp, "pia@example.com");
        // Both services are run: the sign-up first, then the picture upload that follows it.
        Play.until(signUp::isFinishing, LoginService.class, SettingsService.class);

        long id = TelneLioApplication.getApplication().getUserId_2();
        // The server answers this path with the stored picture, or with its default PNG when there
        // is none. So bytes FF D8, the start of every JPEG, show that the upload arrived.
        InputStream picture = new URL(sServer.url() + "/avatars/" + id + "/medium").openStream();
        assertEquals(0xFF, picture.read());
        assertEquals(0xD8, picture.read());
        picture.close();
    }

    /** The photo is sent once the account exists; a user who has left by then does not wait for it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void leavingRightAfterSigningUpWithAPhoto() throws Exception {
        Play.start(FacebookLoginActivity.class).findViewById(R.id.email_signup_button).performClick();
        RegisterUserActivity signUp = Play.open();
        registerWithAPhoto(signUp, "kai@example.com");
        // At this point the account exists, and the picture upload is due next.
        Play.settle(LoginService.class);
        signUp.onBackPressed();
        Play.settle();
        // The main looper is moved a second ahead and settled again, so work posted on leaving
        // gets its turn before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Play.settle();

        assertEquals(FacebookLoginActivity.class, Play.top().getClass());
        // No SettingsService start means the picture was never sent.
        assertTrue(Play.started(SettingsService.class).isEmpty());
    }

    private static void registerWithAPhoto(Activity signUp, String email) throws Exception {
        signUp.findViewById(R.id.user_photo).performClick();
        Intent pick = shadowOf(signUp).getNextStartedActivityForResult().intent;
        File photo = new File(signUp.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A blank 400 by 300 bitmap saved as JPEG is the picked photo.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The chooser is answered before the fields are filled, as a user picking a photo first
        // would do.
        shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) signUp.findViewById(R.id.first_name)).setText("Pia");
        ((EditText) signUp.findViewById(R.id.last_name)).setText("Moss");
        ((EditText) signUp.findViewById(R.id.email)).setText(email);
        ((EditText) signUp.findViewById(R.id.password)).setText("secret1");
        signUp.findViewById(R.id.register).performClick();
    }
}
