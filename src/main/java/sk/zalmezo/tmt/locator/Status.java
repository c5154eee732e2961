/*
 * Holds a timestamped pair of flags, standing and panic, and stores it in the states table. The
 * table follows the same packet id cycle as positions: rows start at 0, update assigns a packet,
 * updateClear resets it, and remove or removePacket delete rows. createUniqueStatus keeps a static
 * reference to the last status it made, so epochs created through it in one process keep rising.
 */
package sk.zalmezo.tmt.locator;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Logger;

public class Status implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "states";
	public static final String COLUMN_NAME_PACKET_ID = "packet_id";
	public static final String COLUMN_NAME_TIME = "time";
	public static final String COLUMN_NAME_STAND = "stand";
	public static final String COLUMN_NAME_PANIC = "panic";

	public static final String SQL_CREATE_TABLE = "CREATE TABLE "
			+ TABLE_NAME + " ("
			+ COLUMN_NAME_PACKET_ID + " INTEGER ASC, "
			+ COLUMN_NAME_TIME + " INTEGER ASC, "
			+ COLUMN_NAME_STAND + " INTEGER, "
			+ COLUMN_NAME_PANIC + " INTEGER);";

	public static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * Seconds, held as an int. Locator passes the current time in milliseconds divided by 1000.
	 */
	private int epoch;
	private boolean stand;
	private boolean panic;

	private int packetId = 0;

	/**
	 * Held only in memory and shared by all callers of createUniqueStatus. It is null until the
	 * first call in the process.
	 */
	private static Status lastStatus;

	public Status(int epoch, boolean stand, boolean panic) {
		this.epoch = epoch;

		this.stand = stand;
		this.panic = panic;
	}

	// Get status with force of unique epoch
	public static Status createUniqueStatus(int epoch,
			boolean stand, boolean panic) {
		Status status = new Status(epoch, stand, panic);
		if (lastStatus != null) {
			Logger.log("!!!!! Last status epoch : " + lastStatus.epoch);
			Logger.log("!!!!! Actual status epoch : " + status.epoch);
			if (lastStatus.epoch >= status.epoch) {
				status.epoch = lastStatus.epoch + 1;
			}
		} else {
			Logger.log("!!!!! Last status is null !!!!!");
		}

		lastStatus = status;

		return status;
	}

	public void setEpoch(int epoch) {
		this.epoch = epoch;
	}

	public void setStand(boolean stand) {
		this.stand = stand;
	}

	public void setPanic(boolean panic) {
		this.panic = panic;
	}

	public int getEpoch() {
		return this.epoch;
	}

	public boolean isStand() {
		return stand;
	}

	public boolean isPanic() {
		return panic;
	}

	/**
	 * The booleans are stored as SQLite integers. Every new row starts with packet id 0.
	 */
	public void insert() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_TIME, this.epoch);
		values.put(COLUMN_NAME_STAND, this.stand);
		values.put(COLUMN_NAME_PANIC, this.panic);
		values.put(COLUMN_NAME_PACKET_ID, 0);
		ApplicationTMT.getStorager().insert(TABLE_NAME, values);
	}

	private static Status readStatusFromCursor(Cursor cursor) {
		int epoch = cursor.getInt(
				cursor.getColumnIndexOrThrow(COLUMN_NAME_TIME));
		int packetId = cursor.getInt(
				cursor.getColumnIndexOrThrow(COLUMN_NAME_PACKET_ID));
		// Any nonzero stored value reads back as true.
		boolean stand = cursor.getInt(
				cursor.getColumnIndexOrThrow(COLUMN_NAME_STAND)) != 0;
		boolean panic = cursor.getInt(
				cursor.getColumnIndexOrThrow(COLUMN_NAME_PANIC)) != 0;
		Status status = new Status(epoch, stand, panic);
		status.packetId = packetId;

		return status;
	}

	/**
	 * Returns unassigned rows only, starting at offset 0 and capped at 1000. The row order is left
	 * to the database.
	 */
	public static ArrayList<Status> getStates() {
		ArrayList<Status> states = new ArrayList<Status>();

		String[] projection = {COLUMN_NAME_PACKET_ID,COLUMN_NAME_TIME,
				COLUMN_NAME_STAND, COLUMN_NAME_PANIC};

		String selection = COLUMN_NAME_PACKET_ID + " = 0";

		String limit = "0,1000";

		Cursor cursor = ApplicationTMT.getStorager().query(TABLE_NAME,
				projection, selection, null, null, limit);

		if (cursor.moveToFirst()) {
			Status status = readStatusFromCursor(cursor);
			states.add(status);

			while (cursor.moveToNext()) {
				status = readStatusFromCursor(cursor);
				states.add(status);
			}
		}

		cursor.close();

		return states;
	}

	/**
	 * Returns rows of every packet, with the same 1000-row cap, and logs each one.
	 */
	public static ArrayList<Status> getAllStates() {
		ArrayList<Status> states = new ArrayList<Status>();

		String[] projection = {COLUMN_NAME_PACKET_ID, COLUMN_NAME_TIME,
				COLUMN_NAME_STAND, COLUMN_NAME_PANIC};

		String selection = null;

		String limit = "0,1000";

		Cursor cursor = ApplicationTMT.getStorager().query(TABLE_NAME,
				projection, selection, null, null, limit);

		if (cursor.moveToFirst()) {
			Status status = readStatusFromCursor(cursor);
			states.add(status);
			Logger.log("Status : epoch = " + status.epoch
					+ ", packet id = " + status.packetId);

			while (cursor.moveToNext()) {
				status = readStatusFromCursor(cursor);
				states.add(status);
				Logger.log("Status : epoch = " + status.epoch
						+ ", packet id = " + status.packetId);
			}
		}

		cursor.close();

		return states;
	}

	/**
	 * maxEpoch is in seconds, matching the time column here, whereas the positions table uses fix
	 * times. Rows already in a packet are left as they are.
	 */
	public static void update(int maxEpoch, int packetId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_PACKET_ID, packetId);

		String selection = COLUMN_NAME_PACKET_ID + " = 0"
				+ " AND " + COLUMN_NAME_TIME + " <= " + maxEpoch;
		ApplicationTMT.getStorager().update(TABLE_NAME, values, selection, null);
	}

	/**
	 * Returns a packet's rows to 0 so that getStates picks them up again.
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
	 * Deletes rows with an epoch at or below maxEpoch, whatever their packet id.
	 */
	public static void remove(int maxEpoch) {
		String selection = COLUMN_NAME_TIME + " <= " + maxEpoch;
		ApplicationTMT.getStorager().delete(TABLE_NAME, selection, null);
	}

	public static void removePacket(int packetId) {
		String selection = COLUMN_NAME_PACKET_ID + " = " + packetId;
		ApplicationTMT.getStorager().delete(TABLE_NAME, selection, null);
	}
}
