package sk.zalmezo.tmt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import fleetserver.FleetServer;
import sk.zalmezo.framework.ui.Dialog;
import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.locator.Accelerator;
import sk.zalmezo.tmt.locator.Filter;
import sk.zalmezo.tmt.locator.Locator;
import sk.zalmezo.tmt.locator.Status;
import sk.zalmezo.tmt.ui.screens.ScreenMain;

/**
 * Plays Android's part around the app under Robolectric: started services go to one live instance
 * each, ActivityTMT intents to the running activity's onNewIntent, due alarms fire, and the main
 * looper is idled. It also runs the fleet-server replacement on 127.0.0.1 and points the app at it.
 */
public final class Host {

    public static FleetServer server;
    public static ActivityController<ActivityTMT> controller;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};

    private Host() {
    }

    /** Starts the fleet server (once per class loader) and points the app at it. */
    public static FleetServer server() {
        if (server == null) {
            server = new FleetServer(FleetServer.DEFAULT_DATA_FILE);
            System.setProperty("tmt.server.host", "127.0.0.1");
            System.setProperty("tmt.server.port", String.valueOf(server.start(0)));
        }
        return server;
    }

    /** Launches ActivityTMT with the runtime permissions granted, as a user who allowed them. */
    public static ActivityTMT launch() {
        return launch(true);
    }

    public static ActivityTMT launch(boolean grantPermissions) {
        server();
        return open(grantPermissions);
    }

    /** Launches ActivityTMT against the server that the tmt.server.* properties name. */
    public static ActivityTMT open(boolean grantPermissions) {
        services.clear();
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        // a phone shows this app over its lock screen (ActivityTMT.onCreate dismisses it)
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        controller = Robolectric.buildActivity(ActivityTMT.class).setup();
        pump();
        return controller.get();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Runs what is due on the main thread until nothing more is. */
    public static void pump() {
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = app().getNextStartedService()) != null) {
                busy = true;
                ServiceController<? extends Service> service = service(intent.getComponent().getClassName());
                service.withIntent(intent).startCommand(0, 0);
            }
            while ((intent = app().getNextStoppedService()) != null) {
                busy = true;
                destroy(intent.getComponent().getClassName());
            }
            for (String name : services.keySet().toArray(new String[0])) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    busy = true;
                    destroy(name);
                }
            }
            while ((intent = app().getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ActivityTMT.class.getName())) {
                    busy = true;
                    controller.newIntent(intent);
                }
            }
            ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm;
            while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                busy = true;
                alarms.fireAlarm(alarm);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(String name) {
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    private static void destroy(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
        }
    }

    /** The live instance of a started service, or null. */
    public static <T extends Service> T running(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /** Pumps until the condition holds; background threads (sockets) run meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Moves the clock on (alarms that come due fire) and pumps. */
    public static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        pump();
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next in the same class
     * loader, while each test has a new application: a test ends by clearing what the app keeps
     * statically, as a new process would, after its connection threads have ended.
     */
    public static void reset() {
        Communicator.closeSocket();
        long end = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (System.nanoTime() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getClass().getName().startsWith(Communicator.class.getPackage().getName()))) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ApplicationTMT.getStorager().closeDatabase();
        set(ApplicationTMT.class, "storager", null);
        set(ApplicationTMT.class, "settings", null);
        ApplicationTMT.destinations = new ArrayList<>();
        ApplicationTMT.trackingEnabled = false;
        ApplicationTMT.serverTimeDelta = 0;
        Communicator.sentPackets.clear();
        Communicator.connectionType = Communicator.CONNECTION_TYPE_DONT_CONNECT;
        Communicator.clearLastConnectingTime();
        Filter.wishToStopFilter(ApplicationTMT.getApplication());
        Filter.lastPosition = null;
        Locator.positionsType = 0;
        set(Locator.class, "lastPosition", null);
        // a new process has no position timer and has seen no movement yet
        ActivityTMT.brTimerPosition = null;
        set(Accelerator.class, "accelerator", null);
        set(Accelerator.class, "lastMovementTime", -30 * 1000L);
        set(Status.class, "lastStatus", null);
        ScreenMain.lastDestination = null;
        set(Screen.class, "currentScreen", null);
        set(Dialog.class, "shownDialog", null);
        services.clear();
        controller = null;
    }

    private static void set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the fleet server has logged a line that contains the text. */
    public static String serverGot(String text) {
        waitFor("server line with " + text, () -> server.log.stream().anyMatch(line -> line.contains(text)));
        return server.log.stream().filter(line -> line.contains(text)).reduce((a, b) -> b).get();
    }

    /**
     * Answers the running activity's last permission request as the user would: grants or denies
     * those permissions, then delivers the answer the way Android does (which also ends the
     * pending request).
     */
    public static void answerPermissions(boolean grant) {
        org.robolectric.shadows.ShadowActivity activity = shadowOf(controller.get());
        String[] names = activity.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (grant) {
            app().grantPermissions(names);
        } else {
            app().denyPermissions(names);
        }
        Intent answer = new Intent();
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names);
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        activity.internalCallDispatchActivityResult("@android:requestPermissions:", activity.getLastRequestedPermission().requestCode, android.app.Activity.RESULT_OK, answer);
        pump();
    }
}
