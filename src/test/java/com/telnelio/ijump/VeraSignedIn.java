package com.telnelio.ijump;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * For the video tests: the API stand-in with users vera and wes, and each test starting with a
 * fresh database and poll manager and vera signed in. A subclass stores vera's row as it needs it
 * in its own, differently named @Before.
 */
public abstract class VeraSignedIn extends StandInTest {
    protected Application mApp;
    protected long mUserId;

    /** The system's media store as the music picker's answer needs it: the track's file and title. */
    public static class Media extends ContentProvider {
        static File sFile;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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
    public static void addVeraAndWes() {
        sServer.addUser("vera", "vera@example.com", "secret1");
        sServer.addUser("wes", "wes@example.com", "secret2");
    }

    @Before
    public void signInAsVera() throws Exception {
        TestData.freshProviders();
        Field poller = VideoPollManager.class.getDeclaredField("sVideoPollManager");
        poller.setAccessible(true);
        poller.set(null, null);
        mApp = RuntimeEnvironment.getApplication();
        mUserId = TestData.signIn("vera@example.com", "secret1");
    }

    /** The track "Surf song" (a small file) in the media store, which answers every content://media/ uri with it. */
    protected void songInTheMediaStore() throws Exception {
        Media.sFile = new File(mApp.getFilesDir(), "surf.mp3");
        Files.write(Media.sFile.toPath(), new byte[1024]);
        Robolectric.setupContentProvider(Media.class, "media");
    }
}
