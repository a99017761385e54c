/*
 * Static wrappers that hand each tag, message and optional throwable straight to android.util.Log
 * at debug or error level.
 */
package com.RenvoZa.Rummy;

import android.util.Log;

/**
 * The project's log, over android.util.Log.
 */
public class TFDebugLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
