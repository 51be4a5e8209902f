// Stand-in for Twitter and Tumblr as the app's autosharing calls them (OAuth 1 sign-in, the account reads, the status update, the blog post): a plain stand-in, for tests and the start, that keeps the tokens it issues and the posts in memory.
package apiserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Twitter under /twitter and Tumblr under /tumblr of one loopback server: the app's settings
 * ijump.twitter_url and ijump.tumblr_url take those as the services' addresses. Each service hands
 * out request tokens (POST /oauth/request_token). Its login page is the service's own: {@link
 * #approve} does what that page does when an account allows the app, and gives the callback URL it
 * redirects to, with the verifier that POST /oauth/access_token trades, with the request token,
 * for an access token. Every other call must carry in its OAuth Authorization header an access
 * token that this service issued, otherwise it is refused with 401. Signatures are not checked. A
 * Tumblr account has one blog, named as the account.
 */
public class SocialServer {

    static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    static class Token {
        String key, service, secret, callback, account, verifier;
        boolean access;
    }

    private final HttpServer mServer;
    private final Gson mGson = new Gson();
    private final Random mRandom = new SecureRandom();
    private final Map<String, Token> mTokens = new HashMap<String, Token>();
    private final List<Map<String, String>> mPosts = new ArrayList<Map<String, String>>();

    SocialServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    /** The address for ijump.twitter_url. */
    public String twitterUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/twitter";
    }

    /** The address for ijump.tumblr_url. */
    public String tumblrUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/tumblr";
    }

    void stop() {
        mServer.stop(0);
    }

    /** The login page's part: the account allows the app; returns the callback URL with the verifier. */
    public synchronized String approve(String requestToken, String account) {
        Token t = mTokens.get(requestToken);
        t.account = account;
        t.verifier = random();
        return t.callback + "?oauth_token=" + requestToken + "&oauth_verifier=" + t.verifier;
    }

    /** The form fields of each status ("twitter") or blog post ("tumblr", with "blog") made, in order. */
    public synchronized List<Map<String, String>> posts(String service) {
        List<Map<String, String>> posts = new ArrayList<Map<String, String>>();
        for (Map<String, String> post : mPosts) {
            if (post.get("service").equals(service)) posts.add(Collections.unmodifiableMap(post));
        }
        return posts;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().split("/", 3);
            String service = path[1], call = ex.getRequestMethod() + " /" + path[2];
            List<String[]> form = new ArrayList<String[]>();
            ApiServer.parseForm(new String(ApiServer.readAll(ex.getRequestBody()), ApiServer.UTF8), form);
            Map<String, String> oauth = new HashMap<String, String>();
            Matcher m = OAUTH_PARAM.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            while (m.find()) oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            synchronized (this) {
                Token t = mTokens.get(oauth.get("oauth_token"));
                if (t != null && !t.service.equals(service)) t = null;
                if (call.equals("POST /oauth/request_token")) {
                    sendToken(ex, issue(service, oauth.get("oauth_callback"), null), "&oauth_callback_confirmed=true");
                } else if (call.equals("POST /oauth/access_token")) {
                    boolean verified = t != null && !t.access && t.verifier != null && t.verifier.equals(oauth.get("oauth_verifier"));
                    if (verified) mTokens.remove(t.key);
                    // The access-token answer carries only the token and secret here, whereas
                    // Twitter's also gives user_id and screen_name.
                    sendToken(ex, verified ? issue(service, null, t.account) : null, "");
                } else if (t == null || !t.access) {
                    send(ex, 401, service.equals("twitter")
                            ? map("errors", Collections.singletonList(map("code", 89, "message", "Invalid or expired token.")))
                            : map("meta", map("status", 401, "msg", "Not Authorized")));
                } else if (service.equals("twitter") && call.equals("GET /1.1/account/verify_credentials.json")) {
                    send(ex, 200, map("screen_name", t.account));
                } else if (service.equals("twitter") && call.equals("POST /1.1/statuses/update.json")) {
                    SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
                    twitterDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Any form is stored, even one without a status or one that repeats an earlier
                    // status, both of which Twitter refuses.
                    Map<String, String> status = post(service, t.account, form);
                    // The id goes out as a JSON string counting from 1, whereas Twitter sends a
                    // number, with id_str for the string.
                    send(ex, 200, map("id", status.get("id"), "text", status.get("status"), "created_at", twitterDate.format(new Date())));
                } else if (service.equals("tumblr") && call.equals("GET /v2/user/info")) {
                    send(ex, 200, map("meta", map("status", 200, "msg", "OK"), "response",
                            map("user", map("name", t.account, "blogs", Collections.singletonList(map("name", t.account))))));
                } else if (service.equals("tumblr") && call.equals("POST /v2/blog/" + t.account + ".tumblr.com/post")) {
                    Map<String, String> post = post(service, t.account, form);
                    post.put("blog", t.account);
                    // This id is a JSON string too, where Tumblr's answer gives a number.
                    send(ex, 201, map("meta", map("status", 201, "msg", "Created"), "response", map("id", post.get("id"))));
                } else {
                    send(ex, 404, map("error", "No such call: " + call));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ApiServer.send(ex, 400, "text/plain", String.valueOf(e).getBytes(ApiServer.UTF8));
        } finally {
            ex.close();
        }
    }

    private Token issue(String service, String callback, String account) {
        Token t = new Token();
        t.key = random();
        t.service = service;
        t.secret = random();
        t.callback = callback;
        t.account = account;
        t.access = account != null;
        mTokens.put(t.key, t);
        return t;
    }

    private Map<String, String> post(String service, String account, List<String[]> form) {
        Map<String, String> post = new LinkedHashMap<String, String>();
        for (String[] kv : form) post.put(kv[0], kv[1]);
        post.put("service", service);
        post.put("account", account);
        post.put("id", String.valueOf(mPosts.size() + 1));
        mPosts.add(post);
        return post;
    }

    /** The token step's form answer, or 401 when no token was issued. */
    private void sendToken(HttpExchange ex, Token t, String more) throws IOException {
        if (t == null) {
            ApiServer.send(ex, 401, "text/plain", "Invalid request token".getBytes(ApiServer.UTF8));
            return;
        }
        ApiServer.send(ex, 200, "application/x-www-form-urlencoded",
                ("oauth_token=" + t.key + "&oauth_token_secret=" + t.secret + more).getBytes(ApiServer.UTF8));
    }

    private void send(HttpExchange ex, int status, Object answer) throws IOException {
        ApiServer.send(ex, status, "application/json; charset=utf-8", mGson.toJson(answer).getBytes(ApiServer.UTF8));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private String random() {
        return Long.toHexString(mRandom.nextLong());
    }
}
