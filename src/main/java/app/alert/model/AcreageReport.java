/*
 * Declares the accessors an acreage-trip record must provide. Every time, hour and acre value is
 * carried as text, and only the machine id and unix time are numbers. Nothing here parses or
 * checks the values, so a caller converting acres or engine hours must handle text that is not a
 * number.
 */
package app.alert.model;

/**
 * Contract for one acreage trip of a machine (table acerage_report): when it started and stopped,
 * engine hours, the trip's acres and the cumulative acres.
 */
public abstract class AcreageReport {

    public abstract String getTractorId();

    public abstract void setTractorId(String tractorId);

    public abstract String getStartDate();

    public abstract void setStartDate(String startDate);

    public abstract String getStartTime();

    public abstract void setStartTime(String startTime);

    public abstract String getStopDate();

    public abstract void setStopDate(String stopDate);

    public abstract String getStopTime();

    public abstract void setStopTime(String stopTime);

    public abstract String getJobTime();

    public abstract void setJobTime(String jobTime);

    public abstract String getEngineHours();

    public abstract void setEngineHours(String engineHours);

    public abstract String getAcreTrip();

    public abstract void setAcreTrip(String acreTrip);

    public abstract String getAcreCumulative();

    public abstract void setAcreCumulative(String acreCumulative);

    public abstract int getMachineId();

    public abstract void setMachineId(int machineId);

    public abstract String getMachineName();

    public abstract void setMachineName(String machineName);

    public abstract String getTeleDeviceNo();

    public abstract void setTeleDeviceNo(String teleDeviceNo);

    /**
     * Kept as a long beside the separate date and time strings. Nothing here derives one from the
     * other, so the two can disagree if they are set independently.
     */
    public abstract long getUnixTime();

    public abstract void setUnixTime(long unixTime);
}
