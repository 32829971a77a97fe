/*
 * scheduleAlarm sets an inexact daily RTC alarm first due a day from now; each firing starts
 * ReportExporter.moveOldTractorDataToXls on a new thread.
 */
package com.wellatec.jdtelelinkmobile.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util2.Logger;
import app.util2.ReportExporter;

/**
 * Once a day moves each tractor's data older than 90 days out of the database into its .xls file
 * (ReportExporter.moveOldTractorDataToXls).
 */
public class ExportAlarmBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = ExportAlarmBroadcastReceiver.class.getSimpleName();

    public static void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, ExportAlarmBroadcastReceiver.class);
        // Uses request code 1, and repeat calls replace this alarm rather than add another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(TAG, "in onReceive");
        // The thread outlives this call, so it holds the application context rather than the
        // receiver's context.
        Context appContext = context.getApplicationContext();
        // Keeps the export off the main thread, where onReceive runs.
        new Thread(() -> ReportExporter.getInstance(appContext).moveOldTractorDataToXls()).start();
    }
}
