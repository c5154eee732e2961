/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp. The real Firebase needs the Play
 * services app and Google's servers, which these machines lack; this one only keeps the
 * application context that the messaging stand-in works with.
 */
package com.google.firebase;

import android.content.Context;

/**
 * The real library initializes itself from a ContentProvider its manifest adds to the app; here
 * the app calls initializeApp(Context) once at its start.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this "
                    + "process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return this.applicationContext;
    }
}
