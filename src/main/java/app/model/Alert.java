package app.model;

import android.content.Context;

import com.wellatec.jdtelelinkmobile.R;

/**
 * compareTo orders alerts newest first by receivedTime. The other fields are plain data with
 * getters and setters.
 */
public class Alert implements Comparable<Object> {

    /**
     * Codes that getAlertText maps to localized strings. Matching there ignores case.
     */
    public static String[] alertCodes =
            {"sim_card_tamper", "gps_antenna_tampered", "engine_oil_pressure_low", "engine_coolant_temperature_high", "service_due"};
    public String phone;
    public int alertNumber;

    public String details;

    public static String getAlertText(Context context, String code) {
        if ("sim_card_tamper".equalsIgnoreCase(code)) {
            return context.getString(R.string.sim_card);
        } else if ("engine_oil_pressure_low".equalsIgnoreCase(code)) {
            return context.getString(R.string.engine_oil);
        } else if ("engine_coolant_temperature_high".equalsIgnoreCase(code)) {
            return context.getString(R.string.engine_coolant);
        } else if ("service_due".equalsIgnoreCase(code)) {
            return context.getString(R.string.service_due);
        } else if ("gps_antenna_tampered".equalsIgnoreCase(code)) {
            return context.getString(R.string.gps_antenna_tampered);
        }
        // Null or unknown codes fall back to this fixed English text, not a resource string.
        return "Alert received";
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEngineHours(String engineHours) {
        this.engineHours = engineHours;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    @Override
    public int compareTo(Object o) {
        // Returns a positive value when the other alert is newer, so sorting puts the latest
        // receivedTime first. The difference is cast to int, so gaps larger than the int range
        // wrap or clamp. For example, millisecond gaps over about 24.8 days exceed
        // Integer.MAX_VALUE, and the order is then unreliable.
        return (int) ((double) ((Alert) o).getReceivedTime() - (double) getReceivedTime());
    }

    public int getAlertNumber() {
        return alertNumber;
    }

    public int getPriority() {
        return priority;
    }

    public String getAlertName() {
        return alertName;
    }

    public int getCount() {
        return count;
    }

    public String getDate() {
        return date;
    }

    public String getDetails() {
        return details;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLocation() {
        return location;
    }

    public String getPhone() {
        return phone;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMessage() {
        return message;
    }

    public String getEngineHours() {
        return engineHours;
    }

    public String getSource() {
        return source;
    }

    public int getStatus() {
        return status;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public int priority;
    public String alertName;
    public int count;
    public String date;
    public String latitude;
    public String location;
    public String message;
    public String serialNumber;
    public String engineHours;
    public String source;
    public int status;
    public long receivedTime;

    public void setAlertNumber(int alertNumber) {
        this.alertNumber = alertNumber;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

}
