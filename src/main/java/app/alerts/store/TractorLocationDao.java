/*
 * Stores and reads position records in the "machine_location" table, one row per reported fix of a
 * machine. The find methods filter by machine id together with a date, an is_q3 flag or a row
 * limit, mostly ordered by unix_time newest first, and map the chosen row through fromCursor;
 * insert goes the other way through toContentValues. Like the tractor DAO, this is a lazily built
 * singleton that refetches its database field with the stored context on each call, so getInstance
 * must run first. Exceptions are printed and reach callers as null, -1 or a partly filled list.
 */
package app.alerts.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.alert.model.DefaultMachineLocation;
import app.alert.model.MachineInfo;
import app.alert.model.MachineLocation;
import app.util2.DateUtils;
import app.util2.Logger;

import java.util.ArrayList;

public class TractorLocationDao extends EngineUtiReportStore {
        public static final String TAG = TractorLocationDao.class.getSimpleName();
        /**
         * Only the first non-null context passed to getInstance is kept, and later contexts are
         * ignored.
         */
        public static Context appContext;
        /**
         * Column list passed to every query here. fromCursor reads each of these names, so a name
         * added there must also be added here, or getColumnIndex returns -1 for it.
         */
        public final String[] COLUMNS = {
                        "location_id",
                        "machine_id",
                        "machine_name",
                        "tele_device_no",
                        "vehicle_speed",
                        "date",
                        "time",
                        "latitude",
                        "longitude",
                        "unix_time",
                        "is_q3"
        };
        /**
         * Created lazily by getInstance and shared by all callers.
         */
        public static TractorLocationDao INSTANCE;
        /**
         * Reassigned at the start of each data method rather than held from construction.
         */
        public DatabaseManager database;

        /**
         * Synchronized so concurrent first calls cannot build two instances.
         */
        public static synchronized TractorLocationDao getInstance(Context context) {
                if (appContext == null) {
                        appContext = context;
                }

                if (INSTANCE == null) {
                        INSTANCE = new TractorLocationDao();
                }

                return INSTANCE;
        }

        // ============================================================
        // Public API Methods
        // ============================================================

        @Override
        public ArrayList<MachineLocation> findByDate(MachineInfo machineInfo, String date) {
                // Collects every location of the machine on the given date, matched as exact text
                // against the date column, in whatever order the database returns, since no
                // ordering is given. Returns null when there are no rows; if mapping a row throws,
                // the rows mapped before it are still returned.
                ArrayList<MachineLocation> locations = null;
                Cursor cursor = null;

                try {
                        database = DatabaseManager.getInstance(appContext);

                        String whereClause = "machine_id = ?  and date = ? ";

                        // This overload takes no limit, so all matching rows are fetched.
                        cursor = database.query(
                                        "machine_location",
                                        COLUMNS,
                                        whereClause,
                                        new String[] {
                                                        String.valueOf(machineInfo.getMachineId()),
                                                        date
                                        },
                                        null,
                                        null,
                                        null
                        );

                        if (cursor.moveToFirst()) {
                                locations = new ArrayList<MachineLocation>();
                                do {
                                        locations.add(fromCursor(cursor));
                                } while (cursor.moveToNext());
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        // Closing is wrapped in its own try, so an exception from close cannot
                        // escape the finally block and replace the list being returned.
                        try {
                                if (cursor != null && !cursor.isClosed()) {
                                        cursor.close();
                                }
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                }

                return locations;
        }

        /**
         * Orders the machine's locations by unix_time descending and limits the result to one row,
         * so that row is the newest fix; among rows with the same time, the database picks which
         * one comes first.
         */
        @Override
        public MachineLocation findLatest(MachineInfo machineInfo) {
                Cursor cursor = null;
                MachineLocation machineLocation = null;

                try {
                        database = DatabaseManager.getInstance(appContext);

                        String whereClause = "machine_id = ? ";

                        cursor = database.queryWithLimit(
                                        "machine_location",
                                        COLUMNS,
                                        whereClause,
                                        new String[] {String.valueOf(machineInfo.getMachineId())},
                                        null,
                                        null,
                                        "unix_time DESC ",
                                        String.valueOf(1)
                        );

                        if (cursor.moveToFirst()) {
                                machineLocation = fromCursor(cursor);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                        }
                }

                // Runs after the try, so a null machineInfo, already caught once inside it, throws
                // a NullPointerException out of the method here.
                Logger.logInfoWithFile(TAG, "getLatestLocationOfTractor Id:" + machineInfo.getMachineId());
                return machineLocation;
        }

        /**
         * Uses the same newest-first ordering as findLatest but restricted to one date and with no
         * limit, so all of that day's rows are fetched and only the first is mapped.
         */
        @Override
        public MachineLocation findByMachineAndDate(MachineInfo machineInfo, String date) {
                Cursor cursor = null;
                MachineLocation machineLocation = null;

                try {
                        database = DatabaseManager.getInstance(appContext);

                        String whereClause = "machine_id = ?  and date = ? ";

                        cursor = database.query(
                                        "machine_location",
                                        COLUMNS,
                                        whereClause,
                                        new String[] {
                                                        String.valueOf(machineInfo.getMachineId()),
                                                        date
                                        },
                                        null,
                                        null,
                                        "unix_time DESC "
                        );

                        if (cursor.moveToFirst()) {
                                machineLocation = fromCursor(cursor);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                        }
                }

                Logger.logInfoWithFile(TAG, "getLatestLocationOfTractorByDay Id:" + machineInfo.getMachineId());
                return machineLocation;
        }

        /**
         * Returns the recordNo-th newest location of the day, counting from 1. For example,
         * recordNo 3 asks for at most three rows, newest first, and maps position 2; if the day
         * has only two rows, moveToPosition(2) fails and null is returned.
         */
        @Override
        public MachineLocation findByMachineDateAndType(MachineInfo machineInfo, String date, int recordNo) {
                Cursor cursor = null;
                MachineLocation machineLocation = null;

                try {
                        database = DatabaseManager.getInstance(appContext);

                        String whereClause = "machine_id = ?  and date = ? ";

                        cursor = database.queryWithLimit(
                                        "machine_location",
                                        COLUMNS,
                                        whereClause,
                                        new String[] {
                                                        String.valueOf(machineInfo.getMachineId()),
                                                        date
                                        },
                                        null,
                                        null,
                                        "unix_time DESC ",
                                        String.valueOf(recordNo)
                        );

                        // getCount is called before any null check, so a null cursor throws here;
                        // the exception is caught below and the method returns null.
                        Logger.logInfoWithFile(TAG, "in getLatestLocationOfTractorByDayByRecordNo. recordNoStr:" + recordNo + " cursor.getCount():" + cursor.getCount());

                        // Records are newest first, so the recordNo-th newest sits at index recordNo - 1
                        if (cursor.moveToPosition((recordNo - 1))) {
                                machineLocation = fromCursor(cursor);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                        }
                }

                return machineLocation;
        }

        /**
         * Returns the newest location whose is_q3 equals 1, bound as the text "1". Like
         * findByMachineAndDate, it fetches all matching rows and uses only the first.
         */
        @Override
        public MachineLocation findLatestForMachine(MachineInfo machineInfo) {
                Cursor cursor = null;
                MachineLocation machineLocation = null;

                try {
                        database = DatabaseManager.getInstance(appContext);

                        String whereClause = "machine_id = ?  and is_q3 = ? ";

                        cursor = database.query(
                                        "machine_location",
                                        COLUMNS,
                                        whereClause,
                                        new String[] {
                                                        String.valueOf(machineInfo.getMachineId()),
                                                        String.valueOf(1)
                                        },
                                        null,
                                        null,
                                        "unix_time DESC "
                        );

                        if (cursor.moveToFirst()) {
                                machineLocation = fromCursor(cursor);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                        }
                }

                return machineLocation;
        }

        /**
         * Returns the new row id, or -1 when an exception is caught; in that case the exception
         * message is also written to the log.
         */
        @Override
        public long insert(MachineLocation machineLocation) {
                long rowId = -1;

                try {
                        database = DatabaseManager.getInstance(appContext);
                        ContentValues values = toContentValues(machineLocation);

                        rowId = database.insert("machine_location", null, values);
                } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logInfoWithFile(TAG, "in insertTractorLocation. Exception: " + e.getMessage());
                }

                return rowId;
        }

        /**
         * Deletes rows whose unix_time is strictly below the cutoff, so a row exactly at the
         * cutoff is kept; the cutoff must be in the same time unit as the stored unix_time values.
         * Returns the number of rows deleted, or -1 on a caught exception.
         */
        public int deleteLocationsBefore(int daysAgo) {
                // Computed outside the try, so an exception from DateUtils reaches the caller
                // instead of becoming -1.
                long unixTime = DateUtils.getNDaysAgoUnixTime(daysAgo);
                int rowsAffected = -1;

                try {
                        database = DatabaseManager.getInstance(appContext);
                        String whereClause = "unix_time < ? ";

                        rowsAffected = database.delete(
                                        "machine_location",
                                        whereClause,
                                        new String[] {String.valueOf(unixTime)}
                        );
                } catch (Exception e) {
                        e.printStackTrace();
                }

                return rowsAffected;
        }

        /**
         * Removes every stored location of one machine by machine_id. Returns the number of rows
         * deleted, 0 when none exist, or -1 when an exception is caught, for example for a null
         * machineInfo.
         */
        public int deleteLocationsByMachine(MachineInfo machineInfo) {
                int rowsAffected = -1;

                try {
                        database = DatabaseManager.getInstance(appContext);
                        String whereClause = "machine_id = ? ";

                        rowsAffected = database.delete(
                                        "machine_location",
                                        whereClause,
                                        new String[] {String.valueOf(machineInfo.getMachineId())}
                        );
                } catch (Exception e) {
                        e.printStackTrace();
                }

                return rowsAffected;
        }

        // ============================================================
        // Database Mapping Methods
        // ============================================================

        public ContentValues toContentValues(MachineLocation machineLocation) {
                // location_id is left out, so the new row's id comes from the table definition.
                // The fix time is stored under unix_time, which fromCursor reads back into
                // setFixTime, so the value round-trips.
                ContentValues values = new ContentValues();
                values.put("machine_id", machineLocation.getMachineId());
                values.put("machine_name", machineLocation.getMachineName());
                values.put("tele_device_no", machineLocation.getTeleDeviceNo());
                values.put("vehicle_speed", machineLocation.getVehicleSpeed());
                values.put("date", machineLocation.getDate());
                values.put("time", machineLocation.getTime());
                values.put("latitude", machineLocation.getLatitude());
                values.put("longitude", machineLocation.getLongitude());
                values.put("unix_time", machineLocation.getFixTime());
                values.put("is_q3", machineLocation.getIsQ3());
                return values;
        }

        /**
         * Maps the current row without moving or null-checking the cursor, so callers must
         * position it first; the location_id value is stored through setReserved.
         */
        public MachineLocation fromCursor(Cursor cursor) {
                DefaultMachineLocation machineLocation = new DefaultMachineLocation();

                machineLocation.setReserved(cursor.getInt(cursor.getColumnIndex("location_id")));
                machineLocation.setMachineId(cursor.getInt(cursor.getColumnIndex("machine_id")));
                machineLocation.setMachineName(cursor.getString(cursor.getColumnIndex("machine_name")));
                machineLocation.setTeleDeviceNo(cursor.getString(cursor.getColumnIndex("tele_device_no")));
                machineLocation.setVehicleSpeed(cursor.getString(cursor.getColumnIndex("vehicle_speed")));
                machineLocation.setDate(cursor.getString(cursor.getColumnIndex("date")));
                machineLocation.setTime(cursor.getString(cursor.getColumnIndex("time")));
                // Latitude and longitude are read as text and parsed. A null value throws
                // NullPointerException and non-numeric text throws NumberFormatException, and the
                // calling find method catches both.
                machineLocation.setLatitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex("latitude"))));
                machineLocation.setLongitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex("longitude"))));
                machineLocation.setFixTime(cursor.getLong(cursor.getColumnIndex("unix_time")));
                machineLocation.setIsQ3(cursor.getInt(cursor.getColumnIndex("is_q3")));

                return machineLocation;
        }
}
