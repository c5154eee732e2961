package sk.zalmezo.tmt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import sk.zalmezo.framework.basics.containers.HandlerMessage;
import sk.zalmezo.tmt.helpers.Logger;

/**
 * odchytavanie zmeny stavu GPS
 */
public class GpsListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("YYY");
        // Only provider-change broadcasts are forwarded to ActivityTMT as
        // ACTION_GPS_STATE_CHANGED. Any other action is ignored.
        if(intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)){
            ActivityTMT.sendHandlerMessage(new HandlerMessage(ActivityTMT.ACTION_GPS_STATE_CHANGED));
        }
    }
}
