/*
 * Tracks the battery level as a percentage and whether the device is charging. A receiver for
 * battery-change broadcasts, registered on the application when an instance is built, keeps both
 * current. Until the first broadcast arrives, the getters report 100% and not charging.
 */
package sk.zalmezo.tmt.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import sk.zalmezo.tmt.ApplicationTMT;

public class BatteryInfo {

    private byte levelPercent = 100;
    private boolean charging = false;

    BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            if (rawlevel >= 0 && scale > 0) {
                // Scales the raw reading to 0–100 with integer division: rawlevel 45 with scale 50
                // gives 90. Invalid extras keep the last value.
                levelPercent = (byte)((rawlevel * 100) / scale);
            }

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Only the charging status counts; a full or discharging battery reads as false.
            charging = (status == BatteryManager.BATTERY_STATUS_CHARGING);

        }
    };

    public BatteryInfo() {
        // register battery receiver
        ApplicationTMT.getApplication().registerReceiver(this.batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public boolean isCharging() {
        return charging;
    }

    public String getBatteryPercentText() {
        return levelPercent + "%";
    }

    public byte getBatteryPercent() {
        return levelPercent;
    }

}
