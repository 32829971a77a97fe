package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.alerts.store.TractorDao;
import app.alerts.store.UserStoreTest;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DateUtils;

import com.wellatec.jdtelelinkmobile.R;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** U11: the user's export writes one workbook per tractor and shares it by e-mail. */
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
        TractorDao.getInstance(app).insertTractor(UserStoreTest.tractor("Field 5050", "+91", "9876543210"));
    }

    @Test
    public void selectedTractorIsExportedToAWorkbookAndShared() throws Exception {
        SettingsActivity settings = StartTest.open(SettingsActivity.class,
                StartTest.click(MenuTest.openMenu(), R.id.settings_layout_r));
        IncomingSmsTest.receiveSms(app, "+919876543210", "E10:1,0,0,0,0,0,1234,+18577844,+73929052,"
                + DateUtils.getTodayDate() + ",101500");
        ExportActivity export = StartTest.open(ExportActivity.class, StartTest.click(settings, R.id.mIvExportSettings));
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        export.findViewById(R.id.mTvSelectAllTractor).performClick();
        export.findViewById(R.id.mIvExport).performClick();
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent share = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        File written = new File(app.getExternalCacheDir(), "JDTeleLinkMobile/" + files.get(0).getLastPathSegment());
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(written))) {
            assertEquals("Alerts", workbook.getSheetName(0));
            assertTrue(workbook.getSheetAt(0).getLastRowNum() > 0);
        }
    }
}
