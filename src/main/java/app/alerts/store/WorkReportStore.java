/*
 * Stores engine on/off events in the work_report table and reads them back per machine, per date
 * or before a cutoff, converting rows through toContentValues and fromCursor. Every operation
 * fetches the DatabaseManager from the context saved by getInstance, so getInstance must run
 * before any other call. Errors are caught and printed, and callers get null, an empty or partial
 * map, or -1 instead of an exception. The export methods shape the rows into per-date tables and
 * also move ReportExporter's existingFileName, which is state shared with that class.
 */
package app.alerts.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.alert.model.DataRecord;
import app.alert.model.MachineInfo;
import app.client.alerts.store.WorkReportQuery;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.ReportExporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * SQLite-backed work report store on table "work_report", in the pattern of the other DAOs:
 * failures come back as null or -1.
 */
public class WorkReportStore extends WorkReportQuery {
        public static final String TAG = WorkReportStore.class.getSimpleName();

        /**
         * Both statics are shared across the app. appContext keeps whichever context was passed
         * first, and contexts passed in later calls are ignored.
         */
        public static Context appContext = null;
        public static WorkReportStore instance = null;
        /**
         * Reassigned on every call from DatabaseManager.getInstance, so it only holds the manager
         * used by the most recent operation.
         */
        public DatabaseManager database;

        public static synchronized WorkReportStore getInstance(Context context) {
                if (appContext == null) {
                        appContext = context;
                }
                if (instance == null) {
                        instance = new WorkReportStore();
                }
                return instance;
        }

        public long addWork(DataRecord workReport) {
                long rowId = -1;
                try {
                        database = DatabaseManager.getInstance(appContext);
                        // Returns the new row id, or -1 when the lookup or the insert throws; the
                        // result is logged either way.
                        rowId = database.insert("work_report", null, toContentValues(workReport));
                } catch (Exception e) {
                        e.printStackTrace();
                }
                Logger.logInfoWithFile(TAG, "in addWork. rowId: " + rowId);
                return rowId;
        }

        @Override
        public ArrayList<DataRecord> getWorkReports(MachineInfo machineInfo, String date) {
                ArrayList<DataRecord> reports = null;
                Cursor cursor = null;
                try {
                        database = DatabaseManager.getInstance(appContext);
                        // Dates are matched exactly as text, so the date passed in must use the
                        // same format the rows were stored with. Rows come back newest first by
                        // unix_time.
                        cursor = database.query("work_report", null, "machine_id = ?  and date = ? ",
                                        new String[] {String.valueOf(machineInfo.getMachineId()), date},
                                        null, null, "unix_time DESC ");
                        // An empty result leaves reports null rather than an empty list, so
                        // callers must test for null.
                        if (cursor.moveToFirst()) {
                                reports = new ArrayList<>();
                                do {
                                        reports.add(fromCursor(cursor));
                                } while (cursor.moveToNext());
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        // Closing in finally releases the cursor even when converting a row
                        // throws.
                        if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                        }
                }
                return reports;
        }

        /**
         * Rows for the export sheet, one array per date: sequence, engine on/off, time, hour meter
         * and fuel level. A date without rows maps to null.
         */
        public HashMap<String, String[][]> getWorkReportsByDate(MachineInfo machineInfo, String[] dates) {
                HashMap<String, String[][]> rowsByDate = new HashMap<>();
                // A date listed twice is queried twice, and its second array replaces the first
                // under the same key.
                for (String date : dates) {
                        ArrayList<DataRecord> reports = getWorkReports(machineInfo, date);
                        String[][] rows = null;
                        if (reports != null) {
                                rows = new String[reports.size()][];
                                for (int i = 0; i < reports.size(); i++) {
                                        DataRecord report = reports.get(i);
                                        // The sequence number counts from 1 in the order
                                        // getWorkReports returns, which is newest first. For rows
                                        // at 08:00, 12:00 and 17:00, the 17:00 row is numbered 1.
                                        // Any engine status other than 1 is shown as Engine Off.
                                        rows[i] = new String[] {String.valueOf(i + 1),
                                                        1 == report.getEngineStatus() ? "Engine On" : "Engine Off",
                                                        DateUtils.formatTime12Hour(report.getTime()),
                                                        report.getHourMeterValue(), report.getFuelLevel()};
                                }
                        }
                        rowsByDate.put(date, rows);
                }
                return rowsByDate;
        }

        /**
         * Groups rows older than the timestamp by date, oldest first, and moves
         * ReportExporter.existingFileName back to the earliest date it sees.
         */
        public LinkedHashMap<String, ArrayList<DataRecord>> getOldReportsForExport(MachineInfo machineInfo, long thisUnixTimestamp) {
                // A LinkedHashMap keeps dates in the order they are first met. Because rows are
                // read oldest first, the dates come out oldest to newest.
                LinkedHashMap<String, ArrayList<DataRecord>> reportsByDate = new LinkedHashMap<>();
                Cursor cursor = null;
                try {
                        database = DatabaseManager.getInstance(appContext);
                        // The cutoff is strict, so a row at exactly thisUnixTimestamp is left out.
                        // Every earlier date of the machine is returned, not just one.
                        cursor = database.query("work_report", null, "machine_id = ?  and unix_time < ? ",
                                        new String[] {String.valueOf(machineInfo.getMachineId()), String.valueOf(thisUnixTimestamp)},
                                        null, null, "unix_time ASC ");
                        if (cursor.moveToFirst()) {
                                do {
                                        DataRecord report = fromCursor(cursor);
                                        String date = report.getDate();
                                        if (!reportsByDate.containsKey(date)) {
                                                reportsByDate.put(date, new ArrayList<>());
                                                String existingFileName = ReportExporter.getInstance(appContext).existingFileName;
                                                // The name changes only when it is unset or when
                                                // isFirstDateAfterSecond reports it as after this
                                                // date. An existing name that compares as earlier is
                                                // left alone.
                                                if (existingFileName == null || DateUtils.isFirstDateAfterSecond(existingFileName, date)) {
                                                        ReportExporter.getInstance(appContext).existingFileName = date;
                                                }
                                        }
                                        reportsByDate.get(date).add(report);
                                } while (cursor.moveToNext());
                        }
                } catch (Exception e) {
                        // A failure mid-read returns the dates gathered so far, and any
                        // existingFileName changes already made stay in place.
                        e.printStackTrace();
                } finally {
                        if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                        }
                }
                return reportsByDate;
        }

        public int deleteReportsBefore(long unixTime) {
                int rowsAffected = -1;
                try {
                        database = DatabaseManager.getInstance(appContext);
                        // Deletes rows of every machine older than the cutoff, not just one
                        // machine's. Returns the number removed, or -1 on failure.
                        rowsAffected = database.delete("work_report", "unix_time < ? ", new String[] {String.valueOf(unixTime)});
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return rowsAffected;
        }

        public int deleteByMachine(MachineInfo machineInfo) {
                int rowsAffected = -1;
                try {
                        database = DatabaseManager.getInstance(appContext);
                        // Removes every row of the machine, whatever its date.
                        rowsAffected = database.delete("work_report", "machine_id = ? ",
                                        new String[] {String.valueOf(machineInfo.getMachineId())});
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return rowsAffected;
        }

        /**
         * These column names must match the ones fromCursor reads. Renaming a column in only one
         * of the two places breaks reading stored rows back.
         */
        public ContentValues toContentValues(DataRecord workReport) {
                ContentValues values = new ContentValues();
                values.put("date", workReport.getDate());
                values.put("time", workReport.getTime());
                values.put("hour_meter_value", workReport.getHourMeterValue());
                values.put("engine_status", workReport.getEngineStatus());
                values.put("fuel_level", workReport.getFuelLevel());
                values.put("machine_id", workReport.getMachineId());
                values.put("unix_time", workReport.getUnixTime());
                values.put("machine_name", workReport.getMachineName());
                values.put("tele_device_no", workReport.getTeleDeviceNo());
                return values;
        }

        /**
         * Reads the row at the cursor's current position without moving the cursor; the caller
         * drives moveToFirst and moveToNext.
         */
        public DataRecord fromCursor(Cursor cursor) {
                DataRecord report = new DataRecord();
                report.setDate(cursor.getString(cursor.getColumnIndex("date")));
                report.setTime(cursor.getString(cursor.getColumnIndex("time")));
                report.setHourMeterValue(cursor.getString(cursor.getColumnIndex("hour_meter_value")));
                report.setEngineStatus(cursor.getInt(cursor.getColumnIndex("engine_status")));
                report.setFuelLevel(cursor.getString(cursor.getColumnIndex("fuel_level")));
                report.setMachineId(cursor.getInt(cursor.getColumnIndex("machine_id")));
                report.setUnixTime(cursor.getLong(cursor.getColumnIndex("unix_time")));
                report.setMachineName(cursor.getString(cursor.getColumnIndex("machine_name")));
                report.setTeleDeviceNo(cursor.getString(cursor.getColumnIndex("tele_device_no")));
                return report;
        }
}
