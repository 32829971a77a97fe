package app.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import app.alert.model.MachineInfo;
import app.data.MachineRepository;
import app.util2.Logger;
import app.sms2.SmsProtocol;
import app.util2.Prefs;

import java.util.ArrayList;

/**
 * Reads new inbox SMS for each stored machine on a background thread and passes valid ones to
 * SmsProcessor.
 */
public class AsyncReadData extends AsyncTask<Void, Void, Void> {
    public static final String TAG = AsyncReadData.class.getSimpleName();
    public Context context;
    public ArrayList<MachineInfo> machineList;

    public AsyncReadData(Context context) {
        this.context = context;
        // The machine list is loaded in the constructor, so on the calling thread, and does not
        // change during the run.
        machineList = MachineRepository.getInstance(context).getAllMachines();
    }

    @Override
    public Void doInBackground(Void... params) {
        Logger.verbose(TAG, "in doInBackground in AsyncReadData");
        ArrayList<MachineInfo> machines = machineList;
        if (machines != null) {
            for (MachineInfo machine : machines) {
                Logger.verbose(TAG, "read AsyncReadData, number:" + machine.getTeleDeviceNo());
                readSms(machine);
            }
        } else {
            Logger.warn(TAG, "in doInBackground in AsyncReadData. mTractorList null");
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        Logger.debug(TAG, "in onPostExecute in AsyncReadData");
    }

    /** Checks the message at the cursor's position and hands valid ones on for storing. */
    public final void processMessage(MachineInfo machine, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            String body = cursor.getString(cursor.getColumnIndex("body"));
            if (SmsProtocol.checksumEnabled) {
                // Decoding runs before the shape checks, so the comma, terminator and checksum
                // tests see the decoded text.
                body = SmsUtils.decode(body);
            }
            Logger.debug(TAG, "msgBody: " + body);
            if (body.contains(",") && body.endsWith(SmsProtocol.SEPARATOR)) {
                if (SmsUtils.isChecksumValid(body)) {
                    SmsProcessor.parseAndStore(context, body, machine);
                } else {
                    Logger.info(TAG, "in parseMsgAndInputInDb(). checksum not valid");
                }
            } else {
                Logger.info(TAG, "in processMessage(). Msg don't contain, or ends with ;");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "in processMessage(). got exception: " + e.getMessage());
        }
    }

    /** Reads inbox messages from the machine's number received after the last read time. */
    public final void readSms(MachineInfo machine) {
        Logger.debug(TAG, "in readSMS");
        try {
            Logger.debug(TAG, "in readSMS. machine.getCode_plus_number(): " + machine.getCodePlusNumber());
            // One shared last read time is used for every machine, so saving a later date for one
            // machine moves the start point for the machines read after it.
            String lastReadDateTime = Prefs.getLastSmsReadDateTime(context);
            String[] selectionArgs = {lastReadDateTime, machine.getCodePlusNumber()};
            Logger.verbose(TAG, "in readSMS. lastSMSReadDateTime, getTimestampMillis:" + lastReadDateTime);
            Uri uri = Uri.parse("content://sms/inbox");
            // The address must equal codePlusNumber exactly; a number stored in another form is
            // not matched.
            Cursor cursor = context.getContentResolver().query(uri, null, " date > ? AND address == ? ", selectionArgs, "date ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    processMessage(machine, cursor);
                    Logger.verbose(TAG,
                            "in readSMS. matched: " + cursor.getString(cursor.getColumnIndex("address")) + " body: "
                            + cursor.getString(cursor.getColumnIndex("body")) + " getTimestampMillis: "
                            + cursor.getString(cursor.getColumnIndex("date")));
                    // The mark moves forward after each message, even one that was rejected or
                    // failed, so it is not read again.
                    Prefs.setLastSmsReadDateTime(context, cursor.getString(cursor.getColumnIndex("date")));
                }
                Logger.verbose(TAG, "in readSMS, At end of while");
                // Not reached if an earlier line throws, because close sits outside any finally
                // block.
                cursor.close();
            } else {
                Logger.error(TAG, "cursor null");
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
