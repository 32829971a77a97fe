/*
 * Handles incoming SMS delivered as a wrapped intent. onHandleIntent unwraps the original SMS
 * broadcast from EXTRA_INTENT. processRequest rebuilds each PDU into an SmsMessage and joins their
 * bodies. processMessage checks the joined text against the protocol format and checksum, then
 * passes it to SmsMessageHandler together with the sending machine, found among stored tractors by
 * device number or code-plus-number. Messages failing any check are logged and dropped, exceptions
 * are caught and logged, and a handled message records the current time as the last SMS read time.
 */
package com.wellatec.jdtelelinkmobile.sms;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import app.alert.model.MachineInfo;
import app.sms2.SmsHelper;
import app.sms2.SmsMessageHandler;
import app.sms2.SmsProtocol;
import app.alerts.store.TractorDao;
import app.util2.AppUtils;
import app.util2.Logger;

import java.util.ArrayList;

public class SMSIntentService extends IntentService {

    public static final String TAG = SMSIntentService.class.getSimpleName();

    public SMSIntentService() {
        // IntentService runs onHandleIntent on a single worker thread, one intent at a time; TAG
        // names that thread.
        super(TAG);
    }

    //find machine who have sent this message from our db machine list
    public final MachineInfo findSenderMachine(Context context, String senderNo) {
        // Returns the first stored machine whose device number or code-plus-number equals
        // senderNo. Both forms are tried for each machine before moving to the next; null means no
        // match or an empty list.
        MachineInfo senderMachine = null;
        Logger.logInfoWithFile(TAG, "in geSenderMachine. senderNo: " + senderNo);
        TractorDao tractorDao = TractorDao.getInstance(context);
        ArrayList<MachineInfo> machineList = tractorDao.getAllTractors();

        if (machineList != null && machineList.size() > 0) {
            for (MachineInfo machine : machineList) {
                // The comparison is exact, so a sender written in a different form than either
                // stored value will not match.
                if (machine.getTeleDeviceNo().equals(senderNo)) {
                    senderMachine = machine;
                    Logger.logInfo(TAG, "in geSenderMachine. returning Machine: " + senderMachine.getMachineName());

                    return senderMachine;
                } else if(machine.getCodePlusNumber().equals(senderNo)) {
                    senderMachine = machine;
                    Logger.logInfo(TAG, "else if geSenderMachine. returning Machine: " + senderMachine.getMachineName());
                    return senderMachine;
                }

            }
        } else
            Logger.logError(TAG, "in geSenderMachine. machineList null or empty");

        Logger.logError(TAG, "in geSenderMachine. returning null");
        return null;
    }


    // parse message and save to db, after fetching sender machine
    public final void processMessage(Context context, SmsMessage msg) {
        // Single-part entry point that uses this message's own body as the full text.
        if (msg == null) return;
        processMessage(context, msg, msg.getMessageBody());
    }

    // parse given message body (all parts joined) and save to db, after fetching sender machine
    private void processMessage(Context context, SmsMessage msg, String msgBody) {
        if (msg == null) return;

        try {
            // Only the display address is used to find the machine; the raw originating address is
            // read just for the log line.
            String msgSenderNo = msg.getDisplayOriginatingAddress();
            String msgSenderNo1 = msg.getOriginatingAddress();

            Logger.logInfoWithFile(TAG, "in processMessage(). msgSenderNo: " + msgSenderNo + " & msgSenderNo1:" + msgSenderNo1);

            // When checksums are on, the body goes through encryptText before the format and
            // checksum checks, so both checks see the transformed text.
            if (SmsProtocol.checksumEnabled)
                msgBody = SmsHelper.encryptText(msgBody);

            Logger.logInfo(TAG, "msgBody: " + msgBody);
            // The body must contain a comma and end with SmsProtocol.SEPARATOR; any other SMS is
            // treated as unrelated and dropped after logging.
            if (!msgBody.contains(",") || !msgBody.endsWith(SmsProtocol.SEPARATOR)) {
                Logger.logInfo(TAG, "in processMessage(). Msg don't contain, or ends with ;");
                return;
            }


            if (SmsHelper.verifyChecksum(msgBody)) {
                MachineInfo senderMachine = findSenderMachine(context, msgSenderNo);

                if (senderMachine != null) {
                    Logger.logInfo(TAG, "in processMessage(). machineId: " + senderMachine.getMachineId());
                    SmsMessageHandler.processMessage(context, msgBody, senderMachine);
                    // Stored as a string of epoch milliseconds, and only after a known machine's
                    // message was handled.
                    AppUtils.setLastSmsReadDateTime(context, "" + System.currentTimeMillis());
                } else
                    Logger.logError(TAG, "in processMessage(). machine null");
            } else
                Logger.logInfo(TAG, "in parseMsgAndInputInDb(). checksum not valid");

        } catch (Exception e) {
            // Any failure in decoding, matching or handling is logged here, so one bad message
            // does not escape the worker.
            e.printStackTrace();
            Logger.logError(TAG, "in processMessage(). got exception: " + e.getMessage());
        }
    }

    //extract msg from intent
    public final void processRequest(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // OK there are sms
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            if (pdusObj == null || pdusObj.length <= 0) {
                Logger.logWarning(TAG, "pdusObj is null or 0 length!");
                return;
            }

            int msgCount = pdusObj.length;
            SmsMessage[] msgs = new SmsMessage[msgCount];
            for (int i = 0; i < pdusObj.length; i++) {
                // Each part of a long SMS arrives as its own PDU; msgs keeps them in the order
                // given.
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

            }

            // Joining the bodies rebuilds a multi-part message: parts "12,34," and "56;" give
            // "12,34,56;", which is then checked as one message. Null parts and null bodies are
            // skipped.
            StringBuilder fullBody = new StringBuilder();
            for (SmsMessage msg : msgs) {
                if (msg != null && msg.getMessageBody() != null) {
                    fullBody.append(msg.getMessageBody());
                }
            }
            // The first part supplies the sender address used for the whole joined body.
            SmsMessage msg = msgs[0];
            processMessage(context, msg, fullBody.toString());
            Logger.logDebug(TAG, "in processRequest, lastSMSReadDateTime set to sys timestamp:" + System.currentTimeMillis() + " currentMsg timstamp:" + msg.getTimestampMillis());

        } else {
            Logger.logWarning(TAG, "bundle is null!");
        }


    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Logger.logInfoWithFile(TAG, "in onHandleIntent. Intent: " + intent);

        try {
            // The SMS broadcast must arrive wrapped inside EXTRA_INTENT; without that extra
            // nothing is processed.
            Intent smsIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);

            if (smsIntent != null) {
                processRequest(getApplicationContext(), smsIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
