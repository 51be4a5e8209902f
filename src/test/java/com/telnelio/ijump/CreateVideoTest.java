/*
 * Drives the create screen from the clips handed to it through to the video on the test API
 * server. The tests cover publishing with clip upload and the poll that follows, default titles,
 * privacy settings, Twitter and Tumblr sign-in and sharing, Facebook sharing, and cancelling.
 * Checks read the extras of the first CreateVideoService start, the datastore or the server's
 * state. signIn plays a service's OAuth page for a share toggle.
 */
package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.google.gson.JsonObject;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.service.CreateVideoService;
import com.telnelio.ijump.service.SettingsService;
import com.telnelio.ijump.service.UploadClipService;
import com.telnelio.ijump.service.VideoPollService;
import com.telnelio.ijump.storage.Datastore;
import com.telnelio.ijump.widget.TwitterUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.scribe.model.Token;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * The create screen (settings, publish with clip upload, share toggles, poll): from
 * the clips the camera hands over to the video at the API stand-in.
 */
public class CreateVideoTest extends VideoScreens {

    @Test
    public void publishedVideoHoldsItsClipAndThePollFindsItCurrent() throws Exception {
        File clip = clip("clip1.mp4");
        CreateVideoActivity create = openCreate(clip);
        ((EditText) create.findViewById(R.id.edit_title)).setText("Beach run");
        // The counter reads 21 once the nine-character title is typed.
        assertEquals("21", ((TextView) create.findViewById(R.id.counter)).getText().toString());
        Play.click(create, R.id.save);
        // Runs the create and upload services until quiet, so both the video and its clip reach
        // the server.
        Play.settle(CreateVideoService.class, UploadClipService.class);

        assertTrue(create.isFinishing());
        // The invite list screen opened after saving carries the new video's hkey.
        String hkey = Play.<UserListInviteActivity>top().getIntent().getStringExtra("hkey");
        // The datastore keeps the last local video as its hkey and clip path joined by one space.
        assertEquals(hkey + " " + clip.getPath(),
                TelneLioApplication.getApplication().getDatastore().getString("last_local_hkey_path"));
        JsonObject video = Play.get(sServer, "/videos/" + hkey + ".json").getAsJsonObject("video");
        assertEquals("Beach run", video.get("title").getAsString());
        assertEquals(1, video.get("total_clips").getAsInt());
        assertFalse("uploaded cache clips are deleted", clip.exists());

        // After the upload the poll manager still tracks the video. Advancing the main looper by
        // one POLL_INTERVAL_MS fires the next poll, and once VideoPollService finds the video
        // current its entry is dropped.
        assertEquals("uploaded, awaiting the poll", 0, VideoPollManager.getInstance().get(hkey).pendingUploads);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoPollManager.POLL_INTERVAL_MS));
        Play.settle(VideoPollService.class);
        assertNull("no longer polled: current", VideoPollManager.getInstance().get(hkey));
    }

    @Test
    public void emptyTitleIsNamedAfterTheUserAndTheDay() {
        CreateVideoActivity create = openCreate();
        Play.click(create, R.id.save);
        Play.settle();

        String title = Play.started(CreateVideoService.class).get(0).getStringExtra("title");
        // With a known user and no title, the title becomes the user's name with "'s video" plus
        // the month and day that Util.getMonthAndDay gives for the current time in milliseconds.
        assertEquals("Vera's video " + Util.getMonthAndDay("" + new Date().getTime()), title);
    }

    @Test
    public void emptyTitleWithoutTheUserAsksForATitle() {
        // Removing the viewer's user row leaves no name for a default title, so saving is refused
        // with a toast and the screen stays open.
        mApp.getContentResolver().delete(UserProvider.buildUserUri(sViewer), null, null);
        CreateVideoActivity create = openCreate();
        Play.click(create, R.id.save);

        assertEquals(mApp.getString(R.string.please_choose_video_title), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }

    @Test
    public void settingsMakeTheVideoPrivateWithApproval() {
        CreateVideoActivity create = openCreate();
        View settings = create.findViewById(R.id.video_settings);
        // The settings panel starts hidden and appears only after show_settings is clicked.
        assertEquals(View.GONE, settings.getVisibility());
        Play.click(create, R.id.show_settings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        Play.click(create, R.id.videos_are_public);
        Play.click(create, R.id.anyone_can_add_clips);
        Play.click(create, R.id.require_approval);
        ((EditText) create.findViewById(R.id.edit_title)).setText("Secret");
        Play.click(create, R.id.save);
        Play.settle();

        Intent request = Play.started(CreateVideoService.class).get(0);
        // The three toggle clicks reach the request as viewability_type 2, permission_type 2 and
        // require_approval true.
        assertEquals(2, request.getIntExtra("viewability_type", -1));
        assertEquals(2, request.getIntExtra("permission_type", -1));
        assertTrue(request.getBooleanExtra("require_approval", false));
    }

    @Test
    public void savedVideoIsSharedOnTwitterAndTumblrAfterSigningIn() {
        CreateVideoActivity create = openCreate();
        // The Twitter toggle is selected only after its sign-in completes.
        assertTrue(signIn(create, R.id.autoshare_twitter).isSelected());
        signIn(create, R.id.autoshare_tumblr);
        Datastore datastore = TelneLioApplication.getApplication().getDatastore();
        // After the Tumblr sign-in, the blog name the server reports is stored, as posting needs
        // it.
        assertEquals("vera", datastore.getString(Datastore.KEY_TUMBLR_BLOG_NAME));
        ((EditText) create.findViewById(R.id.edit_title)).setText("Surf day");
        Play.click(create, R.id.save);
        Play.settle(CreateVideoService.class);
        Intent invite = Play.top().getIntent();

        // Sharing happens after the save, so the test waits until the server holds exactly one
        // post on each service.
        Play.until(() -> sServer.social().posts("tumblr").size() == 1 && sServer.social().posts("twitter").size() == 1);
        String status = sServer.social().posts("twitter").get(0).get("status");
        // The tweet holds the title followed by the invite URL that was handed to the invite
        // screen.
        assertTrue(status, status.contains("Surf day " + invite.getStringExtra("invite url")));
        Map<String, String> post = sServer.social().posts("tumblr").get(0);
        assertEquals("Surf day", post.get("caption"));
        // The Tumblr post embeds the new video's page at the server.
        assertTrue(post.get("embed"), post.get("embed").contains("/videos/" + invite.getStringExtra("hkey") + "/embed"));
    }

    /** Turns the toggle on and plays the service's sign-in page: vera allows the app, the page goes to the callback. */
    private View signIn(CreateVideoActivity create, int toggle) {
        Play.click(create, toggle);
        ViewGroup frame = (ViewGroup) create.findViewById(R.id.fragment_create_video);
        // The sign-in page is added as the frame's second child.
        WebView page = (WebView) frame.getChildAt(1);
        Play.until(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The page's last loaded URL carries the request token in its oauth_token parameter.
        String requestToken = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
        // Handing the page's client the callback URL that the server returns for the approved
        // token completes the sign-in, much as the page's own redirect would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, sServer.social().approve(requestToken, "vera"));
        // The page is removed once sign-in ends, leaving the frame with one child.
        Play.until(() -> frame.getChildCount() == 1);
        return create.findViewById(toggle);
    }

    @Test
    public void shareTogglesUseTheStoredAccountAndFacebookNeedsOne() {
        Datastore datastore = TelneLioApplication.getApplication().getDatastore();
        // A stored token lets the Twitter toggle turn on without a sign-in page.
        TwitterUtil.storeAccessToken(datastore, new Token("tok", "sec"));
        int statuses = sServer.social().posts("twitter").size();
        CreateVideoActivity create = openCreate();
        // The Facebook toggle stays hidden while no Facebook account is stored.
        assertEquals(View.GONE, create.findViewById(R.id.autoshare_fb).getVisibility());

        View twitter = create.findViewById(R.id.autoshare_twitter);
        twitter.performClick();
        assertTrue(twitter.isSelected());
        assertEquals("no sign-in page", 1, ((ViewGroup) create.findViewById(R.id.fragment_create_video)).getChildCount());
        twitter.performClick();
        assertFalse(twitter.isSelected());
        // A third click turns sharing back on, so the save attempts a tweet.
        twitter.performClick();

        Play.click(create, R.id.save);
        Play.settle(CreateVideoService.class);
        // The server refuses the token it never issued; the stored token is then cleared, and no
        // tweet is added.
        Play.until(() -> TwitterUtil.retrieveAccessToken(datastore) == null);
        assertEquals("a token the service never issued is refused", statuses, sServer.social().posts("twitter").size());
    }

    @Test
    public void facebookSharingTurnsOnWithThePublishPermission() {
        // A stored fb_uid together with an open session holding publish_actions lets the Facebook
        // toggle show and turn on.
        TelneLioApplication.getApplication().getDatastore().put("fb_uid", "7001");
        // Facebook's login gave a session that may publish
        Session.openActiveSessionWithAccessToken(mApp, AccessToken.createFromExistingAccessToken("fb-of-vera",
                new Date(System.currentTimeMillis() + 3600000L), null, AccessTokenSource.TEST_USER,
                Arrays.asList("publish_actions")), null);
        CreateVideoActivity create = openCreate();
        Play.click(create, R.id.autoshare_fb);
        Play.settle();

        assertTrue(create.findViewById(R.id.autoshare_fb).isSelected());
        // Turning it on is saved through SettingsService as the autoshare_on_create_video extra.
        assertTrue(Play.started(SettingsService.class).get(0).getBooleanExtra("autoshare_on_create_video", false));
    }

    @Test
    public void cancellingDeletesTheCachedClips() throws Exception {
        File clip = clip("clip2.mp4");
        CreateVideoActivity create = openCreate(clip);
        // Cancel asks first; confirming yes deletes the cached clip files and finishes the screen.
        Play.click(create, R.id.btn_cancel);
        Play.tapMenuItem(R.string.yes);

        assertFalse(clip.exists());
        assertTrue(create.isFinishing());
    }
}
