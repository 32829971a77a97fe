/*
 * Stores one position report of a machine in public fields behind the MachineLocation accessors:
 * date and time as Strings, latitude and longitude as doubles, a long fixTime, a String vehicle
 * speed, an int isQ3, and the machine id, name and device number. Each accessor is a direct read
 * or write of its field with no conversion or range check, so coordinates outside -90..90 or
 * -180..180 are stored as given.
 */
package app.alert.model;

// -------------------------------------------------------------------------------------------------
public class DefaultMachineLocation extends MachineLocation {

    // ---------------------------------------------------------------------------------------------
    // core location fields
    public String date;

    /**
     * latitude and longitude default to 0.0, so an unset position reads the same as a real point
     * at 0,0.
     */
    public double latitude;

    public double longitude;

    /**
     * fixTime is a long kept separately from the date and time Strings; nothing keeps them
     * consistent.
     */
    public long fixTime;

    // site / teleDeviceNo fields
    public String machineName;

    public String teleDeviceNo;

    /**
     * Speed is text, so it must be parsed before speeds can be compared as numbers.
     */
    public String vehicleSpeed;

    // status fields
    public int isQ3;

    /**
     * Defaults to 0 until set.
     */
    public int machineId;

    public String time;

    /**
     * Null until setDate is called.
     */
    @Override
    public String getDate() {

        return date;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getIsQ3() {

        // Returns the int as stored; nothing here limits it to 0 or 1.
        return isQ3;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public double getLatitude() {

        // No validation; any double, including NaN, comes back as it was set.
        return latitude;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public double getLongitude() {

        return longitude;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getMachineId() {

        return machineId;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getMachineName() {

        return machineName;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getTeleDeviceNo() {

        return teleDeviceNo;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getVehicleSpeed() {

        return vehicleSpeed;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public long getFixTime() {

        // Returns 0L if setFixTime was never called.
        return fixTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getTime() {

        return time;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setDate(String date) {

        this.date = date;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setIsQ3(int isQ3) {

        this.isQ3 = isQ3;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setLatitude(double latitude) {

        // Assigns directly; the value is not checked against the -90..90 range.
        this.latitude = latitude;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setLongitude(double longitude) {

        this.longitude = longitude;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setMachineId(int machineId) {

        this.machineId = machineId;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setMachineName(String machineName) {

        this.machineName = machineName;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setTeleDeviceNo(String teleDeviceNo) {

        // Stored as a String, so leading zeros or letters in the device number are preserved.
        this.teleDeviceNo = teleDeviceNo;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setVehicleSpeed(String vehicleSpeed) {

        this.vehicleSpeed = vehicleSpeed;
    }

    // ---------------------------------------------------------------------------------------------
    public void setReserved(int reserved) {

        // does nothing
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setFixTime(long fixTime) {

        // Does not change date or time; keeping them in step is left to the caller.
        this.fixTime = fixTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setTime(String time) {

        // time is independent of date; setting one leaves the other as it was.
        this.time = time;
    }
}
