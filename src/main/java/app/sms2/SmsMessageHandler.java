/*
 * Turns incoming telematics SMS text of the form HEADER:field,field,... into database rows,
 * alerts, notifications and local broadcasts for one machine. processMessage is the entry point.
 * It stores the Context in the static appContext that every other method reads, optionally
 * forwards the raw text, and maps the header to an SmsProtocol.ExtraCodes value. It then runs the
 * time-zone resend check and the timer stop, and dispatches to one parse method. Each parse method
 * splits the content on commas, reads fields by the ordinal of an SmsProtocol field enum, writes
 * through DAO singletons and in most cases ends with a location row from insertLocation. Alerts
 * pass through insertAlertRecord, which on a successful insert broadcasts, bumps the badge and
 * posts the notification; machines and locations also reach the rest of the app through static
 * fields and maps on SettingsCache.
 */
package app.sms2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.alerts.store.AlertStore;
import app.alerts.store.EngineUtiRecord;
import app.alerts.store.EngineUtiReportDao;
import app.alerts.store.EngineUtiReportStore;
import app.alerts.store.JobTimerClearDao;
import app.alerts.store.MachineRecordStore;
import app.alerts.store.TractorDao;
import app.alerts.store.TractorLocationDao;
import app.alerts.store.WorkReportStore;
import app.alerts.store.AcreageReportDao;
import app.alerts.store.AcreageReportSqlDao;
import app.alert.model.AcreageReport;
import app.alert.model.AlertBase;
import app.alert.model.AlertItem;
import app.alert.model.AlertRecord;
import app.alert.model.AlertSource;
import app.alert.model.DataRecord;
import app.alert.model.DefaultAlertSource;
import app.alert.model.DefaultMachineLocation;
import app.alert.model.MachineInfo;
import app.alert.model.MachineLocation;
import app.session.SettingsCache;
import app.util2.AppUtils;
import app.util2.BadgeUtils;
import app.util2.Constants;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Notifications;

import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.AlertActivity;
import com.wellatec.jdtelelinkmobile.receiver.SMSQ5DeliveredReceiver;
import com.wellatec.jdtelelinkmobile.receiver.SMSQ5SentReceiver;
import com.wellatec.jdtelelinkmobile.receiver.TimeZoneChangeReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

/**
 * Holds no instance state; every member is static and the methods call each other directly,
 * sharing only appContext and the static collections on SettingsCache and Constants.
 */
public class SmsMessageHandler {

    /**
     * Tag passed to every Logger call in this class.
     */
    public static final String LOG_TAG = "c";
    /**
     * Assigned at the start of each processMessage call and read by every DAO lookup, string
     * lookup, broadcast and SMS send below, so calling any other method before processMessage has
     * run leaves it null. Being a single static, the Context from the latest call replaces the
     * earlier one.
     */
    public static Context appContext;

    /**
     * Writes the message date, time and epoch onto the machine row first. Only when that update
     * reports at least one row does it parse the repeating latitude, longitude and time groups
     * into locations flagged isQ3 = 1, insert them and publish the list to three SettingsCache
     * collections. An exception after the machine update is logged inside this method and does not
     * reach processMessage.
     */
    public static void parseQ3TraceReceivedSms(String msgContentStrWoHeader, MachineInfo tractor) {
        Logger.logInfoWithFile(LOG_TAG, "in parseQ3_TraceReceivedSMS");

        String[] msgContentStrArr = msgContentStrWoHeader.split(",");
        // Example: a six-character first field such as 150124 becomes 15012024, because inserting
        // at index 4 splits it into 1501, 20 and 24; an eight-character field passes through
        // unchanged. A field shorter than four characters makes insert throw
        // StringIndexOutOfBoundsException, which processMessage catches before anything is stored.
        StringBuilder strBldrDate = new StringBuilder(msgContentStrArr[0]);
        if (strBldrDate.length() < 8) {
            // two-digit year becomes 20yy
            strBldrDate.insert(4, "20");
        }
        String dateField = strBldrDate.toString();
        // The machine-level time is the second-to-last field with 00 appended, for example 1030
        // becomes 103000. When the fields after the date are whole groups of three plus one
        // trailing field, this is the time of the last group.
        String timeField = msgContentStrArr[msgContentStrArr.length - 2] + "00";

        long unixTime = DateUtils.getUnixTimeFromDateTime(dateField, timeField);
        String machineName = tractor.getMachineName();
        int machineId = tractor.getMachineId();
        // These setters change the caller's MachineInfo object itself, so it carries the new date,
        // time and epoch even if the update below fails.
        tractor.setDateQ3(dateField);
        tractor.setTimeQ3(timeField);
        tractor.setUnixTimeQ3(unixTime);
        // The update result is read as a count of affected rows: anything below 1 is failure, and
        // then no location is parsed or stored.
        if (TractorDao.getInstance(appContext).updateTractor(tractor) < 1) {
            Logger.logError(LOG_TAG, "record not added in Machine!");
        } else {
            try {
                // Location rows are written through TractorLocationDao, typed here as
                // EngineUtiReportStore; the insert loop below treats a negative result as a failed
                // insert.
                EngineUtiReportStore locationDbHandler = TractorLocationDao.getInstance(appContext);
                // Initial capacity is the field count divided by three, close to the number of
                // groups; for 8 fields it is 2, matching two groups.
                ArrayList<MachineLocation> qLocationList = new ArrayList<MachineLocation>(msgContentStrArr.length / 3);

                // after the date come latitude, longitude, time triples
                for (int i = 1; i < msgContentStrArr.length - 2; i = i + 3) {
                    // Both coordinates are the parsed value multiplied by 10, while the other
                    // parsers in this class use parseSignedScaled without a factor; keep the
                    // factor if this path changes.
                    double latitude = SmsHelper.parseSignedScaled(msgContentStrArr[i]) * 10d;
                    double longitude = SmsHelper.parseSignedScaled(msgContentStrArr[i + 1]) * 10d;
                    String timeQ3 = msgContentStrArr[i + 2];

                    Logger.logInfoWithFile(LOG_TAG, "in parseQ3_TraceReceivedSMS. lati:" + latitude + "\t longi:" + longitude + " \ttimeQ3:" + timeQ3);

                    // Times of four characters or fewer get seconds appended, so 1030 becomes
                    // 103000, while five- and six-character values are kept exactly as sent.
                    if (timeQ3.length() < 5) {
                        timeQ3 = timeQ3 + "00";
                    }

                    // Every location from one message shares the message date and differs only in
                    // coordinates and time; isQ3 = 1 sets them apart from rows written by
                    // insertLocationRecord, which stores 0.
                    MachineLocation location = new DefaultMachineLocation();
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    location.setDate(dateField);
                    location.setTime(timeQ3);
                    location.setTeleDeviceNo(tractor.getTeleDeviceNo());
                    location.setMachineId(machineId);
                    location.setMachineName(machineName);
                    // Each location gets its own epoch from the shared date and its padded time,
                    // so the fix times within one message follow the order of the time fields.
                    location.setFixTime(DateUtils.getUnixTimeFromDateTime(dateField, timeQ3));
                    location.setIsQ3(1);
                    qLocationList.add(location);
                }

                // Rows are inserted only after every group has been parsed, so a malformed
                // coordinate throws before any location from this message is written. A failed
                // insert is logged and the loop moves on to the next location.
                for (MachineLocation location : qLocationList) {
                    if (locationDbHandler.insert(location) < 0) {
                        Logger.logError(LOG_TAG, "record not added in Location in for");
                    }
                }

                // Each of the three SettingsCache collections may be null; when one is, that step
                // is skipped with a log line and the others still run.
                if (SettingsCache.fleetTraceLocationsById != null) {
                    // Keyed by machine id and replaced on each such message, so the map keeps only
                    // the latest list per machine.
                    SettingsCache.fleetTraceLocationsById.put(tractor.getMachineId(), qLocationList);
                    Logger.logInfoWithFile(LOG_TAG, "in parseQ3_TraceReceivedSMS. location put in ETController.hashMap_TractorId_Q3TractorLocationList_Fleet_Trace");
                } else {
                    Logger.logInfoWithFile(LOG_TAG, "in parseQ3_TraceReceivedSMS. ETController.hashMap_MachineId_Q3MachineLocationList_Fleet_Trace null");
                }

                if (SettingsCache.q3RepliedDevices != null) {
                    // The contains check keeps this list free of duplicates; the key is the
                    // country code followed by the device number, the same key used for the map
                    // below.
                    if (!SettingsCache.q3RepliedDevices.contains(tractor.getCountryCode() + tractor.getTeleDeviceNo())) {
                        SettingsCache.q3RepliedDevices.add(tractor.getCountryCode() + tractor.getTeleDeviceNo());
                        Logger.logInfoWithFile(LOG_TAG, "in parseQ3_TraceReceivedSMS. " + tractor.getTeleDeviceNo() + " added in ETController.teleDevListForWhoQ3QueryResponseReceived");
                    }
                } else {
                    Logger.logInfoWithFile(LOG_TAG, "in parseQ3_TraceReceivedSMS. ETController.teleDevListForWhoQ3QueryResponseReceived null");
                }

                if (SettingsCache.q3LocationsByDevice != null) {
                    // Stores the same list object as the map keyed by machine id, here under the
                    // country code plus device number key.
                    SettingsCache.q3LocationsByDevice.put(tractor.getCountryCode() + tractor.getTeleDeviceNo(), qLocationList);
                    Logger.logInfoWithFile(LOG_TAG, "in parseQ3_TraceReceivedSMS. locationList put in ETController.hashMapTeleDevNoLocationForThoseQ3QueryResponseReceived for " + tractor.getTeleDeviceNo());
                } else {
                    Logger.logInfoWithFile(LOG_TAG, "in parseQ3_TraceReceivedSMS. ETController.hashMapTeleDevNoLocationForThoseQ3QueryResponseReceived null");
                }

            } catch (Exception e) {
                Logger.logError(LOG_TAG, "Not able to update FLAG_Q10_QUERY_RESPONSE_RECEIVED flag in ETController regarding Q10 response message flag!");
                e.printStackTrace();

            }
        }
    }

    /**
     * Reads date, time, time zone and an integer response status. The status is saved on the
     * machine, and when the update does not report failure it is passed to
     * SettingsCache.onIntervalChanged and shown to the user as a toast.
     */
    public static void parseQ5TimeZoneStatus(String msgContentStrWoHeader, MachineInfo tractor) {
        Logger.logInfo(LOG_TAG, "in parseQ5_TimeZone_Status");

        String[] msgContentStrArr = msgContentStrWoHeader.split(",");

        // Every field position in this class comes from the ordinal of an SmsProtocol enum
        // constant, so reordering those constants changes which message field each line reads.
        String dateField = msgContentStrArr[SmsProtocol.ResponseFields.DATE.ordinal()];
        String timeField = msgContentStrArr[SmsProtocol.ResponseFields.TIME.ordinal()];
        String timeZoneField = msgContentStrArr[SmsProtocol.ResponseFields.TIMEZONE.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateField, timeField);
        String machineName = tractor.getMachineName();
        int machineId = tractor.getMachineId();
        // parseInt throws NumberFormatException on a non-numeric status; because this runs before
        // the setter and the update, such a message changes nothing and processMessage logs it.
        final Integer responseStatus = Integer.parseInt(msgContentStrArr[SmsProtocol.ResponseFields.RESPONSE_STATUS.ordinal()]);

        Logger.logInfo(LOG_TAG, "flagResponseQ5: " + responseStatus);
        tractor.setQ5TimezoneChangeResponse(responseStatus);
        long rowIDOfUpdatedRowMachine = TractorDao.getInstance(appContext).updateTractor(tractor);
        Logger.logInfo(LOG_TAG, "in parseQ5_status. rowIDOfUpdatedRowMachine: " + rowIDOfUpdatedRowMachine);
        // Only a negative update result counts as failure here, so a zero result still goes on to
        // the settings callback and the toast.
        if (rowIDOfUpdatedRowMachine < 0) {
            Logger.logError(LOG_TAG, "record not updated in Machine!");
        } else {
            Logger.logInfo(LOG_TAG, tractor.getMachineName() + "record updated in Machine at row id: " + rowIDOfUpdatedRowMachine);

            SettingsCache.getInstance().onIntervalChanged(responseStatus);

            // Toast needs a thread with a Looper, so the toast is posted to the main looper; this
            // lets processMessage run on any thread.
            Handler handler = new Handler(Looper.getMainLooper());

            // The Runnable runs later on the main thread and captures responseStatus, which is
            // final, and tractor, an unreassigned parameter, as Java requires for captured locals.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Status 0 shows a sync problem, 1 a successful sync and 2 an already
                    // synchronized zone; any other value shows no toast at all.
                    if (responseStatus == 0) {
                        Toast.makeText(getAppContext(), "Time Zone sync problem occurred for " + tractor.getMachineName(), Toast.LENGTH_SHORT).show();
                    } else if (responseStatus == 1) {
                        Toast.makeText(getAppContext(), "Time Zone synchronized for " + tractor.getMachineName(), Toast.LENGTH_SHORT).show();
                    } else if (responseStatus == 2) {
                        Toast.makeText(getAppContext(), "Time Zone was already synchronized for " + tractor.getMachineName(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * The machine reaches receivers through SettingsCache.exportTractor, not through the intent,
     * so the field is set before sending. LocalBroadcastManager.sendBroadcast returns true only
     * when a registered receiver matched, and it delivers later on the main thread, so receivers
     * read whatever the field holds when they run.
     */
    public static void sendAcreReportAddBroadcast(MachineInfo tractor) {
        Intent intent = new Intent("jd.acre_report_added_action");
        SettingsCache.exportTractor = tractor;
        boolean broadcastSent = LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        Logger.logInfo(LOG_TAG, "in sendAcreReportAddBroadcast. broadcastSent: " + broadcastSent);
    }


    /**
     * Same pattern with SettingsCache.lastTractor; insertAlertRecord calls it after each
     * successful alert insert, before the badge and notification steps.
     */
    public static void sendAlertAddBroadcast(MachineInfo tractor) {
        Intent intent = new Intent("jd.alert_added_action");
        SettingsCache.lastTractor = tractor;
        boolean broadcastSent = LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        Logger.logInfo(LOG_TAG, "in sendAlertAddBroadcast. broadcastSent: " + broadcastSent);
    }

    /**
     * Carries no machine, only the signal that an engine utilisation row was inserted or updated;
     * the E11, E16 and Q10 paths call it after either kind of write.
     */
    public static void sendEngUtiInsertedAlert() {
        Logger.logInfo(LOG_TAG, "in sendEngUtiInsertedAlert");
        Intent intent = new Intent("jd.engine_uti_report_added_action");
        boolean broadcastSent = LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        Logger.logInfo(LOG_TAG, "in sendEngUtiInsertedAlert. broadcastSent: " + broadcastSent);
    }


    /**
     * Publishes the machine in SettingsCache.backupTractor before broadcasting;
     * parseI11ResponseSettingChange calls it only when the machine update does not report failure.
     */
    public static void sendI11SuccessBroadcast(MachineInfo machine) {
        Logger.logInfo(LOG_TAG, "in sendI11SuccessBroadcast");
        Intent intent = new Intent("jd.1ii_received_action");
        SettingsCache.backupTractor = machine;
        boolean broadcastSent = LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        Logger.logInfo(LOG_TAG, "in sendWorkReportAddBroadcast. broadcastSent: " + broadcastSent);

    }

    /**
     * Publishes the machine in SettingsCache.deleteTractor before broadcasting;
     * parseQ10MonitorTractor calls it only when its update affects at least one row.
     */
    public static void sendMonitorUpdateBroadcast(MachineInfo tractor) {
        Intent intent = new Intent("jd.monitor_update_action");
        SettingsCache.deleteTractor = tractor;

        boolean broadcastSent = LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        Logger.logInfo(LOG_TAG, "in sendMonitorUpdateBroadcast. broadcastSent: " + broadcastSent);
    }

    /**
     * Carries no data; parseQ10MonitorTractor calls it after a location insert, and the location
     * itself is published through the SettingsCache maps that follow that call.
     */
    public static void sendQ10LocationAddedBroadcastTractor() {
        Logger.logInfo(LOG_TAG, "in sendQ10LocationAddedBroadcastTractor");
        Intent intent = new Intent("com_jd_activity.ACTION_LOCATION_ADDED.Tractor");
        boolean broadcastSent = LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

        Logger.logInfo(LOG_TAG, "in sendQ10LocationAddedBroadcastTractor. broadcastSent: " + broadcastSent);
    }

    /**
     * Publishes the machine in SettingsCache.copyTractor before broadcasting;
     * parseQ2ReceiveSettingAddSms calls it only when the machine update does not report failure.
     */
    public static void sendQ2SuccessBroadcast(MachineInfo tractor) {

        Logger.logInfo(LOG_TAG, "in sendQ2SuccessBroadcast");
        Intent intent = new Intent("jd.q2_received_action");
        SettingsCache.copyTractor = tractor;
        boolean broadcastSent = LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

        Logger.logInfo(LOG_TAG, "in sendWorkReportAddBroadcast. broadcastSent: " + broadcastSent);

    }

    /**
     * Sends a new Q5= message to one number and attaches sent and delivered PendingIntents aimed
     * at the two Q5 receivers. Both carry the same id and number as extras, so each receiver can
     * tell which pending entry its result belongs to.
     */
    public static void sendQ5SmsAgainToUndeliveredNumbers(String sentTo, int id) {
        Logger.logDebug(LOG_TAG, "in sendQ5SMSAgainToNumbersWhoAreNotDelivered mobile no. " + sentTo + id);
        Logger.logDebug(LOG_TAG, "Q5SMSunsent ID " + Constants.COMBINE_CODES + "Q5SMSundelivered ID " + Constants.TRACTOR_CODES);
        Logger.logDebug(LOG_TAG, "Q5SMSunsentNumber " + Constants.COMBINE_LABELS + "Q5SMSundeliveredNumber " + Constants.TRACTOR_LABELS);
        Intent intent2 = new Intent(appContext, SMSQ5SentReceiver.class);
        // The id is appended to the action because PendingIntent matching ignores extras: two
        // requests differing only in extras would share one PendingIntent and carry the first
        // request's id and number. For example, id 7 gives Q5_SENT_ACTION followed by 7.
        String actionForQ5Try = TimeZoneChangeReceiver.Q5_SENT_ACTION + id;
        intent2.setAction(actionForQ5Try);
        intent2.putExtra("Q5_ID", id);
        intent2.putExtra("Q5_TO_NUMBER", sentTo);
        // Both PendingIntents use request code 0, so keeping retries for different ids apart
        // depends only on the id-suffixed actions.
        PendingIntent sentPI = PendingIntent.getBroadcast(appContext, 0, intent2, 0);

        Intent intent2D = new Intent(appContext, SMSQ5DeliveredReceiver.class);
        actionForQ5Try = TimeZoneChangeReceiver.Q5_DELIVERED_ACTION + id;
        intent2D.setAction(actionForQ5Try);
        intent2D.putExtra("Q5_ID", id);
        intent2D.putExtra("Q5_TO_NUMBER", sentTo);

        PendingIntent deliverPI = PendingIntent.getBroadcast(appContext, 0,
                intent2D, 0);

        // The body is Q5= followed by today's date, the current time as HHmm and the current time
        // zone, comma separated, all read from the phone clock at the moment of this resend.
        String expectedSMSMessageForTimeZone = "Q5=" + DateUtils.getTodayString() + "," + DateUtils.getCurrentTimeHHmm() + "," + DateUtils.getCurrentTimeZone();
        SmsHelper.sendSms(appContext, sentTo, null, expectedSMSMessageForTimeZone, sentPI, deliverPI);
    }


    /**
     * Publishes the machine in SettingsCache.pendingTractor before broadcasting;
     * insertWorkReportTractor calls it only after a successful insert.
     */
    public static void sendWorkReportAddBroadcast(MachineInfo tractor) {
        Logger.logInfo(LOG_TAG, "in sendWorkReportAddBroadcast");
        Intent intent = new Intent("jd.work_report_added_action");
        SettingsCache.pendingTractor = tractor;

        boolean broadcastSent = LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        Logger.logInfo(LOG_TAG, "in sendWorkReportAddBroadcast. broadcastSent: " + broadcastSent);

    }

    /**
     * Raises the stored unread count by one, saves it and pushes the same number to the launcher
     * badge. Any exception from BadgeUtils is printed and logged but not rethrown, so
     * insertAlertRecord still goes on to post the notification.
     */
    public static void showBadge() {
        Logger.logInfo(LOG_TAG, "in showBadge");

        try {
            int unreadAlertsCount = BadgeUtils.getBadgeCount(appContext);
            unreadAlertsCount++;
            BadgeUtils.setBadgeCount(appContext, unreadAlertsCount);
            BadgeUtils.updateLauncherBadge(appContext, unreadAlertsCount);
            Logger.logInfo(LOG_TAG, "Badge count made " + unreadAlertsCount);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG, "Exception from BadgeUtils" + e.getLocalizedMessage());
        }


    }

    /**
     * Builds the alert notification: the ticker text comes from buildAlertTickerText, tapping
     * opens AlertActivity marked as started from a notification, and the summary line shows the
     * running unread count.
     */
    public static void insertAlert(MachineInfo tractor, AlertBase alert, boolean isAlertOn) {
        String message = buildAlertTickerText(alert, isAlertOn);
        Logger.logInfo(LOG_TAG, "in insertAlert. tickerText: " + message);
        String contentTitle = appContext.getString(R.string.alert_received_title);

        Intent notificationIntent = new Intent(appContext, AlertActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context that is not an
        // Activity, which appContext may be.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction("com_jd_activity.ACTION_ALERT_RECEIVED");
        notificationIntent.putExtra("KEY_IS_STARTED_FROM_NOTIFICATION", true);

        int unreadAlertsCount;
        // The machine is published in SettingsCache.selectedTractor rather than as an intent
        // extra.
        SettingsCache.selectedTractor = tractor;

        try {
            // Example: a stored count of 2 becomes 3, the notification reads 3 followed by the
            // notification_msg string, and 3 is saved back. The save follows the post, so if
            // posting throws, the stored count keeps its old value.
            unreadAlertsCount = Notifications.getNotificationCount(appContext);
            unreadAlertsCount++;
            if (unreadAlertsCount > 0) {
                // Every alert is posted under the same id 999, and the incremented count is passed
                // along with the text.
                Notifications.postOngoingNotification(appContext, 999,
                        message, contentTitle,
                        unreadAlertsCount + " " + appContext.getString(R.string.notification_msg),
                        false, true, notificationIntent, unreadAlertsCount, true, true, false);
            }
            Notifications.setNotificationCount(appContext, unreadAlertsCount);
            Logger.logInfo(LOG_TAG, "Notification count made " + unreadAlertsCount);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG, "Exception from NotificationUtils" + e.getLocalizedMessage());
        }
    }

    /**
     * Acts only on a B1 header for a machine with an entry in SettingsCache.getTimers(): the Timer
     * is cancelled and removed, and the machine is saved with interval AUTO_UPDATE_OFF. Any other
     * header, or a machine without a timer, leaves everything unchanged. processMessage calls this
     * for every recognised header before dispatch.
     */
    public static void stopAutoUpdateTimer(MachineInfo tractor, SmsProtocol.ExtraCodes smsHeader) {
        Logger.logDebug(LOG_TAG, "CheckIfTimerIsRunningForMachine " + smsHeader);
        // The lookup key is the machine id; a machine without an entry yields null, which keeps
        // the block below from running.
        Timer tempTimerForForCheckingIfTimerIsRunning = (Timer) SettingsCache.getTimers().get(tractor.getMachineId());
        Logger.logDebug(LOG_TAG, "timer " + tempTimerForForCheckingIfTimerIsRunning);
        if (smsHeader == SmsProtocol.ExtraCodes.B1 && tempTimerForForCheckingIfTimerIsRunning != null) {
            tempTimerForForCheckingIfTimerIsRunning.cancel();
            SettingsCache.getTimers().remove(Integer.valueOf(tractor.getMachineId()));
            TractorDao tractorDao = TractorDao.getInstance(appContext);
            // The interval string is written onto the caller's MachineInfo before the update, so
            // that object shows AUTO_UPDATE_OFF even if the update fails.
            tractor.setAutoUpdateInterval("AUTO_UPDATE_OFF");
            long numberOfRowsAffected = tractorDao.updateTractor(tractor);
            Logger.logInfoWithFile(LOG_TAG, "in updateMachine. numberOfRowsAffected: " + numberOfRowsAffected);
        }
    }

    /**
     * Used by the toast Runnable in parseQ5TimeZoneStatus to read appContext when it runs on the
     * main thread.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * While AppUtils reports a time-zone change, every message whose header is not Q5 triggers Q5
     * resends to numbers held in parallel lists on Constants: the COMBINE lists when either has
     * entries, otherwise the TRACTOR lists. The label at index i is the number and the code at
     * index i is the id.
     */
    public static void checkTimeZoneStatus(SmsProtocol.ExtraCodes smsHeader) {
        Logger.logDebug(LOG_TAG, "in checkTimeZoneStatus msgHeaderToEnum " + smsHeader);
        Logger.logDebug(LOG_TAG, "Q5SMSunsent ID " + Constants.COMBINE_CODES + "Q5SMSundelivered ID " + Constants.TRACTOR_CODES);
        Logger.logDebug(LOG_TAG, "Q5SMSunsentNumber " + Constants.COMBINE_LABELS + "Q5SMSundeliveredNumber " + Constants.TRACTOR_LABELS);

        if (AppUtils.getTimeZoneChanged(appContext)) {


            // Example: both COMBINE lists empty, TRACTOR_LABELS holding two numbers and
            // TRACTOR_CODES holding ids 3 and 4; an incoming E11 then calls
            // sendQ5SmsAgainToUndeliveredNumbers twice, with ids 3 and 4.
            if (Constants.COMBINE_CODES.isEmpty() && Constants.COMBINE_LABELS.isEmpty()) {
                if (!Constants.TRACTOR_CODES.isEmpty() || !Constants.TRACTOR_LABELS.isEmpty()) {
                    if (smsHeader != SmsProtocol.ExtraCodes.Q5) {
                        // The loop is bounded by TRACTOR_LABELS.size(), so when only TRACTOR_CODES
                        // has entries the test above passes but nothing is sent, and TRACTOR_CODES
                        // needs at least as many entries as the label list.
                        for (int i = 0; i < Constants.TRACTOR_LABELS.size(); i++) {
                            sendQ5SmsAgainToUndeliveredNumbers(Constants.TRACTOR_LABELS.get(i), Constants.TRACTOR_CODES.get(i));
                        }
                    }
                }
            } else {
                // A message with header Q5 never triggers a resend, in either branch.
                if (smsHeader != SmsProtocol.ExtraCodes.Q5) {
                    // This loop is bounded by COMBINE_CODES.size(), so COMBINE_LABELS needs at
                    // least as many entries; the branch is taken when either COMBINE list is
                    // non-empty.
                    for (int i = 0; i < Constants.COMBINE_CODES.size(); i++) {
                        sendQ5SmsAgainToUndeliveredNumbers(Constants.COMBINE_LABELS.get(i), Constants.COMBINE_CODES.get(i));
                    }
                }
            }
        }
    }

    /**
     * Chooses the one-line text for an alert notification. Six types are recognised by comparing
     * the alert type, ignoring case, with column names from AlertItem.getColumnsHashMap(); for
     * these the alert's status picks the wording, 0 taking the first string. Every other type gets
     * AlertItem.getAlertTypeLabel plus an activated or deactivated suffix, chosen by isAlertOn and
     * not by status.
     */
    public static String buildAlertTickerText(AlertBase alert, boolean isAlertOn) {
        String alertKey = alert.getAlertType();
        int status = alert.getAlertStatus();
        String alertLabel;
        if (((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_SIM_CARD_TAMPER")).equalsIgnoreCase(alertKey)) {
            // Example: a SIM card alert with status 0 yields active_sim_card_label; any other
            // status, such as 1, yields de_active_sim_card_label.
            alertLabel = status == 0 ? appContext.getString(R.string.active_sim_card_label)
                    : appContext.getString(R.string.de_active_sim_card_label);
        } else if (((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_SIM_COVER_TAMPER")).equalsIgnoreCase(alertKey)) {
            alertLabel = status == 0 ? appContext.getString(R.string.active_sim_cover_label)
                    : appContext.getString(R.string.de_active_sim_cover_label);
        } else if (((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_VEHICLE_BATTERY_PRESENCE")).equalsIgnoreCase(alertKey)) {
            alertLabel = status == 0 ? appContext.getString(R.string.active_battery)
                    : appContext.getString(R.string.de_active_battery);
        } else if (((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_SERVICE_DUE")).equalsIgnoreCase(alertKey)) {
            // For service due the mapping is status 0 to service_done and any other status to
            // service_due.
            alertLabel = status == 0 ? appContext.getString(R.string.service_done)
                    : appContext.getString(R.string.service_due);
        } else if (((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_JOB_TIMER_CLEARED")).equalsIgnoreCase(alertKey)) {
            // Both branches return the same string here and for key removed, so those two types
            // read the same whatever their status.
            alertLabel = status == 0 ? appContext.getString(R.string.job_timer_cleared)
                    : appContext.getString(R.string.job_timer_cleared);
        } else if (((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_KEY_REMOVED")).equalsIgnoreCase(alertKey)) {
            alertLabel = status == 0 ? appContext.getString(R.string.key_removed)
                    : appContext.getString(R.string.key_removed);
        } else {
            // Example: an alert from parseE17MachineIdleAlert arrives with isAlertOn true and
            // yields its type label, a space, then the activated_label string.
            alertLabel = isAlertOn ?
                    AlertItem.getAlertTypeLabel(appContext, alertKey) + " " + appContext.getString(R.string.activated_label)
                    : AlertItem.getAlertTypeLabel(appContext, alertKey) + " " + appContext.getString(R.string.de_activated_label);
        }
        return alertLabel;
    }


    /**
     * Stores the alert and, only when addAlert returns a non-negative row index, runs three steps
     * in order: local broadcast, badge increment, notification. The row index is returned
     * unchanged, negative on failure, and parseE13JobTimerEvent uses it to link its job-timer
     * record.
     */
    public static long insertAlertRecord(MachineInfo tractor, AlertBase alert, boolean isAlertOn) {
        AlertStore alertDbHandler = AlertStore.getInstance(appContext);
        long arrayIndex = alertDbHandler.addAlert(alert);

        if (arrayIndex < 0) {
            Logger.logError(LOG_TAG, "record not added in AlertDBUtilsTractor");
        } else {
            Logger.logInfo(LOG_TAG, "record added in AlertDBUtilsTractor at row id: " + arrayIndex);

            sendAlertAddBroadcast(tractor);

            showBadge();

            insertAlert(tractor, alert, isAlertOn);

        }
        return arrayIndex;

    }

    /**
     * Passes location type 0 to insertLocationRecord. The double arguments are boxed to Double on
     * the way, so the null check there always passes for calls made through this method.
     */
    public static boolean insertLocation(double latitude, double longitude,
                                         String dateString, String timeSQLFormat, String teleDeviceNo, long unixTime,
                                         int machineId, String machineName, String speed) {
        return insertLocationRecord(latitude, longitude, dateString, timeSQLFormat,
                teleDeviceNo, unixTime, machineId, machineName, 0, speed);
    }

    /**
     * Builds one location row with isQ3 = 0 and inserts it, returning true only for a non-negative
     * insert result. A null latitude or longitude skips the insert and returns false. Speed is
     * stored as given and may be null; in this class only parseQ10MonitorTractor passes a value.
     */
    public static boolean insertLocationRecord(Double latitude,
                                               Double longitude, String dateString, String timeSQLFormat,
                                               String teleDeviceNo, long unixTime, int machineId, String machineName,
                                               int locationType, String speed) {
        if (!(latitude == null || longitude == null)) {
            MachineLocation locationToInsert = new DefaultMachineLocation();
            EngineUtiReportStore locationDbHandler = TractorLocationDao.getInstance(appContext);
            locationToInsert.setLatitude(latitude);
            locationToInsert.setLongitude(longitude);
            locationToInsert.setDate(dateString);
            locationToInsert.setTime(timeSQLFormat);
            locationToInsert.setTeleDeviceNo(teleDeviceNo);
            locationToInsert.setMachineId(machineId);
            locationToInsert.setMachineName(machineName);
            locationToInsert.setFixTime(unixTime);
            locationToInsert.setIsQ3(0);
            locationToInsert.setVehicleSpeed(speed);
            // parseB1TrackResponseMsg, parseQ10MonitorTractor and parseI11ResponseSettingChange
            // use the returned boolean; the B1 and Q10 paths update their SettingsCache location
            // maps only when it is true.
            long arrayIndexLocation = locationDbHandler.insert(locationToInsert);

            if (arrayIndexLocation < 0) {
                Logger.logError(LOG_TAG, "in insertLocation. record not added in Location!");
                return false;
            }
            Logger.logInfoWithFile(LOG_TAG, "in insertLocation. record -latitude: "
                    + latitude + "  longitude: " + longitude + " vehicle speed " + speed + "added in Location at row id: "
                    + arrayIndexLocation);
            return true;
        }
        Logger.logInfo(LOG_TAG, "in insertLocation. location not added as lat or long is null");
        return false;
    }

    /**
     * Keeps one engine utilisation row per machine and date for E11 messages. A missing row is
     * created and inserted; an existing row is overwritten only when the incoming date and time
     * are not reported older than the stored ones. Either successful write ends with
     * sendEngUtiInsertedAlert.
     */
    public static void insertOrUpdateEngUtiReportE11(String dateField, String timeField,
                                                     MachineInfo tractor, long unixTime, String[] msgContentStrArr) {

        long arrayIndexEngineUti;
        EngineUtiReportDao engineUtiDbHandler;
        AlertSource latestEngineUti;
        engineUtiDbHandler =
                EngineUtiReportDao.getInstance(
                        appContext);
        // The lookup is by machine and date, so later E11 messages of the same day refresh this
        // row in place rather than adding new ones.
        latestEngineUti =
                engineUtiDbHandler.findRecordForMachine(tractor,
                        dateField);
        boolean isPresent = true;
        if (latestEngineUti == null) {
            latestEngineUti = new DefaultAlertSource();
            isPresent = false;
        } else {
            // Example: a stored row at 101500 and an incoming message at 093000 on the same date
            // is older, so the method returns without writing or broadcasting; an incoming 110000
            // overwrites the row.
            if (DateUtils.isFirstDateTimeOlderThanSecond(dateField,
                    timeField, latestEngineUti.getDate(),
                    latestEngineUti.getTime())) {
                Logger.logWarning(LOG_TAG, "in insertOrUpdateEngUtiReportE11. current eng uti " +
                        "report old than present in database, so returning");
                return;
            } else {
                Logger.logInfo(LOG_TAG, "in insertOrUpdateEngUtiReportE11. current eng uti " +
                        "report is not old, so will upload");
            }
        }

        // All fields are filled whether the row is new or reused, so an update replaces all
        // fourteen utilisation values instead of merging them with the old ones.
        latestEngineUti.setDate(dateField);
        latestEngineUti.setTime(timeField);
        latestEngineUti.setUnixTime(unixTime);

        latestEngineUti.setMachineId(tractor.getMachineId());
        latestEngineUti
                .setMachineName(tractor.getMachineName());
        latestEngineUti.setTeleDeviceNo(tractor
                .getTeleDeviceNo());

        // Each value is read by its EngineDataFields ordinal and passed through
        // SmsHelper.scaleReadingF: seven EngineUti values, then seven cumulative ones.
        latestEngineUti
                .setEngineUti1(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.ENGINE_UTILISATION_1
                                .ordinal()]));
        latestEngineUti
                .setEngineUti2(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.ENGINE_UTILISATION_2
                                .ordinal()]));
        latestEngineUti
                .setEngineUti3(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.ENGINE_UTILISATION_3
                                .ordinal()]));
        latestEngineUti
                .setEngineUti4(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.ENGINE_UTILISATION_4
                                .ordinal()]));
        latestEngineUti
                .setEngineUti5(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.ENGINE_UTILISATION_5
                                .ordinal()]));
        latestEngineUti
                .setEngineUti6(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.ENGINE_UTILISATION_6
                                .ordinal()]));
        latestEngineUti
                .setEngineUti7(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.ENGINE_UTILISATION_7
                                .ordinal()]));

        latestEngineUti
                .setCumuEngineUti1(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.CUMULATIVE_ENGINE_UTILISATION_1
                                .ordinal()]));
        latestEngineUti
                .setCumuEngineUti2(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.CUMULATIVE_ENGINE_UTILISATION_2
                                .ordinal()]));
        latestEngineUti
                .setCumuEngineUti3(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.CUMULATIVE_ENGINE_UTILISATION_3
                                .ordinal()]));
        latestEngineUti
                .setCumuEngineUti4(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.CUMULATIVE_ENGINE_UTILISATION_4
                                .ordinal()]));
        latestEngineUti
                .setCumuEngineUti5(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.CUMULATIVE_ENGINE_UTILISATION_5
                                .ordinal()]));
        latestEngineUti
                .setCumuEngineUti6(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.CUMULATIVE_ENGINE_UTILISATION_6
                                .ordinal()]));
        latestEngineUti
                .setCumuEngineUti7(
                        SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.EngineDataFields.CUMULATIVE_ENGINE_UTILISATION_7
                                .ordinal()]));


        // Insert success is a non-negative row id and update success at least one affected row;
        // both send the same engine utilisation broadcast.
        if (!isPresent) {
            arrayIndexEngineUti =
                    engineUtiDbHandler.insertRecord(latestEngineUti);
            if (arrayIndexEngineUti < 0)
                Logger.logError(LOG_TAG, "record not added in EngineUtiReportTractor!");
            else {
                Logger.logInfo(LOG_TAG, "record added in EngineUtiReportTractor at row id: " + arrayIndexEngineUti);

                sendEngUtiInsertedAlert();
            }

        } else {
            arrayIndexEngineUti =
                    engineUtiDbHandler.updateRecord(latestEngineUti);
            if (arrayIndexEngineUti < 1)
                Logger.logError(LOG_TAG, "record not updated in EngineUtiReportTractor!");
            else {
                Logger.logInfo(LOG_TAG, "record updated in EngineUtiReportTractor at row id: " + arrayIndexEngineUti);

                sendEngUtiInsertedAlert();
            }

        }
    }

    /**
     * Fills the engine utilisation row of the day before the message date from an E16 message.
     * There is no age check, so an existing row for that day is always overwritten, and the same
     * broadcast follows a successful insert or update.
     */
    public static void insertOrUpdateEngUtiReportE16Night(String dateField, MachineInfo tractor, long unixTime, String[] msgContentStrArr) {
        Logger.logInfo(LOG_TAG, "in insertOrUpdateEngUtiReportE16_Night");

        long arrayIndexEngineUti;
        MachineRecordStore engineUtiDbHandler;
        AlertSource latestEngineUti;
        engineUtiDbHandler =
                EngineUtiReportDao.getInstance(
                        appContext);
        // A report dated on one day is filed under the previous day at 235959, while the stored
        // epoch still comes from the message's own date and time.
        String prevDate = DateUtils.getPreviousDay(dateField);
        latestEngineUti = engineUtiDbHandler.findRecordForMachine(tractor, prevDate);
        boolean isPresent = true;
        if (latestEngineUti == null) {
            latestEngineUti = new DefaultAlertSource();
            isPresent = false;
        }
        // Date and fixed time are set even on a reused row, so the stored time becomes 235959
        // whatever it was before.
        latestEngineUti.setDate(prevDate);
        latestEngineUti.setTime("235959");
        latestEngineUti.setUnixTime(unixTime);

        latestEngineUti.setMachineId(tractor.getMachineId());
        latestEngineUti.setMachineName(tractor.getMachineName());
        latestEngineUti.setTeleDeviceNo(tractor.getTeleDeviceNo());

        // Same fourteen fields as the E11 path, but read by UtilisationFields ordinals, since E16
        // content uses a different layout.
        latestEngineUti.setEngineUti1(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.ENGINE_UTILISATION_1
                        .ordinal()]));
        latestEngineUti.setEngineUti2(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.ENGINE_UTILISATION_2
                        .ordinal()]));
        latestEngineUti.setEngineUti3(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.ENGINE_UTILISATION_3
                        .ordinal()]));
        latestEngineUti.setEngineUti4(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.ENGINE_UTILISATION_4
                        .ordinal()]));
        latestEngineUti.setEngineUti5(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.ENGINE_UTILISATION_5
                        .ordinal()]));
        latestEngineUti.setEngineUti6(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.ENGINE_UTILISATION_6
                        .ordinal()]));
        latestEngineUti.setEngineUti7(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.ENGINE_UTILISATION_7
                        .ordinal()]));

        latestEngineUti.setCumuEngineUti1(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.CUMULATIVE_ENGINE_UTILISATION_1
                        .ordinal()]));
        latestEngineUti.setCumuEngineUti2(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.CUMULATIVE_ENGINE_UTILISATION_2
                        .ordinal()]));
        latestEngineUti.setCumuEngineUti3(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.CUMULATIVE_ENGINE_UTILISATION_3
                        .ordinal()]));
        latestEngineUti.setCumuEngineUti4(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.CUMULATIVE_ENGINE_UTILISATION_4
                        .ordinal()]));
        latestEngineUti.setCumuEngineUti5(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.CUMULATIVE_ENGINE_UTILISATION_5
                        .ordinal()]));
        latestEngineUti.setCumuEngineUti6(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.CUMULATIVE_ENGINE_UTILISATION_6
                        .ordinal()]));
        latestEngineUti.setCumuEngineUti7(
                SmsHelper.scaleReadingF(msgContentStrArr[SmsProtocol.UtilisationFields.CUMULATIVE_ENGINE_UTILISATION_7
                        .ordinal()]));


        // Insert counts as success at zero or above and update at one or above, matching the E11
        // path.
        if (!isPresent) {
            arrayIndexEngineUti = engineUtiDbHandler.insertRecord(latestEngineUti);
            if (arrayIndexEngineUti < 0) {
                Logger.logError(LOG_TAG, "record not added in EngineUtiReportTractor!");
            } else {
                Logger.logInfo(LOG_TAG, "record added in EngineUtiReportTractor at row id: " + arrayIndexEngineUti);
                sendEngUtiInsertedAlert();
            }

        } else {
            arrayIndexEngineUti = engineUtiDbHandler.updateRecord(latestEngineUti);
            if (arrayIndexEngineUti < 1)
                Logger.logError(LOG_TAG, "record not updated in EngineUtiReportTractor!");
            else {
                Logger.logInfo(LOG_TAG, "record updated in EngineUtiReportTractor at row id: " + arrayIndexEngineUti);
                sendEngUtiInsertedAlert();
            }

        }
    }

    /**
     * Writes one work report row from values the caller has already parsed and returns the addWork
     * result, negative on failure. On success it also publishes the machine through
     * sendWorkReportAddBroadcast; in this class only parseE11TractorOnOffEvent calls it.
     */
    public static long insertWorkReportTractor(String dateField,
                                               String timeField, MachineInfo tractor, String hourMeterValue,
                                               String fuelLevel, int engineStatus, long unixTime) {
        Logger.logInfo(LOG_TAG, "in insertWorkReport_Tractor");
        WorkReportStore workReportDbHandler = WorkReportStore
                .getInstance(appContext);
        DataRecord workReport = new DataRecord();
        workReport.setDate(dateField);
        workReport.setTime(timeField);
        workReport.setMachineName(tractor.getMachineName());
        workReport.setMachineId(tractor.getMachineId());
        workReport.setTeleDeviceNo(tractor.getTeleDeviceNo());
        workReport.setHourMeterValue(hourMeterValue);
        workReport.setFuelLevel(fuelLevel);
        workReport.setEngineStatus(engineStatus);
        workReport.setUnixTime(unixTime);

        long arrayIndexWorkReport = workReportDbHandler
                .addWork(workReport);
        if (arrayIndexWorkReport < 0) {
            Logger.logError(LOG_TAG, "record not added in WorkReportTractor!");
        } else {
            Logger.logInfo(LOG_TAG,
                    "record added in WorkReportTractor at row id: "
                            + arrayIndexWorkReport);
            sendWorkReportAddBroadcast(tractor);
        }
        return arrayIndexWorkReport;
    }

    /**
     * Stores the position from a B1 message as an ordinary location row. When that succeeds it
     * marks SettingsCache dirty and publishes a separate location object to the fleet-track map,
     * the reply list and the reply map. processMessage has already cancelled this machine's timer
     * in stopAutoUpdateTimer before this runs.
     */
    public static void parseB1TrackResponseMsg(String msgContentStrWoHeader, MachineInfo tractor) {
        String[] msgContentStrArr = msgContentStrWoHeader.split(",");
        double latitude = 0;
        double longitude = 0;
        String dateString = msgContentStrArr[SmsProtocol.LocationFields.DATE.ordinal()];
        String TimeString = msgContentStrArr[SmsProtocol.LocationFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);

        latitude = SmsHelper.parseSignedScaled(msgContentStrArr[SmsProtocol.LocationFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(msgContentStrArr[SmsProtocol.LocationFields.LONGITUDE.ordinal()]);

        // Speed is passed as null because this content carries none.
        boolean isLocationInserted = insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                tractor.getMachineId(), tractor.getMachineName(), null);

        if (isLocationInserted) {
            Logger.logInfo(LOG_TAG, "in parseB1_TrackResponseMsg. location inserted");

            try {
                // isDirty is raised only after a successful insert; a failed insert leaves it as
                // it was.
                SettingsCache.isDirty = true;
                // A new object is built for the caches because insertLocation returns only a
                // boolean, not the row it wrote.
                MachineLocation loc = new DefaultMachineLocation();
                loc.setLatitude(latitude);
                loc.setLongitude(longitude);
                loc.setDate(dateString);
                loc.setTime(TimeString);
                loc.setTeleDeviceNo(tractor.getTeleDeviceNo());
                loc.setMachineId(tractor.getMachineId());
                loc.setMachineName(tractor.getMachineName());
                loc.setFixTime(unixTime);

                if (SettingsCache.fleetTrackLocationsById != null) {
                    // Keyed by machine id, so the map keeps only the newest such position per
                    // machine.
                    SettingsCache.fleetTrackLocationsById.put(tractor.getMachineId(), loc);
                    Logger.logInfo(LOG_TAG, "in parseB1_TrackResponseMsg. location put in ETController.hashMap_MachineId_MachineLocation_Fleet_Track");
                }

                if (SettingsCache.q10RepliedDevices != null) {
                    // The key is country code plus device number, as Q10 and Q3 use, and
                    // duplicates are not checked.
                    SettingsCache.q10RepliedDevices.add(tractor.getCountryCode() + tractor.getTeleDeviceNo());
                    Logger.logInfo(LOG_TAG, "in parseB1_TrackResponseMsg. Tele_device_no: " + tractor.getTeleDeviceNo() + " added in ETController.teleDevListForWhoQ10QueryResponseReceived");
                }

                if (SettingsCache.q10LocationsByDevice != null) {
                    SettingsCache.q10LocationsByDevice.put(tractor.getCountryCode() + tractor.getTeleDeviceNo(), loc);
                    Logger.logInfo(LOG_TAG, "in parseB1_TrackResponseMsg. location put in ETController.hashMapTeleDevNoLocationForThoseQ10QueryResponseReceived for telDevNo: " + tractor.getTeleDeviceNo());
                }
            } catch (Exception e) {
                Logger.logError(LOG_TAG, "Not able to update FLAG_Q10_QUERY_RESPONSE_RECEIVED flag in ETController regarding Q10(B1) response message flag!");
                e.printStackTrace();
            }

        } else {
            Logger.logError(LOG_TAG, "in parseB1_TrackResponseMsg. location not inserted");
        }

    }


    /**
     * Compares six indicators from an E10 message with the latest stored value of each for this
     * machine and stores an alert only on a change. Oil pressure, coolant temperature and service
     * due also feed a summary SMS to the dealer number. The location row is written after all
     * alert checks, whatever their outcome.
     */
    public static void parseE10Msg(String msgContentStrWoHeader, MachineInfo tractor) {
        String[] msgContentStrOfE10Arr = msgContentStrWoHeader.split(",");
        double latitude = 0;
        double longitude = 0;
        String dateString = msgContentStrOfE10Arr[SmsProtocol.AlarmFields.DATE.ordinal()];
        String TimeString = msgContentStrOfE10Arr[SmsProtocol.AlarmFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);

        latitude = SmsHelper.parseSignedScaled(msgContentStrOfE10Arr[SmsProtocol.AlarmFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(msgContentStrOfE10Arr[SmsProtocol.AlarmFields.LONGITUDE.ordinal()]);

        String hourMeterValue = SmsHelper.scaleHourMeterValue(msgContentStrOfE10Arr[SmsProtocol.AlarmFields.HOUR_METER_VALUE.ordinal()]);

        String previousValue = null;
        String currentValue = null;

        boolean SEND_ALERT_TO_DEALER = false;
        AlertStore alertDbHandler1 = AlertStore.getInstance(appContext);
        // A null result means no stored value for this column and machine, and the rule below
        // handles it as no earlier value.
        previousValue = alertDbHandler1.getLatestColumnValue(tractor.getMachineId(),
                (String) AlertItem.getColumnsHashMap().get("KEY_ALERT_BATTERY_CHARGE_ERROR"));


        currentValue = msgContentStrOfE10Arr[SmsProtocol.AlarmFields.BATTERY_CHANGE_ERROR.ordinal()];

        // Traced rule: previous null, current 0 gives no alert; previous null, current 1 gives an
        // ON alert; previous 1, current 0 gives an OFF alert, since isAlertOn is
        // "1".equals(current); previous 0, current 0 gives nothing. equalsIgnoreCase(null) is
        // false, so a null previous value always counts as a change.
        if ((previousValue != null || currentValue.equalsIgnoreCase("1")) && !currentValue.equalsIgnoreCase(previousValue)) {
            // createAlert fills the shared fields from the machine and message; the type and the
            // matching column value are then set before the alert is stored.
            AlertBase alert = AlertStore.getInstance(appContext).createAlert(
                    tractor, dateString, TimeString, unixTime, hourMeterValue, currentValue);
            alert.setAlertType((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_BATTERY_CHARGE_ERROR"));
            alert.setBatteryChargeError(currentValue);
            insertAlertRecord(tractor, alert, "1".equals(currentValue));
        }

        previousValue = AlertStore.getInstance(appContext).getLatestColumnValue(tractor.getMachineId(),
                (String) AlertItem.getColumnsHashMap().get("KEY_ALERT_ENGINE_OIL_PRESSURE_LOW"));
        currentValue = msgContentStrOfE10Arr[SmsProtocol.AlarmFields.ENGINE_PRESSURE_LOW.ordinal()];

        // This indicator, coolant temperature and service due are the only three that set
        // SEND_ALERT_TO_DEALER.
        if ((previousValue != null || currentValue.equalsIgnoreCase("1")) && !currentValue.equalsIgnoreCase(previousValue)) {
            AlertBase alertVehicle = AlertStore.getInstance(appContext).createAlert(
                    tractor, dateString, TimeString, unixTime, hourMeterValue, currentValue);
            alertVehicle.setAlertType((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_ENGINE_OIL_PRESSURE_LOW"));
            alertVehicle.setEngineOilPressureLow(currentValue);

            insertAlertRecord(tractor, alertVehicle, "1".equals(currentValue));
            SEND_ALERT_TO_DEALER = true;
        } else {
            // an unchanged value goes to the dealer as "9"
            currentValue = "9";
        }
        // Captured here because currentValue is reused for the next indicator; it holds either the
        // new value, when an alert was stored, or 9.
        String enginePressureLowValue = currentValue;


        previousValue = AlertStore.getInstance(appContext).getLatestColumnValue(tractor.getMachineId(),
                (String) AlertItem.getColumnsHashMap().get("KEY_ALERT_AIR_FILTER_RESTRICT"));
        currentValue = msgContentStrOfE10Arr[SmsProtocol.AlarmFields.AIR_FILTER_RESTRICT.ordinal()];

        // Air filter and low fuel alerts are stored like the others but never set
        // SEND_ALERT_TO_DEALER and have no slot in the dealer message.
        if ((previousValue != null || currentValue.equalsIgnoreCase("1"))
                && !currentValue.equalsIgnoreCase(previousValue)) {
            AlertBase alertVehicle = AlertStore
                    .getInstance(appContext)
                    .createAlert(tractor, dateString, TimeString,
                            unixTime, hourMeterValue, currentValue);
            alertVehicle
                    .setAlertType((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_AIR_FILTER_RESTRICT"));
            alertVehicle.setAirFilterRestrict(currentValue);
            insertAlertRecord(tractor, alertVehicle, "1".equals(currentValue));
        }

        previousValue = AlertStore
                .getInstance(appContext)
                .getLatestColumnValue(
                        tractor.getMachineId(),
                        (String) AlertItem.getColumnsHashMap().get(
                                "KEY_ALERT_ENGINE_COOLANT_TMP_HIGH"));
        currentValue = msgContentStrOfE10Arr[SmsProtocol.AlarmFields.ENGINE_COOLANT_TEMP_HIGH.ordinal()];

        if ((previousValue != null || currentValue
                .equalsIgnoreCase("1"))
                && !currentValue.equalsIgnoreCase(previousValue)) {
            AlertBase alertVehicle = AlertStore
                    .getInstance(appContext)
                    .createAlert(tractor, dateString, TimeString,
                            unixTime, hourMeterValue, currentValue);
            alertVehicle
                    .setAlertType((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_ENGINE_COOLANT_TMP_HIGH"));
            alertVehicle.setEngineCoolantTemperatureHigh(currentValue);

            insertAlertRecord(tractor, alertVehicle, "1".equals(currentValue));
            SEND_ALERT_TO_DEALER = true;
        } else {

            currentValue = "9";

        }
        String engineCoolantTempHighValue = currentValue;

        previousValue = AlertStore
                .getInstance(appContext)
                .getLatestColumnValue(
                        tractor.getMachineId(),
                        (String) AlertItem.getColumnsHashMap().get(
                                "KEY_ALERT_LOW_FUEL_LEVEL"));
        currentValue = msgContentStrOfE10Arr[SmsProtocol.AlarmFields.LOW_FUEL_LEVEL.ordinal()];

        if ((previousValue != null || currentValue
                .equalsIgnoreCase("1"))
                && !currentValue.equalsIgnoreCase(previousValue)) {
            AlertBase alertVehicle = AlertStore
                    .getInstance(appContext)
                    .createAlert(tractor, dateString, TimeString,
                            unixTime, hourMeterValue, currentValue);
            alertVehicle
                    .setAlertType((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_LOW_FUEL_LEVEL"));
            alertVehicle.setLowFuelLevel(currentValue);

            insertAlertRecord(tractor, alertVehicle, "1".equals(currentValue));
        }

        previousValue = AlertStore
                .getInstance(appContext)
                .getLatestColumnValue(
                        tractor.getMachineId(),
                        (String) AlertItem.getColumnsHashMap().get(
                                "KEY_ALERT_SERVICE_DUE"));
        currentValue = msgContentStrOfE10Arr[SmsProtocol.AlarmFields.SERVICE_DUE.ordinal()];

        if ((previousValue != null || currentValue
                .equalsIgnoreCase("1"))
                && !currentValue.equalsIgnoreCase(previousValue)) {
            AlertBase alertVehicle = AlertStore
                    .getInstance(appContext)
                    .createAlert(tractor, dateString, TimeString,
                            unixTime, hourMeterValue, currentValue);
            alertVehicle
                    .setAlertType((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_SERVICE_DUE"));
            alertVehicle.setServiceDue(currentValue);

            insertAlertRecord(tractor, alertVehicle, "1".equals(currentValue));
            SEND_ALERT_TO_DEALER = true;
        } else {

            currentValue = "9";

        }
        String serviceDueValue = currentValue;


        // The location is stored whether or not any alert was raised, and its result is not
        // checked here.
        insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                tractor.getMachineId(), tractor.getMachineName(), null);

        Logger.logInfo(LOG_TAG, "in parseE10. SEND_ALERT_TO_DEALER: " + SEND_ALERT_TO_DEALER);


        // The dealer message is sent once per E10 message, and only when at least one of the three
        // dealer indicators produced an alert.
        if (SEND_ALERT_TO_DEALER == true) {

            try {
                // The array has one slot fewer than there are TamperFields constants, so every
                // ordinal written below must be smaller than that length, and the last constant
                // never has a slot.
                final int enumA9_DeviceRelatedEvent_length = SmsProtocol.TamperFields
                        .values().length - 1;
                String[] msgContentTemp = new String[enumA9_DeviceRelatedEvent_length];

                msgContentTemp[SmsProtocol.TamperFields.ENGINE_PRESSURE_LOW.ordinal()] = enginePressureLowValue;
                msgContentTemp[SmsProtocol.TamperFields.ENGINE_COOLANT_TEMP_HIGH.ordinal()] = engineCoolantTempHighValue;
                msgContentTemp[SmsProtocol.TamperFields.SERVICE_DUE.ordinal()] = serviceDueValue;

                // E10 content has no SIM card or GPS antenna fields, so those slots are always 9
                // here; parseE2DeviceRelatedEvent fills the opposite pair.
                msgContentTemp[SmsProtocol.TamperFields.SIM_CARD_TAMPER.ordinal()] = "9";
                msgContentTemp[SmsProtocol.TamperFields.GPS_ANTENNA_TAMPERED.ordinal()] = "9";

                msgContentTemp[SmsProtocol.TamperFields.CODE_PLUS_NUMBER.ordinal()] = tractor.getCountryCode() + tractor.getTeleDeviceNo();
                msgContentTemp[SmsProtocol.TamperFields.HOUR_METER_VALUE.ordinal()] = hourMeterValue;

                msgContentTemp[SmsProtocol.TamperFields.DATE.ordinal()] = dateString;
                msgContentTemp[SmsProtocol.TamperFields.TIME.ordinal()] = TimeString;

                // Example: slots holding a, b and c produce D:a,b,c, with a trailing comma,
                // because the loop appends a comma after every value, the last one included.
                String msgContentStrBldrToDealer = "D:";
                StringBuilder msgContentStrBldrToDealer1 = new StringBuilder(
                        msgContentStrBldrToDealer);
                for (int counterForSendingC3Msg = 0; counterForSendingC3Msg < enumA9_DeviceRelatedEvent_length; counterForSendingC3Msg++) {
                    msgContentStrBldrToDealer1.append(msgContentTemp[counterForSendingC3Msg]).append(",");
                }

                String dealerNumberOnly = AppUtils.getDealerNumberOnly(appContext);
                String dealerCountryCode = AppUtils.getDealerCountryCode(appContext);
                Logger.logInfo(LOG_TAG, "in E10: sending to dealerCountryCode + dealer: " + dealerCountryCode + dealerNumberOnly + " msgContentStrBldrToDealer: " + msgContentStrBldrToDealer1.toString());

                // No sent or delivered PendingIntents are attached, so the result of the dealer
                // SMS is not tracked; any exception while building or sending is printed and does
                // not reach processMessage.
                SmsHelper.sendSms(appContext, dealerCountryCode + dealerNumberOnly, null, msgContentStrBldrToDealer1.toString(), null, null);
            } catch (Exception e) {

                e.printStackTrace();
            }

        }

    }

    /**
     * Splits one E11 message into three writes in order: a work report row, the day's engine
     * utilisation row and a location row. Each write runs even when an earlier one fails, except
     * that parse errors while building the work report arguments stop everything.
     */
    public static void parseE11TractorOnOffEvent(String msgContentStrWoHeader, MachineInfo tractor) {
        String[] msgContentStrOfE11Arr = msgContentStrWoHeader.split(",");
        double latitude = 0;
        double longitude = 0;
        String dateString = msgContentStrOfE11Arr[SmsProtocol.EngineDataFields.DATE.ordinal()];
        String TimeString = msgContentStrOfE11Arr[SmsProtocol.EngineDataFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);

        latitude = SmsHelper.parseSignedScaled(msgContentStrOfE11Arr[SmsProtocol.EngineDataFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(msgContentStrOfE11Arr[SmsProtocol.EngineDataFields.LONGITUDE.ordinal()]);

        // Arguments are evaluated before insertWorkReportTractor runs, so a non-numeric engine
        // status throws NumberFormatException before any row is written, and processMessage logs
        // it.
        long arrayIndexWorkReport = insertWorkReportTractor(dateString, TimeString, tractor,
                SmsHelper.scaleHourMeterValue((msgContentStrOfE11Arr[SmsProtocol.EngineDataFields.HOUR_METER_VALUE.ordinal()])),
                msgContentStrOfE11Arr[SmsProtocol.EngineDataFields.FUEL_LEVEL.ordinal()],
                Integer.parseInt((msgContentStrOfE11Arr[SmsProtocol.EngineDataFields.ENGINE_STATUS.ordinal()])),
                unixTime);

        Logger.logInfoWithFile(LOG_TAG,
                "in parseE11_TractorOnOffEvent_WorkReport. workInsertResult: "
                        + arrayIndexWorkReport);

        // Runs even if the work report insert failed; its own age check may still skip the write.
        insertOrUpdateEngUtiReportE11(dateString, TimeString, tractor,
                unixTime, msgContentStrOfE11Arr);

        Logger.logInfoWithFile(LOG_TAG, "in parseE11_TractorOnOffEvent_WorkReport. Location added: " +
                insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                        tractor.getMachineId(), tractor.getMachineName(), null));

    }

    /**
     * Builds one acreage report from the start and stop fields of an E12 message, inserts it and
     * broadcasts on success. A location row at the stop date and time is written whether or not
     * the report insert succeeded.
     */
    public static void parseE12AcreEvent(String msgContentStrWoHeader, MachineInfo tractor) {
        String[] strArr = msgContentStrWoHeader.split(",");
        AcreageReport report = new AlertRecord();
        AcreageReportDao engineUtiDbHandler;
        engineUtiDbHandler = AcreageReportSqlDao.getInstance(appContext);
        // The report's epoch and its location use the stop date and time, not the start.
        String dateString = strArr[SmsProtocol.TripFields.STOP_DATE.ordinal()];
        String TimeString = strArr[SmsProtocol.TripFields.STOP_TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);
        double latitude = 0;
        double longitude = 0;

        latitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.TripFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.TripFields.LONGITUDE.ordinal()]);
        report.setStopDate(dateString);
        report.setStopTime(TimeString);
        report.setStartDate(strArr[SmsProtocol.TripFields.START_DATE.ordinal()]);
        report.setStartTime(strArr[SmsProtocol.TripFields.START_TIME.ordinal()]);
        // Engine hours use scaleReadingF and both acreage values scaleReadingH, the same helpers
        // parseQ10MonitorTractor uses for engine hours and cumulative acres.
        report.setEngineHours(SmsHelper.scaleReadingF(strArr[SmsProtocol.TripFields.ENGINE_HOURS.ordinal()]));
        report.setAcreTrip(SmsHelper.scaleReadingH(strArr[SmsProtocol.TripFields.ACRE_TRIP.ordinal()]));
        report.setAcreCumulative(SmsHelper.scaleReadingH(strArr[SmsProtocol.TripFields.ACRE_CUMULATIVE.ordinal()]));
        report.setUnixTime(unixTime);

        report.setMachineName(tractor.getMachineName());
        int machineId = tractor.getMachineId();
        report.setMachineId(machineId);
        Logger.logInfo(LOG_TAG, "machineId: " + machineId);
        report.setTeleDeviceNo(tractor.getTeleDeviceNo());

        long arrayIndex = engineUtiDbHandler.insertReport(report);
        if (arrayIndex < 0) {
            Logger.logError(LOG_TAG, "record not added in AcreageReportTractor!");
        } else {
            sendAcreReportAddBroadcast(tractor);
            Logger.logInfoWithFile(LOG_TAG, "record added in AcreageReportTractor at row id: " + arrayIndex);
        }

        Logger.logInfoWithFile(LOG_TAG, "in parseE12_AcreEvent. Location added: " +
                insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                        machineId, tractor.getMachineName(), null));

    }

    /**
     * Records an E13 message as a job timer cleared alert, then as a job-timer record linked to
     * that alert, then as a location row. The job-timer record is written only when the alert
     * insert succeeds; the location is written in every case that reaches it.
     */
    public static void parseE13JobTimerEvent(String msgContentStrWoHeader, MachineInfo tractor) {
        Logger.logInfoWithFile(LOG_TAG, "in parseE13_JobTimerEvent");
        String msgContentStrWithOutHeader = msgContentStrWoHeader;
        String[] strArr = msgContentStrWithOutHeader.split(",");
        String dateString = strArr[SmsProtocol.ClearFields.DATE.ordinal()];
        String TimeString = strArr[SmsProtocol.ClearFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);
        double latitude = 0;
        double longitude = 0;

        latitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.ClearFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.ClearFields.LONGITUDE.ordinal()]);
        String clearTime = strArr[SmsProtocol.ClearFields.CLEAR_TIME.ordinal()];
        String hourMeterValue = SmsHelper.scaleHourMeterValue((strArr[SmsProtocol.ClearFields.HOUR_METER_VALUE.ordinal()]));
        Logger
                .logInfo(
                        LOG_TAG,
                        "in parseE13_JobTimerEvent."
                                + " clearTime: " + clearTime
                                + "...hourMeterValue " + hourMeterValue + " latitude " + latitude
                                + " longitude " + longitude + " date " + dateString + " Time " + TimeString);

        // The alert is built directly instead of through createAlert, with status 1 and seen
        // status 0; buildAlertTickerText gives this type the job_timer_cleared text for any
        // status.
        AlertItem alertVehicle = new AlertItem();
        alertVehicle.setAlertDate(dateString);
        alertVehicle.setMachineId(tractor.getMachineId());
        alertVehicle.setMachineName(tractor.getMachineName());
        alertVehicle.setSeenStatus(String.valueOf(0));
        alertVehicle.setCountryCode(tractor.getCountryCode());
        alertVehicle.setTeleDeviceNo(tractor.getTeleDeviceNo());
        alertVehicle.setAlertTime(TimeString);
        alertVehicle.setHourMeter(hourMeterValue);
        alertVehicle.setUnixTime(unixTime);
        alertVehicle.setAlertStatus(1);
        alertVehicle.setAlertType((String) AlertItem.getColumnsHashMap().get("KEY_ALERT_JOB_TIMER_CLEARED"));

        // The alert row id returned here becomes the link stored through setEngineUtiId on the
        // job-timer record, which is why that record needs a non-negative id.
        long alertRecordId = insertAlertRecord(tractor, alertVehicle, true);

        if (alertRecordId > -1) {
            EngineUtiRecord jobTimerClearTractor = new EngineUtiRecord();
            jobTimerClearTractor.setEngineUtiId(alertRecordId);
            jobTimerClearTractor.setDate(dateString);
            jobTimerClearTractor.setTime(TimeString);
            jobTimerClearTractor.setUnixTime(unixTime);
            // The clear time from the message is kept as the record's note.
            jobTimerClearTractor.setNote(clearTime);
            jobTimerClearTractor.setMachineId(tractor.getMachineId());
            jobTimerClearTractor.setMachineName(tractor.getMachineName());
            jobTimerClearTractor.setTeleDeviceNo(tractor.getTeleDeviceNo());

            long arrayIndex = JobTimerClearDao.getInstance(
                    appContext).addJobTimerClear(jobTimerClearTractor);
            if (arrayIndex > -1) {
                Logger.logInfo(LOG_TAG, "in parseE13_JobTimerEvent. record added in JobTimerClearTractor");
            } else {
                Logger.logInfo(LOG_TAG, "in parseE13_JobTimerEvent. record not added in JobTimerClearTractor");
            }

        }
        // The two timestamp logs bracket the location insert, so their difference shows how long
        // it took.
        Logger.logInfo(LOG_TAG, "in parseE13_JobTimerEvent. timestamp:" + System.currentTimeMillis());

        insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                tractor.getMachineId(), tractor.getMachineName(), null);
        Logger.logInfo(LOG_TAG, "in parseE13_JobTimerEvent. timestamp:" + System.currentTimeMillis());
    }

    /**
     * Stores a key removed alert with status 1, shown with the key_removed text, then a location
     * row. The two writes are independent, so a failed alert insert still leaves the location
     * written.
     */
    public static void parseE14KeyRemovedEvent(String msgContentStrWoHeader, MachineInfo tractor) {
        Logger.logInfoWithFile(LOG_TAG, "in parseE14_KeyRemovedEvent");
        String msgContentStrWithOutHeader = msgContentStrWoHeader;
        String[] strArr = msgContentStrWithOutHeader.split(",");
        String dateString = strArr[SmsProtocol.HourLocationFields.DATE.ordinal()];
        String TimeString = strArr[SmsProtocol.HourLocationFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);
        double latitude = 0;
        double longitude = 0;

        latitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.HourLocationFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.HourLocationFields.LONGITUDE.ordinal()]);
        String hourMeterValue = SmsHelper.scaleHourMeterValue((strArr[SmsProtocol.HourLocationFields.HOUR_METER_VALUE.ordinal()]));
        Logger.logInfo(LOG_TAG, "in parseE14_KeyRemovedEvent. " +
                "hourMeterValue " + hourMeterValue + " latitude "
                + latitude + " longitude " + longitude + " date " + dateString + " Time " + TimeString);

        AlertItem alertVehicle = new AlertItem();
        alertVehicle.setAlertDate(dateString);
        alertVehicle.setMachineId(tractor.getMachineId());
        alertVehicle.setMachineName(tractor.getMachineName());
        alertVehicle.setSeenStatus(String.valueOf(0));
        alertVehicle.setTeleDeviceNo(tractor.getCountryCode());
        alertVehicle.setTeleDeviceNo(tractor.getTeleDeviceNo());
        alertVehicle.setAlertTime(TimeString);
        alertVehicle.setHourMeter(hourMeterValue);
        alertVehicle.setUnixTime(unixTime);
        alertVehicle.setAlertStatus(1);
        alertVehicle.setAlertType((String) AlertItem.getColumnsHashMap()
                .get("KEY_ALERT_KEY_REMOVED"));


        insertAlertRecord(tractor, alertVehicle, true);

        insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                tractor.getMachineId(), tractor.getMachineName(), null);

    }


    /**
     * Stores a fuel level change alert with status 1 and isAlertOn true, so its text is the type
     * label plus activated_label, then writes a location row; the message's own fuel fields are
     * not stored here.
     */
    public static void parseE15FuelLevelChangeEvent(
            String msgContentStrWoHeader, MachineInfo tractor) {
        Logger.logInfoWithFile(LOG_TAG, "in parseE15_FuelLevelChangeEvent");
        String msgContentStrWithOutHeader = msgContentStrWoHeader;
        String[] strArr = msgContentStrWithOutHeader.split(",");
        String dateString = strArr[SmsProtocol.FlowFields.DATE.ordinal()];
        String TimeString = strArr[SmsProtocol.FlowFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);
        double latitude = 0;
        double longitude = 0;

        latitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.FlowFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.FlowFields.LONGITUDE.ordinal()]);
        String hourMeterValue = SmsHelper.scaleHourMeterValue((strArr[SmsProtocol.FlowFields.HOUR_METER_VALUE.ordinal()]));
        Logger.logInfo(LOG_TAG, "in parseE15_FuelLevelChangeEvent. hourMeterValue " + hourMeterValue + " latitude "
                + latitude + " longitude " + longitude + " date " + dateString + " Time " + TimeString);

        AlertItem alertVehicle = new AlertItem();
        alertVehicle.setAlertDate(dateString);
        alertVehicle.setMachineId(tractor.getMachineId());
        alertVehicle.setMachineName(tractor.getMachineName());
        alertVehicle.setSeenStatus(String.valueOf(0));
        alertVehicle.setCountryCode(tractor.getCountryCode());
        alertVehicle.setTeleDeviceNo(tractor.getTeleDeviceNo());
        alertVehicle.setAlertDate(dateString);
        alertVehicle.setAlertTime(TimeString);
        alertVehicle.setHourMeter(hourMeterValue);
        alertVehicle.setUnixTime(unixTime);
        alertVehicle.setAlertStatus(1);
        alertVehicle.setAlertType((String) AlertItem.getColumnsHashMap()
                .get("KEY_ALERT_FUEL_LEVEL_CHANGE"));

        insertAlertRecord(tractor, alertVehicle, true);

        insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                tractor.getMachineId(), tractor.getMachineName(), null);
    }

    /**
     * Passes the whole E16 field array to insertOrUpdateEngUtiReportE16Night, then writes a
     * location row at the message's own date and time, not at the previous day used for the
     * utilisation row.
     */
    public static void parseE16NightEuReportTractor(
            String msgContentStrWoHeader, MachineInfo tractor) {
        Logger.logInfo(LOG_TAG, "in parseE16Night_EUReport_Tractor");
        String msgContentStrWithOutHeader = msgContentStrWoHeader;
        String[] strArr = msgContentStrWithOutHeader.split(",");
        String dateString = strArr[SmsProtocol.UtilisationFields.DATE.ordinal()];
        String TimeString = strArr[SmsProtocol.UtilisationFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);
        double latitude = 0;
        double longitude = 0;

        latitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.UtilisationFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.UtilisationFields.LONGITUDE.ordinal()]);

        insertOrUpdateEngUtiReportE16Night(dateString, tractor, unixTime,
                strArr);

        Logger.logInfo(LOG_TAG, "in parseE16_EngineUtiReport_Night. Location added: " +
                insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                        tractor.getMachineId(), tractor.getMachineName(), null));

    }

    /**
     * Stores a machine idle alert with status 1 and isAlertOn true, then a location row; every E17
     * message adds an alert, with no comparison against earlier values.
     */
    public static void parseE17MachineIdleAlert(String msgContentStrWoHeader,
                                                MachineInfo tractor) {
        Logger.logInfoWithFile(LOG_TAG, "in parseE17_MachineIdleAlert");
        String msgContentStrWithOutHeader = msgContentStrWoHeader;
        String[] strArr = msgContentStrWithOutHeader.split(",");
        String dateString = strArr[SmsProtocol.ShortFields.DATE.ordinal()];
        String TimeString = strArr[SmsProtocol.ShortFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);
        double latitude = 0;
        double longitude = 0;

        latitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.ShortFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.ShortFields.LONGITUDE.ordinal()]);
        String hourMeterValue = SmsHelper.scaleHourMeterValue((strArr[SmsProtocol.ShortFields.HOUR_METER_VALUE.ordinal()]));
        Logger.logInfo(LOG_TAG, "in parseE17_TractorIdleAlert. hourMeterValue " + hourMeterValue + " latitude "
                + latitude + " longitude " + longitude + " date " + dateString + " Time " + TimeString);

        AlertItem alertVehicle = new AlertItem();
        alertVehicle.setAlertDate(dateString);
        alertVehicle.setMachineId(tractor.getMachineId());
        alertVehicle.setMachineName(tractor.getMachineName());
        alertVehicle.setSeenStatus(String.valueOf(0));
        alertVehicle.setCountryCode(tractor.getCountryCode());
        alertVehicle.setTeleDeviceNo(tractor.getTeleDeviceNo());
        alertVehicle.setAlertTime(TimeString);
        alertVehicle.setHourMeter(hourMeterValue);
        alertVehicle.setUnixTime(unixTime);
        alertVehicle.setAlertStatus(1);
        alertVehicle.setAlertType((String) AlertItem.getColumnsHashMap()
                .get("KEY_ALERT_VEHICLE_NOT_MOVING_ENGINE_ON"));

        insertAlertRecord(tractor, alertVehicle, true);

        insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                tractor.getMachineId(), tractor.getMachineName(), null);
    }


    /**
     * Stores a moving with engine off alert with status 1 and isAlertOn true, then a location row;
     * like E17 there is no comparison with earlier values, so each E1 message adds an alert.
     */
    public static void parseE1VehicleMovingEvent(
            String msgContentStrWoHeader, MachineInfo tractor) {
        String msgContentStrWithOutHeader = msgContentStrWoHeader;
        String[] strArr = msgContentStrWithOutHeader.split(",");
        String dateString = strArr[SmsProtocol.HourOnlyFields.DATE.ordinal()];
        String TimeString = strArr[SmsProtocol.HourOnlyFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);
        double latitude;
        double longitude;

        latitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.HourOnlyFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.HourOnlyFields.LONGITUDE.ordinal()]);
        String hourMeterValue = SmsHelper.scaleHourMeterValue((strArr[SmsProtocol.HourOnlyFields.HOUR_METER_VALUE.ordinal()]));
        Logger.logInfo(LOG_TAG, "hourMeterValue " + hourMeterValue + " latitude "
                + latitude + " longitude " + longitude + " date " + dateString + " Time " + TimeString);

        AlertItem alertVehicle = new AlertItem();
        alertVehicle.setAlertDate(dateString);
        alertVehicle.setMachineId(tractor.getMachineId());
        alertVehicle.setMachineName(tractor.getMachineName());
        alertVehicle.setSeenStatus(String.valueOf(0));
        alertVehicle.setCountryCode(tractor.getCountryCode());
        alertVehicle.setTeleDeviceNo(tractor.getTeleDeviceNo());
        alertVehicle.setAlertTime(TimeString);
        alertVehicle.setHourMeter(hourMeterValue);
        alertVehicle.setUnixTime(unixTime);
        alertVehicle.setAlertStatus(1);
        alertVehicle.setAlertType((String) AlertItem.getColumnsHashMap()
                .get("KEY_ALERT_VEHICLE_MOVING_ENGINE_OFF"));

        insertAlertRecord(tractor, alertVehicle, true);

        insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                tractor.getMachineId(), tractor.getMachineName(), null);
    }

    /**
     * Compares four indicators from an E2 message with their latest stored values and stores an
     * alert on each change. Here 0 is the active value: the first report alerts only on 0, and
     * isAlertOn is "0".equals(current). SIM card and GPS antenna changes also feed the dealer SMS,
     * and the location row is written before that SMS.
     */
    public static void parseE2DeviceRelatedEvent(String msgContentStrWoHeader, MachineInfo tractor) {
        Logger.logInfoWithFile(LOG_TAG, "in parseE2_DeviceRelatedEvent");
        String[] strArr = msgContentStrWoHeader.split(",");
        String dateString = strArr[SmsProtocol.TamperStatusFields.DATE.ordinal()];
        String TimeString = strArr[SmsProtocol.TamperStatusFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);
        double latitude;
        double longitude;

        latitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.TamperStatusFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.TamperStatusFields.LONGITUDE.ordinal()]);
        String hourMeterValue = SmsHelper.scaleHourMeterValue((strArr[SmsProtocol.TamperStatusFields.HOUR_METER_VALUE.ordinal()]));

        String previousValue = null;
        String currentValue = null;

        boolean SEND_ALERT_TO_DEALER = false;
        Logger.logInfoWithFile(LOG_TAG, "AlertTractor.getColumnsHashMap().size(): " + AlertItem.getColumnsHashMap().size());
        Logger.logInfoWithFile(LOG_TAG, "AlertTractor.getColumnsHashMap().size().get(AlertTractor.KEY_ALERT_VEHICLE_BATTERY_PRESENCE): " + (String) AlertItem.getColumnsHashMap().get("KEY_ALERT_VEHICLE_BATTERY_PRESENCE"));
        AlertStore alertDbHandler;
        alertDbHandler = AlertStore.getInstance(appContext);
        previousValue = alertDbHandler.getLatestColumnValue(tractor.getMachineId(),
                (String) AlertItem.getColumnsHashMap().get("KEY_ALERT_VEHICLE_BATTERY_PRESENCE"));
        currentValue = strArr[SmsProtocol.TamperStatusFields.VEHICLE_BATTERY_PRESENCE.ordinal()];

        // Traced rule: previous null, current 0 gives an ON alert; previous null, current 1 gives
        // nothing; previous 0, current 1 gives an OFF alert; equal values give nothing.
        if ((previousValue != null || currentValue
                .equalsIgnoreCase("0"))
                && !currentValue.equalsIgnoreCase(previousValue)) {
            AlertBase alertVehicle = AlertStore
                    .getInstance(appContext)
                    .createAlert(tractor, dateString, TimeString,
                            unixTime, hourMeterValue, currentValue);
            alertVehicle
                    .setAlertType((String) AlertItem.getColumnsHashMap()
                            .get("KEY_ALERT_VEHICLE_BATTERY_PRESENCE"));
            alertVehicle.setVehicleBatteryPresence(currentValue);
            // For battery presence the status is the parsed value, so buildAlertTickerText shows
            // active_battery for 0 and de_active_battery otherwise. A non-numeric value throws
            // NumberFormatException, processMessage logs it, and none of the later E2 steps run.
            alertVehicle
                    .setAlertStatus(Integer
                            .parseInt(currentValue));

            insertAlertRecord(tractor, alertVehicle, "0".equals(currentValue));

        }
        previousValue = AlertStore
                .getInstance(appContext)
                .getLatestColumnValue(
                        tractor.getMachineId(),
                        (String) AlertItem.getColumnsHashMap().get(
                                "KEY_ALERT_SIM_COVER_TAMPER"));
        currentValue = strArr[SmsProtocol.TamperStatusFields.SIM_COVER_TAMPER.ordinal()];


        // SIM cover changes are alerted but never set SEND_ALERT_TO_DEALER; only SIM card and GPS
        // antenna changes do.
        if ((previousValue != null || currentValue
                .equalsIgnoreCase("0"))
                && !currentValue.equalsIgnoreCase(previousValue)) {
            AlertBase alertVehicle = AlertStore
                    .getInstance(appContext)
                    .createAlert(tractor, dateString, TimeString,
                            unixTime, hourMeterValue, currentValue);
            alertVehicle.setAlertType((String) AlertItem.getColumnsHashMap().get(
                    "KEY_ALERT_SIM_COVER_TAMPER"));
            alertVehicle.setSimCoverTamper(currentValue);

            insertAlertRecord(tractor, alertVehicle, "0".equals(currentValue));
        }
        previousValue = AlertStore
                .getInstance(appContext)
                .getLatestColumnValue(
                        tractor.getMachineId(),
                        (String) AlertItem.getColumnsHashMap().get(
                                "KEY_ALERT_SIM_CARD_TAMPER"));
        currentValue = strArr[SmsProtocol.TamperStatusFields.SIM_CARD_TAMPER.ordinal()];

        if ((previousValue != null || currentValue
                .equalsIgnoreCase("0"))
                && !currentValue.equalsIgnoreCase(previousValue)) {
            AlertBase alertVehicle = AlertStore
                    .getInstance(appContext)
                    .createAlert(tractor, dateString, TimeString,
                            unixTime, hourMeterValue, currentValue);
            alertVehicle.setAlertType((String) AlertItem.getColumnsHashMap().get(
                    "KEY_ALERT_SIM_CARD_TAMPER"));
            alertVehicle.setSimCardTamper(currentValue);

            insertAlertRecord(tractor, alertVehicle, "0".equals(currentValue));
            SEND_ALERT_TO_DEALER = true;
        } else {
            // an unchanged value goes to the dealer as "9"
            currentValue = "9";

        }
        // Captured before currentValue is reused; it holds either the new value, when an alert was
        // stored, or 9.
        String simCardTamperValue = currentValue;


        previousValue = AlertStore
                .getInstance(appContext)
                .getLatestColumnValue(
                        tractor.getMachineId(),
                        (String) AlertItem.getColumnsHashMap().get(
                                "KEY_ALERT_GPS_ANTENA_TAMPERED"));
        currentValue = strArr[SmsProtocol.TamperStatusFields.GPS_ANTENNA_TAMPERED.ordinal()];

        if ((previousValue != null || currentValue
                .equalsIgnoreCase("0"))
                && !currentValue.equalsIgnoreCase(previousValue)) {
            AlertBase alertVehicle = AlertStore
                    .getInstance(appContext)
                    .createAlert(tractor, dateString, TimeString,
                            unixTime, hourMeterValue, currentValue);
            alertVehicle.setAlertType((String) AlertItem.getColumnsHashMap().get(
                    "KEY_ALERT_GPS_ANTENA_TAMPERED"));
            alertVehicle.setGpsAntenaTampered(currentValue);

            insertAlertRecord(tractor, alertVehicle, "0".equals(currentValue));

            SEND_ALERT_TO_DEALER = true;
        } else {
            // As for the SIM card, a GPS antenna value that raised no alert goes to the dealer as
            // 9.
            currentValue = "9";

        }
        String gpsAntennaTamperedValue = currentValue;

        // Unlike parseE10Msg, the location is written before the dealer message, and whether or
        // not any alert was stored.
        insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime, tractor.getMachineId(), tractor.getMachineName(), null);

        Logger.logInfo(LOG_TAG, "in parseE2. SEND_ALERT_TO_DEALER: " + SEND_ALERT_TO_DEALER);
        if (SEND_ALERT_TO_DEALER == true) {

            try {

                int EnumA9_DeviceRelatedEvent_length = SmsProtocol.TamperFields.values().length;
                Logger.logInfo(LOG_TAG, "EnumA9_DeviceRelatedEvent_length: " + EnumA9_DeviceRelatedEvent_length);
                // Same sizing rule as in parseE10Msg: one slot fewer than the TamperFields
                // constants, so every ordinal used must fit inside it.
                String[] msgContentTempStringArray1 = new String[EnumA9_DeviceRelatedEvent_length - 1];

                msgContentTempStringArray1[SmsProtocol.TamperFields.SIM_CARD_TAMPER.ordinal()] = simCardTamperValue;
                msgContentTempStringArray1[SmsProtocol.TamperFields.GPS_ANTENNA_TAMPERED.ordinal()] = gpsAntennaTamperedValue;

                // E2 has no engine indicators, so the three engine slots are always 9 here, the
                // opposite pair to parseE10Msg.
                msgContentTempStringArray1[SmsProtocol.TamperFields.ENGINE_PRESSURE_LOW.ordinal()] = "9";

                msgContentTempStringArray1[SmsProtocol.TamperFields.ENGINE_COOLANT_TEMP_HIGH.ordinal()] = "9";

                msgContentTempStringArray1[SmsProtocol.TamperFields.SERVICE_DUE.ordinal()] = "9";

                msgContentTempStringArray1[SmsProtocol.TamperFields.CODE_PLUS_NUMBER.ordinal()] = tractor.getCountryCode() + tractor.getTeleDeviceNo();
                msgContentTempStringArray1[SmsProtocol.TamperFields.HOUR_METER_VALUE.ordinal()] = hourMeterValue;
                msgContentTempStringArray1[SmsProtocol.TamperFields.DATE.ordinal()] = dateString;
                msgContentTempStringArray1[SmsProtocol.TamperFields.TIME.ordinal()] = TimeString;

                String msgContentStrBldrToDealer = "D:";
                StringBuilder msgContentStrBldrToDealer1 = new StringBuilder(
                        msgContentStrBldrToDealer);

                int counterForSendingC3Msg;
                // Appends every slot followed by a comma after the D: prefix, so the text ends in
                // a trailing comma, as in parseE10Msg.
                for (counterForSendingC3Msg = 0; counterForSendingC3Msg < EnumA9_DeviceRelatedEvent_length - 1; counterForSendingC3Msg++) {
                    msgContentStrBldrToDealer1.append(
                            msgContentTempStringArray1[counterForSendingC3Msg]).append(",");
                }
                String dealerNumberOnly = AppUtils.getDealerNumberOnly(appContext);


                String dealerCountryCode = AppUtils.getDealerCountryCode(appContext);
                Logger.logInfo(LOG_TAG, "in E2: sending to dealerNoOnly: " + dealerCountryCode + dealerNumberOnly + " msgContentStrBldrToDealer: " + msgContentStrBldrToDealer1.toString());

                SmsHelper.sendSms(appContext, dealerCountryCode + dealerNumberOnly, null, msgContentStrBldrToDealer1.toString(), null, null);


            } catch (Exception e) {

                e.printStackTrace();
            }

        }


    }

    /**
     * Saves an integer response status from an I11 message on the machine. When the update does
     * not report failure, it passes the status to SettingsCache.setCount and broadcasts the
     * machine. A location row is written either way.
     */
    public static void parseI11ResponseSettingChange(String arg, MachineInfo tractor) {
        Logger.logInfo(LOG_TAG, "in parseI11_ResponseMachineSettingChange_Tractor");
        String msgContentStrWithOutHeader = arg;
        String[] strArr = msgContentStrWithOutHeader.split(",");
        String dateString = strArr[SmsProtocol.ExtendedFields.DATE.ordinal()];
        String TimeString = strArr[SmsProtocol.ExtendedFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);
        double latitude = 0;
        double longitude = 0;

        latitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.ExtendedFields.LATITUDE.ordinal()]);
        longitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.ExtendedFields.LONGITUDE.ordinal()]);
        String machineName = tractor.getMachineName();
        int machineId = tractor.getMachineId();
        // Parsed before the update, so a non-numeric status throws NumberFormatException and
        // neither the machine nor the location is written.
        final Integer responseStatusI11 = Integer.parseInt(strArr[SmsProtocol.ExtendedFields.RESPONSE_STATUS.ordinal()]);
        Logger.logInfoWithFile(LOG_TAG, "in parseI11_ResponseMachineSettingChange_Tractor. responseStatusI11: " + responseStatusI11);

        tractor.setISettingChangeResponse(responseStatusI11);
        Logger.logInfoWithFile(LOG_TAG, "in parseI11_ResponseTractorSettingChange. tractor.setFlagResponse_I_SettingChange changed to: " + responseStatusI11);

        long rowIDOfUpdatedRowTractor = TractorDao.getInstance(appContext).updateTractor(tractor);
        Logger.logInfoWithFile(LOG_TAG, "in parseI11_ResponseTractorSettingChange. rowIDOfUpdatedRowTractor: " + rowIDOfUpdatedRowTractor);
        if (rowIDOfUpdatedRowTractor < 0) {
            Logger.logError(LOG_TAG, "in parseI11_ResponseMachineSettingChange_Tractor. record not updated in Machine!");
        } else {
            Logger.logInfo(LOG_TAG, tractor.getMachineName() + "record updated in Machine at row id: " + rowIDOfUpdatedRowTractor);

            // Runs only after an update that did not report failure, and before the broadcast, so
            // receivers run after the count has been set.
            SettingsCache.getInstance().setCount(responseStatusI11);

            sendI11SuccessBroadcast(tractor);
        }

        boolean isLocationInserted = insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                machineId, machineName, null);
        Logger.logInfoWithFile(LOG_TAG, "in parseI11_ResponseMachineSettingChange_Tractor. isLocationInserted: " + isLocationInserted);

    }


    /**
     * Entry point for one incoming message. It stores the Context, forwards the raw text when
     * forwarding is on, splits header from content and resolves the header. It then runs the
     * time-zone resend check and the timer stop for every recognised header and dispatches by
     * header to exactly one parse method; too-short or non-numeric content is logged instead of
     * thrown.
     */
    public static void processMessage(Context context, String message, MachineInfo machine) {

        // Must come first: every helper below reads appContext instead of taking the Context as a
        // parameter.
        appContext = context;
        Logger.logInfoWithFile(LOG_TAG, "in parseMsgAndInputInDb " + message);

        noOp("parseMsgAndInputInDb");
        // Forwarding happens before the header is checked, so the text is forwarded even when its
        // header is unknown or it has no colon; the forwarded text is the machine's
        // getCodePlusNumber value, a comma, then the whole message.
        if (AppUtils.getIsMsgForwardEnabled(appContext)) {
            SmsHelper.sendMonitorSms(appContext, null, machine.getCodePlusNumber() + ","
                    + message, null, null);
        }
        // header and content are separated by a colon
        String[] msgContentParts = message.split(":");
        if (msgContentParts.length < 2) {
            return;
        }
        String msgHeaderStr = msgContentParts[0];
        String msgContentWoHeader = msgContentParts[1];


        final SmsProtocol.ExtraCodes smsHeader;
        try {
            // Enum.valueOf needs an exact, case-sensitive constant name, so e14 is rejected; an
            // unknown header returns before the time-zone check and the timer stop.
            smsHeader = SmsProtocol.ExtraCodes.valueOf(msgHeaderStr);
        } catch (IllegalArgumentException e) {
            Logger.logError(LOG_TAG,
                    "SMS Header not matching any known header in processMessage: " + msgHeaderStr);
            return;
        }


        // The resend check and the timer stop run before the parse method, and for every
        // recognised header, including those that fall to the default branch.
        checkTimeZoneStatus(smsHeader);

        stopAutoUpdateTimer(machine, smsHeader);

        try {
            // Each case hands the content after the colon and the same MachineInfo to one parse
            // method.
            switch (smsHeader) {


                case Q2:
                    noOp("Q2");
                    // noOp has an empty body, so this call has no effect before the Q2 parser
                    // runs.
                    parseQ2ReceiveSettingAddSms(msgContentWoHeader, machine);
                    break;

                case B1:
                    parseB1TrackResponseMsg(msgContentWoHeader, machine);
                    break;

                case E1:
                    parseE1VehicleMovingEvent(msgContentWoHeader, machine);
                    break;

                case E2:

                    parseE2DeviceRelatedEvent(msgContentWoHeader, machine);

                    break;

                case E10:

                    parseE10Msg(msgContentWoHeader, machine);

                    break;

                case E11:

                    parseE11TractorOnOffEvent(msgContentWoHeader, machine);

                    break;

                case E12:

                    parseE12AcreEvent(msgContentWoHeader, machine);
                    break;

                case E13:

                    parseE13JobTimerEvent(msgContentWoHeader, machine);
                    break;

                case E14:
                    parseE14KeyRemovedEvent(msgContentWoHeader, machine);
                    break;

                case E15:
                    parseE15FuelLevelChangeEvent(msgContentWoHeader, machine);
                    break;

                case E16:
                    parseE16NightEuReportTractor(msgContentWoHeader, machine);
                    break;

                case E17:
                    parseE17MachineIdleAlert(msgContentWoHeader, machine);
                    break;

                case Q10:
                    parseQ10MonitorTractor(msgContentWoHeader, machine);
                    break;

                case Q1:
                    parseQ1RegisterStatus(msgContentWoHeader, machine);
                    break;

                case Q3:
                    parseQ3TraceReceivedSms(msgContentWoHeader, machine);
                    break;

                case Q5:
                    parseQ5TimeZoneStatus(msgContentWoHeader, machine);
                    break;

                case I11:
                    parseI11ResponseSettingChange(msgContentWoHeader, machine);
                    break;

                case APP1:
                    parseApp1UsageForwarding(msgContentWoHeader, machine);
                    break;

                case APP2:
                    parseApp2MsgForwarding(msgContentWoHeader, machine);
                    break;

                // E25, a valid ExtraCodes value with no case here, lands in this branch and is
                // only logged.
                default:
                    Logger.logError(LOG_TAG,
                            "SMS Header not matching any pattern in switch in processMessage!");
                    break;

            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            Logger.logError(LOG_TAG,
                    "SMS content malformed for header " + smsHeader + " in processMessage: " + e.getLocalizedMessage());
        }


    }

    /**
     * Handles a Q10 message in three stages: it updates the machine row with the reported
     * readings, then inserts or overwrites the day's engine utilisation row, then inserts a
     * location row with speed. Only when that insert succeeds are the location broadcast and
     * SettingsCache location collections updated.
     */
    public static void parseQ10MonitorTractor(String arg, MachineInfo machine) {
        String msgContentStrWithOutHeader = arg;
        String[] strArr = msgContentStrWithOutHeader.split(",");

        String dateString = strArr[SmsProtocol.EngineFields.DATE.ordinal()];
        String TimeString = strArr[SmsProtocol.EngineFields.TIME.ordinal()];


        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);


        // The date fields read above use only the message text, and this check returns before the
        // first use of machine in this method.
        if (machine == null) {
            Logger.logError(LOG_TAG, "parseQ10_Monitor_Tractor machine is null or empty");
            return;
        }
        // Readings are stored as text on the MachineInfo; engine hours, job timer, cumulative
        // acres and speed pass through the SmsHelper scaling helpers first, while the others are
        // stored as sent.
        machine.setEngineRpmValue(strArr[SmsProtocol.EngineFields.ENGINE_RPM_VALUE.ordinal()]);
        machine.setEngineCoolantTemp(strArr[SmsProtocol.EngineFields.ENGINE_COOLANT_TEMP.ordinal()]);
        machine.setFuelLevel(strArr[SmsProtocol.EngineFields.FUEL_LEVEL.ordinal()]);
        machine.setEngineHours(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_HOURS.ordinal()]));
        machine.setJobTimer(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.JOB_TIMER.ordinal()]));
        machine.setServiceTimer(strArr[SmsProtocol.EngineFields.SERVICE_TIMER.ordinal()]);
        machine.setCumulativeAcres(SmsHelper.scaleReadingH(strArr[SmsProtocol.EngineFields.CUMULATIVE_ACRES.ordinal()]));

        Logger.logError(LOG_TAG, "vehicleSpeed" + SmsHelper.scaleReadingI(strArr[SmsProtocol.EngineFields.VEHICLE_SPEED.ordinal()]));

        // The scaled speed is read back below for both the cached location and the location row.
        machine.setVehicleSpeed(SmsHelper.scaleReadingI(strArr[SmsProtocol.EngineFields.VEHICLE_SPEED.ordinal()]));
        machine.setDate(strArr[SmsProtocol.EngineFields.DATE.ordinal()]);
        machine.setTime(strArr[SmsProtocol.EngineFields.TIME.ordinal()]);
        machine.setUnixTime(unixTime);

        double latitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.EngineFields.LATITUDE.ordinal()]);
        double longitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.EngineFields.LONGITUDE.ordinal()]);


        // Sets the same date and time already set two lines up, so the row keeps one consistent
        // pair.
        machine.setDate(dateString);
        machine.setTime(TimeString);

        long rowsAffected = TractorDao.getInstance(appContext).updateTractor(machine);
        Logger.logInfo(LOG_TAG, "in parseQ10_Monitor_Tractor. numberOfRowsAffected: " + rowsAffected);
        // Success here needs at least one affected row; only then is the app marked active and the
        // monitor broadcast sent.
        if (rowsAffected > 0) {
            Logger.logInfo(LOG_TAG, "in parseQ10_Monitor_Tractor. Machine record updated");
            SettingsCache.getInstance().setActive(true);
            sendMonitorUpdateBroadcast(machine);

        } else {
            Logger.logError(LOG_TAG, "in parseQ10_Monitor_Tractor. Machine record not updated in Tractor for monitor");
        }


        MachineRecordStore engineUtiDbHandler;
        AlertSource latestEngineUti;
        engineUtiDbHandler = EngineUtiReportDao.getInstance(appContext);
        // Same per-day lookup as the E11 path, but a Q10 message overwrites an existing row
        // without comparing times.
        latestEngineUti = engineUtiDbHandler.findRecordForMachine(machine, dateString);

        AlertSource engineUtiRecord;

        if (latestEngineUti == null) {
            engineUtiRecord = new DefaultAlertSource();

            engineUtiRecord.setDate(dateString);
            engineUtiRecord.setTime(TimeString);
            engineUtiRecord.setUnixTime(unixTime);

            engineUtiRecord.setMachineId(machine.getMachineId());
            engineUtiRecord.setMachineName(machine.getMachineName());
            engineUtiRecord.setTeleDeviceNo(machine.getTeleDeviceNo());

            engineUtiRecord.setEngineUti1(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_1
                            .ordinal()]));
            engineUtiRecord.setEngineUti2(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_2
                            .ordinal()]));
            engineUtiRecord.setEngineUti3(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_3
                            .ordinal()]));
            engineUtiRecord.setEngineUti4(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_4
                            .ordinal()]));
            engineUtiRecord.setEngineUti5(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_5
                            .ordinal()]));
            engineUtiRecord.setEngineUti6(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_6
                            .ordinal()]));
            engineUtiRecord.setEngineUti7(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_7
                            .ordinal()]));

            engineUtiRecord.setCumuEngineUti1(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_1
                            .ordinal()]));
            engineUtiRecord.setCumuEngineUti2(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_2
                            .ordinal()]));
            engineUtiRecord.setCumuEngineUti3(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_3
                            .ordinal()]));
            engineUtiRecord.setCumuEngineUti4(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_4
                            .ordinal()]));
            engineUtiRecord.setCumuEngineUti5(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_5
                            .ordinal()]));
            engineUtiRecord.setCumuEngineUti6(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_6
                            .ordinal()]));
            engineUtiRecord.setCumuEngineUti7(
                    SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_7
                            .ordinal()]));

            // A missing row is inserted with all fourteen values; a negative result is failure,
            // and success sends the engine utilisation broadcast.
            if (engineUtiDbHandler.insertRecord(engineUtiRecord) < 0) {
                Logger.logError(LOG_TAG, "record not added in " + engineUtiDbHandler + " !");
            } else {
                Logger.logInfo(LOG_TAG, "record added in " + engineUtiDbHandler + "!");
                sendEngUtiInsertedAlert();
            }

        } else {

            latestEngineUti.setDate(dateString);
            latestEngineUti.setTime(TimeString);
            latestEngineUti.setUnixTime(unixTime);

            latestEngineUti.setMachineId(machine.getMachineId());
            latestEngineUti.setMachineName(machine.getMachineName());
            latestEngineUti.setTeleDeviceNo(machine.getTeleDeviceNo());

            latestEngineUti.setEngineUti1(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_1.ordinal()]));

            latestEngineUti.setEngineUti2(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_2.ordinal()]));

            latestEngineUti.setEngineUti3(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_3.ordinal()]));

            latestEngineUti.setEngineUti4(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_4.ordinal()]));

            latestEngineUti.setEngineUti5(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_5.ordinal()]));

            latestEngineUti.setEngineUti6(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_6.ordinal()]));

            latestEngineUti.setEngineUti7(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.ENGINE_UTILISATION_7.ordinal()]));

            latestEngineUti.setCumuEngineUti1(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_1.ordinal()]));

            latestEngineUti.setCumuEngineUti2(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_2.ordinal()]));

            latestEngineUti.setCumuEngineUti3(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_3.ordinal()]));

            latestEngineUti.setCumuEngineUti4(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_4.ordinal()]));

            latestEngineUti.setCumuEngineUti5(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_5.ordinal()]));

            latestEngineUti.setCumuEngineUti6(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_6.ordinal()]));

            latestEngineUti.setCumuEngineUti7(SmsHelper.scaleReadingF(strArr[SmsProtocol.EngineFields.CUMULATIVE_ENGINE_UTILISATION_7.ordinal()]));

            // Here an update fails only when negative, and success also calls setActive(true),
            // which the insert branch above does not.
            if (engineUtiDbHandler.updateRecord(latestEngineUti) < 0) {
                Logger.logError(LOG_TAG, "record not Updated in " + engineUtiDbHandler + "!");
            } else {
                Logger.logInfo(LOG_TAG, "record Updated in " + engineUtiDbHandler + "!");
                SettingsCache.getInstance().setActive(true);
                sendEngUtiInsertedAlert();
            }

        }

        // The cache object is built before the insert and carries the scaled speed; it is
        // published only if the insert below succeeds.
        MachineLocation machineLatLng = new DefaultMachineLocation();
        machineLatLng.setLatitude(latitude);
        machineLatLng.setLongitude(longitude);
        machineLatLng.setDate(dateString);
        machineLatLng.setTime(TimeString);
        machineLatLng.setTeleDeviceNo(machine.getTeleDeviceNo());
        machineLatLng.setVehicleSpeed(machine.getVehicleSpeed());
        machineLatLng.setMachineId(machine.getMachineId());
        machineLatLng.setMachineName(machine.getMachineName());
        machineLatLng.setFixTime(unixTime);


        // The only call in this class that stores a non-null speed with the location.
        boolean isInserted = insertLocation(latitude, longitude, dateString, TimeString, machine.getTeleDeviceNo(), unixTime,
                machine.getMachineId(), machine.getMachineName(), machine.getVehicleSpeed());
        if (isInserted) {

            // The location broadcast is sent before the SettingsCache collections below are
            // updated.
            sendQ10LocationAddedBroadcastTractor();
            Logger.logInfo(LOG_TAG, "in parseQ10_Monitor_Tractor. Location added");

            // Keyed by machine id, so the map keeps only the latest position per machine, shared
            // with the B1 path.
            if (SettingsCache.fleetTrackLocationsById != null) {
                SettingsCache.fleetTrackLocationsById
                        .put(machine.getMachineId(), machineLatLng);
                Logger.logInfo(LOG_TAG, "in parseQ10_Monitor_Tractor. location put in ETController.hashMap_MachineId_MachineLocation_Fleet_Track");
            } else {
                Logger.logError(LOG_TAG, "in parseQ10_Monitor_Tractor. ETController.hashMap_MachineId_MachineLocation_Fleet_Track null");
            }

            if (SettingsCache.q10LocationsByDevice != null) {
                // The cache key is country code plus device number. B1 uses the same key.
                SettingsCache.q10LocationsByDevice
                        .put(machine.getCountryCode() + machine.getTeleDeviceNo(),
                                machineLatLng);
                Logger.logInfo(LOG_TAG, "in parseQ10_Monitor_Tractor. location put in ETController.hashMapTeleDevNoLocationForThoseQ10QueryResponseReceived for " + machine.getTeleDeviceNo());
            } else {
                Logger.logError(LOG_TAG, "in parseQ10_Monitor_Tractor. ETController.hashMapTeleDevNoLocationForThoseQ10QueryResponseReceived null");

            }

            // As in the B1 path, the same device can be added more than once here, since there is
            // no contains check.
            if (SettingsCache.q10RepliedDevices != null) {
                SettingsCache.q10RepliedDevices.add(machine.getCountryCode() + machine.getTeleDeviceNo()
                );
                Logger.logInfo(LOG_TAG, "in parseQ10_Monitor_Tractor. " + machine.getTeleDeviceNo() + " added in ETController.teleDevListForWhoQ10QueryResponseReceived");
            } else {
                Logger.logError(LOG_TAG, "in parseQ10_Monitor_Tractor. ETController.teleDevListForWhoQ10QueryResponseReceived null");
            }

        } else {
            Logger.logError(LOG_TAG, "in parseQ10_Monitor_Tractor. Location not added");
        }

    }

    /**
     * Reads a registration status and, when it matches SmsProtocol.ZERO_STRING ignoring case,
     * posts a notification naming the machine and the mobile number from the message. Any other
     * status is only logged, and no database row is written either way.
     */
    public static void parseQ1RegisterStatus(String arg, MachineInfo tractor) {
        Logger.logInfo(LOG_TAG, "in parseQ1_RegisterStatus");

        String[] strArr = arg.split(",");
        String registerStatus = strArr[SmsProtocol.RegisterFields.REGISTER_STATUS.ordinal()];

        Logger.logInfo(LOG_TAG, "registrationStatus : " + registerStatus);

        if (SmsProtocol.ZERO_STRING.equalsIgnoreCase(registerStatus)) {
            String text = tractor.getMachineName() + " " + appContext.getString(R.string.de_register_noti_msg) + " " + strArr[SmsProtocol.RegisterFields.MOB_NO.ordinal()];
            String title = tractor.getMachineName() + " " + appContext.getString(R.string.de_register_noti_title);
            // Uses its own id 888, distinct from the 999 used for alerts, with an empty Intent as
            // the tap target.
            Notifications.postOngoingNotification(appContext, 888, title, title,
                    text, true, false, new Intent(), null,
                    true, true, false);
            Logger.logWarning(LOG_TAG, tractor.getTeleDeviceNo() + " is de-registered by " + strArr[SmsProtocol.RegisterFields.MOB_NO
                    .ordinal()]);

        } else {
            Logger.logWarning(LOG_TAG, "in else of de-registration in parseQ1_RegisterStatus");
        }

    }

    /**
     * Saves an integer response status from a Q2 message on the machine. When the update does not
     * report failure, it passes the status to SettingsCache.setPosition and broadcasts the
     * machine. A location row is written either way.
     */
    public static void parseQ2ReceiveSettingAddSms(String arg, MachineInfo tractor) {
        Logger.logInfo(LOG_TAG, "in parseQ2_ReceiveSettingAddSMS");
        String msgContentStrWithOutHeader = arg;
        String[] strArr = msgContentStrWithOutHeader.split(",");
        String dateString = strArr[SmsProtocol.ResponseSettingFields.DATE.ordinal()];
        String TimeString = strArr[SmsProtocol.ResponseSettingFields.TIME.ordinal()];
        long unixTime = DateUtils.getUnixTimeFromDateTime(dateString, TimeString);

        double latitude = 0;
        double longitude = 0;

        latitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.ResponseSettingFields.LATITUDE.ordinal()]);

        longitude = SmsHelper.parseSignedScaled(strArr[SmsProtocol.ResponseSettingFields.LONGITUDE.ordinal()]);
        String machineName = tractor.getMachineName();
        int machineId = tractor.getMachineId();
        // Parsed before the update, so a non-numeric status throws NumberFormatException and
        // neither the machine nor the location is written.
        final Integer responseStatusQ2 = Integer.parseInt(strArr[SmsProtocol.ResponseSettingFields.FLAG_RESPONSE_SETTING_CHANGE.ordinal()]);
        Logger.logInfo(LOG_TAG, "flagResponseQ2: " + responseStatusQ2);

        tractor.setQSettingChangeResponse(responseStatusQ2);

        Logger.logInfo(LOG_TAG, "in parseQ2_ReceiveSettingAddSMS. tractor.setFlag_response_Q_setting_change changed to: " + responseStatusQ2);

        long rowIDOfUpdatedRowMachine = TractorDao.getInstance(appContext).updateTractor(tractor);
        Logger.logInfo(LOG_TAG, "in parseQ2_ReceiveSettingAddSMS. rowIDOfUpdatedRowMachine: " + rowIDOfUpdatedRowMachine);
        if (rowIDOfUpdatedRowMachine < 0) {
            Logger.logError(LOG_TAG, "record not updated in Machine!");
        } else {
            Logger.logInfo(LOG_TAG, tractor.getMachineName() + "record updated in Machine at row id: " + rowIDOfUpdatedRowMachine);

            // Runs before sendQ2SuccessBroadcast, so the position is already set when receivers
            // run.
            SettingsCache.getInstance().setPosition(responseStatusQ2);

            sendQ2SuccessBroadcast(tractor);

        }

        boolean isLocationInserted = insertLocation(latitude, longitude, dateString, TimeString, tractor.getTeleDeviceNo(), unixTime,
                machineId, machineName, null);
        Logger.logInfoWithFile(LOG_TAG, "in parseQ2_ReceiveTractorAddSMS. Location added: " + isLocationInserted);

    }

    /**
     * Usage forwarding from the tractor: a status of "1" turns it on, any other value off. The
     * forwarding number and end date are stored either way.
     */
    public static void parseApp1UsageForwarding(String arg, MachineInfo tractor) {
        Logger.logInfo(LOG_TAG, "in parseApp1UsageForwarding. " + tractor.getMachineName());
        String[] strArr = arg.split(",");
        // Three separate preference writes in order; if a later field index is out of range, the
        // earlier writes are already stored when processMessage logs the error.
        AppUtils.setIsUsageForwardingEnabled(appContext, "1".equals(strArr[SmsProtocol.UsageForwardField.USAGE_STATUS.ordinal()]));
        AppUtils.setUsageForwardingNo(appContext, strArr[SmsProtocol.UsageForwardField.USAGE_FORWARD_SIM_NO.ordinal()]);
        AppUtils.setUsageForwardingEndDate(appContext, strArr[SmsProtocol.UsageForwardField.END_DATE.ordinal()]);
    }

    /**
     * Message forwarding from the tractor: a status of "1" turns it on, any other value off. The
     * forwarding number and end date are stored either way.
     */
    public static void parseApp2MsgForwarding(String arg, MachineInfo tractor) {
        Logger.logInfo(LOG_TAG, "in parseApp2MsgForwarding. " + tractor.getMachineName());
        String[] strArr = arg.split(",");
        // Same order and failure behaviour as parseApp1UsageForwarding, with the fields read by
        // SmsProtocol.ForwardField ordinals.
        AppUtils.setIsMsgForwardingEnabled(appContext, "1".equals(strArr[SmsProtocol.ForwardField.ENABLE_STATUS.ordinal()]));
        AppUtils.setMsgForwardingNo(appContext, strArr[SmsProtocol.ForwardField.FORWARD_SIM_NO.ordinal()]);
        AppUtils.setMsgForwardingEndDate(appContext, strArr[SmsProtocol.ForwardField.END_DATE.ordinal()]);
    }

    /**
     * Empty body: calling it has no effect, whatever label is passed.
     */
    public static void noOp(String arg) {
    }


}
