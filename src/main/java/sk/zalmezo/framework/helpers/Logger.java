/*
 * Writes debug messages to Logcat under one fixed tag.
 */
package sk.zalmezo.framework.helpers;

import android.util.Log;

public class Logger {

    private static final String TAG = "Framework";

    public static void log(String msg) {
        Log.d(Logger.TAG, msg);
    }
}
