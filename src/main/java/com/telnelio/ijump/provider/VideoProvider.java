/*
 * Stores Video records in a local SQLite table named "video" and serves them through content URIs
 * for the whole collection ("videos") or for one video keyed by hkey ("videos/<hkey>"). The static
 * block registers both URI patterns and builds the CREATE TABLE statement from the Column names.
 * insert, update and delete each open a write transaction, run the matching static
 * *WithoutTransaction helper, commit and notify the ContentResolver. query attaches the request
 * URI to the returned cursor so observers learn of later changes. toContentValues flattens a Video
 * model into one row, including pre-rendered comment slots, liker text and their link data as
 * JSON.
 */
package com.telnelio.ijump.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.api.client.util.Strings;
import com.google.gson.Gson;
import com.telnelio.ijump.model.CommentCompact;
import com.telnelio.ijump.model.LinkedText;
import com.telnelio.ijump.model.UserCompact;
import com.telnelio.ijump.model.Video;
import com.telnelio.ijump.service.LikeService;

import java.util.ArrayList;

public class VideoProvider extends ContentProvider {
  /**
   * Content URI of the whole collection; its authority is this class's fully qualified name, and
   * resolvers route by authority, so the provider must be registered under that same name to be
   * reached.
   */
  public static final Uri URI_VIDEOS =
      new Uri.Builder()
          .scheme(ContentResolver.SCHEME_CONTENT)
          .authority(VideoProvider.class.getName())
          .path("videos")
          .build();


  // DB Table
  public static final String TABLE_VIDEO = "video";

  /**
   * Codes returned by sUriMatcher; the switch statements in update, delete and query branch on
   * them.
   */
  private static final int CODE_VIDEOS = 1;
  private static final int CODE_VIDEO_HKEY = 2;

  /**
   * Starts with NO_MATCH as the code for the root, so any URI outside the two registered patterns
   * yields NO_MATCH and falls into the default branches.
   */
  private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  /**
   * Final and assigned once in the static block below, after the column fragments it is built from
   * are ready.
   */
  public static final String SQL_CREATE_VIDEO;

  // A Video content is given a Uri of URI_VIDEOS/ + hkey.
  public static final Uri buildVideoUri(String hkey) {
    // Uri.withAppendedPath adds the hkey as one encoded path segment, so buildVideoUri("abc")
    // gives .../videos/abc, which sUriMatcher maps to CODE_VIDEO_HKEY.
    return Uri.withAppendedPath(VideoProvider.URI_VIDEOS, hkey);
  }

  static {

    // "*" matches exactly one segment of any text, so "videos/abc" is CODE_VIDEO_HKEY while
    // "videos/abc/x" matches neither pattern.
    sUriMatcher.addURI(URI_VIDEOS.getAuthority(), "videos", CODE_VIDEOS);
    sUriMatcher.addURI(URI_VIDEOS.getAuthority(), "videos/*", CODE_VIDEO_HKEY);

    // Every fragment here ends in ", " because COMMENTS_FILTER is spliced into the middle of the
    // column list, just before PAGING_KEY.
    String COMMENTS_FILTER = Column.LIKERS + " TEXT, "
        + Column.LIKERSLINK + " TEXT, "
        + Column.LATEST_CONTRIBUTORS_JSON + " TEXT, "
        + Column.COMMENTSLINKARRAY + " TEXT, ";
    // Adds one TEXT column per entry of Column.COMMENTS, so changing that array's length changes
    // the table schema as well as the slot logic in toContentValues.
    for (String s : Column.COMMENTS) {
      COMMENTS_FILTER = COMMENTS_FILTER + s + " TEXT, " ;
    }
    // IF NOT EXISTS makes the statement harmless to run on every open, but it also means columns
    // added here never reach a table that already exists. DEFAULT_SCENE_ID defaults to -1, which
    // is what a row gets when toContentValues leaves out the scene columns.
    SQL_CREATE_VIDEO =
      "CREATE TABLE IF NOT EXISTS "
      + TABLE_VIDEO + " ( "
      + Column._ID + " INTEGER PRIMARY KEY, "
      + Column.HKEY + " TEXT, "
      + Column.STATUS + " INTEGER, "
      + Column.TITLE + " TEXT, "
      + Column.ACTORS_MEMO + " TEXT, "
      + Column.TOTAL_LIKES + " INTEGER, "
      + Column.TOTAL_COMMENTS + " INTEGER, "
      + Column.CONTRIBUTORS_COUNT + " INTEGER, "
      + Column.PLAY_URL + " TEXT, "
      + Column.PLAY_LOWQ_URL + " TEXT, "
      + Column.PREVIEW_IMAGE_URL + " TEXT, "
      + Column.SORT_TS + " INTEGER, "
      + Column.CREATED_TS + " INTEGER, "
      + Column.DESCRIPTION + " TEXT, "
      + Column.IS_OUTDATED + " BOOL, "
      + Column.IS_OUTDATED_LOWQ + " BOOL, "
      + Column.TOTAL_CLIPS + " INTEGER, "
      + Column.DURATION + " REAL, "
      + Column.INVITE_URL + " TEXT, "
      + Column.LIKED + " BOOL, "
      + Column.OWNER_ID + " INTEGER, "
      + Column.OWNER_USERNAME + " TEXT, "
      + Column.OWNER_FIRST_NAME + " TEXT, "
      + Column.OWNER_LAST_NAME + " TEXT, "
      + Column.OWNER_FULL_NAME + " TEXT, "
      + Column.OWNER_FB_UID + " REAL, "
      + Column.OWNER_GENDER + " TEXT, "
      + Column.OWNER_PROFILE_PIC_SMALL + " TEXT, "
      + Column.OWNER_PROFILE_PIC_MEDIUM + " TEXT, "
      + Column.OWNER_TOTAL_FOLLOWERS + " INTEGER, "
      + Column.DEFAULT_SCENE_ID + " INTEGER DEFAULT -1, "
      + Column.DEFAULT_SCENE_TYPE + " TEXT, "
      + Column.DEFAULT_SCENE_MIN_DURATION + " REAL, "
      + Column.DEFAULT_SCENE_MAX_DURATION + " REAL, "
      + Column.DEFAULT_SCENE_INSTRUCT_TEMPLATE + " TEXT, "
      + Column.DEFAULT_SCENE_INSTRUCTION + " TEXT, "
      + Column.DEFAULT_SCENE_IS_FULL + " INTEGER DEFAULT FALSE, "
      + Column.CONTRIBUTORS_JSON + " TEXT, "
      + Column.LATEST_COMMENTS_JSON + " TEXT, "
      + Column.LATEST_LIKERS_JSON + " TEXT, "
      + COMMENTS_FILTER
      + Column.PAGING_KEY + " TEXT, "
      + Column.TOP_PICK + " BOOL,"
      + Column.VIDEO_CLIPS+ " TEXT, "
      + Column.ACTOR_ID + " INTEGER, "
      + Column.ACTOR_USERNAME + " TEXT, "
      + Column.ACTOR_FULL_NAME + " TEXT, "
      + Column.ACTOR_PROFILE_PIC_SMALL + " TEXT, "
      + Column.ACTOR_PROFILE_PIC_MEDIUM + " TEXT, "
      + Column.FEED_REASON + " INTEGER,"
      + Column.FEED_SCORE + " INTEGER, "
      + Column.REJUMPED + " BOOL, "
      + Column.TOTAL_REJUMPS + " INTEGER, "
      + Column.OWNER_APPROVAL_REQUIRED + " BOOL);";
  }

  /**
   * Set in onCreate, which the framework calls before any other provider method, so the CRUD
   * methods rely on it being non-null.
   */
  private DbHelper mDbHelper;

  @Override
  public boolean onCreate() {
    // Only fetches the helper; no database is opened until the first getWritableDatabase or
    // getReadableDatabase call.
    mDbHelper = DbHelper.getHelper(getContext());
    return true;
  }

  @Override
  public String getType(Uri uri) {
    // Returns the same type string for every URI, whether it names one video or the collection.
    return "vnd.android/dir";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The transaction is opened here rather than in insertWithoutTransaction, so that helper can
    // also run inside a transaction a caller already holds.
    android.database.sqlite.SQLiteDatabase db = mDbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      // The returned URI is the request URI with the new row id appended, so inserting at
      // URI_VIDEOS notifies .../videos/<rowId>; cursors set up with setNotificationUri watch
      // descendants, so a cursor on URI_VIDEOS still hears about it.
      Uri resUri = VideoProvider.insertWithoutTransaction(db, uri, values);
      db.setTransactionSuccessful();

      // Tell the URI that a change has occurred to it. Anyone who's know of this URI will get
      // a notification that looking in this URI might show a different result even if the uri
      // is the same.
      getContext().getContentResolver().notifyChange(resUri, null);
      return resUri;
    } finally {
      // Without setTransactionSuccessful, for example when the helper throws, endTransaction rolls
      // the insert back.
      db.endTransaction();
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // A single-video URI replaces whatever selection the caller passed with an hkey match, because
    // hkey is not the primary key and so needs its own WHERE clause.
    switch (sUriMatcher.match(uri)) {
      case CODE_VIDEO_HKEY:
        selection = Column.HKEY + " = ?";
        selectionArgs = new String[] { uri.getLastPathSegment() };
        break;
      // For any other URI, the caller decides exactly what will be the selection and
      // selection args.
      case CODE_VIDEOS:
      default: // Do nothing
    }

    android.database.sqlite.SQLiteDatabase db = mDbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      // With CONFLICT_REPLACE, an update that sets _ID to a value another row already holds
      // deletes that other row. With a null selection on the collection URI, every row is updated.
      int updates = VideoProvider.updateWithoutTransaction(
          db, uri, values, selection, selectionArgs);

      db.setTransactionSuccessful();
      // Notifies on the request URI itself, not on each changed row's URI.
      getContext().getContentResolver().notifyChange(uri, null);
      return updates;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    // Same URI handling as update; a single-video URI deletes every row whose hkey matches, which
    // can be more than one because hkey has no unique constraint.
    switch (sUriMatcher.match(uri)) {
      case CODE_VIDEO_HKEY:
        where = Column.HKEY + " = ?";
        whereArgs = new String[] { uri.getLastPathSegment() };
        break;
      // For any other URI, the caller decides exactly what will be the where and where args.
      case CODE_VIDEOS:
      default:
        // Do nothing
    }
    android.database.sqlite.SQLiteDatabase db = mDbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      // A null where on the collection URI deletes all rows; the count of deleted rows is
      // returned.
      int deletes = VideoProvider.deleteWithoutTransaction(db, uri, where, whereArgs);
      db.setTransactionSuccessful();
      getContext().getContentResolver().notifyChange(uri, null);
      return deletes;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {

    // URIs that match neither pattern are not rejected; they are queried like the collection with
    // the caller's own selection.
    switch(sUriMatcher.match(uri)) {
      case CODE_VIDEO_HKEY:
        // Querying a specific Video row. We will ignore the selection and selection args to
        // override anything that the caller set.
        selection = Column.HKEY + " = ?";
        selectionArgs = new String[] { uri.getLastPathSegment() };
        break;
      // If none of the conditions above evaluates to true, we'll leave `selection` and
      // `selectionArgs` as they are and let the caller decides what they are.
      case CODE_VIDEOS:
      default: // Do nothing
    }

    // Reads need no transaction, unlike the three write paths.
    android.database.sqlite.SQLiteDatabase db = mDbHelper.getReadableDatabase();
    Cursor cursor = db.query(TABLE_VIDEO, projection, selection, selectionArgs,
        null, null, sortOrder);

    // After the above query, `cursor` will point to the rows in the database that matches the
    // query.

    // Binding a backed Uri to this cursor so that observers watching a specific Uri can be
    // notified if changes occur to the returned rows. This is crucial for observers later.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /**
   * Column names shared by the CREATE TABLE statement, toContentValues and callers building
   * projections or selections.
   */
  public final static class Column {
    /**
     * The table's INTEGER PRIMARY KEY, so it is the only column on which CONFLICT_REPLACE inserts
     * detect a duplicate.
     */
    public static final String _ID = BaseColumns._ID;
    public static final String HKEY = "hkey";
    public static final String STATUS = "status";
    public static final String TITLE = "title";
    public static final String ACTORS_MEMO = "actors_memo";
    /**
     * LIKERS holds display text and LIKERSLINK a JSON array of LinkedText spans over it; both are
     * computed in toContentValues.
     */
    public static final String LIKERS = "liker_string";
    public static final String LIKERSLINK = "likerLinks";
    public static final String TOTAL_LIKES = "total_likes";
    public static final String TOTAL_COMMENTS = "total_comments";
    public static final String CONTRIBUTORS_COUNT = "contributors_count";
    public static final String PLAY_URL = "play_url";
    public static final String PLAY_LOWQ_URL = "play_lowq_url";
    public static final String PREVIEW_IMAGE_URL = "preview_image_url";
    public static final String SORT_TS = "sort_ts";
    public static final String CREATED_TS ="created_ts";
    public static final String DESCRIPTION = "description_raw";
    public static final String POSITION2 = "position2";
    public static final String IS_OUTDATED = "is_outdated";
    public static final String IS_OUTDATED_LOWQ = "is_outdated_lowq";
    public static final String TOTAL_CLIPS = "total_clips";
    public static final String DURATION = "duration";
    public static final String INVITE_URL = "invite_url";
    public static final String LIKED = "liked";

    // Owner user
    public static final String OWNER_ID = "owner_id";
    public static final String OWNER_USERNAME = "owner_username";
    public static final String OWNER_FIRST_NAME = "owner_first_name";
    public static final String OWNER_LAST_NAME = "owner_last_name";
    public static final String OWNER_FULL_NAME = "owner_full_name";
    public static final String OWNER_FB_UID = "owner_fb_uid";
    public static final String OWNER_GENDER = "owner_gender";
    public static final String OWNER_PROFILE_PIC_SMALL = "owner_profile_pic_small";
    public static final String OWNER_PROFILE_PIC_MEDIUM = "owner_profile_pic_medium";
    public static final String OWNER_TOTAL_FOLLOWERS = "owner_total_followers";

    // Default scene
    public static final String DEFAULT_SCENE_ID = "default_scene_id";
    public static final String DEFAULT_SCENE_TYPE = "default_scene_type";
    public static final String DEFAULT_SCENE_INSTRUCT_TEMPLATE = "default_scene_instruct_template";
    public static final String DEFAULT_SCENE_INSTRUCTION = "default_scene_instruction";
    public static final String DEFAULT_SCENE_MIN_DURATION = "default_scene_min_duration";
    public static final String DEFAULT_SCENE_MAX_DURATION = "default_scene_max_duration";
    public static final String DEFAULT_SCENE_IS_FULL = "default_scene_is_full";

    // Fields that represent arrays, such as latest comments, latest likers and contributors,
    // are kept as JSON strings.
    public static final String CONTRIBUTORS_JSON = "contributors_json";
    public static final String LATEST_CONTRIBUTORS_JSON = "latest_contributor";

    // Column names for the latest comments
    public static final String[] COMMENTS = new String[] {
        "comment0",
        "comment1",
        "comment2",
        "comment3"
    };

    /**
     * JSON array with one entry per COMMENTS slot, at the same index, holding that slot's
     * LinkedText spans or null.
     */
    public static final String COMMENTSLINKARRAY = "all_comments_links_in_json";
    public static final String LATEST_COMMENTS_JSON = "last_comments_json";

    public static final String LATEST_LIKERS_JSON = "last_likers_json";

    public static final String PAGING_KEY = "paging_key";
    public static final String TOP_PICK = "top_pick";

    public static final String VIDEO_CLIPS = "video_clips_parts";

    // `ACTOR_...` fields contain information about the friend whose action spawn a
    // self-contained Video story object. This information is used to populate the title and
    // subtitle in the story view.
    public static final String ACTOR_ID = "actor_id";
    public static final String ACTOR_USERNAME = "actor_username";
    public static final String ACTOR_FULL_NAME = "actor_full_name";
    public static final String ACTOR_PROFILE_PIC_SMALL = "actor_profile_pic_small";
    public static final String ACTOR_PROFILE_PIC_MEDIUM = "actor_profile_pic_medium";

    // Possible reason why this Video is in your feed
    public static final String FEED_REASON = "feed_reason";
    public static final String FEED_SCORE = "feed_score";

    public static final String REJUMPED = "rejumped";
    public static final String TOTAL_REJUMPS= "total_rejumps";

    // Whether this video requires the owner's approval to join
    public static final String OWNER_APPROVAL_REQUIRED = "owner_approval_required";

  }

  /**
   * Builds a complete row for insert or update. video.owner and video.latestComments must be
   * non-null because both are read without a check, and so must each comment's user, while
   * defaultScene and feedActor may be null.
   */
  public static final ContentValues toContentValues(Context context, Video video) {
    Gson gson = new Gson();
    ContentValues values = new ContentValues();
    // Including the server id as _ID is what lets insert with CONFLICT_REPLACE overwrite an
    // existing copy of the same video instead of adding a row.
    values.put(Column._ID, video.id);
    values.put(Column.HKEY, video.hkey);
    values.put(Column.STATUS, video.status);
    values.put(Column.TITLE, video.title);
    values.put(Column.ACTORS_MEMO, video.actorsMemo);
    values.put(Column.TOTAL_LIKES, video.totalLikes);
    values.put(Column.TOTAL_COMMENTS, video.totalComments);
    values.put(Column.CONTRIBUTORS_COUNT, video.contributorsCount);
    values.put(Column.PLAY_URL, video.playUrl);
    values.put(Column.PLAY_LOWQ_URL, video.playLowqUrl);
    values.put(Column.PREVIEW_IMAGE_URL, video.previewImageUrl);
    values.put(Column.SORT_TS, video.sortTs);
    values.put(Column.CREATED_TS, video.createdTs);
    values.put(Column.DESCRIPTION, video.description);
    values.put(Column.IS_OUTDATED, video.isOutdated);
    values.put(Column.IS_OUTDATED_LOWQ, video.isOutdatedLowq);
    values.put(Column.TOTAL_CLIPS, video.totalClips);
    values.put(Column.DURATION, video.duration);
    values.put(Column.INVITE_URL, video.inviteUrl);
    values.put(Column.LIKED, video.liked);
    values.put(Column.OWNER_ID, video.owner.id);
    values.put(Column.OWNER_USERNAME, video.owner.username);
    values.put(Column.OWNER_FIRST_NAME, video.owner.firstName);
    values.put(Column.OWNER_LAST_NAME, video.owner.lastName);
    values.put(Column.OWNER_FULL_NAME, video.owner.fullName);
    values.put(Column.OWNER_FB_UID, video.owner.fbUid);
    values.put(Column.OWNER_GENDER, video.owner.gender);
    values.put(Column.OWNER_PROFILE_PIC_SMALL, video.owner.profilePicSmall);
    values.put(Column.OWNER_PROFILE_PIC_MEDIUM, video.owner.profilePicMedium);
    values.put(Column.OWNER_TOTAL_FOLLOWERS, video.owner.totalFollowers);
    // Clips are stored as one JSON TEXT value, so reading them back needs a Gson parse into the
    // same type.
    values.put(Column.VIDEO_CLIPS, gson.toJson(video.videoClips));

    // When defaultScene is null these keys are absent: an insert then gets the column defaults (-1
    // for the id), while an update leaves the stored scene values as they were.
    if (video.defaultScene != null) {
      values.put(Column.DEFAULT_SCENE_ID, video.defaultScene.id);
      values.put(Column.DEFAULT_SCENE_TYPE, video.defaultScene.sceneType);
      values.put(Column.DEFAULT_SCENE_INSTRUCT_TEMPLATE, video.defaultScene.instructTemplate);
      values.put(Column.DEFAULT_SCENE_INSTRUCTION, video.defaultScene.instruction);
      values.put(Column.DEFAULT_SCENE_MIN_DURATION, video.defaultScene.minDuration);
      values.put(Column.DEFAULT_SCENE_MAX_DURATION, video.defaultScene.maxDuration);
      values.put(Column.DEFAULT_SCENE_IS_FULL, (video.defaultScene.isFull ? 1 : 0));
    }

    values.put(Column.CONTRIBUTORS_JSON, video.getContributors());
    values.put(Column.LATEST_CONTRIBUTORS_JSON, video.getLatestContributors());
    values.put(Column.LATEST_COMMENTS_JSON, video.getLatestComments());
    values.put(Column.LATEST_LIKERS_JSON, video.getLatestLikers());
    values.put(Column.TOP_PICK, video.topPick);

    // One row per comment slot; rows for slots that stay empty remain null.
    LinkedText[][] commentsLinksArray = new LinkedText[Column.COMMENTS.length][];

    // Latest comments, newest first
    // The comments fill the slots after the description and the "see all" link, walking
    // latestComments backwards so the newest comes last. So with a description and 6 comments, y
    // starts at 2 and x runs 1,0, writing the two newest to comment2 and comment3.
    int y = Strings.isNullOrEmpty(video.description) ? 0 : 1;
    // Reserves a slot for the "see all" link when not every comment fits. Example: no description
    // and 10 comments gives y = 0, then 10 > 4, so y = 1, leaving slot 0 for the link.
    if (video.totalComments > Column.COMMENTS.length - y) {
      y++;
    }
    // Continuing that example with 5 latestComments, x starts at min(5, 3) - 1 = 2 and runs 2, 1,
    // 0 into slots 1, 2 and 3; with 2 comments and no overflow, x runs 1, 0 into slots 0 and 1 and
    // slots 2 and 3 are left out of values.
    for(int x=Math.min(video.latestComments.length, Column.COMMENTS.length - y)-1;x>=0 && y< Column.COMMENTS.length; x--){
      CommentCompact cc = video.latestComments[x];
      // Slot text is the author's full name, a space and the message; the spans built for the slot
      // line up with this text.
      values.put(Column.COMMENTS[y],(cc.user.fullName+" "+ cc.message));
      commentsLinksArray[y] = LinkedText.createUsing(cc);
      y++;
    }

    // Ends as 1 when a description takes slot 0, otherwise 0; either way it is the slot the
    // earlier y reservation left free.
    int commentSeeAllIndex = 0;

  // Add a comment of the owner which is his description field
    if (!Strings.isNullOrEmpty(video.description) && video.description.length() != 0) {
      CommentCompact descCommentCompact = new CommentCompact();
      UserCompact descUserCompact = new UserCompact();
      descUserCompact.fullName = video.owner.fullName;
      descUserCompact.username = video.owner.username;
      descUserCompact.id = video.owner.id;
      descCommentCompact.user = (descUserCompact);
      descCommentCompact.message = video.description;
      commentsLinksArray[commentSeeAllIndex] = LinkedText.createUsing(descCommentCompact);
      values.put(Column.COMMENTS[commentSeeAllIndex],(video.owner.fullName+" "+ video.description));
      commentSeeAllIndex++;
    }
    // See all comments field
    if (video.totalComments > Column.COMMENTS.length - commentSeeAllIndex) {
      String commentSeeAllLink = "See all {0} comments";
      String commentSeeAllReplaced = commentSeeAllLink.replace("{0}", video.totalComments + "");
      LinkedText commentSeeAllLinkText = new LinkedText();
      commentSeeAllLinkText.start = 0;
      commentSeeAllLinkText.end = commentSeeAllReplaced.length();
      commentSeeAllLinkText.type = 4;
      commentSeeAllLinkText.hkey = (video.hkey);
      commentSeeAllLinkText.userid = (video.owner.id);
      commentsLinksArray[commentSeeAllIndex] = new LinkedText[] {commentSeeAllLinkText};
      values.put(Column.COMMENTS[commentSeeAllIndex],commentSeeAllReplaced);
    }
    // Gson keeps null elements in arrays, so empty slots stay as nulls and each index still lines
    // up with comment0 to comment3.
    String linkArrayJson = gson.toJson(commentsLinksArray);
    values.put(Column.COMMENTSLINKARRAY, linkArrayJson);

    String likerStr;
    ArrayList<LinkedText> links = new ArrayList<LinkedText>();
    String likedDesc = String.valueOf(video.totalLikes) + " likes";
    int seeAll = 5;
    // Below five likes the names are listed: LikeService builds the text from latestLikers and is
    // handed the empty links list. From five likes up only the count is shown.
    if (video.totalLikes < seeAll) {
      likerStr = LikeService.setLikersString(context, video.latestLikers, links);
    } else {
      // For 12 likes the text is "12 likes" with a single span from 0 to 8 carrying the video's
      // hkey.
      likerStr = likedDesc;
      LinkedText linkedText = new LinkedText();
      linkedText.start = 0;
      linkedText.end = likedDesc.length();
      linkedText.hkey = video.hkey;
      linkedText.type = 3;
      links.add(linkedText);
    }
    // Stored as an array rather than a list so the JSON is a plain array of LinkedText.
    values.put(Column.LIKERSLINK, gson.toJson(links.toArray(new LinkedText[links.size()])));
    values.put(Column.LIKERS, likerStr);

    // Friendship stuff
    if (video.feedActor != null) {
      // When feedActor is null these keys are absent, so an update keeps any previously stored
      // actor values.
      values.put(Column.ACTOR_ID, video.feedActor.id);
      values.put(Column.ACTOR_USERNAME, video.feedActor.username);
      values.put(Column.ACTOR_FULL_NAME, video.feedActor.fullName);
      values.put(Column.ACTOR_PROFILE_PIC_SMALL, video.feedActor.profilePicSmall);
      values.put(Column.ACTOR_PROFILE_PIC_MEDIUM, video.feedActor.profilePicMedium);
    }
    values.put(Column.FEED_REASON, video.feedReason);
    values.put(Column.FEED_SCORE, video.feedScore);

    values.put(Column.REJUMPED, video.rejumped);
    values.put(Column.TOTAL_REJUMPS, video.totalRejumps);
    values.put(Column.OWNER_APPROVAL_REQUIRED, video.ownerApprovalRequired);
    return values;
  }

  /**
   * Takes the caller's database and opens no transaction of its own. CONFLICT_REPLACE deletes any
   * existing row with the same _ID before inserting.
   */
  protected static Uri insertWithoutTransaction(android.database.sqlite.SQLiteDatabase db, Uri uri, ContentValues values) {
    long rowId = db.insertWithOnConflict(
        VideoProvider.TABLE_VIDEO,
        null,
        values,
        SQLiteDatabase.CONFLICT_REPLACE);

    return Uri.withAppendedPath(uri, "" + rowId);
  }

  /**
   * The uri parameter does not affect the result; only the selection the caller already resolved
   * decides which rows change.
   */
  protected static int updateWithoutTransaction(android.database.sqlite.SQLiteDatabase db, Uri uri,
      ContentValues values, String selection, String[] selectionArgs) {
    return db.updateWithOnConflict(
      VideoProvider.TABLE_VIDEO,
      values,
      selection,
      selectionArgs,
      SQLiteDatabase.CONFLICT_REPLACE);

  }

  /**
   * Deletes exactly what where and whereArgs select, with no transaction or notification of its
   * own; callers in a batch must notify themselves.
   */
  protected static int deleteWithoutTransaction(android.database.sqlite.SQLiteDatabase db, Uri uri,
      String where, String[] whereArgs) {
    return db.delete(VideoProvider.TABLE_VIDEO, where, whereArgs);
  }
}
