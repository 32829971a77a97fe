/*
 * Declares the abstract contract for one machine's details: identity, dealer and country data,
 * settings such as timers, intervals and enabled flags, readings such as engine hours, coolant
 * temperature, RPM, fuel and speed, Q3 date and time values beside the ordinary ones, and
 * responses to setting changes. Only accessors and an abstract equals are declared, so subclasses
 * supply both storage and comparison. Most enable-style values are ints, while setEnabled and
 * isActive use a boolean.
 */
package app.alert.model;

/**
 * Every value except machineType has both a getter and a setter; getMachineType has no setter in
 * this contract.
 */
public abstract class MachineInfo {

    /**
     * workReportEnabled, exportEnabled, acreReportEnabled, autoAlertFlag and fenceStatus are ints
     * rather than booleans, so their allowed values are decided by implementers and callers.
     */
    public abstract int getWorkReportEnabled();

    public abstract String getJobTimer();

    public abstract int getExportEnabled();

    public abstract String getBeaconInterval();

    public abstract String getServiceTimer();

    public abstract String getTeleDeviceNo();

    public abstract String getTime();

    public abstract String getTimeQ3();

    public abstract long getUnixTime();

    /**
     * Q3 has its own unix time, date and time, kept apart from the plain ones.
     */
    public abstract long getUnixTimeQ3();

    public abstract String getStatusCode();

    public abstract String getVehicleSpeed();

    public abstract int getISettingChangeResponse();

    /**
     * isActive has no setter of the same name; setEnabled is the only boolean setter declared.
     */
    public abstract boolean isActive();

    public abstract void setAcreReportEnabled(int acreReportEnabled);

    public abstract void setAutoUpdateInterval(String autoUpdateInterval);

    /**
     * Unlike the int iSetting and qSetting responses, this Q5 timezone response is a long.
     */
    public abstract void setQ5TimezoneChangeResponse(long q5TimezoneChangeResponse);

    public abstract void setBeaconInterval(String beaconInterval);

    public abstract void setCountryCode(String countryCode);

    public abstract void setCumulativeAcres(String cumulativeAcres);

    public abstract void setDate(String date);

    public abstract void setDateQ3(String dateQ3);

    public abstract void setEngineCoolantTemp(String engineCoolantTemp);

    public abstract void setEngineHours(String engineHours);

    public abstract void setEngineRpmValue(String engineRpmValue);

    public abstract int getAcreReportEnabled();

    public abstract void setExportEnabled(int exportEnabled);

    public abstract String getAutoUpdateInterval();

    public abstract void setFenceStatus(int fenceStatus);

    public abstract int getAutoAlertFlag();

    public abstract void setISettingChangeResponse(int iSettingChangeResponse);

    public abstract String getCountryCode();

    public abstract void setAutoAlertFlag(int autoAlertFlag);

    public abstract void setQSettingChangeResponse(int qSettingChangeResponse);

    /**
     * Redeclaring equals as abstract forces every concrete subclass to write its own equality
     * instead of inheriting Object's identity check.
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     * Fuel level, engine hours, cumulative acres and engine coolant temperature are write-only or
     * read-only in places; check both sides before relying on round trips.
     */
    public abstract void setFuelLevel(String fuelLevel);

    public abstract String getCodePlusNumber();

    public abstract void setJobTimer(String jobTimer);

    public abstract void setMachineName(String machineName);

    public abstract void setEnabled(boolean enabled);

    public abstract void setServiceTimer(String serviceTimer);

    /**
     * Getter name differs from setCumulativeAcres, so the pair may not line up by name in tools that
     * expect it.
     */
    public abstract String getCumulativeAcres();

    public abstract void setTeleDeviceNo(String teleDeviceNo);

    public abstract String getDateQ3();

    public abstract void setTime(String time);

    public abstract String getDate();

    public abstract void setTimeQ3(String timeQ3);

    public abstract void setUnixTime(long unixTime);

    public abstract String getDealerNo();

    public abstract void setUnixTimeQ3(long unixTimeQ3);

    public abstract void setStatusCode(String statusCode);

    public abstract String getShareAlertsInformation();

    public abstract void setVehicleSpeed(String vehicleSpeed);

    public abstract String getEngineCoolantTemp();

    public abstract void setWorkReportEnabled(int workReportEnabled);

    public abstract String getEngineHours();

    public abstract String getEngineRpmValue();

    public abstract int getQSettingChangeResponse();

    public abstract int getFenceStatus();

    public abstract long getQ5TimezoneChangeResponse();

    public abstract int getMachineId();

    public abstract void setMachineId(int machineId);

    public abstract String getMachineName();

    public abstract int getMachineType();

    /**
     * Unseen alerts of the machine, counted for the drawer; not stored.
     */
    public abstract int getAlertCount();

    public abstract void setAlertCount(int alertCount);

    public abstract String getFuelLevel();

    public abstract void setShareAlertsInformation(String shareAlertsInformation);

    public abstract void setCodePlusNumber(String codePlusNumber);

    public abstract void setDealerNo(String dealerNo);

    public abstract String getInsertDate();

    public abstract void setInsertDate(String insertDate);

    /**
     * serviceDueHours is an int, unlike the String serviceTimer here and the String serviceDue in
     * AlertBase.
     */
    public abstract int getServiceDueHours();

    public abstract void setServiceDueHours(int serviceDueHours);

    /**
     * hourMeterValue is an int here, while AlertBase carries hourMeter as a String.
     */
    public abstract int getHourMeterValue();

    public abstract void setHourMeterValue(int hourMeterValue);

    /**
     * engineStatus is an int in this contract but a String in AlertBase, so converting between
     * them is left to the caller.
     */
    public abstract int getEngineStatus();

    public abstract void setEngineStatus(int engineStatus);
}
