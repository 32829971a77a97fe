/*
 * Handles a Q5 delivery report. On success the id and number leave the TRACTOR lists. Once those
 * lists and the COMBINE lists are both empty, the time-zone-changed flag is cleared.
 */
package com.wellatec.jdtelelinkmobile.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.Logger;

/**
 * Delivery report of a Q5 SMS: a delivered number leaves the undelivered lists
 * (Constants.TRACTOR_*); when no number is left the time-zone change is done.
 */
public class SMSQ5DeliveredReceiver extends BroadcastReceiver {
    public static final String TAG = SMSQ5DeliveredReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra reads as -1; boxing it makes remove match the value rather than an
        // index.
        Integer id = intent.getIntExtra("Q5_ID", -1);
        String number = intent.getStringExtra("Q5_TO_NUMBER");
        Logger.logInfo(TAG, "in onReceive. id: " + id + " number: " + number + " result: " + getResultCode());
        // A failed delivery leaves the number listed.
        if (getResultCode() == Activity.RESULT_OK) {
            Constants.TRACTOR_CODES.remove(id);
            Constants.TRACTOR_LABELS.remove(number);
            if (Constants.TRACTOR_CODES.isEmpty() && Constants.COMBINE_CODES.isEmpty()) {
                AppUtils.setTimeZoneChanged(context, false);
            }
        }
    }
}
