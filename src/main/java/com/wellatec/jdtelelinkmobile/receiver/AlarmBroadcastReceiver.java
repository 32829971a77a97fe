/*
 * scheduleAlarm registers an inexact daily RTC alarm first due a day from now, and each firing
 * calls AppUtils.sendAllUsageDataAfterAlarm.
 */
package com.wellatec.jdtelelinkmobile.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util2.AppUtils;
import app.util2.Logger;

/**
 * Once a day sends the usage collected for each tractor to the usage forwarding number
 * (AppUtils.sendAllUsageDataAfterAlarm).
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = AlarmBroadcastReceiver.class.getSimpleName();

    public static void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        // The request code and intent are the same each time, so another scheduleAlarm call
        // replaces the alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so a firing due while it sleeps waits until it wakes.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(TAG, "in onReceive");
        AppUtils.sendAllUsageDataAfterAlarm(context);
    }
}
