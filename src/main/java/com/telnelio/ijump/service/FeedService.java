package com.telnelio.ijump.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telnelio.ijump.Util;
import com.telnelio.ijump.VideoPollManager;
import com.telnelio.ijump.model.Video;
import com.telnelio.ijump.model.response.VideoResponse;
import com.telnelio.ijump.model.response.VideosResponse;
import com.telnelio.ijump.provider.FeedProvider;
import com.telnelio.ijump.provider.UserProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;

public class FeedService extends NetworkIntentService {

    /**
     * Match codes shared by sUriMatcher, getFeedPath and getContentUri, and used as the type
     * argument of buildSearchUri, Builder.startSyncSearch and Builder.startCategorySearch; 4 is
     * not assigned here.
     */
    public static final int
        CODE_NONE                       = 0,
        CODE_POPULAR                    = 1,
        CODE_RECENT                     = 2,
        CODE_FEED                       = 3,
        CODE_USER_LIKES                 = 5,
        CODE_USER_SEARCH                = 6,
        CODE_USER_HASHTAG               = 7,
        CODE_HKEY                       = 8,
        CODE_TOKEN                      = 9,
        CODE_CONTRIBUTED                = 10,
        CODE_OWNED                      = 11    ;

    /**
     * Every URI built below starts from this base, whose authority is the videos authority
     * registered in sUriMatcher, so only URIs derived from it can match.
     */
    private static final Uri
        URI_BASE = new Uri.Builder().scheme("service")
            .authority("videos").build();
    public static final Uri
        URI_POPULAR = Uri.withAppendedPath(URI_BASE, "popular"),
        URI_RECENT = Uri.withAppendedPath(URI_BASE, "recent"),
        URI_FEED = Uri.withAppendedPath(URI_BASE, "feed");

    /**
     * Server paths appended to mBaseUrl, with each %s filled from the URI's last segment. The
     * search and hashtag paths have no placeholder, so String.format ignores the segment passed to
     * them, and the term reaches the server as the query parameter instead.
     */
    private static final String
        PATH_POPULAR                        = "/popular.json",
        PATH_RECENT                         = "/recent.json",
        PATH_FEED                           = "/feed.json",

        FORMAT_PATH_USER_LIKES              = "/%s/profile_feed.json",
        FORMAT_PATH_SEARCH                  = "/search.json",
        FORMAT_PATH_HASHTAG                 = "/search.json",
        FORMAT_PATH_HKEY                    = "/videos/%s.json",
        FORMAT_PATH_TOKEN                   = "/in/%s.json",
        FORMAT_PATH_CONTRIBUTED             = "/%s/videos_contributed.json",
        FORMAT_PATH_OWNED                   = "/%s/profile_feed.json"   ;

    private static final UriMatcher
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("videos",
                "popular",
                CODE_POPULAR);
        sUriMatcher.addURI("videos",
                "recent",
                CODE_RECENT);
        sUriMatcher.addURI("videos",
                "feed",
                CODE_FEED);
        sUriMatcher.addURI("videos",
                "likes/*",
                CODE_USER_LIKES);
        sUriMatcher.addURI("videos",
                "search/*",
                CODE_USER_SEARCH);
        sUriMatcher.addURI("videos",
                "hashtag/*",
                CODE_USER_HASHTAG);
        sUriMatcher.addURI("videos",
                "videos/*",
                CODE_HKEY);
        sUriMatcher.addURI("videos",
                "in/*",
                CODE_TOKEN);
        sUriMatcher.addURI("videos",
                "contributed/*",
                CODE_CONTRIBUTED);
        sUriMatcher.addURI("videos",
                "owned/*",
                CODE_OWNED);
    }


    public static final Uri buildUserLikesUri(String usernameSuffix) {
        return Uri.withAppendedPath(URI_BASE, "likes/" + usernameSuffix);
    }

    public static final Uri buildUserContributedUri(String usernameSuffix) {
        return Uri.withAppendedPath(URI_BASE, "contributed/" + usernameSuffix);
    }

    public static final Uri buildUserOwnedUri(String usernameSuffix) {
        return Uri.withAppendedPath(URI_BASE, "owned/" + usernameSuffix);
    }

    public static final Uri buildSearchUri(String query, int type) {
        Uri uri = null;
        switch (type) {
            case CODE_USER_SEARCH:
                uri = Uri.withAppendedPath(URI_BASE, "search/" + Uri.encode(query));
                break;
            case CODE_USER_HASHTAG:
                uri = Uri.withAppendedPath(URI_BASE, "hashtag/" + Uri.encode(query));
                break;
            case CODE_HKEY:
                uri = Uri.withAppendedPath(URI_BASE, "videos/" + query);
                break;
            case CODE_TOKEN:
                uri = Uri.withAppendedPath(URI_BASE, "in/" + query);
                break;
        }
        return uri;
    }


    public FeedService() {
        super(FeedService.class.getName());
    }


    /**
     * The intent's data must be a URI built by this class, because getFeedPath throws on anything
     * unmatched. The extras steer the request: paging_key continues a list, index is echoed back,
     * and a non-empty hkey or token extra switches to single-video parsing.
     */
    @Override
    protected void onHandleIntentImpl(Intent intent, ResultReceiver resultReceiver)
            throws HttpResponseException, IOException {
        String
            pagingKey = intent.getStringExtra("paging_key");
        int
            currentIndex = intent.getIntExtra("index", 0);
        boolean
            isHkeyRequest = !Strings.isNullOrEmpty(intent.getStringExtra("hkey")),
            isTokenRequest = !Strings.isNullOrEmpty(intent.getStringExtra("token"));
        Uri
            uri = intent.getData();


        // getLastPathSegment returns the decoded segment, so an encoded search term comes back
        // readable before GenericUrl encodes it again. For a category URI such as .../popular this
        // is the category name.
        String
            q = uri.getLastPathSegment();
        String
            feed = getFeedPath(uri);
        Util.log(feed, "feedPath");
        // The path built from the URI is appended to mBaseUrl, and GenericUrl adds the parameters
        // set below as the query string.
        GenericUrl
            url = new GenericUrl(mBaseUrl + feed);
        // Likes and owned feeds use the same profile_feed path pattern and differ only in this
        // filter value.
        switch (sUriMatcher.match(uri)) {
            case CODE_USER_LIKES:
                url.set("filter", "likes");
                break;
            case CODE_OWNED:
                url.set("filter", "posts");
                break;
        }
        if (!Strings.isNullOrEmpty(pagingKey)) {
            url.set("paging_key", pagingKey);
        }
        // hkey and token lookups carry their key in the path, so they skip this parameter; every
        // other request sends the last segment as query.
        if (!isHkeyRequest && !isTokenRequest &&
                !Strings.isNullOrEmpty(q)) {
            url.set("query", q);
        }
        HttpRequest
            req = mHttpRequestFactory.buildGetRequest(url);
        Util.sign(req, mSecret, mAccessToken);
        HttpResponse
            resp = req.execute();
        VideosResponse videosResponse = new VideosResponse();
        // Single-video endpoints return a VideoResponse, so its one video is wrapped in a fresh
        // VideosResponse holding a one-element list. This lets save and the result code below
        // treat every request as a list.
        if(isHkeyRequest) {
            VideoResponse VR =  resp.parseAs(VideoResponse.class);

            videosResponse.data = new VideosResponse.Data();
            videosResponse.data.videos = new ArrayList<Video>();
            videosResponse.data.videos.add(VR.data.video);

        }
        else if(isTokenRequest) {
            VideoResponse VR =  resp.parseAs(VideoResponse.class);

            videosResponse.data = new VideosResponse.Data();
            videosResponse.data.videos = new ArrayList<Video>();
            videosResponse.data.videos.add(VR.data.video);
        }
        else
        {
            videosResponse = resp.parseAs(VideosResponse.class);
        }


        // A token lookup learns the video's hkey only from the response, so the result is stored
        // under the matching hkey URI (8 is CODE_HKEY). The in/ URI cannot be used, because
        // getContentUri has no case for CODE_TOKEN and would throw.
        if(isTokenRequest) {
            save(buildSearchUri(videosResponse.data.videos.get(0).hkey,8), videosResponse, pagingKey);
        }
        else {
            save(uri, videosResponse, pagingKey);
        }
        // The receiver gets paging_key for fetching the next page and, for token lookups, the
        // resolved hkey. index is added only when it is positive, so an index of 0 reads the same
        // as no index.
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("paging_key", videosResponse.data.pagingKey);
            if(isTokenRequest) {
                resultData.putString("hkey", videosResponse.data.videos.get(0).hkey);
            }
            if (currentIndex > 0) {
                resultData.putInt("index", currentIndex);
            }
            resultReceiver.send(HttpStatus.SC_OK, resultData);
        }
    }

    /**
     * Converts each video to ContentValues in response order and bulk-inserts them at the provider
     * URI from getContentUri. A null response, data or video list raises NullPointerException
     * before anything is written.
     */
    protected void save(Uri uri, VideosResponse videosResponse, String pagingKey) {
        Preconditions.checkNotNull(videosResponse);
        Preconditions.checkNotNull(videosResponse.data);
        Preconditions.checkNotNull(videosResponse.data.videos);
        final Uri
            contentUri = getContentUri(uri);
        final ContentValues[] cvArray = new ContentValues[videosResponse.data.videos.size()];
        int i = 0;
        final VideoPollManager
            vpm = VideoPollManager.getInstance();
        final Util.NetConnectionType
            connectionType = Util.currentNetConnectionType(this);
        // cvArray is sized to the list, so i ends at exactly size(). Outdated videos are still
        // stored; they only skip the VideoPollManager update.
        for (final Video v : videosResponse.data.videos) {
            if (!v.isOutdatedByConnection(connectionType)) {
                vpm.updateOutdated(v.hkey, false);
            }
            cvArray[i++] = FeedProvider.toContentValues(getApplicationContext(), v);
        }
        final ContentResolver
            cr = getContentResolver();
        // An empty paging key means a first page, so old rows at this URI are deleted before the
        // insert, while later pages only append. While uploads are pending, only rows with
        // position2 = 0 are deleted and the rest are kept.
        if (Strings.isNullOrEmpty(pagingKey)) {    // re-sync
            String
                where = null;
            if (UploadClipService.hasPendingUploads(this)) {
                where = "position2 = 0";
            }
            cr.delete(contentUri, where, null);
        }
        cr.bulkInsert(contentUri, cvArray);

        //
        // Inject User Profile
        //
        {   if (videosResponse.data.user != null) {
                // A user profile in the response goes into the users table as a one-element bulk
                // insert, separate from the feed rows.
                ContentValues userCv = UserProvider.toContentValues(videosResponse.data.user);
                List<ContentValues> cvList = new ArrayList<ContentValues>();
                cvList.add(userCv);

                long uid = videosResponse.data.user.id;

                cr.bulkInsert(UserProvider.URI_USERS, cvList
                        .toArray(new ContentValues[cvList.size()]));
            }
        }
    }

    protected String getFeedPath(Uri uri) {
        String feed = null;
        switch (sUriMatcher.match(uri)) {
            case CODE_POPULAR:
                feed = PATH_POPULAR;
                break;
            case CODE_RECENT:
                feed = PATH_RECENT;
                break;
            case CODE_FEED:
                feed = PATH_FEED;
                break;
            case CODE_USER_LIKES:
                feed = String.format(FORMAT_PATH_USER_LIKES, uri.getLastPathSegment());
                break;
            case CODE_USER_SEARCH:
                feed = String.format(FORMAT_PATH_SEARCH, uri.getLastPathSegment());
                break;
            case CODE_USER_HASHTAG:
                feed = String.format(FORMAT_PATH_HASHTAG, uri.getLastPathSegment());
                break;
            case CODE_HKEY:
                feed = String.format(FORMAT_PATH_HKEY, uri.getLastPathSegment());
                break;
            case CODE_TOKEN:
                feed = String.format(FORMAT_PATH_TOKEN, uri.getLastPathSegment());
                break;
            case CODE_CONTRIBUTED:
                feed = String.format(FORMAT_PATH_CONTRIBUTED, uri.getLastPathSegment());
                break;
            case CODE_OWNED:
                feed = String.format(FORMAT_PATH_OWNED, uri.getLastPathSegment());
                break;
            default:
                throw new UnsupportedOperationException("Uri " + uri + " is not supported.");
        }
        return feed;
    }

    /**
     * Chooses the FeedProvider URI for storing results, mirroring getFeedPath. The one difference
     * is that CODE_TOKEN has no case and throws, which is why token results are saved under the
     * hkey URI instead.
     */
    protected Uri getContentUri(Uri uri) {
        Uri contentUri = null;
        switch (sUriMatcher.match(uri)) {
            case CODE_POPULAR:
                contentUri = FeedProvider.URI_FEEDS_POPULAR;
                break;
            case CODE_RECENT:
                contentUri = FeedProvider.URI_FEEDS_RECENT;
                break;
            case CODE_FEED:
                contentUri = FeedProvider.URI_FEEDS_FEED;
                break;
            case CODE_USER_LIKES:
                contentUri = FeedProvider.buildUserLikesFeed(uri.getLastPathSegment());
                break;
            case CODE_USER_SEARCH:
                contentUri = FeedProvider.buildSearchFeed(uri.getLastPathSegment());
                break;
            case CODE_USER_HASHTAG:
                contentUri = FeedProvider.buildHashtagFeed(uri.getLastPathSegment());
                break;
            case CODE_HKEY:
                contentUri = FeedProvider.buildHkeyFeed(uri.getLastPathSegment());
                break;
            case CODE_CONTRIBUTED:
                contentUri = FeedProvider.buildUserContributedFeed(uri.getLastPathSegment());
                break;
            case CODE_OWNED:
                contentUri = FeedProvider.buildUserOwnedFeed(uri.getLastPathSegment());
                break;
            default:
                throw new UnsupportedOperationException("Uri " + uri + " is not supported.");
        }
        return contentUri;
    }


    /**
     * Fills one explicit Intent for FeedService. The optional setters must be called before a
     * start method, which sets the data URI and starts the service. Because the Intent is reused,
     * extras from earlier calls stay on it for later starts.
     */
    public static class Builder {

        private final Context             mContext;
        private final Intent              mIntent;


        public Builder(Context ctx) {
            mContext = ctx;
            mIntent = new Intent(ctx.getApplicationContext(), FeedService.class);
        }

        public Builder pagingKey(String pagingKey) {
            mIntent.putExtra("paging_key", pagingKey);
            return this;
        }

        public Builder currentIndex(int currentIndex) {
            mIntent.putExtra("index", currentIndex);
            return this;
        }

        public Builder resultReceiver(ResultReceiver r) {
            mIntent.putExtra("result_receiver", r);
            return this;
        }

        public void startFetchingUserLikes(String usernameSuffix) {
            mIntent.setData(FeedService.buildUserLikesUri(usernameSuffix));
            mContext.startService(mIntent);
        }

        public void startFetchingContributed(String usernameSuffix) {
            mIntent.setData(FeedService.buildUserContributedUri(usernameSuffix));
            mContext.startService(mIntent);
        }

        public void startFetchingOwned(String usernameSuffix) {
            mIntent.setData(FeedService.buildUserOwnedUri(usernameSuffix));
            mContext.startService(mIntent);
        }

        // hkey and token searches also pass the query as an extra
        public void startSyncSearch(String query, int type) {
            mIntent.setData(FeedService.buildSearchUri(query, type));
            // These extras are what make onHandleIntentImpl parse a single VideoResponse; the data
            // URI only selects the server path.
            if (type == CODE_HKEY) {
                mIntent.putExtra("hkey", query);
            }
            if (type == CODE_TOKEN) {
                mIntent.putExtra("token", query);
            }
            mContext.startService(mIntent);
        }

        /**
         * Types other than CODE_POPULAR and CODE_RECENT leave the data URI unchanged, either unset
         * or whatever an earlier call on this Builder set, before the service is started.
         */
        public void startCategorySearch(int type) {
            switch (type) {
                case CODE_POPULAR:
                    mIntent.setData(FeedService.URI_POPULAR);
                    break;
                case CODE_RECENT:
                    mIntent.setData(FeedService.URI_RECENT);
                    break;
            }
            mContext.startService(mIntent);
        }
    }
}
