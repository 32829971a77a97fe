/*
 * Reads and writes rows of the "tractor" table through a shared DatabaseManager, converting
 * between table rows and machine objects. Each data method first refreshes the database field from
 * DatabaseManager.getInstance, using the context stored by getInstance, so getInstance must have
 * been called before any query. Writes go through toContentValues, which builds one column map
 * that both insert and update use. Reads go through fromCursor, which maps the cursor's current
 * row back into a Machine. Failures are caught and printed, and callers see them only as a null
 * result or a -1 count or row id.
 */
package app.alerts.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.util2.Logger;

import java.util.ArrayList;

/**
 * Singleton: the instance and the context are static, so all callers share one DAO, while the
 * database field is overwritten on each data call rather than set once.
 */
public class TractorDao extends TractorQuery {

        public static final String TAG = TractorDao.class.getSimpleName();

        /**
         * Created lazily by getInstance; code that reads this field directly before that call sees
         * null.
         */
        public static TractorDao INSTANCE;
        /**
         * Only the first non-null context passed to getInstance is kept, and later contexts are
         * ignored; a null argument leaves it unset, so a later call can still fill it.
         */
        public static Context appContext;
        /**
         * Reassigned at the start of each data method, so between calls it just holds the manager
         * fetched last.
         */
        public DatabaseManager database;

        /**
         * Synchronized so two threads cannot both see INSTANCE as null and build two objects; the
         * data methods below carry no such synchronization.
         */
        public static synchronized TractorDao getInstance(Context context) {
                if (appContext == null) {
                        appContext = context;
                }

                if (INSTANCE == null) {
                        INSTANCE = new TractorDao();
                }

                return INSTANCE;
        }

        /**
         * Returns every tractor row mapped through fromCursor, or null rather than an empty list
         * when the table is empty or the query throws, so callers must check for null. Adding a
         * Machine to a MachineInfo list compiles only because Machine is a MachineInfo subtype.
         */
        @Override
        public ArrayList<MachineInfo> getAllTractors() {
                ArrayList<MachineInfo> tractorList = null;
                Cursor cursor = null;

                try {
                        database = DatabaseManager.getInstance(appContext);
                        // Every filter argument is null: no column selection, where clause,
                        // grouping, ordering or limit, so all columns of all rows come back in
                        // whatever order the database chooses.
                        cursor = database.queryWithLimit("tractor", null, null, null, null, null, null, null);

                        // moveToFirst is false for zero rows, so the list is only created once at
                        // least one row exists.
                        if (cursor.moveToFirst()) {
                                tractorList = new ArrayList<>();
                                do {
                                        tractorList.add(fromCursor(cursor));
                                } while (cursor.moveToNext());
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        // Closing in finally releases the cursor even when mapping a row throws,
                        // and in that case the list filled so far is still returned.
                        if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                        }
                }

                return tractorList;
        }

        /**
         * Deletes by machine_id only and ignores the argument's other fields. Returns the deleted
         * row count, 0 when nothing matched, or -1 when an exception was caught, for example for a
         * null tractor.
         */
        public int deleteTractor(MachineInfo tractor) {
                int rowsAffected = -1;

                try {
                        database = DatabaseManager.getInstance(appContext);
                        String whereClause = "machine_id = ? ";

                        rowsAffected = database.delete(
                                        "tractor",
                                        whereClause,
                                        new String[] {String.valueOf(tractor.getMachineId())}
                        );

                        // Zero rows is logged as a failure but still returned as 0, so callers can
                        // tell an unknown id apart from the -1 of an exception.
                        if (rowsAffected > 0) {
                                Logger.logInfoWithFile(TAG, "in deleteTractor. delete successful");
                        } else {
                                Logger.logError(TAG, "in deleteTractor. delete failed");
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }

                return rowsAffected;
        }

        /**
         * Builds the column map that insertTractor and updateTractor share. machine_id is left
         * out, so an update keeps the row's id and an insert leaves that column to whatever the
         * table defines.
         */
        public final ContentValues toContentValues(MachineInfo machine) {
                ContentValues values = new ContentValues();
                values.put("machine_name", machine.getMachineName());
                values.put("country_code", machine.getCountryCode());
                values.put("tele_device_no", machine.getTeleDeviceNo());
                // Built with + from the two getters, so with string values such as "91" and
                // "12345" it stores "9112345"; it is recomputed on every write and stays in step
                // with the two columns it comes from.
                values.put("code_plus_number", machine.getCountryCode() + machine.getTeleDeviceNo());
                values.put("beacon_interval", machine.getBeaconInterval());
                values.put("auto_update_interval", machine.getAutoUpdateInterval());
                values.put("auto_alert_flag", machine.getAutoAlertFlag());
                values.put("fence_status", machine.getFenceStatus());
                values.put("date", machine.getDate());
                values.put("time", machine.getTime());
                values.put("unix_time", machine.getUnixTime());
                values.put("share_alerts_information", machine.getShareAlertsInformation());
                values.put("flag_response_Q_setting_change", machine.getQSettingChangeResponse());
                // Each key here must match exactly the name fromCursor reads and the table
                // defines, including the mixed-case names such as flagResponse_I_SettingChange and
                // workReportEnabled.
                values.put("flagResponse_I_SettingChange", machine.getISettingChangeResponse());
                values.put("engine_rpm_value", machine.getEngineRpmValue());
                values.put("engine_coolant_temp", machine.getEngineCoolantTemp());
                values.put("fuel_level", machine.getFuelLevel());
                values.put("engine_hours", machine.getEngineHours());
                values.put("job_timer", machine.getJobTimer());
                values.put("service_timer", machine.getServiceTimer());
                values.put("cumulative_acres", machine.getCumulativeAcres());
                values.put("vehicle_speed", machine.getVehicleSpeed());
                values.put("dealer_no", machine.getDealerNo());
                values.put("date_q3", machine.getDateQ3());
                values.put("time_q3", machine.getTimeQ3());
                values.put("unix_time_q3", machine.getUnixTimeQ3());
                values.put("workReportEnabled", machine.getWorkReportEnabled());
                values.put("acreReportEnabled", machine.getAcreReportEnabled());
                values.put("exportEnabled", machine.getExportEnabled());
                values.put("flag_response_Q5_timezone_change", machine.getQ5TimezoneChangeResponse());
                return values;
        }

        /**
         * Looks up one tractor by exact name. String.valueOf turns a null name into the text
         * "null", and when several rows share a name only the first one returned is mapped, in an
         * order this query does not fix. Returns null when nothing matches or an exception is
         * caught.
         */
        public Machine getTractorByName(String tractorName) {
                Machine tractor = null;
                Cursor cursor = null;

                try {
                        database = DatabaseManager.getInstance(appContext);
                        String whereClause = "machine_name = ? ";

                        cursor = database.queryWithLimit(
                                        "tractor",
                                        null,
                                        whereClause,
                                        new String[] {String.valueOf(tractorName)},
                                        null,
                                        null,
                                        null,
                                        null
                        );

                        if (cursor != null) {
                                // If no row matches, moveToFirst fails, but fromCursor still
                                // returns null because it checks getCount before reading.
                                cursor.moveToFirst();
                        }

                        tractor = fromCursor(cursor);
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                        }
                }

                return tractor;
        }

        /**
         * Follows the same flow as getTractorByName but is keyed on machine_id; the int is bound
         * as its decimal text, so 42 becomes "42".
         */
        public Machine getTractorById(int tractorId) {
                Machine tractor = null;
                Cursor cursor = null;

                try {
                        database = DatabaseManager.getInstance(appContext);
                        String whereClause = "machine_id = ? ";

                        cursor = database.queryWithLimit(
                                        "tractor",
                                        null,
                                        whereClause,
                                        new String[] {String.valueOf(tractorId)},
                                        null,
                                        null,
                                        null,
                                        null
                        );

                        if (cursor != null) {
                                cursor.moveToFirst();
                        }

                        tractor = fromCursor(cursor);
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                        }
                }

                return tractor;
        }

        public Machine getTractorByCountryAndDevice(String countryCode, String teleDeviceNo) {
                Cursor cursor = null;
                Machine tractor = null;

                try {
                        database = DatabaseManager.getInstance(appContext);
                        // Both conditions must hold together. String.valueOf turns a null argument
                        // into the text "null" rather than dropping that condition.
                        String whereClause = "country_code = ?  and tele_device_no = ? ";

                        cursor = database.queryWithLimit(
                                        "tractor",
                                        null,
                                        whereClause,
                                        new String[] {
                                                        String.valueOf(countryCode),
                                                        String.valueOf(teleDeviceNo)
                                        },
                                        null,
                                        null,
                                        null,
                                        null
                        );

                        if (cursor != null) {
                                cursor.moveToFirst();
                        }

                        tractor = fromCursor(cursor);
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                        }
                }

                return tractor;
        }

        /**
         * Maps the row the cursor currently points at and never moves the cursor, so callers must
         * position it first; a null or empty cursor yields null plus a log line.
         */
        public Machine fromCursor(Cursor cursor) {
                Machine machine = null;

                if (cursor != null && cursor.getCount() > 0) {
                        machine = new Machine();
                        // The five identity columns use getColumnIndexOrThrow, so a cursor lacking
                        // any of them throws IllegalArgumentException, which each calling method
                        // catches and turns into a null result.
                        machine.setMachineId(cursor.getInt(cursor.getColumnIndexOrThrow("machine_id")));
                        machine.setMachineName(cursor.getString(cursor.getColumnIndexOrThrow("machine_name")));
                        machine.setCountryCode(cursor.getString(cursor.getColumnIndexOrThrow("country_code")));
                        machine.setTeleDeviceNo(cursor.getString(cursor.getColumnIndexOrThrow("tele_device_no")));
                        machine.setCodePlusNumber(cursor.getString(cursor.getColumnIndexOrThrow("code_plus_number")));
                        // The remaining columns use getColumnIndex, which returns -1 for a missing
                        // name instead of throwing at this point. The queries in this class select
                        // all columns, so each name only has to exist in the table.
                        machine.setBeaconInterval(cursor.getString(cursor.getColumnIndex("beacon_interval")));
                        machine.setAutoUpdateInterval(cursor.getString(cursor.getColumnIndex("auto_update_interval")));
                        machine.setAutoAlertFlag(cursor.getInt(cursor.getColumnIndex("auto_alert_flag")));
                        machine.setFenceStatus(cursor.getInt(cursor.getColumnIndex("fence_status")));
                        machine.setDate(cursor.getString(cursor.getColumnIndex("date")));
                        machine.setTime(cursor.getString(cursor.getColumnIndex("time")));
                        // The two unix_time columns are read as long, while readings such as fuel
                        // level, engine hours and speed stay as strings exactly as stored.
                        machine.setUnixTime(cursor.getLong(cursor.getColumnIndex("unix_time")));
                        machine.setShareAlertsInformation(cursor.getString(cursor.getColumnIndex("share_alerts_information")));
                        machine.setQSettingChangeResponse(cursor.getInt(cursor.getColumnIndex("flag_response_Q_setting_change")));
                        machine.setISettingChangeResponse(cursor.getInt(cursor.getColumnIndex("flagResponse_I_SettingChange")));
                        machine.setEngineRpmValue(cursor.getString(cursor.getColumnIndex("engine_rpm_value")));
                        machine.setEngineCoolantTemp(cursor.getString(cursor.getColumnIndex("engine_coolant_temp")));
                        machine.setFuelLevel(cursor.getString(cursor.getColumnIndex("fuel_level")));
                        machine.setEngineHours(cursor.getString(cursor.getColumnIndex("engine_hours")));
                        machine.setJobTimer(cursor.getString(cursor.getColumnIndex("job_timer")));
                        machine.setServiceTimer(cursor.getString(cursor.getColumnIndex("service_timer")));
                        machine.setCumulativeAcres(cursor.getString(cursor.getColumnIndex("cumulative_acres")));
                        machine.setVehicleSpeed(cursor.getString(cursor.getColumnIndex("vehicle_speed")));
                        machine.setDealerNo(cursor.getString(cursor.getColumnIndex("dealer_no")));
                        machine.setDateQ3(cursor.getString(cursor.getColumnIndex("date_q3")));
                        machine.setTimeQ3(cursor.getString(cursor.getColumnIndex("time_q3")));
                        machine.setUnixTimeQ3(cursor.getLong(cursor.getColumnIndex("unix_time_q3")));
                        machine.setWorkReportEnabled(cursor.getInt(cursor.getColumnIndex("workReportEnabled")));
                        machine.setExportEnabled(cursor.getInt(cursor.getColumnIndex("exportEnabled")));
                        machine.setAcreReportEnabled(cursor.getInt(cursor.getColumnIndex("acreReportEnabled")));
                        machine.setQ5TimezoneChangeResponse(cursor.getInt(cursor.getColumnIndex("flag_response_Q5_timezone_change")));
                } else {
                        Logger.logInfoWithFile(TAG, "cursor null or 0 size");
                }

                return machine;
        }

        /**
         * Inserts a new row built by toContentValues and returns its row id, or -1 when an
         * exception is caught; the log line runs only for an id of zero or more.
         */
        public long insertTractor(MachineInfo machineInfo) {
                long rowId = -1;

                try {
                        database = DatabaseManager.getInstance(appContext);
                        ContentValues values = toContentValues(machineInfo);

                        rowId = database.insert("tractor", null, values);

                        if (rowId > -1) {
                                Logger.logInfoWithFile(TAG, "in insertTractor. Tractor added at row. rowIDOfNewlyInsertedRow: " + rowId + " inserting initial values in AlertTractor");
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }

                return rowId;
        }

        /**
         * Overwrites every column from toContentValues on the row whose machine_id equals the
         * argument's id. Returns the number of rows changed, 0 when that id is not stored, or -1
         * when an exception is caught.
         */
        public int updateTractor(MachineInfo machineInfo) {
                int rowsAffected = -1;

                try {
                        database = DatabaseManager.getInstance(appContext);
                        ContentValues values = toContentValues(machineInfo);

                        String whereClause = "machine_id = ? ";
                        rowsAffected = database.update(
                                        "tractor",
                                        values,
                                        whereClause,
                                        new String[] {String.valueOf(machineInfo.getMachineId())}
                        );
                } catch (Exception e) {
                        e.printStackTrace();
                }

                return rowsAffected;
        }
}
