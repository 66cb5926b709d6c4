/*
 * Writes error messages to Android's log under the tag "YhLog".
 */
package com.evralix.util.logs;

import android.util.Log;

public class YhLog {

    private static final String TAG = "YhLog";

    public static void LogE(String msg) {
        Log.e(TAG, msg);
    }
}
