package com.telnelio.ijump.service;

import static com.telnelio.ijump.TestData.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.telnelio.ijump.Play;
import com.telnelio.ijump.TestData;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.VideoScreens;
import com.telnelio.ijump.VideoPollManager;
import com.telnelio.ijump.camera.VideoGridFragment;
import com.telnelio.ijump.model.SceneClip;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.model.response.VideoEditResponse;
import com.telnelio.ijump.provider.FeedProvider;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.provider.VideoProvider;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * Video creation with its clip upload and the poll that follows, music upload, view counting, and
 * EditVideoService (get, edit, clip edit, delete), started as their screens start them, against
 * the API stand-in and its S3 endpoint.
 */
public class VideoServicesTest extends VideoScreens {
    private final TestData.Results mResults = new TestData.Results();

    @Before
    public void storeVera() {
        User me = TestData.user(sViewer, "vera", "vera");
        me.totalVideosOwned = 1;
        mApp.getContentResolver().insert(UserProvider.URI_USERS, UserProvider.toContentValues(me));
    }

    @Test
    public void createdVideoUploadsItsClipAndThePollFindsItCurrent() throws Exception {
        File clip = new File(mApp.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[4096]);
        new CreateVideoService.Builder(mApp, "Beach run").description("").themeId(0).musicMode(2).musicLevel(5)
                .musicId(0).viewabilityType(0).permissionType(0).clipPaths(new String[] { clip.getPath() })
                .clipSources(new int[] { 1 }).clipOrientations(new int[] { 0 }).requireApproval(false)
                .resultReceiver(mResults).startService();
        Play.settle(CreateVideoService.class, UploadClipService.class);

        assertEquals(Arrays.asList(200, 200), mResults.codes);
        String hkey = mResults.data.get(0).getString("hkey");
        assertNotNull(mResults.data.get(0).getString("invite url"));
        assertEquals(hkey, mResults.last().getString("hkey"));
        assertFalse(UploadClipService.hasPendingUploads(mApp));
        assertEquals("2", column(UserProvider.buildUserUri(sViewer), UserProvider.Column.TOTAL_VIDEOS_OWNED));
        assertEquals(hkey, column(FeedProvider.URI_FEEDS_FEED, "hkey"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoPollManager.POLL_INTERVAL_MS));
        Play.settle(VideoPollService.class);
        assertNull(VideoPollManager.getInstance().get(hkey));
        assertEquals("0", column(VideoProvider.buildVideoUri(hkey), VideoProvider.Column.IS_OUTDATED));
        assertEquals("1", column(VideoProvider.buildVideoUri(hkey), VideoProvider.Column.TOTAL_CLIPS));
    }

    @Test
    public void uploadedMusicIsTakenByANewVideo() throws Exception {
        songInTheMediaStore();
        UploadMusicService.startService(mApp, Uri.parse("content://media/external/audio/media/7"), mResults);
        Play.settle(UploadMusicService.class);

        assertEquals(200, mResults.lastCode());
        String url = mResults.last().getString("music_url");
        assertTrue(url, url.endsWith(".mp3"));
        assertEquals("Surf song", mResults.last().getString("music_title"));

        new CreateVideoService.Builder(mApp, "Surfing").musicUrl(url).musicTitle("Surf song")
                .musicBucket(mResults.last().getString("music_bucket")).resultReceiver(mResults).startService();
        Play.settle(CreateVideoService.class);
        assertEquals(200, mResults.lastCode());
    }

    @Test
    public void viewedVideoRisesInThePopularFeed() {
        String viewed = sServer.addVideo("wes", "Quiet one");
        sServer.addVideo("wes", "Newer one");
        ViewCounterService.startService(mApp, viewed);
        Play.settle(ViewCounterService.class);

        mApp.startService(new Intent(mApp, FeedService.class).setData(FeedService.URI_POPULAR));
        Play.settle(FeedService.class);
        assertEquals(viewed, column(FeedProvider.URI_FEEDS_POPULAR, "hkey"));
    }

    @Test
    public void getHandsTheEditorTheVideoWithItsScene() {
        String hkey = sServer.addVideo("viewer", "To edit");
        new EditVideoService.Builder(mApp, hkey).resultReceiver(mResults).startGet();
        Play.settle(EditVideoService.class);

        assertEquals(200, mResults.lastCode());
        VideoEditResponse edit = (VideoEditResponse) mResults.last().getSerializable("video");
        assertNull(edit.error);
        assertEquals("To edit", edit.data.video.title);
        assertEquals(1, edit.data.video.defaultScene.clips.size());
    }

    @Test
    public void editedVideoIsCachedAsTheServerReturnsIt() {
        String hkey = sServer.addVideo("viewer", "Draft");
        new EditVideoService.Builder(mApp, hkey).title("Final cut").description("").status(1).themeId(3)
                .musicId(0).musicMode(2).musicLevel(5).viewabilityType(0).permissionType(0)
                .requireApproval(false).resultReceiver(mResults).startEdit();
        Play.settle(EditVideoService.class);

        assertEquals(200, mResults.lastCode());
        assertEquals(hkey, mResults.last().getString("hkey"));
        assertEquals("Final cut", column(VideoProvider.buildVideoUri(hkey), VideoProvider.Column.TITLE));
        assertEquals("1", column(VideoProvider.buildVideoUri(hkey), VideoProvider.Column.STATUS));
    }

    @Test
    public void clipEditTrimsTheSceneClip() {
        String hkey = sServer.addVideo("viewer", "Long take");
        new EditVideoService.Builder(mApp, hkey).resultReceiver(mResults).startGet();
        Play.settle(EditVideoService.class);
        VideoEditResponse edit = (VideoEditResponse) mResults.last().getSerializable("video");
        SceneClip sceneClip = edit.data.video.defaultScene.clips.get(0);

        VideoGridFragment.VideoClip trimmed = new VideoGridFragment.VideoClip();
        trimmed.mId = (int) sceneClip.id;
        trimmed.clipId = sceneClip.clipId;
        trimmed.classType = sceneClip.classType;
        trimmed.end = 2.0;
        new EditVideoService.Builder(mApp, hkey).scene(edit.data.video.defaultScene.id)
                .used_clips(Util.gson.toJson(Collections.singletonList(trimmed))).unused_clips("[]")
                .deleted_clips("[]").startEdit();
        Play.settle(EditVideoService.class);

        assertEquals(2.0, Double.parseDouble(column(VideoProvider.buildVideoUri(hkey), VideoProvider.Column.DURATION)), 1e-9);
    }

    @Test
    public void deletedVideoLeavesTheCache() {
        String hkey = sServer.addVideo("viewer", "Mistake");
        mApp.getContentResolver().insert(VideoProvider.URI_VIDEOS,
                VideoProvider.toContentValues(mApp, TestData.video(77, hkey)));
        new EditVideoService.Builder(mApp, hkey).resultReceiver(mResults).startDelete();
        Play.settle(EditVideoService.class);

        assertEquals(200, mResults.lastCode());
        Cursor c = mApp.getContentResolver().query(VideoProvider.buildVideoUri(hkey), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals("0", column(UserProvider.buildUserUri(sViewer), UserProvider.Column.TOTAL_VIDEOS_OWNED));
    }
}
