/*
 * Each method maps onto one android.util.Log level: d, debug, debugApp and log write debug,
 * verbose writes verbose, i and info write info, warn writes warning, and both error forms write
 * error, adding the throwable's stack trace when one is given. Tag and message reach Log
 * unchanged, with no filtering or formatting of their own.
 */
package jp.co.melvovo.android.localplayer.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log under the names the code calls.
 */
public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debugApp(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void errorWithException(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
