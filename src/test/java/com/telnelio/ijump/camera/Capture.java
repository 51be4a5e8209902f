package com.telnelio.ijump.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Fixtures for the capture screens: a media store, and the test clip (4 s, 32x32, 10 fps, a
 * keyframe each second, no audio) copied where a test needs it. The clip (clip4s.mp4 beside this class) was made with Debian's ffmpeg:
 * {@code ffmpeg -f lavfi -i testsrc=size=32x32:rate=10:duration=4 -c:v libx264 -g 10 -keyint_min 10
 * -sc_threshold 0 -bf 0 -pix_fmt yuv420p -an clip4s.mp4}.
 */
public class Capture {

    /**
     * The device's media store, holding only the video rows a test inserts through the content
     * resolver; rows come back in insertion (_ID) order, with the columns asked for.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Rows live only in this instance, so each test starts with an empty store once install()
         * runs in its setUp.
         */
        private final List<ContentValues> mRows = new ArrayList<ContentValues>();

        public static void install() {
            // Registered under the media store's authority, so resolver calls on MediaStore URIs
            // reach this provider.
            Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        }

        public static Uri addVideo(Context context, String path, long durationMs) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Video.Media.DATA, path);
            row.put(MediaStore.Video.Media.DURATION, durationMs);
            return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns follow the projection; selection, args and sortOrder are ignored, so every
            // row comes back in insertion order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : mRows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column the row doesn't hold comes back as null.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // _ID counts from 1 and matches the number appended to the returned URI, e.g. the
            // third insert gets _ID 3 and ".../3".
            row.put(MediaStore.Video.Media._ID, (long) mRows.size() + 1);
            mRows.add(row);
            return Uri.withAppendedPath(uri, String.valueOf(mRows.size()));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The app's AsyncTasks do their background work at once, on the calling thread. */
    public static void runTasksInline() {
        // Every task given to this executor runs before execute returns, so a test needs no wait
        // for the background part.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    public static File copyClip(File to) throws Exception {
        // Makes the target's folders first, e.g. DCIM in external storage, which may not exist
        // yet.
        to.getParentFile().mkdirs();
        // Looked up relative to this class, so the clip must sit in the same package folder.
        InputStream in = Capture.class.getResourceAsStream("clip4s.mp4");
        OutputStream out = new FileOutputStream(to);
        byte[] buf = new byte[8192];
        // Copies 8 KB at a time until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return to;
    }
}
