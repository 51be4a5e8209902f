/*
 * Exposes a local SQLite store of users and of follow relations as a ContentProvider, and also
 * offers static helpers that open the same database directly through DbHelper. A static UriMatcher
 * maps each incoming URI to a code, and query, delete and update switch on that code to build
 * their SQL. Insert picks its table from the supplied values, not the URI. Each write runs inside
 * its own transaction, so an exception (such as an unsupported URI) rolls the change back. The
 * helper methods build URIs and ContentValues that fit these paths, and the INDEX_ constants give
 * column positions in the user table.
 */
package com.telnelio.ijump.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.telnelio.ijump.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserProvider extends ContentProvider {

    public static final String TABLE_USER = "user";
    public static final String TABLE_FOLLOW = "follow";

    /**
     * The authority is the class's fully qualified name, so ContentResolver routes these URIs here
     * only if the provider is registered under that same authority.
     */
    private static final Uri URI_BASE = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(UserProvider.class.getName())
                .build();

    /**
     * The bare collection URIs match no pattern on their own; callers append an id or name through
     * the build methods below.
     */
    public static final Uri URI_USERS = Uri.withAppendedPath(URI_BASE, "users");
    public static final Uri URI_USERNAME = Uri.withAppendedPath(URI_BASE, "username");
    public static final Uri URI_FOLLOWS = Uri.withAppendedPath(URI_BASE, "follows");
    public static final Uri URI_FOLLOWERS = Uri.withAppendedPath(URI_BASE, "followers");
    public static final Uri URI_FB_FRIENDS = Uri.withAppendedPath(URI_BASE, "fb_friends");
    public static final Uri URI_CATEGORIES = Uri.withAppendedPath(URI_BASE, "categories");

    /**
     * Column names shared by both tables; _ID and the user fields belong to the user table, while
     * USER_ID and FOLLOW_ID belong only to the follow table.
     */
    public static final class Column {

        public static final String _ID = "_id";
        public static final String USERNAME = "username";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String FULL_NAME = "full_name";
        public static final String FB_UID = "fb_uid";
        public static final String GENDER = "gender";
        public static final String PROFILE_PIC_SMALL = "profile_pic_small";
        public static final String PROFILE_PIC_MEDIUM = "profile_pic_medium";
        public static final String TOTAL_FOLLOWERS = "total_followers";
        public static final String TOTAL_FOLLOWEDS = "total_followeds";
        public static final String TOTAL_VIDEOS_OWNED = "total_videos_owned";
        public static final String TOTAL_VIDEOS_PARTICIPATED = "total_videos_participated";
        public static final String TOTAL_LIKES = "total_likes";
        public static final String TAGLINE = "tagline";
        public static final String WEBSITE = "website";
        public static final String EMAIL = "email";
        public static final String TOTAL_UNREAD_ACTORS = "total_unread_actors";
        public static final String USER_ID = "user_id";
        public static final String FOLLOW_ID = "follow_id";
        public static final String TOP_PIC_ENABLED = "top_pic_enabled";
        public static final String TOTAL_CONTRIBUTED = "total_contributed";
        public static final String TOTAL_REJUMPS = "total_rejumps";
        public static final String CATEGORY_NAME = "category_name";
        public static final String CATEGORY_IMAGE_URL = "category_image_url";
    }

    /**
     * Positions follow the column order of SQL_CREATE_USER, so they fit cursors that return user
     * columns in table order, such as the user.* query in getUsersFollowedBy.
     */
    public static final int INDEX__ID = 0;
    public static final int INDEX_USERNAME = 1;
    public static final int INDEX_FIRST_NAME = 2;
    public static final int INDEX_LAST_NAME = 3;
    public static final int INDEX_FULL_NAME = 4;
    public static final int INDEX_FB_UID = 5;
    public static final int INDEX_GENDER = 6;
    public static final int INDEX_PROFILE_PIC_SMALL = 7;
    public static final int INDEX_PROFILE_PIC_MEDIUM = 8;
    public static final int INDEX_TOTAL_FOLLOWERS = 9;
    public static final int INDEX_TOTAL_FOLLOWEDS = 10;
    public static final int INDEX_TOTAL_VIDEOS_OWNED = 11;
    public static final int INDEX_TOTAL_VIDEOS_PARTICIPATED = 12;
    public static final int INDEX_TOTAL_LIKES = 13;
    public static final int INDEX_TAGLINE = 14;
    public static final int INDEX_WEBSITE = 15;
    public static final int INDEX_EMAIL = 16;
    public static final int INDEX_TOTAL_UNREAD_ACTORS = 17;
    public static final int INDEX_TOP_PICK_ENABLED = 18;
    public static final int INDEX_TOTAL_CONTRIBUTORS = 19;
    public static final int INDEX_TOTAL_REJUMPS = 20;
    public static final int INDEX_CATEGORY_NAME = 21;
    public static final int INDEX_CATEGORY_IMAGE_URL = 22;

    /**
     * Only the distinctness of these codes matters; each is returned by sUriMatcher.match and
     * selects a branch in query, delete or update.
     */
    private static final int CODE_USER_ID = 2;
    private static final int CODE_USERNAME = 9;
    private static final int CODE_FOLLOWS_ID = 4;
    private static final int CODE_FOLLOWERS_ID = 6;
    private static final int CODE_FOLLOWS_USER_ID = 7;
    private static final int CODE_FB_FRIENDS = 8;
    private static final int CODE_CATEGORIES = 10;

    private static final UriMatcher sUriMatcher;

    static {
        // NO_MATCH makes unknown URIs return -1, which falls to the default branches that throw
        // UnsupportedOperationException.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The # wildcard accepts only digits, so users/42 matches but users/abc does not.
        sUriMatcher.addURI(URI_USERS.getAuthority(), URI_USERS.getLastPathSegment() + "/#", CODE_USER_ID);
        // The * wildcard accepts any single segment, so a username must not contain a slash to
        // reach this code.
        sUriMatcher.addURI(URI_USERNAME.getAuthority(), URI_USERNAME.getLastPathSegment() + "/*", CODE_USERNAME);
        sUriMatcher.addURI(URI_FOLLOWS.getAuthority(), URI_FOLLOWS.getLastPathSegment() + "/#", CODE_FOLLOWS_ID);
        sUriMatcher.addURI(URI_FOLLOWERS.getAuthority(), URI_FOLLOWERS.getLastPathSegment() + "/#", CODE_FOLLOWERS_ID);
        // follows/5 and follows/5/7 are told apart by segment count; the two-id form addresses one
        // follower/followed pair.
        sUriMatcher.addURI(URI_FOLLOWS.getAuthority(), URI_FOLLOWS.getLastPathSegment() + "/#/#", CODE_FOLLOWS_USER_ID);
        // URI_FOLLOWS and URI_FB_FRIENDS share URI_BASE's authority, so the pattern registers
        // under the same authority either way.
        sUriMatcher.addURI(URI_FOLLOWS.getAuthority(), URI_FB_FRIENDS.getLastPathSegment(), CODE_FB_FRIENDS);
        sUriMatcher.addURI(URI_CATEGORIES.getAuthority(), URI_CATEGORIES.getLastPathSegment(), CODE_CATEGORIES);
    }

    /**
     * _id is declared INTEGER PRIMARY KEY, so it is SQLite's rowid and is the value
     * insertWithOnConflict returns for user rows; IF NOT EXISTS lets this statement run on every
     * open without error.
     */
    public static final String SQL_CREATE_USER = "CREATE TABLE IF NOT EXISTS " + TABLE_USER + "(" +
            Column._ID + " INTEGER PRIMARY KEY, " +
            Column.USERNAME + " TEXT NOT NULL, " +
            Column.FIRST_NAME + " TEXT, " +
            Column.LAST_NAME + " TEXT, " +
            Column.FULL_NAME + " TEXT, " +
            Column.FB_UID + " REAL, " +
            Column.GENDER + " TEXT, " +
            Column.PROFILE_PIC_SMALL + " TEXT, " +
            Column.PROFILE_PIC_MEDIUM + " TEXT, " +
            Column.TOTAL_FOLLOWERS + " INTEGER, " +
            Column.TOTAL_FOLLOWEDS + " INTEGER, " +
            Column.TOTAL_VIDEOS_OWNED + " INTEGER, " +
            Column.TOTAL_VIDEOS_PARTICIPATED + " INTEGER, " +
            Column.TOTAL_LIKES + " INTEGER, " +
            Column.TAGLINE + " TEXT, " +
            Column.WEBSITE + " TEXT, " +
            Column.EMAIL + " TEXT, " +
            Column.TOTAL_UNREAD_ACTORS + " INTEGER, " +
            Column.TOP_PIC_ENABLED + " INTEGER, " +
            Column.TOTAL_CONTRIBUTED + " INTEGER, " +
            Column.TOTAL_REJUMPS + " INTEGER, " +
            Column.CATEGORY_NAME + " TEXT, " +
            Column.CATEGORY_IMAGE_URL + " TEXT" +
            ");";

    /**
     * The composite primary key allows each (user_id, follow_id) pair once, which lets inserts
     * with CONFLICT_IGNORE skip a repeated follow without error.
     */
    public static final String SQL_CREATE_FOLLOW = "CREATE TABLE IF NOT EXISTS "+ TABLE_FOLLOW + "(" +
            Column.USER_ID + " INTEGER NOT NULL, " +
            Column.FOLLOW_ID + " INTEGER NOT NULL,  PRIMARY KEY (" + Column.USER_ID + ", " + Column.FOLLOW_ID +  ")" +
            ");";

    /**
     * Lists every user column plus the follow table's user_id and follow_id, so it fits the joined
     * follows/followers queries; inside query the parameter of the same name hides this field.
     */
    public static final String[] projection = {
            Column._ID,
            Column.USERNAME,
            Column.FIRST_NAME,
            Column.LAST_NAME,
            Column.FULL_NAME,
            Column.FB_UID,
            Column.GENDER,
            Column.PROFILE_PIC_SMALL,
            Column.PROFILE_PIC_MEDIUM,
            Column.TOTAL_FOLLOWERS,
            Column.TOTAL_FOLLOWEDS,
            Column.TOTAL_VIDEOS_OWNED,
            Column.TOTAL_VIDEOS_PARTICIPATED,
            Column.TOTAL_LIKES,
            Column.TAGLINE,
            Column.WEBSITE,
            Column.EMAIL,
            Column.TOTAL_UNREAD_ACTORS,
            Column.USER_ID,
            Column.FOLLOW_ID,
            Column.TOP_PIC_ENABLED,
            Column.TOTAL_CONTRIBUTED,
            Column.TOTAL_REJUMPS,
            Column.CATEGORY_NAME,
            Column.CATEGORY_IMAGE_URL
    };

    /**
     * Set in onCreate and used by every provider operation; the static helpers fetch their own
     * DbHelper through the same getHelper call.
     */
    private DbHelper mDbHelper;

    public static Uri buildUserUri(long id) {
        return Uri.withAppendedPath(URI_USERS, "" + id);
    }

    public static Uri buildUsernameUri(String username) {
        // withAppendedPath adds the text as an already encoded path, so the username is used as
        // given and must form one valid segment.
        return Uri.withAppendedPath(URI_USERNAME, username);
    }

    public static Uri buildFollowsUri(long userID) {
        return Uri.withAppendedPath(URI_FOLLOWS, "" + userID);
    }

    public static Uri buildFollowersUri(long userID) {
        return Uri.withAppendedPath(URI_FOLLOWERS, "" + userID);
    }

    public static Uri buildFollowsUri(long userID, long followsID) {
        // The "/" survives because the text is added as an encoded path, so (5, 7) gives
        // follows/5/7 and matches CODE_FOLLOWS_USER_ID with user_id 5 and follow_id 7.
        return Uri.withAppendedPath(URI_FOLLOWS, "" + userID + "/" + followsID);
    }

    public static Uri buildFbFriendsUri(long userID) {
        return Uri.withAppendedPath(URI_FB_FRIENDS, "");
    }

    @Override
    public boolean onCreate() {
        // Returning true tells the system the provider loaded; the database itself is opened
        // lazily by the later get*Database calls.
        mDbHelper = DbHelper.getHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, matched or not, reports the same MIME type.
        return "vnd.android/dir";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int rowsUpdated;

        // setTransactionSuccessful is reached only when deleteInTransaction returns normally, so
        // an unsupported URI or SQL error leaves the transaction unmarked and endTransaction rolls
        // it back.
        db.beginTransaction();
        try {
            rowsUpdated = deleteInTransaction(uri, selection, selectionArgs, db);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        return rowsUpdated;
    }

    private int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, SQLiteDatabase db) {
        int rowsDeleted = 0;
        switch (sUriMatcher.match(uri)) {
            case CODE_USER_ID: {
                // The last segment is the digits matched by #, passed as a bound argument rather
                // than spliced into the SQL.
                String userID = uri.getLastPathSegment();

                StringBuilder whereUser = new StringBuilder();
                List<String> whereUserArgs = new ArrayList<>();
                whereUser.append(Column._ID + " = ?");
                // The id argument goes first because its placeholder comes before any in the
                // caller's selection; e.g. selection "username = ?" with args {"bob"} yields "_id
                // = ? AND (username = ?)" with {"42", "bob"}.
                whereUserArgs.add(userID);
                if (!TextUtils.isEmpty(selection)) {
                    whereUser.append(" AND (").append(selection).append(")");
                }
                if (selectionArgs != null) {
                    for (String arg : selectionArgs)
                        whereUserArgs.add(arg);
                }
                rowsDeleted = db.delete(TABLE_USER, whereUser.toString(), whereUserArgs.toArray(new String[whereUserArgs.size()]));

                // Runs whether or not the user row matched, and removes only rows where this user
                // is the follower; rows that name the user in follow_id stay. Its count is not
                // added to the returned total.
                String[] whereFollowArgs = { userID };
                String whereFollow = Column.USER_ID + " = ?";
                db.delete(TABLE_FOLLOW, whereFollow, whereFollowArgs);

                break;
            }

            case CODE_FOLLOWS_ID: {
                // Removes every follow row whose follower is this user; the caller's selection and
                // arguments are not applied here or in the next two branches.
                String userId = uri.getLastPathSegment();
                String[] whereArgs = { userId };
                String selectionWhere = Column.USER_ID + " = ?";
                rowsDeleted = db.delete(TABLE_FOLLOW, selectionWhere, whereArgs);
                break;
            }

            case CODE_FOLLOWERS_ID: {
                String userId = uri.getLastPathSegment();
                String[] whereArgs = { userId };
                String selectionWhere = Column.FOLLOW_ID + " = ?";
                rowsDeleted = db.delete(TABLE_FOLLOW, selectionWhere, whereArgs);
                break;
            }

            case CODE_FOLLOWS_USER_ID: {
                // The two ids are the last two segments, so follows/5/7 deletes only the row with
                // user_id 5 and follow_id 7.
                List<String> segs = uri.getPathSegments();
                int idx = segs.size() - 1;
                String userId1 = segs.get(idx - 1);
                String userId2 = segs.get(idx);
                String[] whereArgs = { userId1, userId2 };
                String selectionWhere =  Column.USER_ID + " = ? AND " + Column.FOLLOW_ID + " = ?";
                rowsDeleted = db.delete(TABLE_FOLLOW, selectionWhere, whereArgs);
                break;
            }

            default:
                throw new UnsupportedOperationException();
        }
        return rowsDeleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newUri;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            // A thrown exception skips setTransactionSuccessful, so the insert is rolled back and
            // the exception reaches the caller.
            newUri = insertInTransaction(uri, values, db);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return newUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // All rows share one transaction: if any insert throws, none of them are kept.
            for (ContentValues value : values)
                insertInTransaction(uri, value, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Returns the number of ContentValues passed in, counting follow rows that CONFLICT_IGNORE
        // skipped as duplicates.
        return values.length;
    }

    private Uri insertInTransaction(Uri uri, ContentValues values, SQLiteDatabase db) {
        String tableName;
        int conflictAlgorithm;
        // The table is chosen by the presence of a follow_id key alone, so the URI passed in does
        // not affect where the row goes.
        if (values.containsKey(Column.FOLLOW_ID)) {
            tableName = TABLE_FOLLOW;
            // A repeated (user_id, follow_id) pair is skipped; insertWithOnConflict then returns
            // -1 and the returned URI ends in /-1.
            conflictAlgorithm = SQLiteDatabase.CONFLICT_IGNORE;
        }
        else {
            tableName = TABLE_USER;
            // REPLACE deletes an existing row with the same _id and inserts the new one, so
            // columns absent from values end up NULL rather than keeping their old values.
            conflictAlgorithm = SQLiteDatabase.CONFLICT_REPLACE;
        }
        long newId = db.insertWithOnConflict(tableName, null, values, conflictAlgorithm);
        // For user rows newId is the _id, so inserting _id 42 at URI_USERS returns .../users/42;
        // for follow rows it is the follow table's implicit rowid, not a user id.
        return Uri.withAppendedPath(uri, "" + newId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        switch (sUriMatcher.match(uri)) {

            case CODE_USER_ID: {
                String userId = uri.getLastPathSegment();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(TABLE_USER);
                // SQLiteQueryBuilder joins this clause and the caller's selection as (_id = ?) AND
                // (selection), which is why the id must be the first argument.
                queryBuilder.appendWhere("_id = ?");
                List<String> userSelectionArgs = new ArrayList<>();
                userSelectionArgs.add(userId);
                if (selectionArgs != null)
                    Collections.addAll(userSelectionArgs, selectionArgs);
                selectionArgs = userSelectionArgs.toArray(new String[userSelectionArgs.size()]);
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            case CODE_FOLLOWS_ID: {
                String userId = uri.getLastPathSegment();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                // Joins on follow_id, so each result row is a user that the given user follows;
                // follows/5 lists everyone user 5 follows.
                queryBuilder.setTables(TABLE_FOLLOW + " JOIN " + TABLE_USER + " ON " + TABLE_FOLLOW + "." + Column.FOLLOW_ID + " = " + TABLE_USER + "." + Column._ID);
                queryBuilder.appendWhere(TABLE_FOLLOW + "." + Column.USER_ID + " = ?");
                List<String> userSelectionArgs = new ArrayList<>();
                userSelectionArgs.add(userId);
                if (selectionArgs != null)
                    Collections.addAll(userSelectionArgs, selectionArgs);
                selectionArgs = userSelectionArgs.toArray(new String[userSelectionArgs.size()]);
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            case CODE_FOLLOWERS_ID: {
                String userId = uri.getLastPathSegment();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                // Joins on user_id instead, so each result row is a user who follows the given
                // user.
                queryBuilder.setTables(TABLE_FOLLOW + " JOIN " + TABLE_USER + " ON " + TABLE_FOLLOW + "." + Column.USER_ID + " = " + TABLE_USER + "." + Column._ID);
                queryBuilder.appendWhere(TABLE_FOLLOW + "." + Column.FOLLOW_ID + " = ?");
                List<String> userSelectionArgs = new ArrayList<>();
                userSelectionArgs.add(userId);
                if (selectionArgs != null)
                    Collections.addAll(userSelectionArgs, selectionArgs);
                selectionArgs = userSelectionArgs.toArray(new String[userSelectionArgs.size()]);
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            case CODE_FOLLOWS_USER_ID: {
                List<String> segs = uri.getPathSegments();
                String user1Id = segs.get(segs.size() - 2);
                String user2Id = segs.get(segs.size() - 1);
                String[] whereArgs = { user1Id, user2Id };
                String selectionWhere =  Column.USER_ID + " = ? AND " + Column.FOLLOW_ID + " = ?";
                // Reads only the follow table and ignores the caller's selection and sort; the
                // cursor has one row if user_id follows follow_id, none otherwise.
                cursor = db.query(TABLE_FOLLOW, projection, selectionWhere, whereArgs, null, null, null);
                break;
            }

            case CODE_USERNAME: {
                String username = uri.getLastPathSegment();
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(TABLE_USER);
                // The username in the URI is matched exactly, ahead of any caller selection.
                queryBuilder.appendWhere("username = ?");
                List<String> userSelectionArgs = new ArrayList<>();
                userSelectionArgs.add(username);
                if (selectionArgs != null)
                    Collections.addAll(userSelectionArgs, selectionArgs);
                selectionArgs = userSelectionArgs.toArray(new String[userSelectionArgs.size()]);
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            case CODE_CATEGORIES: {
                // Returns the user rows that carry a category name; the caller's selection,
                // arguments and sort order are ignored.
                cursor = db.query(TABLE_USER, projection, Column.CATEGORY_NAME + " IS NOT NULL", null, null, null, null);
                break;
            }

            // This default also covers URIs that sUriMatcher does match but that have no query
            // branch here.
            default:
                throw new UnsupportedOperationException("Uri " + uri + " is not supported.");
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int updateID = 0;
        db.beginTransaction();
        try {
            updateID = updateInTransaction(uri, values, selection, selectionArgs, db);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        // Despite its name, updateID holds the number of rows updateWithOnConflict changed.
        return updateID;
    }

    private int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs , SQLiteDatabase db) {
        // A single-user URI restricts the update to that id; otherwise the caller's selection
        // alone decides which user rows change. Replace on conflict means that changing _id to one
        // already in use removes the other row.
        if (sUriMatcher.match(uri) == CODE_USER_ID) {
            List<String> userSelectionArgs = new ArrayList<>();
            userSelectionArgs.add(uri.getLastPathSegment());
            if (selectionArgs != null)
                Collections.addAll(userSelectionArgs, selectionArgs);
            // For users/42 and selection "username = ?", the final clause is "_id = ? AND
            // (username = ?)" with arguments {"42", caller's args...}.
            selection = Column._ID + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            selectionArgs = userSelectionArgs.toArray(new String[userSelectionArgs.size()]);
        }
        // Every URI, follows paths included, updates the user table; a null selection on a non-id
        // URI changes every user row.
        return db.updateWithOnConflict(TABLE_USER, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Get list of users that are being followed by user with id.
     * @param context App context
     * @param id Follower id
     * @return Cursor of users followed
     */
    public static Cursor getUsersFollowedBy(Context context, long id) {
        DbHelper dbHelper = DbHelper.getHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Same join as the follows/# query, but user.* returns the user columns in table order, so
        // the INDEX_ constants apply to this cursor; the caller owns and must close it.
        return db.rawQuery("select user.* from follow join user on follow.follow_id = user._id where follow.user_id = ?", new String[] { "" + id });
    }

    /**
     * Get list of users ID that are being followed by user with id.
     *
     * @param context App context
     * @param id      Follower id
     * @return Cursor of users followed
     */
    public static Cursor getUserIdsFollowedBy(Context context, long id) {
        DbHelper dbHelper = DbHelper.getHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Returns raw follow rows, user_id then follow_id, without joining users; the followed ids
        // are in the follow_id column.
        return db.rawQuery("select follow.* from follow where follow.user_id = ?", new String[]{"" + id});
    }

    public static ContentValues toContentValues(User user) {
        ContentValues values = new ContentValues();
        // Including _id means an insert of these values replaces any stored user with that id, and
        // the absence of follow_id sends the row to the user table.
        values.put(Column._ID, user.id);
        values.put(Column.USERNAME, user.username);
        values.put(Column.FIRST_NAME, user.firstName);
        values.put(Column.LAST_NAME, user.lastName);
        values.put(Column.FULL_NAME, user.fullName);
        values.put(Column.FB_UID, user.fbUid);
        values.put(Column.GENDER, user.gender);
        values.put(Column.PROFILE_PIC_SMALL, user.profilePicSmall);
        values.put(Column.PROFILE_PIC_MEDIUM, user.profilePicMedium);
        values.put(Column.TOTAL_FOLLOWERS, user.totalFollowers);
        values.put(Column.TOTAL_FOLLOWEDS, user.totalFolloweds);
        values.put(Column.TOTAL_VIDEOS_OWNED, user.totalVideosOwned);
        values.put(Column.TOTAL_VIDEOS_PARTICIPATED, user.totalVideosParticipated);
        values.put(Column.TOTAL_LIKES, user.totalLikes);
        values.put(Column.TAGLINE, user.tagline);
        values.put(Column.WEBSITE, user.website);
        values.put(Column.EMAIL, user.email);
        values.put(Column.TOTAL_UNREAD_ACTORS, user.totalUnreadActors);
        values.put(Column.WEBSITE, user.website);
        values.put(Column.TOP_PIC_ENABLED, user.topPickEnabled);
        // The user's totalVideosAdded field is stored under the total_contributed column.
        values.put(Column.TOTAL_CONTRIBUTED, user.totalVideosAdded);
        values.put(Column.TOTAL_REJUMPS, user.totalRejumps);
        values.put(Column.CATEGORY_NAME, user.categoryName);
        values.put(Column.CATEGORY_IMAGE_URL, user.categoryImageUrl);
        return values;
    }

    /**
     * Increment the value of a count column in user table.
     * @param context App context.
     * @param column Column name.
     * @param incrementAmount Amount to increment.
     * @param userId User requested.
     */
    public static void incrementCountColumn(Context context, String column, int incrementAmount, long userId) {
        DbHelper dbHelper = DbHelper.getHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The column name is spliced into the SQL, so it must be a real user column such as
            // Column.TOTAL_LIKES; only the id is bound. For total_likes, amount -1 and id 42 this
            // runs "UPDATE user SET total_likes = total_likes + -1 WHERE _id = ?".
            db.execSQL("UPDATE " + TABLE_USER + " SET " + column + " = " + column +" + " + incrementAmount + " WHERE " + Column._ID + " = ?",
                    new String[] { "" + userId });
            // If the column is NULL the sum stays NULL in SQLite, and if no row has this id
            // nothing changes and no error is raised.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }
}
