/*
 * Alert is a plain data holder that gives a concrete form to the AlertInfo contract. Each of the
 * ten getter and setter pairs reads or writes one public field of the same name, and no
 * conversion, validation or default is applied. Because the fields are public, code can also read
 * and write them directly without going through the accessors. Nothing in this class links
 * timestampMillis to the separate date and time strings, so callers must keep them consistent
 * themselves.
 */
package app.alert.model;

public class Alert extends AlertInfo {
    public String title;
    public String code;
    public String message;
    public String date;
    public String time;
    public int machineId;
    public long timestampMillis;
    public int status;
    public String latitude;
    public String longitude;

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public int getMachineId() {
        return machineId;
    }

    @Override
    public String getTime() {
        return time;
    }

    @Override
    public String getDate() {
        return date;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getLatitude() {
        return latitude;
    }

    @Override
    public String getLongitude() {
        return longitude;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public long getTimestampMillis() {
        return timestampMillis;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    @Override
    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    @Override
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void setTimestampMillis(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }
}
