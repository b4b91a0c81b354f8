/*
 * Writes debug lines under the one fixed TAG, so every caller shares a single log filter.
 */
package jp.co.melvovo.android.localplayer.util;

import android.util.Log;

/**
 * Debug log without a tag of the caller's own.
 */
public class Logger {
    private static final String TAG = "LocalPlayer";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
