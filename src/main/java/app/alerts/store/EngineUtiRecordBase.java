/*
 * Declares the accessors a job-timer clear record must provide: an alert id, the machine, the
 * message's date and time strings, and a unix time. setPlaceholder has no matching getter, so the
 * value it takes cannot be read back through this contract.
 */
package app.alerts.store;

/**
 * Contract for one job-timer clear row (table job_timer_clear): the alert it belongs to, when the
 * timer was cleared (note), the machine, and the date and time of the message.
 */
public abstract class EngineUtiRecordBase {

    public abstract long getEngineUtiId();

    public abstract String getTeleDeviceNo();

    public abstract String getDate();

    public abstract int getMachineId();

    public abstract String getTime();

    public abstract String getMachineName();

    public abstract String getNote();

    public abstract long getUnixTime();

    public abstract void setEngineUtiId(long id);

    public abstract void setTeleDeviceNo(String teleDeviceNo);

    public abstract void setPlaceholder(int placeholder);

    public abstract void setDate(String date);

    public abstract void setMachineId(int tractorId);

    public abstract void setTime(String time);

    public abstract void setMachineName(String tractorName);

    public abstract void setNote(String note);

    public abstract void setUnixTime(long unixTime);
}
