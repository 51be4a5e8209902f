package com.telnelio.ijump;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/**
 * For the tests against the API stand-in: starts it before the class's tests (Play.startServer:
 * nothing leaves this machine, the Facebook SDK's background requests are dropped too) and stops
 * it after them. A subclass seeds it in its own, differently named @BeforeClass, which JUnit runs
 * after this one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    /**
     * Static so the class-level start, stop and subclass seeds share one server per test class.
     */
    protected static ApiServer sServer;

    @BeforeClass
    public static void startServer() {
        sServer = Play.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Stopped after each class, so the next class gets its own server from startServer.
        sServer.stop();
    }
}
