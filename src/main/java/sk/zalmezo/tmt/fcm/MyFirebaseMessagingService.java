/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging and turns them into app
 * actions. A new token goes to Fcm.storeRegistrationId. A message's data payload is read as Intent
 * extras and dispatched on its notificationType value. Start and stop types flip the shared
 * ApplicationTMT.trackingEnabled flag and post a notification whose tap opens ActivityTMT with a
 * matching action. ATA and ATD types write a timestamp into matching ApplicationTMT.destinations
 * entries and notify ActivityTMT through its handler. A lost vehicle assignment resets the saved
 * screen and stops ActivityTMT timers.
 */
package sk.zalmezo.tmt.fcm;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import sk.zalmezo.framework.basics.containers.HandlerMessage;
import sk.zalmezo.framework.basics.properties.PropertyText;
import sk.zalmezo.framework.fcm.Fcm;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.NotificationUtils;
import sk.zalmezo.tmt.items.Destination;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    static final String TAG = "FCM";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Fcm.storeRegistrationId(getApplicationContext(), s, false);

        Logger.log("Fcm token: " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Converting the message to an Intent places its data payload in the extras Bundle, so
        // handleIntent reads every key with getString.
        handleIntent(remoteMessage.toIntent());
    }

    private void handleIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        if(extras == null || extras.isEmpty()) return; //Ignore messages without data

        // Short wait (5 steps of 50 ms) before handling the message
        final int JOB_MAX_ACTIVE_TIME = 5;

        // Five passes of 50 ms delay handling by about 250 ms. An interrupt only ends the current
        // sleep early and is swallowed, so all five passes still run.
        for (int i = 0; i < JOB_MAX_ACTIVE_TIME; i++) {
            Log.i(TAG, "Working... " + (i + 1) + "/" + JOB_MAX_ACTIVE_TIME + " @ " + SystemClock.elapsedRealtime());

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }

        Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

        // A message without a notificationType key, or with an unknown type, does nothing beyond
        // the final log line.
        if(extras.containsKey("notificationType")) {
            Logger.log("Type : " + extras.getString("notificationType"));

            String type = extras.getString("notificationType");
            if(type.equals("tmt_start_tracking")) {

                // While the saved currentScreen is below 8, the start message is ignored, with no
                // flag change and no notification. The vehicle_assignment_lost branch sets it to
                // 7, so start and stop messages stay ignored until something raises it again.
                if(ApplicationTMT.getSettings().currentScreen.getValue() < 8) return;

                ApplicationTMT.trackingEnabled = true;

                Intent startIntent = new Intent(ApplicationTMT.getApplication(), ActivityTMT.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The extra reaches ActivityTMT through the notification's PendingIntent.
                startIntent.putExtra(ActivityTMT.INTENT_PARAMETER_ACTION, ActivityTMT.ACTION_RUN_MONITORING);

                NotificationUtils.showFcmNotification(getApplication(), startIntent, R.string.start_tracking);
            }
            else if(type.equals("tmt_stop_tracking")) {

                // Same screen guard as the start branch.
                if(ApplicationTMT.getSettings().currentScreen.getValue() < 8) return;

                ApplicationTMT.trackingEnabled = false;

                Intent stopIntent = new Intent(ApplicationTMT.getApplication(), ActivityTMT.class);
                stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                stopIntent.putExtra(ActivityTMT.INTENT_PARAMETER_ACTION, ActivityTMT.ACTION_STOP_MONITORING);

                NotificationUtils.showFcmNotification(getApplication(), stopIntent, R.string.stop_tracking);
            }
            else if(type.equals("tmt_ata_filled")) {
                String placeId = extras.getString("id");
                String placeName = extras.getString("place_name");
                String slongAta = extras.getString("place_ata");
                // Stays 0 when place_ata is missing or not a number, and that 0 is still written
                // to matching destinations. A payload of "90" becomes 90000 after the
                // multiplication by 1000.
                long lAta = 0;
                try {
                    lAta = Long.valueOf(slongAta) * 1000;
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                // Every destination with the given id is updated, not just the first. With no
                // match, only the handler message goes out, carrying the place name rather than
                // the parsed time.
                for(Destination dest : ApplicationTMT.destinations) {
                    if(dest.id.equals(placeId)) {
                        dest.ata = lAta;
                    }
                }

                HandlerMessage message = new HandlerMessage(ActivityTMT.ACTION_ATA_FILLED);
                message.setProperty(new PropertyText("place", placeName));
                ActivityTMT.sendHandlerMessage(message);
            }
            else if(type.equals("tmt_atd_filled")) {
                String placeId = extras.getString("id");
                String placeName = extras.getString("place_name");
                String slongAtd = extras.getString("place_atd");
                // Same parsing as the ATA branch: "90" yields 90000, and bad or missing input
                // leaves 0.
                long lAtd = 0;
                try {
                    lAtd = Long.valueOf(slongAtd) * 1000;
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                for(Destination dest : ApplicationTMT.destinations) {
                    if(dest.id.equals(placeId)) {
                        dest.atd = lAtd;
                    }
                }

                HandlerMessage message = new HandlerMessage(ActivityTMT.ACTION_ATD_FILLED);
                message.setProperty(new PropertyText("place", placeName));
                ActivityTMT.sendHandlerMessage(message);
            }
            else if(type.equals("vehicle_assignment_lost")) {
                // Value 7 is below the 8 that the start and stop branches require, so later
                // tracking messages are dropped. save persists the value before the timers are
                // stopped.
                ApplicationTMT.getSettings().currentScreen.setValue(7);
                ApplicationTMT.getSettings().save();

                // Failures while stopping timers are printed and swallowed, so ActivityTMT still
                // gets the assignment-lost message.
                try {
                    ActivityTMT.unsetTimerForSending();
                    ActivityTMT.unsetTimerForStatus();
                    ActivityTMT.unsetTimerForStatus();
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                HandlerMessage message = new HandlerMessage(ActivityTMT.ACTION_ASSIGNMENT_LOST);
                ActivityTMT.sendHandlerMessage(message);
            }
        }

        Log.i(TAG, "Received: " + extras.toString());
    }

}
