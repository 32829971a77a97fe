/*
 * Holds the constants, tunable limits and field layouts of the comma-separated SMS messages the
 * app reads, and has no behaviour of its own. Each enum maps a message type's field names to their
 * positions through ordinal(), and most layouts end with position, date, time and checksum. The
 * non-final statics act as app-wide settings that any code can reassign at run time, so readers
 * see the current value rather than the defaults set here.
 */
package app.sms2;

public class SmsProtocol {
    /**
     * None of the counts and limits in this class is applied here; their effect depends entirely
     * on the code that reads them.
     */
    public static int maxRetryCount = 5;
    /**
     * Modulus used for the checksum, which keeps its value within 0 to 65534.
     */
    public static int CHECKSUM_MODULUS = 65535;
    /** The checksum starts from this value before the characters are added. */
    public static int CHECKSUM_ASCII_BASE = 5;
    /** Signed analog fields (latitude, longitude) arrive as millionths. */
    public static double MAX_DAC_SIZE = 1000000d;
    /** Divisors of the scaled readings; at 1 a reading is kept as sent. */
    public static float hourMeterScalingFactor = 1f;
    /**
     * Like hourMeterScalingFactor, each of these divides its reading. A factor of 10 would turn a
     * sent 1234 into 123.4.
     */
    public static float scalingFactorF = 1f;
    public static float scalingFactorG = 1f;
    public static float scalingFactorH = 1f;
    public static float scalingFactorI = 1f;
    public static float scalingFactorJ = 1f;
    public static float scalingFactorK = 1f;
    /** Every valid message ends with this. */
    public static String SEPARATOR = ";";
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
    public static boolean checksumEnabled = true;
    /**
     * The text "0", used as the default field value.
     */
    public static final String ZERO_STRING = String.valueOf(0);

    /**
     * Each enum lists a message's comma-separated fields in order; ordinal() gives the field's
     * index, so reordering constants changes parsing. Every list ends with CHECKSUM.
     */
    public enum ResponseFields {
        /**
         * For example, TIMEZONE has ordinal 3, so the time zone is the fourth comma-separated
         * field and CHECKSUM is the fifth.
         */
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

    public enum TamperFields {
        /**
         * CODE_PLUS_NUMBER sits at index 5, just ahead of HOUR_METER_VALUE at 6.
         */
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

    public enum EngineFields {
        /**
         * The largest layout: 27 positions, with LATITUDE at 22, LONGITUDE at 23 and CHECKSUM at
         * 26.
         */
        ENGINE_RPM_VALUE,
        ENGINE_COOLANT_TEMP,
        FUEL_LEVEL,
        ENGINE_HOURS,
        JOB_TIMER,
        SERVICE_TIMER,
        CUMULATIVE_ACRES,
        /**
         * The seven utilisation values sit at indexes 7 to 13, their cumulative counterparts at 14
         * to 20, and VEHICLE_SPEED at 21.
         */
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

    public enum ResponseSettingFields {
        FLAG_RESPONSE_SETTING_CHANGE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum RegisterFields {
        /**
         * Unlike most layouts, this one has no position or time fields; CHECKSUM is at index 2.
         */
        REGISTER_STATUS,
        MOB_NO,
        CHECKSUM
    }

    /**
     * A1 to A13 stand for thirteen positions in that order, between the response status and the
     * hour meter value.
     */
    public enum ExtendedFields {
        /**
         * With the thirteen A positions at 1 to 13, HOUR_METER_VALUE falls at 14 and CHECKSUM at
         * 19.
         */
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

    public enum HourOnlyFields {
        /**
         * HourOnlyFields, HourLocationFields and ShortFields share this exact order, so their
         * ordinals line up position for position.
         */
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum UtilisationFields {
        /**
         * The same seven-and-seven utilisation block as EngineFields, but starting at index 0:
         * UTILISATION_1 is at 0 here and at 7 there.
         */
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
    public enum FlowFields {
        /**
         * Fuel levels sit at the even indexes 0, 2, 4 and 6, with each time at the odd index after
         * it; HOUR_METER_VALUE is at 8.
         */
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

    public enum HourLocationFields {
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum ClearFields {
        CLEAR_TIME,
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum TripFields {
        /**
         * Times come before dates here, with START_TIME at 0 and START_DATE at 1. The layout ends
         * with LONGITUDE and CHECKSUM and has no separate message date or time.
         */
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

    public enum EngineDataFields {
        /**
         * The utilisation values start at index 3 here, after status, hour meter and fuel level.
         */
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

    public enum AlarmFields {
        /**
         * Six flag positions, 0 to 5, come before HOUR_METER_VALUE at 6; CHECKSUM is at 11.
         */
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

    public enum TamperStatusFields {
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

    public enum ShortFields {
        HOUR_METER_VALUE,
        LATITUDE,
        LONGITUDE,
        DATE,
        TIME,
        CHECKSUM
    }

    public enum LocationFields {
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
    public enum ExtraCodes {
        /**
         * valueOf is case-sensitive and throws IllegalArgumentException for a name not listed, so
         * whoever looks up an unknown code must catch that.
         */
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
