package com.telnelio.ijump;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

import apiserver.ApiServer;

/**
 * The start, with Robolectric as the host: {@code mvn -q test -Dtest=AppStart}. It starts the API
 * stand-in on a free loopback port (seeded as its own main() seeds it), points the app at it,
 * launches the manifest's LAUNCHER activity and then plays the system: it runs the services the app
 * starts, launches the activities it starts, hands back their results, and idles the main looper
 * until all is quiet. It prints the screen's visible texts and saves target/app-start.png.
 * With {@code -Demail=... -Dpassword=...} it types them into the email sign-in form as a person
 * would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StandInTest {

    @BeforeClass
    public static void seed() {
        ApiServer.seedDemo(sServer);
    }

    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<ActivityController<? extends Activity>>();
    private final Map<Intent, Boolean> mForResult = new IdentityHashMap<Intent, Boolean>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, PackageManager.MATCH_ALL).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        mStack.push(Robolectric.buildActivity(activityClass(launch), launch).setup());
        runUntilQuiet();

        String email = System.getProperty("email");
        if (email != null) {
            click(R.id.btn_login);
            runUntilQuiet();
            ((TextView) top().findViewById(R.id.email)).setText(email);
            ((TextView) top().findViewById(R.id.password)).setText(System.getProperty("password", ""));
            click(R.id.login);
            runUntilQuiet();
        }

        System.out.println("Screen: " + top().getClass().getSimpleName());
        View root = top().getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    Activity top() {
        return mStack.peek().get();
    }

    void click(int id) {
        top().findViewById(id).performClick();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Plays the system's part until nothing more happens. */
    @SuppressWarnings("unchecked")
    void runUntilQuiet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<?> cls = Class.forName(service.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, service).create().handleIntent().destroy();
                }
                busy = true;
            }
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null) {
                mForResult.put(started.intent, started.requestCode >= 0);
                mStack.push(Robolectric.buildActivity(activityClass(started.intent), started.intent).setup());
                busy = true;
            } else if (top().isFinishing() && mStack.size() > 1) {
                ActivityController<? extends Activity> done = mStack.pop();
                ShadowActivity finished = shadowOf(done.get());
                Intent doneIntent = done.get().getIntent();
                done.pause().stop().destroy();
                while (top().isFinishing() && mStack.size() > 1) {
                    mStack.pop().destroy();
                }
                if (Boolean.TRUE.equals(mForResult.get(doneIntent))) {
                    shadowOf(top()).receiveResult(doneIntent, finished.getResultCode(), finished.getResultIntent());
                }
                mStack.peek().restart().start().resume();
                busy = true;
            }
            if (!busy) {
                return;
            }
        }
    }

    static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
