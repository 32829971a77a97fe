package app.client.alerts.store;

import app.alert.model.DataRecord;
import app.alert.model.MachineInfo;

import java.util.ArrayList;

/**
 * Read access to the stored work reports.
 */
public abstract class WorkReportQuery {
        /**
         * Returns the machine's work rows for the date (ddMMyyyy), newest first, or null when there
         * are none.
         */
        public abstract ArrayList<DataRecord> getWorkReports(MachineInfo machineInfo, String date);
}
