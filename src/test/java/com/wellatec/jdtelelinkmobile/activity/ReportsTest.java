/*
 * Checks the three daily reports reached from the menu's report tile. Two tractor messages arrive
 * before any report screen is opened. The engine utilisation chart must then draw eight items, and
 * the work and acreage lists must each show one row. Background AsyncTask work waits in a paused
 * executor and settle runs it, so each screen's tractor list and data are loaded before they are
 * clicked or read.
 */
package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.alerts.store.TractorDao;
import app.alerts.store.UserStoreTest;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DateUtils;

import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.sms.IncomingSmsTest;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** U10: the tractor's reports of the day: engine utilisation, work and acreage. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private Application app;
    /**
     * AsyncTask work waits here until runAll is called; setUp makes this the AsyncTask executor.
     */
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

    /**
     * Runs background work and then the main looper three times over. Loading that passes between
     * the threads up to three times completes before the test reads the screen.
     */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void reportsOfTheDayShowTheTractorsMessages() {
        MenuActivity menu = MenuTest.openMenu();
        // Both messages carry today's date, so they fall in the reports of the day.
        String today = DateUtils.getTodayDate();
        // engine switched on, with the day's utilisation bands; then a trip of 3.5 acres
        IncomingSmsTest.receiveSms(app, "+919876543210",
                "E11:1,1234,48,1,2,1,0,0,0,0,10,20,10,0,0,0,0,+18577844,+73929052," + today + ",101500");
        IncomingSmsTest.receiveSms(app, "+919876543210", "E12:080000," + today + ",100000," + today + ",2,3.5,120.5,+18577844,+73929052");
        ReportsActivity reports = StartTest.open(ReportsActivity.class, StartTest.click(menu, R.id.report_layout));

        EngineUtilizationActivity utilisation = StartTest.open(EngineUtilizationActivity.class, StartTest.click(reports, R.id.engineU_layout));
        settle();
        ((ListView) utilisation.findViewById(R.id.mDrawerListViewEngineUtiTractor)).performItemClick(null, 0, 0);
        settle();
        LinearLayout chart = utilisation.findViewById(R.id.chart_container);
        assertTrue(chart.getChildAt(0) instanceof GraphicalView);
        // The chart is expected as the container's first child, with eight items in its series.
        assertEquals(8, ((GraphicalView) chart.getChildAt(0)).getSeries().getItemCount());

        WorkReportActivity work = StartTest.open(WorkReportActivity.class, StartTest.click(reports, R.id.workR_layout));
        settle();
        ((ListView) work.findViewById(R.id.list_view_drawer_work_report)).performItemClick(null, 0, 0);
        settle();
        // The single E12 trip gives one row in the work list.
        assertEquals(1, ((ListView) work.findViewById(R.id.list_view_work_report)).getAdapter().getCount());

        AcreageReportActivity acreage = StartTest.open(AcreageReportActivity.class, StartTest.click(reports, R.id.acreageR_layout));
        // No settle runs before this check, so the acreage list must already be filled while the
        // screen is set up.
        assertEquals(1, ((ListView) acreage.findViewById(R.id.list_view_acreage_report)).getAdapter().getCount());
    }
}
