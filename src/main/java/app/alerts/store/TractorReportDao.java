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

	/*
	 * The machine's alerts of one type, newest first; null when there are none.
	 */
	public abstract ArrayList<AlertBase> getAlertList(MachineInfo machineInfo, String alertType);

	/*
	 * Marks the machine's unseen alerts of one type as seen; returns how many were marked.
	 */
	public abstract int markAlertsAsSeen(MachineInfo machineInfo, String alertType);

	/*
	 * Deletes the given alerts; returns how many were deleted.
	 */
	public abstract int clearAlerts(ArrayList<AlertBase> alerts);
}
