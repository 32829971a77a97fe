/*
 * AlertInfo declares ten abstract getter and setter pairs for an alert and holds no state of its
 * own. Each subclass therefore decides how the values are stored; Alert, for example, backs each
 * pair with a public field.
 */
package app.alert.model;

public abstract class AlertInfo {
    public abstract String getCode();

    public abstract int getMachineId();

    public abstract String getTime();

    public abstract String getDate();

    public abstract int getStatus();

    public abstract String getLatitude();

    public abstract String getLongitude();

    public abstract String getMessage();

    public abstract long getTimestampMillis();

    public abstract String getTitle();

    public abstract void setCode(String code);

    public abstract void setMachineId(int machineId);

    public abstract void setTime(String time);

    public abstract void setDate(String date);

    public abstract void setStatus(int status);

    public abstract void setLatitude(String latitude);

    public abstract void setLongitude(String longitude);

    public abstract void setMessage(String message);

    public abstract void setTimestampMillis(long timestampMillis);

    public abstract void setTitle(String title);
}
