package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.service.LogService;
import com.telnelio.ijump.service.LoginService;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.TumblrUtil;
import com.telnelio.ijump.widget.TwitterUtil;

import org.junit.Test;
import org.scribe.model.Token;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Sign-in from the sign-in choices, against the API stand-in: by email, the user is stored and the
 * start screen opens; a wrong password shows the app's failure toast; a Facebook account the
 * stand-in knows no user of joins through the walkthrough and the invite step with its Facebook
 * friends, and his friends and Twitter/Tumblr connections go with his sign-out; a known one gets
 * the main screen at once; a session the server has ended signs the app out when the feed loads;
 * the screens' analytics events reach the server.
 */
@Config(shadows = Play.FacebookGraph.class)
public class SignInTest extends StandInTest {

    @Test
    public void signInWithEmail() {
        long id = sServer.addUser("dora", "dora@example.com", "secret1");
        // On the sign-in choices, btn_login opens the email form.
        Play.start(FacebookLoginActivity.class).findViewById(R.id.btn_login).performClick();
        UserLoginActivity login = Play.open();
        ((EditText) login.findViewById(R.id.email)).setText("dora@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login).performClick();
        Play.settle(LoginService.class);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(id, (long) TelneLioApplication.getApplication().getUserId_2());
        // The form finishes with RESULT_OK and the start screen comes to the top.
        assertEquals(AppStartPoint.class, Play.top().getClass());
    }

    @Test
    public void aNewFacebookUserJoinsThroughOnboardingAndAKnownOneGoesStraightIn() {
        // A Facebook account with uid 5151 and no linked user, so this first sign-in counts as a
        // new user.
        sServer.addFacebookAccount("fb-of-finn", 5151L, null);
        // Facebook's part: its login has left a token (read, as the SDK does, when the session opens)
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "fb-of-finn");
        // Expires an hour from now, so the session opens with a valid token.
        TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000L);
        TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
        TokenCachingStrategy.putPermissions(token, Arrays.asList("email"));
        TokenCachingStrategy.putSource(token, AccessTokenSource.TEST_USER);
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
        // The friends reply lists one friend, who should appear on the invite step.
        Play.FacebookGraph.sReply = "{\"data\":[{\"id\":\"7001\",\"name\":\"Fay Book\"}]}";

        FacebookLoginActivity choices = Play.start(FacebookLoginActivity.class);
        choices.findViewById(R.id.facebook_button_no_weibo).performClick();
        // Polls, running LoginService, until the choices screen finishes after the Facebook login.
        Play.until(choices::isFinishing, LoginService.class);
        Datastore datastore = TelneLioApplication.getApplication().getDatastore();
        // The account's uid is stored as "fb_uid".
        assertEquals("5151", datastore.getString("fb_uid"));

        // The walkthrough, then the invite step with his Facebook friends, then the main screen
        Play.<NueActivity>top().findViewById(R.id.getStarted).performClick();
        Activity invite = Play.open();
        ListView list = invite.findViewById(R.id.listed_users);
        // Waits until the friends list has an adapter and the Facebook row is visible.
        Play.until(() -> list.getAdapter() != null && invite.findViewById(R.id.row_facebook).isShown());
        invite.findViewById(R.id.btn_select_all_facebook).performClick();
        Play.idle();
        // The friend from sReply is the first row.
        assertEquals("Fay Book", ((TextView) list.getChildAt(0).findViewById(R.id.fullname)).getText().toString());
        // Leaving the invite step lands on the main screen with its bottom bar shown.
        Play.click(invite, R.id.back);
        Play.settle();
        AppStartPoint main = Play.top();
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.bottom_bar).isShown());

        // Twitter and Tumblr tokens and user settings are stored so the sign-out has something to
        // clear.
        TwitterUtil.storeAccessToken(datastore, new Token("tw", "sec"));
        TumblrUtil.storeAccessToken(datastore, new Token("tu", "sec"));
        datastore.put("user_settings_json", "{\"optOgCreate\":true}");
        new LoginService.Builder(main, null).signout();
        Play.settle(LoginService.class);
        // His friends and connections are not the next user's
        assertNull(datastore.getString(Datastore.KEY_FB_FRIENDS));
        assertNull(datastore.getString("user_settings_json"));
        assertNull(TwitterUtil.retrieveAccessToken(datastore));
        assertNull(TumblrUtil.retrieveAccessToken(datastore));
        // The same Facebook account is now known, so this sign-in goes straight to the main
        // screen.
        choices = Play.start(FacebookLoginActivity.class);
        choices.findViewById(R.id.facebook_button_no_weibo).performClick();
        Play.until(choices::isFinishing, LoginService.class);
        assertEquals(AppStartPoint.class, Play.top().getClass());
        // Over the whole test the walkthrough started only once, on the first sign-in.
        assertEquals(1, Play.started(NueActivity.class).size());
    }

    @Test
    public void aWrongPasswordShowsTheFailureToastAndStaysOnTheForm() {
        // Eve exists, so the failure below comes from the password and not from an unknown email.
        sServer.addUser("eve", "eve@example.com", "secret1");
        Activity login = Play.start(UserLoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText("eve@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("wrong-one");
        login.findViewById(R.id.login).performClick();
        Play.settle(LoginService.class);

        // The form stays open and shows the failed_login toast. No user id is stored (-1), and the
        // privacy link still shows its text.
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.failed_login), ShadowToast.getTextOfLatestToast());
        assertEquals(-1L, (long) TelneLioApplication.getApplication().getUserId_2());
        assertEquals("Privacy Policy", ((TextView) login.findViewById(R.id.privacy_policy)).getText().toString());
    }

    @Test
    public void aSessionEndedOnTheServerSignsOutAtTheFeed() throws Exception {
        sServer.addUser("finn", "finn@example.com", "secret1");
        TestData.freshProviders();
        TestData.signIn("finn@example.com", "secret1");
        sServer.endSessions("finn");
        AppStartPoint feed = Play.start(AppStartPoint.class);
        // The feed's request fails on the ended session, and the screen finishes.
        Play.until(feed::isFinishing, FeedService.class);

        assertEquals(-1L, (long) TelneLioApplication.getApplication().getUserId_2());
        // The app is signed out, the start screen was not started again, and the sign-in choices
        // are on top.
        assertEquals(1, Play.started(AppStartPoint.class).size());
        assertEquals(FacebookLoginActivity.class, Play.top().getClass());
    }

    @Test
    public void theScreensEventsAreSentAndTheLogIsDeleted() {
        Play.start(FacebookLoginActivity.class).findViewById(R.id.btn_login).performClick();
        // Opening and then finishing the email form produces its lifecycle events.
        Play.open().finish();
        Play.settle(LogService.class);

        // The form's onResume event reached the server, and the local log file no longer exists.
        assertTrue(sServer.events().stream().anyMatch(e -> e.get("event_name").getAsString().equals("Activity onResume UserLoginActivity")));
        assertFalse(EventTracker.logFileExist(Play.top()));
    }
}
