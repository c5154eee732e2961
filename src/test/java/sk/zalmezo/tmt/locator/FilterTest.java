package sk.zalmezo.tmt.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.stream.Collectors;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.HostTest;

/** The Filter's standing rule and its distance. */
public class FilterTest extends HostTest {

    private long time = 1_700_000_000_000L;

    /**
     * Standing while the average of the last five speeds is below 1.5 m/s and the accelerometer
     * saw no movement in the last 30 s. A fix is stored unless the vehicle stood before and after
     * it; each change is stored as a state. A one-off fix (paused) is only kept as the last one.
     */
    @Test
    public void standingRule() {
        Position paused = this.fix(10);
        assertSame(paused, Filter.lastPosition);
        assertTrue(Position.getAllPositions().isEmpty() && Filter.isFirStanding());

        Locator.positionsType = Locator.ALL_POSITIONS;
        StringBuilder standing = new StringBuilder();
        // 3 gives an average of exactly 1.5 (moving); after 10 it takes five slow fixes to stand
        for (float speed : new float[]{0, 3, 0, 10, 0, 0, 0, 0, 0}) {
            this.fix(speed);
            standing.append(Filter.isFirStanding() ? 'S' : 'M');
        }
        assertEquals("SMSMMMMMS", standing.toString());
        assertEquals(8, Position.getAllPositions().size());
        assertEquals("MSMS", Status.getAllStates().stream().map(status -> status.isStand() ? "S" : "M").collect(Collectors.joining()));

        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        Accelerator.wishToStartUpdateAccelerator();
        // gravity alone is rest
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0.3f, 0.2f, 9.8f}).build());
        this.fix(0);
        assertTrue(Filter.isFirStanding());
        // a jolt moves the standing vehicle for 30 s
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 11}).build());
        this.fix(0);
        assertFalse(Filter.isFirStanding());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        this.fix(0);
        assertTrue(Filter.isFirStanding());
    }

    private Position fix(float speed) {
        this.time += 1000;
        Position position = new Position(this.time, 48.1, 17.1, 150, speed, 0, 5);
        Filter.wishToFilterPosition(ApplicationTMT.getApplication(), position);
        return position;
    }

    /** Great-circle distance in metres on a sphere of 6371 km. */
    @Test
    public void distFrom() {
        assertEquals(111194.93, Filter.distFrom(0, 0, 0, 1), 0.01);
        // one degree of longitude at 60 degrees north, a little shorter than half of the above
        assertEquals(55596.93, Filter.distFrom(60, 17, 60, 18), 0.01);
        assertEquals(20015086.80, Filter.distFrom(0, 0, 0, 180), 0.01);
        assertEquals(312902.60, Filter.distFrom(48.71639, 21.26108, 48.14816, 17.10674), 0.01);
        assertEquals(0, Filter.distFrom(48.14816, 17.10674, 48.14816, 17.10674), 0);
    }
}
