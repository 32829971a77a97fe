package app.alert.model;

// -------------------------------------------------------------------------------------------------
public class DefaultMachineLocation extends MachineLocation {

    // ---------------------------------------------------------------------------------------------
    // core location fields
    public String machineTitle;

    /**
     * Latitude and longitude default to 0.0, which is also a real coordinate, so an unset location
     * cannot be told from one at 0,0.
     */
    public double latitude;

    public double longitude;

    /**
     * Zero until setFixTime is called.
     */
    public long fixTime;

    // site / teleDeviceNo fields
    public String machineName;

    public String teleDeviceNo;

    public String vehicleSpeed;

    // status fields
    public int altitudeCode;

    /**
     * Zero until set; stored without a range check.
     */
    public int satelliteCount;

    public String time;

    /**
     * Null until setMachineTitle is called.
     */
    @Override
    public String getMachineTitle() {

        return machineTitle;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getAltitudeCode() {

        return altitudeCode;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public double getLatitude() {

        // Returns the stored value with no range check.
        return latitude;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public double getLongitude() {

        return longitude;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getSatelliteCount() {

        return satelliteCount;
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

        return fixTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getTime() {

        return time;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setMachineTitle(String machineTitle) {

        this.machineTitle = machineTitle;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAltitudeCode(int altitudeCode) {

        this.altitudeCode = altitudeCode;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setLatitude(double latitude) {

        // Accepts any double, including NaN and values outside ±90.
        this.latitude = latitude;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setLongitude(double longitude) {

        // Accepts any double, including values outside ±180.
        this.longitude = longitude;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setSatelliteCount(int satelliteCount) {

        // Negative counts are stored as given.
        this.satelliteCount = satelliteCount;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setMachineName(String machineName) {

        this.machineName = machineName;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setTeleDeviceNo(String teleDeviceNo) {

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

        // Stored as given; no ordering against earlier fixes is enforced.
        this.fixTime = fixTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setTime(String time) {

        this.time = time;
    }
}
