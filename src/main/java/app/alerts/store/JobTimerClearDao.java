/*
 * Stores and reads job-timer clear events per machine in the job_timer_clear table. Both public
 * data methods first refresh the database field from DatabaseManager and then go through it.
 * toContentValues maps an EngineUtiRecordBase to columns for insert, and readRecord maps the
 * current cursor row back. When a data method catches an SQLiteException, handleSqlException looks
 * up sqlite_master and creates the table through createTable if it is absent. The failing call
 * still returns its failure value (null or -1); only later calls can succeed.
 */
package app.alerts.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import app.alert.model.MachineInfo;
import app.util2.Logger;

import java.util.ArrayList;

/**
 * Reads and writes rows of the {@code job_timer_clear} table.
 */
public class JobTimerClearDao extends JobTimerClearQuery {

    public static final String TAG = "f";
    /**
     * Assigned at the start of each data method. handleSqlException and createTable use it
     * directly, so they rely on one of those methods having run first.
     */
    public DatabaseManager database = null;
    public static JobTimerClearDao instance = null;
    /**
     * Holds the Context from the first getInstance call and passes it on to
     * DatabaseManager.getInstance; later contexts are ignored.
     */
    public static Context appContext = null;

    /**
     * Projection used by queries. readRecord looks columns up by name, so their order here does
     * not matter to it, but every column it reads must be listed.
     */
    public static final String[] COLUMNS =
            {
                    "j_t_clear_id",   //0
                    "j_t_cleared_at_time",    //1
                    "alert_id",   //2
                    "machine_id",   //3
                    "machine_name",   //4
                    "tele_device_no",   //5
                    "date",   //6
                    "time",   //7
                    "unix_time" //8
            };

    public static synchronized JobTimerClearDao getInstance(Context context) {
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null) {
            instance = new JobTimerClearDao();
        }
        return instance;
    }

    /**
     * Fetch every {@link EngineUtiRecordBase} whose {@code machine_id} matches
     * {@link MachineInfo#getMachineId()}.
     * Returns {@code null} when no matching row exists or the query fails.
     */
    @Override
    public ArrayList<EngineUtiRecordBase> getJobTimerClears(MachineInfo machineInfo) {
        Cursor cursor = null;
        EngineUtiRecordBase record;
        ArrayList<EngineUtiRecordBase> clearList = null;
        try {
            database = DatabaseManager.getInstance(appContext);

            String selection = "machine_id"
                    + " = ? "
                    ;

            // The id is bound as a string, so machine 7 becomes "7". The INTEGER affinity of
            // machine_id converts it back, so the comparison still matches.
            String[] selectionArgs = {String.valueOf(machineInfo.getMachineId())};

            String groupBy = null;
            String having = null;
            String orderBy = null;

            cursor = database.query("job_timer_clear",
                    COLUMNS, selection, selectionArgs, groupBy, having, orderBy);

            // moveToFirst is false when no rows match, which skips creating the list. Otherwise
            // the do-while reads the first row before advancing, so a one-row result gives a list
            // of one.
            if (cursor.moveToFirst()) {
                clearList = new ArrayList<EngineUtiRecordBase>();
                do {
                    record = readRecord(cursor);
                    clearList.add(record);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
            Logger.logError(TAG, "Error in getJobTimerClearsOfTractor: " + e.getLocalizedMessage());
            // Runs after the query has already failed, so this call still returns null; a
            // recreated table only helps later calls.
            handleSqlException();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on success, after a caught exception, and
            // after handleSqlException.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return clearList;
    }

    /**
     * Uses CREATE TABLE without IF NOT EXISTS, so it throws if the table already exists.
     * handleSqlException calls it only after finding no table of that name.
     */
    public final void createTable() {
        String createSql = "CREATE TABLE " + "job_timer_clear" + " ( "
                + "j_t_clear_id" + " INTEGER  PRIMARY KEY  AUTOINCREMENT  , "
                + "j_t_cleared_at_time" + " INTEGER  , "
                + "alert_id" + " INTEGER  , "
                + "machine_id" + " INTEGER  , "
                + "machine_name" + " TEXT  , "
                + "tele_device_no" + " TEXT  , "
                + "date" + " TEXT  , "
                + "time" + " TEXT  , "
                + "unix_time" + " REAL  "
                + ") ";
        database.execSQL(createSql);
        Logger.logInfoWithFile(TAG, "in createJobTimerTable. table created");
    }

    /**
     * Each column is filled from the member of the same meaning (the clear time from note);
     * readRecord applies the same pairings in reverse, so a row round-trips.
     */
    public ContentValues toContentValues(EngineUtiRecordBase EngineUtiRecordBase) {
        // j_t_clear_id is not put, so AUTOINCREMENT assigns the row id on insert.
        ContentValues cv = new ContentValues();
        cv.put("alert_id", EngineUtiRecordBase.getEngineUtiId());
        cv.put("j_t_cleared_at_time", EngineUtiRecordBase.getNote());
        cv.put("date", EngineUtiRecordBase.getDate());
        cv.put("time", EngineUtiRecordBase.getTime());
        cv.put("machine_id", EngineUtiRecordBase.getMachineId());
        cv.put("machine_name", EngineUtiRecordBase.getMachineName());
        cv.put("tele_device_no", EngineUtiRecordBase.getTeleDeviceNo());
        cv.put("unix_time", EngineUtiRecordBase.getUnixTime());

        return cv;
    }

    /**
     * Reads the row the cursor currently points at and does not move it; a null or empty cursor
     * yields null. getColumnIndex returns -1 for a column missing from the projection, and the
     * getter then throws.
     */
    public EngineUtiRecordBase readRecord(Cursor c) {
        EngineUtiRecordBase EngineUtiRecordBase = null;
        if (c != null && c.getCount() > 0) {
            EngineUtiRecordBase = new EngineUtiRecord();

            // The generated row id goes to placeholder, which toContentValues never writes, so
            // inserting a record that was read back creates a new row.
            EngineUtiRecordBase.setPlaceholder(c.getInt(c.getColumnIndex(
                    "j_t_clear_id"
            )));

            EngineUtiRecordBase.setNote(c.getString(c.getColumnIndex(
                    "j_t_cleared_at_time"
            )));

            EngineUtiRecordBase.setEngineUtiId(c.getInt(c.getColumnIndex(
                    "alert_id"
            )));

            String date = c.getString(c.getColumnIndex(
                    "date"
            ));
            EngineUtiRecordBase.setDate(date);

            EngineUtiRecordBase.setTime(c.getString(c.getColumnIndex(
                    "time"
            )));


            EngineUtiRecordBase.setMachineId(c.getInt(c.getColumnIndex(
                    "machine_id"
            )));

            EngineUtiRecordBase.setMachineName(c.getString(c.getColumnIndex(
                    "machine_name"
            )));

            EngineUtiRecordBase.setTeleDeviceNo(c.getString(c.getColumnIndex(
                    "tele_device_no"
            )));

            // unix_time is declared REAL but read with getLong, so any fractional part is dropped:
            // 1600000000.75 becomes 1600000000.
            long unixTime = c.getLong(c.getColumnIndex("unix_time"));

            EngineUtiRecordBase.setUnixTime(unixTime);

        }
        return EngineUtiRecordBase;
    }


    /** Recreates the job timer table when it is missing from the database. */
    public final void handleSqlException() {
        Logger.logInfoWithFile(TAG, "in handleSqlException");
        try {
            String[] selectionArgs = {
                    "job_timer_clear"
            };

            // sqlite_master lists every table by name, so a cursor with zero rows means
            // job_timer_clear does not exist. Any exception here, including one from createTable,
            // is printed and swallowed.
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name  = ? ", selectionArgs);

            if (cursor == null || cursor.getCount() == 0) {
                Logger.logInfoWithFile(TAG, "in catch. cursor " + cursor + "..Creating JobTimerTable");
                createTable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long addJobTimerClear(EngineUtiRecordBase EngineUtiRecordBase) {
        // -1 is also what SQLiteDatabase.insert returns for a failed insert, so callers get -1
        // both for a rejected row and for a caught exception.
        long rowIDOfNewlyInsertedRow = -1;
        try {
            database = DatabaseManager.getInstance(appContext);
            ContentValues contentValues = toContentValues(EngineUtiRecordBase);
            rowIDOfNewlyInsertedRow = database.insert("job_timer_clear",
                    null,
                    contentValues
            );
        } catch (SQLiteException e) {
            e.printStackTrace();
            Logger.logError(TAG, "Error in getJobTimerClearsOfTractor: " + e.getLocalizedMessage());
            handleSqlException();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Logged after the try, so the result is recorded on every path, including -1.
        Logger.logInfoWithFile(TAG, "in addJobTimerClear. rowIDOfNewlyInsertedRow: " + rowIDOfNewlyInsertedRow);
        return rowIDOfNewlyInsertedRow;
    }

}
