package com.telnelio.ijump;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import apiserver.ApiServer;

/**
 * The start, with Robolectric as the host: {@code mvn -q test -Dtest=AppStart}. It starts the API
 * stand-in on a free loopback port (seeded as its own main() seeds it), points the app at it,
 * launches the manifest's LAUNCHER activity and then plays the system (Play.settle): it runs the
 * services the app starts, launches the activities it starts, hands back their results, and idles
 * the main looper until all is quiet. It prints the screen's visible texts and saves target/app-start.png.
 * With {@code -Demail=... -Dpassword=...} it types them into the email sign-in form as a person
 * would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StandInTest {

    @BeforeClass
    public static void seed() {
        ApiServer.seedDemo(sServer);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // This takes the first LAUNCHER activity of the package; get(0) throws when there is none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, PackageManager.MATCH_ALL).get(0);
        Play.start(launch.setClassName(app, launcher.activityInfo.name));
        Play.settle(IntentService.class);

        String email = System.getProperty("email");
        // Without -Demail the launcher's first screen is captured as it is.
        if (email != null) {
            Play.click(Play.top(), R.id.btn_login);
            Play.settle(IntentService.class);
            ((TextView) Play.top().findViewById(R.id.email)).setText(email);
            ((TextView) Play.top().findViewById(R.id.password)).setText(System.getProperty("password", ""));
            Play.click(Play.top(), R.id.login);
            Play.settle(IntentService.class);
        }

        Activity top = Play.top();
        System.out.println("Screen: " + top.getClass().getSimpleName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        // createBitmap throws when the width or height is zero, so the decor view must already be
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless; the quality of 100 has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    static void printTexts(View view) {
        // isShown also checks ancestors, so a hidden view and its whole subtree are skipped.
        if (!view.isShown()) {
            return;
        }
        // Text views with empty text are not printed.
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
