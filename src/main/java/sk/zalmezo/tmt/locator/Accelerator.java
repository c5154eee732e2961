package sk.zalmezo.tmt.locator;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Logger;

/**
 * Listens to the accelerometer while monitoring runs. A reading whose magnitude differs from
 * gravity by more than MOVEMENT_THRESHOLD counts as movement; the Filter asks with isMoving()
 * whether one was seen within the last MOVEMENT_TIMEOUT.
 */
public class Accelerator implements SensorEventListener {

    // m/s^2 away from gravity that counts as movement
    private static final float MOVEMENT_THRESHOLD = 0.5f;

    // how long one movement reading keeps the vehicle moving, in milliseconds
    private static final long MOVEMENT_TIMEOUT = 30 * 1000;

    // the registered listener, null while not listening
    private static Accelerator accelerator;

    // elapsed realtime of the last movement reading; starts one timeout back, so no movement
    // is seen before the first reading
    private static long lastMovementTime = -MOVEMENT_TIMEOUT;

    public static void wishToStartUpdateAccelerator() {
        if (Accelerator.accelerator != null) {
            return;
        }
        Logger.log("Starting accelerator updating");
        SensorManager sensorManager = (SensorManager) ApplicationTMT.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Accelerator.accelerator = new Accelerator();
        sensorManager.registerListener(Accelerator.accelerator, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static void wishToStopUpdateAccelerator() {
        if (Accelerator.accelerator == null) {
            return;
        }
        Logger.log("Stopping accelerator updating");
        SensorManager sensorManager = (SensorManager) ApplicationTMT.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(Accelerator.accelerator);
        Accelerator.accelerator = null;
    }

    /**
     * True when a movement reading came within the last MOVEMENT_TIMEOUT.
     */
    public static boolean isMoving() {
        return SystemClock.elapsedRealtime() - Accelerator.lastMovementTime < MOVEMENT_TIMEOUT;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        if (Math.abs(magnitude - SensorManager.GRAVITY_EARTH) > MOVEMENT_THRESHOLD) {
            Accelerator.lastMovementTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
