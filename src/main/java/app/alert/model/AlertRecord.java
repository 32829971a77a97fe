package app.alert.model;

/**
 * Plain field holder over AcreageReport; every getter and setter reads or writes the public field
 * of the same name directly, so a write through either path is seen by the other.
 */
public class AlertRecord extends AcreageReport {

    public String machineId;
    public String alertType;
    public String alertDate;
    public String alertTime;
    public String alertStatus;
    public String seenStatus;
    public String engineStatus;
    public String machineName;
    public String countryCode;
    public String teleDeviceNo;
    /**
     * Held as an int here, while AlertItem keeps its hour meter as a String; converting between
     * the two records needs an explicit parse or format.
     */
    public int hourMeterValue;
    public String alertMessage;
    /**
     * Kept as a long so epoch values past the int range are not truncated.
     */
    public long unixTime;

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getCountryCode() {

        // Returns the field as stored; null until setCountryCode is called, with no fallback.
        return countryCode;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getMachineName() {

        return machineName;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getMachineId() {

        // Null until setMachineId is called; nothing here validates or defaults it.
        return machineId;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getEngineStatus() {

        return engineStatus;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSeenStatus() {

        return seenStatus;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getHourMeterValue() {

        // Zero until set, so a zero reading cannot be told apart from a value never assigned.
        return hourMeterValue;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getTeleDeviceNo() {

        return teleDeviceNo;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAlertType() {

        return alertType;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAlertDate() {

        return alertDate;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAlertTime() {

        return alertTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAlertStatus() {

        return alertStatus;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAlertMessage() {

        return alertMessage;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public long getUnixTime() {

        // Zero until setUnixTime is called.
        return unixTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setCountryCode(String countryCode) {

        this.countryCode = countryCode;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setMachineName(String machineName) {

        this.machineName = machineName;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setEngineStatus(String engineStatus) {

        this.engineStatus = engineStatus;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setHourMeterValue(int hourMeterValue) {

        // Stores the value unchecked; negative readings are kept as given.
        this.hourMeterValue = hourMeterValue;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setTeleDeviceNo(String teleDeviceNo) {

        this.teleDeviceNo = teleDeviceNo;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertType(String alertType) {

        this.alertType = alertType;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertDate(String alertDate) {

        this.alertDate = alertDate;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertTime(String alertTime) {

        this.alertTime = alertTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertStatus(String alertStatus) {

        this.alertStatus = alertStatus;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertMessage(String alertMessage) {

        this.alertMessage = alertMessage;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setUnixTime(long unixTime) {

        // No unit conversion is done; the caller decides what the long means.
        this.unixTime = unixTime;
    }

    // ---------------------------------------------------------------------------------------------
    public void setMachineId(String machineId) {

        // Not marked as an override, unlike the other setters, so the superclass may not declare
        // it and calls through an AcreageReport reference may not reach it.
        this.machineId = machineId;
    }

    // ---------------------------------------------------------------------------------------------
    public void setSeenStatus(String seenStatus) {

        // Also lacks the override marker; the field stays null until this is called.
        this.seenStatus = seenStatus;
    }

}
