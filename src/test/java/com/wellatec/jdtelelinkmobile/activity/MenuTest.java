/*
 * Checks the user menu's tiles with Robolectric. Before any tractor is stored, the alert tile
 * starts no screen and shows a dialog, while settings still opens. Once a tractor is stored, each
 * tile starts its own activity. setUp saves the user app type, the agreed licence and the required
 * permissions, so the app's start routes straight to the menu. openMenu is shared with the other
 * screen tests, which rely on the same setup.
 */
package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.alerts.store.TractorDao;
import app.alerts.store.UserStoreTest;
import app.util2.AppUtils;
import app.util2.Constants;

import com.wellatec.jdtelelinkmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** U2: the menu's tiles open their screens once a tractor is stored. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private Application app;

    @After
    public void tearDown() {
        // The store is reset after each test as well as before it, so no test sees tractors left
        // by another.
        UserStoreTest.resetDatabase();
    }

    @Before
    public void setUp() {
        UserStoreTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        AppUtils.setAppSelectedType(app, "APP_SELECTED_TYPE_USER");
        AppUtils.setLicenceAgreed(app, true);
        shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    }

    /** The user's menu, as the app's start opens it. */
    public static MenuActivity openMenu() {
        // StartTest.open fails here unless the start's next screen is MenuActivity. That holds
        // only when the app type and the licence were saved first.
        return StartTest.open(MenuActivity.class, StartTest.startApp());
    }

    @Test
    public void tilesNeedATractorAndThenOpenTheirScreens() {
        MenuActivity menu = openMenu();
        assertNull(StartTest.click(menu, R.id.alert_layout));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(SettingsActivity.class.getName(), StartTest.click(menu, R.id.settings_layout_r).getComponent().getClassName());

        TractorDao.getInstance(app).insertTractor(UserStoreTest.tractor("Field 5050", "+91", "9876543210"));
        // A new menu is opened after the insert, so the tiles are tried on a screen created after
        // the tractor exists.
        menu = openMenu();
        Intent alerts = StartTest.click(menu, R.id.alert_layout);
        assertEquals(AlertActivity.class.getName(), alerts.getComponent().getClassName());
        assertEquals(ReportsActivity.class.getName(), StartTest.click(menu, R.id.report_layout).getComponent().getClassName());
        assertEquals(MonitorActivity.class.getName(), StartTest.click(menu, R.id.monitor_layout).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), StartTest.click(menu, R.id.help_layout).getComponent().getClassName());
    }
}
