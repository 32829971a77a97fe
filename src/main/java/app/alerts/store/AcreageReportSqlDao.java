/*
 * Stores acreage reports as rows of the SQLite table "acerage_report" and reads them back for
 * screens and exports. getInstance saves the first context it is given, and every method fetches
 * DatabaseManager from that saved context, so getInstance must run with a context before any other
 * call. toContentValues turns a report into a row and cursorToReport turns a row back into an
 * object. getExportRows builds per-date export tables and fills ExportActivity's static per-date
 * maps. getOldReportsForExportAndDelete groups rows older than a cutoff by stop date and moves
 * ReportExporter's existingFileName to the oldest stop date. Exceptions are caught and printed, so
 * callers see -1, null or partly filled maps instead.
 */
package app.alerts.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.alert.model.AcreageReport;
import app.alert.model.AlertRecord;
import app.alert.model.MachineInfo;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.ReportExporter;

import com.wellatec.jdtelelinkmobile.activity.ExportActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class AcreageReportSqlDao extends AcreageReportDao{
	public static final String TAG = "b";

	/**
	 * Set by the first getInstance call that passes a context; later contexts are ignored while
	 * this is non-null.
	 */
	public static Context appContext = null;
	public static AcreageReportSqlDao instance = null;  
	/**
	 * Reassigned from DatabaseManager at the start of each method, so it holds whatever the last
	 * call fetched.
	 */
	public DatabaseManager database;

	/**
	 * A null projection makes query return every column, which cursorToReport needs because it
	 * looks up columns by name.
	 */
	public final String[] projection = null;
	/**
	 * getExportRows reads these by position: 0 start_time, 1 stop_time, 2 start_date, 3 stop_date,
	 * 4 engine_hours, 5 acre_trip, 6 acre_cummulative. Reordering this array changes what lands in
	 * each export cell.
	 */
	public final String[] exportColumns = { 
			"start_time",
			"stop_time",
			"start_date",
			"stop_date",
			"engine_hours",
			"acre_trip",
			"acre_cummulative"
	};

	/**
	 * Synchronized, so concurrent first calls cannot create two instances.
	 */
	public synchronized static AcreageReportSqlDao getInstance(Context context) {
		if (appContext == null) {
			appContext = context;
		}

		if (instance == null) {  
			instance = new AcreageReportSqlDao();  
		}  
		return instance;  
	}

	@Override
	public long insertReport(AcreageReport report) {	
		// Stays -1 when an exception is thrown before insert returns.
		long rowIDOfNewlyInsertedRow = -1;

		try {
			database = DatabaseManager.getInstance(appContext);

			ContentValues contentValues = toContentValues(report);
			Logger.logInfoWithFile(TAG, "## contentValues.get(machineId): " + contentValues.get("machine_id"));
			rowIDOfNewlyInsertedRow = database.insert
					(
							"acerage_report",  //Table Name
							null, //Nullable Column
							contentValues //Data Values
							);

		} catch (Exception e) {
			e.printStackTrace();
		}	

		Logger.logInfoWithFile(TAG, "in addAcreageReport. rowIDOfNewlyInsertedRow: " + rowIDOfNewlyInsertedRow);
		return rowIDOfNewlyInsertedRow;
	}

	/*
	 * Deletes all reports for a given tractor
	 */
	public int deleteAllReports(MachineInfo tractor)
	{
		int deletedRecordsNum;

		try {
			database = DatabaseManager.getInstance(appContext);

			String deleteConditionSQL = "machine_id = ? ";		
			deletedRecordsNum = database.delete (

					"acerage_report", 
					deleteConditionSQL,
					new String[]{ String.valueOf(tractor.getMachineId()) }
					);    
		} catch (Exception e) {
			e.printStackTrace();
			// -1 marks a failure, so callers can tell it apart from a delete that matched 0 rows.
			deletedRecordsNum = -1;
		}	

		return deletedRecordsNum;
	}


	/*
	 * Deletes all reports before a given date
	 */
	public int deleteReportsBefore(long unixTime)
	{
		int deletedRecordsNum;

		try {
			database = DatabaseManager.getInstance(appContext);

			// The comparison is strict: with unixTime 1000, a row at 999 is deleted and a row at
			// 1000 is kept.
			String deleteConditionSQL = "unix_time < ? ";		
			deletedRecordsNum = database.delete (

					"acerage_report", 
					deleteConditionSQL,
					new String[]{ String.valueOf(unixTime) }
					);    
		} catch (Exception e) {
			e.printStackTrace();
			deletedRecordsNum = -1;
		}	

		return deletedRecordsNum;
	}
	
	@Override
	public ArrayList<AcreageReport> getReportsForDate(MachineInfo tractor, String dateStr){ 
		Logger.logInfoWithFile(TAG, "in . String.valueOf(tractor.getMachine_id()): " +String.valueOf(tractor.getMachineId()) + " dateStr: "+dateStr);
		Cursor cursor = null;  
		// Stays null both when no row matches and when the query throws, so callers must check for
		// null and not for an empty list.
		ArrayList<AcreageReport> listOfAR = null;

		try {
			database  = DatabaseManager.getInstance(appContext);
			// Matches one machine and one exact stop_date string, newest first by unix_time.
			cursor = database.query("acerage_report", projection,   
					"machine_id = ?  and stop_date = ? ",   
					new String[] {String.valueOf(tractor.getMachineId()), dateStr }, 
					null, null,   
					"unix_time DESC " );//order by

			// moveToFirst is false on an empty result, which leaves listOfAR null.
			if (cursor.moveToFirst()) {   
				listOfAR = new ArrayList<AcreageReport>();
				do {   
					AcreageReport acreageReport = cursorToReport(cursor); 
					listOfAR.add(acreageReport);
				} while (cursor.moveToNext());  
			}   

		} catch (Exception e) {
			e.printStackTrace();
		} 
		finally{
			// Runs even after an exception, so the cursor is closed on every path.
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return listOfAR; 
	}  

	/**
	 * Each column is stored in the AlertRecord member of the same name.
	 */
	public AlertRecord cursorToReport(Cursor cursor) {   
		// Each column is looked up by name, so the cursor must include all of these columns. The
		// acerage_report_id value is stored through setTractorId.
		AlertRecord report = new AlertRecord();

		report.setTractorId(cursor.getString(cursor.getColumnIndex("acerage_report_id")));
		report.setStartDate(cursor.getString(cursor.getColumnIndex("start_date")));
		report.setStartTime(cursor.getString(cursor.getColumnIndex("start_time")));
		report.setStopDate(cursor.getString(cursor.getColumnIndex("stop_date")));
		report.setStopTime(cursor.getString(cursor.getColumnIndex("stop_time")));
		report.setJobTime(cursor.getString(cursor.getColumnIndex("job_time")));
		report.setUnixTime(cursor.getLong(cursor.getColumnIndex("unix_time")));
		report.setEngineHours(cursor.getString(cursor.getColumnIndex("engine_hours")));
		report.setAcreTrip(cursor.getString(cursor.getColumnIndex("acre_trip")));
		report.setAcreCumulative(cursor.getString(cursor.getColumnIndex("acre_cummulative")));
		report.setMachineId(cursor.getInt(cursor.getColumnIndex("machine_id")));
		report.setMachineName(cursor.getString(cursor.getColumnIndex("machine_name")));
		report.setTeleDeviceNo(cursor.getString(cursor.getColumnIndex("tele_device_no")));
		return report;   
	}  

	/**
	 * Runs one query per date in uniqueDates. The map holds date to rows, with null rows for a
	 * date that has no matches.
	 */
	public HashMap<String, String[][]> getExportRows(MachineInfo machineInfo, String[] uniqueDates) {   
		Cursor cursor = null;
		// 90 is only the initial capacity; the map grows past it.
		HashMap<String, String[][]> dateDataMap = new HashMap<String, String[][]>(90);

		// Clears the static maps first, so afterwards they hold only the dates from this call.
		ExportActivity.dateStringValues.clear();
		ExportActivity.dateDoubleValues.clear();

		try {
			database = DatabaseManager.getInstance(appContext);

			for(String dateStr: uniqueDates){
				String[][] dateRows = null;
				Double totalAcre = 0.0;
				// Closes the previous date's cursor before the next query replaces it.
				if(cursor!=null && !cursor.isClosed()){
					cursor.close();
				}
				cursor = database.query("acerage_report", exportColumns,   
						"machine_id = ?  and stop_date = ? ",   
						new String[] {String.valueOf(machineInfo.getMachineId()), dateStr }, 
						null, null,   
						"unix_time DESC " );//order by


				if (cursor.moveToFirst()) {   
					int numberOfRows = cursor.getCount();	
					// Six cells per row: sequence number, start time, stop time, elapsed time,
					// engine hours, trip acres. Cumulative acres are kept out of the rows and go
					// to dateStringValues instead.
					dateRows = new String[numberOfRows][6]; 
					for(int i=0; i<numberOfRows; i++){
						if(cursor.moveToPosition(i)){

							if(i==0){
								// Rows are newest first, so row 0 gives the latest cumulative
								// acreage for the date.
								ExportActivity.dateStringValues.put(dateStr, cursor.getString(6));//cumulative acres
							}
							// Numbering is 1-based: the newest row is "1".
							dateRows[i][0] = Integer.valueOf(i+1).toString();//sequential

							String start_time = DateUtils.formatTime12Hour(cursor.getString(0));
							dateRows[i][1] = start_time;
							String stop_time = DateUtils.formatTime12Hour(cursor.getString(1));
							dateRows[i][2] = stop_time;

							// Arguments are start date, start time, stop date and stop time, taken
							// from columns 2, 0, 3 and 1.
							String elapsed_time = DateUtils.getTimeDifference(cursor.getString(2),
									cursor.getString(0),
									cursor.getString(3),
									cursor.getString(1)
									);
							dateRows[i][3] = elapsed_time;

							dateRows[i][4] = cursor.getString(4);//Engine hours

							String acre_trip = cursor.getString(5);
							dateRows[i][5] = acre_trip;
							try{
								// A trip value that does not parse is still shown in its cell but
								// left out of the total; for "2.5", "abc" and "1.0" the total is
								// 3.5.
								totalAcre += Double.parseDouble(acre_trip); 
							}catch(NumberFormatException nfe){
								nfe.printStackTrace();
							}

						}
					}
				} 
				// For a date with no rows the stored total is 0.0 and the rows entry is null.
				ExportActivity.dateDoubleValues.put(dateStr, totalAcre);
				dateDataMap.put(dateStr, dateRows);
			}//end for loop

		} catch (Exception e) {
			e.printStackTrace();
		} 
		finally{
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}

		return dateDataMap;
	} 

	public ContentValues toContentValues(AcreageReport acreageReport){

		ContentValues contentValues = new ContentValues();
		contentValues.put("start_time", acreageReport.getStartTime());
		contentValues.put("stop_time", acreageReport.getStopTime());
		contentValues.put("job_time", acreageReport.getJobTime());
		contentValues.put("engine_hours", acreageReport.getEngineHours());
		contentValues.put("acre_trip", acreageReport.getAcreTrip());
		contentValues.put("acre_cummulative", acreageReport.getAcreCumulative());

		contentValues.put("start_date", acreageReport.getStartDate());
		contentValues.put("start_time", acreageReport.getStartTime());
		contentValues.put("stop_date", acreageReport.getStopDate());
		contentValues.put("stop_time", acreageReport.getStopTime());
		// unix_time is stored as a number, which the ordering and the unix_time comparisons in
		// this class rely on.
		contentValues.put("unix_time", acreageReport.getUnixTime());
		contentValues.put("machine_id", acreageReport.getMachineId());
		contentValues.put("machine_name", acreageReport.getMachineName());
		contentValues.put("tele_device_no", acreageReport.getTeleDeviceNo());

		return contentValues;
	}

	/**
	 * Rows are read oldest first, so the LinkedHashMap keeps dates in the order of their earliest
	 * report. Each date's list is also oldest first.
	 */
	public LinkedHashMap<String, ArrayList<AcreageReport>> getOldReportsForExportAndDelete(MachineInfo tractor, long cutoffUnixTime) {   
		Logger.logInfoWithFile(TAG, "in getOldARDataToExportDeleteOfTractor");
		Cursor cursor = null;
		// Mirrors the map's keys; it is used only to test whether a stop date was already seen.
		ArrayList<String> uniqueDates  = new ArrayList<String>();
		LinkedHashMap<String, ArrayList<AcreageReport>> dateDataMap = new LinkedHashMap<String, ArrayList<AcreageReport>>();

		try {
			database = DatabaseManager.getInstance(appContext);
			cursor = database.query("acerage_report", projection,   
					"machine_id = ?  and unix_time < ? ",   
					new String[] {String.valueOf(tractor.getMachineId()), String.valueOf(cutoffUnixTime) }, 
					null, null,   
					"unix_time ASC " );//order by

			if (cursor.moveToFirst()) {   
				do {   
					AcreageReport acreageReportTractor = cursorToReport(cursor); 

					String stopDate = acreageReportTractor.getStopDate();
					ArrayList<AcreageReport> existingARList;
					if(uniqueDates.contains(stopDate)){
						existingARList  = dateDataMap.get(stopDate);
						existingARList.add(acreageReportTractor);
						dateDataMap.put(stopDate,  existingARList);
						Logger.logInfoWithFile(TAG, "in if "+stopDate+" present. acreageReportTractor - "+acreageReportTractor.getTractorId());
					}
					else {
						uniqueDates.add(stopDate);
						existingARList = new ArrayList<AcreageReport>();
						existingARList.add(acreageReportTractor);
						dateDataMap.put(stopDate,  existingARList);
						Logger.logInfoWithFile(TAG, "in else "+stopDate+" added. acreageReportTractor - "+acreageReportTractor.getTractorId());

						// existingFileName lives on the ReportExporter singleton and outlasts this
						// call. It is set when empty and replaced only by an earlier date, so
						// across calls it can only move back in time.
						String existingFileNameDate = ReportExporter.getInstance(appContext).existingFileName;
						if(existingFileNameDate==null){
							ReportExporter.getInstance(appContext).existingFileName = stopDate;
							Logger.logInfoWithFile(TAG, "oldest date set: "+stopDate);
						}
						else if(DateUtils.isFirstDateAfterSecond(existingFileNameDate, stopDate)){
							ReportExporter.getInstance(appContext).existingFileName = stopDate;
							Logger.logInfoWithFile(TAG, "oldest date set: "+stopDate);
						}
					}

				} while (cursor.moveToNext());  
			}   

		} catch (Exception e) {
			e.printStackTrace();
		} 
		finally{
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}

		// Empty when nothing is older than the cutoff or the query fails; if an exception occurs
		// mid-loop, it holds only the rows read so far.
		return dateDataMap;
	}

}
