package app.util2;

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

import b.i.d.j;
import b.i.d.m;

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
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        j.d_2 builder = new j.d_2(context);
        builder.k(contentText)
                .u(contentTitle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.r(R.drawable.tractor);
            builder.h(context.getResources().getColor(R.color.jd_green));
        } else {
            builder.r(R.mipmap.ic_launcher);
        }
        builder.i(pendingIntent);
        builder.f(isOnGoing);
        builder.p(isAutoCancel)
                .w(System.currentTimeMillis())
                .j(tickerText);

        j.b_2 notificationStyle = new j.b_2();
        notificationStyle.g(tickerText);
        builder.t(notificationStyle);
        if (number != null) {
            builder.o(number);
        }
        if (vibrate) {
            builder.v(new long[]{1000, 1000});
        }
        if (lights) {
            builder.m(Color.RED, 3000, 3000);
        }
        if (sound) {
            //to provide the default notification sound
            builder.s((RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
            builder.s(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        // Build the notification
        Notification notification = builder.b();
        if (number != null) {
            notification.number = number;
        }

        return notification;
    }

    // to cancel the displayed notifications
    public static void cancelNotification(final Context context, final int id) {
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
        SharedPreferences preferences = b.t.b_2.a(context);
        int notiCount = preferences.getInt("KEY_NOTIFICATION_COUNT", 0);
        Logger.logInfoWithFile(TAG, "in getNotificationCount. notiCount: " + notiCount);
        return notiCount;
    }

    public static void notifyWithChannel(final Context context, final int notificationId,
                                          final String contentTitle, final String contentText,final String tickerText,
                                          final Intent notifyIntent, final boolean isOnGoing,
                                          final boolean isAutoCancel, final Integer number,
                                          final boolean vibrate, final boolean lights,
                                          final boolean sound) {
        // Create channel to show notifications.
        final String CHANNEL_ID = String.valueOf(notificationId);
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
        j.d_2 builder = new j.d_2(context, notificationChannel.getId());
        builder.i(pendingIntent);
        builder.r(R.drawable.tractor);
        builder.h(context.getResources().getColor(R.color.jd_green));
        builder.f(isOnGoing);
        builder.p(isAutoCancel);
        if (number != null) {
            builder.o(number);
        }
        if (vibrate) {
            builder.v(new long[]{1000, 1000});
        }
        if (lights) {
            builder.m(Color.RED, 3000, 3000);
        }
        if (sound) {
            //to provide the default notification sound
            builder.s((RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
            builder.s(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        //to provide the custom message
        m.a_2 personBuilder = new m.a_2();
        personBuilder.c(true);
        personBuilder.d(CHANNEL_NAME);
        personBuilder.b(IconCompat.b(context, R.mipmap.ic_launcher));
        personBuilder.c(true);
        m person = personBuilder.a();

        j.e notificationStyle = new j.e(person);
        notificationStyle.h(CHANNEL_DESCRIPTION, new Date().getTime(), person);
        notificationStyle.f(builder);
        notificationManager.notify(notificationId, builder.b());
    }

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
            e.printStackTrace();
            Logger.logError(TAG, "Exception in postOnGoingNotification" + e.getLocalizedMessage());
        }
    }

    // stores the notification count
    public static void setNotificationCount(Context context, int notiCount) {
        Logger.logInfoWithFile(TAG, "in setNotificationCount notiCount: " + notiCount);
        SharedPreferences preferences = b.t.b_2.a(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("KEY_NOTIFICATION_COUNT", notiCount);
        editor.commit();
    }
}
