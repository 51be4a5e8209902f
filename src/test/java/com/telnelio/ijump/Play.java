package com.telnelio.ijump;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.facebook.AppEventsLogger;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Plays the system for the tests and the start. The screens that {@link #start} and {@link #open}
 * launch form a task: launching one pauses and stops the one below, a finished one is taken away
 * (its result handed to the one that started it for a result, which is restarted), and
 * FLAG_ACTIVITY_CLEAR_TASK and CLEAR_TOP drop the screens they drop. {@link #settle} runs the
 * started services of the given classes (others are dropped; {@code IntentService.class} runs
 * all), launches the activities the app starts while a task is shown, and idles the main looper
 * until nothing more happens; {@link #until} repeats it, letting the app's background threads
 * (loaders, tasks) run, until a condition holds. Also starts the API stand-in and reads its JSON,
 * unsigned, and plays Facebook's part: its Graph API's replies and where its pages end.
 */
public class Play {
    /**
     * The task as a stack: push and peek work on the head, so the head is always the top screen.
     */
    private static final Deque<ActivityController<? extends Activity>> sTask = new ArrayDeque<ActivityController<? extends Activity>>();
    /**
     * Every intent the system took, in order: screens launched and services run or dropped.
     * started() filters it.
     */
    private static final List<Intent> sStarted = new ArrayList<Intent>();
    /**
     * Request code per launched screen, -1 when it was not launched for a result.
     */
    private static final Map<Activity, Integer> sRequestCodes = new HashMap<Activity, Integer>();
    private static Application sApp;

    private static Application app() {
        // Robolectric gives each test a new application, so a change of instance marks a new test.
        // Every entry point calls this first so no static state leaks from the previous test.
        if (sApp != RuntimeEnvironment.getApplication()) {
            // A new test: the previous one's screens and services are gone
            sApp = RuntimeEnvironment.getApplication();
            sTask.clear();
            sStarted.clear();
            sRequestCodes.clear();
            // The installed app holds the INTERNET permission its manifest asks for (the Facebook SDK checks)
            shadowOf(sApp).grantPermissions(Manifest.permission.INTERNET);
        }
        return sApp;
    }

    /** Launches the screen as the launcher does, as the first of a new task. */
    public static <T extends Activity> T start(Intent intent) {
        app();
        // A launcher start begins a new task. Starts still queued from before are dropped so
        // open() and step() don't launch them over it.
        sTask.clear();
        shadowOf(sApp).clearNextStartedActivities();
        return launch(intent, -1);
    }

    public static <T extends Activity> T start(Class<? extends Activity> screen) {
        return start(new Intent(app(), screen));
    }

    /** Launches the screen the app started last over the task's top one. */
    public static <T extends Activity> T open() {
        ShadowActivity.IntentForResult next = shadowOf(app()).getNextStartedActivityForResult();
        assertNotNull("No screen was started", next);
        // Robolectric queues each start twice, with and without its request code. Taking from both
        // keeps the two queues in step.
        shadowOf(sApp).getNextStartedActivity();
        sStarted.add(next.intent);
        T screen = launch(next.intent, next.requestCode);
        idle();
        return screen;
    }

    /** The request code the screen was launched with for a result, else -1. */
    public static int requestCode(Activity screen) {
        // Unboxing: a screen not launched through Play throws NullPointerException here.
        return sRequestCodes.get(screen);
    }

    /** The task's top screen. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T top() {
        app();
        // Empty task: peek gives null and this throws, so a screen must have been started first.
        return (T) sTask.peek().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> cls(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A start naming a class that isn't on the classpath fails the test.
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T launch(Intent intent, int requestCode) {
        Class<? extends Activity> screen = cls(intent);
        ActivityController<? extends Activity> below = sTask.peek();
        ActivityController<? extends Activity> launched = Robolectric.buildActivity(screen, intent);
        if (below != null) {
            // Same order as Android: the screen below is paused before the new one is created and
            // resumed, and stopped only after.
            below.pause();
            // Only a launch for a result records the caller, so getCallingActivity() stays null
            // otherwise.
            if (requestCode >= 0) {
                shadowOf(launched.get()).setCallingActivity(below.get().getComponentName());
                shadowOf(launched.get()).setCallingPackage(below.get().getPackageName());
            }
        }
        launched.setup();
        if (below != null) {
            below.stop();
        }
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean clearTop = false;
        // CLEAR_TOP applies only if a screen of the launched class is already in the task.
        for (ActivityController<? extends Activity> c : sTask) {
            clearTop |= (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && c.get().getClass() == screen;
        }
        // && binds tighter than ||. CLEAR_TOP pops down to and including the topmost screen of
        // that class, and CLEAR_TASK pops everything. For example, task A,B,C with C on top,
        // launching B with CLEAR_TOP pops C and B, then pushes the new B: A,B'.
        while (clearTop || clearTask && !sTask.isEmpty()) {
            ActivityController<? extends Activity> dropped = sTask.pop();
            dropped.destroy();
            clearTop &= dropped.get().getClass() != screen;
        }
        sTask.push(launched);
        sRequestCodes.put(launched.get(), requestCode);
        return (T) launched.get();
    }

    /** One thing the system does, if there is one: a started service, a started screen or a finished one. */
    private static boolean step(Class<?>[] services) {
        // Services come first and one is handled per step. Each is recorded whether it runs or
        // not.
        Intent service = shadowOf(app()).getNextStartedService();
        if (service != null) {
            sStarted.add(service);
            for (Class<?> run : services) {
                // isAssignableFrom lets a superclass select all its subclasses, so
                // IntentService.class runs every started service.
                if (run.isAssignableFrom(cls(service))) {
                    // Runs synchronously on the test thread: create, handle the one intent,
                    // destroy.
                    Robolectric.buildIntentService(Play.<IntentService>cls(service), service).create().handleIntent().destroy();
                    break;
                }
            }
            return true;
        }
        // With no task shown, started screens stay queued and only services are handled.
        if (sTask.isEmpty()) {
            return false;
        }
        ShadowActivity.IntentForResult next = shadowOf(sApp).peekNextStartedActivityForResult();
        // An implicit start has no screen to launch and is left in the queue.
        if (next != null && next.intent.getComponent() != null) {
            open();
            return true;
        }
        // Finished screens below the top are destroyed without the pause, stop or result the top
        // one gets.
        for (Iterator<ActivityController<? extends Activity>> below = sTask.iterator(); below.hasNext(); ) {
            ActivityController<? extends Activity> c = below.next();
            if (c != sTask.peek() && c.get().isFinishing()) {
                below.remove();
                c.destroy();
            }
        }
        Activity done = top();
        // The task's last screen stays even when finishing, so top() always has a screen.
        if (!done.isFinishing() || sTask.size() < 2) {
            return false;
        }
        // Android's order: the finished screen pauses, the one below restarts and gets the result
        // before it resumes, then the finished one stops and is destroyed.
        ActivityController<? extends Activity> finished = sTask.pop().pause();
        sTask.peek().restart().start();
        if (requestCode(done) >= 0) {
            shadowOf(sTask.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        sTask.peek().resume();
        finished.stop().destroy();
        return true;
    }

    /** Plays the system until nothing more happens: see the class's comment. */
    public static void settle(Class<?>... services) {
        idle();
        // Idling after each step runs what lifecycle callbacks post before the next step. The cap
        // catches screens or services that keep starting each other.
        for (int i = 0; step(services); i++) {
            idle();
            if (i > 1000) {
                throw new AssertionError("The system does not settle");
            }
        }
    }

    /** Settles, letting the background threads and the clock run, until the condition holds. */
    public static void until(BooleanSupplier condition, Class<?>... services) {
        // 300 rounds of 10 ms real sleep, for background threads, and 20 ms of main-looper clock
        // give about 3 s real and 6 s simulated time before failing.
        for (int i = 0; i < 300; i++) {
            settle(services);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Advancing the clock brings delayed posts due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        throw new AssertionError("The screen did not settle");
    }

    /** What the app started in this test of the class (or its subclasses) and the system took: screens launched, services run or dropped. */
    public static List<Intent> started(Class<?> type) {
        List<Intent> started = new ArrayList<Intent>();
        app();
        for (Intent intent : sStarted) {
            // Includes subclasses, and services that were dropped as well as those run.
            if (type.isAssignableFrom(cls(intent))) {
                started.add(intent);
            }
        }
        return started;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's player gets the video view's clip, ms long, ready. */
    public static void prepare(VideoView video, int ms) throws IOException {
        String path = shadowOf(video).getVideoPath();
        // Registered before setDataSource so the shadow player accepts the path, with duration ms
        // and no preparation delay, so prepare() completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // The view's listener is called by hand with this prepared player, as the view's own
        // player would call it.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // 100 ms of clock lets work posted by the listener, delayed up to that, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Taps the item that reads the string in the menu dialog (MenuDialog) on top. */
    public static void tapMenuItem(int name) {
        idle();
        // The menu must be the latest dialog and still showing.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ArrayList<View> found = new ArrayList<View>();
        menu.getWindow().getDecorView().findViewsWithText(found, app().getString(name), View.FIND_VIEWS_WITH_TEXT);
        for (View item : found) {
            // Other views may read the same text; only an item button is tapped.
            if (item.getId() == R.id.item_button) {
                item.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("No item " + app().getString(name));
    }

    /** Starts the API stand-in (with the Twitter and Tumblr one beside it) on a free loopback port and points the app, and nothing else, at it. */
    public static ApiServer startServer() {
        // Port 0 lets the system pick a free port.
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
            // A reply without a "data" member gives null; a reply that is not a JSON object
            // throws.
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
        /**
         * Static: one reply for every request, kept until it is reassigned. It must be set before
         * the SDK sends, since a null reply throws when read.
         */
        public static String sReply;
        @RealObject private Request mRequest;

        @Implementation
        protected Response executeAndWait() {
            // A connection that never touches the network. Its body is sReply with status 200, so
            // the SDK's own reply parsing runs on it.
            HttpURLConnection reply = new HttpURLConnection(null) {
                @Override public InputStream getInputStream() { return new ByteArrayInputStream(sReply.getBytes(StandardCharsets.UTF_8)); }
                @Override public int getResponseCode() { return 200; }
                @Override public void connect() {}
                @Override public void disconnect() {}
                @Override public boolean usingProxy() { return false; }
            };
            // One request per connection, so the single response is the request's.
            return Request.executeConnectionAndWait(reply, Arrays.asList(mRequest)).get(0);
        }
    }

    /** Facebook's page in the SDK's latest dialog (login, requests) ends by going to its redirect. */
    public static void facebookPageAnswers(String redirect) {
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Handing the redirect to the client's URL hook lets the SDK read its parameters as though
        // Facebook's page had gone there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        idle();
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first, returning the first WebView found. With none, this returns null and
        // facebookPageAnswers throws.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Activities extending TelnelioBaseActivity report to Facebook on resume: nothing may leave. */
    public static void noFacebookNetwork() {
        // An executor that drops every task: the SDK's background work, event posts included,
        // never runs.
        Settings.setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
        // Events leave only on an explicit flush, never automatically.
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
    }
}
