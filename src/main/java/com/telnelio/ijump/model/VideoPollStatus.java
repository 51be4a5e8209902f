package com.telnelio.ijump.model;

/**
 * Upload and polling state of one video in VideoPollManager: the clip uploads still running, and
 * when tracking started (for the card's progress bar).
 */
public class VideoPollStatus {
    public int pendingUploads;
    /**
     * Set once, when the object is made, in whole seconds rather than milliseconds.
     */
    public long createdTs = getTimestamp();

    /**
     * Current time in seconds.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
