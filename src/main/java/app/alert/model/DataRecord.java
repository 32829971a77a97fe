/*
 * Holds one engine on/off event for a machine as a plain value object. WorkReportStore fills it
 * from a work_report row and writes it back through its content values. The fields are public and
 * also have setters, so either route changes the same value, and nothing validates them.
 */
package app.alert.model;

/**
 * One work report row (table work_report): the engine switched on or off at a date and time, with
 * the hour meter and fuel level of that moment.
 */
public class DataRecord {
    public String date;
    public String time;
    public int machineId;
    public String machineName;
    public String teleDeviceNo;
    /**
     * Hour meter and fuel level are kept as the text they were stored with, and the export rows
     * show them unchanged.
     */
    public String hourMeterValue;
    public String fuelLevel;
    /**
     * 1 when the engine was switched on, 0 when off.
     */
    public int engineStatus;
    /**
     * WorkReportStore sorts a machine's rows by this value and deletes rows older than a cutoff on
     * it, so a record must have it set to sort and expire correctly.
     */
    public long unixTime;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getMachineId() {
        return machineId;
    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getTeleDeviceNo() {
        return teleDeviceNo;
    }

    public void setTeleDeviceNo(String teleDeviceNo) {
        this.teleDeviceNo = teleDeviceNo;
    }

    public String getHourMeterValue() {
        return hourMeterValue;
    }

    public void setHourMeterValue(String hourMeterValue) {
        this.hourMeterValue = hourMeterValue;
    }

    public String getFuelLevel() {
        return fuelLevel;
    }

    public void setFuelLevel(String fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public int getEngineStatus() {
        return engineStatus;
    }

    public void setEngineStatus(int engineStatus) {
        this.engineStatus = engineStatus;
    }

    public long getUnixTime() {
        return unixTime;
    }

    public void setUnixTime(long unixTime) {
        this.unixTime = unixTime;
    }
}
