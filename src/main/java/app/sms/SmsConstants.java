package app.sms;

public class SmsConstants {
    public static int maxRetryCount = 5;
    /**
     * Modulus used for the checksum, which keeps its value within 0 to 65534.
     */
    public static int checksumModulus = 65535;
    /** Every valid message ends with this. */
    public static String messageTerminator = ";";
    /**
     * Field-count and hour-meter limits are plain statics, so any code in the app can change them
     * while running.
     */
    public static int minFieldCount = 10;
    public static int maxHourMeterValue = 1000000;
    public static int alertLimit = 10;
    public static int dataLimit = 10;
    public static int tripLimit = 10;
    public static int utilisationLimit = 10;
    public static int locationLimit = 10;
    public static int maxListSize = 100;
    /** Whether message bodies are decoded before parsing. */
    public static boolean decodeMessages = true;
    /**
     * The text "0", used as the default field value.
     */
    public static final String DEFAULT_VALUE = String.valueOf(0);

    /**
     * Each enum lists a message's comma-separated fields in order; ordinal() gives the field's
     * index, so reordering constants changes parsing. Every list ends with CHECKSUM.
     */
    public enum DateTimeResponseField {
        RESPONSE_STATUS,
        DATE,
        TIME,
        TIMEZONE,
        CHECKSUM
    }

    public enum UsageForwardField {
        USAGE_STATUS,
        USAGE_FORWARD_SIM_NO,
        END_DATE,
        CHECKSUM
    }

    public enum ForwardField {
        ENABLE_STATUS,
        FORWARD_SIM_NO,
        END_DATE,
        CHECKSUM
    }

    public enum CombinedAlertField {
        SIM_CARD_TAMPER,
        GPS_ANTENNA_TAMPERED,
        ENGINE_PRESSURE_LOW,
        ENGINE_COOLANT_TEMP_HIGH,
        SERVICE_DUE,
        CODE_PLUS_NUMBER,
        HOUR_METER_VALUE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum LiveDataField {
        ENGINE_RPM_VALUE,
        ENGINE_COOLANT_TEMP,
        FUEL_LEVEL,
        ENGINE_HOURS,
        JOB_TIMER,
        SERVICE_TIMER,
        CUMULATIVE_ACRES,
        ENGINE_UTILISATION_1,
        ENGINE_UTILISATION_2,
        ENGINE_UTILISATION_3,
        ENGINE_UTILISATION_4,
        ENGINE_UTILISATION_5,
        ENGINE_UTILISATION_6,
        ENGINE_UTILISATION_7,
        CUMULATIVE_ENGINE_UTILISATION_1,
        CUMULATIVE_ENGINE_UTILISATION_2,
        CUMULATIVE_ENGINE_UTILISATION_3,
        CUMULATIVE_ENGINE_UTILISATION_4,
        CUMULATIVE_ENGINE_UTILISATION_5,
        CUMULATIVE_ENGINE_UTILISATION_6,
        CUMULATIVE_ENGINE_UTILISATION_7,
        VEHICLE_SPEED,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum SettingChangeField {
        FLAG_RESPONSE_SETTING_CHANGE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum RegisterField {
        REGISTER_STATUS,
        MOB_NO,
        CHECKSUM
    }

    /**
     * A1 to A13 stand for thirteen positions in that order, between the response status and the
     * hour meter value.
     */
    public enum ConfigResponseField {
        RESPONSE_STATUS,
        A1,
        A2,
        A3,
        A4,
        A5,
        A6,
        A7,
        A8,
        A9,
        A10,
        A11,
        A12,
        A13,
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum HourMeterField {
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum UtilisationField {
        ENGINE_UTILISATION_1,
        ENGINE_UTILISATION_2,
        ENGINE_UTILISATION_3,
        ENGINE_UTILISATION_4,
        ENGINE_UTILISATION_5,
        ENGINE_UTILISATION_6,
        ENGINE_UTILISATION_7,
        CUMULATIVE_ENGINE_UTILISATION_1,
        CUMULATIVE_ENGINE_UTILISATION_2,
        CUMULATIVE_ENGINE_UTILISATION_3,
        CUMULATIVE_ENGINE_UTILISATION_4,
        CUMULATIVE_ENGINE_UTILISATION_5,
        CUMULATIVE_ENGINE_UTILISATION_6,
        CUMULATIVE_ENGINE_UTILISATION_7,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    /**
     * Four fuel levels, each followed by its time field, then the common position and time fields.
     */
    public enum FuelLevelLogField {
        FL1,
        HHMMSS1,
        FL2,
        HHMMSS2,
        FL3,
        HHMMSS3,
        FL4,
        HHMMSS4,
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum HourMeterLocationField {
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum ClearField {
        CLEAR_TIME,
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum TripField {
        START_TIME,
        START_DATE,
        STOP_TIME,
        STOP_DATE,
        ENGINE_HOURS,
        ACRE_TRIP,
        ACRE_CUMULATIVE,
        LATITUDE,
        LONGITUDE,
        CHECKSUM
    }

    public enum EngineStatusField {
        ENGINE_STATUS,
        HOUR_METER_VALUE,
        FUEL_LEVEL,
        ENGINE_UTILISATION_1,
        ENGINE_UTILISATION_2,
        ENGINE_UTILISATION_3,
        ENGINE_UTILISATION_4,
        ENGINE_UTILISATION_5,
        ENGINE_UTILISATION_6,
        ENGINE_UTILISATION_7,
        CUMULATIVE_ENGINE_UTILISATION_1,
        CUMULATIVE_ENGINE_UTILISATION_2,
        CUMULATIVE_ENGINE_UTILISATION_3,
        CUMULATIVE_ENGINE_UTILISATION_4,
        CUMULATIVE_ENGINE_UTILISATION_5,
        CUMULATIVE_ENGINE_UTILISATION_6,
        CUMULATIVE_ENGINE_UTILISATION_7,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum EngineAlertField {
        BATTERY_CHANGE_ERROR,
        ENGINE_PRESSURE_LOW,
        AIR_FILTER_RESTRICT,
        ENGINE_COOLANT_TEMP_HIGH,
        LOW_FUEL_LEVEL,
        SERVICE_DUE,
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum TamperAlertField {
        VEHICLE_BATTERY_PRESENCE,
        SIM_CARD_TAMPER,
        GPS_ANTENNA_TAMPERED,
        SIM_COVER_TAMPER,
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum PositionReportField {
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum LocationField {
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    /**
     * Message type codes; the names must match the codes in the messages if they are looked up
     * with valueOf.
     */
    public enum MessageCode {
        B1,
        E1,
        E2,
        E10,
        E11,
        E12,
        E13,
        E14,
        E15,
        E16,
        E17,
        E25,
        I11,
        Q1,
        Q2,
        Q3,
        Q10,
        APP1,
        APP2,
        Q5
    }
}
