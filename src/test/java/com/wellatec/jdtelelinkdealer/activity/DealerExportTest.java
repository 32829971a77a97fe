/*
 * Exports the dealer's data: one customer with a tractor and one alert is selected on the export
 * screen and written to an .xls workbook. The workbook is shared through an ACTION_SEND_MULTIPLE
 * intent. The test finds the written file from the shared URI and reads it back with Apache POI to
 * check the sheet name and where the alert table sits.
 */
package com.wellatec.jdtelelinkdealer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.alerts.store.UserStoreTest;

import com.wellatec.jdtelelinkdealer.sms.DealerSmsTest;
import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.StartTest;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** D9: the selected customers' tractors and alerts are written to an .xls and shared. */
@RunWith(RobolectricTestRunner.class)
public class DealerExportTest {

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
        // The export writes its workbook to storage, so that permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Test
    public void selectedCustomersAreExportedToAWorkbookAndShared() throws Exception {
        DealerSmsTest.addCustomerWithTractor(app);
        DealerSmsTest.receive(app, "+919876511111", "D:0,9,9,9,9,+919876543210,1234,14122026,101500");
        MainTabActivity tabs = DealerStartTest.openTabs();
        // clickMenuItem returns true only when the export item was found and handled.
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.action_export));
        ExportActivity export = StartTest.open(ExportActivity.class, shadowOf(tabs).getNextStartedActivity());
        // Selects every customer so the one customer here is included.
        export.findViewById(R.id.mTvSelectAll).performClick();
        export.findViewById(R.id.mIvExport).performClick();
        // The workbook is written in the background, and the share intent is started from the main
        // thread afterwards, so both queues are drained three times.
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The share intent is read from the application's shadow, where the started activity was
        // recorded.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The file is rebuilt from the URI's last path segment inside the JDTeleLinkSSA_Dealer
        // folder of the external cache.
        File written = new File(app.getExternalCacheDir(), "JDTeleLinkSSA_Dealer/" + files.get(0).getLastPathSegment());
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(written))) {
            // Each selected customer gets a sheet named after them.
            assertEquals("R. Farmer", workbook.getSheetName(0));
            assertTrue(workbook.getSheetAt(0).getLastRowNum() > 3);
            // the tractor's alert date: a title row, the column headers, then the alert
            assertEquals(app.getString(R.string.sr_no_small), workbook.getSheetAt(0).getRow(11).getCell(0).getStringCellValue());
            // Row 12 is the one alert, with its serial number stored as the string "1".
            assertEquals("1", workbook.getSheetAt(0).getRow(12).getCell(0).getStringCellValue());
        }
    }
}
