/*
 * Declares the accessor contract for one alert raised on a machine: identity values, the alert
 * type, date and time in raw and text form, a long unix time, severity and sort order, and one
 * String slot per alert condition such as sim card tamper or low fuel level. Every member is an
 * abstract getter or setter, paired per value, so a concrete subclass such as AlertItem supplies
 * all storage. No member holds logic, and ordering comes from the compareTo that a concrete
 * subclass has to provide.
 */
package app.alert.model;

/**
 * Comparable<Object> is implemented here without a compareTo body, which leaves that method
 * abstract, so any concrete subclass must define it; AlertItem compares by unix time and casts the
 * argument to its own type.
 */
public abstract class AlertBase implements Comparable<Object> {

    public abstract String getServiceDue();

    /**
     * A long with no unit fixed by the contract; AlertItem's ordering reads it through this
     * getter.
     */
    public abstract long getUnixTime();

    public abstract String getAlertDateText();

    public abstract String getAlertTimeText();

    public abstract String getLowFuelLevel();

    public abstract void setAlertId(int alertId);

    public abstract void setSeverity(int severity);

    public abstract void setSortOrder(int sortOrder);

    public abstract void setMachineName(String machineName);

    public abstract void setAlertType(String alertType);

    public abstract void setAlertDate(String alertDate);

    public abstract void setAlertTime(String alertTime);

    public abstract void setAlertStatus(int alertStatus);

    public abstract void setJobTimerCleared(String jobTimerCleared);

    public abstract void setMachineId(int machineId);

    public abstract void setEngineStatus(String engineStatus);

    public abstract void setCountryCode(String countryCode);

    public abstract void setHourMeter(String hourMeter);

    public abstract void setTeleDeviceNo(String teleDeviceNo);

    public abstract void setSeenStatus(String seenStatus);

    public abstract void setVehicleBatteryPresence(String vehicleBatteryPresence);

    /**
     * Duration, like alertId, severity, sortOrder, alertStatus and machineId, is an int, while
     * every condition value is a String.
     */
    public abstract void setDuration(int duration);

    public abstract void setSimCoverTamper(String simCoverTamper);

    public abstract void setSimCardTamper(String simCardTamper);

    public abstract void setAirFilterRestrict(String airFilterRestrict);

    public abstract void setBatteryChargeError(String batteryChargeError);

    public abstract void setEngineOilPressureLow(String engineOilPressureLow);

    public abstract void setEngineCoolantTemperatureHigh(String engineCoolantTemperatureHigh);

    public abstract int getAlertId();

    public abstract void setServiceDue(String serviceDue);

    public abstract void setUnixTime(long unixTime);

    public abstract int getSeverity();

    public abstract void setAlertDateText(String alertDateText);

    public abstract int getSortOrder();

    public abstract void setAlertTimeText(String alertTimeText);

    public abstract String getMachineName();

    public abstract void setLowFuelLevel(String lowFuelLevel);

    public abstract String getAlertType();

    public abstract String getAlertDate();

    public abstract String getAlertTime();

    public abstract int getAlertStatus();

    public abstract String getJobTimerCleared();

    public abstract int getMachineId();

    public abstract String getEngineStatus();

    public abstract String getCountryCode();

    public abstract String getHourMeter();

    public abstract String getTeleDeviceNo();

    public abstract String getSeenStatus();

    public abstract String getVehicleBatteryPresence();

    public abstract int getDuration();

    public abstract String getSimCoverTamper();

    public abstract String getSimCardTamper();

    public abstract String getAirFilterRestrict();

    public abstract String getBatteryChargeError();

    public abstract String getEngineOilPressureLow();

    /**
     * The contract has no boolean form for any condition; each is a String that the reader must
     * interpret.
     */
    public abstract String getEngineCoolantTemperatureHigh();

    public abstract void setFuelLevelChange(String fuelLevelChange);

    public abstract String getFuelLevelChange();

    public abstract void setVehicleNotMovingEngineOn(String vehicleNotMovingEngineOn);

    public abstract String getVehicleNotMovingEngineOn();

    public abstract void setGpsAntenaTampered(String gpsAntenaTampered);

    public abstract String getGpsAntenaTampered();

    public abstract void setVehicleMovingEngineOff(String vehicleMovingEngineOff);

    public abstract String getVehicleMovingEngineOff();

    public abstract void setKeyRemoved(String keyRemoved);

    public abstract String getKeyRemoved();
}
