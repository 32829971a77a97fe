/*
 * Posts, cancels and counts local notifications. postOngoingNotification picks the path by
 * platform level. On Android O and later, notifyWithChannel creates a channel named after the
 * notification id and posts a messaging-style notification itself. On older levels,
 * buildNotification returns a big-text notification that the caller then posts. The notification
 * count is a single int in the default shared preferences, stored and read by a setter and getter
 * pair.
 */
package app.util2;

import androidx.preference.PreferenceManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.graphics.drawable.IconCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.wellatec.jdtelelinkmobile.R;

import java.util.Date;

/**
 *Notification util class
 */
public class Notifications {

    public static final String TAG = "h";

    //local push notification
    public static Notification buildNotification(final Context context, final int notificationId,
                                                  final String contentTitle, final String contentText,final String tickerText,
                                                  final Intent notifyIntent, final boolean isOnGoing,
                                                  final boolean isAutoCancel, final Integer number,
                                                  final boolean vibrate, final boolean lights,
                                                  final boolean sound) {
        // Constructing notification
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id is also the PendingIntent request code, so each id gets its own
        // intent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentText(contentText)
                .setContentTitle(contentTitle);
        // From Lollipop on, a separate small icon and a tint color are used; older levels use the
        // launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.tractor);
            builder.setColor(context.getResources().getColor(R.color.jd_green));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(isOnGoing);
        builder.setAutoCancel(isAutoCancel)
                .setWhen(System.currentTimeMillis())
                .setTicker(tickerText);

        // The expanded text shows tickerText, while the collapsed view shows contentText.
        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.bigText(tickerText);
        builder.setStyle(notificationStyle);
        if (number != null) {
            builder.setNumber(number);
        }
        // The pattern waits 1000 ms, then vibrates for 1000 ms.
        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }
        // The red light is on for 3000 ms and off for 3000 ms.
        if (lights) {
            builder.setLights(Color.RED, 3000, 3000);
        }
        if (sound) {
            //to provide the default notification sound
            builder.setSound((RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
            // This second setSound call replaces the first, so the system default notification URI
            // is the one used.
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        // Build the notification
        Notification notification = builder.build();
        // The number is set both on the builder and directly on the built Notification.
        if (number != null) {
            notification.number = number;
        }

        return notification;
    }

    // to cancel the displayed notifications
    public static void cancelNotification(final Context context, final int id) {
        // An id of 0 or more cancels that one notification. An id of -1 cancels all of them, and
        // any id below -1 does nothing.
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Service.NOTIFICATION_SERVICE);
        if (id > -1) {
            notificationManager.cancel(id);
        } else if (id == -1) {
            notificationManager.cancelAll();
        }
    }

    // reads the stored notification count
    public static int getNotificationCount(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no count has been stored yet.
        int notiCount = preferences.getInt("KEY_NOTIFICATION_COUNT", 0);
        Logger.logInfoWithFile(TAG, "in getNotificationCount. notiCount: " + notiCount);
        return notiCount;
    }

    /**
     * Requires Android O, since it uses NotificationChannel, and posts the notification itself
     * instead of returning it.
     */
    public static void notifyWithChannel(final Context context, final int notificationId,
                                          final String contentTitle, final String contentText,final String tickerText,
                                          final Intent notifyIntent, final boolean isOnGoing,
                                          final boolean isAutoCancel, final Integer number,
                                          final boolean vibrate, final boolean lights,
                                          final boolean sound) {
        // Create channel to show notifications.
        final String CHANNEL_ID = String.valueOf(notificationId);
        // Example: id 7 gives channel id "7". The channel name is contentText and its description
        // is tickerText; contentTitle is not read in this method.
        final String CHANNEL_NAME = contentText;
        final String CHANNEL_DESCRIPTION = tickerText;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Service.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel =
                new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(CHANNEL_DESCRIPTION);
        notificationManager.createNotificationChannel(notificationChannel);
        // Constructing notification
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The builder is tied to the channel just created, so the importance comes from that
        // channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannel.getId());
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.tractor);
        builder.setColor(context.getResources().getColor(R.color.jd_green));
        builder.setOngoing(isOnGoing);
        builder.setAutoCancel(isAutoCancel);
        if (number != null) {
            builder.setNumber(number);
        }
        if (vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }
        if (lights) {
            builder.setLights(Color.RED, 3000, 3000);
        }
        if (sound) {
            //to provide the default notification sound
            builder.setSound((RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        //to provide the custom message
        Person.Builder personBuilder = new Person.Builder();
        personBuilder.setImportant(true);
        personBuilder.setName(CHANNEL_NAME);
        personBuilder.setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher));
        personBuilder.setImportant(true);
        Person person = personBuilder.build();

        // The messaging style shows a single message, tickerText, from a person named contentText,
        // stamped with the current time.
        NotificationCompat.MessagingStyle notificationStyle = new NotificationCompat.MessagingStyle(person);
        notificationStyle.addMessage(CHANNEL_DESCRIPTION, new Date().getTime(), person);
        // setBuilder attaches the style to the builder, so the build below includes it.
        notificationStyle.setBuilder(builder);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Note the parameter order: isOnGoing and isAutoCancel come before notifyIntent here, while
     * both helpers take notifyIntent first.
     */
    @SuppressWarnings("SameParameterValue")
    public static void postOngoingNotification(final Context context,
                                               final int notificationId,
                                               final String contentTitle,
                                               final String contentText,
                                               final String tickerText,
                                               final boolean isOnGoing, final boolean isAutoCancel,
                                               final Intent notifyIntent, final Integer number,
                                               final boolean vibrate, final boolean lights,
                                               final boolean sound) {
        try {
            Notification notification;
            // On Android O and later, notifyWithChannel posts the notification itself; the local
            // notification variable is only assigned on the older path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifyWithChannel(context, notificationId,
                        contentTitle, contentText, tickerText,
                        notifyIntent, isOnGoing, isAutoCancel,
                        number, vibrate, lights, sound);
            } else {
                notification = buildNotification(context, notificationId,
                        contentTitle, contentText, tickerText,
                        notifyIntent, isOnGoing, isAutoCancel,
                        number, vibrate, lights, sound);
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Service.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);
                Logger.logInfoWithFile(TAG, "in postOnGoingNotification. notified with contentText: " + tickerText);
            }
        } catch (Exception e) {
            // Any failure while building or posting is caught and logged, so callers never see an
            // exception.
            e.printStackTrace();
            Logger.logError(TAG, "Exception in postOnGoingNotification" + e.getLocalizedMessage());
        }
    }

    // stores the notification count
    public static void setNotificationCount(Context context, int notiCount) {
        Logger.logInfoWithFile(TAG, "in setNotificationCount notiCount: " + notiCount);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("KEY_NOTIFICATION_COUNT", notiCount);
        // commit writes the count synchronously, so a getNotificationCount call right after this
        // sees the new value.
        editor.commit();
    }
}
