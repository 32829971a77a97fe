/*
 * Declares insert, update and lookup operations for AlertSource records, found either by id or by
 * a machine together with a store name.
 */
package app.alerts.store;

import app.alert.model.AlertSource;
import app.alert.model.MachineInfo;

public abstract class MachineRecordStore {

    public abstract long insertRecord(AlertSource record);

    public abstract int updateRecord(AlertSource record);

    public abstract AlertSource findRecordForMachine(MachineInfo machineInfo, String store);

    public abstract AlertSource findRecordById(String id);
}
