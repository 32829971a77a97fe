/*
 * Builds, encodes and checks text frames of the form body, comma, decimal checksum, semicolon.
 * sendSms frames the message with addChecksum, which is computed over the plain text. It then
 * passes the frame through invertAscii and hands it to SmsManager. An inverted frame has no
 * commas, since ',' becomes 'S', so isChecksumValid works only on the plain form.
 */
package app.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;

import app.connectivity.ConnectivityHelper;
import app.util.AppLog;

import java.nio.charset.Charset;

public class SmsUtils {
    public static final String logTag = "c";

    /**
     * For example, "AB" becomes "AB,", with checksum 5 + 65 + 66 + 44 = 180, so the result is
     * "AB,180;". The comma is part of the checksummed text, and isChecksumValid relies on that.
     */
    public static String addChecksum(String message) {
        if (!message.endsWith(",")) {
            message = message + ",";
        }
        return message + computeChecksum(message) + ";";
    }

    /**
     * Sums the UTF-16 char values plus 5, then reduces modulo 65535, so the result lies between 0
     * and 65534.
     */
    public static int computeChecksum(String smsMsg) {
        int constant = 5;
        int module = 65535;
        int checkSum = constant;
        for (char c : smsMsg.toCharArray()) {
            checkSum += (int) c;
        }
        int checkSumModulo = checkSum % module;
        AppLog.verbose("SMSUtils", "CheckSum total: " + checkSum);
        return checkSumModulo;
    }

    /**
     * Each byte c becomes ~c with bit 7 cleared, which equals 127 - c for values 0 to 127. So 'A'
     * (65) becomes '>' (62) and ',' (44) becomes 'S' (83). Applying the method twice restores the
     * text. Characters outside US-ASCII become '?' through getBytes before the inversion.
     */
    public static String invertAscii(String smsMessage) {
        byte[] message = smsMessage.getBytes(Charset.forName("US-ASCII"));
        byte[] newMessageBytes = new byte[message.length];
        for (int i = 0; i < message.length; i++) {
            byte asciiCode = message[i];
            asciiCode = (byte) (~asciiCode);
            byte temp = (byte) (asciiCode & ((-1 << 7) ^ 0xFF));
            newMessageBytes[i] = temp;
        }
        smsMessage = new String(newMessageBytes, Charset.forName("US-ASCII"));
        return smsMessage;
    }

    /**
     * Parses the value, divides it by SmsCodes.hourMeterScale and formats the result with
     * Float.toString. For example, "250" with a scale of 10 gives "25.0". Unparseable text is
     * returned unchanged. Because the division is in float, a scale of 0 gives "Infinity", or
     * "NaN" for an input of "0". A null input makes parseFloat throw NullPointerException, which
     * this catch does not cover.
     */
    public static String getScaledHourMeterValue(String hourMeterValue) {
        String hourMeterValueScaled = hourMeterValue;
        try {

            Float hourMeterValueFloat = Float.parseFloat(hourMeterValue);
            String logTag = SmsUtils.logTag;
            AppLog.verbose(logTag, "in getScaledHourMeterValue(). hourMeterValue: " + hourMeterValueFloat);
            Float hourMeterValueScaledFloat = hourMeterValueFloat / SmsCodes.hourMeterScale;
            AppLog.verbose(logTag, "in getScaledHourMeterValue(). hourMeterValueScaled: " + hourMeterValueScaledFloat);
            hourMeterValueScaled = hourMeterValueScaledFloat.toString();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AppLog.error(logTag, "in getScaledHourMeterValue(). Exception: " + e.getMessage());
        }

        return hourMeterValueScaled;
    }

    /**
     * Splits at the last comma: "AB,180;" gives "AB," and "180", and the final character is
     * dropped whatever it is. The result is true when 180 equals computeChecksum("AB,"). Null,
     * empty, commaless or non-numeric input yields false, and so does any exception.
     */
    public static boolean isChecksumValid(String message) {
        boolean isValid = false;
        try {
            if (!TextUtils.isEmpty(message)) {
                int index = message.lastIndexOf(',');
                if (-1 != index) {
                    String txtNew = message.substring(0, index + 1);
                    String checksum = message.substring(index + 1, message.length() - 1);
                    isValid = Integer.parseInt(checksum) == computeChecksum(txtNew);
                } else {
                    AppLog.error(logTag, "in isCheckSumValid(). Message doesn't contain SEPARATOR!");
                }
            } else {
                AppLog.error(logTag, "in isCheckSumValid(). Message null or empty!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(logTag, "Exception: " + e.getMessage());
        }
        AppLog.verbose(logTag, "in isCheckSumValid(). returning isValid: " + isValid);
        return isValid;
    }

    /**
     * Returns without sending when airplane mode is on, and that check can also show the airplane
     * dialog. Send failures are caught and only printed, so the caller gets no return value or
     * exception either way.
     */
    public static void sendSms(Context context, String mobileNumber, String serviceCenterNumber, String message, PendingIntent sentPendingIntent, PendingIntent
            deliveryPendingIntent) {

        if (ConnectivityHelper.isAirplaneModeOn(context)) {
            return;
        }
        try {
            String textCheckSumAppended = addChecksum(message);
            AppLog.debug(logTag, "in sendSMS. destinationAddress: " + mobileNumber + "  & ....textCheckSumAppended: " + textCheckSumAppended);
            String textCheckSumAppendedInverted = invertAscii(textCheckSumAppended);
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(mobileNumber + "", serviceCenterNumber, textCheckSumAppendedInverted, sentPendingIntent, deliveryPendingIntent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
