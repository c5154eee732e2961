package sk.zalmezo.tmt.locator;

import android.content.Context;

import java.util.LinkedList;

import sk.zalmezo.framework.basics.containers.HandlerMessage;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.communication.Communicator;

/**
 * Decides from the Locator's fixes whether the vehicle stands or moves. The speeds of the last
 * FIR_SIZE fixes are averaged (a moving-average FIR filter); the vehicle stands while that
 * average is below STANDING_SPEED and the Accelerator has seen no movement lately. Fixes are
 * stored only while moving; while standing the status timer stores a copy of lastPosition.
 */
public class Filter {

    // number of speeds in the FIR window
    private static final int FIR_SIZE = 5;

    // average speed below which the vehicle stands, in m/s as Location gives it (walking pace)
    private static final float STANDING_SPEED = 1.5f;

    // the last fix from the Locator, null before any
    public static Position lastPosition;

    // speeds of the last fixes, oldest first
    private static final LinkedList<Float> speeds = new LinkedList<>();

    private static boolean firStanding = true;

    /**
     * True while the vehicle stands, and before any fix.
     */
    public static boolean isFirStanding() {
        return Filter.firStanding;
    }

    /**
     * In ONLY_ONE_POSITION mode (paused) only lastPosition is kept: the Locator stores that fix
     * itself and no status timer runs. Otherwise a change between standing and moving is shown,
     * stored as a status and sent, and the status timer is set to its new interval. The fix is
     * stored unless the vehicle stood before it and still stands, so the stop has its place too.
     */
    public static void wishToFilterPosition(Context context, Position position) {
        Filter.lastPosition = position;
        if (Locator.positionsType == Locator.ONLY_ONE_POSITION) {
            return;
        }

        Filter.speeds.add(position.getSpeed());
        if (Filter.speeds.size() > FIR_SIZE) {
            Filter.speeds.removeFirst();
        }
        float sum = 0;
        for (float speed : Filter.speeds) {
            sum += speed;
        }
        boolean standing = sum / Filter.speeds.size() < STANDING_SPEED && !Accelerator.isMoving();

        if (!(standing && Filter.firStanding)) {
            position.insert();
        }

        if (standing != Filter.firStanding) {
            Filter.firStanding = standing;
            ActivityTMT.sendHandlerMessage(new HandlerMessage(standing ? ActivityTMT.ACTION_FIR_STANDING : ActivityTMT.ACTION_FIR_MOVING));
            Status.createUniqueStatus((int) (position.getTime() / 1000L), standing, false).insert();
            Communicator.wishToSendPositionsAndStates();
            ActivityTMT.setTimerForStatus(standing ? 15 : 5);
        }
    }

    /**
     * Empties the window and returns to standing. lastPosition is kept.
     */
    public static void reset() {
        Filter.speeds.clear();
        Filter.firStanding = true;
    }

    public static void wishToStopFilter(Context context) {
        Filter.reset();
    }

    /**
     * Great-circle (haversine) distance between two points in degrees, in metres.
     */
    public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return earthRadius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
