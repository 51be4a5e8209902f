/*
 * Stores comments for videos in one SQLite table, one row per comment, keyed by the comment id and
 * tagged with the video's hkey. Callers build a videos/<hkey> Uri with buildVideoCommentsUri, turn
 * model objects into rows with toContentValues, and pass both to insert or bulkInsert. Query and
 * delete add an hkey filter taken from that Uri. Insert, bulkInsert, update, delete and query each
 * map the Uri to the table through getTableName first, which throws for any other path, and all of
 * them work on the shared DbHelper obtained in onCreate.
 */
package com.telnelio.ijump.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.telnelio.ijump.model.Comment;

public class CommentProvider extends ContentProvider {

    //========================================================================================
    // CONSTANTS
    //========================================================================================

    public static final String TABLE_VIDEO_COMMENTS = "video_comments";

    /**
     * position is the autoincrement rowid and records insertion order, while _id holds the
     * comment's own id under a UNIQUE constraint. Storing a comment whose id is already present
     * therefore replaces that row through the CONFLICT_REPLACE used by insert and bulkInsert.
     */
    public static final String SQL_CREATE_VIDEO_COMMENTS = "CREATE TABLE IF NOT EXISTS "+TABLE_VIDEO_COMMENTS+" ( "
        +Column.POSITION+" INTEGER PRIMARY KEY AUTOINCREMENT, "
        +Column._ID+" INTEGER UNIQUE, "
        +Column.HKEY+" TEXT, "
        +Column.MESSAGE+" TEXT, "
        +Column.CREATED_TS+" INTEGER, "
        +Column.USER_ID+" INTEGER, "
        +Column.USER_USERNAME+" TEXT, "
        +Column.USER_FIRST_NAME+" TEXT, "
        +Column.USER_LAST_NAME+" TEXT, "
        +Column.USER_FULL_NAME+" TEXT, "
        +Column.USER_FB_UID+" REAL, "
        +Column.USER_GENDER+" TEXT, "
        +Column.USER_PROFILE_PIC_SMALL+" TEXT, "
        +Column.USER_PROFILE_PIC_MEDIUM+" TEXT, "
        +Column.USER_TOTAL_FOLLOWERS+" INTEGER "
        +");";

    /**
     * The authority is this class's fully qualified name, so the provider's manifest entry must
     * declare the same string for resolver calls to reach it.
     */
    private static final Uri URI_BASE = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(CommentProvider.class.getName()).build();
    private static final int CODE_VIDEO_COMMENTS = 1;

    public static Uri buildVideoCommentsUri(String hkey) {
        return Uri.withAppendedPath(URI_BASE, "videos/"+hkey);
    }

    public static Uri buildVideoCommentLikesUri(long id) {
        return Uri.withAppendedPath(URI_BASE, "comments/"+id);
    }

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // videos/<one segment> is the only registered pattern, so getTableName throws
        // UnsupportedOperationException for every other path.
        sUriMatcher.addURI(URI_BASE.getAuthority(), "videos/*", CODE_VIDEO_COMMENTS);
    }

    //========================================================================================
    // StaticAPI
    //========================================================================================

    public static final class Column {
        /**
         * These names are shared by SQL_CREATE_VIDEO_COMMENTS and both toContentValues methods, so
         * a rename must stay consistent across all three.
         */
        public static final String POSITION = "position";
        public static final String _ID = "_id";
        public static final String HKEY = "hkey";
        public static final String MESSAGE = "message";
        public static final String CREATED_TS = "created_ts";
        public static final String USER_ID = "user_id";
        public static final String USER_USERNAME = "user_username";
        public static final String USER_FIRST_NAME = "user_first_name";
        public static final String USER_LAST_NAME = "user_last_name";
        public static final String USER_FULL_NAME = "user_full_name";
        public static final String USER_FB_UID = "user_fb_uid";
        public static final String USER_GENDER = "user_gender";
        public static final String USER_PROFILE_PIC_SMALL = "user_profile_pic_small";
        public static final String USER_PROFILE_PIC_MEDIUM = "user_profile_pic_medium";
        public static final String USER_TOTAL_FOLLOWERS = "user_total_followers";
    }

    /**
     * comment.user is dereferenced, so a comment with a null user throws NullPointerException;
     * a null small or medium picture is stored as null.
     */
    public static final ContentValues toContentValues(String hkey, Comment comment, String base) {
        // Profile picture paths that start with "/" are joined to base through mayAddBaseUrl. The
        // hkey is stored on each row so that query and delete can limit themselves to one video.
        ContentValues cv = new ContentValues();
        cv.put(Column._ID, comment.id);
        cv.put(Column.HKEY, hkey);
        cv.put(Column.MESSAGE, comment.message);
        cv.put(Column.CREATED_TS, comment.createdTs);
        cv.put(Column.USER_ID, comment.user.id);
        cv.put(Column.USER_USERNAME, comment.user.username);
        cv.put(Column.USER_FIRST_NAME, comment.user.firstName);
        cv.put(Column.USER_LAST_NAME, comment.user.lastName);
        cv.put(Column.USER_FULL_NAME, comment.user.fullName);
        cv.put(Column.USER_FB_UID, comment.user.fbUid);
        cv.put(Column.USER_GENDER, comment.user.gender);
        cv.put(Column.USER_PROFILE_PIC_SMALL, mayAddBaseUrl(base, comment.user.profilePicSmall));
        cv.put(Column.USER_PROFILE_PIC_MEDIUM, mayAddBaseUrl(base, comment.user.profilePicMedium));
        cv.put(Column.USER_TOTAL_FOLLOWERS, comment.user.totalFollowers);
        return cv;
    }

    /**
     * Copies every column of the cursor's current row except position, reading each by its
     * declared type: getLong for _id, created_ts and user_id, getInt for the follower count,
     * getDouble for user_fb_uid, and getString for the rest. Because position is left out,
     * reinserting the values lets SQLite assign a fresh autoincrement position. The cursor must
     * already sit on a valid row.
     */
    public static final ContentValues toContentValues(Cursor cursor) {
        ContentValues cv = new ContentValues();
        int _LNG = cursor.getColumnCount();
        for (int i = 0; i < _LNG; i++) {
            String column = cursor.getColumnName(i);
            if (Column._ID.equals(column)) {
                cv.put(column, cursor.getLong(i));
            } else if (Column.CREATED_TS.equals(column)) {
                cv.put(column, cursor.getLong(i));
            } else if (Column.USER_ID.equals(column)) {
                cv.put(column, cursor.getLong(i));
            } else if (Column.USER_TOTAL_FOLLOWERS.equals(column)) {
                cv.put(column, cursor.getInt(i));
            } else if (Column.USER_FB_UID.equals(column)) {
                cv.put(column, cursor.getDouble(i));
            } else if (Column.POSITION.equals(column)) {
                // don't add POSITION
            } else {
                cv.put(column, cursor.getString(i));
            }
        }
        return cv;
    }

    private static final String mayAddBaseUrl(String base, String s) {
        return s != null && s.startsWith("/") ? base+s : s;
    }

    //========================================================================================
    // FIELDS
    //========================================================================================

    private DbHelper mDbHelper;

    //========================================================================================
    // OVERRIDES
    //========================================================================================

    @Override
    public boolean onCreate() {
        // The DbHelper is process-wide, and SQLiteOpenHelper opens the database file only on the
        // first getReadableDatabase or getWritableDatabase call.
        mDbHelper = DbHelper.getHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // getTableName runs before the match, so an unsupported Uri throws before any selection
        // work. Past that point the switch always takes the CODE_VIDEO_COMMENTS branch.
        String table = getTableName(uri);
        switch (sUriMatcher.match(uri)) {
            case CODE_VIDEO_COMMENTS:
                String hkey = parseVideoHkeyFromUri(uri);
                if (TextUtils.isEmpty(selection)) {
                    selection = CommentProvider.Column.HKEY+" = ?";
                    selectionArgs = new String[]{hkey};
                } else {
                    // The caller's clause is wrapped in parentheses so that an OR inside it cannot
                    // widen the hkey filter. Example: selection "created_ts > ?" with args ["100"]
                    // and hkey "ab" becomes "(created_ts > ?) AND hkey = ?" with args ["100",
                    // "ab"]. The hkey goes last so it binds to the last placeholder.
                    selection = '('+selection+')'
                            +" AND "+CommentProvider.Column.HKEY+" = ?";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        String[] sels = new String[selectionArgs.length+1];
                        System.arraycopy(selectionArgs, 0, sels, 0, selectionArgs.length);
                        sels[selectionArgs.length] = hkey;
                        selectionArgs = sels;
                    } else {
                        selectionArgs = new String[]{hkey};
                    }
                }
                break;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // setTransactionSuccessful is reached only when the delete returns normally, so an
        // exception rolls the transaction back in endTransaction.
        db.beginTransaction();
        int ret;
        try {
            ret = db.delete(table, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android/dir";
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        String table = getTableName(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        long id;
        try {
            // Because _id is UNIQUE, an existing row with the same comment id is removed and the
            // new row gets a new position. The returned id is the rowid, which is position here,
            // or -1 if the insert failed, and it is appended to the caller's Uri. No hkey is taken
            // from the Uri here, so the values must carry their own.
            id = db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Uri ret = Uri.withAppendedPath(uri, id+"");
        return ret;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] cvs) {
        String table = getTableName(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : cvs) {
                // All rows go in one transaction, so an exception leaves none of them stored. The
                // return value is the array length, since the result of each insert is ignored.
                db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return cvs.length;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTableName(uri);
        switch (sUriMatcher.match(uri)) {
            case CODE_VIDEO_COMMENTS:
                String hkey = parseVideoHkeyFromUri(uri);
                if (TextUtils.isEmpty(selection)) {
                    selection = CommentProvider.Column.HKEY+" = ?";
                    selectionArgs = new String[]{hkey};
                } else {
                    // Applies the same hkey scoping as delete. With a null sortOrder the order is
                    // whatever SQLite returns, and the caller owns and must close the cursor.
                    selection = '('+selection+')'
                        +" AND "+CommentProvider.Column.HKEY+" = ?";
                    if (selectionArgs != null && selectionArgs.length > 0) {
                        String[] sels = new String[selectionArgs.length+1];
                        System.arraycopy(selectionArgs, 0, sels, 0, selectionArgs.length);
                        sels[selectionArgs.length] = hkey;
                        selectionArgs = sels;
                    } else {
                        selectionArgs = new String[]{hkey};
                    }
                }
                break;
        }
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor ret = db.query(table,
            projection, selection,
            selectionArgs,
            null, null,
            sortOrder
        );
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTableName(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        int ret;
        try {
            // Unlike query and delete, no hkey filter is added here, so the selection runs against
            // the whole table.
            ret = db.update(table, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    //========================================================================================
    // HELPERS
    //========================================================================================

    protected String parseVideoHkeyFromUri(Uri uri) {
        // Returns the last path segment, the hkey, for a matched videos/<hkey> Uri, and null for
        // any other Uri.
        switch (sUriMatcher.match(uri)) {
            case CODE_VIDEO_COMMENTS:
                return uri.getLastPathSegment();
        }
        return null;
    }

    protected String getTableName(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CODE_VIDEO_COMMENTS:
                return TABLE_VIDEO_COMMENTS;
        }
        throw new UnsupportedOperationException("Uri "+uri+" is not supported.");
    }
}
