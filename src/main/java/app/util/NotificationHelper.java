/*
 * Builds and posts the app's alert notifications and keeps a notification count in the default
 * SharedPreferences. showOngoingNotification picks the path by API level. On Android 8 and later,
 * postChannelNotification creates a high-importance channel keyed by the notification id and posts
 * a messaging-style notification. On older releases, buildNotification makes a big-text
 * notification, which is posted from showOngoingNotification. Both paths wrap the caller's Intent
 * in a PendingIntent whose request code is the notification id.
 */
package app.util;

import androidx.preference.PreferenceManager;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.graphics.drawable.IconCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.wellatec.jdtelelinkmobile.R;

import java.util.Date;

public class NotificationHelper {

    /**
     * Log tag passed to AppLog by this class.
     */
    public static final String TAG = "f";

    public static Notification buildNotification(Context context, int notificationId, String contentTitle, String contentText, String ticker,
                                                 Intent notificationIntent, boolean isOngoing, boolean setOnlyOnce, Integer number, boolean isVibrate,
                                                 boolean isFlashEnabled, boolean isNewAlert) {
        // setFlags replaces any flags already on this Intent, and the caller sees the change
        // because the same object is modified. CLEAR_TOP with SINGLE_TOP lets a running instance
        // of the target activity receive the intent instead of a new copy being stacked.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using notificationId as the request code keeps PendingIntents for different ids apart.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent for the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // This builder runs only below Android 8, where the channel id is not used.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel_id");
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setContentTitle(contentTitle);

        // Small icon and accent colour depend on the API level
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.tractor);
            notificationBuilder.setColor(context.getResources().getColor(R.color.jd_green));
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(isOngoing);
        notificationBuilder.setAutoCancel(setOnlyOnce);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker(ticker);

        // Big text style so that long text is not cut off
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The expanded view shows the ticker text rather than contentText.
        bigTextStyle.bigText(ticker);
        notificationBuilder.setStyle(bigTextStyle);

        if (null != number) {
            notificationBuilder.setNumber(number);
        }
        if (isVibrate) {
            // The pattern waits 1000 ms, then vibrates for 1000 ms.
            notificationBuilder.setVibrate(new long[]{1000, 1000});
        }
        if (isFlashEnabled) {
            // Red light, 3000 ms on and 3000 ms off, where the device supports it.
            notificationBuilder.setLights(Color.RED, 3000, 3000);
        }
        if (isNewAlert) {
            // Each setSound call replaces the previous one, so the sound that takes effect is
            // Settings.System.DEFAULT_NOTIFICATION_URI.
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setSound(Uri.parse("uri://jd_track_uri.mp3"));
            notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        Notification notification = notificationBuilder.build();
        if (null != number) {
            // The count is also written directly to the number field of the built Notification.
            notification.number = number;
        }
        return notification;
    }

    /**
     * An id of 0 or more cancels that single notification, -1 cancels all of the app's
     * notifications, and any lower id does nothing.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationId > -1) {
            notificationManager.cancel(notificationId);
        } else if (notificationId == -1) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Returns 0 when no count has been stored.
     */
    public static int getNotificationCount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int notiCount = pref.getInt("KEY_NOTIFICATION_COUNT", 0);
        AppLog.verbose(TAG, "in getNotificationCount. notiCount: " + notiCount);
        return notiCount;
    }

    /**
     * showOngoingNotification calls this only from Android 8 on. The channel uses
     * String.valueOf(id) as its id and the title as its name. Calling createNotificationChannel
     * again for an existing id updates the name and description but keeps the channel's
     * importance. On these releases the channel, not the builder, governs sound, vibration and
     * lights.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void postChannelNotification(Context context, int id, String title, String description, String pickuplocation, Intent notificationIntent, boolean isOngoing, boolean setOnlyOnce,
                                               Integer number, boolean isVibrate, boolean isFlashEnabled, boolean isNewAlert) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id of the channel.
        NotificationChannel mChannel = new NotificationChannel(String.valueOf(id), title, NotificationManager.IMPORTANCE_HIGH);
        // Configure the notification channel.
        mChannel.setDescription(pickuplocation);

        mNotificationManager.createNotificationChannel(mChannel);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, mChannel.getId());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.tractor);
        notificationBuilder.setColor(context.getResources().getColor(R.color.jd_green));
        notificationBuilder.setOngoing(isOngoing);
        notificationBuilder.setAutoCancel(setOnlyOnce);

        if (null != number) {
            notificationBuilder.setNumber(number);
        }
        if (isVibrate) {
            notificationBuilder.setVibrate(new long[]{1000, 1000});
        }
        if (isFlashEnabled) {
            notificationBuilder.setLights(Color.RED, 3000, 3000);
        }
        if (isNewAlert) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // The second setSound call replaces the first.
            notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        // Sender shown in the messaging style
        Person.Builder senderBuilder =
                new Person.Builder()
                        .setImportant(true)
                        .setName(title)
                        .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                        .setImportant(true);
        // The sender shows the title as its name and the launcher icon as its picture.
        Person sender = senderBuilder.build();

        // Messaging style carrying the description as its message
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(sender).addMessage(pickuplocation, new Date().getTime(), sender);

        // Issue the notification
        style.setBuilder(notificationBuilder);
        // setBuilder above has already attached the style, so build() produces the messaging
        // layout. Reusing an id replaces the notification already posted under it.
        mNotificationManager.notify(id, notificationBuilder.build());
    }

    public static void showOngoingNotification(Context context, int notificationId, String contentTitle, String contentText, String ticker,
                                               boolean isOngoing, boolean setOnlyOnce, Intent notificationIntent, Integer number, boolean isVibrate,
                                               boolean isFlashEnabled, boolean isNewAlert) {
        try {
            // Android 8 and above post through a notification channel
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Arguments are matched by position. contentTitle becomes the channel name and the
                // sender name, and ticker becomes the channel description and the message text.
                postChannelNotification(context, notificationId, contentTitle, contentText, ticker, notificationIntent, isOngoing, setOnlyOnce,
                        number, isVibrate, isFlashEnabled, isNewAlert);
            } else {
                // The parameter order differs between the two methods. Here isOngoing and
                // setOnlyOnce come before the Intent, while buildNotification takes them after it.
                Notification notification =
                        buildNotification(context, notificationId, contentTitle, contentText, ticker, notificationIntent, isOngoing, setOnlyOnce,
                                number, isVibrate, isFlashEnabled, isNewAlert);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);

                // Only the pre-Android-8 path logs success.
                AppLog.verbose(TAG, "in postOnGoingNotification. notified with contentText: " + ticker);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(TAG, "Exception in postOnGoingNotification" + e.getLocalizedMessage());
        }
    }

    /**
     * commit() writes to disk synchronously and blocks until it finishes, unlike the apply() calls
     * in AppUtils. Its boolean result is not checked.
     */
    public static void setNotificationCount(Context context, int notiCount) {
        AppLog.verbose(TAG, "in setNotificationCount notiCount: " + notiCount);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("KEY_NOTIFICATION_COUNT", notiCount);
        editor.commit();
    }
}
