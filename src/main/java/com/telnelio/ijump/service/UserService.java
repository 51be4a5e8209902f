package com.telnelio.ijump.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telnelio.ijump.FollowCache;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.model.Video;
import com.telnelio.ijump.model.response.FollowersResponse;
import com.telnelio.ijump.model.response.FollowsResponse;
import com.telnelio.ijump.model.response.TelneLioBaseResponse;
import com.telnelio.ijump.model.response.UserListResponse;
import com.telnelio.ijump.model.response.UserResponse;
import com.telnelio.ijump.provider.FeedProvider;
import com.telnelio.ijump.provider.UserProvider;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles syncing user details, user follows, followers, and follow/unfollow
 * users.
 */
public class UserService extends NetworkIntentService 
{
	/**
	 * Builds one Intent for this service. Setters such as pagingKey, currentIndex and
	 * resultReceiver only add extras, so they must be called before a start method. Each start
	 * method sets the data URI and sends the intent at that moment.
	 */
	public static class Builder 
	{
		private final Intent mIntent;
		private final Context mContext;

		public Builder(Context context) {
			mContext = context;
			// The application context keeps the intent's target from holding on to the caller's
			// context.
			mIntent = new Intent(context.getApplicationContext(), UserService.class);
		}

		public Builder pagingKey(String pagingKey) {
			mIntent.putExtra("paging_key", pagingKey);
			return this;
		}
		
		public Builder currentIndex(int index) {
			mIntent.putExtra("index", index);
			return this;
		}
		
		public Builder resultReceiver(ResultReceiver resultReceiver) {
			mIntent.putExtra("result_receiver", resultReceiver);
			return this;
		}

		public void startSyncUserDetailsNVideos(String username) {
			mIntent.setData(Uri.withAppendedPath(URI_USERS, username));
			mContext.startService(mIntent);
		}
		
		public void startSyncFollowers(long userId, String username) {
			startSyncFollowers(userId, username, 0);
		}

		/**
		 * A pageSize of 0 or less adds no "page_size" extra, so the service reads its default of 0
		 * and sends no "size" query parameter.
		 */
		public void startSyncFollowers(long userId, String username, int pageSize) 
		{
			mIntent.setData(Uri.withAppendedPath(URI_FOLLOWERS, String.valueOf(userId)));
			mIntent.putExtra("username", username);
			if (pageSize > 0) {
				mIntent.putExtra("page_size", pageSize);
			}
			mContext.startService(mIntent);
		}

		public void startSyncFollowing(long userId, String username) {
			startSyncFollowing(userId, username, 0);
		}

		public void startSyncFollowing(long userId, String username, int pageSize) 
		{
			mIntent.setData(Uri.withAppendedPath(URI_FOLLOWS, String.valueOf(userId)));
			mIntent.putExtra("username", username);
			if (pageSize > 0) {
				mIntent.putExtra("page_size", pageSize);
			}
			mContext.startService(mIntent);
		}
		
		public void startSyncSearch(String query) 
		{
			mIntent.setData(Uri.withAppendedPath(URI_SEARCH, query));
			mContext.startService(mIntent);
		}

		public void startSyncUserActors() 
		{
			mIntent.setData(URI_ACTORS);
			mContext.startService(mIntent);
		}
		
		public void startSyncLatestFollows() 
		{
			mIntent.setData(URI_LATEST_FOLLOWS);
			mContext.startService(mIntent);
		}
		
		public void startFollow(String username, long userId) {
			mIntent.setData(Uri.withAppendedPath(URI_FOLLOW, username + "/" + userId));
			mContext.startService(mIntent);
		}

		public void startUnfollow(String username, long userId) {
			mIntent.setData(Uri.withAppendedPath(URI_UNFOLLOW, username + "/" + userId));
			mContext.startService(mIntent);
		}
		
		public void startSyncCategories(String type)
		{
			mIntent.setData(URI_SUGGESTED_LIST);
			mIntent.putExtra("list_type", type);
			mContext.startService(mIntent);
		}
		
		/**
		 * The array is sent as a JSON string under "usernames" and decoded by followUsers. That
		 * method uses UserIdName's field names, so those fields and this extra must stay in step.
		 */
		public void startSyncFollowUsers(UserIdName[] users) 
		{
			mIntent.setData(URI_FOLLOW_USERS);
			mIntent.putExtra("usernames", Util.gson.toJson(users));
			mContext.startService(mIntent);
		}
	}
	
	/*
	 * users/username
	 * 
	 * users, and videos on this user's page
	 */
	private static final int CODE_USER_ID = 2;
	/*
	 * follows/userId 
	 * 
	 * ids and users that this user follows are synced 
	 */
	private static final int CODE_FOLLOWS_ID = 4;
	/*
	 * follow/username/userId
	 * 
	 * record that this user follows the user.
	 */
	private static final int CODE_FOLLOW_ID = 5;
	/*
	 * unfollow/username/userId
	 * 
	 * record that this user no longer follows the user.
	 */
	private static final int CODE_UNFOLLOW_ID = 6;
	/*
	 * followers/id
	 * 
	 * ids and users following this user are synced.
	 */
	private static final int CODE_FOLLOWERS_ID = 7;
	
	/*
	 * search
	 * 
	 * search people
	 */
	private static final int CODE_SEARCH = 9;
	
	/*
	 * latest_follows
	 * 
	 * Latest 'follow' actions that the user has done.
	 */
	private static final int CODE_LATEST_FOLLOWS = 10;
	
	/*
	 * suggested_list
	 * 
	 * Categories which contains arrays of users.
	 */
	private static final int CODE_SUGGESTED_LIST = 11;
	
	/**
	 * follow_users: a batch of follow and unfollow requests carried as JSON in the "usernames"
	 * extra.
	 */
	private static final int CODE_FOLLOW_USERS = 12;
	
	/**
	 * Created anew in each onHandleIntentImpl call before any job runs; followUser relies on it
	 * being set.
	 */
	private MobileAppTracker mobileAppTracker;
	
	/**
	 * The authority of every job URI is the class name, so only URIs built here match sUriMatcher.
	 */
	private static final String AUTHORITY = 
			UserService.class.getName();

	private static final Uri URI_BASE = new Uri.Builder().scheme("service")
			.authority(AUTHORITY).build();

	private static final Uri URI_USERS = Uri.withAppendedPath(URI_BASE, "users");

	private static final Uri URI_FOLLOWS = Uri.withAppendedPath(URI_BASE, "follows");

	private static final Uri URI_FOLLOW = Uri.withAppendedPath(URI_BASE, "follow");

	private static final Uri URI_UNFOLLOW = Uri.withAppendedPath(URI_BASE, "unfollow");

	private static final Uri URI_FOLLOWERS = Uri.withAppendedPath(URI_BASE, "followers");

	private static final Uri URI_ACTORS = Uri.withAppendedPath(URI_BASE, "actors");
	
	private static final Uri URI_SEARCH = Uri.withAppendedPath(URI_BASE, "search");
	
	private static final Uri URI_LATEST_FOLLOWS = 
			Uri.withAppendedPath(URI_BASE, "latest_follows");
	
	private static final Uri URI_SUGGESTED_LIST = 
			Uri.withAppendedPath(URI_BASE, "suggested_list");
	
	private static final Uri URI_FOLLOW_USERS = 
			Uri.withAppendedPath(URI_BASE, "follow_users");

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * These formats are filled with a username, not a numeric id, by the build*Path helpers. The
	 * follow format serves both POST for follow and DELETE for unfollow.
	 */
	private static final String PATH_USER_FORMAT = "/%s/videos_owned.json";

	private static final String PATH_FOLLOW_FORMAT = "/%s/follow";

	private static final String PATH_FOLLOWS_FORMAT = "/%s/follows.json";

	private static final String PATH_FOLLOWERS_FORMAT = "/%s/followers.json";
	
	private static final String PATH_SEARCH = "/users/search.json";
	
	private static final String PATH_SUGGESTED_LIST = "/suggested_list.json";
	
	private static final String PATH_FOLLOW_USERS_FORMAT = "/follows";

	/**
	 * In UriMatcher, "#" matches only a digit segment and "*" matches any one segment. So follows
	 * and followers need a numeric id, and follow or unfollow need exactly a name then a number. A
	 * URI that does not match reaches the default branch and throws.
	 */
	static
	{
		sUriMatcher.addURI(AUTHORITY, "users/*", CODE_USER_ID);
		sUriMatcher.addURI(AUTHORITY, "follows/#", CODE_FOLLOWS_ID);
		sUriMatcher.addURI(AUTHORITY, "follow/*/#", CODE_FOLLOW_ID);
		sUriMatcher.addURI(AUTHORITY, "unfollow/*/#", CODE_UNFOLLOW_ID);
		sUriMatcher.addURI(AUTHORITY, "followers/#", CODE_FOLLOWERS_ID);
		sUriMatcher.addURI(AUTHORITY, "search/*", CODE_SEARCH);
		sUriMatcher.addURI(AUTHORITY, "latest_follows", CODE_LATEST_FOLLOWS);
		sUriMatcher.addURI(AUTHORITY, "suggested_list", CODE_SUGGESTED_LIST);
		sUriMatcher.addURI(AUTHORITY, "follow_users", CODE_FOLLOW_USERS);
	}

	private static String buildUsersPath(String username) {
		return String.format(PATH_USER_FORMAT, username);
	}

	private static String buildFollowsPath(String username) {
		return String.format(PATH_FOLLOWS_FORMAT, username);
	}

	private static String buildFollowersPath(String username) {
		return String.format(PATH_FOLLOWERS_FORMAT, username);
	}

	private static String buildFollowPath(String username) {
		return String.format(PATH_FOLLOW_FORMAT, username);
	}

	/**
	 * Values put under "action" in the result bundle, telling the receiver which list the "users"
	 * JSON came from.
	 */
	private static final int GET_FOLLOWING = 3005;
	private static final int GET_FOLLOWERS = 3006;

	public UserService() {
		super(UserService.class.getName());
	}

	@Override
	protected void onHandleIntentImpl(Intent intent, ResultReceiver keyReceiver)
			throws HttpResponseException, IOException 
	{
		// The tracker is set up before the switch because the follow branches, including batched
		// follows, call trackAction on it.
		mobileAppTracker = new MobileAppTracker(this, "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");
		mobileAppTracker.setEventReferrer(getPackageName());
		
		Uri uri = intent.getData();
		String pagingKey = null;
		// Echoed back to the receiver only when it is above 0, so an index of 0 is never returned.
		int currentIndex = intent.getIntExtra("index", 0);

		UserResponse user = null;
		FollowsResponse follows = null;
		FollowersResponse followers = null;
		UserListResponse searched = null;
		UserListResponse suggested = null;

		String jsonUsers = null;
		
		// Stays -1 unless a list job sets it; -1 keeps "action" out of the result bundle.
		int action = -1;

		Util.log(uri.toString(), "uri.toString()");

		switch (sUriMatcher.match(uri)) {
		case CODE_USER_ID: 
			user = fetchAndCacheUser(uri, intent);
			// A profile fetch returns the paging key for the owner's videos, and the receiver
			// passes it back through Builder.pagingKey to load the next page.
			pagingKey = user.data.pagingKey;
			break;

		case CODE_FOLLOWS_ID:
			follows = fetchAndCacheFollows(uri, intent);
			pagingKey = follows.data.pagingKey;
			jsonUsers = Util.gson.toJson(follows.data.users);
			action = GET_FOLLOWING;
			break;

		case CODE_FOLLOW_ID:
			// Follow and unfollow always return null, so the receiver gets a null "paging_key".
			pagingKey = followUser(uri, intent);
			break;

		case CODE_UNFOLLOW_ID:
			pagingKey = unfollowUser(uri, intent);
			break;

		case CODE_FOLLOWERS_ID:
			followers = fetchAndCacheFollowers(uri, intent);
			pagingKey = followers.data.pagingKey;
			jsonUsers = Util.gson.toJson(followers.data.users);
			action = GET_FOLLOWERS;
			break;
			
		case CODE_SEARCH:
			searched = fetchAndCacheSearchedPeople(uri, intent);
			pagingKey = searched.data.pagingKey;
			jsonUsers = Util.gson.toJson(searched.data.users);
			action = 3007;
			break;
		
		case CODE_LATEST_FOLLOWS:
			// Nothing is kept from this call, so pagingKey stays null and no users or action are
			// returned.
			syncLatestFollows();
			break;
			
		case CODE_SUGGESTED_LIST:
			suggested = fetchAndCacheSuggestedList(uri, intent);
			pagingKey = suggested.data.pagingKey;
			jsonUsers = Util.gson.toJson(suggested.data.users);
			action = 3010;
			break;
			
		case CODE_FOLLOW_USERS:
			followUsers(uri, intent);
			break;

		default:
			Util.log(uri.toString(), "UnsupportedOperation uri");
			throw new UnsupportedOperationException();
		}

		// An exception thrown above leaves this block and skips the send, so the receiver hears
		// about success only. "paging_key" is always put, even when it is null.
		if (keyReceiver != null) {
			Bundle resultData = new Bundle();
			if (user != null) {
				resultData.putLong("user_id", user.data.user.id);
			}
			if (!Strings.isNullOrEmpty(jsonUsers)) {
				resultData.putString("users", jsonUsers);
			}
			if (action > -1) {
				resultData.putInt("action", action);
			}
			if (currentIndex > 0) {
				resultData.putInt("index", currentIndex);
			}
			resultData.putString("paging_key", pagingKey);
			keyReceiver.send(HttpURLConnection.HTTP_OK, resultData);
		}

	}
	
	
	/**
	 * Makes a signed GET and parses the body as the base response only. Nothing is written to the
	 * providers.
	 */
	private void syncLatestFollows() throws IOException
	{
		GenericUrl url = new GenericUrl(mBaseUrl + "/users/latest_follows.json");
		HttpRequest req = mHttpRequestFactory.buildGetRequest(url);
		Util.sign(req, mSecret, mAccessToken);
		
		HttpResponse resp = req.execute();
		resp.parseAs(TelneLioBaseResponse.class);
	}


	/**
	 * Fetches one page of a user's profile and owned videos. It stores the user row and one
	 * (user_id, follow_id) row for each followed id in a single bulkInsert to the users URI. Then
	 * it writes the videos into that user's owned feed.
	 */
	private UserResponse fetchAndCacheUser(Uri uri, Intent intent) 
			throws IOException 
	{
		String username = uri.getLastPathSegment();
		String pagingKey = intent.getStringExtra("paging_key");

		GenericUrl url = new GenericUrl(mBaseUrl + buildUsersPath(username));
		// Null and empty keys both mean the first page; no paging parameter is sent.
		if (!Strings.isNullOrEmpty(pagingKey)) {
			url.put("paging_key", pagingKey);
		}

		HttpRequest req = mHttpRequestFactory.buildGetRequest(url);
		Util.sign(req, mSecret, mAccessToken);

		HttpResponse resp = req.execute();

		UserResponse user = resp.parseAs(UserResponse.class);
		// Parsing can yield a response without data or user; these checks fail fast before any
		// local write.
		Preconditions.checkNotNull(user);
		Preconditions.checkNotNull(user.data);
		Preconditions.checkNotNull(user.data.user);

		ContentValues userValues = UserProvider.toContentValues(user.data.user);
		List<ContentValues> valuesList = new ArrayList<ContentValues>();
		valuesList.add(userValues);

		long userId = user.data.user.id;
		List<Long> follows = user.data.user.followedIds;

		if (follows != null) {
			for (Long followId : follows) {
				ContentValues f = new ContentValues();
				f.put("user_id", userId);
				f.put("follow_id", followId);
				valuesList.add(f);
			}
		}
		
		getContentResolver().bulkInsert(UserProvider.URI_USERS, 
				valuesList.toArray(new ContentValues[valuesList.size()]));

		Uri userVideosFeedUri = FeedProvider.buildUserOwnedFeed(username);
		// On the first page the cached owned feed is cleared first, so the new page replaces old
		// videos. Later pages, which have a key, only append.
		if (Strings.isNullOrEmpty(pagingKey)) {
			getContentResolver().delete(userVideosFeedUri, null, null);
		}
		if (user.data.videos != null) {
			List<ContentValues> videoValuesList = new ArrayList<ContentValues>();
			for (Video video : user.data.videos) {
				videoValuesList.add(FeedProvider.toContentValues(getApplicationContext(), video));
			}
			getContentResolver().bulkInsert(userVideosFeedUri, 
					videoValuesList.toArray(new ContentValues[videoValuesList.size()]));
		}

		return user;
	}
	
	/**
	 * Syncs one page of the users that the given user follows. For each, it stores the user row
	 * plus a row with user_id set to the listed user and follow_id set to the followed one.
	 */
	private FollowsResponse fetchAndCacheFollows(Uri uri, Intent intent)
			throws IOException 
	{
		// get uri parameters.
		long userId = Long.parseLong(uri.getLastPathSegment());
		String username = intent.getStringExtra("username");
		String pagingKey = intent.getStringExtra("paging_key");
		int pageSize = intent.getIntExtra("page_size", 0);

		// The server path is built from the username extra, while the numeric id from the URI is
		// used only for local rows.
		Preconditions.checkArgument(!TextUtils.isEmpty(username));

		GenericUrl url = new GenericUrl(mBaseUrl + buildFollowsPath(username));
		// Unlike the profile fetch, only a null key is left out; an empty string is still sent as
		// paging_key.
		if (pagingKey != null) {
			url.put("paging_key", pagingKey);
		}
		if (pageSize > 0) {
			url.put("size", pageSize);
		}

		HttpRequest req = mHttpRequestFactory.buildGetRequest(url);
		Util.sign(req, mSecret, mAccessToken);

		HttpResponse resp = req.execute();
		FollowsResponse follows = resp.parseAs(FollowsResponse.class);
		Preconditions.checkNotNull(follows);
		Preconditions.checkNotNull(follows.data);
		Preconditions.checkNotNull(follows.data.users);
		
		List<ContentValues> valuesList =
				new ArrayList<ContentValues>();

		for (User user : follows.data.users) {
			long userIdFollowed = user.id;
			ContentValues userValues = UserProvider.toContentValues(user);
			ContentValues followsValues = new ContentValues();
			followsValues.put("user_id", userId); // id of the user whose follows are listed
			followsValues.put("follow_id", userIdFollowed);

			valuesList.add(userValues);
			valuesList.add(followsValues);
			
			// Only when the listed user is the app user do these ids go into FollowCache, so
			// browsing someone else's follows leaves it alone.
			if (userId == mAppUserId) {
				FollowCache.add(userIdFollowed);
			}
		}
		getContentResolver().bulkInsert(UserProvider.URI_USERS, 
				valuesList.toArray(new ContentValues[valuesList.size()]));
		
		// Runs after the rows are stored and after any FollowCache.add calls above, and only when
		// the response has followedIds.
		List<Long> followedIds = follows.data.followedIds;
		if (followedIds != null) {
			FollowCache.reset(followedIds);
		}

		return follows;
	}

	/**
	 * Syncs one page of users following the given user. The direction is the reverse of the
	 * follows sync: the follower is user_id and the profile user is follow_id. Example: if user 7
	 * follows user 42, the row is user_id=7, follow_id=42.
	 */
	private FollowersResponse fetchAndCacheFollowers(Uri uri, Intent intent)
			throws IOException 
	{
		// get uri parameters.
		long followUserId = Long.parseLong(uri.getLastPathSegment());
		String username = intent.getStringExtra("username");
		String pagingKey = intent.getStringExtra("paging_key");
		int pageSize = intent.getIntExtra("page_size", 0);

		Preconditions.checkArgument(followUserId != -1);
		Preconditions.checkArgument(!TextUtils.isEmpty(username));

		GenericUrl url = new GenericUrl(mBaseUrl + buildFollowersPath(username));
		if (pagingKey != null) {
			url.put("paging_key", pagingKey);
		}
		if (pageSize > 0) {
			url.put("size", pageSize);
		}
		
		HttpRequest req = mHttpRequestFactory.buildGetRequest(url);
		Util.sign(req, mSecret, mAccessToken);

		HttpResponse resp = req.execute();
		FollowersResponse follows = resp.parseAs(FollowersResponse.class);
		Preconditions.checkNotNull(follows);
		Preconditions.checkNotNull(follows.data);
		Preconditions.checkNotNull(follows.data.users);

		List<ContentValues> valuesList =
				new ArrayList<ContentValues>();
		
		for (User user : follows.data.users) {
			long userId = user.id;
			ContentValues userValues = UserProvider.toContentValues(user);
			ContentValues followsValues = new ContentValues();
			followsValues.put("user_id", userId);
			followsValues.put("follow_id", followUserId);

			valuesList.add(userValues);
			valuesList.add(followsValues);
		}
		getContentResolver().bulkInsert(UserProvider.URI_USERS, 
				valuesList.toArray(new ContentValues[valuesList.size()]));
		
		// Same FollowCache step as in the follows sync, taken from this response's followedIds
		// when present.
		List<Long> followedIds = follows.data.followedIds;
		if (followedIds != null) {
			FollowCache.reset(followedIds);
		}

		return follows;
	}

	/**
	 * Caches the searched people.
	 * 
	 * @param uri
	 * @param intent
	 * @throws IOException
	 */
	private UserListResponse fetchAndCacheSearchedPeople(Uri uri, Intent intent)
			throws IOException 
	{
		// The query travels as the URI's last path segment and is sent on as the "query"
		// parameter; an empty one is left off.
		String query = uri.getLastPathSegment();
		String pagingKey = intent.getStringExtra("paging_key");
		
		GenericUrl url = new GenericUrl(mBaseUrl + PATH_SEARCH);
		if (!Strings.isNullOrEmpty(pagingKey)) {
			url.set("paging_key", pagingKey);
		}
		if (!Strings.isNullOrEmpty(query)) {
			url.set("query", query);
		}
		
		HttpRequest req = mHttpRequestFactory.buildGetRequest(url);
		Util.sign(req, mSecret, mAccessToken);

		HttpResponse resp = req.execute();
		UserListResponse userResponse = resp.parseAs(UserListResponse.class);
		
		Preconditions.checkNotNull(userResponse);
		Preconditions.checkNotNull(userResponse.data);
		Preconditions.checkNotNull(userResponse.data.users);
		
		// Only user rows are cached; search results add no follow relationships.
		List<ContentValues> valuesList = new ArrayList<ContentValues>();
		for (User user : userResponse.data.users) {
			ContentValues userValues = UserProvider.toContentValues(user);
			valuesList.add(userValues);
		}
		getContentResolver().bulkInsert(UserProvider.URI_USERS, 
				valuesList.toArray(new ContentValues[valuesList.size()]));
		
		return userResponse;
	}
	
	/**
	 * Caches the users of the suggested list.
	 * 
	 * @param uri
	 * @param intent
	 * @throws IOException
	 */
	private UserListResponse fetchAndCacheSuggestedList(Uri uri, Intent intent)
			throws IOException 
	{
		// Uses only extras; the URI just chose this branch. Without "list_type" the request goes
		// out with no list_type parameter.
		String listType = intent.getStringExtra("list_type");
		String pagingKey = intent.getStringExtra("paging_key");
		
		GenericUrl url = new GenericUrl(mBaseUrl + PATH_SUGGESTED_LIST);
		if (!Strings.isNullOrEmpty(pagingKey)) {
			url.set("paging_key", pagingKey);
		}
		if (!Strings.isNullOrEmpty(listType)) {
			url.set("list_type", listType);
		}
		
		HttpRequest req = mHttpRequestFactory.buildGetRequest(url);
		Util.sign(req, mSecret, mAccessToken);

		HttpResponse resp = req.execute();
		UserListResponse userResponse = resp.parseAs(UserListResponse.class);
		
		Preconditions.checkNotNull(userResponse);
		Preconditions.checkNotNull(userResponse.data);
		Preconditions.checkNotNull(userResponse.data.users);
		
		List<ContentValues> valuesList = new ArrayList<ContentValues>();
		for (User user : userResponse.data.users) {
			ContentValues userValues = UserProvider.toContentValues(user);
			valuesList.add(userValues);
		}
		getContentResolver().bulkInsert(UserProvider.URI_USERS, 
				valuesList.toArray(new ContentValues[valuesList.size()]));
		
		return userResponse;
	}
	
	
	/**
	 * Reads the last two path segments. Example: "unfollow/alice/42" gives segments [unfollow,
	 * alice, 42], so size is 2, username is "alice" and userId is 42.
	 */
	private String unfollowUser(Uri uri, Intent intent) throws IOException 
	{
		List<String> pathSegments = uri.getPathSegments();
		int size = pathSegments.size() - 1;
		String username = pathSegments.get(size - 1);
		long userId = Long.parseLong(pathSegments.get(size));

		// FollowCache changes before the DELETE is sent; an exception from the request leaves that
		// change in place.
		FollowCache.remove(userId);
		Util.log("Unfollowing " + username);

		String path = buildFollowPath(username);
		GenericUrl url = new GenericUrl(mBaseUrl + path);
		
		HttpRequest req = mHttpRequestFactory.buildDeleteRequest(url);
		Util.sign(req, mSecret, mAccessToken);

		HttpResponse resp = req.execute();
		// A non-success status becomes an exception, so the local follow row is deleted only after
		// the server accepted the unfollow.
		if (!resp.isSuccessStatusCode()) {
			throw new HttpResponseException(resp);
		}

		// The local row removed is the app user's follow of userId, whichever user's list it was
		// first stored from.
		Uri delUri = UserProvider.buildFollowsUri(mAppUserId, userId);
		getContentResolver().delete(delUri, null, null);
		
		return null;
	}

	/**
	 * Follows the user given by the uri's last two path segments
	 * (username/userId) and records the follow locally.
	 * 
	 * @throws IOException
	 */
	private String followUser(Uri uri, Intent intent) throws IOException {
		// Parses username and id from the last two segments, the same way as unfollowUser, so it
		// also accepts the URIs followUsers builds.
		List<String> pathSegments = uri.getPathSegments();
		int size = pathSegments.size() - 1;
		String username = pathSegments.get(size - 1);
		long userId = Long.parseLong(pathSegments.get(size));

		// As with unfollow, FollowCache is updated before the POST and is not undone if the
		// request throws.
		FollowCache.add(userId);
		Util.log("Following " + username);

		String path = buildFollowPath(username);
		GenericUrl url = new GenericUrl(mBaseUrl + path);

		// A null content gives a POST with no body; the username in the path picks the target.
		HttpRequest req = mHttpRequestFactory.buildPostRequest(url, null);
		Util.sign(req, mSecret, mAccessToken);

		HttpResponse resp = req.execute();
		if (!resp.isSuccessStatusCode()) {
			throw new HttpResponseException(resp);
		}

		// The follow is recorded locally, with the app user as follower, only after a success
		// status.
		ContentValues values = new ContentValues();
		values.put("user_id", mAppUserId);
		values.put("follow_id", userId);
		getContentResolver().insert(UserProvider.URI_FOLLOWS, values);
		
		mobileAppTracker.trackAction("Follow User");

		return null;
	}
	
	/**
	 * Applies each entry in array order by building the same URIs as Builder.startFollow and
	 * startUnfollow and calling the single-user methods directly. An exception stops the loop, so
	 * later entries are not applied; earlier ones stay done.
	 */
	private void followUsers(Uri uri, Intent intent) throws IOException
	{
		String jsonString = intent.getStringExtra("usernames");
		UserIdName[] users = Util.gson.fromJson(jsonString, UserIdName[].class);
		
		Util.log(users);
		
		for (int i = 0; i < users.length; ++i) {
			if (users[i].follow) {
				followUser(Uri.withAppendedPath(
						URI_FOLLOW, users[i].username + "/" + users[i].id), intent);
			}
			else {
				unfollowUser(Uri.withAppendedPath(
						URI_UNFOLLOW, users[i].username + "/" + users[i].id), intent);
			}
		}
	}
	
	/**
	 * Gson serializes and restores this through its field names, so renaming a field changes the
	 * JSON that followUsers reads.
	 */
	public static class UserIdName
	{
		String username;
		long id;
		/**
		 * True means follow and false means unfollow in followUsers.
		 */
		boolean follow;
		
		public UserIdName(long id, String username, boolean follow)
		{
			this.username = username;
			this.id = id;
			this.follow = follow;
		}
	}
}
