/*
 * Reads and writes rows of the alert table through the DatabaseManager singleton and maps them to
 * and from Alert objects. getInstance must run first: it keeps the first Context it is given, and
 * the constructor uses that Context to load the six static labels that getAlertLabel chooses
 * between. Query methods build one Alert per cursor row with readAlert, inserts go through
 * toContentValues, and several queries sort newest first by unix_time and then alert_id.
 * Exceptions thrown by database calls are caught and printed, so callers get -1, null or partly
 * filled maps instead.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.wellatec.jdtelelinkmobile.R;

import app.model.Alert;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class AlertStore {

    public static AlertStore instance;

    /**
     * Set only by the first getInstance call made while this is still null; any Context passed in
     * later is ignored. The constructor reads strings from it, so it must be set before an
     * instance is built.
     */
    public static Context context;

    /**
     * Reassigned from DatabaseManager.getInstance at the start of each database method before it
     * is used.
     */
    public DatabaseManager database;

    /* alert labels to be displayed on alert screen */
    public static String activeLabel;
    public static String deactivatedLabel;
    public static String activeSimCardLabel;
    public static String deactiveSimCardLabel;
    public static String serviceDueLabel;
    public static String serviceDoneLabel;

    public static final String TAG = "a";


 /**
  * Picks the display text for an alert column and its value. sim_card_tamper and service_due have
  * their own label pairs, and every other name falls back to isAlertActive. For example,
  * ("sim_card_tamper", 0) gives activeSimCardLabel, ("service_due", 0) gives serviceDoneLabel,
  * ("gps_antenna_tampered", 0) gives activeLabel and ("engine_oil_pressure_low", 0) gives
  * deactivatedLabel. The labels are null until the constructor has run.
  */
 public static String getAlertLabel(String labelToCheck, int isTheAlarmActive) {
        String alarmLabel = "";

        if ("sim_card_tamper".equalsIgnoreCase(labelToCheck)) {
            if (isTheAlarmActive == 0) {
                alarmLabel = activeSimCardLabel;
            } else {
                alarmLabel = deactiveSimCardLabel;
            }
        } else if ("service_due".equalsIgnoreCase(labelToCheck)) {
            if (isTheAlarmActive == 0) {
                alarmLabel = serviceDoneLabel;
            } else {
                alarmLabel = serviceDueLabel;
            }
        } else if (isAlertActive(labelToCheck, isTheAlarmActive)) {

            alarmLabel = activeLabel;
        } else {
            alarmLabel = deactivatedLabel;
        }

        return alarmLabel;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context is stored
     * before the constructor runs because the constructor reads label strings from it.
     */
    public static synchronized AlertStore getInstance(Context context) {
        if (AlertStore.context == null) {
            AlertStore.context = context;
        }

        if (instance == null) {
            instance = new AlertStore();
        }
        return instance;
    }

    /* Tells whether an alert of the given type is active for the given value */
    public static boolean isAlertActive(String labelToCheck, int isTheAlarmActive) {
        // For the GPS antenna, 0 means active; the three checks below treat only 1 as active. An
        // unknown name is never active.
        if ("gps_antenna_tampered".equalsIgnoreCase(labelToCheck)) {
            return isTheAlarmActive == 0;
        } else if ("engine_oil_pressure_low".equalsIgnoreCase(labelToCheck)) {
            // !(1 != x) is the same as x == 1, so for example 2 is reported as inactive.
            return !(1 != isTheAlarmActive);

        } else if ("engine_coolant_temperature_high".equalsIgnoreCase(labelToCheck)) {
            return !(1 != isTheAlarmActive);

        } else if ("service_due".equalsIgnoreCase(labelToCheck)) {

            return !(1 != isTheAlarmActive);
        }
        return false;
    }

    /**
     * Deletes each alert by its alert id and drops it from the given list only if a row was
     * deleted. The list is changed in place and returned, so what is left are alerts that failed
     * to delete.
     */
    public ArrayList<Alert> removeAlerts(ArrayList<Alert> alertsToRemove) {

         /* remove these alerts from db */
        for (Alert alertTractor : new ArrayList<Alert>(alertsToRemove)) {

            database = DatabaseManager.getInstance(context);
            try {
                int rowsDeleted = database.delete("alert", // table
                        "alert_id = ? ", // where
                        new String[]{String.valueOf(alertTractor.getAlertId())} // whereArgs
                );
                if (rowsDeleted > 0) {

                    if (!alertsToRemove.remove(alertTractor)) {
                        AppLog.error(TAG, "unable to clear alertTractor from list but deleted from db");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return alertsToRemove;

    }

    /**
     * Despite the name, this deletes every alert row with the customer's cust_id. It returns the
     * number of rows deleted, or -1 if the delete threw.
     */
    public int countAlertsForCustomer(DeviceInfo customer) {

         /* remove these alerts from db */
        int rows = -1;

        try {

            database = DatabaseManager.getInstance(context);
            int rowsDeleted = database.delete("alert", // table
                    "cust_id = ? ", // where
                    new String[]{String.valueOf(customer.getCustomerId())} // whereArgs
            );
            rows = rowsDeleted;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rows;
    }

    /**
     * Deletes every alert row with the machine's machine_id. It returns the number of rows
     * deleted, or -1 if the delete threw.
     */
    public int countAlertsForMachine(AlertDetails machine) {

         /* remove these alerts from db */
        int rows = -1;

        try {

            database = DatabaseManager.getInstance(context);
            int rowsDeleted = database.delete("alert", // table
                    "machine_id = ? ", // where
                    new String[]{String.valueOf(machine.getMachineId())} // whereArgs
            );
            rows = rowsDeleted;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rows;
    }


    /**
     * Groups the machine's alerts by their date string, not by alert type. The LinkedHashMap keeps
     * dates in the order they first appear in the unix_time DESC result, so the newest date comes
     * first, and each list is newest first. It returns an empty map when there are no rows or the
     * query fails.
     */
    public LinkedHashMap<String, ArrayList<Alert>> getAlertsGroupedByType(AlertDetails machine) {
        AppLog.verbose(TAG, "in getAlertDataToExportOfTractor");


        Cursor cursor = null;
        ArrayList<String> distinctValues = new ArrayList<String>();

        LinkedHashMap<String, ArrayList<Alert>> map = new LinkedHashMap<String, ArrayList<Alert>>();

        try {

            database = DatabaseManager.getInstance(context);
            cursor = database.queryTable("alert", // tableName
                    null, // columns
                    "machine_id = ? ", // where
                    new String[]{String.valueOf(machine.getMachineId())}, // selectionArgs
                    null, null, "unix_time DESC "
            );


            if (cursor.moveToFirst()) {
                do {
                    Alert alertsInfo = readAlert(cursor);

                    String key = alertsInfo.getDate();
                    // distinctValues mirrors the map's key set, so this branch only runs when
                    // map.get(key) already holds a list.
                    if (distinctValues.contains(key)) {

                        ArrayList<Alert> value = map.get(key);
                        value.add(alertsInfo);
                        map.put(key, value);
                        AppLog.verbose(TAG, "in if " + key + " present. alert - " + alertsInfo.getAlertType());
                    } else {

                        distinctValues.add(key);
                        ArrayList<Alert> value = new ArrayList<Alert>();
                        value.add(alertsInfo);
                        map.put(key, value);
                        AppLog.verbose(TAG, "in else " + key + " added. alert - " + alertsInfo.getAlertType());
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }


        return map;

    }

    /**
     * Maps the cursor's current row to an Alert, or returns null when the cursor is null or has no
     * rows. The cursor must already be positioned on a row and must contain every column read
     * here; the callers in this class query all columns.
     */
    public final Alert readAlert(Cursor cursor) {
        Alert alertTractor = null;

        if (cursor != null && cursor.getCount() > 0) {

            alertTractor = new Alert();
            alertTractor.setAlertId(cursor.getInt(cursor.getColumnIndex("alert_id")));
            alertTractor.setAlertType(cursor.getString(cursor.getColumnIndex("alert_type")));
            alertTractor.setDate(cursor.getString(cursor.getColumnIndex("date")));
            alertTractor.setTime(cursor.getString(cursor.getColumnIndex("time")));
            alertTractor.setHourMeterValue(cursor.getString(cursor.getColumnIndex("hour_meter_value")));
            alertTractor.setAlertStatus(cursor.getInt(cursor.getColumnIndex("alert_status")));
            alertTractor.setMachineId(cursor.getInt(cursor.getColumnIndex("machine_id")));
            alertTractor.setCustomerId(cursor.getInt(cursor.getColumnIndex("cust_id")));
            alertTractor.setReceivedTime(cursor.getLong(cursor.getColumnIndex("unix_time")));
            alertTractor.setSeenStatus(cursor.getString(cursor.getColumnIndex("seen_status")));
            alertTractor.setSimCardTamper(cursor.getString(cursor.getColumnIndex("sim_card_tamper")));
            alertTractor.setGpsAntennaTampered(cursor.getString(cursor.getColumnIndex("gps_antenna_tampered")));
            alertTractor.setEngineOilPressureLow(cursor.getString(cursor.getColumnIndex("engine_oil_pressure_low")));
            alertTractor.setEngineCoolantTemperatureHigh(cursor.getString(cursor.getColumnIndex("engine_coolant_temperature_high")));
            alertTractor.setServiceDue(cursor.getString(cursor.getColumnIndex("service_due")));
        }

        return alertTractor;

    }


    /*
    alert filter
     */

    public ArrayList<Alert> getAlertsOfType(AlertDetails machine, String alertType) {

        ArrayList<Alert> alerts = null;
        Cursor cursor = null;
        try {

            database = DatabaseManager.getInstance(context);
            cursor = database.queryTable("alert", // tableName
                    null, // columns
                    "machine_id = ?  and alert_type = ? ", // where
                    new String[]{String.valueOf(machine.getMachineId()), // selectionArgs
                            alertType}, null, null,
                    "unix_time DESC  , alert_id DESC "
            );


            if (cursor.moveToFirst()) {

                alerts = new ArrayList<Alert>();
                do {
                    alerts.add(readAlert(cursor));
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return alerts;
    }

    /**
     * alert_id is not written, so the values suit an insert and carry no row id.
     */
    public final ContentValues toContentValues(Alert alert) {
        ContentValues alertContentValues = new ContentValues();
        alertContentValues.put("alert_type", alert.getAlertType());
        alertContentValues.put("date", alert.getDate());
        alertContentValues.put("time", alert.getTime());
        alertContentValues.put("hour_meter_value", alert.getHourMeterValue());
        alertContentValues.put("alert_status", alert.getAlertStatus());
        alertContentValues.put("machine_id", alert.getMachineId());
        alertContentValues.put("cust_id", alert.getCustomerId());
        alertContentValues.put("unix_time", alert.getReceivedTime());
        alertContentValues.put("seen_status", alert.getSeenStatus());
        alertContentValues.put("sim_card_tamper", alert.getSimCardTamper());
        alertContentValues.put("gps_antenna_tampered", alert.getGpsAntennaTampered());
        alertContentValues.put("engine_oil_pressure_low", alert.getEngineOilPressureLow());
        alertContentValues.put("service_due", alert.getServiceDue());
        alertContentValues.put("engine_coolant_temperature_high", alert.getEngineCoolantTemperatureHigh());

        return alertContentValues;
    }

    // returns null type if no alert present for that type in tractor .
    public HashMap<String, Alert> getLatestAlertsByType(AlertDetails machine) {

        Cursor cursor = null;
        HashMap<String, Alert> alerts = null;
        try {

            database = DatabaseManager.getInstance(context);
            alerts = new HashMap<String, Alert>();


            for (int counter = 0; counter < Alert.alertCodes.length; counter++) {
                Alert alert = null;
                cursor = database.queryTableWithLimit("alert", // tableName
                        null, // columns
                        "machine_id = ?  and alert_type = ? ", // where
                        new String[]{String.valueOf(machine.getMachineId()), // selectionArgs
                                Alert.alertCodes[counter]}, null, null,
                        "unix_time DESC  , alert_id DESC ",
                        String.valueOf(1)
                );

                // Each cursor is closed once its row is read; finally closes one left open by a
                // failure.
                if (cursor.moveToFirst()) {
                    // With a limit of 1 this loop runs at most once.
                    do {
                        alert = readAlert(cursor);
                    } while (cursor.moveToNext());
                }
                alerts.put(Alert.alertCodes[counter], alert);
                cursor.close();
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return alerts;
    }

    /**
     * Returns the newest non-null value of one column for a machine, turned into a String. The
     * column name is placed directly into both the column list and the where clause, so it must be
     * an actual column of the alert table. For example, an INTEGER 5 comes back as "5" and a FLOAT
     * 2.5 as "2.5".
     */
    public String getLatestAlertValue(int machine, String alertDetailColumnName) {

        Cursor cursor = null;
        Object alerts = null;
        try {

            database = DatabaseManager.getInstance(context);

            cursor = database.queryTableWithLimit("alert", // tableName
                    new String[]{alertDetailColumnName}, // columns
                    "machine_id = ?  and " + alertDetailColumnName + " IS NOT NULL ", // where
                    new String[]{String.valueOf(machine) // selectionArgs
                    }, null, null,
                    "unix_time DESC  , alert_id DESC ",
                    String.valueOf(1)
            );


            if (cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(alertDetailColumnName);

                // The value is read with the getter that matches the stored SQLite type. A NULL
                // type leaves alerts null, and the method then returns null.
                int columnType = cursor.getType(columnIndex);
                if (columnType == Cursor.FIELD_TYPE_INTEGER) {
                    alerts = cursor.getInt(columnIndex);
                } else if (columnType == Cursor.FIELD_TYPE_FLOAT) {
                    alerts = cursor.getFloat(columnIndex);
                } else if (columnType == Cursor.FIELD_TYPE_STRING) {
                    alerts = cursor.getString(columnIndex);
                } else if (columnType == Cursor.FIELD_TYPE_BLOB) {
                    alerts = cursor.getBlob(columnIndex);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (null == alerts) {
            return null;
        }
        return alerts.toString();
    }

    /**
     * Builds an unsaved Alert for the machine and its customer, marked unseen (seen_status "0").
     * The alert type is not set here. alertStatus must be a decimal integer string:
     * Integer.parseInt throws for anything else, including null. Pass the result to addAlert to
     * store it.
     */
    public Alert createAlert(AlertDetails machine, String date, String time, long unixTime,
                             String hourMeter, String alertStatus) {
        Alert alertTractor = new Alert();
        alertTractor.setMachineId(machine.getMachineId());

        alertTractor.setSeenStatus(String.valueOf(0));
        alertTractor.setCustomerId(machine.getCustomerId());
        alertTractor.setDate(date);
        alertTractor.setTime(time);
        alertTractor.setReceivedTime(unixTime);
        alertTractor.setHourMeterValue(hourMeter);
        int priority = Integer.parseInt(alertStatus);
        alertTractor.setAlertStatus(priority);
        return alertTractor;
    }


    /**
     * Maps each given customer to its unseen alerts (seen_status 0), newest first. A customer with
     * no unseen alerts maps to null. Each customer has its own try, so one failing query leaves
     * that customer out of the map and the loop carries on.
     */
    public HashMap<DeviceInfo, ArrayList<Alert>> getUnseenAlertsByCustomer(
            ArrayList<DeviceInfo> distinctCustomers) {

        HashMap<DeviceInfo, ArrayList<Alert>> returnMapValues = new HashMap<DeviceInfo, ArrayList<Alert>>();
        try {

            database = DatabaseManager.getInstance(context);

            for (DeviceInfo cust : distinctCustomers) {

                Cursor cursor = null;
                ArrayList<Alert> alerts = null;
                try {
                    cursor = database.queryTable("alert", // tableName
                            null, // columns
                            "cust_id = ?  and seen_status = ? ", // where
                            new String[]{String.valueOf(cust.getCustomerId()), // selectionArgs
                                    String.valueOf(0)}, null, null,
                            "unix_time DESC  , alert_id DESC "

                    );

                    if (cursor.moveToFirst()) {
                        alerts = new ArrayList<Alert>();
                        do {
                            alerts.add(readAlert(cursor));
                        } while (cursor.moveToNext());
                    }

                    returnMapValues.put(cust, alerts);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    if (null != cursor && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnMapValues;

    }

    /**
     * Same per-key handling as getUnseenAlertsByCustomer, but filtered by machine_id. No order is
     * given, so the row order within each list is whatever the query returns.
     */
    public HashMap<AlertDetails, ArrayList<Alert>> getUnseenAlertsByMachine(
            ArrayList<AlertDetails> distinctTrucks) {

        HashMap<AlertDetails, ArrayList<Alert>> returnMapValues = new HashMap<AlertDetails, ArrayList<Alert>>();
        try {

            database = DatabaseManager.getInstance(context);

            for (AlertDetails tractor : distinctTrucks) {

                Cursor cursor = null;
                ArrayList<Alert> alerts = null;
                try {
                    cursor = database.queryTable("alert", // tableName
                            null, // columns
                            "machine_id = ?  and seen_status = ? ", // where
                            new String[]{String.valueOf(tractor.getMachineId()), // selectionArgs
                                    String.valueOf(0)}, null, null,
                            null

                    );

                    if (cursor.moveToFirst()) {
                        alerts = new ArrayList<Alert>();
                        do {
                            alerts.add(readAlert(cursor));
                        } while (cursor.moveToNext());
                    }

                    returnMapValues.put(tractor, alerts);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    if (null != cursor && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnMapValues;

    }


    /**
     * Maps every code in Alert.alertCodes to that machine's unseen alerts of the type, with no
     * sort order. A code with no matches gets an empty list, not null. If a query throws, the map
     * holds only the codes finished before it.
     */
    public HashMap<String, ArrayList<Alert>> getUnseenAlertsByType(AlertDetails machine) {


        Cursor cursor = null;
        HashMap<String, ArrayList<Alert>> alerts = null;
        try {

            database = DatabaseManager.getInstance(context);
            alerts = new HashMap<String, ArrayList<Alert>>();
            ArrayList<Alert> alertsByType = null;


            for (int counter = 0; counter < Alert.alertCodes.length; counter++) {
                cursor = database.queryTable("alert", // tableName
                        null, // columns
                        "machine_id = ?  and seen_status = ?  and alert_type = ? ", // where
                        new String[]{String.valueOf(machine.getMachineId()), // selectionArgs
                                String.valueOf(0),
                                Alert.alertCodes[counter]}, null, null,
                        null

                );

                alertsByType = new ArrayList<Alert>();
                if (cursor.moveToFirst()) {
                    do {
                        alertsByType.add(readAlert(cursor));
                    } while (cursor.moveToNext());
                }

                alerts.put(Alert.alertCodes[counter], alertsByType);
                cursor.close();
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return alerts;
    }

    /**
     * Inserts the alert and returns the row id from DatabaseManager.insert, or -1 if the insert
     * threw.
     */
    public long addAlert(Alert alertTractor) {

        long rowIDOfNewlyInsertedRow = -1;
        try {

            database = DatabaseManager.getInstance(context);
            ContentValues alertTractorValues = toContentValues(alertTractor);
            rowIDOfNewlyInsertedRow = database.insert("alert", null, alertTractorValues); // returns row ID of the newly inserted row.
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.verbose(TAG, "in addAlert. rowIDOfNewlyInsertedRow: " + rowIDOfNewlyInsertedRow);
        return rowIDOfNewlyInsertedRow;
    }

    /**
     * Sets seen_status to 1 for the machine's alerts of this type that are still at 0, and returns
     * how many rows changed. It returns -1 if the update threw. Rows already marked 1 are not
     * counted again.
     */
    public int markAlertsSeen(AlertDetails machine, String alertType) {


        int rowsUpdated = -1;
        try {

            database = DatabaseManager.getInstance(context);
            ContentValues alertDetailsRowValues = new ContentValues();
            alertDetailsRowValues.put("seen_status", 1);


            rowsUpdated = database.update("alert", alertDetailsRowValues, "machine_id = ?  and alert_type = ?  and seen_status = ? ",
                    new String[]{String.valueOf(machine.getMachineId()), alertType, String.valueOf(0)}
            );

		} catch (Exception e) {

            e.printStackTrace();
        }

        return rowsUpdated;

    }


    /**
     * Loads the six label strings into static fields, so every new instance overwrites them for
     * all callers. AlertStore.context must already be set, which getInstance does before it calls
     * this constructor.
     */
    public AlertStore() {

        activeLabel = context.getString(R.string.active_label);
        deactivatedLabel = context.getString(R.string.deactivated_label);
        activeSimCardLabel = context.getString(R.string.active_sim_card_label);
        deactiveSimCardLabel = context.getString(R.string.deactive_sim_card_label);
        serviceDueLabel = context.getString(R.string.service_due);
        serviceDoneLabel = context.getString(R.string.service_done);
    }



}
