package com.telnelio.ijump.service;

import static org.junit.Assert.assertTrue;

import com.telnelio.ijump.EventTracker;
import com.telnelio.ijump.Play;
import com.telnelio.ijump.StandInTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The analytics upload (LogService) when its tracking host does not take it: the log is kept for
 * the next upload and nothing reaches the screens.
 */
public class AppServicesTest extends StandInTest {

    @Test
    public void unreachableTrackingHostKeepsTheLogQuietly() {
        // The server has no endpoint at this path, so the upload fails.
        System.setProperty("ijump.tracking_url", sServer.url() + "/gone");
        EventTracker.addEvent("Feed Like Clicked");
        EventTracker.onStop(RuntimeEnvironment.getApplication());
        Play.settle(LogService.class);
        // System properties are process-wide; restoring this keeps the failure out of later tests.
        System.setProperty("ijump.tracking_url", sServer.url());

        assertTrue(EventTracker.logFileExist(RuntimeEnvironment.getApplication()));
    }
}
