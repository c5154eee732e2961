/*
 * Logs a message at ASSERT priority, tagged with the application class's simple name.
 */
package sk.zalmezo.tmt.helpers;

import android.util.Log;

import sk.zalmezo.tmt.ApplicationTMT;

public class Logger {

    public static void log(String msg) {
        Log.println(Log.ASSERT, ApplicationTMT.getApplication().getClass().getSimpleName(), msg);
    }

}
