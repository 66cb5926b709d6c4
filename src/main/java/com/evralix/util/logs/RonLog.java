/*
 * Writes error and warning messages to Android's log under the tag "RonLog".
 */
package com.evralix.util.logs;

import android.util.Log;

public class RonLog {

    private static final String TAG = "RonLog";

    public static void LogE(String msg) {
        Log.e(TAG, msg);
    }

    public static void LogW(String msg) {
        Log.w(TAG, msg);
    }
}
