/*
 * Holds one location fix and stores it as a row in the positions table. Rows are inserted with
 * packet id 0, which marks them as not yet grouped. update then assigns a packet id to the
 * unassigned rows up to a time, and updateClear returns a packet's rows to 0. remove and
 * removePacket delete rows by time or by packet. Every database call goes through ApplicationTMT's
 * storage object.
 */
package sk.zalmezo.tmt.locator;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Logger;

public class Position implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "positions";
	public static final String COLUMN_NAME_PACKET_ID = "packet_id";
	public static final String COLUMN_NAME_TIME = "time";
	public static final String COLUMN_NAME_LATITUDE = "latitude";
	public static final String COLUMN_NAME_LONGITUDE = "longitude";
	public static final String COLUMN_NAME_ALTITUDE = "altitude";
	public static final String COLUMN_NAME_SPEED = "speed";

	/**
	 * Only packet id, time, latitude, longitude, altitude and speed are columns, so bearing and
	 * accuracy do not survive a round trip through the table.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE "
			+ TABLE_NAME + " ("
			+ COLUMN_NAME_PACKET_ID + " INTEGER ASC, "
			+ COLUMN_NAME_TIME + " INTEGER ASC, "
			+ COLUMN_NAME_LATITUDE + " REAL, "
			+ COLUMN_NAME_LONGITUDE + " REAL, "
			+ COLUMN_NAME_ALTITUDE + " REAL, "
			+ COLUMN_NAME_SPEED + " REAL);";

	public static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS " + TABLE_NAME;

	private long time;
	/**
	 * Wall-clock time when this object was built, used by getRealTime to carry the fix time
	 * forward.
	 */
	private long systemTime;
	private double latitude;
	private double longitude;
	private double altitude;
	private float speed;
	private float bearing;
	private float accuracy;

	/**
	 * 0 means the row belongs to no packet yet. It is set only for objects read back from the
	 * table.
	 */
	private int packetId = 0;

	public Position(long time, double latitude, double longitude,
			double altitude, float speed, float bearing, float accuracy) {
		systemTime = System.currentTimeMillis();
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.speed = speed;
		this.bearing = bearing;
		this.accuracy = accuracy;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public long getSystemTime() {
		return systemTime;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getSpeed() {
		return speed;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public float getBearing() {
		return bearing;
	}

	public float getAccuracy() {
		return accuracy;
	}

	/**
	 * The row is always written with packet id 0, whatever this object's packetId holds, so each
	 * new row starts unassigned.
	 */
	public void insert() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_TIME, this.time);
		values.put(COLUMN_NAME_LATITUDE, this.latitude);
		values.put(COLUMN_NAME_LONGITUDE, this.longitude);
		values.put(COLUMN_NAME_ALTITUDE, this.altitude);
		values.put(COLUMN_NAME_SPEED, this.speed);
		values.put(COLUMN_NAME_PACKET_ID, 0);
		ApplicationTMT.getStorager().insert(TABLE_NAME, values);
	}

	private static Position readPositionFromCursor(Cursor cursor) {
		long time = cursor.getLong(
				cursor.getColumnIndexOrThrow(COLUMN_NAME_TIME));
		int packetId = cursor.getInt(
				cursor.getColumnIndexOrThrow(COLUMN_NAME_PACKET_ID));
		double latitude = cursor.getDouble(
				cursor.getColumnIndexOrThrow(COLUMN_NAME_LATITUDE));
		double longitude = cursor.getDouble(
				cursor.getColumnIndexOrThrow(COLUMN_NAME_LONGITUDE));
		double altitude = cursor.getDouble(
				cursor.getColumnIndexOrThrow(COLUMN_NAME_ALTITUDE));
		float speed = cursor.getFloat(
				cursor.getColumnIndexOrThrow(COLUMN_NAME_SPEED));
		// Bearing and accuracy are not stored, so they come back as 0. systemTime becomes the
		// moment of reading, not of the original fix.
		Position position = new Position(time, latitude, longitude, altitude,
				speed, 0, 0);
		position.packetId = packetId;

		return position;
	}

	/**
	 * Returns only unassigned rows. The limit "0,1000" means offset 0 and at most 1000 rows, and
	 * with no order argument the row order is left to the database.
	 */
	public static ArrayList<Position> getPositions() {
		ArrayList<Position> positions = new ArrayList<Position>();

		String[] projection = {COLUMN_NAME_PACKET_ID, COLUMN_NAME_TIME,
				COLUMN_NAME_LATITUDE, COLUMN_NAME_LONGITUDE,
				COLUMN_NAME_ALTITUDE, COLUMN_NAME_SPEED};

		String selection = COLUMN_NAME_PACKET_ID + " = 0";

		String limit = "0,1000";

		Cursor cursor = ApplicationTMT.getStorager().query(TABLE_NAME,
				projection, selection, null, null, limit);

		// On an empty result moveToFirst returns false and the list stays empty. The cursor is
		// closed in both cases.
		if (cursor.moveToFirst()) {
			Position position = readPositionFromCursor(cursor);
			positions.add(position);

			while (cursor.moveToNext()) {
				position = readPositionFromCursor(cursor);
				positions.add(position);
			}
		}

		cursor.close();

		return positions;
	}

	/**
	 * Same query as getPositions without the packet filter, so rows of every packet are returned
	 * and each one is logged.
	 */
	public static ArrayList<Position> getAllPositions() {
		ArrayList<Position> positions = new ArrayList<Position>();

		String[] projection = {COLUMN_NAME_PACKET_ID, COLUMN_NAME_TIME,
				COLUMN_NAME_LATITUDE, COLUMN_NAME_LONGITUDE,
				COLUMN_NAME_ALTITUDE, COLUMN_NAME_SPEED};

		String selection = null;

		String limit = "0,1000";

		Cursor cursor = ApplicationTMT.getStorager().query(TABLE_NAME,
				projection, selection, null, null, limit);

		if (cursor.moveToFirst()) {
			Position position = readPositionFromCursor(cursor);
			positions.add(position);
			Logger.log("Position : epoch = " + position.time
					+ ", packet id = " + position.packetId);

			while (cursor.moveToNext()) {
				position = readPositionFromCursor(cursor);
				positions.add(position);
				Logger.log("Position : epoch = " + position.time
						+ ", packet id = " + position.packetId);
			}
		}

		cursor.close();

		return positions;
	}

	/**
	 * Assigns packetId only to unassigned rows with time at or below maxEpoch, including equal
	 * times. For example, unassigned rows at 100, 200 and 300 with maxEpoch 200 and packetId 5
	 * leave only the row at 300 unassigned.
	 */
	public static void update(long maxEpoch, int packetId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_PACKET_ID, packetId);

		String selection = COLUMN_NAME_PACKET_ID + " = 0"
				+ " AND " + COLUMN_NAME_TIME + " <= " + maxEpoch;
		ApplicationTMT.getStorager().update(TABLE_NAME, values, selection, null);
	}

	/**
	 * Puts a packet's rows back to 0 so that getPositions returns them again.
	 */
	public static void updateClear(int packetId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_PACKET_ID, 0);

		String selection = COLUMN_NAME_PACKET_ID + " = " + packetId;
		ApplicationTMT.getStorager().update(TABLE_NAME, values, selection, null);
	}

	public static void updateClearAll() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_PACKET_ID, 0);

		String selection = null;
		ApplicationTMT.getStorager().update(TABLE_NAME, values, selection, null);
	}

	/**
	 * Deletes by time alone, whatever packet a row belongs to.
	 */
	public static void remove(long maxEpoch) {
		String selection = COLUMN_NAME_TIME + " <= " + maxEpoch;
		ApplicationTMT.getStorager().delete(TABLE_NAME, selection, null);
	}

	public static void removePacket(int packetId) {
		String selection = COLUMN_NAME_PACKET_ID + " = " + packetId;
		ApplicationTMT.getStorager().delete(TABLE_NAME, selection, null);
	}

	// Get real time from GPS
	public long getRealTime() {
		long currentTime = System.currentTimeMillis();
		long timeFromPosition = getTime();
		long diffTime = currentTime - getSystemTime();
		return timeFromPosition + diffTime;
	}
}
