/*
 * Owns the single SQLite database file that the providers share: it creates every cached table on
 * first open and drops and rebuilds all of them on an upgrade. getHelper returns one instance per
 * process, so CommentProvider, FeedProvider and the other tables all go through the same helper
 * and the same database.
 */
package com.telnelio.ijump.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    //========================================================================================
    // VARS
    //========================================================================================

    private static final String NAME = "telnelio.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops and
     * recreates every table listed there, so any rows already stored are lost.
     */
    private static final int VERSION = 46;
    
    private static DbHelper instance;
    /**
     * Synchronized so that two concurrent first calls cannot build two helpers. The Context from
     * the first call is kept for as long as the instance lives, and later Contexts are ignored.
     */
    public static synchronized DbHelper getHelper(Context c) {
        if (instance == null) {
            instance = new DbHelper(c);
        }
        return instance;
    }

    //========================================================================================
    // CONSTRUCTORS
    //========================================================================================

    private DbHelper(Context c) {
        super(c, NAME, null, VERSION);
    }

    //========================================================================================
    // OVERRIDES
    //========================================================================================

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so a call from onUpgrade does not fail on any table
        // that the drops there leave in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS user("
            +"_id INTEGER PRIMARY KEY, "
            +"username TEXT NOT NULL, "
            +"first_name TEXT, "
            +"last_name TEXT, "
            +"full_name TEXT, "
            +"fb_uid REAL, "
            +"gender TEXT, "
            +"profile_pic_small TEXT, "
            +"profile_pic_medium TEXT, "
            +"total_followers INTEGER, "
            +"total_followeds INTEGER, "
            +"total_videos_owned INTEGER, "
            +"total_videos_participated INTEGER, "
            +"total_likes INTEGER, "
            +"tagline TEXT, "
            +"website TEXT, "
            +"email TEXT, "
            +"total_unread_actors INTEGER, "
            +"top_pic_enabled INTEGER, "
            +"total_contributed INTEGER, "
            +"total_rejumps INTEGER, "
            +"category_name TEXT, "
                +"category_image_url TEXT"
            +");");
        // The composite primary key keeps each user_id and follow_id pair from being stored twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS follow("
            +"user_id INTEGER NOT NULL, "
            +"follow_id INTEGER NOT NULL, "
            +" PRIMARY KEY (user_id, follow_id)"
            +");");
        // The provider-owned tables come from each provider's SQL constant, so their schema is
        // defined next to the code that reads and writes them.
        db.execSQL(VideoProvider.SQL_CREATE_VIDEO);
        db.execSQL(FeedProvider.SQL_CREATE_FEED);
        db.execSQL(CommentProvider.SQL_CREATE_VIDEO_COMMENTS);
        db.execSQL("CREATE TABLE IF NOT EXISTS clip_uploads ( "
            +"position INTEGER PRIMARY KEY AUTOINCREMENT, "
            +"hkey TEXT, "
            +"scene_id INTEGER DEFAULT -1, "
            +"clip TEXT, "
            +"timestamp TEXT, "
            +"clip_source INTEGER DEFAULT 0, "
            +"action_source INTEGER DEFAULT 9, "
            +"clip_orientation INTEGER DEFAULT -1, "
            +"s3_path TEXT, "
            +"s3_bucket TEXT, "
            +"duration FLOAT, "
            +"width INTEGER, "
            +"height INTEGER"
            +");");
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Any upgrade, whatever the gap, drops these tables and rebuilds them through onCreate;
        // for example, oldVer 45 to newVer 46 and oldVer 1 to newVer 46 take the same path.
        // Downgrades go to SQLiteOpenHelper.onDowngrade instead of reaching this method.
        if (newVer > oldVer) {
            db.execSQL("DROP TABLE IF EXISTS follow");
            db.execSQL("DROP TABLE IF EXISTS user");
            db.execSQL("DROP TABLE IF EXISTS "+FeedProvider.TABLE_FEED);
            db.execSQL("DROP TABLE IF EXISTS "+FeedProvider.TABLE_VIDEO);
            db.execSQL("DROP TABLE IF EXISTS "+CommentProvider.TABLE_VIDEO_COMMENTS);
            db.execSQL("DROP TABLE IF EXISTS clip_uploads");
            onCreate(db);
        }
    }
}
