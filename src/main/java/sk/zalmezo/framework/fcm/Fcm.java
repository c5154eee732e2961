package sk.zalmezo.framework.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import sk.zalmezo.framework.ActivityFramework;
import sk.zalmezo.framework.ApplicationFramework;
import sk.zalmezo.framework.basics.containers.HandlerMessage;

/**
 * Firebase Cloud Messaging token (registration id) of this installation
 */
public class Fcm {

    // handler message sent when a token was stored with notify
    public static final int ACTION_FCM_REGISTERED = 0;

    private static final String PREFERENCES = "fcm";
    private static final String PROPERTY_REGISTRATION_ID = "registration_id";

    /**
     * Returns the stored token
     *
     * @param context Context
     * @return Token, or "" if none is stored
     */
    public static String getRegistrationId(Context context) {
        return Fcm.getPreferences(context).getString(Fcm.PROPERTY_REGISTRATION_ID, "");
    }

    /**
     * Stores the token
     *
     * @param context Context
     * @param token Token
     * @param notify When true, the current activity gets the handler message ACTION_FCM_REGISTERED
     */
    public static void storeRegistrationId(Context context, String token, boolean notify) {
        SharedPreferences.Editor editor = Fcm.getPreferences(context).edit();
        editor.putString(Fcm.PROPERTY_REGISTRATION_ID, token);
        editor.commit();

        if (notify) {
            ActivityFramework.sendHandlerMessage(new HandlerMessage(Fcm.ACTION_FCM_REGISTERED));
        }
    }

    /**
     * Asks FirebaseMessaging for the token and stores it, notifying the current activity
     */
    public static void checkFcm() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                Fcm.storeRegistrationId(ApplicationFramework.getContext(), token, true);
            }
        });
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Fcm.PREFERENCES, Context.MODE_PRIVATE);
    }
}
