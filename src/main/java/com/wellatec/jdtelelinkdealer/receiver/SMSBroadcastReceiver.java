package com.wellatec.jdtelelinkdealer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import app.util.AppLog;

import com.wellatec.jdtelelinkdealer.sms.SMSIntentService;

/**
 * Receives incoming SMS broadcasts and forwards them to SMSIntentService.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    //Constants
    public final static String logTag = SMSBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.verbose(logTag, "### in onReceive");
        // Only the SMS received action is forwarded; every other action is ignored.
        if(Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())){

            AppLog.verbose(logTag, "### in onReceive");

            AppLog.verbose(logTag, "### in onReceive. in if (checkIfTelDevNo(intent))");

            //Create the intent to startup the IntentService
            Intent smsHandlerServiceIntent = new Intent(context, SMSIntentService.class);

            //Set the action of the intent
            smsHandlerServiceIntent.setAction("com_jd_activity.BROADCAST");
            // The whole incoming broadcast, with its message data, goes inside this extra, so
            // SMSIntentService must read it back from EXTRA_INTENT.
            smsHandlerServiceIntent.putExtra(Intent.EXTRA_INTENT, intent);

            //Start service and pass the intent data to the IntentService
            context.startService(smsHandlerServiceIntent);
            // The same SMS goes to the user part's service, which stores it for the user's tractors.
            context.startService(new Intent(smsHandlerServiceIntent).setClass(context, com.wellatec.jdtelelinkmobile.sms.SMSIntentService.class));
        }
    }
}
