/*
 * Declares the callbacks a focus indicator view receives during a focus attempt.
 */
package com.telnelio.ijump.camera2.ui;

public interface FocusIndicator {
    public void showStart();
    public void showSuccess(boolean timeout);
    public void showFail(boolean timeout);
    public void clear();
}
