package sk.zalmezo.tmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.locator.Locator;
import sk.zalmezo.tmt.locator.Position;
import sk.zalmezo.tmt.locator.Status;
import sk.zalmezo.tmt.ui.screens.ScreenMain;

/** Monitoring, panic and paused position checks: monitoring on an install registered with a vehicle, against the fleet server. */
public class MonitoringTest extends HostTest {

    private static final String PLATE = ServerTracker.PLATE;

    private int trackerId;
    private ActivityTMT activity;
    // server log lines from here on count
    private int mark;
    // the GPS clock: the wall clock at the start, running on with the test clock
    private long gpsClock;

    /** A driver with vehicle BA123XY, registered at the server, at the main screen, paused. */
    @Before
    public void registeredAtMain() throws IOException {
        this.trackerId = ServerTracker.install(8, PLATE);
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        this.activity = Host.launch();
        this.gpsClock = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        Host.advance(Duration.ofSeconds(3));
        assertTrue(Screen.isCurrentScreen(ScreenMain.class));
        this.mark();
    }

    /** Start connects for good and starts everything; pause stops it and sends a standing state. */
    @Test
    public void startAndPause() {
        long started = SystemClock.elapsedRealtime();
        this.startOrPause();
        assertEquals(Communicator.CONNECTION_TYPE_ALLWAYS_CONNECTED, Communicator.connectionType);
        assertEquals(this.activity.getString(R.string.pause), ((TextView) this.activity.findViewById(R.id.text_start)).getText().toString());
        assertNotNull(Host.running(Locator.class));
        assertEquals(1, sensors().getListeners().size());
        assertNotNull(notifications().getNotification(2));
        // sending every minute (timer 3), a state every 15 minutes while standing (timer 2)
        assertEquals(60, (timer(3) - started) / 1000);
        assertEquals(15 * 60, (timer(2) - started) / 1000);
        this.got("destinations tracker=" + this.trackerId + " plate=" + PLATE + " request=255 -> 3");
        assertTrue(Communicator.isConnected());

        // the final state goes out once there has been a fix
        this.fix(48.125, 17.5, 0);
        this.mark();
        this.startOrPause();
        assertFalse(ApplicationTMT.state);
        assertNull(Host.running(Locator.class));
        assertTrue(sensors().getListeners().isEmpty());
        assertNull(notifications().getNotification(2));
        assertTrue(this.got("state tracker=" + this.trackerId).contains("flags=0x2 moving=false panic=false"));
        assertEquals(Communicator.CONNECTION_TYPE_DONT_CONNECT, Communicator.connectionType);
    }

    /**
     * Fixes are filtered, stored, sent as GPS data each minute, confirmed and deleted (the
     * re-queueing after a read timeout: DataPacketTest).
     */
    @Test
    public void positionsSentEachMinute() {
        this.startOrPause();
        // the first moving fix is stored and sent at once with the moving state
        this.fix(48.125, 17.5, 10);
        assertTrue(this.got("gps tracker=" + this.trackerId).endsWith("lat=48.12500 lng=17.50000 alt=150 speed=19"));
        Host.waitFor("sent rows confirmed and deleted", () -> Position.getAllPositions().isEmpty() && Status.getAllStates().isEmpty());
        this.fix(48.25, 17.5, 10);
        this.fix(48.375, 17.625, 10);
        assertEquals(2, Position.getPositions().size());
        this.mark();
        Host.advance(Duration.ofMinutes(1));
        assertTrue(this.got("data tracker=" + this.trackerId).endsWith("gps records=2"));
        assertTrue(this.got("lat=48.37500 lng=17.62500").contains("speed=19"));
        this.got("confirm tracker=" + this.trackerId);
        Host.waitFor("confirmed rows deleted", () -> Position.getAllPositions().isEmpty() && Communicator.sentPackets.isEmpty());
    }

    /** A state each 15 minutes standing, 5 moving and on each change, with the battery level. */
    @Test
    public void statesByIntervalAndChange() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50);
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        this.startOrPause();
        Host.advance(Duration.ofMinutes(14));
        assertTrue(Status.getAllStates().isEmpty());
        Host.advance(Duration.ofMinutes(1));
        assertTrue(this.got("state tracker=" + this.trackerId).endsWith("flags=0x2 moving=false panic=false battery=90"));
        this.mark();
        this.fix(48.125, 17.5, 10);
        assertTrue(this.got("state tracker=" + this.trackerId).endsWith("flags=0x3 moving=true panic=false battery=90"));
        this.mark();
        Host.advance(Duration.ofMinutes(5));
        assertTrue(this.got("state tracker=" + this.trackerId).contains("moving=true"));
        this.mark();
        // the average of the last five speeds falls below walking pace
        for (int i = 0; i < 5; i++) {
            this.fix(48.125, 17.5, 0);
        }
        assertTrue(this.got("state tracker=" + this.trackerId).contains("moving=false"));
    }

    /** A press shorter than 2 s sends nothing; holding 2 s sends a panic state, a normal one follows a minute later. */
    @Test
    public void panicHeldTwoSeconds() {
        // animation frames come as the clock moves, as on a phone
        ShadowChoreographer.setPaused(true);
        View panic = this.activity.findViewById(R.id.panicWrapper);
        touch(panic, MotionEvent.ACTION_DOWN);
        frames(1500);
        touch(panic, MotionEvent.ACTION_UP);
        Host.advance(Duration.ofSeconds(3));
        assertTrue(Status.getAllStates().isEmpty());

        touch(panic, MotionEvent.ACTION_DOWN);
        frames(2100);
        assertTrue(this.got("state tracker=" + this.trackerId).endsWith("flags=0x400002 moving=false panic=true battery=100"));
        this.mark();
        Host.advance(Duration.ofMinutes(1));
        assertTrue(this.got("state tracker=" + this.trackerId).contains("panic=false"));
    }

    /** While paused, every 10 minutes one position is taken, stored with a state and sent once. */
    @Test
    public void pausedPositionEveryTenMinutes() {
        Host.advance(Duration.ofMinutes(10));
        assertNotNull(Host.running(Locator.class));
        this.fix(48.125, 17.5, 0);
        // the next fresh fix is the one taken
        this.fix(48.25, 17.75, 0);
        assertNull(Host.running(Locator.class));
        assertTrue(this.got("gps tracker=" + this.trackerId).contains("lat=48.25000 lng=17.75000"));
        assertTrue(this.got("state tracker=" + this.trackerId).contains("moving=false panic=false"));
        Host.waitFor("sent rows confirmed and deleted", () -> Position.getAllPositions().isEmpty() && Status.getAllStates().isEmpty());
        // and the timer is set for the next one
        assertTrue(timer(4) > SystemClock.elapsedRealtime() + 9 * 60 * 1000);
    }

    /** A fresh fix that comes after the 30 s window is stored and sent once. */
    @Test
    public void pausedPositionTakenOnceAfterItsWindow() throws ReflectiveOperationException {
        Host.advance(Duration.ofMinutes(10));
        this.fix(48.125, 17.5, 0);
        // the window is timed by the wall clock, which the test clock does not move
        Field started = Locator.class.getDeclaredField("startPositionCheckingTime");
        started.setAccessible(true);
        started.setLong(null, System.currentTimeMillis() - 30 * 1000);
        this.fix(48.25, 17.75, 0);
        assertNull(Host.running(Locator.class));
        Host.waitFor("sent rows confirmed and deleted", () -> Position.getAllPositions().isEmpty() && Status.getAllStates().isEmpty());
        List<String> log = Host.server.log.subList(this.mark, Host.server.log.size());
        assertEquals(1, log.stream().filter(line -> line.startsWith("gps tracker=" + this.trackerId)).count());
        assertEquals(1, log.stream().filter(line -> line.startsWith("state tracker=" + this.trackerId)).count());
    }

    /** Lets the time pass frame by frame. */
    private static void frames(long ms) {
        for (long t = 0; t < ms; t += 15) {
            Host.advance(Duration.ofMillis(15));
        }
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        Host.pump();
    }

    private void startOrPause() {
        this.activity.findViewById(R.id.layout_start).performClick();
        Host.pump();
    }

    /** A GPS fix one second after the last one (the Locator asks for one a second). */
    private void fix(double lat, double lng, float speed) {
        Host.advance(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(150);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(this.gpsClock + SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.pump();
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** When the app's timer with that number is due (elapsed realtime), or 0. */
    private static long timer(int number) {
        String action = ApplicationTMT.class.getName() + number;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        return alarms.getScheduledAlarms().stream().filter(alarm -> action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                .mapToLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs).max().orElse(0);
    }

    private void mark() {
        this.mark = Host.server.log.size();
    }

    /** Waits for a server line with the text, logged since the mark. */
    private String got(String text) {
        Host.waitFor("server line with " + text, () -> this.line(text) != null);
        return this.line(text);
    }

    private String line(String text) {
        List<String> log = Host.server.log;
        for (int i = this.mark; i < log.size(); i++) {
            if (log.get(i).contains(text)) {
                return log.get(i);
            }
        }
        return null;
    }
}
