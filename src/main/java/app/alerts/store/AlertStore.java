/*
 * Stores and reads machine alerts in the "alert" table through a shared DatabaseManager, and turns
 * cursor rows into AlertItem objects and AlertItem objects into ContentValues. A caller gets the
 * single instance from getInstance, which must run before the constructor because the constructor
 * reads the static context to load the display labels. Most query methods go through
 * cursorToAlert, which reads every column by name. getAlertsByDate instead reads four columns by
 * position and builds table rows with labels from getStatusLabel and isActiveAlert. Each method
 * catches its own exceptions and returns a default: null, an empty or partial collection, 0 or -1.
 */
package app.alerts.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.alert.model.AlertBase;
import app.alert.model.AlertItem;
import app.alert.model.MachineInfo;
import app.util2.DateUtils;
import app.util2.Logger;

/**
 *  AlertStore represent the functionalities of the table "alert".
 *  It provides  wrapper methods to protect the details of the underlying database call implementation

 */
public class AlertStore extends TractorReportDao {
    /**
     * Singleton created lazily by getInstance; all callers share it and its static labels.
     */
    public static AlertStore instance;
    /**
     * Set once by the first getInstance call and used by the constructor and by every
     * DatabaseManager.getInstance call in this class.
     */
    public static Context context;
    /**
     * Re-fetched at the start of every method rather than once, so it always comes from the stored
     * context.
     */
    public DatabaseManager databaseHelper;
    public static final String TAG = "d";
    /**
     * Projection passed to every full-row query; cursorToAlert reads columns such as alert_id and
     * unix_time by name, so those queries need rows with all of them.
     */
    public static final String[] columns = null;
    /**
     * These label fields are filled from string resources in the constructor and are read only by
     * getStatusLabel.
     */
    public static String activeLabel;
    public static String deactivatedLabel;
    public static String activeSimCardLabel;
    public static String activeSimCoverLabel;
    public static String deActiveSimCardLabel;
    public static String deActiveSimCoverLabel;
    public static String activeBatteryLabel;
    public static String deActiveBatteryLabel;
    public static String serviceDueLabel;
    public static String serviceDoneLabel;
    public static String jobTimerClearedLabel;
    public static String keyRemovedLabel;
    /**
     * The order is fixed: getAlertsByDate reads index 0 as type, 1 as time, 2 as hour meter and 3
     * as status.
     */
    public static final String[] ALERT_COLUMNS = {
            "alert_type",
            "time",
            "hour_meter_value",
            "alert_status"};

    /**
     * Precondition: AlertStore.context must already be set, or the first getString call throws a
     * NullPointerException; getInstance sets it before calling this.
     */
    public AlertStore() {
        activeLabel = context.getString(R.string.active_label);
        deactivatedLabel = context.getString(R.string.deactivated_label);
        activeSimCardLabel = context.getString(R.string.active_sim_card_label);
        deActiveSimCardLabel = context.getString(R.string.de_active_sim_card_label);
        activeSimCoverLabel = context.getString(R.string.active_sim_cover_label);
        deActiveSimCoverLabel = context.getString(R.string.de_active_sim_cover_label);
        activeBatteryLabel = context.getString(R.string.active_battery);
        deActiveBatteryLabel = context.getString(R.string.de_active_battery);
        serviceDueLabel = context.getString(R.string.service_due);
        serviceDoneLabel = context.getString(R.string.service_done);
        jobTimerClearedLabel= context.getString(R.string.job_timer_cleared);
        keyRemovedLabel = context.getString(R.string.key_removed );
    }
    /**
     * Returns an instance of AlertStore.
     *
     * @param context The context needed to get the database.
     * @return A AlertStore instance.
     */
    public static synchronized AlertStore getInstance(Context context) {
        // Only the first non-null context is kept; contexts passed on later calls are ignored.
        if(AlertStore.context==null)
            AlertStore.context = context;

        // The method is synchronized, so two threads cannot both see null here and build two
        // instances.
        if (instance == null) {
            instance = new AlertStore();
        }
        return instance;
    }

    /**
     * Deletes each alert of the list from the database by its alert id
     * and removes the deleted alerts from the list.
     * @param tractorReports Alert list to be cleared
     * @return the list without the deleted alerts
     */
    @Override
    public ArrayList<AlertBase> deduplicate(ArrayList<AlertBase> tractorReports) {
        // Loops over a copy because the body removes from tractorReports, and removing from the
        // list being iterated would throw ConcurrentModificationException.
        for (AlertBase alert : new ArrayList<AlertBase>(tractorReports)) {
            databaseHelper = DatabaseManager.getInstance(context);
            try {
                // Deletes by alert_id, so two list entries with the same id give one delete of one
                // or more rows and then a delete of 0 rows.
                int numberOfRowsDeleted = databaseHelper
                        .delete("alert", "alert_id = ? ",
                                new String[]{String.valueOf(alert.getAlertId())});
                // remove the deleted alert from the list
                if (numberOfRowsDeleted > 0) {
                    // An entry leaves the list only after its row is gone from the table; entries
                    // whose delete matched nothing or threw stay in the returned list.
                    if (!tractorReports.remove(alert)) {
                        Logger.logError(TAG, "unable to clear alertTractor from list but deleted from db");
                    }
                }
            } catch (Exception e) {
                // A failure for one alert is only printed, and the loop goes on with the next
                // alert.
                e.printStackTrace();
            }
        }
        return tractorReports;
    }

    /**
     * Returns the alerts of the given type for a machine, newest first.
     *
     * @param machineInfo    The Machine whose alerts are fetched.
     * @param currentDateStr The alert type to fetch.
     * @return A list of alerts, or null if there are none
     */
    @Override
    public ArrayList<AlertBase> getTractorReportsForDate(MachineInfo machineInfo, String currentDateStr) {
        Cursor cursor = null;
        // Stays null when no row matches or the query throws, so callers get null rather than an
        // empty list.
        ArrayList<AlertBase> listOfReports = null;
        try {
            databaseHelper = DatabaseManager.getInstance(context);
            // The second argument is matched against alert_type, not a date; rows with equal
            // unix_time are ordered by the higher alert_id first.
            cursor = databaseHelper.query("alert", columns,
                    "machine_id = ?  and alert_type = ? ",
                    new String[]{String.valueOf(machineInfo.getMachineId()),currentDateStr}, null, null,
                    "unix_time DESC  , alert_id DESC ");

            if (cursor.moveToFirst()) {
                listOfReports = new ArrayList<AlertBase>();
                do {
                    listOfReports.add(cursorToAlert(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The close in finally runs on both the normal and the exception path.
            if(null != cursor && !cursor.isClosed())
                cursor.close();
        }
        return listOfReports;
    }

    /**
     * Gets the latest alert of each alert type for a machine.
     *
     * @param machineInfo The machine whose alerts are fetched.
     * @return the latest alert per alert type, null for types without alerts
     */
    @Override
    public HashMap<String,AlertBase> getLatestReportByDate(MachineInfo machineInfo){
        Cursor cursor = null;
        HashMap<String,AlertBase> latestAlerts = null;
        try {
            databaseHelper = DatabaseManager.getInstance(context);
            // Created before the loop, so if one query throws, the map holds only the types
            // handled before that point.
            latestAlerts=new HashMap<String,AlertBase>();

            // Runs one query per type in AlertItem.alertTypes, so the map always has a key for
            // every type.
            for (int i = 0; i < AlertItem.alertTypes.length ; i++) {
                // A limit of "1" together with the newest-first ordering makes the first row the
                // latest alert of this type.
                cursor = databaseHelper.queryWithLimit("alert", columns,
                        "machine_id = ?  and alert_type = ? ",
                        new String[]{String.valueOf(machineInfo.getMachineId()),AlertItem.alertTypes[i]}, null, null,
                        "unix_time DESC  , alert_id DESC ",String.valueOf(1));
                AlertBase alert = null;
                if (cursor.moveToFirst()) {
                    do {
                        // The loop keeps the last row it reads; with the one-row limit that is the
                        // newest alert.
                        alert = cursorToAlert(cursor);
                    } while (cursor.moveToNext());
                }
                // Puts null for a type with no rows, so every type handled gets a key even when it
                // has no alert.
                latestAlerts.put(AlertItem.alertTypes[i],alert) ;
                // Each type's cursor is closed here before the next query replaces the variable;
                // finally closes only the last one if it is still open.
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != cursor && !cursor.isClosed())
                cursor.close();
        }
        return latestAlerts;
    }

    /**
     * Gets all unseen reports
     *
     * @param machineInfo         The Machine whose unseen alerts are fetched.
     * @return A list of all un seen alert
     */
    @Override
    public ArrayList<AlertBase> getAllReports(MachineInfo machineInfo) {
        Cursor cursor = null;
        // Created up front, so this method returns an empty list rather than null when there are
        // no unseen alerts or the query fails.
        ArrayList<AlertBase> listOfReports = new ArrayList<AlertBase>();
        try {
            databaseHelper = DatabaseManager.getInstance(context);
            // seen_status "0" marks unseen rows; no ordering is given, so the list order comes
            // from the query.
            cursor = databaseHelper.query("alert", columns,
                    "machine_id = ?  and seen_status = ? ",
                    new String[]{String.valueOf(machineInfo.getMachineId()),String.valueOf(0)},
                    null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    listOfReports.add(cursorToAlert(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != cursor && !cursor.isClosed())
                cursor.close();
        }
        return listOfReports;
    }

    /**
     * Gets the unseen alerts of a machine grouped by alert type.
     */
    @Override
    public HashMap<String, ArrayList<AlertBase>> getReportsGroupedByDate(MachineInfo machineInfo) {
        ArrayList<AlertBase> listOfReports = null;
        Cursor cursor = null;
        HashMap<String,ArrayList<AlertBase>> groupedAlerts = null;

        try {
            databaseHelper = DatabaseManager.getInstance(context);
            // Assigned only after getInstance succeeds, so null is returned only if that call
            // throws.
            groupedAlerts =new HashMap<>();
            for (int i = 0; i < AlertItem.alertTypes.length ; i++) {
                cursor = databaseHelper.query("alert", columns,
                        "machine_id = ?  and seen_status = ?  and alert_type = ? ",
                        new String[]{String.valueOf(machineInfo.getMachineId()),String.valueOf(0),AlertItem.alertTypes[i]},
                        null, null, null);

                // A new list per type, so types without unseen alerts map to an empty list, not
                // null.
                listOfReports = new ArrayList<AlertBase>();
                if (cursor.moveToFirst()) {
                    do {
                        listOfReports.add(cursorToAlert(cursor));
                    } while (cursor.moveToNext());
                }
                groupedAlerts.put(AlertItem.alertTypes[i],listOfReports) ;
                // Closed per iteration, as in getLatestReportByDate, so only the last cursor is
                // left for finally.
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != cursor && !cursor.isClosed())
                cursor.close();
        }
        return groupedAlerts;
    }

    /**
     * Marks the unseen alerts of the given type of a machine as seen.
     *
     * @param machineInfo         The Machine whose alerts are updated.
     * @param currentDateStr         The alert type.
     * @return         the number of updated rows, -1 if not successful.
     */
    @Override
    public int countReportsForDate(MachineInfo machineInfo, String currentDateStr) {
        // Stays -1 only when the update throws; 0 means the query ran but found no unseen rows.
        int numberOfUpdatedRows = -1;
        try {
            databaseHelper = DatabaseManager.getInstance(context);
            ContentValues updatedValues = new ContentValues();
            // Sets seen_status to 1, and the where clause matches only rows still at 0, so the
            // count is the number of alerts newly marked seen.
            updatedValues.put("seen_status", 1);
            numberOfUpdatedRows = databaseHelper
                    .update("alert", updatedValues,
                            "machine_id = ?  and alert_type = ?  and seen_status = ? ",
                            new String[]{String.valueOf(machineInfo.getMachineId()),currentDateStr,String.valueOf(0)});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return numberOfUpdatedRows;
    }

    /**
     * Deletes the all  Alert corresponding to tractor from the database.
     *
     * @param machineInfo The Machine for which all alerts has to be deleted.
     * @return The number of alerts deleted, -1 if not successful.
     */
    public int deleteForMachine(MachineInfo machineInfo) {
        int rowsAffected = -1;

        try {
            databaseHelper = DatabaseManager.getInstance(context);
            // Removes every alert row of the machine whatever its type or seen state.
            rowsAffected = databaseHelper
                    .delete("alert", "machine_id = ? ",
                            new String[]{String.valueOf(machineInfo.getMachineId())});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowsAffected;
    }

    /**
     * Gets a tractorReport object from a Cursor object.
     *
     * @param cursor The cursor containing the tractorReport information.
     * @return The tractorReport object or null if the cursor doesn't contain any tractorReport.
     */
    public AlertBase cursorToAlert(Cursor cursor) {
        AlertBase anAlert = null;

        // An empty cursor gives null; otherwise the row at the cursor's current position is read,
        // so callers move the cursor before each call.
        if (cursor != null && cursor.getCount() > 0) {
            // Always builds an AlertItem, whatever alert_type holds.
            anAlert = new AlertItem();
            anAlert.setAlertId(cursor.getInt(cursor.getColumnIndex("alert_id")));
            anAlert.setAlertType(cursor.getString(cursor.getColumnIndex("alert_type")));
            anAlert.setAlertDate(cursor.getString(cursor.getColumnIndex("date")));
            anAlert.setAlertTime(cursor.getString(cursor.getColumnIndex("time")));
            anAlert.setHourMeter(cursor.getString(cursor.getColumnIndex("hour_meter_value")));
            anAlert.setAlertStatus(cursor.getInt(cursor.getColumnIndex("alert_status")));
            anAlert.setMachineId(cursor.getInt(cursor.getColumnIndex("machine_id")));
            anAlert.setMachineName(cursor.getString(cursor.getColumnIndex("machine_name")));
            anAlert.setCountryCode(cursor.getString(cursor.getColumnIndex("country_code")));
            anAlert.setTeleDeviceNo(cursor.getString(cursor.getColumnIndex("tele_device_no")));
            // unix_time is the value every newest-first ordering in this class sorts by.
            anAlert.setUnixTime(cursor.getLong(cursor.getColumnIndex("unix_time")));
            // seen_status is read as a string here, while the queries compare it with "0" and
            // updates write the integer 1.
            anAlert.setSeenStatus(cursor.getString(cursor.getColumnIndex("seen_status")));

            // The remaining reads copy each per-condition column into the alert as a string,
            // whatever the column holds.
            anAlert.setVehicleBatteryPresence(cursor.getString(cursor.getColumnIndex("vehicle_battery_presence")));
            anAlert.setSimCoverTamper(cursor.getString(cursor.getColumnIndex("sim_cover_tamper")));
            anAlert.setSimCardTamper(cursor.getString(cursor.getColumnIndex("sim_card_tamper")));
            anAlert.setBatteryChargeError(cursor.getString(cursor.getColumnIndex("battery_charge_error")));
            anAlert.setEngineOilPressureLow(cursor.getString(cursor.getColumnIndex("engine_oil_pressure_low")));
            anAlert.setAirFilterRestrict(cursor.getString(cursor.getColumnIndex("air_filter_restrict")));
            anAlert.setEngineCoolantTemperatureHigh(cursor.getString(cursor.getColumnIndex("engine_coolant_temperature_high")));
            anAlert.setLowFuelLevel(cursor.getString(cursor.getColumnIndex("low_fuel_level")));
            anAlert.setJobTimerCleared(cursor.getString(cursor.getColumnIndex("job_timer_cleared")));
            anAlert.setServiceDue(cursor.getString(cursor.getColumnIndex("service_due")));
            anAlert.setFuelLevelChange(cursor.getString(cursor.getColumnIndex("fuel_level_change")));
            anAlert.setVehicleNotMovingEngineOn(cursor.getString(cursor.getColumnIndex("vehicle_not_moving_engine_on")));
            anAlert.setEngineStatus(cursor.getString(cursor.getColumnIndex("engine_status")));
            anAlert.setGpsAntenaTampered(cursor.getString(cursor.getColumnIndex("gps_antena_tampered")));
            anAlert.setVehicleMovingEngineOff(cursor.getString(cursor.getColumnIndex("vehicle_moving_engine_off")));
            anAlert.setKeyRemoved(cursor.getString(cursor.getColumnIndex("key_removed")));


        }

        return anAlert;
    }
    /**
     * Gets the display label for the status of an alert column.
     **/
    public String getStatusLabel(String columnName, int status) {
        // Example: ("sim_card_tamper", 0) gives activeSimCardLabel, and ("service_due", 0) gives
        // serviceDoneLabel, since status 0 for service_due means done.
        String statusText = null;
        // Matching ignores case, so "SIM_CARD_TAMPER" picks the same branch.
        if ("sim_card_tamper".equalsIgnoreCase(columnName)) {
           statusText = status == 0 ? activeSimCardLabel : deActiveSimCardLabel;
        } else if ("sim_cover_tamper".equalsIgnoreCase(columnName)) {
            statusText = status == 0 ? activeSimCoverLabel : deActiveSimCoverLabel;
        } else if ("vehicle_battery_presence".equalsIgnoreCase(columnName)) {
            statusText = status == 0 ? activeBatteryLabel : deActiveBatteryLabel;
        } else if ("service_due".equalsIgnoreCase(columnName)) {
            statusText = status == 0 ? serviceDoneLabel : serviceDueLabel;
        } else if ("job_timer_cleared".equalsIgnoreCase(columnName)) {
            // job_timer_cleared and key_removed return their single label for any status.
            statusText = status == 0 ? jobTimerClearedLabel : jobTimerClearedLabel;
        } else if ("key_removed".equalsIgnoreCase(columnName)) {
            statusText = status == 0 ? keyRemovedLabel : keyRemovedLabel;
        }else {
            // Any other column, including null, goes to isActiveAlert. Example: ("low_fuel_level",
            // 1) is active and gives activeLabel, and ("low_fuel_level", 0) gives
            // deactivatedLabel.
            statusText = isActiveAlert(columnName, status) ? activeLabel : deactivatedLabel;
        }
        return statusText;
    }

    /**
     * Tells whether the given status of an alert column means the alert is active.
     **/
    public boolean isActiveAlert(String columnName, int status) {
        // Column names not listed below stay false, so they read as deactivated in getStatusLabel.
        boolean active = false;

        // vehicle_moving_engine_off is active for any status value.
        if ("vehicle_moving_engine_off".equalsIgnoreCase(columnName)) {
            active = true;
        } else if ("vehicle_battery_presence".equalsIgnoreCase(columnName)) {
            // For vehicle_battery_presence and gps_antena_tampered, 0 means active; most listed
            // columns below use 1 for active.
            active = status == 0;
        } else if ("gps_antena_tampered".equalsIgnoreCase(columnName)) {
            active = status == 0;
        } else if ("battery_charge_error".equalsIgnoreCase(columnName)) {
            // Example: ("battery_charge_error", 1) is true, and ("battery_charge_error", 2) is
            // false because only exactly 1 counts.
            active = (1 == status);
        } else if ("engine_oil_pressure_low".equalsIgnoreCase(columnName)) {
            active = (1 == status);
        } else if ("air_filter_restrict".equalsIgnoreCase(columnName)) {
            active = (1 == status);
        } else if ("engine_coolant_temperature_high".equalsIgnoreCase(columnName)) {
            active = (1 == status);
        } else if ("low_fuel_level".equalsIgnoreCase(columnName)) {
            active = (1 == status);
        } else if ("job_timer_cleared".equalsIgnoreCase(columnName)) {
            // The first matching branch wins, so job_timer_cleared is active only when the status
            // is 1.
            active = (1 == status);
        } else if ("service_due".equalsIgnoreCase(columnName)) {
            active = (1 == status);
        } else if ("fuel_level_change".equalsIgnoreCase(columnName)) {
            active = (1 == status);
        } else if ("vehicle_not_moving_engine_on".equalsIgnoreCase(columnName)) {
            active = (1 == status);
        } else if ("job_timer_cleared".equalsIgnoreCase(columnName)) {
            active = true;
        } else if ("key_removed".equalsIgnoreCase(columnName)) {
            // key_removed is active for any status value.
            active = true;
        }


        return active;
    }


    /**
     * Gets the table rows (number, label, time, hour meter value, status) of a machine's alerts per date.
     */
    public HashMap<String, String[][]> getAlertsByDate(
            MachineInfo machineInfo, HashMap<String, String> alertTypeMap, String[] dates) {
        Cursor cursor = null;
        // Keyed by date string, with each value the rows built for that date.
        HashMap<String, String[][]> alertReports = new HashMap<String, String[][]>(90);
        try {
            databaseHelper = DatabaseManager.getInstance(context);
            // One query per date; the cursor is closed at the end of each pass before the next
            // query replaces it.
            for (String date : dates) {
                // alert_type, time, hour_meter_value and alert_status of the machine's alerts on this date, newest first
                cursor = databaseHelper.query("alert",
                        ALERT_COLUMNS,
                        "machine_id = ?  and date = ? ",
                        new String[]{String.valueOf(machineInfo.getMachineId()), date},
                        null, null, "unix_time DESC ");
                // Stays null for a date with no alerts, so callers get a null value under that
                // date key.
                String[][] rowData = null;
                if (cursor.moveToFirst()) {
                    int numberOfReports = cursor.getCount();
                    // Rows are one wider than ALERT_COLUMNS to hold the row number. Example: 3
                    // matching alerts give a 3x5 array laid out as number, label, time, hour
                    // meter, status.
                    rowData = new String[numberOfReports][ALERT_COLUMNS.length + 1];
                    for (int rowNumber = 0; rowNumber < numberOfReports; rowNumber++) {
                        // moveToPosition makes each row match its array index, so row 0 is the
                        // newest alert.
                        if (cursor.moveToPosition(rowNumber)) {
                            String type = cursor.getString(0);
                            int columnIndex = 0;
                            // Row numbers are 1-based: the newest alert gets "1".
                            rowData[rowNumber][columnIndex++] = Integer.valueOf(rowNumber + 1).toString();
                            // alertTypeMap maps alert_type to a display label; a type missing from
                            // the map gives a null label cell.
                            String alertLabel = alertTypeMap.get(type);
                            rowData[rowNumber][columnIndex++] = alertLabel;
                            rowData[rowNumber][columnIndex++] = DateUtils
                                    .formatTime12Hour(cursor.getString(1));
                            rowData[rowNumber][columnIndex++] = cursor.getString(2);
                            // The alert_type value is passed as the column name, so the status
                            // label depends on which alert column this type names.
                            rowData[rowNumber][columnIndex] =
                                    getStatusLabel(type, cursor.getInt(3));
                        }
                    }
                }
                // If a date's query throws, that date and the later ones are missing from the map,
                // and the dates before it are kept.
                alertReports.put(date, rowData);
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != cursor && !cursor.isClosed())
                cursor.close();
        }
        return alertReports;
    }


    /**
     * Gets the fields of a alert as a ContentValues object.
     *
     * @param AlertBase The alert to get the fields from.
     * @return The AlertBase field values.
     */
    public ContentValues toContentValues(AlertBase AlertBase) {
        // alert_id is not put, so this map does not set the row's id on insert.
        ContentValues values = new ContentValues();
        values.put("alert_type", AlertBase.getAlertType());
        values.put("date", AlertBase.getAlertDate());
        values.put("time", AlertBase.getAlertTime());
        values.put("hour_meter_value", AlertBase.getHourMeter());
        // alert_status is put as the int from getAlertStatus, while the condition columns below
        // are put from their getters as stored on the alert.
        values.put("alert_status", AlertBase.getAlertStatus());
        values.put("machine_id", AlertBase.getMachineId());
        values.put("machine_name", AlertBase.getMachineName());
        values.put("country_code", AlertBase.getCountryCode());
        values.put("tele_device_no", AlertBase.getTeleDeviceNo());
        values.put("unix_time", AlertBase.getUnixTime());
        values.put("seen_status", AlertBase.getSeenStatus());
        values.put("battery_charge_error", AlertBase.getBatteryChargeError());
        values.put("engine_oil_pressure_low", AlertBase.getEngineOilPressureLow());
        values.put("air_filter_restrict", AlertBase.getAirFilterRestrict());
        values.put("low_fuel_level", AlertBase.getLowFuelLevel());
        values.put("service_due", AlertBase.getServiceDue());
        values.put("engine_coolant_temperature_high", AlertBase.getEngineCoolantTemperatureHigh());
        values.put("vehicle_moving_engine_off", AlertBase.getVehicleMovingEngineOff());
        values.put("fuel_level_change", AlertBase.getFuelLevelChange());
        values.put("vehicle_not_moving_engine_on", AlertBase.getVehicleNotMovingEngineOn());
        values.put("sim_cover_tamper", AlertBase.getSimCoverTamper());
        values.put("sim_card_tamper", AlertBase.getSimCardTamper());
        values.put("gps_antena_tampered", AlertBase.getGpsAntenaTampered());
        values.put("vehicle_battery_presence", AlertBase.getVehicleBatteryPresence());
        values.put("engine_status", AlertBase.getEngineStatus());
        values.put("job_timer_cleared", AlertBase.getJobTimerCleared());
        values.put("key_removed", AlertBase.getKeyRemoved());

        return values;
    }

    /**
     * Gets the latest column specific value
     *
     * @param machineId
     * @param columnName
     * @return the latest column value for column requested
     */
    public String getLatestColumnValue(int machineId, String columnName) {
        Object columnValue = null;
        Cursor cursor = null;
        try {
            databaseHelper = DatabaseManager.getInstance(context);
            // columnName is used both as the selected column and inside the selection text, so it
            // must be a real column of "alert" or the query throws and null is returned.
            cursor = databaseHelper.queryWithLimit("alert",
                    new String[] { columnName },
                    "machine_id = ?  and " + columnName + " IS NOT NULL ",
                    new String[] { String.valueOf(machineId) },
                    null, null,
                    "unix_time DESC  , alert_id DESC ",
                    String.valueOf(1));
            // No row, or an exception, leaves columnValue null, and the method then returns null.
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(columnName);
                int type = cursor.getType(index);
                // The value is read with the getter that matches its stored type. Example: an
                // integer 5 becomes "5" after toString; a NULL value cannot come back because the
                // selection asks for IS NOT NULL.
                if (type == Cursor.FIELD_TYPE_INTEGER) {
                    columnValue = cursor.getInt(index);
                } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                    columnValue = cursor.getFloat(index);
                } else if (type == Cursor.FIELD_TYPE_STRING) {
                    columnValue = cursor.getString(index);
                } else if (type == Cursor.FIELD_TYPE_BLOB) {
                    columnValue = cursor.getBlob(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != cursor && !cursor.isClosed())
                cursor.close();
        }
        return null == columnValue ? null : columnValue.toString();
    }


    /*create alert object from machine*/
    public AlertBase createAlert(MachineInfo machine,
                                 String date,
                                 String time,
                                 long epoch,
                                 String hrMeterValue,
                                 String alertStatusStr) {
        // Builds a new unseen alert that is not yet stored; alert type and the condition fields
        // are left for the caller to set before addAlert.
        AlertBase alert = new AlertItem();
        alert.setMachineId(machine.getMachineId());
        alert.setMachineName(machine.getMachineName());
        // seen_status "0" is the value the unseen queries in this class look for.
        alert.setSeenStatus(String.valueOf(0));
        alert.setTeleDeviceNo(machine.getTeleDeviceNo());
        alert.setAlertDate(date);
        alert.setAlertTime(time);
        alert.setUnixTime(epoch);
        alert.setHourMeter(hrMeterValue);
        // alertStatusStr must hold an integer such as "1"; a non-numeric or null value throws
        // here, and nothing in this method catches it.
        alert.setAlertStatus(Integer.parseInt(alertStatusStr));
        return alert;
    }

    /**
     * Gets the number unseen alerts for given machine
     *
     * @param machineInfo
     * @return the number unseen alerts
     */
    public int countUnseenAlerts(MachineInfo machineInfo){
        int numberOfReports = 0;
        Cursor cursor = null ;
        try {
            databaseHelper = DatabaseManager.getInstance(context);

                // Every unseen row of the machine is fetched only to read the cursor's row count.
                cursor = databaseHelper.query("alert", columns,
                        "machine_id = ?  and seen_status = ? ",
                        new String[]{String.valueOf(machineInfo.getMachineId()), String.valueOf(0)},
                        null, null, null);

                // Stays 0 when the query throws, so a failure looks the same as no unseen alerts.
                numberOfReports = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != cursor && !cursor.isClosed())
                cursor.close();
        }

        return numberOfReports;
    }


    /**
     * Gets the unseen alert for multiple machines
     *
     * @param theMachineList
     * @return the unseen alerts per machine, null for machines without unseen alerts
     */
    public HashMap<MachineInfo, ArrayList<AlertBase>> getUnseenAlertsForMachines(ArrayList<MachineInfo> theMachineList) {
        HashMap<MachineInfo, ArrayList<AlertBase>> allAlertsList = new HashMap();

        try {
            databaseHelper = DatabaseManager.getInstance(context);
            // Each machine has its own try block, so one failing query does not stop the rest.
            for (MachineInfo machine : theMachineList) {
                Cursor cursor = null;
                try {
                    cursor = databaseHelper.query("alert", columns,
                            "machine_id = ?  and seen_status = ? ",
                            new String[]{String.valueOf(machine.getMachineId()), String.valueOf(0)},
                            null, null, null);
                    // Stays null when the machine has no unseen alerts, and that null is stored
                    // under the machine key.
                    ArrayList<AlertBase> listOfUnseenReports = null;
                    if (cursor.moveToFirst()) {
                        listOfUnseenReports = new ArrayList<AlertBase>();
                        do {
                            listOfUnseenReports.add(cursorToAlert(cursor));
                        } while (cursor.moveToNext());
                    }
                    // Skipped when the query throws, so the machine then has no key at all, unlike
                    // a machine with no unseen alerts, which maps to null.
                    allAlertsList.put(machine, listOfUnseenReports);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != cursor && !cursor.isClosed())
                        cursor.close();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return allAlertsList;
    }

    /**
     * Adds a new Alert to the database.
     *
     * @param newAlert The Alert to add.
     * @return The row id of the newly inserted Alert, or -1 if the insertion is not successful.
     */
    public long addAlert(AlertBase newAlert) {
        long rowIDOfNewlyInsertedRow = -1;
        try {
            databaseHelper = DatabaseManager.getInstance(context);
            ContentValues values = toContentValues(newAlert);
            // The returned row id stays -1 if the insert throws.
            rowIDOfNewlyInsertedRow = databaseHelper.insert("alert", null, values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Logged on both the success and failure paths, so -1 in the log marks a failed insert.
        Logger.logInfoWithFile(TAG, "in addAlert. rowIDOfNewlyInsertedRow: "+rowIDOfNewlyInsertedRow);
        return rowIDOfNewlyInsertedRow;
    }

    /**
     * Returns the machine's alerts of one type, newest first with equal times ordered by higher
     * alert_id, or null when there are none or the query throws.
     */
    @Override
    public ArrayList<AlertBase> getAlertList(MachineInfo machineInfo, String alertType) {
        ArrayList<AlertBase> alerts = null;
        Cursor cursor = null;
        try {
            databaseHelper = DatabaseManager.getInstance(context);
            cursor = databaseHelper.query("alert", columns, "machine_id = ?  and alert_type = ? ",
                    new String[]{String.valueOf(machineInfo.getMachineId()), alertType},
                    null, null, "unix_time DESC  , alert_id DESC ");
            if (cursor.moveToFirst()) {
                alerts = new ArrayList<>();
                do {
                    alerts.add(cursorToAlert(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed())
                cursor.close();
        }
        return alerts;
    }

    /**
     * Sets seen_status to 1 on the machine's unseen alerts of one type and returns how many
     * changed, or -1 if the update throws.
     */
    @Override
    public int markAlertsAsSeen(MachineInfo machineInfo, String alertType) {
        int rowsUpdated = -1;
        try {
            databaseHelper = DatabaseManager.getInstance(context);
            ContentValues values = new ContentValues();
            values.put("seen_status", 1);
            rowsUpdated = databaseHelper.update("alert", values, "machine_id = ?  and alert_type = ?  and seen_status = ? ",
                    new String[]{String.valueOf(machineInfo.getMachineId()), alertType, String.valueOf(0)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

    /**
     * Deletes each listed alert by alert_id and returns the total rows removed, leaving the list
     * itself unchanged.
     */
    @Override
    public int clearAlerts(ArrayList<AlertBase> alerts) {
        int rowsDeleted = 0;
        try {
            databaseHelper = DatabaseManager.getInstance(context);
            for (AlertBase alert : alerts) {
                // One try block covers the whole loop, so an exception stops the remaining deletes
                // and returns the count reached so far.
                rowsDeleted += databaseHelper.delete("alert", "alert_id = ? ", new String[]{String.valueOf(alert.getAlertId())});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsDeleted;
    }
}
