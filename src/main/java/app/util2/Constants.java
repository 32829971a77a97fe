/*
 * Holds app-wide static values shared by other classes. These are the vehicle kind enum, lists of
 * vehicle codes and labels, the runtime permissions the app asks for, the SMS-received broadcast
 * action and several mutable configuration strings.
 */
package app.util2;

import android.Manifest;

import java.util.ArrayList;

public class Constants {

    // Flag to enable and disable a feature
    public static boolean ENABLE_FLAG = true ;

    // Enum to determine a Tractor / Combine
    public static enum VehicleType {
        Tractor, Combine
    }

    /**
     * The code and label lists are final references but start empty and stay mutable. Nothing here
     * fills them, so they hold only what other code adds.
     */
    public static final ArrayList<Integer> TRACTOR_CODES = new ArrayList<>();

    public static final ArrayList<Integer> COMBINE_CODES = new ArrayList<>();

    public static final ArrayList<String> TRACTOR_LABELS = new ArrayList<>();

    public static final ArrayList<String> COMBINE_LABELS = new ArrayList<>();

    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    public static String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * These strings start null and are not final, so any read before assignment sees null.
     */
    public static String CONFIG_VALUE_E;
    public static String CONFIG_VALUE_F;

    /**
     * computeChecksum reads SmsProtocol.CHECKSUM_MODULUS, not this field.
     */
    public static String CHECKSUM_MODULUS;

    public static String CHECKSUM_SUFFIX;

}
