/*
 * Reads and writes rows of the SQLite table "engine_utilization_report_machine", turning
 * AlertSource objects into ContentValues with toContentValues and cursor rows back into
 * DefaultAlertSource objects with cursorToReport. The static context is set only through
 * getInstance, and every database method passes it to DatabaseManager.getInstance before querying,
 * so getInstance should run first with a real Context. Each method catches any exception, prints
 * the stack trace and returns a fallback (null, -1, zero or a partly filled map) instead of
 * throwing. getRpmBandsByDate builds per-date tables of band hours plus a derived engine-off
 * figure, and getOldReportsForExport groups rows older than a cutoff by date while recording the
 * earliest date on the shared ReportExporter.
 */
package app.alerts.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.alert.model.AlertSource;
import app.alert.model.DefaultAlertSource;
import app.alert.model.MachineInfo;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.ReportExporter;

public class EngineUtiReportDao extends MachineRecordStore {
    public static final String TAG = "j";

    /**
     * Process-wide context; once set it is kept, and contexts passed to later getInstance calls
     * are ignored.
     */
    public static Context context;
    public static EngineUtiReportDao instance;
    /**
     * Reassigned from DatabaseManager.getInstance at the start of every database method rather
     * than once in the constructor.
     */
    public DatabaseManager dbHelper;

    /**
     * Full projection for single-row lookups and export; cursorToReport finds columns by name, so
     * the order here does not affect it.
     */
    public final String[] columns = {"engine_uti_id", "date", "time", "unix_time", "machine_id", "machine_name", "tele_device_no", "engine_uti_1", "engine_uti_2", "engine_uti_3", "engine_uti_4", "engine_uti_5", "engine_uti_6", "engine_uti_7", "cumu_engine_uti_1", "cumu_engine_uti_2",
            "cumu_engine_uti_3", "cumu_engine_uti_4", "cumu_engine_uti_5", "cumu_engine_uti_6", "cumu_engine_uti_7"};

    /**
     * Synchronized so that concurrent first calls create only one instance; the first context
     * passed in is stored and later ones have no effect.
     */
    public static synchronized EngineUtiReportDao getInstance(Context context_) {
        if (context == null) {
            context = context_;
        }
        if (instance == null) {
            instance = new EngineUtiReportDao();
        }
        return instance;
    }

    /**
     * Read by position in getRpmBandsByDate: indices 0-6 are the seven band values, 7-13 the
     * matching cumulative values in the same order, and 14 is time; reordering this array changes
     * which value lands in which table cell.
     */
    public static final String[] engineUtiColumns = {"engine_uti_1",
            "engine_uti_2", "engine_uti_3",
            "engine_uti_4", "engine_uti_5",
            "engine_uti_6", "engine_uti_7",
            "cumu_engine_uti_1", "cumu_engine_uti_2",
            "cumu_engine_uti_3", "cumu_engine_uti_4",
            "cumu_engine_uti_5", "cumu_engine_uti_6",
            "cumu_engine_uti_7", "time"};


    /**
     * The id arrives as a string and is bound to engine_uti_id. The result of moveToFirst is not
     * checked, so with no matching row the reads in cursorToReport throw, the exception is caught,
     * and null is returned.
     */
    @Override
    public AlertSource findRecordById(String clause) {
        AlertSource engineUtiReportMachine = null;
        Cursor cursor = null;
        try {
            dbHelper = DatabaseManager.getInstance(context);
            cursor = dbHelper.queryWithLimit("engine_utilization_report_machine", columns,
                    "engine_uti_id = ? ", new String[]{String.valueOf(clause)}, null, null, null, null);
            if (cursor != null) cursor.moveToFirst();

            engineUtiReportMachine = cursorToReport(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return engineUtiReportMachine;
    }


    /**
     * Returns the first row the query yields for this machine id and date, or null when there is
     * none, when machineInfo is null, or when the query throws.
     */
    @Override
    public AlertSource findRecordForMachine(MachineInfo machineInfo, String date) {
        AlertSource engineUtiRecordMachine = null;
        Cursor cursor = null;
        try {
            dbHelper = DatabaseManager.getInstance(context);
            cursor = dbHelper.queryWithLimit("engine_utilization_report_machine", columns,
                    "machine_id = ?  and date = ? ",
                    new String[]{String.valueOf(machineInfo.getMachineId()), date}, null, null, null, null);
            if (cursor.moveToFirst()) {
                engineUtiRecordMachine = cursorToReport(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return engineUtiRecordMachine;
    }

    /**
     * toContentValues never puts engine_uti_id, so the new row's id does not come from the report;
     * the value returned by dbHelper.insert is passed back, or -1 if anything throws.
     */
    @Override
    public long insertRecord(AlertSource report) {
        long insertId = -1;
        try {
            dbHelper = DatabaseManager.getInstance(context);
            ContentValues contentValues = toContentValues(report);
            insertId = dbHelper.insert("engine_utilization_report_machine", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return insertId;
    }

    /**
     * Overwrites every column that toContentValues fills, on rows whose engine_uti_id equals the
     * report's id; it returns dbHelper.update's result, or -1 if an exception occurs.
     */
    @Override
    public int updateRecord(AlertSource report) {
        int i = -1;
        try {
            dbHelper = DatabaseManager.getInstance(context);
            ContentValues contentValues = toContentValues(report);
            i = dbHelper.update("engine_utilization_report_machine", contentValues, "engine_uti_id = ? ",
                    new String[]{String.valueOf(report.getEngineUtiId())});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * The argument is compared directly with unix_time, so it must be a timestamp in the same unit
     * as the stored values; the comparison is strict, so a cutoff of 1000 removes a row at 999 but
     * keeps one at 1000.
     */
    public int deleteOlderThanUnixDays(long nDaysOldUnixTime) {
        Logger.logInfoWithFile(TAG, "in deleteDataOlderThanUnixDays. nDaysOldUnixTime: " + nDaysOldUnixTime);
        int i = -1;
        try {
            dbHelper = DatabaseManager.getInstance(context);
            i = dbHelper.delete("engine_utilization_report_machine", "unix_time < ? ",
                    new String[]{String.valueOf(nDaysOldUnixTime)});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return i;
    }


    /**
     * Removes every row for the machine's id, whatever its date; it returns -1 if machineInfo is
     * null or the delete throws.
     */
    public int deleteByMachine(MachineInfo machineInfo) {
        int i = -1;
        try {
            dbHelper = DatabaseManager.getInstance(context);
            i = dbHelper.delete("engine_utilization_report_machine", "machine_id = ? ", new String[]{String.valueOf(machineInfo.getMachineId())});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return i;
    }


    /**
     * Public, so instances can be made without getInstance, but they still depend on the static
     * context that only getInstance sets.
     */
    public EngineUtiReportDao() {
    }

    // Row 0 holds the engine-off hours; rows 1-7 hold each RPM band's hours and cumulative hours.
    public HashMap<String, String[][]> getRpmBandsByDate(MachineInfo machineInfo, String[] dates) {
        // These hold the seven band values only so they can be summed into the day's total.
        String rpm1 = null, rpm2 = null, rpm3 = null, rpm4 = null, rpm5 = null, rpm6 = null, rpm7 = null;
        String time = null;
        // Keyed by the requested date string; the starting capacity of 90 only sizes the table and
        // does not limit the number of dates.
        HashMap<String, String[][]> hashMapAlertsdate = new HashMap<>(90);
        Cursor cursor = null;
        String selection = "machine_id = ?  and date = ? ";
        try {
            dbHelper = DatabaseManager.getInstance(context);
            for (String date : dates) {
                // One cursor variable is reused across dates, so the previous date's cursor is
                // closed before the next query replaces it.
                if (cursor != null && !cursor.isClosed()) cursor.close();
                cursor = dbHelper.query("engine_utilization_report_machine",
                        engineUtiColumns, selection, new String[]{String.valueOf(machineInfo.getMachineId()), date},
                        null, null, "unix_time DESC ");
                // A date with no row keeps this null and is still put into the map, so callers
                // must null-check each value.
                String[][] rpmBand = null;
                if (cursor.moveToFirst()) {
                    // Eight rows of four cells: column 0 is a 1-based row label, column 1 the band
                    // name, column 2 that day's hours and column 3 the cumulative hours; row 0
                    // leaves column 3 null.
                    rpmBand = new String[8][4];

                    rpm1 = cursor.getString(0);
                    rpm2 = cursor.getString(1);
                    rpm3 = cursor.getString(2);
                    rpm4 = cursor.getString(3);
                    rpm5 = cursor.getString(4);
                    rpm6 = cursor.getString(5);
                    rpm7 = cursor.getString(6);
                    Double engineUtiHours;
                    try {
                        // Any band that is null or not a number makes parseDouble throw, and the
                        // total becomes null; for example "1.5", "2", "0", "0", "3", "0", "0" sum
                        // to 6.5.
                        engineUtiHours = Double.parseDouble(rpm1) + Double.parseDouble(rpm2)
                                + Double.parseDouble(rpm3) + Double.parseDouble(rpm4)
                                + Double.parseDouble(rpm5) + Double.parseDouble(rpm6)
                                + Double.parseDouble(rpm7);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        engineUtiHours = null;
                    }
                    // Column 14 is "time", the last entry of engineUtiColumns, and gives the time
                    // of day that getEngineOffHours uses for today's date.
                    time = cursor.getString(14);//time
                    Logger.logInfoWithFile(TAG, "time: " + time);
                    rpmBand[0][0] = "1";
                    rpmBand[0][1] = "Engine Off";
                    // a null total fails when unboxed and leaves the engine-off cell empty
                    try {
                        // The format uses the default locale, so the decimal separator can vary; a
                        // past date with a total of 6.5 gives 24 - 6.5 = 17.5, written as "17.50".
                        rpmBand[0][2] = String.format("%.2f", getEngineOffHours(engineUtiHours, date, time));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    rpmBand[1][0] = "2";
                    rpmBand[1][1] = "0-750 RPM";
                    // For table row n, the hours come from cursor index n-1 and the cumulative
                    // value from index n+6; the same pattern repeats for each band below.
                    rpmBand[1][2] = cursor.getString(0);
                    rpmBand[1][3] = cursor.getString(7);


                    rpmBand[2][0] = "3";
                    rpmBand[2][1] = "750-1000 RPM";
                    rpmBand[2][2] = cursor.getString(1);
                    rpmBand[2][3] = cursor.getString(8);


                    rpmBand[3][0] = "4";
                    rpmBand[3][1] = "1000-1250 RPM";
                    rpmBand[3][2] = cursor.getString(2);
                    rpmBand[3][3] = cursor.getString(9);

                    rpmBand[4][0] = "5";
                    rpmBand[4][1] = "1250-1500 RPM";
                    rpmBand[4][2] = cursor.getString(3);
                    rpmBand[4][3] = cursor.getString(10);

                    rpmBand[5][0] = "6";
                    rpmBand[5][1] = "1500-1750 RPM";
                    rpmBand[5][2] = cursor.getString(4);
                    rpmBand[5][3] = cursor.getString(11);


                    rpmBand[6][0] = "7";
                    rpmBand[6][1] = "1750-2000 RPM";
                    rpmBand[6][2] = cursor.getString(5);
                    rpmBand[6][3] = cursor.getString(12);


                    rpmBand[7][0] = "8";
                    rpmBand[7][1] = "2000-3000 RPM";
                    rpmBand[7][2] = cursor.getString(6);
                    rpmBand[7][3] = cursor.getString(13);
                }

                hashMapAlertsdate.put(date, rpmBand);
            }

        } catch (Exception e) {
            // An exception partway through the loop ends it, and the map returned holds only the
            // dates already processed.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return hashMapAlertsdate;
    }

    /**
     * Covers every column in the table except engine_uti_id, so inserts leave the id to the
     * database and updates never change it.
     */
    public ContentValues toContentValues(AlertSource report) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", report.getDate());
        contentValues.put("time", report.getTime());
        contentValues.put("unix_time", report.getUnixTime());
        contentValues.put("machine_id", report.getMachineId());
        contentValues.put("machine_name", report.getMachineName());
        contentValues.put("tele_device_no", report.getTeleDeviceNo());
        contentValues.put("engine_uti_1", report.getEngineUti1());
        contentValues.put("engine_uti_2", report.getEngineUti2());
        contentValues.put("engine_uti_3", report.getEngineUti3());
        contentValues.put("engine_uti_4", report.getEngineUti4());
        contentValues.put("engine_uti_5", report.getEngineUti5());
        contentValues.put("engine_uti_6", report.getEngineUti6());
        contentValues.put("engine_uti_7", report.getEngineUti7());
        contentValues.put("cumu_engine_uti_1", report.getCumuEngineUti1());
        contentValues.put("cumu_engine_uti_2", report.getCumuEngineUti2());
        contentValues.put("cumu_engine_uti_3", report.getCumuEngineUti3());
        contentValues.put("cumu_engine_uti_4", report.getCumuEngineUti4());
        contentValues.put("cumu_engine_uti_5", report.getCumuEngineUti5());
        contentValues.put("cumu_engine_uti_6", report.getCumuEngineUti6());
        contentValues.put("cumu_engine_uti_7", report.getCumuEngineUti7());

        return contentValues;
    }


    /**
     * For today's date, the elapsed hours are the hour plus minutes/60 of time2, parsed with
     * DateUtils.TIME_FORMAT. Seconds are ignored. For a time parsing to 14:30 with a total of 10,
     * the result is 14.5 - 10 = 4.5. Any other date uses 24 as the day length, so a total of 20
     * gives 4. Negative results are clamped to 0: a total of 25 gives 0. If parsing throws, the
     * value assigned so far is returned, which is 0 when parsing fails for today.
     */
    public Double getEngineOffHours(double totalUtiHours, String dateInstr, String time2) {
        double remainReturnValue = 0;
        double msgHours = 0;
        try {
            Logger.logInfoWithFile(TAG, "in getEngineOffHours. totalUtiHours" + totalUtiHours);
            if (DateUtils.isToday(dateInstr)) {
                Logger.logInfoWithFile(TAG, "in getEngineOffHours.in if(isItToday())");
                Date date1 = new SimpleDateFormat(DateUtils.TIME_FORMAT, Locale.getDefault()).parse(time2);

                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTime(date1);

                double hour = calendar2.get(Calendar.HOUR_OF_DAY);
                double mins = calendar2.get(Calendar.MINUTE);
                msgHours = hour + (mins / 60);
                Logger.logInfoWithFile(TAG, "in getEngineOffHours. hour:" + hour + "    mins:" + mins + "    msgHours" + msgHours);

                remainReturnValue = msgHours - totalUtiHours;
            } else {
                Logger.logInfoWithFile(TAG, "in getEngineOffHours.in else of if(isItToday())");
                remainReturnValue = 24 - totalUtiHours;

            }
            if (remainReturnValue < 0) remainReturnValue = 0;
            Logger.logInfoWithFile(TAG, "in getEngineOffHours. remainReturnValue: " + remainReturnValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return remainReturnValue;
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must be positioned on a row and
     * its projection must include every column read here; the full "columns" array does, but
     * engineUtiColumns does not.
     */
    public AlertSource cursorToReport(Cursor cursor) {
        DefaultAlertSource res = new DefaultAlertSource();
        res.setEngineUtiId(cursor.getInt(cursor.getColumnIndex("engine_uti_id")));
        res.setDate(cursor.getString(cursor.getColumnIndex("date")));
        res.setTime(cursor.getString(cursor.getColumnIndex("time")));
        res.setUnixTime(cursor.getLong(cursor.getColumnIndex("unix_time")));
        res.setMachineId(cursor.getInt(cursor.getColumnIndex("machine_id")));
        res.setMachineName(cursor.getString(cursor.getColumnIndex("machine_name")));
        res.setTeleDeviceNo(cursor.getString(cursor.getColumnIndex("tele_device_no")));
        res.setEngineUti1(cursor.getString(cursor.getColumnIndex("engine_uti_1")));
        res.setEngineUti2(cursor.getString(cursor.getColumnIndex("engine_uti_2")));
        res.setEngineUti3(cursor.getString(cursor.getColumnIndex("engine_uti_3")));
        res.setEngineUti4(cursor.getString(cursor.getColumnIndex("engine_uti_4")));
        res.setEngineUti5(cursor.getString(cursor.getColumnIndex("engine_uti_5")));
        res.setEngineUti6(cursor.getString(cursor.getColumnIndex("engine_uti_6")));
        res.setEngineUti7(cursor.getString(cursor.getColumnIndex("engine_uti_7")));
        res.setCumuEngineUti1(cursor.getString(cursor.getColumnIndex("cumu_engine_uti_1")));
        res.setCumuEngineUti2(cursor.getString(cursor.getColumnIndex("cumu_engine_uti_2")));
        res.setCumuEngineUti3(cursor.getString(cursor.getColumnIndex("cumu_engine_uti_3")));
        res.setCumuEngineUti4(cursor.getString(cursor.getColumnIndex("cumu_engine_uti_4")));
        res.setCumuEngineUti5(cursor.getString(cursor.getColumnIndex("cumu_engine_uti_5")));
        res.setCumuEngineUti6(cursor.getString(cursor.getColumnIndex("cumu_engine_uti_6")));
        res.setCumuEngineUti7(cursor.getString(cursor.getColumnIndex("cumu_engine_uti_7")));

        return res;
    }

    /**
     * Returns rows for one machine with unix_time strictly before the cutoff, grouped by date. The
     * grouping uses a LinkedHashMap filled in ascending unix_time order, so its keys follow the
     * first time each date appears.
     */
    public LinkedHashMap<String, ArrayList<AlertSource>> getOldReportsForExport(MachineInfo machineInfo, long thisUnixTimestamp) {
        Logger.logInfoWithFile(TAG, "in getOldEngineUtiReportDataToExportDeleteOfTractor");
        Cursor cursor = null;
        // Mirrors the map's keys, so contains() here answers whether a date already has a list.
        ArrayList<String> dates = new ArrayList<>();
        LinkedHashMap<String, ArrayList<AlertSource>> engineUtiReportTractorsByDate = new LinkedHashMap<>();
        try {
            dbHelper = DatabaseManager.getInstance(context);
            cursor = dbHelper.query("engine_utilization_report_machine", columns,
                    "machine_id = ?  and unix_time < ? ",
                    new String[]{String.valueOf(machineInfo.getMachineId()), String.valueOf(thisUnixTimestamp)}, null, null, "unix_time ASC ");
            if (cursor.moveToFirst()) {
                do {
                    AlertSource engineUtiReportTractor = cursorToReport(cursor);
                    String date = engineUtiReportTractor.getDate();
                    // Seen dates get the row appended to their existing list, while a new date
                    // starts a one-element list and may update the exporter's stored date.
                    if (dates.contains(date)) {
                        ArrayList<AlertSource> engineUtiReportTractors = engineUtiReportTractorsByDate.get(date);
                        engineUtiReportTractors.add(engineUtiReportTractor);
                        engineUtiReportTractorsByDate.put(date, engineUtiReportTractors);
                        Logger.logInfoWithFile(TAG, "in if " + date + " present. engineUtiReportTractor - " + engineUtiReportTractor.getEngineUtiId());
                    } else {
                        dates.add(date);
                        ArrayList<AlertSource> engineUtiReportTractors = new ArrayList<>();
                        engineUtiReportTractors.add(engineUtiReportTractor);
                        engineUtiReportTractorsByDate.put(date, engineUtiReportTractors);
                        Logger.logInfoWithFile(TAG, "in else " + date + " added. engineUtiReportTractor - " + engineUtiReportTractor.getEngineUtiId());
                        String existingFileName = ReportExporter.getInstance(context).existingFileName;
                        // ReportExporter.existingFileName is shared across calls and is replaced
                        // only when it is null or DateUtils.isFirstDateAfterSecond(existing, date)
                        // holds, so it keeps moving toward the earliest date seen.
                        if (existingFileName == null || DateUtils.isFirstDateAfterSecond(existingFileName, date)) {
                            ReportExporter.getInstance(context).existingFileName = date;
                            Logger.logInfoWithFile(TAG, "oldest date set: " + date);
                        }
                    }

                    if (cursor.isFirst()) {
                        String date_u = engineUtiReportTractor.getDate();
                        String existingFileName = ReportExporter.getInstance(context).existingFileName;
                        if (existingFileName == null || DateUtils.isFirstDateAfterSecond(existingFileName, date_u)) {
                            ReportExporter
                                    .getInstance(context)
                                    .existingFileName = date_u;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // As elsewhere, a failure mid-iteration returns the groups built so far rather than
            // throwing.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return engineUtiReportTractorsByDate;
    }

}
