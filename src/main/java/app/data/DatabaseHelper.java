/*
 * Defines the SQLite schema for the machine, alert and customer tables and opens the database file
 * through SQLiteOpenHelper. onCreate builds all three tables when the file does not yet exist, and
 * DatabaseManager creates this helper to obtain its writable connection.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.AppLog;

/**
 * Database helper class to provide database schema plus some metadata process.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TAG = DatabaseHelper.class.getSimpleName();

    public DatabaseHelper(Context mContext) {
        // Schema version 1; onUpgrade only logs, so edits to the CREATE statements reach only
        // freshly created database files.
        super(mContext, "e_t_r_db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLog.debug(TAG, "in onCreate");

        db.execSQL("CREATE TABLE machine ( machine_id INTEGER  PRIMARY KEY  AUTOINCREMENT  , serial_no TEXT  unique  , country_code TEXT  , tele_device_no TEXT  , code_plus_number TEXT  unique  , date TEXT  , time TEXT  , unix_time REAL  , cust_id INTEGER  NOT NULL  , cust_name TEXT  , cust_country_code TEXT  , cust_phone_no TEXT  , registration_status INTEGER  , unpair_status INTEGER  , registerStatusWithDealer INTEGER  , i10SmsStatus INTEGER  , i12SmsStatus INTEGER  , hourMeterValue TEXT  , isULSDFuelSenderOn TEXT  , isFactoyFit ) ");
        db.execSQL("CREATE TABLE alert ( alert_id INTEGER  PRIMARY KEY  AUTOINCREMENT  , alert_type TEXT  , date TEXT  , time TEXT  , hour_meter_value TEXT  , alert_status INTEGER  , machine_id INTEGER  NOT NULL  , cust_id INTEGER  NOT NULL  , unix_time REAL  , seen_status INTEGER  DEFAULT 0 , sim_card_tamper TEXT  , engine_oil_pressure_low TEXT  , engine_coolant_temperature_high TEXT  , service_due TEXT  , gps_antenna_tampered TEXT  ) ");
        // cust_name and code_plus_number are unique, so an insert repeating either one fails; the
        // machine and alert rows point to customers through their required cust_id.
        db.execSQL("CREATE TABLE customer ( cust_id INTEGER  PRIMARY KEY  AUTOINCREMENT  , cust_name TEXT  unique  , date TEXT  , time TEXT  , unix_time REAL  , cust_country_code TEXT  , cust_phone_no TEXT  , code_plus_number TEXT  unique  , location TEXT  , no_of_tractors INTEGER  ) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldDatabaseVersion, int newDatabaseVersion) {

        AppLog.debug(TAG, "in onUpgrade. oldVersion: " + oldDatabaseVersion + "  .newVersion: " + newDatabaseVersion);

    }

    @Override
    public synchronized void close() {
        super.close();
        AppLog.debug(TAG, "in close");
    }

}
