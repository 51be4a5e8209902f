package com.telnelio.ijump;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for screen tests: runs the services of the given classes that the app has
 * started (others, e.g. the analytics upload, are dropped) and idles the main looper so their
 * results arrive.
 */
public class StartedServices {

    @SafeVarargs
    public static void run(Class<? extends IntentService>... serviceClasses) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            for (Class<? extends IntentService> serviceClass : serviceClasses) {
                if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                    Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
