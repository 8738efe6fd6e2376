/*
 * Forwards tagged messages to Android's Log at debug, info or error priority, without filtering or
 * formatting.
 */
package com.weldatra.paysdk.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
