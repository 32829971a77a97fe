/*
 * Helpers for a comma-separated SMS protocol: they add an additive checksum to outgoing text,
 * optionally scramble it, send it through the default SmsManager, and can forward a copy to a
 * configured number. The send methods always add the checksum before any scrambling, so the
 * checksum covers the plain text. Because encryptText is its own inverse, a receiver must run
 * encryptText on received text before calling verifyChecksum. The numeric helpers turn raw reading
 * strings into scaled values using divisors from SmsProtocol, and forwarding depends on numbers,
 * flags and end dates read from AppUtils.
 */
package app.sms2;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;

import app.connectivity.ConnectivityHelper;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.Logger;

import java.nio.charset.Charset;

public class SmsHelper {

    public static final String TAG = "d";

    /**
     * Makes sure the text ends with a comma, so the checksum covers that trailing separator, just
     * as verifyChecksum recomputes it over everything up to and including the last comma; the
     * result has the form "text,<checksum><SEPARATOR>".
     */
    public static String appendChecksumWithSeparator(String text) {
        if (!text.endsWith(",")) {
            text = text + ",";    // append SMS parameter separator for checksum calculation purpose
        }

        text += computeChecksum(text) + SmsProtocol.SEPARATOR;   // now append checksum suffix for SMS

        return text;
    }

    /**
     * Unlike appendChecksumWithSeparator, adds no comma first, so the checksum covers exactly the
     * text as given and the caller decides where any separator goes.
     */
    public static String appendChecksum(String text) {

        text += computeChecksum(text) + SmsProtocol.SEPARATOR;      // append checksum suffix for SMS

        return text;
    }

    /**
     * Sums the UTF-16 code of every char onto CHECKSUM_ASCII_BASE and reduces the total modulo
     * CHECKSUM_MODULUS; for "A," the sum is base + 65 + 44 = base + 109 before the modulo, and an
     * empty string yields base modulo the modulus.
     */
    public static int computeChecksum(String message) {

        char[] chars = message.toCharArray();

        int checksum = SmsProtocol.CHECKSUM_ASCII_BASE;

        for (char c : chars) {
            checksum += c;
        }

        checksum = checksum % SmsProtocol.CHECKSUM_MODULUS;

        return checksum;
    }

    public static String encryptText(String text) {
        // Characters outside US-ASCII become the charset's replacement byte '?', so each char maps
        // to exactly one byte and the output length matches the input length.
        byte[] bytes = text.getBytes(Charset.forName("US-ASCII"));

        byte[] cipher = new byte[bytes.length];


        // Perform the encryption
        for (int i = 0; i < bytes.length; i++) {
            // Inverting the low seven bits maps each byte b in 0..127 to 127 - b, so 'A' (65)
            // becomes 62 ('>'); every result stays in ASCII range, and applying the method twice
            // gives back the original text.
            cipher[i] = (byte) ((~bytes[i] & 0x07F));
        }

        text = new String(cipher, Charset.forName("US-ASCII"));

        //return encrypted text
        return text;
    }



    /**
     * Divides the parsed value by SmsProtocol.scalingFactorK and returns it through
     * Float.toString, so whole results keep a ".0" (with a divisor of 10, "125" gives "12.5" and
     * "200" gives "20.0"); unparsable input is logged and returned unchanged, while null makes
     * Float.parseFloat throw a NullPointerException, which is not caught here.
     */
    public static String scaleReadingK(String readingK) {
        String scaledReadingK = readingK;

        try {
            Float readingKFloat = Float.parseFloat(readingK);
            Float readingFloat = readingKFloat / SmsProtocol.scalingFactorK;

            scaledReadingK = readingFloat.toString();

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Logger.logError(TAG, "Exception: "+nfe.getMessage());
        }

        return scaledReadingK;
    }

    /**
     * Same parse, divide and fall back to the input as scaleReadingK, but divides by
     * SmsProtocol.scalingFactorI.
     */
    public static String scaleReadingI(String readingI) {
        String scaledReadingI = readingI;

        try {
            Float readingIFloat = Float.parseFloat(readingI);
            Float readingFloat = readingIFloat / SmsProtocol.scalingFactorI;

            scaledReadingI = readingFloat.toString();

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Logger.logError(TAG, "Exception: "+nfe.getMessage());
        }

        return scaledReadingI;
    }

    /**
     * Same pattern, divided by SmsProtocol.scalingFactorF.
     */
    public static String scaleReadingF(String readingF) {
        String scaledReadingF = readingF;

        try {
            Float readingFFloat = Float.parseFloat(readingF);
            Float readingFloat = readingFFloat / SmsProtocol.scalingFactorF;

            scaledReadingF = readingFloat.toString();

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Logger.logError(TAG, "Exception: "+nfe.getMessage());
        }

        return scaledReadingF;
    }

    /**
     * Same pattern, divided by SmsProtocol.scalingFactorH.
     */
    public static String scaleReadingH(String readingH) {
        String scaledReadingH = readingH;

        try {
            Float readingHFloat = Float.parseFloat(readingH);
            Float readingFloat = readingHFloat / SmsProtocol.scalingFactorH;

            scaledReadingH = readingFloat.toString();

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Logger.logError(TAG, "Exception: "+nfe.getMessage());
        }

        return scaledReadingH;
    }

    /**
     * Same pattern, divided by SmsProtocol.scalingFactorJ.
     */
    public static String scaleReadingJ(String readingJ) {
        String scaledReadingJ = readingJ;

        try {
            Float readingJFloat = Float.parseFloat(readingJ);
            Float readingFloat = readingJFloat / SmsProtocol.scalingFactorJ;

            scaledReadingJ = readingFloat.toString();

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Logger.logError(TAG, "Exception: "+nfe.getMessage());
        }

        return scaledReadingJ;
    }

    /**
     * Uses the same divisor as scaleReadingK, so a fuel value and a K reading scale identically.
     */
    public static String scaleFuelK(String fuelK) {
        String scaledReadingFuelK = fuelK;

        try {
            Float fuelKFloat = Float.parseFloat(fuelK);
            Float readingFloat = fuelKFloat / SmsProtocol.scalingFactorK;

            scaledReadingFuelK = readingFloat.toString();

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Logger.logError(TAG, "Exception: "+nfe.getMessage());
        }

        return scaledReadingFuelK;
    }

    /**
     * Also divides by scalingFactorK, giving the same output as scaleReadingK for the same input.
     */
    public static String scaleDistanceK(String distanceK) {
        String scaledReadingDistanceK = distanceK;

        try {
            Float distanceKFloat = Float.parseFloat(distanceK);
            Float readingFloat = distanceKFloat / SmsProtocol.scalingFactorK;

            scaledReadingDistanceK = readingFloat.toString();

        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            Logger.logError(TAG, "Exception: "+nfe.getMessage());
        }

        return scaledReadingDistanceK;
    }


    /**
     * Divides by SmsProtocol.hourMeterScalingFactor and writes both the raw and the scaled value
     * to the file log; on a parse failure the input string comes back unchanged.
     */
    public static String scaleHourMeterValue(String hourmeterValue) {
        String scaledReadingG = hourmeterValue;
        try {
            Float hourmeterValueFloat = Float.parseFloat(hourmeterValue);
            Logger.logInfoWithFile(TAG, "in getScaledHourMeterValue(). hourMeterValue: " + hourmeterValueFloat);

            Float hourMeterValueScaled = hourmeterValueFloat / SmsProtocol.hourMeterScalingFactor;
            Logger.logInfoWithFile(TAG, "in getScaledHourMeterValue(). hourMeterValueScaled: " + hourMeterValueScaled);

            scaledReadingG = hourMeterValueScaled.toString();

        } catch (NumberFormatException n) {
            n.printStackTrace();
            Logger.logError(TAG, "Exception: " + n.getMessage());
        }

        return scaledReadingG;
    }

    /**
     * Same pattern, divided by SmsProtocol.scalingFactorG.
     */
    public static String scaleReadingG(String readingG) {
        String scaledReadingG = readingG;
        try {
            Float readingGFloat = Float.parseFloat(readingG);
            Float readingFloat = readingGFloat / SmsProtocol.scalingFactorG;

            scaledReadingG = readingFloat.toString();

        } catch (NumberFormatException n) {
            n.printStackTrace();
            Logger.logError(TAG, "Exception: "+n.getMessage());
        }

        return scaledReadingG;
    }

    /**
     * Use this when **signed** analog value needs to be SCALED by SmsProtocol.MAX_DAC_SIZE
     * else use {@link #scaleReadingK(String)}.
     * @param textPart
     * @return
     */
    public static double parseSignedScaled(String textPart) {

        double value = 0;

        try {

            // TextUtils.isEmpty covers both null and "", and either one yields 0.
            if (TextUtils.isEmpty(textPart)) {
                return value;
            }

            // An explicit sign is stripped before parsing and then applied by hand, so "+512" and
            // "512" give the same value and "-512" gives its negation, each divided by
            // MAX_DAC_SIZE; unparsable text is logged and still returns 0.
            if (textPart.startsWith("+")) {
                value = Double.parseDouble(textPart.substring(1)) / SmsProtocol.MAX_DAC_SIZE;
            } else if (textPart.startsWith("-")) {
                value = (-1 * Double.parseDouble(textPart.substring(1))) / SmsProtocol.MAX_DAC_SIZE;
            } else {
                value = Double.parseDouble(textPart) / SmsProtocol.MAX_DAC_SIZE;
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
            Logger.logError(TAG, "Exception: "+e.getMessage());
        }
        return value;
    }


    /**
     *
     * @param messageText expecting <b>separated checksum suffixed</b> SMS message
     * @return
     */
    public static boolean verifyChecksum(final String messageText) {
        // The message is expected to look like "body,<checksum><one trailing char>"; any failure
        // path leaves the result false rather than throwing.
        boolean verified = false;

        try {
            if (!TextUtils.isEmpty(messageText)) {

                int checksumIndex = messageText.lastIndexOf(',');

                if (-1 != checksumIndex) {

                    // Everything up to and including the last comma, matching what
                    // appendChecksumWithSeparator checksummed.
                    String msgTextWithoutChecksum = messageText.substring(0, checksumIndex + 1);  // checksum is computed including the trailing separator

                    // The digits between the last comma and the final character, whatever that
                    // final character is; if the comma is the last character, the end index falls
                    // before the start, and the resulting exception is caught below, giving false.
                    String receivedChecksum = messageText.substring(checksumIndex + 1, messageText.length() - 1);

                    int actualChecksum = computeChecksum(msgTextWithoutChecksum);

                    // A non-numeric checksum field throws NumberFormatException here, which the
                    // general catch turns into false.
                    if (Integer.parseInt(receivedChecksum) == actualChecksum) {
                        verified = true;
                    }

                } else {    // Message Checksum Index not found....
                    Logger.logWarning(TAG, "Message doesn't contain SEPARATOR!");
                }

            } else {
                Logger.logWarning(TAG, "Message null or empty!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Exception: "+e.getMessage());
        }
        return verified;
    }

    /**
     * Sends the message as given, with no checksum or scrambling, to the monitor forwarding
     * number; it stops quietly when airplane mode is on or when a stored end date exists and today
     * is after it, and any exception is printed and swallowed.
     */
    public static void sendMonitorSms(Context context, String smsc, String message, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // no need to send sms if Airplane Mode is ON
        if (ConnectivityHelper.isAirplaneModeOn(context)) {
            return;
        }

        try {
            String endDate = AppUtils.getMsgForwardingEndDate(context);
            if (!TextUtils.isEmpty(endDate)) {
                String todayDate = DateUtils.getTodayDate();
                //check endDate
                if (DateUtils.isFirstDateAfterSecond(todayDate, endDate)) {
                    Logger.logWarning(TAG, "in sendMonitorSMSForwardMsg. endDate expired, not Forwarding Monitor SMS");
                    return;
                }
            }

            String msgForwardingNo = AppUtils.getMsgForwardingNo(context);
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(msgForwardingNo, smsc, message, sentIntent, deliveryIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendTractorLocationQuery(Context context, String toAddress, String smsc, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        try {
            Logger.logInfoWithFile(TAG, "in sendQueryMessageForTractorLocation");

            // The query goes through sendSmsWithoutSeparator, so "Q10=" gets its checksum directly
            // after the "=" with no comma in between.
            String message = "Q10=";
            sendSmsWithoutSeparator(context, toAddress, smsc, message, sentIntent, deliveryIntent);

            // send forwarding sms, if enabled
            if (AppUtils.getIsMsgForwardEnabled(context)) {
                // This forwarded copy carries the bare query without checksum or scrambling,
                // prefixed by the destination and a comma.
                message = toAddress +","+message;
                sendMonitorSms(context, smsc, message,null,null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as sendTractorLocationQuery with the "Q3=" query.
     */
    public static void sendTractorLocationQ3Query(Context context, String toAddress, String smsc, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        try {
            Logger.logInfoWithFile(TAG, "in sendQueryQ3MessageForTractorLocations. destAddress: "+toAddress);

            String message = "Q3=";
            sendSmsWithoutSeparator(context, toAddress, smsc, message, sentIntent, deliveryIntent);

            // send forwarding sms, if enabled
            if (AppUtils.getIsMsgForwardEnabled(context)) {
                message = toAddress +","+message;
                sendMonitorSms(context, smsc, message,null,null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The log shows the message before the checksum is added; the checksum is always added, but
     * scrambling happens only when SmsProtocol.checksumEnabled is true.
     */
    public static void sendSms(Context context, String toAddress, String smsc, String message, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // no need to send sms if Airplane Mode is ON
        if (ConnectivityHelper.isAirplaneModeOn(context)) {
            return;
        }

        try {
            Logger.logInfoWithFile(TAG, "in sendSMS. destinationAddress: "+ toAddress + "  &  text: "+message);

            message = appendChecksumWithSeparator(message);

            // encrypt SMS before sending
            if(SmsProtocol.checksumEnabled) {
                message = encryptText(message);
            }

            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(toAddress, smsc, message, sentIntent, deliveryIntent);

            // send forwarding sms, if enabled
            if (AppUtils.getIsMsgForwardEnabled(context)) {
                // The forwarded copy is the text exactly as sent (checksummed and possibly
                // scrambled), with the destination added in plain text in front; it passes a null
                // smsc and null intents, so it reports no send or delivery status.
                message = toAddress +","+message;
                sendMonitorSms(context, null, message,null,null);
            }
        } catch (IllegalArgumentException e) {
            Logger.logError(TAG, "in sendSMS. Got exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds no checksum, so the caller must pass text already in its final form; only the optional
     * scrambling is applied.
     */
    public static void sendQ10Query(Context context, String toAddress, String smsc, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // no need to send sms if Airplane Mode is ON
        if (ConnectivityHelper.isAirplaneModeOn(context)) {
            return;
        }

        try {
            Logger.logInfoWithFile(TAG, "in sendSMSForQ10Query. text: " + text + ".....destinationAddress: "+toAddress);

            if (SmsProtocol.checksumEnabled) {
                text = encryptText(text);
            }
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(toAddress, smsc, text, sentIntent, deliveryIntent);

            // send forwarding sms, if enabled
            if (AppUtils.getIsMsgForwardEnabled(context)) {
                text = toAddress +","+text;
                sendMonitorSms(context, smsc, text,null,null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The checksum is appended without adding a comma first; scrambling follows only when
     * SmsProtocol.checksumEnabled is true, so the checksum always covers the plain text.
     */
    public static void sendSmsWithoutSeparator(Context context, String toAddress, String smsc, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // no need to send sms if Airplane Mode is ON
        if (ConnectivityHelper.isAirplaneModeOn(context)) {
            return;
        }

        try {
            text = appendChecksum(text);
            Logger.logInfoWithFile(TAG, "in sendSMSWithoutAppendingSeparator. textCheckSumAppended: " + text);

            if (SmsProtocol.checksumEnabled) {
                text = encryptText(text);
                Logger.logInfoWithFile(TAG, "in sendSMSWithoutAppendingSeparator. textEncrypted: "+text+"....destinationAddress: " + toAddress);
            }
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(toAddress, smsc, text, sentIntent, deliveryIntent);

            // send forwarding sms, if enabled
            if (AppUtils.getIsMsgForwardEnabled(context)) {
                text = toAddress +","+text;
                sendMonitorSms(context, null, text,null,null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors sendMonitorSms but reads the usage forwarding number and its own end date, so the
     * two kinds of forwarding can expire independently.
     */
    public static void sendUsageAlert(Context context, String smsc, String message, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // no need to send sms if Airplane Mode is ON
        if (ConnectivityHelper.isAirplaneModeOn(context)) {
            return;
        }

        try {
            String endDate = AppUtils.getUsageForwardingEndDate(context);
            if (!TextUtils.isEmpty(endDate)) {
                String todayDate = DateUtils.getTodayDate();
                //check endDate
                if (DateUtils.isFirstDateAfterSecond(todayDate, endDate)) {
                    Logger.logInfoWithFile(TAG, "in sendUsageAlertMsg. endDate expired, not Forwarding Access SMS");
                    return;
                }
            }

            String msgForwardingNo = AppUtils.getUsageForwardingNo(context);
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(msgForwardingNo, smsc, message, sentIntent, deliveryIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
