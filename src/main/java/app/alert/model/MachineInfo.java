package app.alert.model;

/**
 * Contract for machine and telemetry details; several setters have no matching getter, and a few
 * getters have no setter.
 */
public abstract class MachineInfo {

    public abstract int getSignal();

    public abstract String getNetworkName();

    public abstract int getBatteryLevel();

    public abstract String getCodePlusNumber();

    public abstract String getLocation();

    public abstract String getTeleDeviceNo();

    public abstract String getMobileNo();

    public abstract String getDeviceId();

    /**
     * Both millisecond values are longs; the names imply milliseconds but no epoch is fixed here.
     */
    public abstract long getTimestampMillis();

    public abstract long getLastSeenMillis();

    public abstract String getStatusCode();

    public abstract String getModelName();

    public abstract int getSpeed();

    public abstract boolean isActive();

    public abstract void setState(int state);

    public abstract void setHostName(String hostName);

    public abstract void setTimeOffset(long timeOffset);

    public abstract void setCodePlusNumber(String codePlusNumber);

    public abstract void setCountryCode(String countryCode);

    public abstract void setSerialNumber(String serialNumber);

    public abstract void setTag(String tag);

    public abstract void setOwnerName(String ownerName);

    public abstract void setSecondaryKey(String secondaryKey);

    public abstract void setIccid(String iccid);

    public abstract void setSourceKey(String sourceKey);

    public abstract int getState();

    public abstract void setBatteryLevel(int batteryLevel);

    public abstract String getHostName();

    public abstract void setRetryCount(int retryCount);

    public abstract int getPollInterval();

    public abstract void setSpeed(int speed);

    public abstract String getCountryCode();

    public abstract void setPollInterval(int pollInterval);

    public abstract void setFuelCode(int fuelCode);

    /**
     * Redeclared abstract, so every concrete subclass must supply its own equals.
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     * IMEI, ICCID, serial number and secondary key are write-only or read-only in places; check
     * both sides before relying on round trips.
     */
    public abstract void setImei(String imei);

    public abstract String getLabel();

    public abstract void setNetworkName(String networkName);

    public abstract void setMachineName(String machineName);

    public abstract void setEnabled(boolean enabled);

    public abstract void setLocation(String location);

    /**
     * Getter name differs from setSerialNumber, so the pair may not line up by name in tools that
     * expect it.
     */
    public abstract String getSerialNumberValue();

    public abstract void setTeleDeviceNo(String teleDeviceNo);

    public abstract String getOwnerName();

    public abstract void setMobileNo(String mobileNo);

    public abstract String getTag();

    public abstract void setDeviceId(String deviceId);

    public abstract void setTimestampMillis(long timestampMillis);

    public abstract String getDataKey();

    public abstract void setLastSeenMillis(long lastSeenMillis);

    public abstract void setStatusCode(String statusCode);

    public abstract String getExtraInfo();

    public abstract void setModelName(String modelName);

    public abstract String getSecondaryKey();

    public abstract void setSignal(int signal);

    public abstract String getIccid();

    public abstract String getSourceKey();

    public abstract int getFuelCode();

    public abstract int getRetryCount();

    public abstract long getTimeOffset();

    public abstract int getMachineId();

    public abstract void setMachineId(int machineId);

    public abstract String getMachineName();

    public abstract int getMachineType();

    /**
     * Unseen alerts of the machine, counted for the drawer; not stored.
     */
    public abstract int getAlertCount();

    public abstract void setAlertCount(int alertCount);

    public abstract String getImei();

    public abstract void setExtraInfo(String extraInfo);

    public abstract void setLabel(String label);

    public abstract void setDataKey(String dataKey);

    public abstract String getInsertDate();

    public abstract void setInsertDate(String insertDate);

    public abstract int getServiceDueHours();

    public abstract void setServiceDueHours(int serviceDueHours);

    public abstract int getHourMeterValue();

    public abstract void setHourMeterValue(int hourMeterValue);

    public abstract int getEngineStatus();

    public abstract void setEngineStatus(int engineStatus);
}
