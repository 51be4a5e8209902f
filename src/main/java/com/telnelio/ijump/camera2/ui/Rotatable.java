package com.telnelio.ijump.camera2.ui;

/**
 * Views that can be turned to match the device orientation, optionally animated.
 */
public interface Rotatable {
    /** Sets the orientation of the view. */
    public void setOrientation(int degree, boolean animation);
}
