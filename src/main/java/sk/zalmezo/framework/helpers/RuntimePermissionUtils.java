package sk.zalmezo.framework.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permissions of the app. A request's answer comes to the activity's
 * onRequestPermissionsResult, where checkGrantedResult tells which request it was.
 */
public class RuntimePermissionUtils {

    // request codes
    public static final int REQUEST_CODE_INITIAL = 1;
    public static final int REQUEST_CODE_READ_PHONE = 2;
    public static final int REQUEST_CODE_BACKGROUND_LOCATION = 3;

    /**
     * Checks location, phone state and (from API 33) notifications. The missing ones are requested
     * under the INITIAL request code.
     *
     * @param activity Activity, which gets the answer
     * @return True, if all are granted; false, if some were requested
     */
    public static boolean checkAllTMTPermissions(Activity activity) {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!RuntimePermissionUtils.isGranted(activity, permission)) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            return true;
        }

        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), RuntimePermissionUtils.REQUEST_CODE_INITIAL);

        return false;
    }

    public static boolean isLocationPermissionGranted(Context context) {
        return RuntimePermissionUtils.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isReadPhoneStateGranted(Context context) {
        return RuntimePermissionUtils.isGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Checks the phone-state permission and requests it under the READ_PHONE request code if it
     * is missing
     *
     * @param activity Activity, which gets the answer
     * @return True, if granted; false, if it was requested
     */
    public static boolean checkReadPhoneStatePermission(Activity activity) {
        if (RuntimePermissionUtils.isReadPhoneStateGranted(activity)) {
            return true;
        }

        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, RuntimePermissionUtils.REQUEST_CODE_READ_PHONE);

        return false;
    }

    /**
     * Background location is a separate permission from API 29 and is asked for only once the
     * location permission is granted
     *
     * @param activity Activity
     * @return True, if background location should be asked for
     */
    public static boolean needCheckBackgroundPermission(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && RuntimePermissionUtils.isLocationPermissionGranted(activity)
                && !RuntimePermissionUtils.isGranted(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Checks background location and requests it if it is missing (API 29+; before, the location
     * permission covers it)
     *
     * @param activity Activity, which gets the answer
     * @return True, if granted; false, if it was requested
     */
    public static boolean checkBackgroundPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || RuntimePermissionUtils.isGranted(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return true;
        }

        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, RuntimePermissionUtils.REQUEST_CODE_BACKGROUND_LOCATION);

        return false;
    }

    /**
     * Tells which request the answer belongs to and whether every permission in it was granted.
     * An empty answer is a cancelled request (Android cancels a request made while another is
     * open, such as on a recreate): it belongs to no request (UNKNOWN).
     *
     * @param requestCode Request code of the answer
     * @param grantResults Results of the answer
     * @return Result
     */
    public static GrantPermissionResult checkGrantedResult(int requestCode, int[] grantResults) {
        GrantPermissionResult.Code code;
        switch (grantResults.length == 0 ? -1 : requestCode) {
            case RuntimePermissionUtils.REQUEST_CODE_INITIAL:
                code = GrantPermissionResult.Code.INITIAL;
                break;

            case RuntimePermissionUtils.REQUEST_CODE_READ_PHONE:
                code = GrantPermissionResult.Code.READ_PHONE;
                break;

            case RuntimePermissionUtils.REQUEST_CODE_BACKGROUND_LOCATION:
                code = GrantPermissionResult.Code.BACKGROUND_LOCATION;
                break;

            default:
                code = GrantPermissionResult.Code.UNKNOWN;
                break;
        }

        boolean success = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                success = false;
            }
        }

        return new GrantPermissionResult(code, success);
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
