/*
 * Checks the user app's alert screens through Robolectric. setUp marks the app as the user app
 * with the licence agreed, grants permissions, pauses the AsyncTask executor and stores one
 * tractor. Each test receives an alert SMS from that tractor's number, opens AlertActivity from
 * the menu, chooses the tractor in the drawer and then the first alert row, and lands in
 * AlertLogActivity. One test checks that opening the log brings the unseen count, the
 * notifications and the badge down to zero. The other checks that see map starts a directions
 * intent from the last known GPS fix to the alert's position.
 */
package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.location.Location;
import android.content.Intent;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import app.alerts.store.AlertStore;
import app.alerts.store.TractorDao;
import app.alerts.store.UserStoreTest;
import app.util2.AppUtils;
import app.util2.BadgeUtils;
import app.util2.Constants;
import app.util2.DateUtils;
import app.util2.Notifications;

import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.sms.IncomingSmsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** U6: a received alert is listed, opened in its log, marked seen and taken off the badge; "see map" shows the way to the tractor. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private Application app;
    private int machineId;
    private final PausedExecutorService background = new PausedExecutorService();

    @After
    public void tearDown() {
        UserStoreTest.resetDatabase();
    }

    @Before
    public void setUp() {
        UserStoreTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        // With the app type and licence already set, MenuTest.openMenu goes straight to the menu.
        AppUtils.setAppSelectedType(app, "APP_SELECTED_TYPE_USER");
        AppUtils.setLicenceAgreed(app, true);
        shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The tractor's number matches the SMS sender below, so incoming alerts are filed under
        // this row id.
        machineId = (int) TractorDao.getInstance(app).insertTractor(UserStoreTest.tractor("Field 5050", "+91", "9876543210"));
    }

    private void settle() {
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void receivedAlertIsListedOpenedAndMarkedSeen() {
        MenuActivity menu = MenuTest.openMenu();
        IncomingSmsTest.receiveSms(app, "+919876543210", "E10:1,0,0,0,0,0,1234,+18577844,+73929052,14122026,101500");
        // Right after receipt, one alert is counted on the badge and as unseen for the tractor.
        assertEquals(1, BadgeUtils.getBadgeCount(app));
        assertEquals(1, AlertStore.getInstance(app).countUnseenAlerts(TractorDao.getInstance(app).getTractorById(machineId)));

        AlertActivity alerts = StartTest.open(AlertActivity.class, StartTest.click(menu, R.id.alert_layout));
        settle();
        ListView drawer = alerts.findViewById(R.id.mDrawerListViewAlertTractor);
        // The first drawer row is the only tractor; choosing it loads its alert groups in the
        // background, which settle() drains.
        drawer.performItemClick(null, 0, 0);
        settle();
        ListView rows = alerts.findViewById(R.id.list_view_need_Aten);
        // The E10 message shows up as a batch named battery_charge_error at the top of the list.
        assertEquals("battery_charge_error", ((app.alert.model.AlertBatch) rows.getAdapter().getItem(0)).name);
        rows.performItemClick(null, 0, 0);
        AlertLogActivity log = StartTest.open(AlertLogActivity.class, shadowOf(alerts).getNextStartedActivity());
        settle();

        assertEquals(1, ((ListView) log.findViewById(R.id.list_view_alert_detail)).getAdapter().getCount());
        // Opening the log is what marks the alert seen and clears its notification and badge.
        assertEquals(0, AlertStore.getInstance(app).countUnseenAlerts(TractorDao.getInstance(app).getTractorById(machineId)));
        assertEquals(0, Notifications.getNotificationCount(app));
        assertEquals(0, BadgeUtils.getBadgeCount(app));
    }

    @Test
    public void vehicleMovingAlertShowsTheWayFromTheUserToTheTractor() {
        // This fix becomes the route's start point.
        Location user = new Location(LocationManager.GPS_PROVIDER);
        user.setLatitude(18.5);
        user.setLongitude(73.8);
        user.setAccuracy(5);
        user.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, user);
        MenuActivity menu = MenuTest.openMenu();
        // The coordinates +18577844 and +73929052 appear in the map link as 18.577844 and
        // 73.929052, so they are read with six decimal places.
        IncomingSmsTest.receiveSms(app, "+919876543210", "E1:1234,+18577844,+73929052," + DateUtils.getTodayDate() + ",101500");
        AlertActivity alerts = StartTest.open(AlertActivity.class, StartTest.click(menu, R.id.alert_layout));
        settle();
        ((ListView) alerts.findViewById(R.id.mDrawerListViewAlertTractor)).performItemClick(null, 0, 0);
        settle();
        ((ListView) alerts.findViewById(R.id.list_view_need_Aten)).performItemClick(null, 0, 0);
        AlertLogActivity log = StartTest.open(AlertLogActivity.class, shadowOf(alerts).getNextStartedActivity());
        settle();
        log.findViewById(R.id.btn_btm_alert_log_see_map).performClick();
        settle();

        Intent way = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, way.getAction());
        // saddr comes from the last known location and daddr from the alert's coordinates.
        assertEquals("http://maps.google.com/maps?saddr=18.5,73.8&daddr=18.577844,73.929052", way.getDataString());
    }
}
