package com.telnelio.ijump;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.Session;
import com.telnelio.ijump.model.CommentCompact;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.model.UserCompact;
import com.telnelio.ijump.model.Video;
import com.telnelio.ijump.provider.CommentProvider;
import com.telnelio.ijump.provider.DbHelper;
import com.telnelio.ijump.provider.FeedProvider;
import com.telnelio.ijump.provider.UploadClipProvider;
import com.telnelio.ijump.provider.UserProvider;
import com.telnelio.ijump.provider.VideoProvider;
import com.telnelio.ijump.service.LoginService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Test fixtures: a fresh database with the app's providers, model objects, a sign-in against the
 * API stand-in, and a column of a stored row.
 */
public class TestData {

    /** Signs in through LoginService at the API stand-in the base URL names; returns the user's id. */
    public static long signIn(String email, String password) {
        new LoginService.Builder(RuntimeEnvironment.getApplication(), null).loginUser(email, password);
        // Waits for the sign-in to finish before the id is read. A failed sign-in leaves -1.
        Play.settle(LoginService.class);
        return TelneLioApplication.getApplication().getUserId_2();
    }

    /** DbHelper and the video poll manager are process-wide singletons: drop the previous test's, then register the providers. */
    public static void freshProviders() throws Exception {
        // Reaches the private static field "instance" by name. Renaming it makes this throw
        // NoSuchFieldException.
        Field f = DbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Closes the previous helper's database before the reference is dropped.
        if (f.get(null) != null) {
            ((DbHelper) f.get(null)).close();
        }
        // Null here lets the next access build a new helper against this test's providers.
        f.set(null, null);
        f = VideoPollManager.class.getDeclaredField("sVideoPollManager");
        f.setAccessible(true);
        // Drops the poll manager too, so it does not hold state from an earlier test.
        f.set(null, null);
        for (Class<? extends ContentProvider> c : new Class[] { FeedProvider.class, VideoProvider.class,
                UserProvider.class, CommentProvider.class, UploadClipProvider.class }) {
            // Each provider is registered with its fully qualified class name as the authority.
            Robolectric.setupContentProvider(c, c.getName());
        }
        // The follow cache mirrors the follow rows, and like them outlives a test in this process.
        FollowCache.reset(new ArrayList<Long>());
        // So do the Facebook SDK's active session and its stored token, which a new session opens with.
        if (Session.getActiveSession() != null) {
            // Also clears the cached token, so a later session cannot reopen with it.
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
    }

    /** The column of the first row at uri. */
    public static String column(Uri uri, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        // Fails with the uri in the message when there is no row.
        assertTrue(uri + " is empty", c.moveToFirst());
        // Throws IllegalArgumentException if the column is missing, rather than reading index -1.
        String value = c.getString(c.getColumnIndexOrThrow(column));
        c.close();
        return value;
    }

    public static User user(long id, String username, String fullName) {
        User u = new User();
        u.id = id;
        u.username = username;
        u.fullName = fullName;
        return u;
    }

    public static Video video(long id, String hkey) {
        Video v = new Video();
        v.id = id;
        v.hkey = hkey;
        v.title = "Video " + hkey;
        // The owner id is 100 + id. For example, video 3 gets owner 103, "owner3", "Owner 3".
        v.owner = user(100 + id, "owner" + id, "Owner " + id);
        // Empty arrays, never null, for contributors, comments and likers.
        v.contributors = new UserCompact[0];
        v.latestComments = new CommentCompact[0];
        v.latestLikers = new UserCompact[0];
        return v;
    }
}
