package app.alerts.store;

import app.alert.model.AlertBase;
import app.alert.model.MachineInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Read contract for tractor reports, queried per machine and often per date.
 */
public abstract class TractorReportDao {


	/*
	 * Returns a list of reports for a given tractor and date
	 */
	public abstract ArrayList<AlertBase> getTractorReportsForDate(MachineInfo tractor, String dateStr);  

	/*
	 * Returns reports of a given tractor keyed by date
	 */
	public abstract HashMap<String, AlertBase> getLatestReportByDate(MachineInfo tractor);

	/*
	 * Returns all reports  for a given tractor 
	 */
	public abstract ArrayList<AlertBase> getAllReports(MachineInfo tractor);

	/*
	 * Returns all reports  for a given tractor grouped by date
	 */
	public abstract HashMap<String, ArrayList<AlertBase>> getReportsGroupedByDate(MachineInfo machineInfo);

	/*
	 *  Returns the total number of reports for a date
	 */
	public abstract int countReportsForDate(MachineInfo tractor, String dateStr);

	/*
	 *  deduplicated reports
	 */
	public abstract ArrayList<AlertBase> deduplicate(ArrayList<AlertBase> reports);
}
