/*
 * Builds and posts the app's notifications, each kind tied to its own id constant that also serves
 * as its channel id on Android O and later. The service notification is only built and returned,
 * for a caller to pass to startForeground. The basic notification is posted as an ongoing,
 * non-clearable entry that opens ActivityTMT and is removed through cancelBasicNotification. The
 * FCM notification opens whatever Intent the caller passes and clears itself when tapped. Basic
 * and FCM text goes through ZalmezoContextWrapper.getForceLocaleString so it follows the language
 * saved in settings.
 */
package sk.zalmezo.tmt.helpers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.R;

public class NotificationUtils {
    /**
     * These integers become strings for channel ids and are used directly as notification ids and
     * PendingIntent request codes.
     */
    private static int NOTIFICATION_SERVICE_ID = 1;
    private static int NOTIFICATION_BASIC_ID = 2;
    private static int NOTIFICATION_FCM_ID = 3;

    public static Notification createServiceNotification(Application application) {

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(application).setContentText(null).setSmallIcon(0).setWhen(System.currentTimeMillis());

        NotificationManager mNM = (NotificationManager) ApplicationTMT.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Low importance with lights, vibration and badge off keeps the foreground-service entry
        // quiet. FLAG_NO_CLEAR stops the user from swiping it away while the service runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_SERVICE_ID), application.getString(R.string.notification_channel_service_name), NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);

            builder.setChannelId(String.valueOf(NOTIFICATION_SERVICE_ID));

            //create channel
            mNM.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;

        return notification;
    }

    public static void showBasicNotification(Application application) {

        Intent intent = new Intent(ApplicationTMT.getApplication(), ActivityTMT.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 2 with no update flag means that if a matching PendingIntent already
        // exists, it is reused as is.
        PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationTMT.getApplication(), NOTIFICATION_BASIC_ID,  intent,  Utils.addImmutableFlag(0));

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ApplicationTMT.getApplication()).setSmallIcon(R.drawable.ic_stat_notifikacia).setColor(Color.BLACK).setLargeIcon(BitmapFactory.decodeResource(ApplicationTMT.getApplication().getResources(), R.drawable.ic_launcher)).setContentTitle("Smart tracker")
                        .setContentText(ZalmezoContextWrapper.getForceLocaleString(application, R.string.monitoring_on)).setContentIntent(pendingIntent);

        NotificationManager mNM = (NotificationManager) ApplicationTMT.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance with lights and vibration lets the channel alert. Creating a channel
            // whose id already exists does not reset settings the user changed.
            NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_BASIC_ID), application.getString(R.string.notification_channel_basic_name), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);

            builder.setChannelId(String.valueOf(NOTIFICATION_BASIC_ID));

            //create channel
            mNM.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        // FLAG_ONGOING_EVENT together with FLAG_NO_CLEAR keeps the monitoring notice on screen
        // until cancelBasicNotification removes id 2.
        notification.flags |= (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT);

        mNM.notify(NOTIFICATION_BASIC_ID, notification);
    }

    public static void showFcmNotification(Application application, Intent intent, int msgId) {

        // The request code and notification id are both 3, so each FCM notification replaces the
        // previous one; FLAG_UPDATE_CURRENT gives the shared PendingIntent this intent's action.
        PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationTMT.getApplication(), NOTIFICATION_FCM_ID,  intent, Utils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ApplicationTMT.getApplication()).setSmallIcon(R.drawable.ic_stat_notifikacia).setColor(Color.BLACK).setLargeIcon(BitmapFactory.decodeResource(ApplicationTMT.getApplication().getResources(), R.drawable.ic_launcher)).setContentTitle("Smart tracker")
                        .setContentText(ZalmezoContextWrapper.getForceLocaleString(application, msgId)).setContentIntent(pendingIntent).setAutoCancel(true);

        NotificationManager mNM = (NotificationManager) ApplicationTMT.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel's name is a fixed English string, unlike the other two channels, whose
            // names come from string resources.
            NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_FCM_ID), "FCM notification", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);

            builder.setChannelId(String.valueOf(NOTIFICATION_FCM_ID));

            //create channel
            mNM.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        // Auto-cancel is set on the builder and again here, so a tap removes the notification
        // after its PendingIntent fires.
        notification.flags |= (Notification.FLAG_AUTO_CANCEL);


        mNM.notify(NOTIFICATION_FCM_ID, notification);
    }

    public static void cancelBasicNotification(Application application) {
        cancelNotification(application, NOTIFICATION_BASIC_ID);
    }

    /**
     * Cancels by id only; notifications are posted without a tag, so the id alone matches.
     */
    private static void cancelNotification(Application application, int id) {
        NotificationManager mNM = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(id);
    }

}
