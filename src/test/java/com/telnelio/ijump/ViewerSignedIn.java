package com.telnelio.ijump;

import android.app.Application;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * For the tests of a signed-in user: the API stand-in's first user is viewer, and each test
 * starts with a fresh database and viewer signed in. A subclass adds its other users and content
 * in its own, differently named @BeforeClass, and its own steps in a differently named @Before.
 */
public abstract class ViewerSignedIn extends StandInTest {
    protected static long sViewer;
    protected Application mApp;

    @BeforeClass
    public static void addViewer() {
        sViewer = sServer.addUser("viewer", "viewer@example.com", "secret1");
    }

    @Before
    public void signInAsViewer() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Fresh providers before signing in, so the sign-in lands in the new database.
        TestData.freshProviders();
        TestData.signIn("viewer@example.com", "secret1");
    }
}
