/*
 * Holds one record's id, date, time, Unix time, machine id and name, device number and note in
 * public fields, and implements the base class's getters and setters by reading or writing the
 * matching field directly. Because the fields are public, callers can also change them without
 * going through the setters.
 */
package app.alerts.store;

public class EngineUtiRecord extends EngineUtiRecordBase {
    /**
     * Unix timestamp kept as a long; the date and time strings below are stored separately and are
     * not derived from it here.
     */
    public long unixTime;
    public String date;
    public String time;
    public int machineId;
    public String machineName;
    public String teleDeviceNo;
    public String note;
    public long engineUtiId;

    @Override
    public long getEngineUtiId() {
        return engineUtiId;
    }

    @Override
    public String getTeleDeviceNo() {
        return teleDeviceNo;
    }

    @Override
    public String getDate() {
        return date;
    }

    @Override
    public int getMachineId() {
        return machineId;
    }

    @Override
    public String getTime() {
        return time;
    }

    @Override
    public String getMachineName() {
        return machineName;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public long getUnixTime() {
        return unixTime;
    }


    @Override
    public void setEngineUtiId(long id) {
        this.engineUtiId = id;
    }

    @Override
    public void setTeleDeviceNo(String teleDeviceNo) {
        this.teleDeviceNo = teleDeviceNo;
    }

    @Override
    public void setPlaceholder(int placeholder) {

    }

    @Override
    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public void setMachineId(int tractorId) {
        this.machineId = tractorId;
    }

    @Override
    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public void setMachineName(String tractorName) {
        this.machineName = tractorName;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public void setUnixTime(long unixTime) {
        this.unixTime = unixTime;
    }
}
