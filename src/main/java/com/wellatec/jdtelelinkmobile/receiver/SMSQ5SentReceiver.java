/*
 * Handles a Q5 sent result. The id and number always leave the COMBINE lists first, then join the
 * TRACTOR lists on success or go back into COMBINE on failure.
 */
package com.wellatec.jdtelelinkmobile.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util2.Constants;
import app.util2.Logger;

/**
 * Sent result of a Q5 SMS: a number whose Q5 could not be sent stays in the unsent lists
 * (Constants.COMBINE_*); once sent it waits in the undelivered lists (Constants.TRACTOR_*).
 */
public class SMSQ5SentReceiver extends BroadcastReceiver {
    public static final String TAG = SMSQ5SentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Integer id = intent.getIntExtra("Q5_ID", -1);
        String number = intent.getStringExtra("Q5_TO_NUMBER");
        Logger.logInfo(TAG, "in onReceive. id: " + id + " number: " + number + " result: " + getResultCode());
        // Removing first keeps one COMBINE entry per number across repeated failures; the boxed id
        // is removed by value.
        Constants.COMBINE_CODES.remove(id);
        Constants.COMBINE_LABELS.remove(number);
        if (getResultCode() == Activity.RESULT_OK) {
            // A number already waiting for delivery is not added twice.
            if (!Constants.TRACTOR_LABELS.contains(number)) {
                Constants.TRACTOR_CODES.add(id);
                Constants.TRACTOR_LABELS.add(number);
            }
        } else {
            Constants.COMBINE_CODES.add(id);
            Constants.COMBINE_LABELS.add(number);
        }
    }
}
