/*
 * Moves each tractor's report rows older than 90 days out of the local database into one XLS
 * workbook per machine name, then deletes those rows from a table only when every tractor's old
 * rows in that table were saved. prepareExportDirectory sets exportDir and starts
 * moveOldTractorDataToXls, which calls exportTractor for each tractor. exportTractor finds or
 * creates the workbook, and three static writers each append one block per date to their own
 * sheet. Cell styles and fonts are cached in static fields for one workbook at a time and cleared
 * by resetStyles after each workbook. Header labels are loaded once from app resources into static
 * fields, which the static writers then read.
 */
package app.util2;

import android.content.Context;

import app.alert.model.AcreageReport;
import app.alert.model.AlertItem;
import app.alert.model.AlertSource;
import app.alert.model.DataRecord;
import app.alert.model.MachineInfo;
import app.alerts.store.AcreageReportSqlDao;
import app.alerts.store.EngineUtiReportDao;
import app.alerts.store.TractorDao;
import app.alerts.store.TractorLocationDao;
import app.alerts.store.WorkReportStore;

import com.wellatec.jdtelelinkmobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Used through getInstance. Styles, labels and the context are static, so every instance shares
 * them, while exportDir, currentFile and the per-table flags belong to the instance that runs the
 * clean-up.
 */
public class ReportExporter {

    /**
     * Export directory path ending in "/", as getExportDirPath builds it. It is null until
     * prepareExportDirectory sets it, and getOutFilePath prefixes it to every workbook name.
     */
    public String exportDir;
    /**
     * Workbook file of the tractor that exportTractor handled most recently. deleteFile removes
     * exactly this file, so after a failure it points at the last tractor reached.
     */
    public File currentFile;
    /**
     * Holds the date part of the matched workbook name, as returned by extractDateFromName, or
     * null when no dated file was found. exportTractor resets it for each tractor.
     */
    public String existingFileName;
    /**
     * Single instance created lazily by getInstance.
     */
    public static ReportExporter instance;
    /**
     * Context used for resources, the cache directory and the DAOs. getInstance sets it only while
     * it is null, but the constructor always overwrites it.
     */
    public static Context appContext;
    /**
     * The three styles and two fonts are created lazily by their getters. A POI style or font
     * belongs to the workbook that created it, so resetStyles clears them after each export and
     * the next workbook builds its own.
     */
    public static CellStyle greenStyle;
    public static CellStyle yellowStyle;
    public static CellStyle centerStyle;
    public static Font greenFont;
    public static Font yellowFont;
    public static final String logTag = "f";
    /**
     * Labels for headers and messages, filled by loadLabels in the constructor. The static sheet
     * writers read them, so they stay null until an instance has been constructed.
     */
    public static String cumuAcreLabel;
    public static String acreForDayLabel;
    public static String timeLabel;
    public static String srNoLabel;
    public static String engOnOffLabel;
    public static String homeMeterLabel;
    public static String fuelLevelLabel;
    public static String startTimeLabel;
    public static String stopTimeLabel;
    public static String areaLabel;
    public static String clockHoursLabel;
    public static String engineHrLabel;
    public static String rpmBandLabel;
    public static String dailyLabel;
    public static String cumulativeLabel;
    public static String dataNotPresentLabel;
    public static String engOffLabel;
    // Over one clean-up, per table (engine utilisation, work report, acreage): whether a tractor's
    // old rows were saved in its workbook, and whether some tractor's old rows were not.
    public boolean[] movedTables, keptTables;


    /**
     * Stores the context before loadLabels runs, because loadLabels reads every string through
     * appContext.
     */
    public ReportExporter(Context context) {
        appContext = context;
        loadLabels();
    }


    /**
     * Deletes currentFile if it is set and logs whether the delete succeeded. Any exception is
     * printed and swallowed.
     */
    public final void deleteFile() {
        Logger.logInfo(logTag, "in deleteFile");
        try {
            if (currentFile != null) {
                boolean isDeleted = currentFile.delete();
                Logger.logInfo(logTag, "in deleteFile. isDeleted: " + isDeleted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Prepare an export directory and move old tractor data to XLS
     */
    public void prepareExportDirectory() {
        Logger.logInfo(logTag, "in deleteExportOldData");
        // Becomes null when the external cache directory is unavailable, because getExportDirPath
        // then returns null.
        exportDir = getExportDirPath();
        File newFile = new File(exportDir);
        if (!newFile.exists()) {
            Logger.logInfo(logTag, "directory not exist, so creating");
            // mkdir creates only the last path level, and its result is only logged; the move runs
            // either way.
            boolean resultCreate = newFile.mkdir();
            Logger.logInfo(logTag, "resultCreate: " + resultCreate);
        }
        moveOldTractorDataToXls();
    }


    public final void deleteOldMachineLocations() {
        try {
            // Passes 90, the same day count the report exports use. Returns the number of deleted
            // rows for the log, and any failure is printed and swallowed.
            int deleted = TractorLocationDao.getInstance(appContext).deleteLocationsBefore(90);
            Logger.logInfo(logTag, deleted + " rows deleted from MachineLocation table");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Writes one machine's rows older than 90 days into its XLS workbook, opening the existing file
     * when found; each sheet is handled independently so one failing does not stop the others.
     * Which tables' rows were saved is noted for moveOldTractorDataToXls, which deletes them.
     */
    public final void exportTractor(MachineInfo machine) {
        Logger.logInfo(logTag, "in exportTractor");
        boolean isExisting = false;
        HSSFWorkbook wb;
        HSSFSheet alertSheet = null;
        HSSFSheet engUtilizationSheet = null;
        HSSFSheet workReportSheet = null;
        HSSFSheet acreageReportSheet = null;
        boolean isEUXlsCreated = false;
        boolean isWRXlsCreated = false;
        boolean isARXlsCreated = false;
        boolean saved = false;
        // until a table's old rows of this tractor are read, they are taken to be there
        boolean[] hasOldRows = {true, true, true};
        try {
            // Cleared first so a date found for the previous tractor does not carry over when this
            // tractor has no dated file.
            existingFileName = null;
            String machineName = machine.getMachineName();
            String nameStartingWithMachineName = findExportFileName(machineName);
            // When findExportFileName finds no dated file, this falls back to the machine name
            // plus ".xls". If that file already exists, it is opened and appended to as well.
            String outFilePath = getOutFilePath(nameStartingWithMachineName, machineName);
            currentFile = new File(outFilePath);
            if (currentFile.exists()) {
                Logger.logInfo(logTag, "in exportMachine. XLS file already exists, needed append");
                isExisting = true;
                // For the undated fallback name, nameStartingWithMachineName is null, so this
                // stores null.
                existingFileName = extractDateFromName(nameStartingWithMachineName, machineName);
            }
            if (isExisting) {
                // Reads the whole workbook so its existing rows are kept and the new blocks go
                // below them. getSheet returns null for a missing sheet name; the writer then
                // throws before its loop, and the per-sheet catch below leaves that flag false.
                FileInputStream myInput = new FileInputStream(currentFile);
                wb = new HSSFWorkbook(myInput);
                alertSheet = wb.getSheet("Alerts");
                engUtilizationSheet = wb.getSheet("Engine Utilization");
                workReportSheet = wb.getSheet("Work Report");
                acreageReportSheet = wb.getSheet("Acreage Report");
            } else {
                wb = new HSSFWorkbook();
                alertSheet = wb.createSheet("Alerts");
                engUtilizationSheet = wb.createSheet("Engine Utilization");
                workReportSheet = wb.createSheet("Work Report");
                acreageReportSheet = wb.createSheet("Acreage Report");
            }

            // The cutoff for selecting rows to export; moveOldTractorDataToXls deletes the rows before it.
            long uptoUnixTime = DateUtils.getNDaysAgoUnixTime(90);   // Older than 90 days
            try {    // Engine Utilization Sheet
                // The map is keyed by date string, in the DAO's order. A null or empty map means
                // this tractor has nothing to move for this table, and no writer is called.
                LinkedHashMap<String, ArrayList<AlertSource>> utilizationReportNoTitleMap = EngineUtiReportDao.getInstance(appContext).getOldReportsForExport(machine, uptoUnixTime);
                // If the DAO call throws, this assignment never happens, so hasOldRows[0] stays
                // true while isEUXlsCreated stays false. The table is then marked as kept and its
                // rows survive the delete step.
                hasOldRows[0] = utilizationReportNoTitleMap != null && utilizationReportNoTitleMap.size() > 0;
                if (hasOldRows[0]) {
                    isEUXlsCreated = writeEngineUtilizationSheet(wb, engUtilizationSheet, utilizationReportNoTitleMap, isExisting);
                }
                Logger.logInfoWithFile(logTag, "in moveDataOlderThanNDaysToXls. isEUXlsCreated: " + isEUXlsCreated);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {    // Work Report Sheet
                LinkedHashMap<String, ArrayList<DataRecord>> workReportNoTitleMap = WorkReportStore.getInstance(appContext).getOldReportsForExport(machine, uptoUnixTime);
                hasOldRows[1] = workReportNoTitleMap != null && workReportNoTitleMap.size() > 0;
                if (hasOldRows[1]) {
                    isWRXlsCreated = writeWorkReportSheet(wb, workReportSheet, workReportNoTitleMap, isExisting);
                }
                Logger.logInfoWithFile(logTag, "in moveDataOlderThanNDaysToXls. isWRXlsCreated: " + isWRXlsCreated);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {    // Acreage Sheet
                LinkedHashMap<String, ArrayList<AcreageReport>> oldReportsNoTitle = AcreageReportSqlDao.getInstance(appContext).getOldReportsForExportAndDelete(machine, uptoUnixTime);
                hasOldRows[2] = oldReportsNoTitle != null && oldReportsNoTitle.size() > 0;
                if (hasOldRows[2]) {
                    isARXlsCreated = writeAcreageSheet(wb, acreageReportSheet, oldReportsNoTitle, isExisting);
                }
                Logger.logInfoWithFile(logTag, "in moveDataOlderThanNDaysToXls. isARXlsCreated: " + isARXlsCreated);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // the moved rows are kept in the machine's file
            if (isEUXlsCreated || isWRXlsCreated || isARXlsCreated) {
                // Rewrites the whole file from the in-memory workbook, which, for an opened file,
                // includes everything read from it before.
                FileOutputStream out = new FileOutputStream(currentFile);
                wb.write(out);
                out.close();
                saved = true;
            }
            // Must run before the next workbook is built, since the cached styles and fonts belong
            // to this one.
            resetStyles();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(logTag, "in exportMachine. Exception : " + e.getMessage());
        }
        // A table counts as written only if its writer succeeded and the file was saved. For
        // example, if the work report writer returns true but the FileOutputStream throws, saved
        // stays false and the work report rows are marked kept.
        boolean[] written = {isEUXlsCreated && saved, isWRXlsCreated && saved, isARXlsCreated && saved};
        for (int i = 0; i < 3; i++) {
            if (hasOldRows[i]) {
                (written[i] ? movedTables : keptTables)[i] = true;
            }
        }
    }


    /**
     * Strips ".xls" and the machine name followed by "_", then keeps the remainder only if
     * DateUtils.formatDateDashed turns it into a non-empty string. For machine "T1" and a name of
     * "T1_" plus eight characters plus ".xls", it returns those eight characters. A null name, a
     * failed format or an exception gives null.
     */
    public final String extractDateFromName(String existingName, String machineName) {
        try {
            Logger.logInfo(logTag, "existingName: " + existingName);
            if (existingName != null) {
                String nameWithoutExtension = existingName.replace(".xls", "");
                Logger.logInfo(logTag, "nameWithoutExtension: " + nameWithoutExtension);
                if (nameWithoutExtension != null) {
                    String oldDate = nameWithoutExtension.replace(machineName + "_", "");
                    Logger.logInfo(logTag, "oldDate: " + oldDate);
                    String formattedDate = DateUtils.formatDateDashed(oldDate);
                    Logger.logInfo(logTag, "formattedDate: " + formattedDate);
                    if (formattedDate != null && !formattedDate.equals("")) {
                        return oldDate;
                    }
                }
            } else {
                Logger.logWarning(logTag, "existingName null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Writes one block per date key: a green merged date row, a yellow header row, an engine-off
     * row, then seven RPM band rows. On a new sheet, rowNumber starts at 0, so the first date
     * lands on row 2, the header on row 3, engine-off on row 4 and the bands on rows 5 to 11. The
     * next date then starts at row 13. Returns false when the map is empty or any date fails.
     */
    public static boolean writeEngineUtilizationSheet(HSSFWorkbook wb, HSSFSheet engUtilizationSheet, HashMap<String, ArrayList<AlertSource>> utilizationReportNoTitleMap, boolean isExisting) {
        boolean returnValue = false;
        buildStringMap();
        // The keys are arrayed in the map's iteration order, so a LinkedHashMap from the DAO keeps
        // its date order in the sheet.
        Object[] dateArr = utilizationReportNoTitleMap.keySet().toArray();
        String[] dateStrArr = new String[dateArr.length];
        for (int i = 0; i < dateArr.length; i++) {
            dateStrArr[i] = dateArr[i].toString();
            Logger.logInfoWithFile(logTag, "dateArr[" + i + "]: " + dateStrArr[i]);
        }
        int rowNumber;
        rowNumber = 0;
        if (isExisting) {
            // On an appended sheet, getLastRowNum is the last used index. With 11, writing starts
            // from 12, and the +2 below puts the date row at 14, leaving a gap of two blank rows
            // before the block.
            rowNumber = engUtilizationSheet.getLastRowNum() + 1;
        }
        int indexUtilizationCountSingle;
        ArrayList<AlertSource> utilizationArrSingleDay;
        String dateSingle;
        for (indexUtilizationCountSingle = 0; indexUtilizationCountSingle < dateStrArr.length; indexUtilizationCountSingle++) {
            int numberOfColumns = 4;
            try {
                dateSingle = dateStrArr[indexUtilizationCountSingle];
                rowNumber += 2;
                HSSFRow rowOne = engUtilizationSheet.createRow(rowNumber);
                HSSFCell cell = rowOne.createCell(0);
                HSSFCell cellRowTwo;
                for (int cellRowTwoIndex = 1; cellRowTwoIndex < numberOfColumns; cellRowTwoIndex++) {
                    cellRowTwo = rowOne.createCell(cellRowTwoIndex);
                    cellRowTwo.setCellStyle(getGreenStyle(wb));
                }
                cell.setCellStyle(getGreenStyle(wb));
                String dashedDate = DateUtils.formatDateDashed(dateSingle);
                cell.setCellValue(dashedDate);
                // Merges the date across all four columns. Cells 1 to 3 are created and styled
                // first so the merged area shows the green fill and borders throughout.
                engUtilizationSheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 0, 3));
                rowNumber++;
                HSSFRow headRow = engUtilizationSheet.createRow(rowNumber);
                HSSFCell cellSingle;
                for (int cellNumber = 0; cellNumber < numberOfColumns; cellNumber++) {
                    cellSingle = headRow.createCell(cellNumber);
                    if (cellNumber == 0) {
                        cellSingle.setCellValue(srNoLabel);
                    } else if (cellNumber == 1) {
                        cellSingle.setCellValue(rpmBandLabel);
                    } else if (cellNumber == 2) {
                        cellSingle.setCellValue(dailyLabel);
                    } else if (cellNumber == 3) {
                        cellSingle.setCellValue(cumulativeLabel);
                    }
                    cellSingle.setCellStyle(getYellowStyle(wb));
                }
                utilizationArrSingleDay = utilizationReportNoTitleMap.get(dateSingle);
                if (utilizationArrSingleDay != null && utilizationArrSingleDay.size() > 0) {
                    CellStyle styleSingle = getCenteredStyle(wb);
                    // Only the first entry of the day's list is written; any further entries for
                    // the same date are not shown.
                    AlertSource alertSource = utilizationArrSingleDay.get(0);
                    String band2Hours = alertSource.getEngineUti1();
                    String band3Hours = alertSource.getEngineUti2();
                    String band4Hours = alertSource.getEngineUti3();
                    String band5Hours = alertSource.getEngineUti4();
                    String band66Hours = alertSource.getEngineUti5();
                    String band7Hours = alertSource.getEngineUti6();
                    String band8Hours = alertSource.getEngineUti7();
                    // Stays null if any band string fails to parse; the engine-off value is then
                    // left blank and the band rows are still written.
                    Double totalUtiHours = null;
                    try {
                        // Sums the seven daily band strings. For example, "1", "2", "0.5", "0",
                        // "0", "1", "1" gives 5.5 hours, and any non-numeric band throws and
                        // leaves the total null.
                        totalUtiHours = Double.parseDouble(band2Hours) + Double.parseDouble(band3Hours) + Double.parseDouble(band4Hours) + Double.parseDouble(band5Hours) + Double.parseDouble(band66Hours) + Double.parseDouble(band7Hours) + Double.parseDouble(band8Hours);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rowNumber++;
                    HSSFRow engineOffRow;
                    engineOffRow = engUtilizationSheet.createRow(rowNumber);
                    cell = engineOffRow.createCell(0);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("1");
                    cell = engineOffRow.createCell(1);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(engOffLabel);
                    cell = engineOffRow.createCell(2);
                    cell.setCellStyle(styleSingle);
                    if (totalUtiHours != null) {
                        // Engine-off hours are the day's remaining hours minus the utilised hours,
                        // written with two decimals in the default locale. A past day with 5.5
                        // utilised hours gives "18.50", though a locale may use a comma separator.
                        cell.setCellValue(String.format(Locale.getDefault(), "%.2f", calcEngineOffHours(totalUtiHours, dateSingle, alertSource.getTime())));
                    }
                    cell = engineOffRow.createCell(3);
                    cell.setCellStyle(styleSingle);

                    rowNumber++;
                    // Band rows carry serial numbers 2 to 8 after the engine-off row's 1. Each row
                    // has a fixed RPM range label, the daily value from getEngineUtiN and the
                    // cumulative value from getCumuEngineUtiN, with N running from 1 to 7.
                    HSSFRow band2Row;
                    band2Row = engUtilizationSheet.createRow(rowNumber);
                    cell = band2Row.createCell(0);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("2");
                    cell = band2Row.createCell(1);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("0-750 RPM");
                    cell = band2Row.createCell(2);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getEngineUti1());
                    cell = band2Row.createCell(3);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getCumuEngineUti1());
                    rowNumber++;
                    HSSFRow band3Row;
                    band3Row = engUtilizationSheet.createRow(rowNumber);
                    cell = band3Row.createCell(0);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("3");

                    cell = band3Row.createCell(1);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("750-1000 RPM");
                    cell = band3Row.createCell(2);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getEngineUti2());
                    cell = band3Row.createCell(3);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getCumuEngineUti2());

                    rowNumber++;
                    HSSFRow band4Row;
                    band4Row = engUtilizationSheet.createRow(rowNumber);
                    cell = band4Row.createCell(0);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("4");
                    cell = band4Row.createCell(1);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("1000-1250 RPM");
                    cell = band4Row.createCell(2);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getEngineUti3());
                    cell = band4Row.createCell(3);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getCumuEngineUti3());

                    rowNumber++;
                    HSSFRow band5Row = engUtilizationSheet.createRow(rowNumber);
                    cell = band5Row.createCell(0);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("5");
                    cell = band5Row.createCell(1);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("1250-1500 RPM");
                    cell = band5Row.createCell(2);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getEngineUti4());
                    cell = band5Row.createCell(3);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getCumuEngineUti4());

                    rowNumber++;
                    HSSFRow band6Row = engUtilizationSheet.createRow(rowNumber);
                    cell = band6Row.createCell(0);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("6");
                    cell = band6Row.createCell(1);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("1500-1750 RPM");
                    cell = band6Row.createCell(2);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getEngineUti5());
                    cell = band6Row.createCell(3);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getCumuEngineUti5());


                    rowNumber++;
                    HSSFRow band7Row = engUtilizationSheet.createRow(rowNumber);
                    cell = band7Row.createCell(0);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("7");
                    cell = band7Row.createCell(1);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("1750-2000 RPM");
                    cell = band7Row.createCell(2);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getEngineUti6());
                    cell = band7Row.createCell(3);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getCumuEngineUti6());

                    rowNumber++;
                    HSSFRow band8Row = engUtilizationSheet.createRow(rowNumber);
                    cell = band8Row.createCell(0);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("8");
                    cell = band8Row.createCell(1);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue("2000-3000 RPM");
                    cell = band8Row.createCell(2);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getEngineUti7());
                    cell = band8Row.createCell(3);
                    cell.setCellStyle(styleSingle);
                    cell.setCellValue(alertSource.getCumuEngineUti7());

                } else {
                    // A date whose list is null or empty gets a single merged "data not present"
                    // row instead of the band rows. It still counts as written for the return
                    // value.
                    Logger.logWarning(logTag, "data not present for " + dateSingle);
                    rowNumber++;
                    HSSFRow dataNotPresenRow = engUtilizationSheet.createRow(rowNumber);
                    HSSFCell dataNotPresenCell = dataNotPresenRow.createCell(0);
                    for (int emptyCellIndex = 1; emptyCellIndex < numberOfColumns; emptyCellIndex++) {
                        HSSFCell emptyCell = rowOne.createCell(emptyCellIndex);
                        emptyCell.setCellStyle(getCenteredStyle(wb));
                    }
                    dataNotPresenCell.setCellValue(dataNotPresentLabel);
                    dataNotPresenCell.setCellStyle(getCenteredStyle(wb));
                    engUtilizationSheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber, 0, 4));
                }
                // returnValue is set once a date is written; any failed date makes the method
                // return false at once, so the table's old rows are kept.
                returnValue = true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return returnValue;
    }


    /**
     * Writes one block per date key: a green merged date row; a summary row with the
     * cumulative-acre label in merged cells 0 and 1, its value in cell 2, the acre-for-day label
     * in cell 4 and its value in cell 5; a yellow header row; and then one row per report. Returns
     * false when the map is empty or any date fails.
     */
    public static boolean writeAcreageSheet(HSSFWorkbook wb, HSSFSheet acreageReportSheet, HashMap<String, ArrayList<AcreageReport>> acreageReportNoTitleMap, boolean isExisting) {
        boolean returnValue = false;
        buildStringMap();
        Object[] dateArr = acreageReportNoTitleMap.keySet().toArray();
        String[] dateStrArr = new String[dateArr.length];
        for (int i = 0; i < dateArr.length; i++) {
            dateStrArr[i] = dateArr[i].toString();
            Logger.logInfoWithFile(logTag, "dateArr[" + i + "]: " + dateStrArr[i]);
        }
        int rowNo = 0;
        if (isExisting) {
            rowNo = acreageReportSheet.getLastRowNum() + 1;
        }
        String date;
        for (int dateIndex = 0; dateIndex < dateStrArr.length; dateIndex++) {
            int numberOfColumns = 6;
            try {
                date = dateStrArr[dateIndex];
                // Each date block starts three rows below the previous last row. On a new sheet,
                // the date row is 3, the summary row 4, the header 5 and the reports begin at 6.
                rowNo = rowNo + 2 + 1;
                HSSFRow rowOne = acreageReportSheet.createRow(rowNo);
                HSSFCell cell = rowOne.createCell(0);
                HSSFCell cr2, cr3, cr4, cumulativeAcreCell, acreForDayCell;
                for (int cellRowTwoIndex = 1; cellRowTwoIndex < numberOfColumns; cellRowTwoIndex++) {
                    cr2 = rowOne.createCell(cellRowTwoIndex);
                    cr2.setCellStyle(getGreenStyle(wb));
                }
                cell.setCellStyle(getGreenStyle(wb));
                String dashedDate = DateUtils.formatDateDashed(date);
                cell.setCellValue(dashedDate);
                acreageReportSheet.addMergedRegion(new CellRangeAddress(rowNo, rowNo, 0, (numberOfColumns - 1)));
                rowNo++;
                HSSFRow rowTwo = acreageReportSheet.createRow(rowNo);
                cell = rowTwo.createCell(0);
                cr2 = rowTwo.createCell(1);
                cell.setCellStyle(getGreenStyle(wb));
                cell.setCellValue(cumuAcreLabel);
                acreageReportSheet.addMergedRegion(new CellRangeAddress(rowNo, rowNo, 0, 1));
                cr3 = rowTwo.createCell(2);
                cr3.setCellStyle(getYellowStyle(wb));
                cr4 = rowTwo.createCell(3);
                cr4.setCellStyle(getGreenStyle(wb));
                cumulativeAcreCell = rowTwo.createCell(4);
                cumulativeAcreCell.setCellStyle(getGreenStyle(wb));
                cumulativeAcreCell.setCellValue(acreForDayLabel);
                acreForDayCell = rowTwo.createCell(5);
                acreForDayCell.setCellStyle(getYellowStyle(wb));
                rowNo++;
                HSSFRow headRow = acreageReportSheet.createRow(rowNo);
                HSSFCell headCell;
                for (int indexHeader1 = 0; indexHeader1 < numberOfColumns; indexHeader1++) {
                    headCell = headRow.createCell(indexHeader1);
                    if (indexHeader1 == 0) {
                        headCell.setCellValue(srNoLabel);
                    } else if (indexHeader1 == 1) {
                        headCell.setCellValue(startTimeLabel);
                    } else if (indexHeader1 == 2) {
                        headCell.setCellValue(stopTimeLabel);
                    } else if (indexHeader1 == 3) {
                        headCell.setCellValue(clockHoursLabel);
                    } else if (indexHeader1 == 4) {
                        headCell.setCellValue(engineHrLabel);
                    } else if (indexHeader1 == 5) {
                        headCell.setCellValue(areaLabel);
                    }
                    headCell.setCellStyle(getYellowStyle(wb));
                }
                ArrayList<AcreageReport> arrSingleDay = acreageReportNoTitleMap.get(date);
                double totalAcreageSingleDay = 0;
                if (arrSingleDay != null && arrSingleDay.size() > 0) {
                    for (int index = 0; index < arrSingleDay.size(); index++) {
                        int columnSize = 6;
                        AcreageReport machineAcreage = arrSingleDay.get(index);
                        rowNo++;
                        HSSFRow columnRow = acreageReportSheet.createRow(rowNo);
                        for (int indexColumn = 0; indexColumn < columnSize; indexColumn++) {
                            headCell = columnRow.createCell(indexColumn);
                            if (indexColumn == 0) {
                                headCell.setCellValue(index + 1);
                                if (index == 0) {
                                    // The summary's cumulative value comes from the first report
                                    // of the day, not from a sum over the day's reports.
                                    cr3.setCellValue(machineAcreage.getAcreCumulative());
                                }
                            } else if (indexColumn == 1) {
                                headCell.setCellValue(DateUtils.formatTime12Hour(machineAcreage.getStartTime()));
                            } else if (indexColumn == 2) {
                                headCell.setCellValue(DateUtils.formatTime12Hour(machineAcreage.getStopTime()));
                            } else if (indexColumn == 3) {
                                // Clock hours come from DateUtils.getTimeDifference on the start
                                // and stop date/time pairs, so a trip that crosses midnight uses
                                // both dates.
                                String clockHours = DateUtils.getTimeDifference(machineAcreage.getStartDate(), machineAcreage.getStartTime(), machineAcreage.getStopDate(), machineAcreage.getStopTime());
                                headCell.setCellValue(clockHours);
                            } else if (indexColumn == 4) {
                                headCell.setCellValue(machineAcreage.getAcreCumulative());
                            } else if (indexColumn == 5) {
                                headCell.setCellValue(machineAcreage.getAcreTrip());
                            }
                            headCell.setCellStyle(getCenteredStyle(wb));
                        }
                        try {
                            // Only parsable trip areas count toward the day's total. For "1.5",
                            // "abc" and "2", the total is 3.5, and the bad value is logged but
                            // still written in its row.
                            totalAcreageSingleDay = totalAcreageSingleDay + Double.parseDouble(machineAcreage.getAcreTrip());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // Written after the loop because the summary row sits above the report rows
                    // but needs the finished sum.
                    acreForDayCell.setCellValue(totalAcreageSingleDay);
                } else {
                    Logger.logWarning(logTag, "data not present for " + date);
                    rowNo++;
                    HSSFRow dataNotPresenRow = acreageReportSheet.createRow(rowNo);
                    HSSFCell dataNotPresenCell = dataNotPresenRow.createCell(0);
                    for (int emptyCellIndex = 1; emptyCellIndex < numberOfColumns; emptyCellIndex++) {
                        HSSFCell emptyCell = rowOne.createCell(emptyCellIndex);
                        emptyCell.setCellStyle(getCenteredStyle(wb));
                    }
                    dataNotPresenCell.setCellValue(dataNotPresentLabel);
                    dataNotPresenCell.setCellStyle(getCenteredStyle(wb));
                    acreageReportSheet.addMergedRegion(new CellRangeAddress(rowNo, rowNo, 0, 6));
                }
                // As in the engine utilisation writer, any failed date returns false at once.
                returnValue = true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return returnValue;
    }


    /**
     * Writes one block per date key: a green date row merged across all five columns, a yellow
     * header row, and then one row per record with serial number, engine state, 12-hour time, hour
     * meter and fuel level. On a new sheet, the date row is 2, the header 3 and the records begin
     * at 4. Returns false when the map is empty or any date fails.
     */
    public static boolean writeWorkReportSheet(HSSFWorkbook wb, HSSFSheet workReportSheet, HashMap<String, ArrayList<DataRecord>> usageReportNoTitleMap, boolean isExisting) {
        boolean returnValue = false;
        buildStringMap();
        Object[] dateArr = usageReportNoTitleMap.keySet().toArray();
        String[] dateStrArr = new String[dateArr.length];
        for (int i = 0; i < dateArr.length; i++) {
            dateStrArr[i] = dateArr[i].toString();
            Logger.logInfoWithFile(logTag, "dateArr[" + i + "]: " + dateStrArr[i]);
        }
        int rowNol;
        rowNol = 0;
        if (isExisting) {
            rowNol = workReportSheet.getLastRowNum() + 1;
        }
        String date;
        for (int dateIndex = 0; dateIndex < dateStrArr.length; dateIndex++) {
            int numberOfColumns = 5;
            try {
                date = dateStrArr[dateIndex];
                rowNol += 2;
                HSSFRow rowOne = workReportSheet.createRow(rowNol);
                HSSFCell cell = rowOne.createCell(0);
                HSSFCell cr2;
                for (int cellRowTwoIndex = 1; cellRowTwoIndex < numberOfColumns - 1; cellRowTwoIndex++) {
                    cr2 = rowOne.createCell(cellRowTwoIndex);
                    cr2.setCellStyle(getGreenStyle(wb));
                }
                cell.setCellStyle(getGreenStyle(wb));
                cell.setCellValue(DateUtils.formatDateDashed(date));
                workReportSheet.addMergedRegion(new CellRangeAddress(rowNol, rowNol, 0, (numberOfColumns - 1)));
                rowNol++;
                HSSFRow headRow = workReportSheet.createRow(rowNol);
                HSSFCell headCell;
                for (int indexHeader1 = 0; indexHeader1 < numberOfColumns; indexHeader1++) {
                    headCell = headRow.createCell(indexHeader1);
                    if (indexHeader1 == 0) {
                        headCell.setCellValue(srNoLabel);
                    } else if (indexHeader1 == 1) {
                        headCell.setCellValue(engOnOffLabel);
                    } else if (indexHeader1 == 2) {
                        headCell.setCellValue(timeLabel);
                    } else if (indexHeader1 == 3) {
                        headCell.setCellValue(homeMeterLabel);
                    } else if (indexHeader1 == 4) {
                        headCell.setCellValue(fuelLevelLabel);
                    }
                    headCell.setCellStyle(getYellowStyle(wb));
                }
                ArrayList<DataRecord> arrSingleDay = usageReportNoTitleMap.get(date);
                if (arrSingleDay != null && arrSingleDay.size() > 0) {
                    int indexData = 0;
                    for (indexData = 0; indexData < arrSingleDay.size(); indexData++) {
                        int columnSize = 5;
                        DataRecord usageRecord = arrSingleDay.get(indexData);
                        rowNol++;
                        HSSFRow columnRow = workReportSheet.createRow(rowNol);
                        for (int indexColumn = 0; indexColumn < columnSize; indexColumn++) {
                            headCell = columnRow.createCell(indexColumn);
                            if (indexColumn == 0) {
                                headCell.setCellValue(indexData + 1);
                            } else if (indexColumn == 1) {
                                // Only status 1 prints as engine on; every other value, including
                                // 0 or an unknown code, prints as engine off.
                                if (1 == usageRecord.getEngineStatus()) {
                                    headCell.setCellValue("Engine On");
                                } else {
                                    headCell.setCellValue("Engine Off");
                                }
                            } else if (indexColumn == 2) {
                                String timeStr = DateUtils.formatTime12Hour(usageRecord.getTime());
                                headCell.setCellValue(timeStr);
                            } else if (indexColumn == 3) {
                                headCell.setCellValue(usageRecord.getHourMeterValue());
                            } else if (indexColumn == 4) {
                                headCell.setCellValue(usageRecord.getFuelLevel());
                            }
                            headCell.setCellStyle(getCenteredStyle(wb));
                        }
                    }
                } else {
                    Logger.logWarning(logTag, "data not present for " + date);
                    rowNol++;
                    HSSFRow dataNotPresenRow = workReportSheet.createRow(rowNol);
                    HSSFCell dataNotPresenCell = dataNotPresenRow.createCell(0);
                    for (int emptyCellIndex = 1; emptyCellIndex < numberOfColumns - 1; emptyCellIndex++) {
                        HSSFCell emptyCell = rowOne.createCell(emptyCellIndex);
                        emptyCell.setCellStyle(getCenteredStyle(wb));
                    }
                    dataNotPresenCell.setCellValue(dataNotPresentLabel);
                    dataNotPresenCell.setCellStyle(getCenteredStyle(wb));
                    workReportSheet.addMergedRegion(new CellRangeAddress(rowNol, rowNol, 0, (numberOfColumns - 1)));
                }
                // As in the engine utilisation writer, any failed date returns false at once.
                returnValue = true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return returnValue;
    }


    /**
     * Creates a style with thin black borders on all four sides
     */
    public static CellStyle createBorderStyle(HSSFWorkbook wb) {
        CellStyle style = wb.createCellStyle();
        style.setBorderRight(CellStyle.BORDER_THIN);
        IndexedColors borderColor = IndexedColors.BLACK;
        style.setRightBorderColor(borderColor.getIndex());
        style.setBorderBottom(CellStyle.BORDER_THIN);
        style.setBottomBorderColor(borderColor.getIndex());
        style.setBorderLeft(CellStyle.BORDER_THIN);
        style.setLeftBorderColor(borderColor.getIndex());
        style.setBorderTop(CellStyle.BORDER_THIN);
        style.setTopBorderColor(borderColor.getIndex());
        return style;
    }


    /**
     * Returns the cached bordered, centred style for data cells, building it on first use for the
     * current workbook.
     */
    public static CellStyle getCenteredStyle(HSSFWorkbook wb) {
        if (centerStyle == null) {
            centerStyle = createBorderStyle(wb);
            centerStyle.setAlignment(CellStyle.ALIGN_CENTER);
        }
        return centerStyle;
    }


    /**
     * Joins exportDir with either the matched dated file name or the machine name plus ".xls". For
     * machine "T1" with no match, this gives exportDir + "T1.xls".
     */
    public final String getOutFilePath(String nameStartingWithMachineName, String machineName) {
        String outFilePath;
        if (nameStartingWithMachineName == null) {
            String fileName = machineName + ".xls";
            outFilePath = exportDir + fileName;
        } else {
            outFilePath = exportDir + nameStartingWithMachineName;
        }
        Logger.logInfo(logTag, "in getOutFilepathForMachine. returning outFilePath:" + outFilePath);
        return outFilePath;
    }


    /**
     * Returns a fixed subdirectory of the app's external cache directory, ending in "/". When the
     * cache directory is null, requireNonNull throws, and the catch turns that into a null result,
     * which callers check or must handle.
     */
    public static String getExportDirPath() {
        try {
            File externalCacheDir = appContext.getExternalCacheDir();
            Objects.requireNonNull(externalCacheDir);
            String rootDirPath = externalCacheDir + "/JDTeleLinkMobile/";
            Logger.logInfo(logTag, "in getDeleteExportDirPath. outFilePath: " + rootDirPath);
            return rootDirPath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Lazily creates the shared instance. The context passed on later calls is ignored once
     * appContext and instance are set.
     */
    public static ReportExporter getInstance(Context context) {
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null) {
            instance = new ReportExporter(context);
        }
        return instance;
    }


    /**
     * Clears every cached style and font so the getters build new ones bound to the next workbook.
     */
    public final void resetStyles() {
        greenStyle = null;
        yellowStyle = null;
        centerStyle = null;
        greenFont = null;
        yellowFont = null;
    }


    /**
     * Maps each key in AlertItem.alertTypes to the label AlertItem.getAlertTypeLabel gives for it
     * under appContext. A repeated key keeps its later label.
     */
    public static HashMap<String, String> buildStringMap() {
        HashMap<String, String> valueMap = new HashMap<>();
        for (String key : AlertItem.alertTypes) {
            String defValue;
            defValue = AlertItem.DEFAULT_VALUE;
            defValue = AlertItem.getAlertTypeLabel(appContext, key);
            valueMap.put(key, defValue);
        }
        return valueMap;
    }


    /**
     * For a past day, returns 24 minus the utilised hours. For today, it parses the message time
     * with DateUtils.TIME_FORMAT and returns that time of day, in hours, minus the utilised hours.
     * A time that parses to 14:30 with 5.5 utilised hours gives 14.5 - 5.5 = 9.0. A parse failure,
     * or a null date, returns 0.0.
     */
    public static Double calcEngineOffHours(double totalUtiHours, String tempStrDate, String engHours) {
        Double returnValue = 0.0;
        try {
            Logger.logInfoWithFile(logTag, "in getEngineOffHours. totalUtiHours" + totalUtiHours);
            Double remainReturnValue = 0.0;
            if (!isItToday3(tempStrDate)) {
                Logger.logInfoWithFile(logTag, "in getEngineOffHours.in else of if(isItToday())");
                remainReturnValue = 24 - totalUtiHours;
            } else {
                Logger.logInfoWithFile(logTag, "in getEngineOffHours.in if(isItToday())");
                SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtils.TIME_FORMAT, Locale.getDefault());
                Date tempDate = dateFormat.parse(engHours);
                Calendar cal = Calendar.getInstance();
                cal.setTime(tempDate);
                Double hour = (double) cal.get(Calendar.HOUR_OF_DAY);
                Double min = (double) cal.get(Calendar.MINUTE);
                Double msgHours = hour + (min / 60);
                Logger.logInfoWithFile(logTag, "in getEngineOffHours. hour:" + hour + "    min:" + min + "    msgHours" + msgHours);
                remainReturnValue = msgHours - totalUtiHours;
            }
            Logger.logInfoWithFile(logTag, "in getEngineOffHours. remainReturnValue: " + remainReturnValue);
            returnValue = remainReturnValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }


    /**
     * Bold 9-point font on a solid yellow fill with centred text, used for header cells. The font
     * is created once per workbook and reused until resetStyles.
     */
    public static CellStyle getYellowStyle(HSSFWorkbook wb) {
        if (yellowStyle == null) {
            if (yellowFont == null) {
                yellowFont = wb.createFont();
                yellowFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
                yellowFont.setFontHeightInPoints((short) 9);
            }
            yellowStyle = createBorderStyle(wb);
            yellowStyle.setAlignment(CellStyle.ALIGN_CENTER);
            yellowStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
            yellowStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
            yellowStyle.setFont(yellowFont);
        }
        return yellowStyle;
    }


    /**
     * Same build as the yellow style but with a green fill, used for the date rows and the acreage
     * summary labels.
     */
    public static CellStyle getGreenStyle(HSSFWorkbook wb) {
        if (greenStyle == null) {
            if (greenFont == null) {
                greenFont = wb.createFont();
                greenFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
                greenFont.setFontHeightInPoints((short) 9);
            }
            greenStyle = createBorderStyle(wb);
            greenStyle.setAlignment(CellStyle.ALIGN_CENTER);
            greenStyle.setFillForegroundColor(IndexedColors.GREEN.getIndex());
            greenStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
            greenStyle.setFont(greenFont);
        }
        return greenStyle;
    }


    /**
     * Resolves each label through appContext and stores it in the static fields the writers use.
     * The stop-time label is a fixed English string rather than a resource.
     */
    public final void loadLabels() {
        cumuAcreLabel = appContext.getString(R.string.cumu_acre);
        acreForDayLabel = appContext.getString(R.string.acre_for_d_day);
        timeLabel = appContext.getString(R.string.time_label);
        srNoLabel = appContext.getString(R.string.sr_no);
        engOnOffLabel = appContext.getString(R.string.eng_on_off);
        homeMeterLabel = appContext.getString(R.string.home_meter_value);
        fuelLevelLabel = appContext.getString(R.string.fuel_lvel_percent);
        appContext.getString(R.string.threshing_hours);
        startTimeLabel = appContext.getString(R.string.start_time);
        stopTimeLabel = "Stop Time";
        areaLabel = appContext.getString(R.string.area_label);
        clockHoursLabel = appContext.getString(R.string.clock_hours);
        engineHrLabel = appContext.getString(R.string.engine_hr_label);
        rpmBandLabel = appContext.getString(R.string.rpm_band);
        dailyLabel = appContext.getString(R.string.daily_label);
        cumulativeLabel = appContext.getString(R.string.cumulative_label);
        dataNotPresentLabel = appContext.getString(R.string.data_not_present);
        engOffLabel = appContext.getString(R.string.eng_off);
    }


    /**
     * Case-insensitive equality with DateUtils.getTodayDate(), so the today branch of
     * calcEngineOffHours is taken only when the map key uses that same date format. A null dateStr
     * throws here.
     */
    public static boolean isItToday3(String dateStr) {
        String today = DateUtils.getTodayDate();
        boolean isItToday = dateStr.equalsIgnoreCase(today);
        return isItToday;
    }


    /**
     * Returns the name of the first file in the export directory whose part before the first dot
     * is the machine name, "_" and eight more characters. For "T1", that part must start with
     * "T1_" and be 11 characters long. Returns null when no file matches, the directory is
     * missing, or listing fails.
     */
    public static String findExportFileName(String machineName) {
        Logger.logDebug(logTag, "in getFileNameStartingWithMachineNameU");
        String nameOfTheFile = null;
        File rootDir;
        try {
            if (getExportDirPath() != null) {
                rootDir = new File(getExportDirPath());
                if (rootDir.exists() && rootDir.isDirectory()) {
                    File[] filesList = rootDir.listFiles();
                    // listFiles guarantees no order, so if several files match, which one is
                    // returned is not fixed. A null listing throws here and ends up as a null
                    // result.
                    for (File childFile : filesList) {
                        if (childFile.isFile()) {
                            String fullName = childFile.getName();
                            String fileNoExtension = fullName.split("\\.")[0];
                            Logger.logDebug(logTag, "in getFileNameStartingWithMachineNameU. fileName: " + fileNoExtension);
                            if (fileNoExtension.startsWith(machineName + "_") && (machineName.length() + 8 + 1) == fileNoExtension.length()) {  // "_" + 8 digit date.xls
                                Logger.logDebug(logTag, "in getFileNameStartingWithMachineNameU. For tractor got file: " + machineName);
                                nameOfTheFile = childFile.getName();
                                return nameOfTheFile;
                            }
                        }
                    }
                } else {
                    Logger.logError(logTag, "rootDirPath not exists or not a directory");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.logDebug(logTag, "in getFileNameStartingWithMachineNameU. returning null");
        return null;
    }


    /**
     * Renames files for a machine in both the export directory and its "Exported/" subdirectory. A
     * file's base name must be the old name followed by "_", eight characters, "_" and eight more
     * characters; for "T1", that is 20 characters. A name with a single eight-character suffix,
     * like those findExportFileName matches, has a different length and is left as is.
     */
    public static void renameExportFiles(String oldMachineName, String newMachineName) {
        try {
            Logger.logInfo(logTag, "in renameExportFiles. oldMachineName" + oldMachineName + "...newMachineName:" + newMachineName);
            File rootDir;
            String fullName;
            String fileNoExtension;
            String oldFileName;
            String newFileName;
            String notExportedDirPath = getExportDirPath();
            Logger.logInfo(logTag, "in renameExportFiles. notExportedDirPath" + notExportedDirPath);
            if (notExportedDirPath == null) {
                Logger.logInfo(logTag, "in renameExportFiles. notExportedDirPath null. so returning");
                return;
            }
            rootDir = new File(notExportedDirPath);
            if (rootDir.exists() && rootDir.isDirectory()) {
                File[] filesList = rootDir.listFiles();
                for (File childFile : filesList) {
                    if (childFile.isFile()) {
                        fullName = childFile.getName();
                        fileNoExtension = fullName.split("\\.")[0];
                        Logger.logInfo(logTag, "in notExportedDirPath. fileName: " + fileNoExtension);
                        if (fileNoExtension.startsWith(oldMachineName + "_") && (oldMachineName.length() + 1 + 8 + 1 + 8) == fileNoExtension.length()) {  // "_" + 8 digit date + "_" + 8 digit date
                            Logger.logInfo(logTag, "in renameExportFiles. got file for " + oldMachineName);
                            oldFileName = childFile.getName();
                            Logger.logInfo(logTag, "in renameExportFiles. oldFileName " + oldFileName);
                            // String.replace changes every occurrence of the old name, not only
                            // the prefix. Renaming "T1" to "T2" also rewrites any "T1" inside the
                            // date parts.
                            newFileName = oldFileName.replace(oldMachineName, newMachineName);
                            Logger.logInfo(logTag, "in renameExportFiles. renaming to " + newFileName + " - " + childFile.renameTo(new File(notExportedDirPath, newFileName)));
                        }
                    }
                }
            } else {
                Logger.logWarning(logTag, "rootDirPath not exists or not a directory");
            }
            // The second pass repeats the same match and rename inside the "Exported/"
            // subdirectory under the same export path.
            notExportedDirPath = notExportedDirPath + "Exported/";
            rootDir = new File(notExportedDirPath);
            if (rootDir.exists() && rootDir.isDirectory()) {
                File[] filesList = rootDir.listFiles();
                for (File childFile : filesList) {
                    if (childFile.isFile()) {
                        fullName = childFile.getName();
                        fileNoExtension = fullName.split("\\.")[0];
                        Logger.logInfo(logTag, "in notExportedDirPath. fileName: " + fileNoExtension);
                        if (fileNoExtension.startsWith(oldMachineName + "_") && (oldMachineName.length() + 1 + 8 + 1 + 8) == fileNoExtension.length()) {  // "_" + 8 digit date + "_" + 8 digit date
                            Logger.logInfo(logTag, "in renameExportFiles. got file for " + oldMachineName);
                            oldFileName = childFile.getName();
                            Logger.logInfo(logTag, "in renameExportFiles. oldFileName " + oldFileName);
                            newFileName = oldFileName.replace(oldMachineName, newMachineName);
                            Logger.logInfo(logTag, "in renameExportFiles. renaming to " + newFileName + " - " + childFile.renameTo(new File(notExportedDirPath, newFileName)));
                        }
                    }
                }
            } else {
                Logger.logWarning(logTag, "rootDirPath not exists or not a directory");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole clean-up: prunes old locations, exports each tractor, then deletes each
     * report table's old rows when the per-table flags allow it. Nothing happens when the tractor
     * list is null.
     */
    public final void moveOldTractorDataToXls() {
        Logger.logInfo(logTag, "in moveNDaysOlderTractorDataToXls");
        try {
            ArrayList<MachineInfo> machineList = TractorDao.getInstance(appContext).getAllTractors();
            if (machineList != null) {
                deleteOldMachineLocations();
                // Fresh flags for each run, so a tractor saved or kept in an earlier run does not
                // count toward this run's deletes.
                movedTables = new boolean[3];
                keptTables = new boolean[3];
                for (MachineInfo machine : machineList) {
                    // Only machines of type 1 are exported. Other machines' old rows are neither
                    // saved nor counted in the flags.
                    if (machine.getMachineType() == 1) {
                        exportTractor(machine);
                    }
                }
                // The deletes remove every tractor's rows before the cutoff, so a table is cleared
                // only when its old rows were all saved in their tractors' workbooks.
                long uptoUnixTime = DateUtils.getNDaysAgoUnixTime(90);
                // For example, if tractor A's engine-utilisation rows were saved but tractor B's
                // write failed, both flags are true and the table keeps everyone's old rows. A
                // tractor with no old rows sets neither flag and does not block the delete.
                if (movedTables[0] && !keptTables[0]) {
                    int rowsDeleted = EngineUtiReportDao.getInstance(appContext).deleteOlderThanUnixDays(uptoUnixTime);
                    Logger.logInfoWithFile(logTag, rowsDeleted + " rows deleted from EU table");
                }
                if (movedTables[1] && !keptTables[1]) {
                    int rowsDeleted = WorkReportStore.getInstance(appContext).deleteReportsBefore(uptoUnixTime);
                    Logger.logInfoWithFile(logTag, rowsDeleted + " rows deleted from WorkReportTractor table");
                }
                if (movedTables[2] && !keptTables[2]) {
                    int rowsDeleted = AcreageReportSqlDao.getInstance(appContext).deleteReportsBefore(uptoUnixTime);
                    Logger.logInfoWithFile(logTag, rowsDeleted + " rows deleted from Acreage Report table");
                }
            }
        } catch (Exception e) {
            Logger.logError(logTag, "in catch Exception");
            e.printStackTrace();
        } catch (Error e) {
            Logger.logError(logTag, "in catch Error");
            deleteFile();
        } catch (Throwable e) {
            Logger.logError(logTag, "in catch Throwable");
            deleteFile();
        }
    }
}
