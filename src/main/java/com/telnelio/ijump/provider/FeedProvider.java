/*
 * Stores videos in named feeds: each video row lives once in the video table, and the feed table
 * links it to every feed type it appears in, along with a read flag and ordering columns. Each
 * feed Uri maps through getFeedType to a feed_type string. That string is fixed for popular,
 * recent, feed and actor, and for owned, contributed, likes, search, hashtag and hkey it is built
 * from the last path segment. insert and bulkInsert write the video row and its feed link in one
 * transaction, and query joins the two tables filtered by feed type. delete removes feed links and
 * then the videos that no feed still uses, while update changes nothing.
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

import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.Video;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedProvider extends ContentProvider {

    //========================================================================================
    // CONSTANTS
    //========================================================================================
    public static final String TABLE_FEED = "feed";
    /**
     * insert and bulkInsert write video rows into this table, and query joins it with feed on _id
     * = video_id.
     */
    public static final String TABLE_VIDEO = "video";
    /**
     * feed_type values stored for the four fixed feeds; all other feed types are built at run time
     * in getFeedType.
     */
    public static final String NAME_POPULAR = "feed_popular";
    public static final String NAME_RECENT = "feed_recent";
    public static final String NAME_FEED = "feed_my";
    public static final String NAME_ACTOR = "feed_actor";

    /**
     * UNIQUE(feed_type, video_id) ON CONFLICT REPLACE keeps one link per video per feed. Linking
     * the same video again deletes the old row and inserts a new one, which gets a new, larger
     * position plus the read and position2 values just supplied. position2 defaults to 0, so rows
     * written without a position2 sort by position alone.
     */
    public static final String SQL_CREATE_FEED = "CREATE TABLE IF NOT EXISTS "+TABLE_FEED+" ( "
        +Column.POSITION+" INTEGER PRIMARY KEY AUTOINCREMENT, "
        +Column.FEED_TYPE+" TEXT NOT NULL, "
        +Column.READ+" INTEGER NOT NULL, "
        +Column.VIDEO_ID+" INTEGER REFERENCES "+TABLE_VIDEO+"(_id)"+" ON DELETE CASCADE, "
        +Column.POSITION2+" INTEGER DEFAULT 0, "
        +" UNIQUE (" + Column.FEED_TYPE + ", " + Column.VIDEO_ID + ")"
        +" ON CONFLICT REPLACE"
        +" );";

    private static final Uri URI_BASE = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(FeedProvider.class.getName()).build();

    public static final Uri URI_FEEDS = Uri.withAppendedPath(URI_BASE, "feeds");
    public static final Uri URI_FEEDS_POPULAR = Uri.withAppendedPath(URI_FEEDS, "popular");
    public static final Uri URI_FEEDS_RECENT = Uri.withAppendedPath(URI_FEEDS, "recent");
    public static final Uri URI_FEEDS_FEED = Uri.withAppendedPath(URI_FEEDS, "feed");
    public static final Uri URI_FEEDS_ACTOR = Uri.withAppendedPath(URI_FEEDS, "actor");

    private static final int CODE_POPULAR = 2;
    private static final int CODE_RECENT = 3;
    private static final int CODE_FEED = 4;
    private static final int CODE_ACTOR = 5;
    private static final int CODE_OWNED = 6;
    private static final int CODE_LIKES = 7;
    private static final int CODE_SEARCH = 8;
    private static final int CODE_HASHTAG = 9;
    private static final int CODE_HKEY = 10;
    private static final int CODE_CONTRIBUTED = 11;
    private static final int CODE_EMPTY_SEARCH = 12;

    public static Uri buildUserOwnedFeed(String username) {
        return Uri.withAppendedPath(URI_FEEDS, "owned/"+username);
    }

    public static Uri buildUserContributedFeed(String username) {
        Util.log("buildUserContributedFeed");
        return Uri.withAppendedPath(URI_FEEDS, "contributed/"+username);
    }

    public static Uri buildUserLikesFeed(String username) {
        return Uri.withAppendedPath(URI_FEEDS, "likes/"+username);
    }

    /**
     * A null query becomes an empty string, and the query is then form-encoded so it fits in one
     * path segment; for example, "cat video" becomes "cat+video" and "a/b" becomes "a%2Fb". Every
     * Java platform must support UTF-8, so the catch is not reached in practice.
     */
    public static Uri buildSearchFeed(String query) {
        query = query == null ? "" : query;
        try {
            query = URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException ignore) {}
            
        return Uri.withAppendedPath(URI_FEEDS, "search/"+query);
    }

    public static Uri buildHashtagFeed(String search) {
        // Uri.encode percent-encodes, so a space becomes %20 rather than the "+" of
        // buildSearchFeed. Either way the tag stays one segment for the "*" pattern.
        return Uri.withAppendedPath(URI_FEEDS, "hashtag/"+Uri.encode(search));
    }

    public static Uri buildHkeyFeed(String hkey) {
        return Uri.withAppendedPath(URI_FEEDS, "hkey/"+hkey);
    }

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Each "*" matches exactly one path segment. feeds/search with nothing after it matches
        // CODE_EMPTY_SEARCH rather than CODE_SEARCH.
        sUriMatcher.addURI(URI_FEEDS_POPULAR.getAuthority(), "feeds/popular", CODE_POPULAR);
        sUriMatcher.addURI(URI_FEEDS_RECENT.getAuthority(), "feeds/recent", CODE_RECENT);
        sUriMatcher.addURI(URI_FEEDS_FEED.getAuthority(), "feeds/feed", CODE_FEED);
        sUriMatcher.addURI(URI_FEEDS.getAuthority(), "feeds/actor", CODE_ACTOR);
        sUriMatcher.addURI(URI_FEEDS.getAuthority(), "feeds/owned/*", CODE_OWNED);
        sUriMatcher.addURI(URI_FEEDS.getAuthority(), "feeds/contributed/*", CODE_CONTRIBUTED);
        sUriMatcher.addURI(URI_FEEDS.getAuthority(), "feeds/likes/*", CODE_LIKES);
        sUriMatcher.addURI(URI_FEEDS.getAuthority(), "feeds/search/*", CODE_SEARCH);
        sUriMatcher.addURI(URI_FEEDS.getAuthority(), "feeds/hashtag/*", CODE_HASHTAG);
        sUriMatcher.addURI(URI_FEEDS.getAuthority(), "feeds/hkey/*", CODE_HKEY);
        sUriMatcher.addURI(URI_FEEDS.getAuthority(), "feeds/search", CODE_EMPTY_SEARCH);
    }
    
    //========================================================================================
    // CONTRACTS
    //========================================================================================
    public static final class Column {
        public static final String POSITION = "position";
        public static final String FEED_TYPE = "feed_type";
        public static final String PAGING_KEY = "paging_key";
        public static final String READ = "read";
        public static final String VIDEO_ID = "video_id";
        /**
         * position2 is an optional sort key that comes ahead of position in query's default order.
         */
        public static final String POSITION2 = "position2";
    }

    //========================================================================================
    // ADDITIONAL API
    //========================================================================================

    public static final ContentValues toContentValues(Context c, Video video) {
        // Defaults to a read row with no position2, so the video sorts by insertion order.
        return toContentValues(c, video, true, false);
    }

    /**
     * Starts from VideoProvider's values for the video and adds the feed-table columns read and
     * position2. bulkInsert moves both of them out into the feed row, while insert moves read.
     * With sortNewToOld, position2 is the video id, so under the default descending sort a video
     * with id 900 lists before one with id 850, whatever the insertion order.
     */
    public static final ContentValues toContentValues(Context c, Video video, boolean read, boolean sortNewToOld) {
        ContentValues cv = VideoProvider.toContentValues(c, video);
        cv.put(Column.READ, read ? 1 : 0);
        if (sortNewToOld) {
            cv.put(Column.POSITION2, video.id);
        }
        return cv;
    }

    /**
     * Selection for videos that are no longer referenced by any feed row.
     */
    public static String videoCascadeDeleteSelection() {
        // Example: if the feed table still holds video_ids 1 and 2, a video with _id 3 matches
        // this selection and is removed by delete's cleanup.
        return "(_id NOT IN ("
            +"SELECT "+Column.VIDEO_ID+" FROM "+TABLE_FEED+"))";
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
        mDbHelper = DbHelper.getHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android/dir";
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The feed type is resolved before the transaction, so an unsupported Uri throws
        // UnsupportedOperationException without touching the database.
        String feedType = getFeedType(uri);
        db.beginTransaction();
        Uri ret;
        try {
            ContentValues feedCv = new ContentValues(3);
            // read belongs to the feed table, so it is taken out of cv before cv is written to the
            // video table; a missing read counts as 1.
            if (cv.containsKey(Column.READ)) {
                feedCv.put(Column.READ, cv.getAsInteger(Column.READ));
                cv.remove(Column.READ);
            } else {
                feedCv.put(Column.READ, 1);
            }
            // CONFLICT_REPLACE overwrites an existing video with the same key. The feed link uses
            // the "_id" value from cv, which must be a Long because the cast throws
            // ClassCastException for a boxed Integer. id is the rowid returned by this insert, or
            // -1 on failure.
            long id = db.insertWithOnConflict(TABLE_VIDEO, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            feedCv.put(Column.FEED_TYPE, feedType);
            feedCv.put(Column.VIDEO_ID, (Long) cv.get("_id"));
            db.insertWithOnConflict(TABLE_FEED, null, feedCv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();

            ret = Uri.withAppendedPath(uri, id+"");
            // Observers of the new item Uri, which is also the return value, are notified before
            // endTransaction runs.
            getContext().getContentResolver().notifyChange(ret, null);
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] cvs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String feedType = getFeedType(uri);
        db.beginTransaction();
        try {
            // Each cv is changed in place: position2 and read are removed from it, so the caller's
            // array no longer holds them afterwards.
            for (ContentValues cv : cvs) {
                ContentValues feedCv = new ContentValues(3);
                if (cv.containsKey(Column.POSITION2)) {
                    feedCv.put(Column.POSITION2, cv.getAsInteger(Column.POSITION2));
                    cv.remove(Column.POSITION2);
                }
                if (cv.containsKey(Column.READ)) {
                    feedCv.put(Column.READ, cv.getAsInteger(Column.READ));
                    cv.remove(Column.READ);
                } else {
                    feedCv.put(Column.READ, 1);
                }
                db.insertWithOnConflict(TABLE_VIDEO, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                feedCv.put(Column.FEED_TYPE, feedType);
                feedCv.put(Column.VIDEO_ID, (Long) cv.get("_id"));
                db.insertWithOnConflict(TABLE_FEED, null, feedCv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // One notification covers the whole feed Uri once every row is written, instead of one
            // notification per row.
            getContext().getContentResolver().notifyChange(uri, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Returns the array length, since the result of each insert is ignored.
        return cvs.length;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String feedType = getFeedType(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The inner join leaves out feed rows whose video row is missing. SQLiteQueryBuilder
        // places the appended feed_type = ? before the caller's selection, so feedType is put
        // first in the argument list to bind to that placeholder.
        qb.setTables(TABLE_VIDEO+" JOIN "+TABLE_FEED
            +" ON("+TABLE_VIDEO+"._id = "+TABLE_FEED+"."+Column.VIDEO_ID+")");
        qb.appendWhere(TABLE_FEED+"."+Column.FEED_TYPE+" = ?");
        // Default order is position2 descending, then position ascending. Example: rows with
        // position2 900, 0 and 850 list as 900, 850, 0, and rows that all hold 0 keep insertion
        // order.
        sortOrder = sortOrder == null ? Column.POSITION2+" desc, "+Column.POSITION+" asc" : sortOrder;
        List<String> args = new ArrayList<String>();
        args.add(feedType);
        if (selectionArgs != null) {
            Collections.addAll(args, selectionArgs);
        }
        // Example: selectionArgs ["1"] on the popular feed become ["feed_popular", "1"].
        selectionArgs = args.toArray(new String[args.size()]);
        Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String sel, String[] selArgs) {
        // Feed rows cannot be changed through this provider; every call reports 0 rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String feedType = getFeedType(uri);
        db.beginTransaction();
        int ret;
        try {
            // feed_type = ? always comes first, with feedType as the first argument, so a delete
            // removes links only in the Uri's feed. The caller's clause is wrapped in parentheses
            // and ANDed after it.
            StringBuilder deleteSelection = new StringBuilder(Column.FEED_TYPE + " = ?");

            List<String> whereArgs = new ArrayList<String>();
            whereArgs.add(feedType);

            if (!TextUtils.isEmpty(selection)) {
                deleteSelection.append(" AND (").append(selection).append(")");
                if (selectionArgs != null) {
                    Collections.addAll(whereArgs, selectionArgs);
                }
            }
            // ret counts only the feed links removed, not the videos removed by the cleanup that
            // follows.
            ret = db.delete(TABLE_FEED, deleteSelection.toString(), whereArgs.toArray(new String[whereArgs.size()]));
            String deleteSelectionStmt = videoCascadeDeleteSelection();
            // Runs inside the same transaction, so removing the links and the videos they left
            // unused commit or roll back together. Videos still linked from any other feed are
            // kept.
            VideoProvider.deleteWithoutTransaction(db, VideoProvider.URI_VIDEOS, deleteSelectionStmt, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return ret;
    }

    //========================================================================================
    // HELPERS
    //========================================================================================

    protected static String getFeedType(Uri uri) {
        // Example: feeds/owned/someone maps to "owned_someone", and feeds/search/cat+video maps to
        // "search_cat+video", because getLastPathSegment decodes percent escapes but leaves "+" as
        // it is. feeds/search with no query gets the feed type "return_nothing".
        switch (sUriMatcher.match(uri)) {
            case CODE_POPULAR:          return NAME_POPULAR;
            case CODE_RECENT:           return NAME_RECENT;
            case CODE_FEED:             return NAME_FEED;
            case CODE_ACTOR:            return NAME_ACTOR;
            case CODE_OWNED:            return "owned_"+uri.getLastPathSegment();
            case CODE_CONTRIBUTED:      return "contributed_"+uri.getLastPathSegment();
            case CODE_LIKES:            return "likes_"+uri.getLastPathSegment();
            case CODE_SEARCH:           return "search_"+uri.getLastPathSegment();
            case CODE_HASHTAG:          return "hashtag_"+uri.getLastPathSegment();
            case CODE_HKEY:             return "hkey_"+uri.getLastPathSegment();
            case CODE_EMPTY_SEARCH:     return "return_nothing";
        }
        // Any other path, including extra segments after a fixed feed such as feeds/popular/x,
        // throws here.
        throw new UnsupportedOperationException("Uri "+uri+" is not supported.");
    }
}
