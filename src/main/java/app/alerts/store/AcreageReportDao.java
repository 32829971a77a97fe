package app.alerts.store;

import app.alert.model.AcreageReport;
import app.alert.model.MachineInfo;

import java.util.ArrayList;

/**
 * Storage contract for acreage reports, one implementation per backing store.
 */
public abstract class AcreageReportDao {
	/*
	 * Inserts a report
	 */
	public abstract long insertReport(AcreageReport report);
	
	/*
	 * Gets the reports of a tractor for a given stop date
	 */
	public abstract ArrayList<AcreageReport> getReportsForDate(MachineInfo tractor, String dateStr);  


}
