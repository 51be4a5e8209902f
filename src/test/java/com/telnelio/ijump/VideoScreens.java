package com.telnelio.ijump;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.telnelio.ijump.fragment.CreateVideoFragment;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.provider.UserProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/**
 * For the video creation and editing tests: viewer signed in (see ViewerSignedIn) with his row
 * stored with first name Vera, and wes, who owns other videos.
 */
public abstract class VideoScreens extends ViewerSignedIn {

    /** The system's media store as the music picker's answer needs it: the track's file and title. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. It must be set before the
         * provider is registered.
         */
        static File sFile;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every uri and selection with one row: "title" gets "Surf song", every other
            // column the file's path.
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals("title") ? "Surf song" : sFile.getPath();
            }
            c.addRow(row);
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @BeforeClass
    public static void addWes() {
        // JUnit runs this after the superclasses' class setup, so the server is already running.
        sServer.addUser("wes", "wes@example.com", "secret2");
    }

    @Before
    public void storeVera() {
        // The full name is Vera, and the first name is set to match.
        User me = TestData.user(sViewer, "viewer", "Vera");
        me.firstName = "Vera";
        // Inserted before every test, since a test may change the row.
        mApp.getContentResolver().insert(UserProvider.URI_USERS, UserProvider.toContentValues(me));
    }

    /** The track "Surf song" (a small file) in the media store, which answers every content://media/ uri with it. */
    protected void songInTheMediaStore() throws Exception {
        Media.sFile = new File(mApp.getFilesDir(), "surf.mp3");
        // 1024 bytes, written before the provider is registered, so no query sees a missing file.
        Files.write(Media.sFile.toPath(), new byte[1024]);
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** A small file standing for a recorded clip, in the app's cache (as trimmed clips are). */
    protected File clip(String name) throws Exception {
        File f = new File(mApp.getCacheDir(), name);
        // 2048 bytes in the cache dir.
        Files.write(f.toPath(), new byte[2048]);
        return f;
    }

    /** The create screen as the camera opens it with its clips. */
    protected CreateVideoActivity openCreate(File... clips) {
        String[] paths = new String[clips.length];
        for (int i = 0; i < clips.length; i++) {
            paths[i] = clips[i].getPath();
        }
        // The two int arrays get one zero per clip, matching the paths' length.
        CreateVideoFragment.startActivity(Play.<Activity>start(Activity.class), paths, new int[clips.length], new int[clips.length]);
        return Play.open();
    }
}
