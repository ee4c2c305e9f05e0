/*
 * Writes SDK messages to Android's log under one tag, each prefixed with the fully qualified name
 * of the class passed in. printException also logs the exception's stack trace.
 */
package com.rentanix.adlib.util;

import android.util.Log;

/**
 * SDK log output, tagged with the calling class.
 */
public final class LogUtil {
    private static final String TAG = "Adlib";
    private static LogUtil instance;

    public static LogUtil getInstance() {
        if (instance == null) {
            instance = new LogUtil();
        }
        return instance;
    }

    public void debug(Class<?> cls, String msg) {
        Log.d(TAG, cls.getName() + ": " + msg);
    }

    public void error(Class<?> cls, String msg) {
        Log.e(TAG, cls.getName() + ": " + msg);
    }

    public void printException(Class<?> cls, Exception e) {
        Log.e(TAG, cls.getName() + ": " + e, e);
    }
}
