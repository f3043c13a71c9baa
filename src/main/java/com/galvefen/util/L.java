/*
 * Wraps android.util.Log so each message carries the current thread's name and is written only
 * when a static flag allows it. debugEnabled, on by default, gates every level;
 * readCardNoDebugEnabled, off by default, gates only dCardNo. Both flags are shared process-wide
 * and can be changed at any time through the setters.
 */
package com.galvefen.util;

import android.util.Log;

public class L {
    public static boolean debugEnabled = true;
    public static boolean readCardNoDebugEnabled = false;

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    public static void setReadCardNoDebug(boolean readCardNoDebug) {
        readCardNoDebugEnabled = readCardNoDebug;
    }

    /**
     * Gated by its own flag, so turning on general debug output leaves these lines off.
     */
    public static void dCardNo(String tag, String msg) {
        if(readCardNoDebugEnabled) {
            Log.d(tag, withThreadName(msg));
        }
    }

    public static void d(String tag, String msg) {
        if(debugEnabled) {
            Log.d(tag, withThreadName(msg));
        }
    }

    public static void v(String tag, String msg) {
        if(debugEnabled) {
            Log.v(tag, withThreadName(msg));
        }
    }

    public static void i(String tag, String msg) {
        if(debugEnabled) {
            Log.i(tag, withThreadName(msg));
        }
    }

    public static void e(String tag, String msg) {
        if(debugEnabled) {
            Log.e(tag, withThreadName(msg));
        }
    }

    /**
     * Delegates with an empty message so the stack trace is still logged.
     */
    public static void e(String tag, Throwable th) {
        e(tag, "", th);
    }

    public static void e(String tag, String msg, Throwable th) {
        if(debugEnabled) {
            Log.e(tag, withThreadName(msg), th);
        }
    }

    public static void w(String tag, String msg) {
        if(debugEnabled) {
            Log.w(tag, withThreadName(msg));
        }
    }

    public static void w(String tag, Throwable th) {
        w(tag, "", th);
    }

    public static void w(String tag, String msg, Throwable th) {
        if(debugEnabled) {
            Log.w(tag, withThreadName(msg), th);
        }
    }

    /**
     * E.g. msg logged on thread main becomes "msg (main.thread)".
     */
    public static String withThreadName(String msg) {
        return msg + " (" + Thread.currentThread().getName() + ".thread)";
    }
}
