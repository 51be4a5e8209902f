/*
 * Tests UserSettingsActivity with the extras the profile gives it. Before each test, FeedService
 * loads the viewer's profile, so the screen and storedTagline find the viewer's row in
 * UserProvider. Saves run through SettingsService, and the Facebook connect and sign-out run
 * through LoginService. Each test settles the named service, then checks the screen's result, the
 * Datastore, the stored row, dialogs and toasts, or the server. The server is shared by the class,
 * so changes one test makes to the viewer on it remain for later tests.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.service.LoginService;
import com.telnelio.ijump.service.SettingsService;
import com.telnelio.ijump.storage.Datastore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * Settings against the API stand-in, opened from the signed-in user's profile: editing the
 * profile, a new picture through the image chooser, autoshare, Facebook, signing out.
 */
public class SettingsTest extends ViewerSignedIn {
    /**
     * The app's key-value store, used here for the autoplay flag and the Twitter tokens.
     */
    private Datastore mDatastore;
    private UserSettingsActivity mScreen;

    @BeforeClass
    public static void seed() {
        sServer.addUser("alice", "alice@example.com", "secret2");
    }

    /** Loads the profile, which stores the user's row as the Me tab does. */
    @Before
    public void loadTheProfile() {
        mDatastore = TelneLioApplication.getApplication().getDatastore();
        new FeedService.Builder(mApp).startFetchingOwned("viewer");
        Play.settle(FeedService.class);
    }

    /** Opens the screen with the extras UserDetailFragment gives it. */
    private void open() {
        mScreen = Play.start(new Intent(mApp, UserSettingsActivity.class).putExtra("user_id", sViewer)
                .putExtra("username", "viewer").putExtra("mugshot", ""));
    }

    private TextView field(int id) {
        return (TextView) mScreen.findViewById(id);
    }

    private void save() {
        mScreen.findViewById(R.id.save_settings).performClick();
        // Settling SettingsService lets the save reach the server before the checks.
        Play.settle(SettingsService.class);
    }

    private String storedTagline() {
        // The tagline is read from the local row, so the check sees what the save stored on the
        // phone and not only what the server took.
        Cursor c = mApp.getContentResolver().query(UserProvider.buildUserUri(sViewer), null, null, null, null);
        // The row exists only because loadTheProfile stored it; on an empty cursor, getString
        // would throw.
        c.moveToFirst();
        String tagline = c.getString(c.getColumnIndex("tagline"));
        c.close();
        return tagline;
    }

    @Test
    public void profileChangesAreSavedAndTheProfileIsTold() {
        open();
        // The server's addUser makes the username the first name, so the field shows viewer.
        assertEquals("viewer", field(R.id.first_name_s).getText().toString());
        assertEquals("viewer@example.com", field(R.id.email_s).getText().toString());
        field(R.id.last_name_s).setText("Lee");
        field(R.id.tagline_s).setText("Jumping daily");
        // Clicking autoplay_enabled turns autoplay off, and the save stores that as
        // autoplay_disabled true.
        mScreen.findViewById(R.id.autoplay_enabled).performClick();
        save();

        assertTrue(mScreen.isFinishing());
        // After a save, the screen finishes with result code 1000.
        assertEquals(1000, shadowOf(mScreen).getResultCode());
        assertEquals("Jumping daily", storedTagline());
        assertTrue(mDatastore.getBoolean("autoplay_disabled", false));
    }

    @Test
    public void aMissingFirstNameIsAskedForAndNothingIsSent() {
        open();
        // An empty first name must stop the save on the screen itself.
        field(R.id.first_name_s).setText("");
        mScreen.findViewById(R.id.save_settings).performClick();

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mScreen.getString(R.string.type_firstname), shadowOf(alert).getMessage().toString());
        // No service was started, so nothing was sent to the server.
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void anEmailOfAnotherAccountIsRefused() {
        open();
        field(R.id.last_name_s).setText("Lee");
        // The seeded user owns this email. The server's check compares emails without case and
        // refuses it.
        field(R.id.email_s).setText("alice@example.com");
        save();

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the server's own error message word for word.
        assertEquals("This email is already registered", shadowOf(alert).getMessage().toString());
        // A refused save leaves the screen open for another try.
        assertFalse(mScreen.isFinishing());
    }

    /** In the graphics mode the start uses. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChosenPictureIsUploadedAndReachesTheProfile() throws Exception {
        open();
        mScreen.findViewById(R.id.user_photo).performClick();
        // The photo button asks the system for content, and the test answers that request itself.
        ShadowActivity.IntentForResult pick = shadowOf(mScreen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        File photo = new File(mApp.getCacheDir(), "photo.jpg");
        // A red 400 by 300 JPEG in the cache dir is the picked image.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The pick is delivered as if the chooser had returned the file's uri; the screen then
        // uploads it through SettingsService.
        shadowOf(mScreen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Play.settle(SettingsService.class);

        // Going back is what hands the new picture url to the caller.
        mScreen.onBackPressed();
        assertEquals(1000, shadowOf(mScreen).getResultCode());
        String picture = shadowOf(mScreen).getResultIntent().getStringExtra("profile_pic_medium");
        // The server raises the avatar version on each upload, and pic puts it after v=. This is
        // the only upload in the class, so it gives v=1.
        assertEquals(sServer.url() + "/avatars/" + sViewer + "/medium?v=1", picture);
    }

    @Test
    public void turningTwitterAutoshareOffForgetsItsToken() {
        // Both stored tokens make the screen show Twitter autoshare as on.
        mDatastore.put("twitter_access_token", "tw-token");
        mDatastore.put("twitter_access_token_secret", "tw-secret");
        open();
        TextView twitter = field(R.id.autoshare_twitter);
        assertTrue(twitter.isShown());
        assertTrue(twitter.isSelected());

        twitter.performClick();
        field(R.id.last_name_s).setText("Lee");
        save();

        assertNull(mDatastore.getString("twitter_access_token"));
    }

    @Test
    public void aFacebookAccountIsConnectedBeforeItsUserInfoArrives() {
        // The server knows this token but ties it to no user yet (null username), so connecting it
        // as the viewer succeeds.
        sServer.addFacebookAccount("fb-of-viewer", 7002L, null);
        open();
        Session.openActiveSessionWithAccessToken(mApp, AccessToken.createFromExistingAccessToken("fb-of-viewer",
                new Date(System.currentTimeMillis() + 3600000L), null, AccessTokenSource.TEST_USER,
                Arrays.asList("email")), null);
        // Settling LoginService after the session opens lets the connect reach the server.
        Play.settle(LoginService.class);

        assertEquals("7002", TelneLioApplication.getApplication().getFbUid());
        // With the account connected, a Facebook share option turns on without any dialog.
        field(R.id.when_like).performClick();
        assertTrue(field(R.id.when_like).isSelected());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Session.getActiveSession().isOpened());
    }

    @Test
    public void aFacebookAccountOfAnotherUserIsNotConnected() {
        // This token is tied to the other seeded user, so the server answers dupe to the viewer's
        // connect.
        sServer.addFacebookAccount("fb-of-alice", 7001L, "alice");
        open();
        Session.openActiveSessionWithAccessToken(mApp, AccessToken.createFromExistingAccessToken("fb-of-alice",
                new Date(System.currentTimeMillis() + 3600000L), null, AccessTokenSource.TEST_USER,
                Arrays.asList("email")), null);
        Play.settle(LoginService.class);

        assertEquals(mScreen.getString(R.string.this_fb_is_associated_with_another_user), ShadowToast.getTextOfLatestToast());
        // On dupe the Facebook session is closed, and the share option stays off.
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(mScreen.findViewById(R.id.when_like).isSelected());
    }

    @Test
    public void signingOutReturnsToTheStart() {
        open();
        mScreen.findViewById(R.id.signout).performClick();
        // Settling LoginService lets the sign-out reach the server, which ends the session.
        Play.settle(LoginService.class);

        Intent start = Play.started(AppStartPoint.class).get(0);
        // The start screen is relaunched with the sign_out extra set.
        assertTrue(start.getBooleanExtra("sign_out", false));
        // Zero or a negative id means no user is signed in.
        assertTrue(TelneLioApplication.getApplication().getUserId_2() <= 0);
    }
}
