/*
 * Runs the tracking app's single activity, shown over the lock screen. On creation it checks
 * permissions, then FCM, and routes any action extra in the launching intent. runOrPause switches
 * monitoring on or off. It drives Locator, Accelerator and Communicator, and arms one-shot
 * AlarmManager broadcasts, each of which re-arms itself: sending every minute, status every 5 or
 * 15 minutes, a position fix every 10 minutes while paused, and a single panic-finish one minute
 * after panic. The static wishTo helpers either post handler messages that processHandlerMessage
 * turns into UI updates, or relaunch the activity with an action extra that processWish turns into
 * onboarding screens. A static reference to the live instance is set on create, resume and new
 * intent, and cleared on stop and destroy.
 */
package sk.zalmezo.tmt;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import sk.zalmezo.framework.ActivityFramework;
import sk.zalmezo.framework.arrayadapters.MenuItemArrayAdapter;
import sk.zalmezo.framework.basics.containers.HandlerMessage;
import sk.zalmezo.framework.basics.properties.PropertyDouble;
import sk.zalmezo.framework.basics.properties.PropertyInt;
import sk.zalmezo.framework.basics.properties.PropertyText;
import sk.zalmezo.framework.fcm.Fcm;
import sk.zalmezo.framework.helpers.Devicer;
import sk.zalmezo.framework.helpers.GrantPermissionResult;
import sk.zalmezo.framework.helpers.Helper;
import sk.zalmezo.framework.helpers.RuntimePermissionUtils;
import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.communication.SenderThread;
import sk.zalmezo.tmt.helpers.ZalmezoContextWrapper;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.NotificationUtils;
import sk.zalmezo.tmt.helpers.Utils;
import sk.zalmezo.tmt.items.Destination;
import sk.zalmezo.tmt.locator.Accelerator;
import sk.zalmezo.tmt.locator.Filter;
import sk.zalmezo.tmt.locator.Locator;
import sk.zalmezo.tmt.locator.Position;
import sk.zalmezo.tmt.locator.Status;
import sk.zalmezo.tmt.ui.dialogs.DialogMessage;
import sk.zalmezo.tmt.ui.screens.ScreenLanguages;
import sk.zalmezo.tmt.ui.screens.ScreenMain;
import sk.zalmezo.tmt.ui.screens.ScreenSimConfirmation;
import sk.zalmezo.tmt.ui.screens.ScreenSimConfirmationCode;
import sk.zalmezo.tmt.ui.screens.ScreenVehicleSelection;

/**
 * Most state is static, so the timers, receivers and current instance are shared by every instance
 * and by callers that have no activity reference.
 */
public class ActivityTMT extends ActivityFramework {

    // singleton
    private static ActivityTMT activity;

    // value if the value is unknown
    private static final String VALUE_UNKNOWN = "?";

    // sending interval
    private static final int SENDING_INTERVAL = 1 * 60 * 1000;

    // timer for sending
    private static AlarmManager alarmManagerSending;
    /**
     * Each timer group pairs a receiver registered on the application with a one-shot alarm whose
     * broadcast action is the application class name plus a suffix: "3" for sending, "2" for
     * status, "4" for position, and no suffix for panic finish.
     */
    private static PendingIntent pendingIntentSending;
    private static BroadcastReceiver brTimerSending;

    // timer for position
    private static AlarmManager alarmManagerPosition;
    private static PendingIntent pendingIntentPosition;
    /**
     * Unlike the other receivers, this one is public and is set back to null by
     * unsetTimerForPosition.
     */
    public static BroadcastReceiver brTimerPosition;

    // timer for status
    private static AlarmManager alarmManagerStatus;
    private static PendingIntent pendingIntentStatus;
    private static BroadcastReceiver brTimerStatus;

    // timer for panic finish
    private static AlarmManager alarmManagerPanic;
    private static PendingIntent pendingIntentPanic;
    private static BroadcastReceiver brTimerPanic;

    // actions for handler messages
    public static final int ACTION_RUN_MONITORING = 25;
    /**
     * Start and stop arrive as intent extras and are handled in processWish, not in
     * processHandlerMessage.
     */
    public static final int ACTION_STOP_MONITORING = 26;

    /**
     * These public codes are posted as handler messages or intent extras and are handled in
     * processHandlerMessage.
     */
    public static final int ACTION_DESTINATIONS_CHANGED = 27;

    public static final int ACTION_ATD_FILLED = 28;
    public static final int ACTION_ATA_FILLED = 29;

    public static final int ACTION_FIR_STANDING = 30;
    public static final int ACTION_FIR_MOVING = 31;

    /**
     * Carries "lat" and "lng" PropertyDouble values that are used to refresh the remaining
     * distance to each destination.
     */
    public static final int ACTION_NEW_POSITION= 32;

    public static final int ACTION_GPS_FINDING = 33;
    public static final int ACTION_GPS_STATE_CHANGED = 34;
    public static final int ACTION_GSM_STATE_CHANGED = 35;

    /**
     * Stops monitoring if it is running and moves to vehicle selection.
     */
    public static final int ACTION_ASSIGNMENT_LOST = 36;

    /**
     * The private codes 12 to 24 are only produced by the static wishTo helpers of this class.
     */
    private static final int ACTION_GPS_ENABLED = 12;
    private static final int ACTION_GPS_DISABLED = 13;

    private static final int ACTION_GSM_ENABLED = 14;
    private static final int ACTION_GSM_DISABLED = 15;

    /**
     * Registration, SIM and vehicle codes travel as the INTENT_PARAMETER_ACTION extra of a
     * relaunch intent and drive the onboarding screens in processWish.
     */
    private static final int ACTION_REGISTRATION_ERROR = 17;
    private static final int ACTION_REGISTRATION_OK = 18;

    private static final int ACTION_SIM_CONFIRMATION_ERROR = 19;
    private static final int ACTION_SIM_CONFIRMATION_OK = 20;

    private static final int ACTION_SIM_CONFIRMATION_CODE_ERROR = 21;
    private static final int ACTION_SIM_CONFIRMATION_CODE_OK = 22;

    private static final int ACTION_VEHICLE_ASSOCIATION_ERROR = 23;
    private static final int ACTION_VEHICLE_ASSOCIATION_OK = 24;

    // GPS and GSM state switch receiver
    private BroadcastReceiver gpsSwitchStateReceiver;
    /**
     * New instances are made in each onResume and unregistered in onPause, so registrations stay
     * balanced.
     */
    private BroadcastReceiver gsmSwitchStateReceiver;

    // action parameter for the intent
    public static final String INTENT_PARAMETER_ACTION = "action";

    // data parameter for the intent
    public static final String INTENT_PARAMETER_DATA = "data";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the status action item on top of whatever the framework menu supplies.
        this.getMenuInflater().inflate(R.menu.menu_tmt, menu);

        // Keeps the status item in the inherited refreshMenuItem field so other code can reach it.
        refreshMenuItem = menu.findItem(R.id.action_bar_status);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the tap and consumes the home button.
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle action buttons
        if (item.getItemId() == R.id.action_bar_status) {
            // Tapping the status item shows the icons on the main screen, then the call still
            // falls through to super.
            ScreenMain.showIcons();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the inherited flag already has its value while that call
        // runs.
        createRefresh = false;

        // Publishes the instance before super.onCreate, so static code reached during framework
        // setup already finds it.
        ActivityTMT.setActivity(this);

        super.onCreate(savedInstanceState);

        // From API 27 (O_MR1) the activity methods replace the window flags. The older path below
        // also adds FLAG_KEEP_SCREEN_ON, which this branch does not set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // show over the lock screen and turn the screen on
            this.setShowWhenLocked(true);
            this.setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            // Asks the system to dismiss the keyguard; the null callback means the result is not
            // observed.
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            // Below API 27 the same show-when-locked and turn-screen-on behaviour comes from
            // window flags.
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // check permissions, then FCM
        Utils.checkAllTMTWithBackgroundPermissions(this, Fcm::checkFcm);

        // start screen
        this.setStartScreenClass(ScreenLanguages.class);

        // processing own wish
        this.processWish(this.getIntent());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved language before any resources load, so every
        // string resolves in that language; this runs before onCreate.
        super.attachBaseContext(ZalmezoContextWrapper.wrap(newBase, ApplicationTMT.getSettings().language.getValue()));
    }

    /**
     * Unregistering a receiver that was never registered, or a null one, throws. That is caught
     * and printed, so the method can be called at any time. Only the receiver is removed; an alarm
     * already scheduled still fires, but its broadcast finds no listener.
     */
    public static void unsetTimerForPosition() {
        try {
            ApplicationTMT.getApplication().unregisterReceiver(ActivityTMT.brTimerPosition);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Nulling the field marks that no position receiver exists.
        ActivityTMT.brTimerPosition = null;
    }

    /**
     * Sets up the paused-mode fix chain. Ten minutes (600000 ms) after arming, the receiver
     * requests one round of location updates. It then re-arms only while monitoring is off. If
     * monitoring is on when the alarm fires, nothing is done and the chain ends until this method
     * is called again.
     */
    public static void setTimerPosition() {
        Logger.log("SETTING TIMER FOR POSITION SENDING...");

        // cancel listener for position if exists
        ActivityTMT.unsetTimerForPosition();

        // listener for position update timer BroadcastReceiver
        ActivityTMT.brTimerPosition = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.log("Getting actual position...");

                // While monitoring runs, Locator is already updating, so this timer only acts when
                // ApplicationTMT.state is false.
                if(!ApplicationTMT.state) {
                    // 0 is the type used for these periodic paused fixes; runOrPause sets 1 when
                    // monitoring starts.
                    Locator.positionsType = 0;
                    Locator.wishToStartUpdateLocations();

                    // set timer for position update again
                    alarmManagerPosition.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (10 * 60 * 1000), pendingIntentPosition);
                }
            }
        };

        // register listener for position update timer
        ApplicationTMT.getApplication().registerReceiver(ActivityTMT.brTimerPosition, new IntentFilter(ApplicationTMT.getApplication().getClass().getName() + "4"));

        //set timer for position update
        Intent intentPosition = new Intent(ApplicationTMT.getApplication().getClass().getName() + "4");
        // All four PendingIntents use request code 0. Their different action strings keep them
        // apart, because PendingIntent matching compares the intent action.
        pendingIntentPosition = PendingIntent.getBroadcast(ApplicationTMT.getApplication().getApplicationContext(), 0, intentPosition, Utils.addImmutableFlag(0));
        alarmManagerPosition = (AlarmManager) ApplicationTMT.getApplication().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device. set() fires once,
        // which is why each receiver re-arms itself.
        alarmManagerPosition.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (10 * 60 * 1000), pendingIntentPosition);
    }

    /**
     * Unlike the position variant, the field is left holding the unregistered receiver, so a
     * second call fails inside the catch.
     */
    public static void unsetTimerForSending() {
        Logger.log("Unregistering receiver for sending...");
        try {
            ApplicationTMT.getApplication().unregisterReceiver(ActivityTMT.brTimerSending);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An instance method, because the receiver recreates itself through ActivityTMT.this.
     */
    public void setTimerForSending() {
        // cancel listener for sending if exists
        ActivityTMT.unsetTimerForSending();

        // listener for sending locations and states update timer BroadcastReceiver
        ActivityTMT.brTimerSending = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // When a SenderThread is already running, this round's send is skipped, but the
                // alarm below is still re-armed, so sending retries a minute later.
                if (!SenderThread.isRunning()) {
                    Logger.log("Sending locations and states...");

                    // Requests a send; it runs only when no SenderThread is active.
                    Communicator.wishToSendPositionsAndStates();

                    // set timer for sending locations and states update again
                    ActivityTMT.this.setTimerForSending();
                }

                // set timer again
                ActivityTMT.alarmManagerSending.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SENDING_INTERVAL, ActivityTMT.pendingIntentSending);
            }
        };

        // register listener for sending locations and states update timer
        Logger.log("Registering sending receiver...");
        // Registered on the application rather than the activity, so sending continues while the
        // activity is paused or stopped.
        ApplicationTMT.getApplication().registerReceiver(ActivityTMT.brTimerSending, new IntentFilter(ApplicationTMT.getApplication().getClass().getName() + "3"));

        // set timer for sending locations and states update
        Intent intentSending = new Intent(ApplicationTMT.getApplication().getClass().getName() + "3");
        // The first fire comes SENDING_INTERVAL after arming, not immediately.
        pendingIntentSending = PendingIntent.getBroadcast(ApplicationTMT.getApplication().getApplicationContext(), 0, intentSending, Utils.addImmutableFlag(0));
        alarmManagerSending = (AlarmManager) ApplicationTMT.getApplication().getSystemService(Context.ALARM_SERVICE);
        ActivityTMT.alarmManagerSending.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SENDING_INTERVAL, ActivityTMT.pendingIntentSending);
    }

    /**
     * Like unsetTimerForSending, this leaves the field set; a failed unregister is caught and
     * printed.
     */
    public static void unsetTimerForStatus() {
        try {
            ApplicationTMT.getApplication().unregisterReceiver(ActivityTMT.brTimerStatus);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a status, with the last position if one exists, every given number of minutes. The
     * minutes value is captured for the re-arm. Example: runOrPause passes 5 while moving, giving
     * 5 * 60 * 1000 = 300000 ms. The int product overflows for minutes above 35791.
     */
    public static void setTimerForStatus(final int minutes) {
        Logger.log("SETTING TIMER FOR STATUS SENDING...");

        // cancel listener for status if exists
        ActivityTMT.unsetTimerForStatus();

        // listener for status update timer BroadcastReceiver
        ActivityTMT.brTimerStatus = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.log("SENDING STATUS...");

                // send last position, if available
                Status status;
                // The last filtered fix is copied into a new Position and stored, so each status
                // has a matching position row.
                if(Filter.lastPosition != null) {
                    Position position = new Position(Filter.lastPosition.getRealTime(), Filter.lastPosition.getLatitude(), Filter.lastPosition.getLongitude(), Filter.lastPosition.getAltitude(), Filter.lastPosition.getSpeed(), Filter.lastPosition.getBearing(), Filter.lastPosition.getAccuracy());
                    position.insert();

                    // The status time is the fix's real time in whole seconds. The standing flag
                    // comes from Filter, and false marks it as a non-panic status.
                    status = Status.createUniqueStatus((int)(Filter.lastPosition.getRealTime() / 1000L), Filter.isFirStanding(), false);
                } else {
                    // With no fix yet, the current wall-clock time in seconds is used instead.
                    status = Status.createUniqueStatus((int)(System.currentTimeMillis() / 1000L), Filter.isFirStanding(), false);
                }
                status.insert();
                // Both rows are inserted before the send request, so this send already includes
                // them.
                Communicator.wishToSendPositionsAndStates();

                // set timer again
                ActivityTMT.alarmManagerStatus.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (minutes * 60 * 1000), ActivityTMT.pendingIntentStatus);
            }
        };

        // register listener for status update timer
        ApplicationTMT.getApplication().registerReceiver(ActivityTMT.brTimerStatus, new IntentFilter(ApplicationTMT.getApplication().getClass().getName() + "2"));

        // set timer for status update
        Intent intentStatus = new Intent(ApplicationTMT.getApplication().getClass().getName() + "2");
        // The "2" action keeps this alarm apart from the sending, position and panic alarms.
        pendingIntentStatus = PendingIntent.getBroadcast(ApplicationTMT.getApplication().getApplicationContext(), 0, intentStatus, Utils.addImmutableFlag(0));
        alarmManagerStatus = (AlarmManager) ApplicationTMT.getApplication().getSystemService(Context.ALARM_SERVICE);
        ActivityTMT.alarmManagerStatus.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (minutes * 60 * 1000), ActivityTMT.pendingIntentStatus);
    }

    /**
     * One minute after a panic, writes a closing non-panic status. Unlike the other timers, it
     * does not re-arm. Calling it again, on a second panic, replaces the receiver and resets the
     * alarm to a minute from that call.
     */
    private static void setTimerForPanicFinish() {
        try {
            // A failed unregister, on the first panic, is caught and printed.
            ApplicationTMT.getApplication().unregisterReceiver(ActivityTMT.brTimerPanic);
        } catch(Exception e) {
            e.printStackTrace();
        }

        ActivityTMT.brTimerPanic = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.log("FINISHING PANIC...");

                // A connection type of DONT_CONNECT is raised to CONNECT_ONCE and communication is
                // restarted so the closing status can go out. Any other type is left as it is.
                if(Communicator.connectionType == Communicator.CONNECTION_TYPE_DONT_CONNECT) {
                    Communicator.connectionType = Communicator.CONNECTION_TYPE_CONNECT_ONCE;
                    Communicator.wishToProcessCommunication();
                }

                // Same timestamp rule as panic: last fix time in seconds, else the current time.
                Status status;
                if (Filter.lastPosition != null) {
                    status = Status.createUniqueStatus((int) (Filter.lastPosition.getRealTime() / 1000L), Filter.isFirStanding(), false);
                } else {
                    status = Status.createUniqueStatus((int) (System.currentTimeMillis() / 1000L), Filter.isFirStanding(), false);
                }
                // false for the panic flag ends the panic state on the receiving side.
                status.insert();
                Communicator.wishToSendPositionsAndStates();
            }
        };
        // This action is the bare application class name, with no suffix.
        ApplicationTMT.getApplication().registerReceiver(ActivityTMT.brTimerPanic, new IntentFilter(ApplicationTMT.getApplication().getClass().getName()));

        Intent intent = new Intent(ApplicationTMT.getApplication().getClass().getName());
        pendingIntentPanic = PendingIntent.getBroadcast(ApplicationTMT.getApplication().getApplicationContext(), 0, intent, Utils.addImmutableFlag(0));
        alarmManagerPanic = (AlarmManager) ApplicationTMT.getApplication().getSystemService(Context.ALARM_SERVICE);
        // 60 * 1000 = 60000 ms after the panic.
        alarmManagerPanic.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (60 * 1000), pendingIntentPanic);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-publishes the instance, which onStop cleared.
        ActivityTMT.setActivity(this);

        // register receiver for GSM switch on/off
        this.gsmSwitchStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action check repeats what the intent filter already restricts. matches
                // treats its argument as a regular expression.
                if(intent.getAction().matches("android.net.conn.CONNECTIVITY_CHANGE")) {
                    // The message is routed to processHandlerMessage, which refreshes the main
                    // screen if it is showing.
                    ActivityTMT.sendHandlerMessage(new HandlerMessage(ActivityTMT.ACTION_GSM_STATE_CHANGED));
                }
            }
        };
        // Registered on the activity, not the application, so connectivity changes are only
        // tracked while the activity is resumed.
        this.registerReceiver(this.gsmSwitchStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // register receiver for GPS switch on/off
        this.gpsSwitchStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().matches("android.location.MODE_CHANGED")) {
                    ActivityTMT.sendHandlerMessage(new HandlerMessage(ActivityTMT.ACTION_GPS_STATE_CHANGED));
                }
            }
        };
        // Location mode changes trigger the same main-screen refresh as connectivity changes.
        this.registerReceiver(this.gpsSwitchStateReceiver, new IntentFilter("android.location.MODE_CHANGED"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // These unregister calls pair with the registrations in onResume; without them each resume
        // would add another receiver.
        this.unregisterReceiver(this.gsmSwitchStateReceiver);
        this.unregisterReceiver(this.gpsSwitchStateReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // From here until the next onResume or onNewIntent, processHandlerMessage drops every
        // message, including the one handed to super.
        ActivityTMT.setActivity(null);
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared before the framework tears down.
        ActivityTMT.setActivity(null);
        super.onDestroy();
    }

    /**
     * Manual monitoring (with sending) start/pause
     *
     * @param view View, which calls it or reference to start button
     */
    public void runOrPause(View view) {
        // ApplicationTMT.state is the single switch for monitoring: true means running, and it is
        // flipped before the rest of each branch runs.
        if(ApplicationTMT.state) {
            // STOP MONITORING
            ApplicationTMT.state = false;
            Logger.log("Pausing");

            // change information on the screen
            try {
                ((TextView) this.findViewById(R.id.text_start)).setText(this.getString(R.string.run));
                ((ImageView) this.findViewById(R.id.icon_start)).setImageResource(R.drawable.ic_start);
                ((LinearLayout) this.findViewById(R.id.layout_start)).setBackgroundResource(R.drawable.bg_green);
                // Clears the destinations list and hides its header, because a paused session
                // shows no destinations.
                this.getActivity().findViewById(R.id.text_destinations).setVisibility(View.GONE);
                ((LinearLayout) this.findViewById(R.id.scrollerContent)).removeAllViews();
                // Any missing view throws and is caught, so the non-UI steps below still run when
                // the main screen is not shown.
                ScreenMain.checkStatus();
            } catch(Exception e) {
                e.printStackTrace();
            }

            // stop listening for locations
            Locator.wishToStopUpdateLocations();

            // stop listening for accelerator values
            Accelerator.wishToStopUpdateAccelerator();

            // set timer for position update
            ActivityTMT.setTimerPosition();

            // The final status is marked as standing. The connection type drops to DONT_CONNECT
            // only when a last position existed to send.
            if (Filter.lastPosition != null) {
                // send latest position
                Filter.reset();
                // The last status is marked standing (true) and non-panic (false), timed from the
                // last fix in seconds.
                Status.createUniqueStatus((int)(Filter.lastPosition.getRealTime() / 1000L), true, false).insert();
                Communicator.wishToSendPositionsAndStates();

                // The connection type drops only in this branch. The send queued just above is the
                // last one requested before the drop.
                Communicator.connectionType = Communicator.CONNECTION_TYPE_DONT_CONNECT;
            }

            // cancel listener for status if exists
            ActivityTMT.unsetTimerForStatus();

            // remove information from the notification area
            NotificationUtils.cancelBasicNotification(ApplicationTMT.getApplication());
        } else {
            // START MONITORING
            Communicator.connectionType = Communicator.CONNECTION_TYPE_ALLWAYS_CONNECTED;
            // Sets the connection type to always connected and kicks off communication before any
            // position data is produced.
            Communicator.wishToProcessCommunication();

            ApplicationTMT.state = true;
            // The rest of the start sequence: locations in mode 1, accelerometer, stopping the
            // paused fix timer, status every 15 minutes when standing or 5 when moving (chosen
            // once here), the one-minute sending timer, fetching destinations, and the ongoing
            // notification.
            Logger.log("Starting");

            // change information on the screen
            try {
                ((TextView) this.findViewById(R.id.text_start)).setText(this.getString(R.string.pause));
                ((ImageView) this.findViewById(R.id.icon_start)).setImageResource(R.drawable.ic_stop);
                ((LinearLayout) this.findViewById(R.id.layout_start)).setBackgroundResource(R.drawable.bg_red);
            } catch(Exception e) {
                e.printStackTrace();
            }

            // start listening for locations
            Locator.positionsType = 1;
            // 1 selects the monitoring location mode; the paused fix timer uses 0.
            Locator.wishToStartUpdateLocations();

            // start listening for accelerator values
            Accelerator.wishToStartUpdateAccelerator();

            // cancel listener for position update if exists
            ActivityTMT.unsetTimerForPosition();

            // listen for status
            ActivityTMT.setTimerForStatus(Filter.isFirStanding() ? 15 : 5);

            // listen for sending
            this.setTimerForSending();

            // get destinations for current assignment
            Communicator.wishToSendDestinations();

            // show information in the notification area
            NotificationUtils.showBasicNotification(ApplicationTMT.getApplication());
        }
    }

    /**
     * Panic button for panic status
     *
     * @param view View, which calls it or reference to panic button
     */
    public void panic(View view) {
        // Raises DONT_CONNECT to CONNECT_ONCE so the panic status is sent without waiting. Any
        // other type is left unchanged.
        if(Communicator.connectionType == Communicator.CONNECTION_TYPE_DONT_CONNECT) {
            // Raises only DONT_CONNECT to CONNECT_ONCE; ALWAYS_CONNECTED is left unchanged because
            // it already sends.
            Communicator.connectionType = Communicator.CONNECTION_TYPE_CONNECT_ONCE;
            Communicator.wishToProcessCommunication();
        }

        Logger.log("STARTING PANIC...");

        // Timestamp rule: last fix real time in seconds, else the current wall-clock time.
        Status status;
        if (Filter.lastPosition != null) {
            // true marks this status as panic; the finish timer later writes one with false.
            status = Status.createUniqueStatus((int) (Filter.lastPosition.getRealTime() / 1000L), Filter.isFirStanding(), true);
        } else {
            status = Status.createUniqueStatus((int) (System.currentTimeMillis() / 1000L), Filter.isFirStanding(), true);
        }
        status.insert();
        Communicator.wishToSendPositionsAndStates();

        // Arms the one-minute finish, which writes the closing status.
        ActivityTMT.setTimerForPanicFinish();
    }

    /**
     * Changes values on the screen, according to received handler messages
     *
     * @param message Handler message
     */
    @Override
    public void processHandlerMessage(HandlerMessage message) {
        // With no live instance, the message is dropped entirely and super is never reached.
        if(getActivity() == null) {
            return;
        }

        // Every message carries an "ACTION" PropertyInt; the codes are this class's constants plus
        // Fcm's registration code.
        int action = ((PropertyInt)message.getProperty("ACTION")).getValue();
        switch (action) {
            case Fcm.ACTION_FCM_REGISTERED:
                Logger.log("FCM registered");

                // An empty registration id means registration has not finished, so nothing is
                // sent.
                String regId = Fcm.getRegistrationId(ApplicationTMT.getApplication());
                if (!regId.equals("")) {
                    Communicator.wishToSendFcm();
                }
                break;

            // The four GPS and GSM enable and disable cases only swap the icon and the on or off
            // label. Missing views are caught when the main screen is not shown.
            case ActivityTMT.ACTION_GPS_ENABLED:
                Logger.log("GPS enabled");
                try {
                    ((ImageView) this.findViewById(R.id.icon_gps)).setImageResource(R.drawable.ic_gps_on);
                    ((TextView) this.findViewById(R.id.text_gps)).setText(this.getString(R.string.on));
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case ActivityTMT.ACTION_GPS_DISABLED:
                Logger.log("GPS disabled");
                try {
                    ((ImageView) this.findViewById(R.id.icon_gps)).setImageResource(R.drawable.ic_gps_off);
                    ((TextView) this.findViewById(R.id.text_gps)).setText(this.getString(R.string.off));
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case ActivityTMT.ACTION_GSM_ENABLED:
                Logger.log("GSM enabled");
                try {
                    ((ImageView) this.findViewById(R.id.icon_gsm)).setImageResource(R.drawable.ic_server_on);
                    ((TextView) this.findViewById(R.id.text_gsm)).setText(this.getString(R.string.on));
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case ActivityTMT.ACTION_GSM_DISABLED:
                Logger.log("GSM disabled");
                try {
                    ((ImageView) this.findViewById(R.id.icon_gsm)).setImageResource(R.drawable.ic_server_off);
                    ((TextView) this.findViewById(R.id.text_gsm)).setText(this.getString(R.string.off));
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case ActivityTMT.ACTION_DESTINATIONS_CHANGED:
                Logger.log("Destinations changed");
                // Re-showing the main screen rebuilds its content from current data; on other
                // screens the change is ignored.
                if(Screen.isCurrentScreen(ScreenMain.class)) {
                    Screen.getCurrentScreen().show();
                }
                break;

            case ActivityTMT.ACTION_ATD_FILLED:
                // The "place" PropertyText names the destination that was left; the ATA case below
                // uses the same key for the destination reached.
                String atdPlace = ((PropertyText)message.getProperty("place")).getValue();
                Toast.makeText(this.getActivity(), this.getString(R.string.you_have_left_destination) + " " + atdPlace, Toast.LENGTH_LONG).show();
                if(Screen.isCurrentScreen(ScreenMain.class)) {
                    Screen.getCurrentScreen().show();
                }
                break;

            case ActivityTMT.ACTION_ATA_FILLED:
                String ataPlace = ((PropertyText)message.getProperty("place")).getValue();
                Toast.makeText(this.getActivity(), this.getString(R.string.you_have_reached_destination) + " " + ataPlace, Toast.LENGTH_LONG).show();
                if(Screen.isCurrentScreen(ScreenMain.class)) {
                    Screen.getCurrentScreen().show();
                }
                break;

            case ActivityTMT.ACTION_FIR_STANDING:
                Logger.log("FIR standing");
                try {
                    // An empty trailer registration selects the van image, in a standing or moving
                    // variant, and clears the second image with resource 0. A non-empty one shows
                    // truck and trailer images whatever the motion state.
                    if(ApplicationTMT.getSettings().trailerRn.getValue().equals("")) {
                        // The image follows Filter.isFirStanding(), not which of the two messages
                        // arrived, so FIR_STANDING and FIR_MOVING run the same code.
                        if(Filter.isFirStanding()) {
                            ((ImageView) this.getActivity().findViewById(R.id.image1)).setImageResource(R.drawable.ic_dodavka);
                        } else {
                            ((ImageView) this.getActivity().findViewById(R.id.image1)).setImageResource(R.drawable.ic_dodavka_pohyb);
                        }
                        ((ImageView) this.getActivity().findViewById(R.id.image2)).setImageResource(0);
                    } else {
                        ((ImageView) this.getActivity().findViewById(R.id.image1)).setImageResource(R.drawable.ic_kamion);
                        ((ImageView) this.getActivity().findViewById(R.id.image2)).setImageResource(R.drawable.ic_prives);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case ActivityTMT.ACTION_FIR_MOVING:
                Logger.log("FIR moving");
                try {
                    if(ApplicationTMT.getSettings().trailerRn.getValue().equals("")) {
                        if(Filter.isFirStanding()) {
                            ((ImageView) this.getActivity().findViewById(R.id.image1)).setImageResource(R.drawable.ic_dodavka);
                        } else {
                            ((ImageView) this.getActivity().findViewById(R.id.image1)).setImageResource(R.drawable.ic_dodavka_pohyb);
                        }
                        ((ImageView) this.getActivity().findViewById(R.id.image2)).setImageResource(0);
                    } else {
                        ((ImageView) this.getActivity().findViewById(R.id.image1)).setImageResource(R.drawable.ic_kamion);
                        ((ImageView) this.getActivity().findViewById(R.id.image2)).setImageResource(R.drawable.ic_prives);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case ActivityTMT.ACTION_NEW_POSITION:
                try {
                    // The coordinates are kept in ApplicationTMT for other code as well as for the
                    // distance refresh below.
                    ApplicationTMT.lastLat = ((PropertyDouble)message.getProperty("lat")).getValue();
                    ApplicationTMT.lastLng = ((PropertyDouble)message.getProperty("lng")).getValue();

                    // A zero latitude or longitude is treated as having no fix, and the distances
                    // are left as they are.
                    if (ApplicationTMT.lastLat != 0 && ApplicationTMT.lastLng != 0) {
                        LinearLayout destinations = ((LinearLayout) this.getActivity().findViewById(R.id.scrollerContent));
                        for (int i = 0; i < destinations.getChildCount(); i++) {
                            View viewDestination = destinations.getChildAt(i);
                            Destination destination = (Destination) viewDestination.getTag();
                            // Only rows tagged with a Destination whose ata is 0, meaning not yet
                            // reached, get a distance. Rows without a tag are skipped.
                            if (destination != null && destination.ata == 0) {
                                TextView tvDistanceATA = (TextView) viewDestination.findViewById(R.id.ata);
                                // The straight-line distance is scaled by 1.1 and divided by 1000
                                // under a km label. Example: a distFrom result of 50000 gives 55.0
                                // before getDoubleValue formats it.
                                tvDistanceATA.setText((Helper.getDoubleValue(Filter.distFrom(ApplicationTMT.lastLat, ApplicationTMT.lastLng, destination.lat, destination.lng) * 1.1 / 1000.0, 10.0)) + " km");
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case ActivityTMT.ACTION_GPS_FINDING:
                Logger.log("GPS finding");
                break;

            case ActivityTMT.ACTION_GPS_STATE_CHANGED:
                Logger.log("GPS state changed");

                // refresh current screen, if ScreenMain
                if(Screen.isCurrentScreen(ScreenMain.class)) {
                    Screen.getCurrentScreen().show();
                }
                break;

            case ActivityTMT.ACTION_GSM_STATE_CHANGED:
                Logger.log("GSM state changed");

                // refresh current screen, if ScreenMain
                if(Screen.isCurrentScreen(ScreenMain.class)) {
                    Screen.getCurrentScreen().show();
                }
                break;

            case ActivityTMT.ACTION_ASSIGNMENT_LOST:
                try {
                    // A running session is stopped through runOrPause, so the timers and
                    // notification are cleaned up as in a manual pause.
                    if(ApplicationTMT.state) {
                        Logger.log("Stopping monitoring");

                        this.getActivity().runOrPause(null);
                    }

                    // Avoids stacking a second vehicle selection screen when it is already
                    // current.
                    if(!Screen.isCurrentScreen(ScreenVehicleSelection.class)) {
                        new ScreenVehicleSelection().show();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // Runs after this class's cases, so the framework still handles its own actions, including
        // any code this switch does not match.
        super.processHandlerMessage(message);
    }

    /**
     * Returns the current instance of this activity
     *
     * @return Current instance, or null
     */
    public static ActivityTMT getActivity() {
        // May return null; callers in this class use it without a check inside try blocks.
        return activity;
    }

    /**
     * Stores the current instance of this activity
     *
     * @param activity Current instance, or null
     */
    public static void setActivity(ActivityTMT activity) {
        ActivityTMT.activity = activity;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Publishes the instance before super, so static code reached from the new intent finds
        // it.
        ActivityTMT.setActivity(this);

        super.onNewIntent(intent);

        // Relaunches by the wishTo helpers land here when the activity already exists, or in
        // onCreate otherwise.
        this.processWish(intent);
    }

    protected void processWish(Intent intent) {
        // Launches without the action extra, such as a normal start, do nothing here.
        if(!intent.hasExtra(ActivityTMT.INTENT_PARAMETER_ACTION)) {
            return;
        }

        Bundle bundleWish = intent.getExtras();
        // Codes that match no case are ignored.
        switch(bundleWish.getInt(ActivityTMT.INTENT_PARAMETER_ACTION)) {
            case ActivityTMT.ACTION_RUN_MONITORING:
                // The button bar is shown only when tracking is enabled and the main screen is
                // current; the view lookup failure on other screens is caught.
                if(ApplicationTMT.trackingEnabled) {
                    try {
                        if (Screen.isCurrentScreen(ScreenMain.class)) {
                            this.getActivity().findViewById(R.id.buttons).setVisibility(View.VISIBLE);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // Starts only if monitoring is not already running; runOrPause toggles, so calling
                // it while running would stop it.
                if(!ApplicationTMT.state) {
                    Logger.log("Starting monitoring");

                    this.getActivity().runOrPause(null);
                }
                break;

            case ActivityTMT.ACTION_STOP_MONITORING:
                // Mirror of the start case: hides the buttons when tracking is disabled, then
                // pauses only if monitoring is running.
                if(!ApplicationTMT.trackingEnabled) {
                    try {
                        if (Screen.isCurrentScreen(ScreenMain.class)) {
                            this.getActivity().findViewById(R.id.buttons).setVisibility(View.GONE);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                if(ApplicationTMT.state) {
                    Logger.log("Stopping monitoring");

                    this.getActivity().runOrPause(null);
                }
                break;

            case ActivityTMT.ACTION_REGISTRATION_ERROR:
                // registration failed
                new DialogMessage(this.getString(R.string.registration_error)).show();
                break;

            case ActivityTMT.ACTION_REGISTRATION_OK:
                // registration ok, ask for sim verification
                ApplicationTMT.getSettings().currentScreen.setValue(5);
                ApplicationTMT.getSettings().save();

                new ScreenSimConfirmation().show();
                break;

            case ActivityTMT.ACTION_SIM_CONFIRMATION_ERROR:
                // sim verification failed
                new DialogMessage(this.getString(R.string.sim_confirmation_error)).show();
                break;

            case ActivityTMT.ACTION_SIM_CONFIRMATION_OK:
                // sim verification ok, ask for sim confirmation code
                ApplicationTMT.getSettings().currentScreen.setValue(6);
                ApplicationTMT.getSettings().save();

                new ScreenSimConfirmationCode().show();
                break;

            case ActivityTMT.ACTION_SIM_CONFIRMATION_CODE_ERROR:
                // sim confirmation code failed
                new DialogMessage(this.getString(R.string.sim_confirmation_code_error)).show();
                break;

            case ActivityTMT.ACTION_SIM_CONFIRMATION_CODE_OK:
                // sim confirmation code ok, ask for vehicle
                ApplicationTMT.getSettings().currentScreen.setValue(7);
                ApplicationTMT.getSettings().save();

                new ScreenVehicleSelection().show();
                break;

            case ActivityTMT.ACTION_VEHICLE_ASSOCIATION_ERROR:
                // vehicle association failed
                new DialogMessage(this.getString(R.string.vehicle_association_error)).show();
                break;

            case ActivityTMT.ACTION_VEHICLE_ASSOCIATION_OK:
                // vehicle association ok, show the main screen
                new ScreenMain().show();
                break;
        }
    }

    /**
     * The four GPS and GSM helpers record the state in ApplicationTMT and post a message that
     * updates the icon if an instance is live; the context is not used.
     */
    public static void wishToEnableGps(Context context) {
        ApplicationTMT.stateGps = true;

        sendHandlerMessage(new HandlerMessage(ActivityTMT.ACTION_GPS_ENABLED));
    }

    public static void wishToDisableGps(Context context) {
        ApplicationTMT.stateGps = false;

        sendHandlerMessage(new HandlerMessage(ActivityTMT.ACTION_GPS_DISABLED));
    }

    public static void wishToEnableGsm(Context context) {
        ApplicationTMT.stateGsm = true;

        sendHandlerMessage(new HandlerMessage(ActivityTMT.ACTION_GSM_ENABLED));
    }

    public static void wishToDisableGsm(Context context) {
        ApplicationTMT.stateGsm = false;

        sendHandlerMessage(new HandlerMessage(ActivityTMT.ACTION_GSM_DISABLED));
    }

    /**
     * The eight helpers below relaunch this activity with an action extra for processWish.
     * FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a non-activity
     * context such as a service.
     */
    public static void wishToRegistrationError(Context context) {
        Intent intent = new Intent(context, ActivityTMT.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ActivityTMT.INTENT_PARAMETER_ACTION, ActivityTMT.ACTION_REGISTRATION_ERROR);
        context.startActivity(intent);
    }

    public static void wishToRegistrationOk(Context context) {
        Intent intent = new Intent(context, ActivityTMT.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ActivityTMT.INTENT_PARAMETER_ACTION, ActivityTMT.ACTION_REGISTRATION_OK);
        context.startActivity(intent);
    }

    public static void wishToSimConfirmationError(Context context) {
        Intent intent = new Intent(context, ActivityTMT.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ActivityTMT.INTENT_PARAMETER_ACTION, ActivityTMT.ACTION_SIM_CONFIRMATION_ERROR);
        context.startActivity(intent);
    }

    public static void wishToSimConfirmationOk(Context context) {
        Intent intent = new Intent(context, ActivityTMT.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ActivityTMT.INTENT_PARAMETER_ACTION, ActivityTMT.ACTION_SIM_CONFIRMATION_OK);
        context.startActivity(intent);
    }

    public static void wishToSimConfirmationCodeError(Context context) {
        Intent intent = new Intent(context, ActivityTMT.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ActivityTMT.INTENT_PARAMETER_ACTION, ActivityTMT.ACTION_SIM_CONFIRMATION_CODE_ERROR);
        context.startActivity(intent);
    }

    public static void wishToSimConfirmationCodeOk(Context context) {
        Intent intent = new Intent(context, ActivityTMT.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ActivityTMT.INTENT_PARAMETER_ACTION, ActivityTMT.ACTION_SIM_CONFIRMATION_CODE_OK);
        context.startActivity(intent);
    }

    public static void wishToVehicleAssociationError(Context context) {
        Intent intent = new Intent(context, ActivityTMT.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ActivityTMT.INTENT_PARAMETER_ACTION, ActivityTMT.ACTION_VEHICLE_ASSOCIATION_ERROR);
        context.startActivity(intent);
    }

    public static void wishToVehicleAssociationOk(Context context) {
        Intent intent = new Intent(context, ActivityTMT.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ActivityTMT.INTENT_PARAMETER_ACTION, ActivityTMT.ACTION_VEHICLE_ASSOCIATION_OK);
        context.startActivity(intent);
    }

    /**
     * Maps null or "" to "?", so both reach the same failure path in Integer.valueOf.
     */
    private static String checkValue(String value) {
        if (value == null || value.equals("")) {
            return ActivityTMT.VALUE_UNKNOWN;
        }

        return value;
    }

    /**
     * The operator code string (MCC+MNC) is parsed as an int, for example "23102" to 23102.
     * Unknown, empty or non-numeric codes throw and give 0, as does any failure getting the
     * service.
     */
    public static int getNetworkOperator() {
        try {
            String networkOperator = ActivityTMT.checkValue(((TelephonyManager)ApplicationTMT.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator());
            return Integer.valueOf(networkOperator);
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * Same parsing and 0 fallback as getNetworkOperator, but for the SIM's operator code.
     */
    public static int getSimOperator() {
        try {
            String simOperator = ActivityTMT.checkValue(((TelephonyManager)ApplicationTMT.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator());
            return Integer.valueOf(simOperator);
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * Builds the navigation drawer with two entries. Each is an anonymous framework MenuItem whose
     * onClick opens its screen with true passed to the constructor. The list click handler runs
     * that onClick and then closes the drawer.
     */
    public void createNavigator() {
        ArrayList<sk.zalmezo.framework.basics.containers.MenuItem> navigation = new ArrayList<>();

        // languages
        sk.zalmezo.framework.basics.containers.MenuItem languages = new sk.zalmezo.framework.basics.containers.MenuItem(0, this.getString(R.string.menu_languages)) {
            private static final long serialVersionUID = 1L;

            @Override
            public void onClick() {
                new ScreenLanguages(true).show();
            }
        };
        navigation.add(languages);

        // vehicles
        sk.zalmezo.framework.basics.containers.MenuItem vehicles = new sk.zalmezo.framework.basics.containers.MenuItem(0, this.getString(R.string.menu_vehicles)) {
            private static final long serialVersionUID = 1L;

            @Override
            public void onClick() {
                new ScreenVehicleSelection(true).show();
            }
        };
        navigation.add(vehicles);
        // The adapter is given the entries in insertion order: languages first, then vehicles.
        this.getDrawerList().setAdapter(new MenuItemArrayAdapter(ActivityTMT.this, R.layout.menu_item, navigation));
        // CHOICE_MODE_NONE keeps no row highlighted after a tap.
        this.getDrawerList().setChoiceMode(ListView.CHOICE_MODE_NONE);
        this.getDrawerList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // List view item click listener
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so onClick dispatches to the entry that was
                // tapped.
                sk.zalmezo.framework.basics.containers.MenuItem item = (sk.zalmezo.framework.basics.containers.MenuItem)parent.getItemAtPosition(position);
                item.onClick();
                ActivityTMT.this.getDrawerLayout().closeDrawer(ActivityTMT.this.getDrawerList());
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The framework sees the result first, then the result is mapped to a code with a success
        // flag.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        GrantPermissionResult grantPermissionResult = RuntimePermissionUtils.checkGrantedResult(requestCode, grantResults);

        switch (grantPermissionResult.getCode()) {
            case INITIAL:
                // On success, background permissions are checked with no follow-up callback and
                // FCM is checked directly. On failure, every TMT permission is requested again.
                if(grantPermissionResult.isSuccess()) {
                    Utils.checkAllTMTWithBackgroundPermissions(this, null);

                    Fcm.checkFcm();
                } else {
                    RuntimePermissionUtils.checkAllTMTPermissions(this);
                }
                break;

            case READ_PHONE:
                if (grantPermissionResult.isSuccess()) {
                    // Once phone state can be read, the SIM CCID is stored and the settings saved;
                    // a refused request changes nothing. Result codes without a case are ignored.
                    ApplicationTMT.getSettings().simCcid.setValue(Devicer.getCcid());
                    ApplicationTMT.getSettings().save();
                }
                break;
        }
    }
}
