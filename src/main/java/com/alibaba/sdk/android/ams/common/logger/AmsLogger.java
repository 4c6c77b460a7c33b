/*
 * Wraps android.util.Log behind one process-wide level. Each logger only keeps its tag, and every
 * call reads the shared volatile level before writing, so setLogLevel takes effect at once for
 * loggers that already exist.
 */
package com.alibaba.sdk.android.ams.common.logger;

import android.util.Log;

/**
 * SDK logger on android.util.Log. One level for the whole process: -1 none, 0 warn (and error),
 * 1 info, 2 debug.
 */
public class AmsLogger {
    /**
     * Starts at 1, so error, warn and info are written and debug is not until the level is raised
     * to 2.
     */
    private static volatile int logLevel = 1;

    private final String tag;

    private AmsLogger(String tag) {
        this.tag = tag;
    }

    public static AmsLogger getLogger(String tag) {
        return new AmsLogger(tag);
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public void e(String msg) {
        if (logLevel >= 0) Log.e(tag, msg);
    }

    public void e(String msg, Throwable t) {
        if (logLevel >= 0) Log.e(tag, msg, t);
    }

    public void w(String msg) {
        if (logLevel >= 0) Log.w(tag, msg);
    }

    public void i(String msg) {
        if (logLevel >= 1) Log.i(tag, msg);
    }

    public void d(String msg) {
        if (logLevel >= 2) Log.d(tag, msg);
    }
}
