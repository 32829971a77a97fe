/*
 * Defines the on-device SQLite schema for machine records, alerts and per-machine reports, and
 * hands out connections through SQLiteOpenHelper. The database file is opened under a fixed name
 * at schema version 2. When no file exists yet, the platform calls onCreate once, inside the
 * helper's creation transaction, and it issues seven CREATE TABLE statements in sequence. Several
 * tables repeat the machine_id, machine_name, tele_device_no and unix_time columns, so rows for
 * one machine are matched by those values, not by declared foreign keys. Version changes reach
 * onUpgrade, which only logs the two numbers.
 */
package app.alerts.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util2.Logger;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the platform call onUpgrade on the next open of an existing file.
     * Lowering it below the stored version makes opening fail with a downgrade error, because
     * onDowngrade is not overridden.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * File name under the app's database directory; changing it opens a fresh, empty database
     * instead of reusing the existing file.
     */
    private static final String DATABASE_NAME = "e_t_db";
    public static final String TAG = AppDatabaseHelper.class.getSimpleName();

    /**
     * Read only inside onCreate, where its value is spliced into the SQL text as a column default,
     * so -1 yields "DEFAULT -1". Changing it after the file exists has no effect on the stored
     * schema. DatabaseManager builds the helper and opens it at once, so on that path the value is
     * always -1.
     */
    public int timezoneChangeDefault = -1;


    /**
     * Passing null as the cursor factory gives the platform's default cursor type. The constructor
     * does not open the file; that happens on the first getWritableDatabase or getReadableDatabase
     * call.
     */
    public AppDatabaseHelper(Context context) {
        super(
                context,
                DATABASE_NAME,
                null,
                DATABASE_VERSION
        );
    }

    /**
     * The superclass closes the open connection before the log line runs, so the log entry
     * confirms a close that already happened; it stays synchronized like the SQLiteOpenHelper
     * method it overrides.
     */
    @Override
    public synchronized void close() {
        super.close();
        Logger.logInfoWithFile(TAG, "in close");
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // machine_name and code_plus_number are declared unique, so a second tractor row that
        // repeats either value is rejected. SQLiteDatabase.insert then returns -1 instead of
        // throwing.
        String createTractorTable
                =
                "CREATE TABLE tractor ( "
                        + "machine_id INTEGER  PRIMARY KEY  AUTOINCREMENT  , "
                        + "machine_name TEXT  unique  , "
                        + "country_code TEXT  , "
                        + "tele_device_no TEXT  , "
                        + "code_plus_number TEXT  unique  , "
                        + "beacon_interval TEXT  , "
                        + "auto_update_interval TEXT  , "
                        + "auto_alert_flag INTEGER  , "
                        + "fence_status INTEGER  , "
                        + "dealer_no TEXT  , "
                        + "date TEXT  , "
                        + "time TEXT  , "
                        + "unix_time REAL  , "
                        + "share_alerts_information TEXT  , "
                        + "flag_response_Q_setting_change INTEGER  , "
                        + "flagResponse_I_SettingChange INTEGER  , "
                        + "engine_rpm_value TEXT  , "
                        + "engine_coolant_temp TEXT  , "
                        + "fuel_level TEXT  , "
                        + "engine_hours TEXT  , "
                        + "job_timer TEXT  , "
                        + "service_timer TEXT  , "
                        + "cumulative_acres TEXT  , "
                        + "vehicle_speed TEXT  , "
                        + "date_q3 TEXT  , "
                        + "time_q3 TEXT  , "
                        + "workReportEnabled INTEGER  , "
                        + "acreReportEnabled INTEGER  , "
                        + "exportEnabled INTEGER  , "
                        + "unix_time_q3 TEXT  , "
                        + "flag_response_Q5_timezone_change INTEGER  DEFAULT " + timezoneChangeDefault
                        + " ) ";

        // Tables are created in the order written. If any statement throws, the enclosing
        // transaction rolls back and the version is not recorded, so onCreate runs again in full
        // on the next open.
        db.execSQL(createTractorTable);

        // seen_status defaults to 0, so an alert inserted without that column starts out as 0.
        // machine_id is declared REAL in this table, while other tables declare the same column
        // name as INTEGER or TEXT.
        String createAlertTable =
                "CREATE TABLE alert ( "
                        + "alert_id INTEGER  PRIMARY KEY  AUTOINCREMENT  , "
                        + "alert_type TEXT  , "
                        + "date TEXT  , "
                        + "time TEXT  , "
                        + "hour_meter_value TEXT  , "
                        + "alert_status INTEGER  , "
                        + "machine_id REAL  , "
                        + "machine_name TEXT  , "
                        + "country_code TEXT  , "
                        + "tele_device_no TEXT  , "
                        + "unix_time REAL  , "
                        + "seen_status INTEGER  DEFAULT 0 , "
                        + "vehicle_battery_presence TEXT  , "
                        + "sim_cover_tamper TEXT  , "
                        + "sim_card_tamper TEXT  , "
                        + "battery_charge_error TEXT  , "
                        + "engine_oil_pressure_low TEXT  , "
                        + "air_filter_restrict TEXT  , "
                        + "engine_coolant_temperature_high TEXT  , "
                        + "low_fuel_level TEXT  , "
                        + "job_timer_cleared TEXT  , "
                        + "service_due TEXT  , "
                        + "fuel_level_change TEXT  , "
                        + "vehicle_not_moving_engine_on TEXT  , "
                        + "gps_antena_tampered TEXT  , "
                        + "vehicle_moving_engine_off TEXT  , "
                        + "key_removed TEXT  , "
                        + "engine_status TEXT  "
                        + ") ";
        db.execSQL(createAlertTable);


        // Each row holds seven engine_uti_N values and seven matching cumu_engine_uti_N values,
        // all stored as TEXT, so numeric comparisons or sums on them need an explicit cast.
        String createEngineUtiRecordTable =
                "CREATE TABLE engine_utilization_report_machine ( "
                        + "engine_uti_id INTEGER  PRIMARY KEY  AUTOINCREMENT  , "
                        + "date TEXT  , "
                        + "time TEXT  , "
                        + "unix_time REAL  , "
                        + "machine_id TEXT  , "
                        + "machine_name TEXT  , "
                        + "tele_device_country_code TEXT  , "
                        + "tele_device_no TEXT  , "
                        + "engine_uti_1 TEXT  , "
                        + "engine_uti_2 TEXT  , "
                        + "engine_uti_3 TEXT  , "
                        + "engine_uti_4 TEXT  , "
                        + "engine_uti_5 TEXT  , "
                        + "engine_uti_6 TEXT  , "
                        + "engine_uti_7 TEXT  , "
                        + "cumu_engine_uti_1 TEXT  , "
                        + "cumu_engine_uti_2 TEXT  , "
                        + "cumu_engine_uti_3 TEXT  , "
                        + "cumu_engine_uti_4 TEXT  , "
                        + "cumu_engine_uti_5 TEXT  , "
                        + "cumu_engine_uti_6 TEXT  , "
                        + "cumu_engine_uti_7 TEXT  "
                        + ") ";
        db.execSQL(createEngineUtiRecordTable);


        // Each row records an engine status with its hour meter value and fuel level at a date and
        // time; machine_id is declared TEXT in this table.
        String creatEngineStrTimeReportTable =
                "CREATE TABLE work_report ( "
                        + "work_report_id INTEGER  PRIMARY KEY  AUTOINCREMENT  , "
                        + "date TEXT  , "
                        + "hour_meter_value TEXT  , "
                        + "engine_status TEXT  , "
                        + "time TEXT  , "
                        + "fuel_level TEXT  , "
                        + "machine_id TEXT  , "
                        + "unix_time REAL  , "
                        + "machine_name TEXT  , "
                        + "tele_device_no TEXT  "
                        + ") ";
        db.execSQL(creatEngineStrTimeReportTable);

        // Each row pairs a trip acreage with the running cumulative acreage and keeps the start
        // and stop date and time of the job.
        String creatAcereReportTable =
                "CREATE TABLE acerage_report ( "
                        + "acerage_report_id INTEGER  PRIMARY KEY  AUTOINCREMENT  , "
                        + "acre_trip TEXT  , "
                        + "acre_cummulative TEXT  , "
                        + "engine_hours TEXT  , "
                        + "job_time TEXT  , "
                        + "start_date TEXT  , "
                        + "start_time TEXT  , "
                        + "stop_date TEXT  , "
                        + "stop_time TEXT  , "
                        + "machine_id INTEGER  , "
                        + "unix_time REAL  , "
                        + "machine_name TEXT  , "
                        + "tele_device_no TEXT  "
                        + ") ";
        db.execSQL(creatAcereReportTable);

        // Latitude and longitude are kept as TEXT, and is_q3 is an INTEGER flag stored with each
        // position row.
        String createMachineLocationTable =
                "CREATE TABLE machine_location ( "
                        + "location_id INTEGER  PRIMARY KEY  AUTOINCREMENT  , "
                        + "machine_id INTEGER  , "
                        + "machine_name TEXT  , "
                        + "tele_device_country_code TEXT  , "
                        + "tele_device_no TEXT  , "
                        + "vehicle_speed TEXT  , "
                        + "latitude TEXT  , "
                        + "longitude TEXT  , "
                        + "date TEXT  , "
                        + "time TEXT  , "
                        + "unix_time REAL  , "
                        + "is_q3 INTEGER  "
                        + ") ";
        db.execSQL(createMachineLocationTable);

        // Has the same columns as JobTimerClearDao.createTable plus tele_device_country_code. The
        // DAO reads and writes only its own COLUMNS list, so inserts through it leave that column
        // null.
        String createJobTimerTable =
                "CREATE TABLE job_timer_clear ( "
                        + "j_t_clear_id INTEGER  PRIMARY KEY  AUTOINCREMENT  , "
                        + "j_t_cleared_at_time INTEGER  , "
                        + "alert_id INTEGER  , "
                        + "machine_id INTEGER  , "
                        + "machine_name TEXT  , "
                        + "tele_device_country_code TEXT  , "
                        + "tele_device_no TEXT  , "
                        + "date TEXT  , "
                        + "time TEXT  , "
                        + "unix_time REAL  "
                        + ") ";
        db.execSQL(createJobTimerTable);
    }

    /**
     * Called when the stored version is below DATABASE_VERSION. It logs both numbers and runs no
     * SQL, so an existing file keeps the tables it already has.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logInfo(TAG, "in onUpgrade. oldVersion: " + oldVersion + "...." +
                " newVersion: " + newVersion);
    }
}
