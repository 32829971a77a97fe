/*
 * Static helpers that keep dealer details, search-category choices, the licence flag and
 * per-machine waiting tasks in SharedPreferences, copy the app's database file into the external
 * cache directory, check phone country codes, and repost the alert notification and launcher
 * badge. Most values live in the default SharedPreferences. Each getter reads one key with a fixed
 * default, and each setter writes that key back with apply(). Waiting tasks go to a separate
 * preferences file instead, which mirrors an in-memory map held by AppState. isDealerInfoComplete
 * and isCountryCodeWrong are built on the getters and on the string checks below them.
 */
package app.util;

import androidx.preference.PreferenceManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import app.util2.BadgeUtils;
import app.data.AlertStore;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.state.AppState;

import com.wellatec.jdtelelinkdealer.activity.MainTabActivity;
import com.wellatec.jdtelelinkmobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Map;

public class AppUtils {

    /**
     * Log tag passed to AppLog by every method in this class.
     */
    public static final String TAG = "g";

    public static void copyDbFile(Context context) {
        AppLog.verbose(TAG, "in copyDbFile");
        FileChannel src = null, dst = null;
        try {
            // getExternalCacheDir returns null when shared storage is unavailable. The canWrite
            // call then throws, and the catch below only logs the exception, so no copy is made.
            File sd = context.getExternalCacheDir();
            if (sd.canWrite()) {
                String currentDBPath;
                // From API 17 the path comes from the app's data directory. Older releases build
                // the path from the package name under /data.
                if (Build.VERSION.SDK_INT >= 17) {
                    AppLog.verbose(TAG, "in copyDbFile. in SDK_INT >= 17");
                    currentDBPath = context.getApplicationInfo().dataDir + "/databases/e_t_r_db";
                } else {
                    AppLog.verbose(TAG, "in copyDbFile. else SDK_INT >= 17");
                    currentDBPath = "/data/" + context.getPackageName() + "/databases/e_t_r_db";
                }

                File currentDB = new File(currentDBPath);
                // The copy keeps the database file name. FileOutputStream truncates any earlier
                // copy, so each call replaces the previous backup.
                File backupDB = new File(sd, "e_t_r_db");

                if (currentDB.exists()) {
                    src = new FileInputStream(currentDB).getChannel();
                    dst = new FileOutputStream(backupDB).getChannel();
                    // Copies src.size() bytes into the destination, starting at its position 0, in
                    // a single transferFrom call.
                    dst.transferFrom(src, 0, src.size());

                    AppLog.verbose(TAG, "in copyDbFile. transferFrom complete from " + currentDBPath + " to " + backupDB.getPath());
                } else {
                    AppLog.warning(TAG, "in copyDbFile. currentDB.exists() not @ " + currentDBPath);
                }
            } else {
                AppLog.warning(TAG, "in copyDbFile. sd.canWrite() not available");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.verbose(TAG, "in copyDbFile. Got exception:" + e.getMessage());
        } finally {
            // The channels are closed here so they are released on success and on failure alike.
            // Either one may still be null if opening it failed.
            try {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no country code has been saved, and isDealerInfoComplete treats that as
     * missing. The other dealer getters behave the same way for their keys.
     */
    public static String getDealerCountryCode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String countryCode = pref.getString("DEALER_MOB_COUNTRY_CODE", null);
        AppLog.verbose(TAG, "getDealerCountryCodeInSharedPrefs. countryCode: " + countryCode);
        return countryCode;
    }

    public static String getDealerMobNoOnly(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String mobNoOnly = pref.getString("DEALER_MOB_NO_ONLY", null);
        AppLog.verbose(TAG, "getDealerMobNoOnlyInSharedPrefs. mobNoOnly: " + mobNoOnly);
        return mobNoOnly;
    }

    public static String getDealerName(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String dealerName = pref.getString("DEALER_NAME", null);
        AppLog.verbose(TAG, "getDealerNameInSharedPrefs. dealer name: " + dealerName);
        return dealerName;
    }

    public static String getDealerShipName(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String dealershipName = pref.getString("DEALER_SHIP_NAME", null);
        AppLog.verbose(TAG, "getDealerShiNameInSharedPrefs. dealership name: " + dealershipName);
        return dealershipName;
    }
    /**
     * Defaults to false, so a fresh install counts as not yet agreed until
     * setIsLicenceAgreed(true) runs.
     */
    public static boolean getIsLicenceAgreed(Context context) {
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAgreed = mSharedPrefs.getBoolean("KEY_IS_LICENCE_AGREED", false);
        AppLog.verbose(TAG, "in getIsLicenceAgreed. isAgreed: " + isAgreed);
        return isAgreed;
    }

    /**
     * Builds the Intent that showBadgeNotification attaches to the alert notification.
     * FLAG_ACTIVITY_NEW_TASK allows the activity to start from a non-activity Context. The action
     * and the boolean extra let the started screen tell that it came from a notification. On the
     * pre-Android-8 path, buildNotification calls setFlags on this Intent, which replaces NEW_TASK
     * with CLEAR_TOP and SINGLE_TOP.
     */
    public static Intent getAlertIntent(Context context) {
        Intent intent = new Intent(context, MainTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com_jd_activity.ACTION_ALERT_RECEIVED");
        intent.putExtra("KEY_FLAG_STARTED_APP_FROM_NOTIFICATION", true);
        return intent;
    }

    /**
     * Alert and customer search choices use separate keys, so each list remembers its own
     * category. Both fall back to "Search by Name" when nothing is saved.
     */
    public static String getSelectCategoryAlert(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String selectCategoryAlert = pref.getString(AppKeys.selectedSearchCategoryAlertKey, "Search by Name");
        AppLog.verbose(TAG, "getSelectCategoryCust. selectCategoryAlert" + selectCategoryAlert);
        return selectCategoryAlert;
    }

    public static String getSelectCategory(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String selectCategory = pref.getString(AppKeys.selectedSearchCategoryCustKey, "Search by Name");
        AppLog.verbose(TAG, "getSelectCategoryCust. selectCategory" + selectCategory);
        return selectCategory;
    }

    /**
     * Looks up the task that setWaitingTask saved in its own preferences file. Keys are machine
     * ids written as decimal strings, so each key is parsed back and compared. The first match is
     * returned, and null when no key matches. A key that is not a decimal integer makes parseInt
     * throw NumberFormatException, which reaches the caller.
     */
    public static String getWaitingTask(Context context, int machineId) {
        AppLog.verbose(TAG, "in getWaitingTask. machineId: " + machineId);
        SharedPreferences pref = context.getSharedPreferences("PREFS_WAITING_TASKS_OF_MACHINES", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            if (machineId == Integer.parseInt(entry.getKey().toString())) {
                return entry.getValue().toString();
            }
        }
        AppLog.warning(TAG, "in getWaitingTask. not task for machine- " + machineId);
        return null;
    }

    /**
     * Deletes the customer's machines through MachineRepository and counts the customer's alerts
     * through AlertStore, then only logs the figures; nothing is returned.
     */
    public static void handleCustDelete(Context context, DeviceInfo cust) {
        AppLog.verbose(TAG, "in handleCustDelete");

        // -1 marks a count that was never obtained. If deleteByCustomer throws, both counts stay
        // -1, and the two combine counts are -1 on every path.
        int totalTractorsDeleted = -1, totalCombinesDeleted = -1, totalTractorAlertsDeleted = -1, totalCombineAlertsDeleted = -1;
        try {
            totalTractorsDeleted = MachineRepository.getInstance(context).deleteByCustomer(cust);
            totalTractorAlertsDeleted = AlertStore.getInstance(context).countAlertsForCustomer(cust);
            totalCombinesDeleted = -1;
            totalCombineAlertsDeleted = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.verbose(TAG, "in handleCustDelete. totalTractorsDeleted: " + totalTractorsDeleted + " " +
                " totalCombinesDeleted:" + totalCombinesDeleted + " totalTractorAlertsDeleted" + totalTractorAlertsDeleted
                + " totalCombineAlertsDeleted" + totalCombineAlertsDeleted);

    }

    /**
     * Returns -1 when the deletion throws. Otherwise it returns how many of the machine's alerts were deleted.
     */
    public static int handleAlertDelete(Context context, AlertDetails machine) {
        int totalAlertsDeleted = -1;

        try {
            totalAlertsDeleted = AlertStore.getInstance(context).countAlertsForMachine(machine);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalAlertsDeleted;
    }

    /**
     * Returns false only for a trimmed code of 1 to 5 characters that is '+' followed by digits.
     * Example: " +91 " trims to "+91", which has length 3 and passes isStringNumericAndPlus, so
     * the result is false. "91" has no plus and "+" has no digits, so both give true. A null
     * argument throws at trim().
     */
    public static boolean isCountryCodeWrong(String countryCode) {
        countryCode = countryCode.trim();

        AppLog.verbose(TAG, "in isCountryCodeWrong. countryCode: " + countryCode);

        // The length check runs first, so an empty string never reaches isStringNumericAndPlus,
        // where substring(1) would throw on it.
        if (1 <= countryCode.length() && countryCode.length() <= 5 && isStringNumericAndPlus(countryCode)) {
            return false;
        } else {
            AppLog.verbose(TAG, "in isCountryCodeWrong. first if");
            return true;
        }
    }

    /**
     * True only when all four dealer fields are saved and non-empty. TextUtils.isEmpty counts a
     * null from an unset key as empty.
     */
    public static boolean isDealerInfoComplete(Context context) {
        if (TextUtils.isEmpty(getDealerShipName(context)) || TextUtils.isEmpty(getDealerName(context)) ||
                TextUtils.isEmpty(getDealerCountryCode(context)) || TextUtils.isEmpty(getDealerMobNoOnly(context))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Needs at least one character, and every character must be an ASCII digit 0-9. An empty
     * string gives false and a null throws.
     */
    public static boolean isStringNumeric(String strToCheck) {
        boolean isNumeric = strToCheck.matches("[0-9]+");

        AppLog.verbose(TAG, "in isStringNumeric. isNumeric: " + isNumeric);
        return isNumeric;
    }

    /**
     * Checks the plus sign and the digits separately. The first character is dropped whatever it
     * is, and the rest must be one or more digits. So "+44" gives true, "044" gives false because
     * it lacks the plus, and "+" gives false because nothing is left to match. The argument must
     * be non-empty, since substring(1, 0) throws.
     */
    public static boolean isStringNumericAndPlus(String strToCheck) {
        AppLog.verbose(TAG, "in isStringNumericAndPlus. strToCheck: " + strToCheck);
        boolean startsWithPlus = strToCheck.startsWith("+");
        AppLog.verbose(TAG, "in isStringNumericAndPlus. startsWithPlus: " + startsWithPlus);

        String strAfterReplace = strToCheck.substring(1, strToCheck.length());
        AppLog.verbose(TAG, "in isStringNumericAndPlus. after replace - strAfterReplace: " + strAfterReplace);

        boolean isNumeric = strAfterReplace.matches("[0-9]+");
        AppLog.verbose(TAG, "in isStringNumericAndPlus. isNumeric: " + isNumeric);
        return isNumeric && startsWithPlus;
    }

    public static void setDealerCountryCode(Context context, String countryCode) {
        AppLog.verbose(TAG, "in setDealerCountryCodeInSharedPrefs. countryCode: " + countryCode);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("DEALER_MOB_COUNTRY_CODE", countryCode);
        // apply() updates memory at once and writes to disk in the background, so a later getter
        // on the same preferences already sees the new value.
        editor.apply();
    }

    public static void setDealerMobNoOnly(Context context, String mobNoOnly) {
        AppLog.verbose(TAG, "in setDealerMobNoOnlyInSharedPrefs. mobNoOnly: " + mobNoOnly);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("DEALER_MOB_NO_ONLY", mobNoOnly);
        editor.apply();
    }

    public static void setDealerName(Context context, String dealerName) {
        AppLog.verbose(TAG, "in setDealerNameInSharedPrefs: " + dealerName);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("DEALER_NAME", dealerName);
        editor.apply();
    }

    public static void setDealerShipName(Context context, String dealerShipName) {
        AppLog.verbose(TAG, "in setDealerShiNameInSharedPrefs: " + dealerShipName);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("DEALER_SHIP_NAME", dealerShipName);
        editor.apply();
    }

    public static void setIsLicenceAgreed(Context context, boolean isAgreed) {
        AppLog.verbose(TAG, "in setIsLicenceAgreed. isAgreed: " + isAgreed);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("KEY_IS_LICENCE_AGREED", isAgreed);
        editor.apply();
    }

    public static void setSelectCategoryAlert(Context context, String selectCategoryAlert) {
        AppLog.verbose(TAG, "in setSelectCategoryCust: " + selectCategoryAlert);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(AppKeys.selectedSearchCategoryAlertKey, selectCategoryAlert);
        editor.apply();
    }

    public static void setSelectCategory(Context context, String selectCategory) {
        AppLog.verbose(TAG, "in setSelectedSearchCategoryCust: " + selectCategory);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(AppKeys.selectedSearchCategoryCustKey, selectCategory);
        editor.apply();
    }

    /**
     * Puts the task into the shared map in AppState, then writes every entry of that map to the
     * preferences file, not only the new one. Keys become decimal strings that getWaitingTask
     * parses back, and entries present only in the file are left untouched. A null task or machine
     * id makes toString throw while the entries are written.
     */
    public static void setWaitingTask(Context context, Integer machineId, String task) {
        AppLog.verbose(TAG, "in setWaitingTask. machineId: " + machineId + ", task: " + task);

        AppState.getLabelsById().put(machineId, task);
        SharedPreferences sharedPrefs = context.getSharedPreferences("PREFS_WAITING_TASKS_OF_MACHINES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        for (Map.Entry<Integer, String> entry : AppState.getLabelsById().entrySet()) {
            AppLog.verbose(TAG, "in setWaitingTask. entry.getKey(): " + entry.getKey() + " & entry.getValue(): "
                    + entry.getValue());
            editor.putString(entry.getKey().toString(), entry.getValue().toString());
        }
        editor.apply();
    }

    /**
     * Reposts the alert notification and refreshes the launcher badge from counts already stored.
     * Neither count changes, because each is written back with the value just read.
     */
    public static void showBadgeNotification(Context context) {
        AppLog.verbose(TAG, "in showBadgeNoit");
        int notiCount = 0;
        try {
            notiCount = NotificationHelper.getNotificationCount(context);
            // A stored count of 0 posts nothing and leaves any notification already shown as it
            // is.
            if (notiCount > 0) {
                String title = context.getString(R.string.alert_received_title);
                String subTitle = notiCount + " " + context.getString(R.string.notification_msg);
                // The fixed id 999 makes each call replace the same notification instead of adding
                // another. The arguments give a notification that is not ongoing and is cancelled
                // on tap, carries the alert intent and the count as its number, has vibration and
                // lights on, and plays no new-alert sound. Example: a count of 3 gives the text "3
                // " followed by the notification_msg string.
                NotificationHelper.showOngoingNotification(context, 999, subTitle, title, subTitle,
                        false, true, AppUtils.getAlertIntent(context), notiCount, true,
                        true, false);
                NotificationHelper.setNotificationCount(context, notiCount);
                AppLog.verbose(TAG, "Notification count shown in showBadgeNoti" + notiCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(TAG, "Exception from NotificationUtils" + e.getLocalizedMessage());
        }

        // The badge update has its own try block, so a failure while posting the notification does
        // not stop it.
        try {
            int badgeCount = BadgeUtils.getBadgeCount(context);
            if (badgeCount > 0) {
                BadgeUtils.setBadgeCount(context, badgeCount);
                BadgeUtils.updateLauncherBadge(context, badgeCount);
                AppLog.verbose(TAG, "Badge count shown in showBadgeNoti" + badgeCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(TAG, "Exception from BadgeUtils" + e.getLocalizedMessage());
        }
    }
}
