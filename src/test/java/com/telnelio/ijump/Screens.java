package com.telnelio.ijump;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AppEventsLogger;
import com.facebook.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import apiserver.ApiServer;

/**
 * For the screen tests of comments, search, invites, settings and push: the API stand-in with the
 * app pointed at it and the Facebook SDK kept off the network, and a loop that plays the system
 * (runs the started services of the named classes, idles the main looper, gives loader threads
 * time) until the screen shows what the test waits for.
 */
public class Screens {

    public interface Condition {
        boolean holds();
    }

    public static ApiServer startServer() {
        ApiServer server = ApiServer.start(0);
        System.setProperty("ijump.base_url", server.url());
        Settings.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        return server;
    }

    @SafeVarargs
    public static void settle(Condition until, Class<? extends IntentService>... services) {
        List<Class<? extends IntentService>> run = Arrays.asList(services);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                for (Class<? extends IntentService> c : run) {
                    if (c.getName().equals(next.getComponent().getClassName())) {
                        Robolectric.buildIntentService(c, next).create().handleIntent();
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (until.holds()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The screen did not get there");
    }
}
