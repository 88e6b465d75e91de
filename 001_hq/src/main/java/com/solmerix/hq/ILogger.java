/*
 * Logging sink for plain messages, exceptions with or without text, and debug output.
 */
package com.solmerix.hq;

public interface ILogger {

    void log(String msg);
    void log(String msg, Throwable e);
    void log(Throwable e);
    void debug(String msg);
}
