/*
 * Tests two pieces of scheduled work, using one user-side tractor set to auto update every six
 * minutes: the job that sends the tractor a location query, and the daily alarm that sends the
 * screens' usage to the number a tractor names. The application schedules the work, and each test
 * then runs it by hand. It either hands the job service the intent the application would build or
 * fires the matching alarm's PendingIntent, then reads the result from the shadow SmsManager.
 * Replies from the tractor reach the app through IncomingSmsTest.receiveSms, and background
 * AsyncTask work waits in a paused executor until a test drains it. tearDown cancels the tractor's
 * timer and clears static values, so later tests start with them unset.
 */
package com.wellatec.jdtelelinkmobile.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ListView;

import app.alert.model.Machine;
import app.alerts.store.TractorDao;
import app.alerts.store.UserStoreTest;
import app.session.SettingsCache;
import app.sms2.SmsHelper;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DateUtils;

import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.MainApplication;
import com.wellatec.jdtelelinkmobile.activity.MenuTest;
import com.wellatec.jdtelelinkmobile.activity.MonitorActivity;
import com.wellatec.jdtelelinkmobile.activity.StartTest;
import com.wellatec.jdtelelinkmobile.receiver.AlarmBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

/** U9, U14: what runs on timers: the location query of auto update and the daily usage message. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    private Application app;
    /**
     * Row id of the tractor from setUp; it is also the key of that tractor's entry in
     * SettingsCache's timers.
     */
    private int machineId;
    private final PausedExecutorService background = new PausedExecutorService();

    @After
    public void tearDown() {
        // Removing the entry and cancelling it ends the Timer's thread, so it cannot fire into
        // later tests.
        java.util.Timer timer = SettingsCache.getTimers().remove(machineId);
        if (timer != null) {
            timer.cancel();
        }
        // These static fields can be set during a run and would otherwise carry into the next
        // test.
        Constants.CHECKSUM_SUFFIX = null;
        Constants.CHECKSUM_MODULUS = null;
        Constants.CONFIG_VALUE_E = null;
        Constants.CONFIG_VALUE_F = null;
        UserStoreTest.resetDatabase();
    }

    @Before
    public void setUp() {
        UserStoreTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        AppUtils.setAppSelectedType(app, "APP_SELECTED_TYPE_USER");
        AppUtils.setLicenceAgreed(app, true);
        shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
        ShadowPausedAsyncTask.overrideExecutor(background);
        Machine tractor = UserStoreTest.tractor("Field 5050", "+91", "9876543210");
        // A six-minute interval; the work intent below passes "6" to match it.
        tractor.setAutoUpdateInterval("AUTO_UPDATE_6_MIN");
        machineId = (int) TractorDao.getInstance(app).insertTractor(tractor);
    }

    @Test
    public void autoUpdateSendsTheLocationQueryToTheTractor() throws Exception {
        ((MainApplication) app).loadAutoUpdateTimerSettingsAndStartTimer();
        // The application registers the job under id 1000; if no job is pending, job is null and
        // the next line fails.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000);
        assertEquals(AutoUpdateIntentService.class.getName(), job.getService().getClassName());

        // the job scheduler hands the work on as the application built it
        Intent work = new Intent(app, AutoUpdateIntentService.class)
                .putExtra("AUTO_UPDATE_SELECTED_MACHINE", machineId).putExtra("AUTO_UPDATE_INTERVAL_USER", "6");
        // Cleared first, so the wait below ends only on a message sent by this work.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Robolectric.buildService(AutoUpdateIntentService.class).create().get().onHandleWork(work);
        // Sending finishes off the test thread, so this polls up to 50 times at 100 ms, about five
        // seconds, idling the main looper between tries, and stops as soon as a message is
        // recorded.
        for (int i = 0; i < 50 && shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The destination joins the tractor's "+91" and "9876543210".
        assertEquals("+919876543210", sent.getDestinationAddress());
        // The sent text is encrypted; the assertion relies on encryptText turning it back into the
        // plain query that starts with "Q10=".
        assertTrue(SmsHelper.encryptText(sent.getText()).startsWith("Q10="));
    }

    private void sendDailyAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only alarms whose saved intent targets AlarmBroadcastReceiver are fired; the others are
        // left alone, and with none scheduled nothing is sent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (AlarmBroadcastReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                // send() issues the broadcast, and the idle below lets the receiver handle it.
                alarm.operation.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usageOfTheScreensIsSentOnTheDailyAlarmWhileTheTractorHasForwardingOn() throws Exception {
        // A second tractor, so the monitor's list has two entries.
        TractorDao.getInstance(app).insertTractor(UserStoreTest.tractor("Field 6060", "+91", "9876543211"));
        StartTest.startApp();
        // Names +915550100100 and today's date; the later "APP1:0" turns the same setting off.
        IncomingSmsTest.receiveSms(app, "+919876543210", "APP1:1,+915550100100," + DateUtils.getTodayDate());
        MonitorActivity monitor = StartTest.open(MonitorActivity.class, StartTest.click(MenuTest.openMenu(), R.id.monitor_layout));
        // Three rounds of background work and main-looper idling let the monitor screen load its
        // list.
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView tractors = monitor.findViewById(R.id.mDrawerListViewMonitorTractor);
        // The two clicks leave a usage record for +919876543211 that starts with today's short
        // date.
        tractors.performItemClick(null, 1, 1);
        tractors.performItemClick(null, 0, 0);
        assertTrue(AppUtils.getUsageMsgContent(app, "+919876543211").startsWith(DateUtils.getTodayShortDate() + ":+919876543211,M"));

        sendDailyAlarm();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+915550100100", sent.getDestinationAddress());
        // The prefix stops before the last digit, so either tractor's number matches; the message
        // goes to the number from "APP1".
        assertTrue(sent.getText().startsWith(DateUtils.getTodayShortDate() + ":+91987654321"));
        // Once sent, both tractors' stored usage is emptied.
        assertEquals("", AppUtils.getUsageMsgContent(app, "+919876543210"));
        assertEquals("", AppUtils.getUsageMsgContent(app, "+919876543211"));

        // turned off by the tractor: the usage is kept and nothing is sent
        IncomingSmsTest.receiveSms(app, "+919876543210", "APP1:0,+915550100100," + DateUtils.getTodayDate());
        // A new visit, recorded after the switch-off.
        tractors.performItemClick(null, 1, 1);
        // Cleared, so a null below means this alarm sent nothing.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        sendDailyAlarm();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // The unsent usage stays stored.
        assertTrue(AppUtils.getUsageMsgContent(app, "+919876543211").contains(",M"));

        // message forwarding: the tractor's next message goes on to the forwarding number
        IncomingSmsTest.receiveSms(app, "+919876543210", "APP2:1,+915550100200," + DateUtils.getTodayDate());
        // Arrives after "APP2:1" set +915550100200; the forwarded text holds this report's fields
        // after a comma.
        IncomingSmsTest.receiveSms(app, "+919876543210", "E10:1,0,0,0,0,0,1234,+18577844,+73929052,14122026,101500");
        sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+915550100200", sent.getDestinationAddress());
        assertTrue(sent.getText().contains(",E10:1,0,0,0,0,0,1234,"));
    }
}
