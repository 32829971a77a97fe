/*
 * On a time zone change, marks the change as pending, empties the four Constants lists and has
 * SmsMessageHandler send a Q5 to each stored tractor.
 */
package com.wellatec.jdtelelinkmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alert.model.MachineInfo;
import app.alerts.store.TractorDao;
import app.sms2.SmsMessageHandler;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.Logger;

import java.util.ArrayList;

/**
 * When the phone's time zone changes, every tractor is told the new zone by a Q5 SMS. Numbers whose
 * Q5 is not sent or not delivered are kept in Constants (COMBINE_* unsent, TRACTOR_* undelivered)
 * and SmsMessageHandler sends them again with the next message from a tractor.
 */
public class TimeZoneChangeReceiver extends BroadcastReceiver {
    public static final String TAG = TimeZoneChangeReceiver.class.getSimpleName();
    public static final String Q5_SENT_ACTION = "jd.q5_sent_action_";
    public static final String Q5_DELIVERED_ACTION = "jd.q5_delivered_action_";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(TAG, "in onReceive. " + intent.getAction());
        ArrayList<MachineInfo> tractors = TractorDao.getInstance(context).getAllTractors();
        // A null list means there are no tractors, and the flag is left unchanged.
        if (tractors == null) {
            return;
        }
        // Set before sending so that SMSQ5DeliveredReceiver can clear it once nothing is left.
        AppUtils.setTimeZoneChanged(context, true);
        // Drops entries from an earlier change so only this round is tracked.
        Constants.COMBINE_CODES.clear();
        Constants.COMBINE_LABELS.clear();
        Constants.TRACTOR_CODES.clear();
        Constants.TRACTOR_LABELS.clear();
        // The static context is set before the sends, using the application context because it
        // outlives this receiver.
        SmsMessageHandler.appContext = context.getApplicationContext();
        for (MachineInfo tractor : tractors) {
            // Each tractor is addressed by code plus number, so "+91" and "9876543210" give
            // "+919876543210", sent together with its machine id.
            SmsMessageHandler.sendQ5SmsAgainToUndeliveredNumbers(tractor.getCountryCode() + tractor.getTeleDeviceNo(), tractor.getMachineId());
        }
    }
}
