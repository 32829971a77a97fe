package app.alert.model;

/**
 * Contract for one alert; implementers must supply compareTo as well, since Comparable is declared
 * here without a body.
 */
public abstract class AlertBase implements Comparable<Object> {

    public abstract String getAlertSeen();

    /**
     * Sorting in AlertItem depends on this value, so implementers should return a consistent epoch
     * value.
     */
    public abstract long getUnixTime();

    public abstract String getAlertDateText();

    public abstract String getAlertTimeText();

    public abstract String getAlertStatusText();

    public abstract void setAlertId(String alertId);

    public abstract void setSeverity(int severity);

    public abstract void setSortOrder(int sortOrder);

    public abstract void setMachineName(String machineName);

    public abstract void setAlertType(String alertType);

    public abstract void setAlertDate(String alertDate);

    public abstract void setAlertTime(String alertTime);

    public abstract void setAlertStatus(String alertStatus);

    public abstract void setAlertMessage(String alertMessage);

    public abstract void setMachineId(String machineId);

    public abstract void setEngineStatus(String engineStatus);

    public abstract void setCountryCode(String countryCode);

    /**
     * Hour meter is a String in this contract, unlike the int hour meter value in AlertRecord.
     */
    public abstract void setHourMeter(String hourMeter);

    public abstract void setTeleDeviceNo(String teleDeviceNo);

    /**
     * Seen status and alert seen are two separate properties; setting one does not change the
     * other.
     */
    public abstract void setSeenStatus(String seenStatus);

    public abstract void setAlertCategory(String alertCategory);

    public abstract void setDuration(int duration);

    public abstract void setAlertSource(String alertSource);

    public abstract void setAlertGroup(String alertGroup);

    public abstract void setAlertNote(String alertNote);

    public abstract void setAlertLabel(String alertLabel);

    public abstract void setAlertDetail(String alertDetail);

    public abstract void setAlertExtra(String alertExtra);

    /**
     * Alert id getter; the only identity accessor declared among the setters, with no equals or
     * hashCode contract here.
     */
    public abstract String getAlertId();

    public abstract void setAlertSeen(String alertSeen);

    public abstract void setUnixTime(long unixTime);

    /**
     * Severity and sort order are plain ints with no range rule stated by this contract.
     */
    public abstract int getSeverity();

    public abstract void setAlertDateText(String alertDateText);

    public abstract int getSortOrder();

    public abstract void setAlertTimeText(String alertTimeText);

    public abstract String getMachineName();

    public abstract void setAlertStatusText(String alertStatusText);

    public abstract String getAlertType();

    public abstract String getAlertDate();

    public abstract String getAlertTime();

    public abstract String getAlertStatus();

    public abstract String getAlertMessage();

    public abstract String getMachineId();

    public abstract String getEngineStatus();

    public abstract String getCountryCode();

    public abstract String getHourMeter();

    public abstract String getTeleDeviceNo();

    public abstract String getSeenStatus();

    public abstract String getAlertCategory();

    public abstract int getDuration();

    public abstract String getAlertSource();

    public abstract String getAlertGroup();

    public abstract String getAlertNote();

    public abstract String getAlertLabel();

    public abstract String getAlertDetail();

    public abstract String getAlertExtra();
}
