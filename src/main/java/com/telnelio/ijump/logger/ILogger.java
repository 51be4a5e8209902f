/*
 * Logging contract with four levels; the warning and error calls also take a Throwable.
 */
package com.telnelio.ijump.logger;

public interface ILogger {
    void d(String msg);
    void i(String msg);
    void w(String msg, Throwable tr);
    void e(String msg, Throwable tr);
}
