/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult. The real
 * library needs the Play services app on the phone, which these machines lack; this one keeps
 * only the members the app calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Why a GoogleApiClient could not connect, with an optional PendingIntent that lets the user
 * resolve it.
 */
public class ConnectionResult {

    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return this.resolution != null;
    }

    /**
     * Starts the resolution's activity; its result comes back to the activity's
     * onActivityResult with requestCode.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(this.resolution.getIntentSender(), requestCode,
                    null, 0, 0, 0);
        }
    }
}
