/*
 * Creates and versions the SQLite database Bpc.db, which holds one table of per-hour integer
 * values tagged with a device address, day of year and year. The create statement is built once
 * from the column names in BpcRecord.PowerInHour, and onCreate runs it on a fresh database. Any
 * version change, up or down, drops the table and creates it empty, so stored rows do not survive
 * a change of DATABASE_VERSION.
 */
package com.quarolio.bpc.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BpcDbHelper extends SQLiteOpenHelper{
    /**
     * Raising or lowering this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on the
     * next open, and both discard all rows.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Bpc.db";

    /**
     * Every column built with this type rejects null and has no default, so an insert must supply
     * all 24 hour values plus day of year and year; the leading spaces only separate name from
     * type.
     */
    private static final String INTEGER_TYPE = "  INTEGER NOT NULL";
    private static final String TEXT_TYPE = " TEXT";
    private static final String BLOB_TYPE = " BLOB";
    private static final String TIMESTAMP_TYPE = " TIMESTAMP DEFAULT CURRENT_TIMESTAMP";
    private static final String COMMA_SEP = ",";
    /**
     * Columns in order: an autoincrement integer key, hour0 through hour23, the device address as
     * nullable text, then day of year and year; renaming a constant in BpcRecord changes the
     * schema only for databases created afterwards, since onCreate runs once per database.
     */
    private static final String SQL_CREATE_POWER_IN_HOUR =
            "CREATE TABLE " + BpcRecord.PowerInHour.TABLE_NAME + " (" +
                    BpcRecord.PowerInHour.COLUMN_NAME_POWER_IN_HOUR_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_0 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_1 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_2 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_3 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_4 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_5 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_6 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_7 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_8 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_9 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_10 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_11 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_12 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_13 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_14 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_15 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_16 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_17 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_18 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_19 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_20 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_21 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_22 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_HOUR_23 + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_DEVICE_ADDRESS + TEXT_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_DAY_OF_YEAR + INTEGER_TYPE + COMMA_SEP +
                    BpcRecord.PowerInHour.COLUMN_NAME_YEAR + INTEGER_TYPE +
                    " )";

    /**
     * IF EXISTS lets onUpgrade run even when the table is absent.
     */
    private static final String SQL_DELETE_POWER_IN_HOUR =
            "DROP TABLE IF EXISTS " + BpcRecord.PowerInHour.TABLE_NAME;

    public BpcDbHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_POWER_IN_HOUR);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops before recreating, so existing data is lost rather than migrated.
        db.execSQL(SQL_DELETE_POWER_IN_HOUR);
        onCreate(db);
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delegates to onUpgrade so a downgrade also rebuilds the table empty; SQLiteOpenHelper's
        // own onDowngrade would throw instead.
        onUpgrade(db, oldVersion, newVersion);
    }
}
