/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage. The real
 * messages come from Google's servers through the Play services app, which these machines lack;
 * this one is built from a Bundle of the message's data.
 */
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

/**
 * A push message; its data fields are the Bundle's entries.
 */
public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * An Intent whose extras are the message's data.
     */
    public Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtras(this.bundle);
        return intent;
    }
}
