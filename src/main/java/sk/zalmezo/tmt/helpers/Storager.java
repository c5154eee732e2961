/*
 * Wraps the SQLite file pt.db at schema version 1, holding positions and states rows keyed by
 * packet_id and time. One writable handle is opened lazily and cached. Each insert, query, update
 * and delete opens it if needed, and closeDatabase releases it so the next call reopens.
 */
package sk.zalmezo.tmt.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import sk.zalmezo.tmt.ApplicationTMT;

public class Storager extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "pt.db";
    /**
     * These fragments start with a space so they can be appended directly after a column name when
     * SQL text is built.
     */
    public static final String COMMA = ", ";
    public static final String COLUMN_TYPE_PRIMARY_KEY = " PRIMARY KEY";
    public static final String COLUMN_TYPE_INTEGER = " INTEGER";
    public static final String COLUMN_TYPE_REAL = " REAL";
    public static final String COLUMN_TYPE_TEXT = " TEXT";
    public static final String COLUMN_TYPE_AUTOINCREMENT = " AUTOINCREMENT";
    public static final String COLUMN_TYPE_ASCENDING = " ASC";

    private SQLiteDatabase database = null;

    public Storager() {
        super(ApplicationTMT.getApplication(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE positions (packet_id INTEGER ASC, time INTEGER ASC, latitude REAL, longitude REAL, altitude REAL, speed REAL);");
        db.execSQL("CREATE TABLE states (packet_id INTEGER ASC, time INTEGER ASC, stand INTEGER, panic INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A database stored with a version higher than 1 is rebuilt: both tables are dropped along
     * with their rows and then created afresh.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS positions");
        db.execSQL("DROP TABLE IF EXISTS states");
        onCreate(db);
    }

    public void openDatabase() {
        // getWritableDatabase runs onCreate the first time the file is made.
        if(database == null) database = this.getWritableDatabase();
    }
    public void closeDatabase() {
        if(database != null) {
            database.close();
            // Clearing the field lets openDatabase open a fresh handle later.
            database = null;
        }
    }

    public long insert(String table, ContentValues cv) {
        openDatabase();
        return database.insert(table, null, cv);
    }

    public Cursor query(String table, String[] fields, String where, String[] parameters, String orderBy, String limit) {
        openDatabase();
        return database.query(table, fields, where, parameters, null, null, orderBy, limit);
    }

    public boolean update(String table, ContentValues cv, String where, String[] parameters) {
        openDatabase();
        database.update(table, cv, where, parameters);
        // Always true; the affected-row count from update is not passed back.
        return true;
    }

    public boolean delete(String table, String where, String[] parameters) {
        openDatabase();
        database.delete(table, where, parameters);
        return true;
    }

}
