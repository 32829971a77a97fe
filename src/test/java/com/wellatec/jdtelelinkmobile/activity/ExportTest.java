/*
 * Checks the user app's export. In the manual flow, choosing all tractors on ExportActivity writes
 * one Excel workbook per tractor and starts a share intent listing the files. In the scheduled
 * flow, firing the ExportAlarmBroadcastReceiver alarm moves each tractor's reports older than 90
 * days into its workbook and removes them from the stores. Background work runs on a paused
 * AsyncTask executor. The tests drain it by hand, and the alarm test also polls because the
 * exporter uses its own thread.
 */
package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.alert.model.MachineInfo;
import app.alerts.store.AcreageReportSqlDao;
import app.alerts.store.EngineUtiReportDao;
import app.alerts.store.TractorDao;
import app.alerts.store.WorkReportStore;
import app.alerts.store.UserStoreTest;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DateUtils;

import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.receiver.ExportAlarmBroadcastReceiver;
import com.wellatec.jdtelelinkmobile.sms.IncomingSmsTest;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** U11: the user's export writes one workbook per tractor and shares it by e-mail; the daily alarm moves data past 90 days there. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private Application app;
    private final PausedExecutorService background = new PausedExecutorService();

    @After
    public void tearDown() {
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
        // This tractor's number matches the SMS senders, so received reports are stored against
        // it.
        TractorDao.getInstance(app).insertTractor(UserStoreTest.tractor("Field 5050", "+91", "9876543210"));
    }

    @Test
    public void selectedTractorIsExportedToAWorkbookAndShared() throws Exception {
        SettingsActivity settings = StartTest.open(SettingsActivity.class,
                StartTest.click(MenuTest.openMenu(), R.id.settings_layout_r));
        IncomingSmsTest.receiveSms(app, "+919876543210", "E10:1,0,0,0,0,0,1234,+18577844,+73929052,"
                + DateUtils.getTodayDate() + ",101500");
        ExportActivity export = StartTest.open(ExportActivity.class, StartTest.click(settings, R.id.mIvExportSettings));
        // This drains the loading of the tractor list, so select-all has rows to select.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        export.findViewById(R.id.mTvSelectAllTractor).performClick();
        export.findViewById(R.id.mIvExport).performClick();
        // Three rounds let the export build its workbook in the background and then post the share
        // intent on the main thread.
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent share = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The file is found by the shared URI's last path segment, inside the JDTeleLinkMobile
        // folder of the external cache.
        File written = new File(app.getExternalCacheDir(), "JDTeleLinkMobile/" + files.get(0).getLastPathSegment());
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(written))) {
            assertEquals("Alerts", workbook.getSheetName(0));
            // A last row index above 0 means the Alerts sheet holds a row beyond the first.
            assertTrue(workbook.getSheetAt(0).getLastRowNum() > 0);
        }
    }

    @Test
    public void eachTractorsDataOlderThanNinetyDaysIsMovedToItsWorkbookOnTheDailyAlarm() throws Exception {
        // A second tractor is added so the alarm has to write a separate workbook for each
        // tractor.
        TractorDao.getInstance(app).insertTractor(UserStoreTest.tractor("Field 6060", "+91", "9876543211"));
        MenuTest.openMenu();
        background.runAll();   // the start prepares the export folder
        // Stepping back ten days from the 90-day mark gives a date 100 days old, well past the
        // cutoff.
        String old = DateUtils.getDate90DaysAgo();
        for (int i = 0; i < 10; i++) {
            old = DateUtils.getPreviousDay(old);
        }
        // Rows dated yesterday are newer than the cutoff and must survive the alarm.
        String yesterday = DateUtils.getPreviousDay(DateUtils.getTodayDate());
        for (String from : new String[] {"+919876543210", "+919876543211"}) {
            // Each tractor gets one old E11 report, one old E12 report and one recent E12 report.
            IncomingSmsTest.receiveSms(app, from,
                    "E11:1,1234,48,1,2,1,0,0,0,0,10,20,10,0,0,0,0,+18577844,+73929052," + old + ",101500");
            IncomingSmsTest.receiveSms(app, from, "E12:080000," + old + ",100000," + old + ",2,3.5,120.5,+18577844,+73929052");
            IncomingSmsTest.receiveSms(app, from, "E12:080000," + yesterday + ",100000," + yesterday + ",2,3.5,120.5,+18577844,+73929052");
        }
        ArrayList<MachineInfo> tractors = TractorDao.getInstance(app).getAllTractors();
        long now = System.currentTimeMillis() / 1000;
        long cutoff = DateUtils.getNDaysAgoUnixTime(90);
        // Before the alarm, the second tractor holds exactly one work report older than now.
        assertEquals(1, WorkReportStore.getInstance(app).getOldReportsForExport(tractors.get(1), now).size());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The export alarm is found by its target component and fired directly instead of waiting
        // for its time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (ExportAlarmBroadcastReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarm.operation.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        AcreageReportSqlDao acreage = AcreageReportSqlDao.getInstance(app);
        // The test polls up to 100 times, 100 ms apart (about 10 s), until neither tractor has
        // acreage rows older than the cutoff.
        for (int i = 0; i < 100 && (acreage.getOldReportsForExportAndDelete(tractors.get(0), cutoff).size()
                + acreage.getOldReportsForExportAndDelete(tractors.get(1), cutoff).size() > 0); i++) {
            Thread.sleep(100);   // the exporter's own thread writes the files, then deletes the rows
        }

        for (MachineInfo tractor : tractors) {
            // With now as the bound, no old work or engine rows remain for either tractor.
            assertEquals(0, WorkReportStore.getInstance(app).getOldReportsForExport(tractor, now).size());
            assertEquals(0, EngineUtiReportDao.getInstance(app).getOldReportsForExport(tractor, now).size());
            assertEquals(1, acreage.getOldReportsForExportAndDelete(tractor, now).size());   // yesterday's stays
            // Each workbook is named after the tractor's machine name, with .xls added.
            File written = new File(app.getExternalCacheDir(), "JDTeleLinkMobile/" + tractor.getMachineName() + ".xls");
            try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(written))) {
                // Each workbook must have the three named sheets, each with a row beyond the
                // first.
                assertTrue(workbook.getSheet("Work Report").getLastRowNum() > 0);
                assertTrue(workbook.getSheet("Engine Utilization").getLastRowNum() > 0);
                assertTrue(workbook.getSheet("Acreage Report").getLastRowNum() > 0);
            }
        }
    }
}
