/*
 * Implements the alert contract with public fields and plain accessors, and adds static helpers
 * for alert types. getAlertTypeLabel turns a type key into a display label from Android string
 * resources, and getColumnsHashMap builds one shared map from KEY_ALERT_* names to column names on
 * first use. alertTypes lists the type keys that the label lookup knows. Instances sort newest
 * first through compareTo on unixTime. The static map and TAG are shared by every caller, and the
 * fields are public, so state can change without going through the setters.
 */
package app.alert.model;

import android.content.Context;

import com.wellatec.jdtelelinkmobile.R;

import app.util2.Logger;

import java.util.HashMap;

/**
 * Redeclaring Comparable<Object> repeats what AlertBase already implements; the compareTo below is
 * what makes this class concrete for that interface. Every field defaults to null, 0 or 0L until
 * it is set.
 */
public class AlertItem extends AlertBase implements Comparable<Object> {

    // ---------------------------------------------------------------------------------------------
    public static String TAG = AlertItem.class.getSimpleName();

    // ---------------------------------------------------------------------------------------------
    public static HashMap<String, String> columnsHashMap = null;

    // label of an alert type that getAlertTypeLabel doesn't know
    public static final String DEFAULT_VALUE = "Alert received";

    // ---------------------------------------------------------------------------------------------
    public static String[] alertTypes = new String[]{

            "vehicle_moving_engine_off",
            "vehicle_battery_presence",
            "sim_cover_tamper",
            "sim_card_tamper",
            "gps_antena_tampered",
            "battery_charge_error",
            "engine_oil_pressure_low",
            "air_filter_restrict",
            "engine_coolant_temperature_high",
            "low_fuel_level",
            "service_due",
            "fuel_level_change",
            "vehicle_not_moving_engine_on",
            "job_timer_cleared",
            "key_removed"
    };

    // ---------------------------------------------------------------------------------------------
    // core identity fields
    public int alertId;

    /**
     * Int ids default to 0, so an item that was never given a machine id reads as machine 0.
     */
    public int machineId;

    /**
     * Machine name and country code are plain Strings, with no checks on format or length.
     */
    public String machineName;

    public String countryCode;

    // alert payload fields
    public String alertType;

    /**
     * The condition fields from here on are free Strings; nothing in this class restricts them to
     * particular values or ties them to alertType.
     */
    public String vehicleBatteryPresence;

    public String simCoverTamper;

    public String simCardTamper;

    public String batteryChargeError;

    public String engineOilPressureLow;

    public String airFilterRestrict;

    public String engineCoolantTemperatureHigh;

    // status / state fields
    public int alertStatus;

    public String lowFuelLevel;

    public String serviceDue;

    /**
     * seenStatus is a String, not a boolean, so the seen state is whatever text the code that sets
     * it writes.
     */
    public String seenStatus;

    /**
     * engineStatus is a String here, whereas MachineInfo carries engine status as an int.
     */
    public String engineStatus;

    // timing fields
    public String alertDate;

    /**
     * alertDate and alertTime hold the raw values, while alertDateText and alertTimeText hold
     * display text that is set separately; setting one pair never updates the other.
     */
    public String alertTime;

    public String alertDateText;

    public String alertTimeText;

    /**
     * duration is an int with no unit fixed in this class.
     */
    public int duration;

    // severity / ordering fields
    public int severity;

    /**
     * severity and sortOrder are only stored; compareTo ignores both and orders on unixTime alone.
     */
    public int sortOrder;

    // message and machine context fields
    public String jobTimerCleared;

    /**
     * hourMeter is a String here, unlike the int hourMeterValue in MachineInfo.
     */
    public String hourMeter;

    public String teleDeviceNo;

    public String fuelLevelChange;
    public String vehicleNotMovingEngineOn;
    /**
     * The spelling gpsAntenaTampered matches the gps_antena_tampered type key and column name used
     * by the static helpers.
     */
    public String gpsAntenaTampered;
    public String vehicleMovingEngineOff;
    /**
     * keyRemoved corresponds to the key_removed type key, the last entry of alertTypes.
     */
    public String keyRemoved;

    // unix/system time fields
    public long unixTime;

    // ---------------------------------------------------------------------------------------------
    public static String getAlertTypeLabel(Context context, String key) {

        // Matches the key against each known alert type with equalsIgnoreCase, so
        // VEHICLE_BATTERY_PRESENCE and vehicle_battery_presence give the same label, and returns
        // the first matching localized string. A null key matches no branch, because
        // equalsIgnoreCase on a literal returns false for null, so it ends in the default. Each of
        // the fifteen alertTypes entries has a branch here, so the default is reached only for
        // keys outside that array.
        if ("vehicle_battery_presence".equalsIgnoreCase(key)) {

            // context is dereferenced only on a match, so an unknown key works even with a null
            // context, but a known key with a null context throws NullPointerException.
            return context.getString(R.string.vehicle_battery);
        }
        else if ("sim_cover_tamper".equalsIgnoreCase(key)) {

            return context.getString(R.string.sim_cover_removal);
        }
        else if ("sim_card_tamper".equalsIgnoreCase(key)) {

            return context.getString(R.string.sim_card);
        }
        else if ("battery_charge_error".equalsIgnoreCase(key)) {

            return context.getString(R.string.battery_charge);
        }
        else if ("engine_oil_pressure_low".equalsIgnoreCase(key)) {

            return context.getString(R.string.engine_oil);
        }
        else if ("air_filter_restrict".equalsIgnoreCase(key)) {

            return context.getString(R.string.air_filter);
        }
        else if ("engine_coolant_temperature_high".equalsIgnoreCase(key)) {

            return context.getString(R.string.engine_coolant);
        }
        else if ("low_fuel_level".equalsIgnoreCase(key)) {

            // Resource names do not mirror the keys (low_fuel_level maps to R.string.low_fuel), so
            // a new type needs both an alertTypes entry and its own branch here.
            return context.getString(R.string.low_fuel);
        }
        else if ("job_timer_cleared".equalsIgnoreCase(key)) {

            return context.getString(R.string.job_timer_cleared);
        }
        else if ("service_due".equalsIgnoreCase(key)) {

            return context.getString(R.string.service_due);
        }
        else if ("fuel_level_change".equalsIgnoreCase(key)) {

            return context.getString(R.string.fuel_level);
        }
        else if ("vehicle_not_moving_engine_on".equalsIgnoreCase(key)) {

            return context.getString(R.string.tractor_not_move_eng_on);
        }
        else if ("vehicle_moving_engine_off".equalsIgnoreCase(key)) {

            return context.getString(R.string.tractor_move_eng_off);
        }
        else if ("gps_antena_tampered".equalsIgnoreCase(key)) {

            return context.getString(R.string.gps_antenna_tampered);
        }
        else if ("key_removed".equalsIgnoreCase(key)) {

            return context.getString(R.string.key_removed);
        }
        else {

            // The warning is logged on every unmatched call, null keys included, with the key
            // appended to the text.
            Logger.logWarning(TAG, "getAlertMessageToShowHeader. returning default. alertType: " + key);

            // The fallback is the fixed DEFAULT_VALUE text rather than a resource, so it stays the
            // same whatever the device language.
            return DEFAULT_VALUE;
        }
    }

    // ---------------------------------------------------------------------------------------------
    public static HashMap<String, String> getColumnsHashMap() {

        // Returns one map shared across the app, creating it on the first call and reusing it
        // afterwards; because the same mutable instance goes back to every caller, a put or remove
        // by one caller shows in all later results. Each call logs through Logger.logInfoWithFile
        // before anything else.
        Logger.logInfoWithFile(TAG, "in getColumnsHashMap");

        // columnsHashMap is public, so setting it to null from outside makes the next call rebuild
        // the default entries.
        if (columnsHashMap != null) {

            // These two log lines only report; they read the map but do not change it.
            Logger.logInfoWithFile(TAG, "in getColumnsHashMap. in if. hashMapColumnNames.size(): " + columnsHashMap.size());

            Logger.logInfoWithFile(TAG, "in getColumnsHashMap. in if. hashMapColumnNames.get(): " + columnsHashMap.get("vehicle_battery_presence"));
        }
        else {

            Logger.logInfoWithFile(TAG, "in getColumnsHashMap. in else. hashMapColumnNames null");

            // The fresh HashMap is assigned to the static field before it is filled, so the field
            // already points at it while the puts run.
            columnsHashMap = new HashMap<>();

            // Keys are KEY_ALERT_* names and values are column names; all twenty-eight keys are
            // distinct, so none overwrites another.
            columnsHashMap.put("KEY_ALERT_ID", "alert_id");

            columnsHashMap.put("KEY_ALERT_TYPE", "alert_type");

            columnsHashMap.put("KEY_ALERT_DATE", "date");

            columnsHashMap.put("KEY_ALERT_TIME", "time");

            // hour_meter_value is the column behind KEY_ALERT_HOUR_METER_VALUE, even though the
            // item field is named hourMeter.
            columnsHashMap.put("KEY_ALERT_HOUR_METER_VALUE", "hour_meter_value");

            columnsHashMap.put("KEY_ALERT_STATUS", "alert_status");

            columnsHashMap.put("KEY_ALERT_MACHINE_ID", "machine_id");

            columnsHashMap.put("KEY_ALERT_MACHINE_NAME", "machine_name");

            columnsHashMap.put("KEY_ALERT_MACHINE_COUNTRY_CODE", "country_code");

            columnsHashMap.put("KEY_ALERT_MACHINE_TELE_DEVICE_NO", "tele_device_no");

            columnsHashMap.put("KEY_ALERT_UNIX_TIME", "unix_time");

            columnsHashMap.put("KEY_ALERT_SEEN_STATUS", "seen_status");

            // Every alertTypes key appears among the values from here on as a column name with the
            // same spelling, so one string names both the type and its column.
            columnsHashMap.put("KEY_ALERT_GPS_ANTENA_TAMPERED", "gps_antena_tampered");

            columnsHashMap.put("KEY_ALERT_VEHICLE_BATTERY_PRESENCE", "vehicle_battery_presence");

            columnsHashMap.put("KEY_ALERT_SIM_COVER_TAMPER", "sim_cover_tamper");

            columnsHashMap.put("KEY_ALERT_SIM_CARD_TAMPER", "sim_card_tamper");

            columnsHashMap.put("KEY_ALERT_BATTERY_CHARGE_ERROR", "battery_charge_error");

            columnsHashMap.put("KEY_ALERT_ENGINE_OIL_PRESSURE_LOW", "engine_oil_pressure_low");

            columnsHashMap.put("KEY_ALERT_AIR_FILTER_RESTRICT", "air_filter_restrict");

            // The key abbreviates to TMP, but the column keeps the full
            // engine_coolant_temperature_high spelling.
            columnsHashMap.put("KEY_ALERT_ENGINE_COOLANT_TMP_HIGH", "engine_coolant_temperature_high");

            columnsHashMap.put("KEY_ALERT_LOW_FUEL_LEVEL", "low_fuel_level");

            columnsHashMap.put("KEY_ALERT_SERVICE_DUE", "service_due");

            columnsHashMap.put("KEY_ALERT_FUEL_LEVEL_CHANGE", "fuel_level_change");

            columnsHashMap.put("KEY_ALERT_VEHICLE_NOT_MOVING_ENGINE_ON", "vehicle_not_moving_engine_on");

            // engine_status is a column with no matching alertTypes entry and no label branch.
            columnsHashMap.put("KEY_ALERT_ENGINE_STATUS", "engine_status");

            columnsHashMap.put("KEY_ALERT_JOB_TIMER_CLEARED", "job_timer_cleared");

            columnsHashMap.put("KEY_ALERT_KEY_REMOVED", "key_removed");

            columnsHashMap.put("KEY_ALERT_VEHICLE_MOVING_ENGINE_OFF", "vehicle_moving_engine_off");
        }

        // Both branches end here, so the result is never null.
        return columnsHashMap;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getServiceDue() {

        // serviceDue is held as a String, whereas MachineInfo exposes an int getServiceDueHours.
        return serviceDue;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public long getUnixTime() {

        // compareTo reads this value on both items, so changing it through setUnixTime or the
        // public field changes where the item sorts; an already sorted list must be sorted again.
        return unixTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAlertDateText() {

        // Returns the separately stored display text, not a value formatted from alertDate.
        return alertDateText;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAlertTimeText() {

        return alertTimeText;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getLowFuelLevel() {

        return lowFuelLevel;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertId(int alertId) {

        // Only assigns; nothing ties the id to a stored record or rejects 0 or negative values.
        this.alertId = alertId;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setSeverity(int severity) {

        this.severity = severity;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setSortOrder(int sortOrder) {

        this.sortOrder = sortOrder;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setMachineName(String machineName) {

        this.machineName = machineName;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertType(String alertType) {

        // The type string is stored as given; getAlertTypeLabel matches it ignoring case, so mixed
        // case still gets the right label.
        this.alertType = alertType;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertDate(String alertDate) {

        this.alertDate = alertDate;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertTime(String alertTime) {

        this.alertTime = alertTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertStatus(int alertStatus) {

        this.alertStatus = alertStatus;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setJobTimerCleared(String jobTimerCleared) {

        this.jobTimerCleared = jobTimerCleared;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setMachineId(int machineId) {

        this.machineId = machineId;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setEngineStatus(String engineStatus) {

        this.engineStatus = engineStatus;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setCountryCode(String countryCode) {

        this.countryCode = countryCode;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setHourMeter(String hourMeter) {

        this.hourMeter = hourMeter;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setTeleDeviceNo(String teleDeviceNo) {

        // Kept as a String, so leading zeros or letters in the device number are preserved.
        this.teleDeviceNo = teleDeviceNo;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setSeenStatus(String seenStatus) {

        this.seenStatus = seenStatus;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setVehicleBatteryPresence(String vehicleBatteryPresence) {

        // Condition values are taken as given; setting one does not change alertType.
        this.vehicleBatteryPresence = vehicleBatteryPresence;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setDuration(int duration) {

        this.duration = duration;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setSimCoverTamper(String simCoverTamper) {

        this.simCoverTamper = simCoverTamper;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setSimCardTamper(String simCardTamper) {

        this.simCardTamper = simCardTamper;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAirFilterRestrict(String airFilterRestrict) {

        this.airFilterRestrict = airFilterRestrict;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setBatteryChargeError(String batteryChargeError) {

        this.batteryChargeError = batteryChargeError;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setEngineOilPressureLow(String engineOilPressureLow) {

        this.engineOilPressureLow = engineOilPressureLow;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setEngineCoolantTemperatureHigh(String engineCoolantTemperatureHigh) {

        this.engineCoolantTemperatureHigh = engineCoolantTemperatureHigh;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getAlertId() {

        return alertId;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setServiceDue(String serviceDue) {

        this.serviceDue = serviceDue;
    }

    // ---------------------------------------------------------------------------------------------
    // newest first: orders by descending unix time
    @Override
    public int compareTo(Object another) {

        // Subtracts this item's time from the other's, so a newer other gives a positive result
        // and this item goes after it: with this at 1000 and another at 1500 the result is 500.
        // Both longs are widened to double before subtracting, and narrowing a double to int
        // saturates at Integer.MAX_VALUE or MIN_VALUE, so the sign stays correct even for gaps
        // wider than int. Equal times give 0. An argument that is not an AlertItem throws
        // ClassCastException, and null throws NullPointerException.
        return (int) (((double) ((AlertItem) another).getUnixTime()) - ((double) this.getUnixTime()));
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setUnixTime(long unixTime) {

        this.unixTime = unixTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getSeverity() {

        // Severity is returned as stored; nothing here derives it from the condition fields.
        return severity;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertDateText(String alertDateText) {

        this.alertDateText = alertDateText;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getSortOrder() {

        return sortOrder;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setAlertTimeText(String alertTimeText) {

        this.alertTimeText = alertTimeText;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getMachineName() {

        return machineName;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setLowFuelLevel(String lowFuelLevel) {

        this.lowFuelLevel = lowFuelLevel;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAlertType() {

        // Returns the raw key, not the label; pass it to getAlertTypeLabel with a Context to get
        // display text.
        return alertType;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAlertDate() {

        // Returns the raw date string, not the alertDateText display form.
        return alertDate;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAlertTime() {

        return alertTime;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getAlertStatus() {

        return alertStatus;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getJobTimerCleared() {

        return jobTimerCleared;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getMachineId() {

        return machineId;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getEngineStatus() {

        return engineStatus;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getCountryCode() {

        return countryCode;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getHourMeter() {

        return hourMeter;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getTeleDeviceNo() {

        return teleDeviceNo;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSeenStatus() {

        return seenStatus;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getVehicleBatteryPresence() {

        return vehicleBatteryPresence;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int getDuration() {

        // duration reads 0 both when unset and when set to zero; the two cases cannot be told
        // apart here.
        return duration;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSimCoverTamper() {

        return simCoverTamper;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getSimCardTamper() {

        return simCardTamper;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getAirFilterRestrict() {

        return airFilterRestrict;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getBatteryChargeError() {

        return batteryChargeError;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getEngineOilPressureLow() {

        return engineOilPressureLow;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getEngineCoolantTemperatureHigh() {

        return engineCoolantTemperatureHigh;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setFuelLevelChange(String fuelLevelChange) {

        this.fuelLevelChange = fuelLevelChange;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getFuelLevelChange() {

        // fuelLevelChange is text, so any number inside it must be parsed by the reader.
        return fuelLevelChange;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setVehicleNotMovingEngineOn(String vehicleNotMovingEngineOn) {

        this.vehicleNotMovingEngineOn = vehicleNotMovingEngineOn;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getVehicleNotMovingEngineOn() {

        return vehicleNotMovingEngineOn;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setGpsAntenaTampered(String gpsAntenaTampered) {

        this.gpsAntenaTampered = gpsAntenaTampered;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getGpsAntenaTampered() {

        return gpsAntenaTampered;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setVehicleMovingEngineOff(String vehicleMovingEngineOff) {

        this.vehicleMovingEngineOff = vehicleMovingEngineOff;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getVehicleMovingEngineOff() {

        return vehicleMovingEngineOff;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void setKeyRemoved(String keyRemoved) {

        this.keyRemoved = keyRemoved;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public String getKeyRemoved() {

        // Like the other getters, returns the field unchanged, or null if it was never set.
        return keyRemoved;
    }
}
