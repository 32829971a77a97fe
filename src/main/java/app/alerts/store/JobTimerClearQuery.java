package app.alerts.store;

import app.alert.model.MachineInfo;

import java.util.ArrayList;

/**
 * Contract for reading job-timer clear rows per machine, independent of storage.
 */
public abstract class JobTimerClearQuery {
    /** Fetch every job-timer clear row recorded for the given machine. */
    public abstract ArrayList<EngineUtiRecordBase> getJobTimerClears(MachineInfo machine);
}
