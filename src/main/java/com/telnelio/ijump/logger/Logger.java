/*
 * Static facade that forwards each log call to one shared ILogger instance, chosen once when the
 * class loads.
 */
package com.telnelio.ijump.logger;

public class Logger {
    /**
     * With ProdLogger here, calls to d() produce no output; DebugLogger would pass them to logcat.
     */
    private final static ILogger LOGGER = new ProdLogger();
    public static void d(String msg) {
        LOGGER.d(msg);
    }
    public static void i(String msg) {
        LOGGER.i(msg);
    }
    public static void w(String msg, Throwable tr) {
        LOGGER.w(msg, tr);
    }
    public static void e(String msg, Throwable tr) {
        LOGGER.e(msg, tr);
    }
}
