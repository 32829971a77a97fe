/*
 * Groups constant names by message kind and holds the divisor hourMeterScale.
 * SmsUtils.getScaledHourMeterValue reads that divisor on each call, so changing it at run time
 * affects every later scaled value.
 */
package app.sms;

public class SmsCodes {


    /**
     * Divisor applied by getScaledHourMeterValue. At 1 the hour meter value is unchanged apart
     * from float formatting, for example "120" becomes "120.0".
     */
    public static int hourMeterScale = 1;


    public static enum MessageType {
        Q1,
        D,
        I10,
        I12
    }



    public static enum RegistrationField {
        REGISTRATION_STATUS,
        MOBILE_NUMBER,
        CHECKSUM
    }
    /**
     * The first five constants name the same conditions as Alert.alertCodes, in the same order. No
     * code here ties the two together.
     */
    public static enum AlertField {

        SIM_CARD_TAMPER,
        GPS_ANTENNA_TAMPERED,
        ENGINE_PRESSURE_LOW,
        ENGINE_COOLANT_TEMP_HIGH,
        SERVICE_DUE,
        TELE_DEV_NO,
        HOUR_METER_VALUE,
        DATE,
        TIME,
        CHECKSUM
    }
    public static enum ResponseType {

        Q1_RESPONSE_TRACTOR_REGISTER,
        Q1_RESPONSE_COMBINE_REGISTER,
        Q1_RESPONSE_TRACTOR_UN_REGISTER,
        Q1_RESPONSE_COMBINE_UN_REGISTER,
        Q1_RESPONSE_DEALER_REGISTER_TRACTOR,
        Q1_RESPONSE_DEALER_REGISTER_COMBINE,
        D_RESPONSE_ALERT,
        I10_RESPONSE_VALUE_ACCEPT,
        I12_RESPONSE_VALUE_ACCEPT,
    }


    public static enum ReportField {
        I_STATUS,
        LAT,
        LONG,
        DATE,
        TIME,
        CHECKSUM
    }
}
