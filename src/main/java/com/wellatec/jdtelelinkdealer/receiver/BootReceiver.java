/*
 * On any broadcast it is registered for, refreshes the app's badge notification through AppUtils,
 * keeping no state between calls.
 */
package com.wellatec.jdtelelinkdealer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppLog;
import app.util.AppUtils;

public class BootReceiver extends BroadcastReceiver {
    public final static String logTag = BootReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.verbose(logTag, "in onReceive in BootReceiver");
        AppUtils.showBadgeNotification(context);
    }
}
