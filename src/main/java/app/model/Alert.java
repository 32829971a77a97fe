/*
 * Data holder for one alert, with public fields plus getters and setters. It adds two pieces of
 * logic: getAlertText turns an alert code into a label from string resources, and compareTo orders
 * alerts by receivedTime with the newest first.
 */
package app.model;

import android.content.Context;

import com.wellatec.jdtelelinkmobile.R;

public class Alert implements Comparable<Object> {

    /**
     * The five codes that getAlertText recognizes. getAlertText compares against its own literals,
     * not this array, so adding a code here does not give it a label.
     */
    public static String[] alertCodes =
            {"sim_card_tamper", "gps_antenna_tampered", "engine_oil_pressure_low", "engine_coolant_temperature_high", "service_due"};
    public String hourMeterValue;
    public int alertId;

    public String engineCoolantTemperatureHigh;

    /**
     * Matching ignores case, so "SERVICE_DUE" and "service_due" give the same label. A null or
     * unknown code falls through to the fixed English text, which is not a string resource.
     */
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
        return "Alert received";
    }

    public void setGpsAntennaTampered(String gpsAntennaTampered) {
        this.gpsAntennaTampered = gpsAntennaTampered;
    }

    public void setHourMeterValue(String hourMeterValue) {
        this.hourMeterValue = hourMeterValue;
    }

    public void setSeenStatus(String seenStatus) {
        this.seenStatus = seenStatus;
    }

    public void setServiceDue(String serviceDue) {
        this.serviceDue = serviceDue;
    }

    public void setSimCardTamper(String simCardTamper) {
        this.simCardTamper = simCardTamper;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    /**
     * The larger receivedTime sorts first. With this at 100 and other at 300, the result is 300 -
     * 100 = 200, a positive value, so this alert sorts after the other. Going through double makes
     * a difference outside int range saturate at the int limits instead of wrapping, so the sign
     * is kept. An argument that is not an Alert throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return (int) ((double) ((Alert) o).getReceivedTime() - (double) getReceivedTime());
    }

    public int getAlertId() {
        return alertId;
    }

    public int getAlertStatus() {
        return alertStatus;
    }

    public String getAlertType() {
        return alertType;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getDate() {
        return date;
    }

    public String getEngineCoolantTemperatureHigh() {
        return engineCoolantTemperatureHigh;
    }

    public String getEngineOilPressureLow() {
        return engineOilPressureLow;
    }

    public String getGpsAntennaTampered() {
        return gpsAntennaTampered;
    }

    public String getHourMeterValue() {
        return hourMeterValue;
    }

    public String getSeenStatus() {
        return seenStatus;
    }

    public String getServiceDue() {
        return serviceDue;
    }

    public String getSimCardTamper() {
        return simCardTamper;
    }

    public String getTime() {
        return time;
    }

    public int getMachineId() {
        return machineId;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    /**
     * Fields with no initializer start at null, 0 or 0L. An alert whose receivedTime is never set
     * therefore sorts after every alert with a positive time.
     */
    public int alertStatus;
    public String alertType;
    public int customerId;
    public String date;
    public String engineOilPressureLow;
    public String gpsAntennaTampered;
    public String serviceDue;
    public String seenStatus;
    public String simCardTamper;
    public String time;
    public int machineId;
    public long receivedTime;

    public void setAlertId(int alertId) {
        this.alertId = alertId;
    }

    public void setAlertStatus(int alertStatus) {
        this.alertStatus = alertStatus;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEngineCoolantTemperatureHigh(String engineCoolantTemperatureHigh) {
        this.engineCoolantTemperatureHigh = engineCoolantTemperatureHigh;
    }

    public void setEngineOilPressureLow(String engineOilPressureLow) {
        this.engineOilPressureLow = engineOilPressureLow;
    }

}
