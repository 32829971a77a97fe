/*
 * Scans the SMS inbox once per run for messages from each stored machine that are newer than the
 * saved last read time. Each message is decoded and checked, and valid ones go to
 * SmsMessageHandler for storing. The machine list comes from TractorDao at construction and the
 * read mark from AppUtils at the start of doInBackground; both readSms and doInBackground move
 * that mark forward. Messages are taken oldest first, so within one machine the mark only grows.
 */
package app.sms2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import app.alert.model.MachineInfo;
import app.alerts.store.TractorDao;
import app.util2.Logger;
import app.util2.AppUtils;

import java.util.ArrayList;

/**
 * Reads new inbox SMS for each stored machine on a background thread and passes valid ones to
 * SmsMessageHandler.
 */
public class SmsReadTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = SmsReadTask.class.getSimpleName();
    public Context context;
    public ArrayList<MachineInfo> machineList;
    /**
     * Without this, machine B would query from the mark machine A had just advanced, and B's older
     * unread messages would be missed.
     */
    private String runStartDateTime;
    /**
     * A value of -1 means no message was read this run; otherwise it holds the largest inbox date
     * seen across all machines.
     */
    private long newestReadDate = -1;

    public SmsReadTask(Context context) {
        this.context = context;
        // The machine list is loaded in the constructor, so on the calling thread, and does not
        // change during the run.
        machineList = TractorDao.getInstance(context).getAllTractors();
    }

    @Override
    public Void doInBackground(Void... params) {
        Logger.logDebug(TAG, "in doInBackground in SmsReadTask");
        ArrayList<MachineInfo> machines = machineList;
        if (machines != null) {
            runStartDateTime = AppUtils.getLastSmsReadDateTime(context);
            for (MachineInfo machine : machines) {
                Logger.logDebug(TAG, "read SmsReadTask, number:" + machine.getTeleDeviceNo());
                readSms(machine);
            }
            // Writing the maximum at the end undoes the last machine's per-message writes. If
            // machine A reached 500 and machine B only 300, readSms leaves 300 saved and this line
            // puts 500 back.
            if (newestReadDate >= 0) {
                AppUtils.setLastSmsReadDateTime(context, String.valueOf(newestReadDate));
            }
        } else {
            Logger.logWarning(TAG, "in doInBackground in SmsReadTask. mTractorList null");
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        Logger.logDebug(TAG, "in onPostExecute in SmsReadTask");
    }

    /** Checks the message at the cursor's position and hands valid ones on for storing. */
    public final void processMessage(MachineInfo machine, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            // A null body makes the contains check below throw; the catch logs it and the message
            // is skipped.
            String body = cursor.getString(cursor.getColumnIndex("body"));
            if (SmsProtocol.checksumEnabled) {
                // Decoding runs before the shape checks, so the comma, terminator and checksum
                // tests see the decoded text.
                body = SmsHelper.encryptText(body);
            }
            Logger.logDebug(TAG, "msgBody: " + body);
            if (body.contains(",") && body.endsWith(SmsProtocol.SEPARATOR)) {
                if (SmsHelper.verifyChecksum(body)) {
                    SmsMessageHandler.processMessage(context, body, machine);
                } else {
                    Logger.logInfo(TAG, "in parseMsgAndInputInDb(). checksum not valid");
                }
            } else {
                Logger.logInfo(TAG, "in processMessage(). Msg don't contain, or ends with ;");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "in processMessage(). got exception: " + e.getMessage());
        }
    }

    /** Reads inbox messages from the machine's number received after the last read time. */
    public final void readSms(MachineInfo machine) {
        Logger.logDebug(TAG, "in readSMS");
        try {
            Logger.logDebug(TAG, "in readSMS. machine code plus number: " + machine.getCodePlusNumber());
            // One shared last read time is used for every machine; within a run every machine starts
            // from the time saved before the run began.
            String lastReadDateTime = runStartDateTime != null ? runStartDateTime
                    : AppUtils.getLastSmsReadDateTime(context);
            String[] selectionArgs = {lastReadDateTime, machine.getCodePlusNumber()};
            Logger.logDebug(TAG, "in readSMS. lastSMSReadDateTime, getTimestampMillis:" + lastReadDateTime);
            Uri uri = Uri.parse("content://sms/inbox");
            // The address must equal codePlusNumber exactly; a number stored in another form is
            // not matched.
            Cursor cursor = context.getContentResolver().query(uri, null, " date > ? AND address == ? ", selectionArgs, "date ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    processMessage(machine, cursor);
                    // This log shows the raw body as stored, not the decoded text that
                    // processMessage worked on.
                    Logger.logDebug(TAG,
                            "in readSMS. matched: " + cursor.getString(cursor.getColumnIndex("address")) + " body: "
                            + cursor.getString(cursor.getColumnIndex("body")) + " getTimestampMillis: "
                            + cursor.getString(cursor.getColumnIndex("date")));
                    // The mark moves forward after each message, even one that was rejected or
                    // failed, so it is not read again.
                    AppUtils.setLastSmsReadDateTime(context, cursor.getString(cursor.getColumnIndex("date")));
                    // Reached even when a message fails, because processMessage catches its own
                    // errors, so one bad message does not stop the loop.
                    newestReadDate = Math.max(newestReadDate, cursor.getLong(cursor.getColumnIndex("date")));
                }
                Logger.logDebug(TAG, "in readSMS, At end of while");
                // Not reached if an earlier line throws, because close sits outside any finally
                // block.
                cursor.close();
            } else {
                Logger.logError(TAG, "cursor null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
