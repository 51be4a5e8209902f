/*
 * Stores pending clip-upload records in a single SQLite table and exposes them through Android's
 * ContentProvider interface. Callers build rows with toContentValues and address them with
 * URI_UPLOADS or buildUri. Insert, bulk insert, update and delete each run inside one database
 * transaction, so a thrown exception rolls the whole call back. Query reads the same table and,
 * when no sort order is given, falls back to timestamp order.
 */
package com.telnelio.ijump.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.google.api.client.util.Strings;

public class UploadClipProvider extends ContentProvider {

    private static final Uri URI_BASE = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(UploadClipProvider.class.getName()).build();

    public static final Uri URI_UPLOADS = Uri.withAppendedPath(URI_BASE, "uploads");

    /**
     * The position appended here is the segment that delete reads back as paths[2] to target one
     * row.
     */
    public static Uri buildUri(int position) {
        return Uri.withAppendedPath(URI_UPLOADS, "" + position);
    }

    public static final class Column {
        public static final String POSITION = "position"; // increment
        public static final String HKEY = "hkey";
        public static final String SCENE_ID = "scene_id";
        public static final String CLIP = "clip";
        public static final String TIMESTAMP = "timestamp";
        public static final String CLIP_SOURCE = "clip_source";
        public static final String ACTION_SOURCE = "action_source";
        public static final String S3_PATH = "s3_path";
        public static final String S3_BUCKET = "s3_bucket";
        public static final String CLIP_ORIENTATION = "clip_orientation";
        public static final String DURATION = "duration";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
    }

    public static final String TABLE_CLIP_UPLOADS = "clip_uploads";

    /**
     * The constants are written with the class name because they are declared further down; being
     * compile-time constants, they are inlined, so CLIP_SOURCE defaults to 0 and ACTION_SOURCE to
     * 9 when a row omits them.
     */
    public static final String SQL_CREATE_CLIP_UPLOADS
            = "CREATE TABLE IF NOT EXISTS " + TABLE_CLIP_UPLOADS + " ( "
            + Column.POSITION + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + Column.HKEY + " TEXT, "
            + Column.SCENE_ID + " INTEGER DEFAULT -1, "
            + Column.CLIP + " TEXT, "
            + Column.TIMESTAMP + " TEXT, "
            + Column.CLIP_SOURCE + " INTEGER DEFAULT " + UploadClipProvider.CLIP_SOURCE_DEFAULT + ", "
            + Column.ACTION_SOURCE + " INTEGER DEFAULT " + UploadClipProvider.ACTION_SOURCE_NEW_VIDEO + ", "
            + Column.CLIP_ORIENTATION + " INTEGER DEFAULT -1, "
            + Column.S3_PATH + " TEXT, "
            + Column.S3_BUCKET + " TEXT, "
            + Column.DURATION + " FLOAT, "
            + Column.WIDTH + " INTEGER, "
            + Column.HEIGHT + " INTEGER"
            + ");";

    /**
     * Fills every column except POSITION, so SQLite assigns the autoincrement key and an insert
     * never replaces an existing row through these values.
     */
    public static final ContentValues toContentValues(
            String hkey, long sceneId, String clip, String timestamp,
            int clipSource, int clipAction, int clipOrientation,
            String s3Path, String s3Bucket,
            float duration, int width, int height)
    {
        ContentValues values = new ContentValues();
        values.put(Column.HKEY, hkey);
        values.put(Column.SCENE_ID, sceneId);
        values.put(Column.CLIP, clip);
        values.put(Column.TIMESTAMP, timestamp);
        values.put(Column.CLIP_SOURCE, clipSource);
        values.put(Column.ACTION_SOURCE, clipAction);
        values.put(Column.CLIP_ORIENTATION, clipOrientation);
        values.put(Column.S3_PATH, s3Path);
        values.put(Column.S3_BUCKET, s3Bucket);
        values.put(Column.DURATION, duration);
        values.put(Column.WIDTH, width);
        values.put(Column.HEIGHT, height);

        return values;
    }

    /**
     * These indexes follow the column order of the CREATE statement, so they match a cursor from
     * query only when the projection is null and all columns come back in table order.
     */
    public static final int INDEX_POSITION = 0;
    public static final int INDEX_HKEY = 1;
    public static final int INDEX_SCENE_ID = 2;
    public static final int INDEX_CLIP = 3;
    public static final int INDEX_TS = 4;
    public static final int INDEX_CLIP_SOURCE = 5;
    public static final int INDEX_ACTION_SOURCE = 6;
    public static final int INDEX_CLIP_ORIENTATION = 7;
    public static final int INDEX_S3_PATH = 8;
    public static final int INDEX_S3_BUCKET = 9;
    public static final int INDEX_DURATION = 10;
    public static final int INDEX_WIDTH = 11;
    public static final int INDEX_HEIGHT = 12;


    public static final int CLIP_SOURCE_DEFAULT = 0;
    public static final int CLIP_SOURCE_CAMERA = 4;
    public static final int CLIP_SOURCE_PICKED_FROM_GALLERY = 5;
    public static final int CLIP_SOURCE_PICKED_AND_TRIMMED = 6;

    public static final int ACTION_SOURCE_ADD_CLIP = 8; // add clip to existing scene
    public static final int ACTION_SOURCE_NEW_VIDEO = 9; // add new (video) scene


    private DbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is kept here; each provider call asks it for a database when it runs.
        mDbHelper = DbHelper.getHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A path of /uploads/5 splits into "", "uploads" and "5", which is why the position sits
        // at index 2.
        String paths[] = uri.getPath().split("/");

        // a trailing position segment selects a single row
        if (TextUtils.isEmpty(selection) && paths.length >= 3 && !TextUtils.isEmpty(paths[2])) {
            selection = Column.POSITION + " = ?";
            selectionArgs = new String[] { paths[2] };
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Marking success before endTransaction commits the delete; if db.delete throws, the
        // finally block ends the transaction without success and it rolls back.
        db.beginTransaction();
        try {
            int rc = 0;
            rc = db.delete(TABLE_CLIP_UPLOADS, selection, selectionArgs);
            db.setTransactionSuccessful();
            return rc;
        } finally {
            db.endTransaction();
        }
    }


    @Override
    public String getType(Uri uri) {
        // Every URI, including a single-row one, reports this same type.
        return "vnd.android/dir";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The only unique constraint is the POSITION key, so REPLACE matters only when the
            // values carry a position that already exists. The returned id is -1 if the insert
            // fails, and that -1 is then appended to the URI.
            long id = db.insertWithOnConflict(TABLE_CLIP_UPLOADS, null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
            return Uri.withAppendedPath(uri, id + "");
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // All rows share one transaction, so an exception on any row rolls back the rows
            // written before it.
            for (ContentValues v : values){
                db.insertWithOnConflict(TABLE_CLIP_UPLOADS, null, v,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // This is the number of value sets passed in, not a count of rows that SQLite reports as
        // inserted.
        return values.length;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // TIMESTAMP is a TEXT column, so this default sort is lexical string order.
        if (Strings.isNullOrEmpty(sortOrder)) {
            sortOrder = Column.TIMESTAMP;
        }

        // Rows are chosen only by selection and selectionArgs; a position segment in the URI does
        // not narrow the result here.
        Cursor c = db.query(TABLE_CLIP_UPLOADS, projection, selection, selectionArgs,
                null, null, sortOrder);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int rc = 0;
            // As in query, only selection and selectionArgs pick the rows; a null selection
            // updates every row in the table.
            rc = db.update(TABLE_CLIP_UPLOADS, values, selection, selectionArgs);
            db.setTransactionSuccessful();
            return rc;
        } finally {
            db.endTransaction();
        }
    }


    private static final String mayAddBaseUrl(String baseUrl, String url) {
        return (url.startsWith("/") ? baseUrl + url : url);
    }


}
