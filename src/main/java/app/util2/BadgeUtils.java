/*
 * Keeps an unseen-alert count in the default shared preferences and pushes a count to the launcher
 * icon by broadcast. Storing and showing are separate steps: setBadgeCount only saves and
 * updateLauncherBadge only broadcasts, so a caller changing the count must call both.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app icon's badge: the count of unseen alerts kept in the default preferences and shown on
 * the launcher through the badge-count broadcast that launchers listen for.
 */
public class BadgeUtils {
    public static final String TAG = BadgeUtils.class.getSimpleName();
    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static int getBadgeCount(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("KEY_BADGE_COUNT", 0);
    }

    public static void setBadgeCount(Context context, int badgeCount) {
        Logger.logInfoWithFile(TAG, "in setBadgeCount. badgeCount: " + badgeCount);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("KEY_BADGE_COUNT", badgeCount).apply();
    }

    public static void updateLauncherBadge(Context context, int badgeCount) {
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name extra is added only when the package has a launch intent with a
        // component.
        if (launcher != null && launcher.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }

    public static void clearBadge(Context context) {
        // Shows zero on the icon but leaves the stored count unchanged.
        updateLauncherBadge(context, 0);
    }
}
