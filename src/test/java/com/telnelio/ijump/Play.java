package com.telnelio.ijump;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AppEventsLogger;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Settings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executor;

import apiserver.ApiServer;

/**
 * Plays the system for the screen tests: runs the started services of the given classes (others
 * are dropped) and idles the main looper, letting the loaders' threads finish, until a condition
 * holds. Also starts the API stand-in and reads its JSON, unsigned, and plays Facebook's part: its
 * Graph API's replies and where its login and requests pages end.
 */
public class Play {

    public interface Condition {
        boolean holds();
    }

    @SafeVarargs
    public static void until(Condition condition, Class<? extends IntentService>... services) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                for (Class<? extends IntentService> service : services) {
                    if (service.getName().equals(next.getComponent().getClassName())) {
                        Robolectric.buildIntentService(service, next).create().handleIntent();
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.holds()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The screen did not settle");
    }

    /** One round of until: idles the main looper and runs the started services of the given classes. */
    @SafeVarargs
    public static void runServices(Class<? extends IntentService>... services) {
        until(new Condition() {
            @Override
            public boolean holds() {
                return true;
            }
        }, services);
    }

    /** Starts the API stand-in (with the Twitter and Tumblr one beside it) on a free loopback port and points the app, and nothing else, at it. */
    public static ApiServer startServer() {
        ApiServer server = ApiServer.start(0);
        System.setProperty("ijump.base_url", server.url());
        System.setProperty("ijump.twitter_url", server.social().twitterUrl());
        System.setProperty("ijump.tumblr_url", server.social().tumblrUrl());
        System.setProperty("ijump.tracking_url", server.url());
        noFacebookNetwork();
        return server;
    }

    /** The "data" object of the stand-in's answer to an unsigned GET. */
    public static JsonObject get(ApiServer server, String path) throws Exception {
        InputStreamReader in = new InputStreamReader(new URL(server.url() + path).openStream(), "UTF-8");
        try {
            return new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("data");
        } finally {
            in.close();
        }
    }

    /**
     * Facebook's Graph API, for a test with {@code @Config(shadows = Play.FacebookGraph.class)}:
     * every request the SDK sends gets the reply set here, which the SDK reads as it would Facebook's.
     */
    @Implements(Request.class)
    public static class FacebookGraph {
        public static String sReply;
        @RealObject private Request mRequest;

        @Implementation
        protected Response executeAndWait() {
            HttpURLConnection reply = new HttpURLConnection(null) {
                @Override public InputStream getInputStream() { return new ByteArrayInputStream(sReply.getBytes(StandardCharsets.UTF_8)); }
                @Override public int getResponseCode() { return 200; }
                @Override public void connect() {}
                @Override public void disconnect() {}
                @Override public boolean usingProxy() { return false; }
            };
            return Request.executeConnectionAndWait(reply, Arrays.asList(mRequest)).get(0);
        }
    }

    /** Facebook's page in the SDK's latest dialog (login, requests) ends by going to its redirect. */
    public static void facebookPageAnswers(String redirect) {
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The SDK's login screen, which the activity started, logs in on Facebook's page and hands its result back. */
    public static void facebookLogin(Activity from, String token) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // The installed app holds the INTERNET permission its manifest asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
        shadowOf(login.get()).setCallingPackage(from.getPackageName());
        login.setup();
        facebookPageAnswers("fbconnect://success#access_token=" + token + "&expires_in=3600");
        shadowOf(from).receiveResult(started.intent, shadowOf(login.get()).getResultCode(),
                shadowOf(login.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Activities extending TelnelioBaseActivity report to Facebook on resume: nothing may leave. */
    public static void noFacebookNetwork() {
        Settings.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
    }
}
