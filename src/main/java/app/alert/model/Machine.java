package app.alert.model;

import android.os.Parcel;
import android.os.Parcelable;
import app.util2.Logger;

/**
 * Parcelable model of one machine; the parcel carries only the fields named in writeToParcel, so
 * hourMeterValue, serviceDueHours, engineStatus, countryCode, codePlusNumber, enabled and
 * insertDate come back at their defaults after a round trip.
 */
public class Machine extends MachineInfo implements Parcelable {
    public static final String TAG = Machine.class.getSimpleName();

    /**
     * Used by the framework to rebuild instances from a parcel; each call reads a fresh Machine
     * through the Parcel constructor.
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

    public String location;
    public String insertDate;
    public String statusCode;
    public String extraInfo;
    public long timeOffset;
    public int hourMeterValue;
    public int serviceDueHours;
    public int engineStatus;
    public int machineId;
    public String machineName;
    public String countryCode;
    public String teleDeviceNo;
    public String codePlusNumber;
    public String mobileNo;
    public String ownerName;
    public int retryCount;
    public int pollInterval;
    public int fuelCode;
    public boolean enabled;
    public String modelName;
    public String serialNumber;
    public long lastSeenMillis;
    public String deviceId;
    public int batteryLevel;
    public int signal;
    public int speedLimit;
    public String imei;
    public String iccid;
    public String sourceKey;
    public String hostName;
    public String label;
    public String tag;
    public String networkName;
    public long timestampMillis;
    public String secondaryKey;
    public String dataKey;
    public int state;
    public int alertCount;

    @Override
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public String getTag() {
        return tag;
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
    public String getNetworkName() {
        return networkName;
    }

    @Override
    public String getTeleDeviceNo() {
        return teleDeviceNo;
    }

    @Override
    public String getSerialNumberValue() {
        return serialNumber;
    }

    @Override
    public String getExtraInfo() {
        return extraInfo;
    }

    @Override
    public long getLastSeenMillis() {
        return lastSeenMillis;
    }

    @Override
    public long getTimeOffset() {
        return timeOffset;
    }

    @Override
    public int getFuelCode() {
        return fuelCode;
    }

    @Override
    public String getInsertDate() {
        return insertDate;
    }

    @Override
    public int getServiceDueHours() {
        return serviceDueHours;
    }

    @Override
    public boolean isActive() {
        return enabled;
    }

    @Override
    public void setEngineStatus(int engineStatus) {
        this.engineStatus = engineStatus;
    }

    @Override
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    @Override
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    @Override
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    @Override
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void setIccid(String iccid) {
        this.iccid = iccid;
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
    public String getOwnerName() {
        return ownerName;
    }

    @Override
    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void setSpeed(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    @Override
    public String getMobileNo() {
        return mobileNo;
    }

    @Override
    public void setSignal(int signal) {
        this.signal = signal;
    }

    @Override
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * Machines match on id, country code plus number and name; on any mismatch
     * the result falls back to identity.
     */
    @Override
    public boolean equals(Object o) {
        // A match on id, country code plus number and name keeps result true; every mismatch
        // branch replaces it with the identity check.
        boolean result = true;
        boolean sameInstance = o == this;
        // instanceof is false for null, so equals(null) returns false without touching any field.
        if (o instanceof Machine) {
            Machine that = (Machine) o;
            if (machineId == that.machineId) {
                // Country code and number are compared joined together, so "9" + "1234" matches
                // "91" + "234"; a null part joins in as the text "null".
                if ((countryCode + teleDeviceNo).equals(that.countryCode + that.teleDeviceNo)) {
                    // Two null names count as the same name.
                    if (machineName == null ? that.machineName != null : !machineName.equals(that.machineName)) {
                        // Logs every comparison at verbose level, so equals is not cheap in tight
                        // loops such as list lookups.
                        Logger.logDebug(TAG,
                                "### in equals. machine_name diff. machine_name: " + machineName + "& that.machine_name: "
                                + that.machineName);
                        // With the same id and number but a different name, only the very same
                        // instance counts as equal.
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
        // hashCode is not overridden here, so hash-based collections keep using the inherited hash
        // and may not agree with this equals.
        Logger.logDebug(TAG, "### in equals. returning: " + result);
        return result;
    }

    @Override
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public String getCodePlusNumber() {
        return codePlusNumber;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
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
    public void setNetworkName(String networkName) {
        this.networkName = networkName;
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
    public String getLocation() {
        return location;
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    @Override
    public void setLastSeenMillis(long lastSeenMillis) {
        this.lastSeenMillis = lastSeenMillis;
    }

    @Override
    public String getStatusCode() {
        return statusCode;
    }

    @Override
    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    @Override
    public void setFuelCode(int fuelCode) {
        this.fuelCode = fuelCode;
    }

    @Override
    public String getImei() {
        return imei;
    }

    @Override
    public void setInsertDate(String insertDate) {
        this.insertDate = insertDate;
    }

    @Override
    public String getSourceKey() {
        return sourceKey;
    }

    @Override
    public void setServiceDueHours(int serviceDueHours) {
        this.serviceDueHours = serviceDueHours;
    }

    /** Reads the fields in the same order as {@link #writeToParcel} writes them. */
    public final void readFromParcel(Parcel in) {
        machineId = in.readInt();
        machineName = in.readString();
        teleDeviceNo = in.readString();
        mobileNo = in.readString();
        ownerName = in.readString();
        retryCount = in.readInt();
        pollInterval = in.readInt();
        fuelCode = in.readInt();
        modelName = in.readString();
        serialNumber = in.readString();
        lastSeenMillis = in.readLong();
        deviceId = in.readString();
        batteryLevel = in.readInt();
        speedLimit = in.readInt();
        imei = in.readString();
        iccid = in.readString();
        sourceKey = in.readString();
        hostName = in.readString();
        label = in.readString();
        tag = in.readString();
        networkName = in.readString();
        location = in.readString();
        statusCode = in.readString();
        extraInfo = in.readString();
        timeOffset = in.readLong();
        signal = in.readInt();
    }

    public void setCodePlusNumber(String codePlusNumber) {
        this.codePlusNumber = codePlusNumber;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    @Override
    public String getIccid() {
        return iccid;
    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    @Override
    public int getHourMeterValue() {
        return hourMeterValue;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Rows of the tractor table are tractors: type 1, as AppUtils.getMachineTypeInt(Tractor).
     */
    @Override
    public int getMachineType() {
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
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public long getTimestampMillis() {
        return timestampMillis;
    }

    @Override
    public void setTimestampMillis(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    @Override
    public String getSecondaryKey() {
        return secondaryKey;
    }

    @Override
    public void setSecondaryKey(String secondaryKey) {
        this.secondaryKey = secondaryKey;
    }

    @Override
    public String getDataKey() {
        return dataKey;
    }

    @Override
    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(machineId);
        dest.writeString(machineName);
        dest.writeString(teleDeviceNo);
        dest.writeString(mobileNo);
        dest.writeString(ownerName);
        dest.writeInt(retryCount);
        dest.writeInt(pollInterval);
        dest.writeInt(fuelCode);
        dest.writeString(modelName);
        dest.writeString(serialNumber);
        dest.writeLong(lastSeenMillis);
        dest.writeString(deviceId);
        dest.writeInt(batteryLevel);
        dest.writeInt(speedLimit);
        dest.writeString(imei);
        dest.writeString(iccid);
        dest.writeString(sourceKey);
        dest.writeString(hostName);
        dest.writeString(label);
        dest.writeString(tag);
        dest.writeString(networkName);
        dest.writeString(location);
        dest.writeString(statusCode);
        dest.writeString(extraInfo);
        dest.writeLong(timeOffset);
        // flags is not used; nested values are always written the same way.
        dest.writeInt(signal);
    }

    @Override
    public int getPollInterval() {
        return pollInterval;
    }

    @Override
    public int getSpeed() {
        return speedLimit;
    }

    @Override
    public int getSignal() {
        return signal;
    }

    /**
     * Fills the fields from the parcel through readFromParcel, which is final, so a subclass
     * cannot change the read order.
     */
    public Machine(Parcel in) {
        readFromParcel(in);
    }

    /**
     * All fields start at Java defaults: null strings, 0 numbers, enabled false.
     */
    public Machine() {}

    @Override
    public int describeContents() {
        // No file descriptors are written, so contents flags are 0.
        return 0;
    }
}
