/*
 * Sends every log level straight to Android's Log under one fixed tag, so debug messages reach
 * logcat too, unlike the production logger.
 */
package com.telnelio.ijump.logger;

import android.util.Log;

public class DebugLogger implements ILogger {
    private static final String TAG = "TelneLio_Dev";
    public void d(String msg) {
        Log.d(TAG, msg);
    }
    public void i(String msg) {
        Log.i(TAG, msg);
    }
    public void w(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
    }
    public void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
