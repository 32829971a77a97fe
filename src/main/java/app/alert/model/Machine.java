/*
 * Machine holds one machine's telemetry readings and settings in public fields and exposes them
 * through MachineInfo's accessor overrides. It also moves them between Android components as a
 * Parcelable. When Android rebuilds an object, it calls CREATOR, which hands the parcel to the
 * Parcel constructor, which in turn fills the fields through readFromParcel. writeToParcel does
 * the reverse. Both methods must walk the fields in one fixed order with matching types, because a
 * parcel carries raw values and no names. equals compares three identifying values and writes
 * debug log lines on each call.
 */
package app.alert.model;

import android.os.Parcel;
import android.os.Parcelable;
import app.util2.Logger;

/**
 * Parcelable model of one machine; writeToParcel and readFromParcel carry every field, in the
 * same order.
 */
public class Machine extends MachineInfo implements Parcelable {
    /**
     * This is the class's simple name, "Machine", used as the log tag for the debug lines that
     * equals writes.
     */
    public static final String TAG = Machine.class.getSimpleName();

    /**
     * Android finds a Parcelable's public static CREATOR field to rebuild instances from a parcel.
     * createFromParcel hands the parcel to the Machine(Parcel) constructor, and newArray returns
     * an array of the requested size whose slots are all null.
     */
    public static final Parcelable.Creator<Machine> CREATOR = new Parcelable.Creator<Machine>() {
        @Override
        public Machine createFromParcel(Parcel in) {
            return new Machine(in);
        }

        @Override
        public Machine[] newArray(int size) {
            return new Machine[size];
        }
    };

    /**
     * The state sits in public fields with no validation. String fields stay null until they are
     * set, and Parcel's writeString and readString carry a null across as null. Several readings,
     * such as speed, fuel level, engine hours, RPM and coolant temperature, are kept as Strings,
     * so no numeric parsing happens in this class.
     */
    public String serviceTimer;
    public String insertDate;
    public String statusCode;
    public String shareAlertsInformation;
    public long q5TimezoneChangeResponse;
    public int hourMeterValue;
    public int serviceDueHours;
    public int engineStatus;
    public int machineId;
    public String machineName;
    public String countryCode;
    public String teleDeviceNo;
    public String beaconInterval;
    public String time;
    public String dateQ3;
    public int fenceStatus;
    public int autoAlertFlag;
    public int qSettingChangeResponse;
    /**
     * isActive reads this field back, and the parcel carries it as the int 1 or 0 because booleans
     * are written with writeInt.
     */
    public boolean enabled;
    public String vehicleSpeed;
    public String cumulativeAcres;
    public long unixTimeQ3;
    public String timeQ3;
    public int exportEnabled;
    public int workReportEnabled;
    public int iSettingChangeResponse;
    public String fuelLevel;
    public String engineHours;
    public String engineRpmValue;
    public String autoUpdateInterval;
    public String codePlusNumber;
    public String date;
    public String jobTimer;
    public long unixTime;
    public String engineCoolantTemp;
    public String dealerNo;
    public int acreReportEnabled;
    /**
     * This is the last value in both parcel methods. A new field has to be added at the same
     * position in writeToParcel and readFromParcel, and appending it to the end of both is
     * simplest.
     */
    public int alertCount;

    @Override
    public int getExportEnabled() {
        return exportEnabled;
    }

    @Override
    public String getAutoUpdateInterval() {
        return autoUpdateInterval;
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
    public String getMachineName() {
        return machineName;
    }

    @Override
    public String getJobTimer() {
        return jobTimer;
    }

    @Override
    public String getTeleDeviceNo() {
        return teleDeviceNo;
    }

    @Override
    public String getCumulativeAcres() {
        return cumulativeAcres;
    }

    @Override
    public String getShareAlertsInformation() {
        return shareAlertsInformation;
    }

    @Override
    public long getUnixTimeQ3() {
        return unixTimeQ3;
    }

    @Override
    public long getQ5TimezoneChangeResponse() {
        return q5TimezoneChangeResponse;
    }

    @Override
    public int getQSettingChangeResponse() {
        return qSettingChangeResponse;
    }

    @Override
    public String getInsertDate() {
        return insertDate;
    }

    @Override
    public int getServiceDueHours() {
        return serviceDueHours;
    }

    /**
     * This returns the enabled field under another name; no other state is involved.
     */
    @Override
    public boolean isActive() {
        return enabled;
    }

    @Override
    public void setEngineStatus(int engineStatus) {
        this.engineStatus = engineStatus;
    }

    @Override
    public void setDateQ3(String dateQ3) {
        this.dateQ3 = dateQ3;
    }

    @Override
    public void setFenceStatus(int fenceStatus) {
        this.fenceStatus = fenceStatus;
    }

    @Override
    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public void setServiceTimer(String serviceTimer) {
        this.serviceTimer = serviceTimer;
    }

    @Override
    public void setVehicleSpeed(String vehicleSpeed) {
        this.vehicleSpeed = vehicleSpeed;
    }

    @Override
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public void setEngineRpmValue(String engineRpmValue) {
        this.engineRpmValue = engineRpmValue;
    }

    @Override
    public void setCodePlusNumber(String codePlusNumber) {
        this.codePlusNumber = codePlusNumber;
    }

    @Override
    public void setEngineHours(String engineHours) {
        this.engineHours = engineHours;
    }

    @Override
    public int getEngineStatus() {
        return engineStatus;
    }

    @Override
    public void setHourMeterValue(int hourMeterValue) {
        this.hourMeterValue = hourMeterValue;
    }

    @Override
    public String getDateQ3() {
        return dateQ3;
    }

    @Override
    public void setAutoAlertFlag(int autoAlertFlag) {
        this.autoAlertFlag = autoAlertFlag;
    }

    @Override
    public int getFenceStatus() {
        return fenceStatus;
    }

    @Override
    public void setISettingChangeResponse(int iSettingChangeResponse) {
        this.iSettingChangeResponse = iSettingChangeResponse;
    }

    @Override
    public String getTime() {
        return time;
    }

    @Override
    public void setWorkReportEnabled(int workReportEnabled) {
        this.workReportEnabled = workReportEnabled;
    }

    @Override
    public void setExportEnabled(int exportEnabled) {
        this.exportEnabled = exportEnabled;
    }

    /**
     * Machines match on id, country code plus number and name; on any mismatch
     * the result falls back to identity.
     */
    @Override
    public boolean equals(Object o) {
        // result starts as true, so only a pass through all three checks returns true. Each
        // mismatch branch overwrites it with sameInstance, which is true only when o is this very
        // object.
        boolean result = true;
        boolean sameInstance = o == this;
        // instanceof is false for null, so equals(null) takes the final else branch and returns
        // sameInstance, which is false.
        if (o instanceof Machine) {
            Machine that = (Machine) o;
            if (machineId == that.machineId) {
                // The two values are joined into one string on each side before the comparison, so
                // a null part becomes the text "null". For example, two machines whose countryCode
                // and teleDeviceNo are both null each produce "nullnull" and match.
                if ((countryCode + teleDeviceNo).equals(that.countryCode + that.teleDeviceNo)) {
                    // Two null names count as the same name.
                    if (machineName == null ? that.machineName != null : !machineName.equals(that.machineName)) {
                        Logger.logDebug(TAG,
                                "### in equals. machine_name diff. machine_name: " + machineName + "& that.machine_name: "
                                + that.machineName);
                        result = sameInstance;
                    }
                } else {
                    Logger.logDebug(TAG,
                            "### in equals. tele_device_no diff. country_code + tele_device_no: " + countryCode + teleDeviceNo
                            + "& that.country_code + that.tele_device_no: " + that.countryCode + that.teleDeviceNo);
                    result = sameInstance;
                }
            } else {
                Logger.logDebug(TAG, "### in equals. machine_id diff. machine_id: " + machineId + "& that.machine_id: " + that.machineId);
                result = sameInstance;
            }
        } else {
            result = sameInstance;
        }
        // This runs on every call, including each element comparison made by collection methods
        // such as List.contains or indexOf.
        Logger.logDebug(TAG, "### in equals. returning: " + result);
        return result;
    }

    @Override
    public void setAutoUpdateInterval(String autoUpdateInterval) {
        this.autoUpdateInterval = autoUpdateInterval;
    }

    @Override
    public String getBeaconInterval() {
        return beaconInterval;
    }

    @Override
    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setJobTimer(String jobTimer) {
        this.jobTimer = jobTimer;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public void setTeleDeviceNo(String teleDeviceNo) {
        this.teleDeviceNo = teleDeviceNo;
    }

    @Override
    public String getServiceTimer() {
        return serviceTimer;
    }

    @Override
    public void setCumulativeAcres(String cumulativeAcres) {
        this.cumulativeAcres = cumulativeAcres;
    }

    @Override
    public String getVehicleSpeed() {
        return vehicleSpeed;
    }

    @Override
    public void setShareAlertsInformation(String shareAlertsInformation) {
        this.shareAlertsInformation = shareAlertsInformation;
    }

    @Override
    public void setUnixTimeQ3(long unixTimeQ3) {
        this.unixTimeQ3 = unixTimeQ3;
    }

    @Override
    public String getStatusCode() {
        return statusCode;
    }

    @Override
    public void setQ5TimezoneChangeResponse(long q5TimezoneChangeResponse) {
        this.q5TimezoneChangeResponse = q5TimezoneChangeResponse;
    }

    @Override
    public void setQSettingChangeResponse(int qSettingChangeResponse) {
        this.qSettingChangeResponse = qSettingChangeResponse;
    }

    @Override
    public String getFuelLevel() {
        return fuelLevel;
    }

    @Override
    public void setInsertDate(String insertDate) {
        this.insertDate = insertDate;
    }

    @Override
    public String getEngineRpmValue() {
        return engineRpmValue;
    }

    @Override
    public void setServiceDueHours(int serviceDueHours) {
        this.serviceDueHours = serviceDueHours;
    }

    /** Reads the fields in the same order as {@link #writeToParcel} writes them. */
    public final void readFromParcel(Parcel in) {
        // Reads must match the writes exactly in position and type. Because the parcel holds only
        // raw values, one read with the wrong method or out of place shifts every later field. The
        // method is final, so a subclass cannot override it and have the constructor's call run
        // subclass code before that subclass's fields are initialised.
        machineId = in.readInt();
        machineName = in.readString();
        teleDeviceNo = in.readString();
        time = in.readString();
        dateQ3 = in.readString();
        fenceStatus = in.readInt();
        autoAlertFlag = in.readInt();
        qSettingChangeResponse = in.readInt();
        vehicleSpeed = in.readString();
        cumulativeAcres = in.readString();
        unixTimeQ3 = in.readLong();
        timeQ3 = in.readString();
        exportEnabled = in.readInt();
        iSettingChangeResponse = in.readInt();
        fuelLevel = in.readString();
        engineHours = in.readString();
        engineRpmValue = in.readString();
        autoUpdateInterval = in.readString();
        codePlusNumber = in.readString();
        date = in.readString();
        jobTimer = in.readString();
        serviceTimer = in.readString();
        statusCode = in.readString();
        shareAlertsInformation = in.readString();
        q5TimezoneChangeResponse = in.readLong();
        workReportEnabled = in.readInt();
        countryCode = in.readString();
        beaconInterval = in.readString();
        insertDate = in.readString();
        hourMeterValue = in.readInt();
        serviceDueHours = in.readInt();
        engineStatus = in.readInt();
        // writeToParcel stores enabled as 1 or 0, so comparing with 1 restores it; any other int
        // would read as false.
        enabled = in.readInt() == 1;
        unixTime = in.readLong();
        engineCoolantTemp = in.readString();
        dealerNo = in.readString();
        acreReportEnabled = in.readInt();
        alertCount = in.readInt();
    }

    public void setBeaconInterval(String beaconInterval) {
        this.beaconInterval = beaconInterval;
    }

    @Override
    public String getCodePlusNumber() {
        return codePlusNumber;
    }

    public void setFuelLevel(String fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    @Override
    public String getEngineHours() {
        return engineHours;
    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    @Override
    public int getHourMeterValue() {
        return hourMeterValue;
    }

    public void setTimeQ3(String timeQ3) {
        this.timeQ3 = timeQ3;
    }

    /**
     * Rows of the tractor table are tractors: type 1, as AppUtils.getMachineTypeInt(Tractor).
     */
    @Override
    public int getMachineType() {
        // This is a constant with no backing field. It is never written to the parcel, and every
        // Machine reports 1 whatever its other fields hold.
        return 1;
    }

    @Override
    public int getAlertCount() {
        return alertCount;
    }

    @Override
    public void setAlertCount(int alertCount) {
        this.alertCount = alertCount;
    }

    @Override
    public String getTimeQ3() {
        return timeQ3;
    }

    @Override
    public long getUnixTime() {
        return unixTime;
    }

    @Override
    public void setUnixTime(long unixTime) {
        this.unixTime = unixTime;
    }

    @Override
    public String getEngineCoolantTemp() {
        return engineCoolantTemp;
    }

    @Override
    public void setEngineCoolantTemp(String engineCoolantTemp) {
        this.engineCoolantTemp = engineCoolantTemp;
    }

    @Override
    public String getDealerNo() {
        return dealerNo;
    }

    @Override
    public void setDealerNo(String dealerNo) {
        this.dealerNo = dealerNo;
    }

    @Override
    public int getAcreReportEnabled() {
        return acreReportEnabled;
    }

    @Override
    public void setAcreReportEnabled(int acreReportEnabled) {
        this.acreReportEnabled = acreReportEnabled;
    }

    /**
     * The flags argument is not read, and every field is written on each call. Each writeInt,
     * writeString or writeLong here pairs with a read of the same type at the same position in
     * readFromParcel. For example, machineId goes first as an int and alertCount last as an int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(machineId);
        dest.writeString(machineName);
        dest.writeString(teleDeviceNo);
        dest.writeString(time);
        dest.writeString(dateQ3);
        dest.writeInt(fenceStatus);
        dest.writeInt(autoAlertFlag);
        dest.writeInt(qSettingChangeResponse);
        dest.writeString(vehicleSpeed);
        dest.writeString(cumulativeAcres);
        dest.writeLong(unixTimeQ3);
        dest.writeString(timeQ3);
        dest.writeInt(exportEnabled);
        dest.writeInt(iSettingChangeResponse);
        dest.writeString(fuelLevel);
        dest.writeString(engineHours);
        dest.writeString(engineRpmValue);
        dest.writeString(autoUpdateInterval);
        dest.writeString(codePlusNumber);
        dest.writeString(date);
        dest.writeString(jobTimer);
        dest.writeString(serviceTimer);
        dest.writeString(statusCode);
        dest.writeString(shareAlertsInformation);
        dest.writeLong(q5TimezoneChangeResponse);
        dest.writeInt(workReportEnabled);
        dest.writeString(countryCode);
        dest.writeString(beaconInterval);
        dest.writeString(insertDate);
        dest.writeInt(hourMeterValue);
        dest.writeInt(serviceDueHours);
        dest.writeInt(engineStatus);
        // The boolean travels as an int, 1 for true and 0 for false, which matches the == 1 test
        // in readFromParcel.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeLong(unixTime);
        dest.writeString(engineCoolantTemp);
        dest.writeString(dealerNo);
        dest.writeInt(acreReportEnabled);
        dest.writeInt(alertCount);
    }

    @Override
    public int getAutoAlertFlag() {
        return autoAlertFlag;
    }

    @Override
    public int getISettingChangeResponse() {
        return iSettingChangeResponse;
    }

    @Override
    public int getWorkReportEnabled() {
        return workReportEnabled;
    }

    /**
     * CREATOR uses this constructor. Fields start at their Java defaults and are then overwritten
     * in order by readFromParcel.
     */
    public Machine(Parcel in) {
        readFromParcel(in);
    }

    /**
     * This leaves every field at its Java default: Strings null, numbers zero and enabled false.
     * Callers fill it through setters or the public fields.
     */
    public Machine() {}

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no special objects such as file descriptors;
        // writeToParcel writes only ints, longs and Strings.
        return 0;
    }
}
