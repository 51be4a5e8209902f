// Stand-in for the app's JSON API server and for the S3 PUT endpoint its upload-token reply names: a small working replacement, for tests and the start, that keeps its state in memory.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's API as one in-memory service: users with passwords and sessions, follows, videos with
 * one scene each (clips and unused clips), comments, likes, rejumps, flags, invites, the app's
 * analytics events (POST /trackie.json, signed with bin); uploaded objects live in the
 * {@link S3Server} beside it (which takes the PUTs) and are served here at /bucket/key (media
 * URLs). Every answer is computed from that state.
 *
 * A request carrying {@code Authorization: TelneLio token="..", signature=".."} must name a live
 * session and sign, with HMAC-SHA1 keyed by the session's secret, the relative URL (plus "\n" and
 * the hex SHA-1 of the body when there is one), otherwise it gets 401. Endpoints that act for a
 * user answer 401 without it. Application errors come back in 200 bodies as
 * {"error":{"code":..,"message":..}}. Lists take an opaque paging_key; an empty one ends a list.
 */
public class ApiServer {

    /** Not a DNS name (underscore), so the S3 client addresses it path-style. */
    public static final String BUCKET = "ijump_media";
    static final int PAGE_SIZE = 10;
    static final int FLAGS_TO_DISABLE = 3;
    static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("users", "videos",
            "comments", "clips", "scenes", "in", "avatars", BUCKET));
    static final Pattern AUTH = Pattern.compile(
            "\\s*TelneLio\\s+token=\"([^\"]*)\",\\s*signature=\"([0-9a-fA-F]*)\"\\s*");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final byte[] DEFAULT_AVATAR = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGPYAAAAsgCxVQroKgAAAABJRU5ErkJggg==");
    /** The app's EventTracker signs its uploads with this: bin = SHA-1 hex of rtime + secret. */
    static final String TRACKING_SECRET = "YOUR_TRACKING_SECRET";
    static final String[] OPTIONS = {"top_pick_enabled", "opt_og_create", "opt_og_record",
            "opt_og_like", "opt_og_comment", "opt_og_watch", "opt_og_follow"};

    static class User {
        long id;
        String username, email, password, firstName, lastName, tagline, website, gender,
                categoryName, categoryImageUrl, deviceToken, avatarType;
        Long fbUid;
        byte[] avatar;
        int avatarVersion;
        final Map<String, Boolean> opts = new LinkedHashMap<String, Boolean>();
    }

    static class Session {
        final String token, secret;
        final long userId;
        Session(String token, String secret, long userId) { this.token = token; this.secret = secret; this.userId = userId; }
    }

    static class Video {
        long id, sceneId, ownerId, createdTs, views;
        String hkey, title, description, inviteToken, musicUrl, musicBucket, musicTitle;
        int status, filterId, musicId, musicMode = 2, musicLevel = 5, permissionType, viewabilityType;
        boolean ownerApproval;
        final List<SceneClip> clips = new ArrayList<SceneClip>(), unused = new ArrayList<SceneClip>();
        /** user id to time, in the order they happened */
        final Map<Long, Long> likers = new LinkedHashMap<Long, Long>(), rejumpers = new LinkedHashMap<Long, Long>();
        final Set<Long> flaggers = new HashSet<Long>(), invitees = new HashSet<Long>();
    }

    static class Clip {
        final long id, userId, recordedTs = now();
        final String key;
        double duration;
        Clip(long id, long userId, String key, double duration) { this.id = id; this.userId = userId; this.key = key; this.duration = duration; }
    }

    static class SceneClip {
        final long id, clipId;
        double start, end;
        int rotate;
        String classType = "Clip";
        SceneClip(long id, Clip c) { this.id = id; this.clipId = c.id; this.end = c.duration; }
    }

    static class Comment {
        final long id, userId, createdTs = now();
        final String hkey, message;
        final Set<Long> likers = new LinkedHashSet<Long>(), flaggers = new HashSet<Long>();
        Comment(long id, long userId, String hkey, String message) { this.id = id; this.userId = userId; this.hkey = hkey; this.message = message; }
    }

    static class Follow {
        final long from, to, ts;
        Follow(long from, long to, long ts) { this.from = from; this.to = to; this.ts = ts; }
    }

    /** An answer other than 200 (401, 404, 400). */
    static class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    /** An application error, answered in a 200 body. */
    static class AppError extends RuntimeException {
        final int code;
        AppError(int code, String message) { super(message); this.code = code; }
    }

    /** One request: path segments, query and form parameters in order, body, and the session. */
    static class Req {
        String method, relativeUrl, contentType;
        String[] seg;
        byte[] body;
        Session session;
        User user;
        final List<String[]> params = new ArrayList<String[]>();

        String p(String name) {
            return p(name, null);
        }

        String p(String name, String def) {
            return params.stream().filter(kv -> kv[0].equals(name)).map(kv -> kv[1]).findFirst().orElse(def);
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final S3Server mS3;
    private final SocialServer mSocial;
    private final String mUrl;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random mRandom = new SecureRandom();
    private long mNextId = 1;
    private int mInstalls;

    private final Map<Long, User> mUsers = new LinkedHashMap<Long, User>();
    private final Map<String, Session> mSessions = new HashMap<String, Session>();
    private final Map<String, Video> mVideos = new LinkedHashMap<String, Video>();
    private final Set<String> mDeleted = new HashSet<String>();
    private final Map<Long, Clip> mClips = new HashMap<Long, Clip>();
    private final Map<Long, Comment> mComments = new LinkedHashMap<Long, Comment>();
    private final List<Follow> mFollows = new ArrayList<Follow>();
    private final Map<String, Long> mFacebookTokens = new HashMap<String, Long>();
    private final List<String> mPasswordResets = new ArrayList<String>();
    private JsonObject mAlert;
    private final List<JsonObject> mEvents = new ArrayList<JsonObject>();
    private final List<JsonObject> mInvites = new ArrayList<JsonObject>();

    private ApiServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
        mS3 = new S3Server();
        mSocial = new SocialServer();
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the API stand-in on port " + port, e);
        }
    }

    public String url() {
        return mUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        mS3.stop();
        mSocial.stop();
    }

    /** The Twitter and Tumblr stand-in started beside this one. */
    public SocialServer social() {
        return mSocial;
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        seedDemo(server);
        System.out.println("API stand-in at " + server.url() + ", S3 stand-in at " + server.mS3.url()
                + ", Twitter and Tumblr stand-ins at " + server.mSocial.twitterUrl() + " and " + server.mSocial.tumblrUrl()
                + " (sign in as demo@example.com / demo123)");
    }

    /** The demo data of main(): users demo and alice (demo follows alice), a video of each. */
    public static void seedDemo(ApiServer server) {
        server.addUser("demo", "demo@example.com", "demo123");
        server.addUser("alice", "alice@example.com", "alice123");
        server.follow("demo", "alice");
        server.addVideo("alice", "Beach day #summer");
        server.addVideo("demo", "First jump");
    }

    // ---------------------------------------------------------------- seeding (tests, start)

    /** Adds a user (first name = username) and returns its id. */
    public synchronized long addUser(String username, String email, String password) {
        if (userOrNull(username) != null || userByEmail(email) != null || RESERVED.contains(username)) {
            throw new IllegalArgumentException(username + " or " + email + " is taken");
        }
        User u = newUser(username, "", email, password);
        u.username = username;
        return u.id;
    }

    /** Adds a public video owned by the user, holding one 3 s clip of the owner; returns its hkey. */
    public synchronized String addVideo(String ownerUsername, String title) {
        User owner = user(ownerUsername);
        Video v = newVideo(owner, title, null);
        joinClip(v, newClip(owner, "clips/" + owner.id + "/" + v.hkey + ".mp4", 3.0), owner);
        return v.hkey;
    }

    /** Invites the user to the video, as its owner's invite through the app does. */
    public synchronized void invite(String hkey, String username) {
        video(hkey).invitees.add(user(username).id);
    }

    /** Joins a 3 s clip of the user to the video, as a clip added through the app is. */
    public synchronized void addClip(String hkey, String username) {
        User u = user(username);
        Video v = video(hkey);
        joinClip(v, newClip(u, "clips/" + u.id + "/" + v.hkey + ".mp4", 3.0), u);
    }

    /** Makes the video's first clip duration seconds long, trimmed to start..end as a save from the trim screen does, and stores its file as an upload does. */
    public synchronized void trimClip(String hkey, double duration, double start, double end, byte[] mp4) {
        SceneClip sc = video(hkey).clips.get(0);
        mClips.get(sc.clipId).duration = duration;
        sc.start = start;
        sc.end = end;
        mS3.put(BUCKET + "/" + mClips.get(sc.clipId).key, mp4, "video/mp4");
    }

    public synchronized void follow(String follower, String followee) {
        follow(user(follower), user(followee));
    }

    /** Adds a comment and returns its id. */
    public synchronized long addComment(String hkey, String username, String message) {
        return newComment(video(hkey), user(username), message).id;
    }

    /** Makes a Facebook access token known: it stands for Facebook user fbUid, connected to username (or null: signing in with it makes a user). */
    public synchronized void addFacebookAccount(String fbAccessToken, long fbUid, String username) {
        mFacebookTokens.put(fbAccessToken, fbUid);
        if (username != null) user(username).fbUid = fbUid;
    }

    /** Puts a system alert (title and message, or a page's url; null leaves one out) into the next API reply (not an analytics one). */
    public synchronized void alertNext(String title, String message, String url) {
        mAlert = obj("title", title, "message", message, "url", url);
    }

    /** The push token the user's device last sent (update_apns), or null. */
    public synchronized String deviceToken(long userId) {
        return mUsers.get(userId).deviceToken;
    }

    /** Ends the user's sessions, as signing out on another device does: their requests get 401. */
    public synchronized void endSessions(String username) {
        long id = user(username).id;
        mSessions.values().removeIf(s -> s.userId == id);
    }

    /** Emails for which a password reset was asked, in order. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<String>(mPasswordResets);
    }

    /** The analytics events the app has sent, in order. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<JsonObject>(mEvents);
    }

    /** The invites sent, in order: inviter_id, hkey and the contacts with the fields the app sent. */
    public synchronized List<JsonObject> invites() {
        return new ArrayList<JsonObject>(mInvites);
    }

    /** Ids of the users who flagged the video. */
    public synchronized Set<Long> videoFlaggers(String hkey) {
        return new HashSet<Long>(video(hkey).flaggers);
    }

    /** Puts the user in the suggested categories list. */
    public synchronized void setCategory(String username, String categoryName, String imageUrl) {
        User u = user(username);
        u.categoryName = categoryName;
        u.categoryImageUrl = imageUrl;
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            r.relativeUrl = path + (query != null ? "?" + query : "");
            r.body = readAll(ex.getRequestBody());
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            List<String> segs = new ArrayList<String>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) segs.add(decode(s));
            }
            r.seg = segs.toArray(new String[segs.size()]);
            parseForm(query, r.params);
            if (r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(r.body, UTF8), r.params);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JsonObject answer;
            synchronized (this) {
                if (auth != null) {
                    r.session = authenticate(auth, r.relativeUrl, r.body);
                    if (r.session == null) throw new HttpError(401, "Bad or unknown Authorization");
                    r.user = mUsers.get(r.session.userId);
                }
                if (r.method.equals("GET") && r.seg.length > 1 && r.seg[0].equals(BUCKET)) {
                    Object[] object = mS3.get(decode(path.substring(1)));
                    if (object == null) throw new HttpError(404, "No such object");
                    send(ex, 200, (String) object[1], (byte[]) object[0]);
                    return;
                }
                if (is(r, "GET", "avatars", "*", "*")) {
                    User u = mUsers.get(Long.parseLong(r.seg[1]));
                    if (u == null) throw new HttpError(404, "No such user");
                    send(ex, 200, u.avatar != null ? u.avatarType : "image/png", u.avatar != null ? u.avatar : DEFAULT_AVATAR);
                    return;
                }
                try {
                    answer = route(r);
                } catch (AppError e) {
                    answer = obj("error", obj("code", e.code, "message", e.getMessage()));
                }
                if (mAlert != null && !is(r, "POST", "trackie.json")) {
                    answer.add("sys_alert", mAlert);
                    mAlert = null;
                }
            }
            send(ex, 200, "application/json; charset=utf-8", mGson.toJson(answer).getBytes(UTF8));
        } catch (HttpError e) {
            send(ex, e.status, "text/plain", String.valueOf(e.getMessage()).getBytes(UTF8));
        } catch (NumberFormatException e) {
            send(ex, 400, "text/plain", ("Bad number: " + e.getMessage()).getBytes(UTF8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    private JsonObject route(Req r) {
        String[] s = r.seg;
        // account
        if (is(r, "POST", "users", "sign_in.json")) return signIn(r);
        if (is(r, "POST", "users", "sign_up.json")) return signUp(r);
        if (is(r, "POST", "users", "sign_out.json")) return signOut(r);
        if (is(r, "POST", "users", "password.json")) return passwordReset(r);
        if (is(r, "POST", "users", "facebook_connect.json")) return facebookConnect(r);
        if (is(r, "GET", "users", "latest_follows.json")) return latestFollows(r);
        if (is(r, "GET", "users", "search.json")) return searchUsers(r);
        if (is(r, "PUT", "users", "settings.json")) return saveSettings(r);
        if (is(r, "GET", "users", "update_apns.json")) return updateApns(r);
        // app
        if (is(r, "GET", "app_init.json")) return appInit(r);
        if (is(r, "GET", "growl.json")) return growl(r);
        if (is(r, "GET", "suggested_list.json")) return suggestedList(r);
        if (is(r, "POST", "invite.json")) return invite(r);
        if (is(r, "POST", "trackie.json")) return track(r);
        // feeds
        if (is(r, "GET", "popular.json")) return videoPage(r, popular(r.user), null);
        if (is(r, "GET", "recent.json")) return videoPage(r, recent(r.user), null);
        if (is(r, "GET", "feed.json")) return feed(r);
        if (is(r, "GET", "search.json")) return videoPage(r, search(r.user, r.p("query", "")), null);
        if (is(r, "GET", "in", "*")) return byToken(r, strip(s[1], ".json"));
        // uploads
        if (is(r, "GET", "clips", "upload_token")) return uploadToken(r, "clips/");
        if (is(r, "GET", "videos", "music_token")) return uploadToken(r, "music/");
        if (is(r, "GET", "scenes", "upload_completed")) return uploadCompleted(r);
        // videos
        if (is(r, "POST", "videos", "create_basic")) return createVideo(r);
        if (is(r, "POST", "videos", "poll.json")) return poll(r);
        if (is(r, "GET", "videos", "*") && s[1].endsWith(".json")) {
            return obj("data", obj("video", videoJson(visibleVideo(strip(s[1], ".json"), r.user), r.user)));
        }
        if (is(r, "GET", "videos", "*", "edit.json")) return obj("data", obj("video", videoJson(ownVideo(r, s[1]), r.user)));
        if (is(r, "PUT", "videos", "*")) return editVideo(r, ownVideo(r, s[1]));
        if (is(r, "DELETE", "videos", "*")) return deleteVideo(ownVideo(r, s[1]));
        if (is(r, "POST", "videos", "*", "view_counter")) return viewCounter(r, s[1]);
        if (is(r, "GET", "videos", "*", "comments")) return comments(r, s[1]);
        if (is(r, "POST", "videos", "*", "comments")) return postComment(r, s[1]);
        if (is(r, "DELETE", "videos", "*", "comments", "*")) return deleteComment(r, s[1], s[3]);
        if (is(r, "POST", "videos", "*", "flags.json")) return flagVideo(r, s[1]);
        if (is(r, "GET", "videos", "*", "likes.json")) return userList(r, visibleVideo(s[1], r.user).likers);
        if (is(r, "GET", "videos", "*", "rejumps.json")) return userList(r, visibleVideo(s[1], r.user).rejumpers);
        if (is(r, "POST", "videos", "*", "likes")) return like(r, s[1], true, true);
        if (is(r, "DELETE", "videos", "*", "likes", "*")) return like(r, s[1], true, false);
        if (is(r, "POST", "videos", "*", "rejumps")) return like(r, s[1], false, true);
        if (is(r, "DELETE", "videos", "*", "rejumps", "*")) return like(r, s[1], false, false);
        // comments
        if (is(r, "POST", "comments", "*", "likes")) return likeComment(r, s[1], true);
        if (is(r, "DELETE", "comments", "*", "likes", "*")) return likeComment(r, s[1], false);
        if (is(r, "POST", "comments", "*", "flags.json")) return flagComment(r, s[1]);
        // per user: /{username}/...
        if (s.length == 2 && !RESERVED.contains(s[0])) {
            if (is(r, "GET", "*", "videos_owned.json")) return videoPage(r, videos(r.user, v -> v.ownerId == user(s[0]).id), userJson(user(s[0]), r.user));
            if (is(r, "GET", "*", "profile_feed.json")) return profileFeed(r, user(s[0]));
            if (is(r, "GET", "*", "videos_contributed.json")) {
                long id = user(s[0]).id;
                return videoPage(r, videos(r.user, v -> v.ownerId != id && contributorIds(v).contains(id)), userJson(user(s[0]), r.user));
            }
            if (is(r, "GET", "*", "follows.json")) return followList(r, user(s[0]), true);
            if (is(r, "GET", "*", "followers.json")) return followList(r, user(s[0]), false);
            if (is(r, "POST", "*", "follow")) return followRequest(r, user(s[0]), true);
            if (is(r, "DELETE", "*", "follow")) return followRequest(r, user(s[0]), false);
            if (is(r, "PUT", "*", "settings.json")) return uploadAvatar(r, s[0]);
        }
        throw new HttpError(404, "No endpoint " + r.method + " " + r.relativeUrl);
    }

    /** Matches method and path segments; "*" matches any one segment. */
    private static boolean is(Req r, String method, String... pattern) {
        if (!r.method.equals(method) || r.seg.length != pattern.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(r.seg[i])) return false;
        }
        return true;
    }

    private Session authenticate(String auth, String relativeUrl, byte[] body) {
        Matcher m = AUTH.matcher(auth);
        Session s = m.matches() ? mSessions.get(m.group(1)) : null;
        if (s == null) return null;
        String signature = m.group(2).toLowerCase(Locale.US);
        boolean ok = signature.equals(hmacSha1Hex(s.secret, relativeUrl + "\n" + hex(digest("SHA-1", body))));
        // a request without content (GET, DELETE, POST with null content) signs the URL alone
        if (!ok && body.length == 0) ok = signature.equals(hmacSha1Hex(s.secret, relativeUrl));
        return ok ? s : null;
    }

    private static User me(Req r) {
        if (r.user == null) throw new HttpError(401, "Sign in first");
        return r.user;
    }

    // ---------------------------------------------------------------- account

    private JsonObject signIn(Req r) {
        User u = userByEmail(r.p("email", "").trim());
        if (u == null || !u.password.equals(r.p("password", ""))) throw new AppError(401, "Wrong email or password");
        return sessionAnswer(u, newSession(u), null);
    }

    private JsonObject signUp(Req r) {
        String first = r.p("first_name", "").trim(), last = r.p("last_name", "").trim();
        String email = r.p("email", "").trim(), password = r.p("password", "");
        if (first.isEmpty()) throw new AppError(422, "First name is required");
        checkNewEmail(email);
        if (password.length() < 5) throw new AppError(422, "Password is too short (5 characters at least)");
        User u = newUser(first, last, email, password);
        return sessionAnswer(u, newSession(u), null);
    }

    private void checkNewEmail(String email) {
        if (!EMAIL.matcher(email).matches()) throw new AppError(422, "Email is not valid");
        if (userByEmail(email) != null) throw new AppError(422, "This email is already registered");
    }

    /** Closes the session that signed the request. */
    private JsonObject signOut(Req r) {
        me(r);
        mSessions.remove(r.session.token);
        return obj("data", obj("signed_out", true));
    }

    /** Known emails get (in the real service, by mail) password reset instructions. */
    private JsonObject passwordReset(Req r) {
        User u = userByEmail(r.p("email", "").trim());
        if (u == null) throw new AppError(404, "There is no account with this email");
        mPasswordResets.add(u.email);
        return obj("data", obj("email", u.email));
    }

    /**
     * Signed: connects the Facebook account to the signed-in user ("dupe" when another user has
     * it). Unsigned: signs in the user the Facebook account belongs to, made first ("new") when there is none.
     */
    private JsonObject facebookConnect(Req r) {
        Long fbUid = mFacebookTokens.get(r.p("fb_access_token", ""));
        if (fbUid == null) throw new AppError(401, "The Facebook token is not valid");
        User owner = mUsers.values().stream().filter(u -> fbUid.equals(u.fbUid)).findFirst().orElse(null);
        if (r.user == null) {
            if (owner != null) return sessionAnswer(owner, newSession(owner), "ok");
            owner = newUser("fb" + fbUid, "", fbUid + "@facebook.example", randomHex(16));
            owner.fbUid = fbUid;
            return sessionAnswer(owner, newSession(owner), "new");
        }
        if (owner != null && owner != r.user) return sessionAnswer(r.user, r.session, "dupe");
        r.user.fbUid = fbUid;
        return sessionAnswer(r.user, r.session, "ok");
    }

    private JsonObject sessionAnswer(User u, Session s, String connect) {
        return obj("data", obj("user", userJson(u, u), "secret", s.secret, "access_token", s.token, "connect", connect));
    }

    private JsonObject saveSettings(Req r) {
        User u = me(r);
        String email = r.p("user[email]");
        if (email != null && !email.trim().equalsIgnoreCase(u.email)) {
            checkNewEmail(email.trim());
            u.email = email.trim();
        }
        u.firstName = r.p("user[first_name]", u.firstName);
        u.lastName = r.p("user[last_name]", u.lastName);
        u.tagline = r.p("user[tagline]", u.tagline);
        u.website = r.p("user[website]", u.website);
        for (String key : OPTIONS) {
            String v = r.p("user[" + key + "]");
            if (v != null) u.opts.put(key, v.equals("1") || v.equals("true"));
        }
        return obj("data", obj("user", userJson(u, u)));
    }

    private JsonObject uploadAvatar(Req r, String username) {
        User u = me(r);
        if (!u.username.equals(username)) throw new AppError(403, "You can only change your own picture");
        String[] type = new String[1];
        byte[] picture = multipartFile(r, "user[avatar]", type);
        if (picture == null || picture.length == 0) throw new AppError(422, "No picture in the request");
        u.avatar = picture;
        u.avatarType = type[0];
        u.avatarVersion++;
        return obj("data", obj("user", userJson(u, u)));
    }

    private JsonObject updateApns(Req r) {
        User u = me(r);
        String token = r.p("device_token", "");
        if (token.isEmpty()) throw new AppError(422, "device_token is required");
        u.deviceToken = token;
        return obj("data", obj("udid", r.p("udid"), "device_token", token));
    }

    private JsonObject appInit(Req r) {
        if ("1".equals(r.p("app_install"))) mInstalls++;
        // A signed-in app learns whom its user follows (the app stores sync.latest_follows).
        return obj("data", obj("server_time", now(), "installs", mInstalls, "user", r.user != null ? userJson(r.user, r.user) : null),
                "sync", r.user != null ? obj("latest_follows", latestFollowsOf(r.user)) : null);
    }

    /** The analytics upload: a gzipped JSON list of events, signed with bin. */
    private JsonObject track(Req r) {
        String rtime = r.p("rtime", "");
        if (!r.p("bin", "").equals(hex(digest("SHA-1", (rtime + TRACKING_SECRET).getBytes(UTF8))))) {
            throw new HttpError(401, "Bad bin");
        }
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(r.body));
            JsonArray events = mGson.fromJson(new String(readAll(in), UTF8), JsonArray.class);
            events.forEach(e -> mEvents.add(e.getAsJsonObject()));
            return obj("data", obj("received", events.size()));
        } catch (IOException | RuntimeException e) {
            throw new HttpError(400, "Not a gzipped JSON list: " + e.getMessage());
        }
    }

    /** Counters for the signed-in user, each with the time of its latest item. */
    private JsonObject growl(Req r) {
        User me = me(r);
        long[] follows = new long[2], comments = new long[2], likes = new long[2], clips = new long[2],
                following = new long[2], invites = new long[2]; // count, latest time
        for (Follow f : mFollows) {
            if (f.to == me.id) count(follows, f.ts);
        }
        for (Video v : mVideos.values()) {
            if (v.ownerId == me.id) {
                v.likers.forEach((id, ts) -> { if (id != me.id) count(likes, ts); });
                for (Clip c : clipsOf(v)) {
                    if (c.userId != me.id) count(clips, c.recordedTs);
                }
            } else if (isFollowing(me.id, v.ownerId) && visible(v, me)) {
                count(following, v.createdTs);
            }
            if (v.invitees.contains(me.id)) count(invites, v.createdTs);
        }
        for (Comment c : mComments.values()) {
            if (mVideos.get(c.hkey).ownerId == me.id && c.userId != me.id) count(comments, c.createdTs);
        }
        return obj("data", obj("following_items_count", following[0], "last_following_at", following[1],
                "news_items_count", follows[0] + comments[0] + likes[0] + clips[0],
                "last_news_at", Math.max(Math.max(follows[1], comments[1]), Math.max(likes[1], clips[1])),
                "invites_count", invites[0], "last_invites_at", invites[1], "follows_count", follows[0],
                "comments_count", comments[0], "likes_count", likes[0], "addclips_count", clips[0]));
    }

    private static void count(long[] counter, long ts) {
        counter[0]++;
        counter[1] = Math.max(counter[1], ts);
    }

    // ---------------------------------------------------------------- users and follows

    /** filter=likes: the videos the user liked; otherwise (posts) his own, rejumped and contributed ones. */
    private JsonObject profileFeed(Req r, User u) {
        boolean likes = "likes".equals(r.p("filter"));
        return videoPage(r, videos(r.user, v -> likes ? v.likers.containsKey(u.id) : v.ownerId == u.id
                || v.rejumpers.containsKey(u.id) || contributorIds(v).contains(u.id)), userJson(u, r.user));
    }

    /** The user's follows (or followers), latest first; followed_ids are the signed-in user's. */
    private JsonObject followList(Req r, User u, boolean follows) {
        List<User> list = new ArrayList<User>();
        for (int i = mFollows.size() - 1; i >= 0; i--) {
            Follow f = mFollows.get(i);
            if (follows ? f.from == u.id : f.to == u.id) list.add(mUsers.get(follows ? f.to : f.from));
        }
        JsonObject data = userPage(r, list, r.p("size"));
        if (r.user != null) data.add("followed_ids", mGson.toJsonTree(followeeIds(r.user)));
        return obj("data", data);
    }

    private JsonObject followRequest(Req r, User u, boolean follow) {
        User me = me(r);
        if (u == me) throw new AppError(422, "You cannot follow yourself");
        if (follow) follow(me, u);
        else mFollows.removeIf(f -> f.from == me.id && f.to == u.id);
        return obj("data", obj("user", userJson(u, me), "following", follow));
    }

    private JsonObject latestFollows(Req r) {
        User me = me(r);
        return obj("data", obj("user_id", me.id), "sync", obj("latest_follows", latestFollowsOf(me)));
    }

    private List<JsonObject> latestFollowsOf(User me) {
        List<JsonObject> users = new ArrayList<JsonObject>();
        for (int i = mFollows.size() - 1; i >= 0 && users.size() < PAGE_SIZE; i--) {
            if (mFollows.get(i).from == me.id) users.add(userJson(mUsers.get(mFollows.get(i).to), me));
        }
        return users;
    }

    private JsonObject searchUsers(Req r) {
        String q = r.p("query", "").trim().toLowerCase(Locale.US);
        return obj("data", userPage(r, mUsers.values().stream().filter(u -> !q.isEmpty() && (u.username.contains(q)
                || fullName(u).toLowerCase(Locale.US).contains(q))).collect(Collectors.toList()), null));
    }

    /** list_type=categories: the users standing for a category; otherwise users not followed yet. */
    private JsonObject suggestedList(Req r) {
        boolean categories = "categories".equals(r.p("list_type"));
        List<User> list = mUsers.values().stream().filter(u -> u != r.user && (categories ? u.categoryName != null
                : r.user == null || !isFollowing(r.user.id, u.id))).collect(Collectors.toList());
        list.sort((a, b) -> followerCount(b) - followerCount(a));
        return obj("data", userPage(r, list, null));
    }

    private JsonObject userList(Req r, Map<Long, Long> usersByTime) {
        List<User> list = new ArrayList<User>();
        for (Long id : usersByTime.keySet()) list.add(0, mUsers.get(id));
        return obj("data", userPage(r, list, r.p("num_records")));
    }

    /** Records the invite; invited app users may then see and join a private video. */
    private JsonObject invite(Req r) {
        User me = me(r);
        String hkey = r.p("hkey", "");
        Video v = hkey.isEmpty() || hkey.equals("null") ? null : visibleVideo(hkey, me);
        JsonArray contacts = new JsonArray();
        JsonObject contact = null;
        for (String[] kv : r.params) {
            if (!kv[0].startsWith("contacts[][")) continue;
            String field = kv[0].substring("contacts[][".length(), kv[0].length() - 1);
            if (field.equals("name") || contact == null) contacts.add(contact = new JsonObject());
            contact.addProperty(field, kv[1]);
            if (field.equals("user_id") && v != null && kv[1].matches("\\d+") && mUsers.containsKey(Long.parseLong(kv[1]))) {
                v.invitees.add(Long.parseLong(kv[1]));
            }
        }
        if (contacts.size() == 0) throw new AppError(422, "No contacts to invite");
        mInvites.add(obj("inviter_id", me.id, "hkey", hkey, "contacts", contacts));
        return obj("data", obj("invited", contacts.size()));
    }

    // ---------------------------------------------------------------- videos

    private JsonObject createVideo(Req r) {
        User me = me(r);
        String title = r.p("title", "").trim();
        if (title.isEmpty()) throw new AppError(422, "Title is required");
        Video v = newVideo(me, title, null);
        applyVideoFields(v, r, "", "");
        return obj("data", obj("video", videoJson(v, me)));
    }

    /** Takes the fields sent as name (create) or video[name] (edit). */
    private void applyVideoFields(Video v, Req r, String pre, String post) {
        String musicUrl = r.p(pre + "music_url" + post);
        if (musicUrl != null && !musicUrl.isEmpty() && !mS3.has(r.p(pre + "music_bucket" + post, BUCKET), musicUrl)) {
            throw new AppError(404, "The music file was not uploaded");
        }
        for (String[] kv : r.params) {
            if (!kv[0].startsWith(pre) || !kv[0].endsWith(post)) continue;
            String x = kv[1];
            switch (kv[0].substring(pre.length(), kv[0].length() - post.length())) {
                case "title": if (!x.trim().isEmpty()) v.title = x.trim(); break;
                case "description": v.description = x; break;
                case "filter_id": v.filterId = Integer.parseInt(x); break;
                case "music_id": v.musicId = Integer.parseInt(x); break;
                case "music_mode": v.musicMode = Integer.parseInt(x); break;
                case "music_level": v.musicLevel = Integer.parseInt(x); break;
                case "permission_type": v.permissionType = Integer.parseInt(x); break;
                case "viewability_type": v.viewabilityType = Integer.parseInt(x); break;
                case "status": v.status = Integer.parseInt(x); break;
                case "owner_approval_required": v.ownerApproval = x.equals("true") || x.equals("1"); break;
                case "music_url": v.musicUrl = x; break;
                case "music_bucket": v.musicBucket = x; break;
                case "music_title": v.musicTitle = x; break;
                default: break;
            }
        }
    }

    /**
     * PUT /videos/{hkey}: with hkey in the body, the clip lists (active and inactive become the
     * scene's clips and unused clips, in the order sent; removed ones leave); otherwise the
     * video[...] fields.
     */
    private JsonObject editVideo(Req r, Video v) {
        if (r.p("hkey") == null) {
            applyVideoFields(v, r, "video[", "]");
        } else {
            List<SceneClip> all = allSceneClips(v);
            List<SceneClip> active = sceneClips(r, "active_scene_clips", v, all);
            List<SceneClip> inactive = sceneClips(r, "inactive_scene_clips", v, all);
            sceneClips(r, "removed_scene_clips", v, all);
            v.clips.clear();
            v.clips.addAll(active);
            v.unused.clear();
            v.unused.addAll(inactive);
        }
        return obj("data", obj("video", videoJson(v, r.user)));
    }

    /** The scene clips sent as K[][field] groups, by id (or clip_id when id is 0), with their new values. */
    private List<SceneClip> sceneClips(Req r, String key, Video v, List<SceneClip> all) {
        List<SceneClip> out = new ArrayList<SceneClip>();
        Map<String, String> entry = new HashMap<String, String>();
        List<String[]> params = new ArrayList<String[]>(r.params);
        params.add(new String[] {key + "[][end]", null});
        for (String[] kv : params) {
            if (!kv[0].startsWith(key + "[][")) continue;
            String field = kv[0].substring(key.length() + 3, kv[0].length() - 1);
            if ((entry.containsKey(field) || kv[1] == null) && !entry.isEmpty()) {
                out.add(updateSceneClip(entry, v, all));
                entry.clear();
            }
            entry.put(field, kv[1]);
        }
        return out;
    }

    private SceneClip updateSceneClip(Map<String, String> e, Video v, List<SceneClip> all) {
        long id = Long.parseLong(e.containsKey("id") ? e.get("id") : "0");
        long clipId = Long.parseLong(e.containsKey("clip_id") ? e.get("clip_id") : "0");
        SceneClip found = all.stream().filter(sc -> id != 0 ? sc.id == id : sc.clipId == clipId).findFirst().orElse(null);
        if (found == null) throw new AppError(404, "No clip " + (id != 0 ? id : clipId) + " in video " + v.hkey);
        if (e.containsKey("start_time")) found.start = Double.parseDouble(e.get("start_time"));
        if (e.containsKey("end_time")) found.end = Double.parseDouble(e.get("end_time"));
        if (e.containsKey("rotate")) found.rotate = Integer.parseInt(e.get("rotate"));
        if (e.containsKey("class_type")) found.classType = e.get("class_type");
        if (found.end < found.start) throw new AppError(422, "A clip ends before it starts");
        return found;
    }

    private JsonObject deleteVideo(Video v) {
        mVideos.remove(v.hkey);
        mDeleted.add(v.hkey);
        mComments.values().removeIf(c -> c.hkey.equals(v.hkey));
        return obj("data", obj("hkey", v.hkey, "deleted", true));
    }

    private JsonObject viewCounter(Req r, String hkey) {
        Video v = visibleVideo(hkey, r.user);
        v.views++;
        return obj("data", obj("views", v.views));
    }

    /** The asked videos as they are now; deleted or disabled ones are listed as disabled. */
    private JsonObject poll(Req r) {
        JsonArray videos = new JsonArray(), disabled = new JsonArray();
        for (String hkey : r.p("hkeys", "").split(",")) {
            Video v = mVideos.get(hkey.trim());
            if ((v == null && mDeleted.contains(hkey.trim())) || (v != null && disabled(v))) {
                disabled.add(mGson.toJsonTree(hkey.trim()));
            } else if (v != null && visible(v, r.user)) {
                videos.add(videoJson(v, r.user));
            }
        }
        return obj("data", obj("videos", videos, "disabled", disabled));
    }

    /** The invite link's video; a signed-in visitor becomes an invitee. */
    private JsonObject byToken(Req r, String token) {
        for (Video v : mVideos.values()) {
            if (v.inviteToken.equals(token) && !disabled(v)) {
                if (r.user != null) v.invitees.add(r.user.id);
                return obj("data", obj("video", videoJson(v, r.user)));
            }
        }
        throw new AppError(404, "This invite link is not valid");
    }

    private JsonObject like(Req r, String hkey, boolean like, boolean add) {
        User me = me(r);
        Video v = visibleVideo(hkey, me);
        Map<Long, Long> users = like ? v.likers : v.rejumpers;
        if (add) users.putIfAbsent(me.id, now());
        else users.remove(me.id);
        return obj("data", obj(like ? "total_likes" : "total_rejumps", users.size(), "video", videoJson(v, me)));
    }

    private JsonObject flagVideo(Req r, String hkey) {
        visibleVideo(hkey, me(r)).flaggers.add(r.user.id);
        return obj("data", obj("hkey", hkey, "flagged", true));
    }

    // ---------------------------------------------------------------- comments

    private JsonObject comments(Req r, String hkey) {
        List<Comment> list = commentsOf(visibleVideo(hkey, r.user));
        Collections.reverse(list);
        int[] range = range(r.p("paging_key"), list.size(), PAGE_SIZE);
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Comment c : list.subList(range[0], range[1])) out.add(commentJson(c, r.user));
        return obj("data", obj("comments", out, "paging_key", nextKey(range, list.size())));
    }

    private JsonObject postComment(Req r, String hkey) {
        User me = me(r);
        Video v = visibleVideo(hkey, me);
        String message = r.p("message", "").trim();
        if (message.isEmpty()) throw new AppError(422, "The comment is empty");
        Comment c = newComment(v, me, message);
        return obj("data", obj("comment", commentJson(c, me), "video", videoJson(v, me)));
    }

    /** The comment's writer or the video's owner may delete it. */
    private JsonObject deleteComment(Req r, String hkey, String commentId) {
        User me = me(r);
        Video v = visibleVideo(hkey, me);
        Comment c = mComments.get(Long.parseLong(commentId));
        if (c == null || !c.hkey.equals(v.hkey)) throw new AppError(404, "No such comment");
        if (c.userId != me.id && v.ownerId != me.id) throw new AppError(403, "You cannot delete this comment");
        mComments.remove(c.id);
        return obj("data", obj("total_likes", c.likers.size(), "total_comments", commentsOf(v).size()));
    }

    private JsonObject likeComment(Req r, String commentId, boolean like) {
        User me = me(r);
        Comment c = comment(commentId);
        if (like) c.likers.add(me.id);
        else c.likers.remove(me.id);
        return obj("data", obj("total_likes", c.likers.size(), "liked", like));
    }

    private JsonObject flagComment(Req r, String commentId) {
        Comment c = comment(commentId);
        c.flaggers.add(me(r).id);
        return obj("data", obj("comment_id", c.id, "flagged", true));
    }

    // ---------------------------------------------------------------- uploads

    private JsonObject uploadToken(Req r, String kind) {
        User me = me(r);
        String sessionToken = randomHex(24);
        mS3.allow(sessionToken);
        return obj("data", obj("bucket", BUCKET, "key_prefix", kind + me.id + "/", "endpoint", mS3.url(),
                "credentials", obj("access_key_id", "AKSTANDIN" + me.id, "secret_access_key", randomHex(20),
                        "session_token", sessionToken)));
    }

    /** Joins an uploaded clip to the scene's video, which is rendered at once (no longer outdated). */
    private JsonObject uploadCompleted(Req r) {
        User me = me(r);
        long sceneId = Long.parseLong(r.p("scene_id", "0"));
        Video v = null;
        for (Video x : mVideos.values()) {
            if (x.sceneId == sceneId && visible(x, me)) v = x;
        }
        if (v == null) throw new AppError(404, "No such scene");
        String key = r.p("file_path", "");
        if (!mS3.has(r.p("bucket", BUCKET), key)) throw new AppError(404, "The clip was not uploaded: " + key);
        if (v.ownerId != me.id && v.status == 1) throw new AppError(403, "Recording is locked for this video");
        if (v.ownerId != me.id && v.permissionType != 0 && !v.invitees.contains(me.id)) {
            throw new AppError(403, "Only invited people can add clips to this video");
        }
        for (SceneClip sc : allSceneClips(v)) {
            if (key.equals(mClips.get(sc.clipId).key)) return obj("data", obj("video", videoJson(v, me)));
        }
        joinClip(v, newClip(me, key, Double.parseDouble(r.p("duration", "0"))), me);
        return obj("data", obj("video", videoJson(v, me)));
    }

    // ---------------------------------------------------------------- video lists

    /** Videos of the user and of the users he follows, and those they joined, liked or rejumped, and those he is invited to. */
    private JsonObject feed(Req r) {
        User me = me(r);
        Map<Video, long[]> events = new HashMap<Video, long[]>(); // reason, actor, time
        for (Video v : mVideos.values()) {
            if (!visible(v, me)) continue;
            if (v.ownerId == me.id || isFollowing(me.id, v.ownerId)) event(events, v, 1, v.ownerId, v.createdTs);
            if (v.invitees.contains(me.id)) event(events, v, 5, v.ownerId, v.createdTs);
            for (Clip c : clipsOf(v)) {
                if (c.userId != v.ownerId && isFollowing(me.id, c.userId)) event(events, v, 2, c.userId, c.recordedTs);
            }
            v.likers.forEach((id, ts) -> { if (isFollowing(me.id, id)) event(events, v, 3, id, ts); });
            v.rejumpers.forEach((id, ts) -> { if (isFollowing(me.id, id)) event(events, v, 4, id, ts); });
        }
        List<Video> list = new ArrayList<Video>(events.keySet());
        list.sort((a, b) -> events.get(a)[2] != events.get(b)[2] ? Long.compare(events.get(b)[2], events.get(a)[2])
                : Long.compare(b.id, a.id));
        int[] range = range(r.p("paging_key"), list.size(), PAGE_SIZE);
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Video v : list.subList(range[0], range[1])) {
            long[] e = events.get(v);
            JsonObject j = videoJson(v, me);
            j.addProperty("feed_reason", e[0]);
            j.add("feed_actor", userJson(mUsers.get(e[1]), me));
            j.addProperty("feed_score", e[2]);
            j.addProperty("sort_ts", e[2]);
            out.add(j);
        }
        return obj("data", obj("videos", out, "paging_key", nextKey(range, list.size())));
    }

    private static void event(Map<Video, long[]> events, Video v, long reason, long actor, long ts) {
        if (!events.containsKey(v) || events.get(v)[2] < ts) events.put(v, new long[] {reason, actor, ts});
    }

    /** Visible videos that have clips, latest first. */
    private List<Video> recent(User viewer) {
        return videos(viewer, v -> !v.clips.isEmpty());
    }

    private List<Video> popular(User viewer) {
        List<Video> list = recent(viewer);
        list.sort((a, b) -> Long.compare(score(b), score(a)));
        return list;
    }

    private long score(Video v) {
        return 3L * v.likers.size() + 3L * v.rejumpers.size() + 2L * commentsOf(v).size() + v.views;
    }

    /** By words of the title, by #hashtag in title or description, by owner's or contributor's username. */
    private List<Video> search(User viewer, String query) {
        String q = query.trim().toLowerCase(Locale.US);
        String word = q.startsWith("#") ? q.substring(1) : q;
        List<Video> list = new ArrayList<Video>();
        if (word.isEmpty()) return list;
        Pattern tag = Pattern.compile("#" + Pattern.quote(word) + "(?![\\p{L}\\p{N}_])");
        for (Video v : recent(viewer)) {
            String text = (v.title + " " + (v.description != null ? v.description : "")).toLowerCase(Locale.US);
            boolean match = (!q.startsWith("#") && v.title.toLowerCase(Locale.US).contains(q)) || tag.matcher(text).find();
            for (Long id : contributorIds(v)) match |= mUsers.get(id).username.equalsIgnoreCase(word);
            if (match || mUsers.get(v.ownerId).username.equalsIgnoreCase(word)) list.add(v);
        }
        return list;
    }


    private JsonObject videoPage(Req r, List<Video> list, JsonObject user) {
        int[] range = range(r.p("paging_key"), list.size(), PAGE_SIZE);
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Video v : list.subList(range[0], range[1])) out.add(videoJson(v, r.user));
        return obj("data", obj("videos", out, "paging_key", nextKey(range, list.size()), "user", user));
    }

    private JsonObject userPage(Req r, List<User> list, String size) {
        int pageSize = size != null && size.matches("[1-9]\\d{0,3}") ? Integer.parseInt(size) : PAGE_SIZE;
        int[] range = range(r.p("paging_key"), list.size(), pageSize);
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (User u : list.subList(range[0], range[1])) out.add(userJson(u, r.user));
        return obj("users", out, "paging_key", nextKey(range, list.size()));
    }

    /** The paging key is the offset of the next page; empty or missing means the first page. */
    private static int[] range(String pagingKey, int total, int size) {
        int from = pagingKey == null || pagingKey.isEmpty() ? 0 : Math.max(0, Math.min(Integer.parseInt(pagingKey), total));
        return new int[] {from, Math.min(total, from + size)};
    }

    private static String nextKey(int[] range, int total) {
        return range[1] < total ? String.valueOf(range[1]) : "";
    }

    // ---------------------------------------------------------------- JSON views

    private JsonObject userJson(User u, User viewer) {
        // participated (= added, the app's contributed): videos of others that hold a clip of the user
        long likes = 0, rejumps = 0, owned = 0, participated = 0;
        for (Video v : mVideos.values()) {
            if (v.likers.containsKey(u.id)) likes++;
            if (v.rejumpers.containsKey(u.id)) rejumps++;
            if (v.ownerId == u.id) owned++;
            else if (contributorIds(v).contains(u.id)) participated++;
        }
        JsonObject j = obj("id", u.id, "username", u.username, "first_name", u.firstName,
                "last_name", u.lastName, "full_name", fullName(u), "tagline", u.tagline,
                "gender", u.gender, "website", u.website, "fb_uid", u.fbUid,
                "profile_pic_small", pic(u, "small"), "profile_pic_medium", pic(u, "medium"),
                "followed_ids", followeeIds(u), "total_followers", followerCount(u),
                "total_followeds", followeeIds(u).size(), "total_likes", likes, "total_rejumps", rejumps,
                "total_videos_owned", owned, "total_videos_participated", participated,
                "total_videos_added", participated, "category_name", u.categoryName,
                "category_image_url", u.categoryImageUrl);
        if (viewer == u) {
            j.addProperty("email", u.email);
            u.opts.forEach(j::addProperty);
        }
        return j;
    }

    private JsonObject compactJson(User u) {
        return obj("id", u.id, "full_name", fullName(u), "username", u.username, "profile_pic_small", pic(u, "small"));
    }

    /** A video with no clips in use is outdated: there is nothing rendered to play yet. */
    private JsonObject videoJson(Video v, User viewer) {
        List<JsonObject> contributors = new ArrayList<JsonObject>(), likers = new ArrayList<JsonObject>(),
                latest = new ArrayList<JsonObject>(), cdata = new ArrayList<JsonObject>();
        for (Long id : contributorIds(v)) contributors.add(compactJson(mUsers.get(id)));
        List<Long> likerIds = new ArrayList<Long>(v.likers.keySet());
        for (int i = likerIds.size() - 1; i >= 0 && likers.size() < 5; i--) likers.add(compactJson(mUsers.get(likerIds.get(i))));
        List<Comment> comments = commentsOf(v);
        for (int i = comments.size() - 1; i >= 0 && latest.size() < 4; i--) {
            Comment c = comments.get(i);
            latest.add(obj("id", c.id, "message", c.message, "user", compactJson(mUsers.get(c.userId)), "created_ts", c.createdTs));
        }
        double duration = 0;
        long sortTs = v.createdTs;
        for (SceneClip sc : v.clips) {
            Clip c = mClips.get(sc.clipId);
            User u = mUsers.get(c.userId);
            cdata.add(obj("timestamp", duration, "duration", sc.end - sc.start, "user_id", u.id,
                    "username", u.username, "profile_pic_small", pic(u, "small")));
            duration += sc.end - sc.start;
            sortTs = Math.max(sortTs, c.recordedTs);
        }
        String play = v.clips.isEmpty() ? null : objectUrl(mClips.get(v.clips.get(0).clipId).key);
        return obj("id", v.id, "hkey", v.hkey, "title", v.title, "description", v.description,
                "created_ts", v.createdTs, "sort_ts", sortTs, "status", v.status, "duration", duration,
                "total_likes", v.likers.size(), "liked", viewer != null && v.likers.containsKey(viewer.id),
                "total_comments", comments.size(), "total_rejumps", v.rejumpers.size(),
                "rejumped", viewer != null && v.rejumpers.containsKey(viewer.id),
                "total_clips", v.clips.size(), "play_url", play, "play_lowq_url", play,
                "owner", userJson(mUsers.get(v.ownerId), viewer), "latest_likers", likers,
                "contributors", contributors, "contributors_count", contributors.size(), "cdata", cdata,
                "latest_comments", latest, "permission_type", v.permissionType,
                "owner_approval_required", v.ownerApproval, "viewability_type", v.viewabilityType,
                "feed_reason", 0, "feed_score", sortTs, "is_outdated", play == null, "is_outdated_lowq", play == null,
                "top_pick", false, "default_scene", sceneJson(v), "invite_url", mUrl + "/in/" + v.inviteToken,
                "music_title", v.musicTitle, "music_url", v.musicUrl, "music_id", v.musicId,
                "music_bucket", v.musicBucket, "music_level", v.musicLevel, "music_mode", v.musicMode,
                "filter_id", v.filterId);
    }

    private JsonObject sceneJson(Video v) {
        List<JsonObject> clips = new ArrayList<JsonObject>(), unused = new ArrayList<JsonObject>();
        for (SceneClip sc : v.clips) clips.add(sceneClipJson(v, sc));
        for (SceneClip sc : v.unused) unused.add(sceneClipJson(v, sc));
        return obj("id", v.sceneId, "scene_clips", clips, "unused_scene_clips", unused,
                "min_duration", 1.0, "max_duration", 60.0, "is_full", v.status == 1,
                "scene_type", "default", "instruction", "Add your clip to " + v.title,
                "instruct_template", "Add your clip to {title}", "video_id", v.id);
    }

    private JsonObject sceneClipJson(Video v, SceneClip sc) {
        Clip c = mClips.get(sc.clipId);
        JsonObject clip = obj("id", c.id, "clip_source_path", objectUrl(c.key), "recorded_at_ts", c.recordedTs,
                "duration", c.duration, "user", userJson(mUsers.get(c.userId), null));
        return obj("id", sc.id, "scene_id", v.sceneId, "clip_id", c.id, "clip", clip, "start_time", sc.start,
                "end_time", sc.end, "rotate", sc.rotate, "class_type", sc.classType);
    }

    private JsonObject commentJson(Comment c, User viewer) {
        return obj("id", c.id, "message", c.message, "user", userJson(mUsers.get(c.userId), viewer),
                "created_ts", c.createdTs, "liked", viewer != null && c.likers.contains(viewer.id),
                "total_likes", c.likers.size());
    }

    /** Builds an object from name, value pairs; null values are left out. */
    private JsonObject obj(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v != null) j.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : mGson.toJsonTree(v));
        }
        return j;
    }

    private String pic(User u, String size) {
        return mUrl + "/avatars/" + u.id + "/" + size + "?v=" + u.avatarVersion;
    }

    private String objectUrl(String key) {
        return mUrl + "/" + BUCKET + "/" + key;
    }

    // ---------------------------------------------------------------- state helpers

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private User newUser(String first, String last, String email, String password) {
        User u = new User();
        u.id = mNextId++;
        u.firstName = first;
        u.lastName = last;
        u.email = email;
        u.password = password;
        String base = (first + last).toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        base = base.isEmpty() || RESERVED.contains(base) ? "user" : base;
        u.username = base;
        for (int i = 2; userOrNull(u.username) != null; i++) u.username = base + i;
        for (String k : OPTIONS) u.opts.put(k, true);
        mUsers.put(u.id, u);
        return u;
    }

    private Session newSession(User u) {
        Session s = new Session(randomHex(16), randomHex(20), u.id);
        mSessions.put(s.token, s);
        return s;
    }

    private Video newVideo(User owner, String title, String description) {
        Video v = new Video();
        v.id = mNextId++;
        v.sceneId = mNextId++;
        v.ownerId = owner.id;
        v.title = title;
        v.description = description;
        v.createdTs = now();
        do {
            v.hkey = randomAlnum(10);
        } while (mVideos.containsKey(v.hkey) || mDeleted.contains(v.hkey));
        v.inviteToken = randomAlnum(12);
        mVideos.put(v.hkey, v);
        return v;
    }

    private Clip newClip(User u, String key, double duration) {
        Clip c = new Clip(mNextId++, u.id, key, duration);
        mClips.put(c.id, c);
        return c;
    }

    /** A clip by someone other than the owner waits among the unused ones when approval is required. */
    private void joinClip(Video v, Clip c, User by) {
        (v.ownerApproval && by.id != v.ownerId ? v.unused : v.clips).add(new SceneClip(mNextId++, c));
    }

    private Comment newComment(Video v, User u, String message) {
        Comment c = new Comment(mNextId++, u.id, v.hkey, message);
        mComments.put(c.id, c);
        return c;
    }

    private void follow(User from, User to) {
        if (!isFollowing(from.id, to.id)) mFollows.add(new Follow(from.id, to.id, now()));
    }

    private boolean isFollowing(long from, long to) {
        return mFollows.stream().anyMatch(f -> f.from == from && f.to == to);
    }

    private List<Long> followeeIds(User u) {
        return mFollows.stream().filter(f -> f.from == u.id).map(f -> f.to).collect(Collectors.toList());
    }

    private int followerCount(User u) {
        return (int) mFollows.stream().filter(f -> f.to == u.id).count();
    }

    /** The video's comments, oldest first; comments flagged by enough users are left out. */
    private List<Comment> commentsOf(Video v) {
        return mComments.values().stream().filter(c -> c.hkey.equals(v.hkey) && c.flaggers.size() < FLAGS_TO_DISABLE)
                .collect(Collectors.toList());
    }

    private Comment comment(String id) {
        Comment c = mComments.get(Long.parseLong(id));
        if (c == null) throw new AppError(404, "No such comment");
        return c;
    }

    private static List<SceneClip> allSceneClips(Video v) {
        List<SceneClip> all = new ArrayList<SceneClip>(v.clips);
        all.addAll(v.unused);
        return all;
    }

    private List<Clip> clipsOf(Video v) {
        return v.clips.stream().map(sc -> mClips.get(sc.clipId)).collect(Collectors.toList());
    }

    /** Users with a clip in use, the owner first when he has one. */
    private Set<Long> contributorIds(Video v) {
        Set<Long> ids = new LinkedHashSet<Long>();
        clipsOf(v).stream().filter(c -> c.userId == v.ownerId).forEach(c -> ids.add(c.userId));
        clipsOf(v).forEach(c -> ids.add(c.userId));
        return ids;
    }

    private static boolean disabled(Video v) {
        return v.flaggers.size() >= FLAGS_TO_DISABLE;
    }

    /** Public videos for all; private ones (viewability_type != 0) for owner, contributors and invitees. */
    private boolean visible(Video v, User viewer) {
        return !disabled(v) && (v.viewabilityType == 0 || viewer != null && (v.ownerId == viewer.id
                || v.invitees.contains(viewer.id) || contributorIds(v).contains(viewer.id)));
    }

    private Video video(String hkey) {
        Video v = mVideos.get(hkey);
        if (v == null) throw new AppError(404, "No such video");
        return v;
    }

    private Video visibleVideo(String hkey, User viewer) {
        Video v = video(hkey);
        if (!visible(v, viewer)) throw new AppError(disabled(v) ? 410 : 403, "This video is not available");
        return v;
    }

    private Video ownVideo(Req r, String hkey) {
        Video v = video(hkey);
        if (v.ownerId != me(r).id) throw new AppError(403, "Only the owner can change this video");
        return v;
    }

    /** The visible videos that pass the filter, latest first. */
    private List<Video> videos(User viewer, Predicate<Video> filter) {
        List<Video> list = mVideos.values().stream().filter(v -> visible(v, viewer) && filter.test(v)).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    private User userByEmail(String email) {
        return mUsers.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private User userOrNull(String username) {
        return mUsers.values().stream().filter(u -> username.equals(u.username)).findFirst().orElse(null);
    }

    private User user(String username) {
        User u = userOrNull(username);
        if (u == null) throw new AppError(404, "No user " + username);
        return u;
    }

    private static String fullName(User u) {
        return (u.firstName + " " + (u.lastName != null ? u.lastName : "")).trim();
    }

    // ---------------------------------------------------------------- bytes, forms, crypto

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseForm(String s, List<String[]> into) {
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) into.add(new String[] {decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1))});
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new HttpError(400, "Bad escape in " + s);
        }
    }

    /** Bytes (and content type, into type[0]) of the named file part of a multipart/form-data body. */
    private static byte[] multipartFile(Req r, String name, String[] type) {
        Matcher m = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)\"?").matcher(String.valueOf(r.contentType));
        if (!m.find()) return null;
        String body = new String(r.body, Charset.forName("ISO-8859-1")), delimiter = "--" + m.group(1);
        for (int at = body.indexOf(delimiter); at >= 0; ) {
            int headersEnd = body.indexOf("\r\n\r\n", at), next = body.indexOf("\r\n" + delimiter, at + delimiter.length());
            if (headersEnd < 0 || next < 0) return null;
            String headers = body.substring(at, headersEnd);
            if (headers.contains("name=\"" + name + "\"")) {
                Matcher t = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                type[0] = t.find() ? t.group(1).trim() : "application/octet-stream";
                return Arrays.copyOfRange(r.body, headersEnd + 4, next);
            }
            at = next + 2;
        }
        return null;
    }

    private static String strip(String s, String suffix) {
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmacSha1Hex(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(UTF8), "HmacSHA1"));
            return hex(mac.doFinal(text.getBytes(UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return hex(b);
    }

    private String randomAlnum(int length) {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(mRandom.nextInt(chars.length())));
        return sb.toString();
    }
}
