package sk.zalmezo.framework.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;

import sk.zalmezo.framework.ApplicationFramework;

/**
 * Device information
 */
public class Devicer {

    /**
     * Returns the serial number (ICCID) of the SIM card. Reading it needs the phone-state
     * permission, and newer Android versions refuse it to ordinary apps.
     *
     * @return SIM serial number, or "" when it can't be read
     */
    public static String getCcid() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) ApplicationFramework.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String ccid = telephonyManager.getSimSerialNumber();

            return ccid == null ? "" : ccid;
        } catch (Exception e) {
            return "";
        }
    }
}
