package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.telnelio.ijump.fragment.CreateVideoFragment;
import com.telnelio.ijump.model.User;
import com.telnelio.ijump.provider.UserProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/**
 * For the video creation and editing screen tests: vera signed in (see VeraSignedIn), her row
 * stored with first name Vera, and the system's part: opening the activities the app starts and
 * handing their results back.
 */
public abstract class VideoScreens extends VeraSignedIn {

    @Before
    public void storeVera() {
        User me = TestData.user(mUserId, "vera", "Vera");
        me.firstName = "Vera";
        mApp.getContentResolver().insert(UserProvider.URI_USERS, UserProvider.toContentValues(me));
    }

    /** A small file standing for a recorded clip, in the app's cache (as trimmed clips are). */
    protected File clip(String name) throws Exception {
        File f = new File(mApp.getCacheDir(), name);
        Files.write(f.toPath(), new byte[2048]);
        return f;
    }

    /** The create screen as the camera opens it with its clips. */
    protected CreateVideoActivity openCreate(File... clips) {
        String[] paths = new String[clips.length];
        for (int i = 0; i < clips.length; i++) {
            paths[i] = clips[i].getPath();
        }
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        CreateVideoFragment.startActivity(camera, paths, new int[clips.length], new int[clips.length]);
        return open(shadowOf(camera).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** What the activity started for a result, checked to be the expected screen. */
    protected static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> expected) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Hands the finished screen's result back to the one that started it. */
    protected static void handBack(Activity caller, ShadowActivity.IntentForResult started, Activity finished) {
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** The intent of the first started service of the class; other started services are dropped. */
    protected static Intent takeService(Class<?> service) {
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** The first item of the MenuDialog the activity shows (e.g. Yes). */
    protected static void clickFirstMenuItem(Activity activity) {
        View popup = activity.getFragmentManager().findFragmentByTag("menu_dialog").getView();
        ViewGroup menu = (ViewGroup) popup.findViewById(R.id.window_popup_menu_horizontal);
        menu.getChildAt(0).findViewById(R.id.item_button).performClick();
        idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
