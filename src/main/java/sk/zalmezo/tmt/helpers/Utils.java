/*
 * Gathers small platform helpers. They choose PendingIntent mutability flags by API level, run a
 * location-permission check that may add a background-location prompt, and read a device
 * identifier from telephony, falling back to the Android ID.
 */
package sk.zalmezo.tmt.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import sk.zalmezo.framework.helpers.RuntimePermissionUtils;
import sk.zalmezo.tmt.ApplicationTMT;

public class Utils {

    public static int addImmutableFlag(int pendingIntentFlags) {
        // FLAG_IMMUTABLE exists from API 23; on older releases the flags come back unchanged, so
        // passing 0 there yields 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return pendingIntentFlags;
    }

    public static int addMutableFlag(int pendingIntentFlags) {
        // FLAG_MUTABLE exists from API 31; below that, PendingIntents are mutable by default, so
        // no flag is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags |= PendingIntent.FLAG_MUTABLE;
        }
        return pendingIntentFlags;
    }

    public static void checkAllTMTWithBackgroundPermissions(Activity activity, Runnable runnable) {
        // The runnable runs only when all permissions are granted. The background dialog is shown
        // without blocking, so the runnable does not wait for its answer.
        if(RuntimePermissionUtils.checkAllTMTPermissions(activity)) {
            checkBackgroundPermission(activity);
            if(runnable != null) runnable.run();
        }
    }

    public static void checkBackgroundPermission(Activity activity) {
        if(RuntimePermissionUtils.needCheckBackgroundPermission(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Location Background permission")
                    .setMessage("Permission to access the current location in the background when the application is closed or not in use.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        RuntimePermissionUtils.checkBackgroundPermission(activity);
                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .create()
                    .show();
        }
    }

    public static String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager) ApplicationTMT.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        boolean readPhoneStateGranted = RuntimePermissionUtils.isReadPhoneStateGranted(ApplicationTMT.getApplication());
        String imei = "";

        try {
            // Without READ_PHONE_STATE the IMEI is skipped. getImei is used from API 26 and
            // getDeviceId before it, and any exception leaves the empty string for the fallback.
            imei = readPhoneStateGranted ? (Build.VERSION.SDK_INT >= 26 ? telephonyManager.getImei() : telephonyManager.getDeviceId()) : "";
        } catch (Exception ex) { }
        //fall back to the Android ID when no IMEI is available
        try {
            if (TextUtils.isEmpty(imei))
                imei = Settings.System.getString( ApplicationTMT.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) { }

        // Never returns null, but the result can be empty when both sources fail.
        return imei == null ? "" : imei;
    }

}
