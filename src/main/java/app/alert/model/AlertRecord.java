/*
 * Stores one record for a machine: start and stop date and time, job time, engine hours, and trip
 * and cumulative acres, plus the machine's id, name, device number and a long unix time. Each
 * accessor overrides a method of AcreageReport and reads or writes the public field of the same
 * name directly, with no conversion, so values keep whatever String form the setter received.
 * Because the fields are public, they can also be written without any setter.
 */
package app.alert.model;

/**
 * Despite its place in the alert model, its members are the AcreageReport accessors; it has no
 * alert type or condition fields.
 */
public class AlertRecord extends AcreageReport {

    /**
     * tractorId is a String kept alongside the int machineId; nothing here links or checks the
     * two.
     */
    public String tractorId;
    /**
     * Start and stop each split date and time into separate Strings; no getter combines them or
     * compares start with stop.
     */
    public String startDate;
    public String startTime;
    public String stopDate;
    public String stopTime;
    /**
     * jobTime and engineHours are text, so any arithmetic on them needs parsing by the caller.
     */
    public String jobTime;
    public String engineHours;
    /**
     * acreTrip and acreCumulative are kept apart; setting the trip value does not add to the
     * cumulative one.
     */
    public String acreTrip;
    public String acreCumulative;
    public String machineName;
    /**
     * Defaults to 0 until set.
     */
    public int machineId;
    public String teleDeviceNo;
    /**
     * Defaults to 0L until set; the unit is not fixed here.
     */
    public long unixTime;

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAcreCumulative() {

        // Returns the field as stored; null until setAcreCumulative is called, with no fallback.
        return acreCumulative;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAcreTrip() {

        return acreTrip;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getTractorId() {

        // Null until setTractorId is called; nothing here validates or defaults it.
        return tractorId;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getEngineHours() {

        // Returned exactly as stored, with no parsing into hours.
        return engineHours;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getJobTime() {

        return jobTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getMachineId() {

        // Returns 0 when no id was ever set.
        return machineId;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getMachineName() {

        return machineName;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getStartDate() {

        return startDate;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getStartTime() {

        return startTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getStopDate() {

        return stopDate;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getStopTime() {

        return stopTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getTeleDeviceNo() {

        return teleDeviceNo;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public long getUnixTime() {

        // Returns the long as stored; it is not derived from startDate or stopDate.
        return unixTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAcreCumulative(String acreCumulative) {

        // Overwrites any earlier value; the trip value is not consulted.
        this.acreCumulative = acreCumulative;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAcreTrip(String acreTrip) {

        this.acreTrip = acreTrip;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setEngineHours(String engineHours) {

        this.engineHours = engineHours;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setMachineId(int machineId) {

        // Accepts any int, including 0 and negative values.
        this.machineId = machineId;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setMachineName(String machineName) {

        this.machineName = machineName;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setStartDate(String startDate) {

        this.startDate = startDate;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setStartTime(String startTime) {

        this.startTime = startTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setStopDate(String stopDate) {

        this.stopDate = stopDate;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setStopTime(String stopTime) {

        this.stopTime = stopTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setTeleDeviceNo(String teleDeviceNo) {

        this.teleDeviceNo = teleDeviceNo;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setUnixTime(long unixTime) {

        // Plain assignment; it does not update the date or time Strings.
        this.unixTime = unixTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setTractorId(String tractorId) {

        // Any String, null included, replaces the previous id.
        this.tractorId = tractorId;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setJobTime(String jobTime) {

        // The field stays null until this is called.
        this.jobTime = jobTime;
    }

}
