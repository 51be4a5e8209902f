package com.telnelio.ijump;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AppEventsLogger;
import com.facebook.Settings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Executor;

import apiserver.ApiServer;

/**
 * Plays the system for the screen tests: runs the started services of the given classes (others
 * are dropped) and idles the main looper, letting the loaders' threads finish, until a condition
 * holds. Also starts the API stand-in and reads its JSON, unsigned.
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
