/*
 * Declares, without implementing, a store contract that inserts a MachineLocation and looks
 * locations up per machine by latest entry, by date, or by date and an int type.
 */
package app.alerts.store;

import java.util.ArrayList;

import app.alert.model.MachineInfo;
import app.alert.model.MachineLocation;

public abstract class EngineUtiReportStore {
    public abstract long insert(MachineLocation location);

    public abstract MachineLocation findLatest(MachineInfo machineInfo);

    /**
     * Only this lookup returns a list; every other query returns a single location.
     */
    public abstract ArrayList<MachineLocation> findByDate(MachineInfo machineInfo, String date);

    public abstract MachineLocation findByMachineAndDate(MachineInfo machineInfo, String date);

    public abstract MachineLocation findByMachineDateAndType(MachineInfo machineInfo, String date, int type);

    public abstract MachineLocation findLatestForMachine(MachineInfo machineInfo);

}
