/*
 * Production logger: info, warning and error messages go to Android's Log under the shared tag,
 * while debug messages are dropped.
 */
package com.telnelio.ijump.logger;

import android.util.Log;

public class ProdLogger implements ILogger {
    private static final String TAG = "TelneLio_Dev";
    public void d(String msg) {
     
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
