/*
 * Runs as a foreground service that ticks once per second, using a one-shot wake-up alarm that
 * re-arms itself on each tick, and uses the ticks to count down a reconnect delay. Callers request
 * the countdown through wishToWaitForReconnect, which starts or reaches the service with an action
 * extra, and processWish then loads the counter. The alarm broadcasts an Intent whose action is
 * this class name to a receiver registered in onCreate.
 */
package sk.zalmezo.tmt.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.communication.ConnectorThread;

public class Timer extends Service {

    private static final int ACTION_UPDATE_TIMER = 10;
        private static final long TIMER_UPDATE_INTERVAL = 1000; //update interval in milliseconds.
        /**
         * Equals 1, so one alarm interval of 1000 ms is one second of countdown.
         */
        private static final long TIMER_UPDATE_IN_SECONDS = TIMER_UPDATE_INTERVAL / Timer.MILLISECONDS_PER_SECOND;
    private static final int ACTION_WAIT_FOR_RECONNECT = 11;
        public static final int MILLISECONDS_PER_SECOND = 1000;

    private PendingIntent pendingIntent;
    private BroadcastReceiver brTimer;
    private AlarmManager alarmManager;

    /**
     * -1 means no countdown is running; processReconnect acts only while the value is 0 or more.
     */
    private long counterReconnect = -1;

    @Override
    public void onCreate() {
        super.onCreate();

        // Promotes the service at once, as a start through startForegroundService requires.
        // onStartCommand reuses the same notification id 1.
        startForeground(1, NotificationUtils.createServiceNotification(getApplication()));

        //register for Alarm broadcast receiver
        brTimer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bParameters = intent.getExtras();
                if (bParameters.getInt("action") == ACTION_UPDATE_TIMER) {
                    // Re-arms before doing work, keeping a steady 1 s chain. set is one-shot, so
                    // without this the ticks would stop.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TIMER_UPDATE_INTERVAL, pendingIntent);
                    processReconnect(context);
                }
            }
        };
        registerReceiver(brTimer, new IntentFilter(getClass().getName()));
        Intent intent = new Intent(getClass().getName());
        intent.putExtra("action", ACTION_UPDATE_TIMER);
        pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, Utils.addImmutableFlag(0));

        //set and start new AlarmManager
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TIMER_UPDATE_INTERVAL, pendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1, NotificationUtils.createServiceNotification(getApplication()));

        //processing wishes
        if(intent != null) {
            // A sticky restart delivers a null intent, and nothing is processed then.
            processWish(intent);
        }

        return START_STICKY;
    }

    protected void processWish(Intent intent) {
        Bundle bParameters = intent.getExtras();
        int action = bParameters.getInt("action");
        if(action == ACTION_WAIT_FOR_RECONNECT)  //reset counter
            counterReconnect = ConnectorThread.RECONNECT_TIMEOUT_IN_SECONDS;
    }

    @Override
    public void onDestroy() {
        // Cancelling the alarm first, then unregistering, stops further ticks and releases the
        // receiver before the service goes away.
        alarmManager.cancel(pendingIntent);
        //unset broadcast
        unregisterReceiver(brTimer);

        super.onDestroy();
    }

    public void processReconnect(Context context) {
        // Trace with a timeout of 3: ticks log 3, 2 and 1. The fourth tick finds 0, triggers
        // communication, logs 0 and drops the counter to -1, so the request fires once, about four
        // seconds after the wish.
        if(counterReconnect == 0) {
            Communicator.wishToProcessCommunication();
        }

        if(counterReconnect >= 0) {
            Logger.log("next connect to server in " + counterReconnect + " seconds");
            counterReconnect--;
        }
    }

    public static void wishToWaitForReconnect() {
        startService(ACTION_WAIT_FOR_RECONNECT);
    }

    public static void startService(int action) {
        Context context = ApplicationTMT.getApplication();

        Intent startIntent = new Intent(context, Timer.class);
        startIntent.putExtra("action", action);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(startIntent);
        else
            context.startService(startIntent);
    }

}
