/*
 * Drives the dealer's alert flow end to end under Robolectric. Two customers each get a tractor
 * and one alert SMS. The test then goes from the main tabs to the alert page, a customer, that
 * customer's tractor and its log. It checks that rows are sorted and searched by customer name,
 * that opening the log marks the alert seen, and that the badge and notification counts drop from
 * two to one. The database is reset before and after each test so no rows carry over.
 */
package com.wellatec.jdtelelinkdealer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.alerts.store.UserStoreTest;
import app.data.AlertStore;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.util2.BadgeUtils;

import com.wellatec.jdtelelinkdealer.sms.DealerSmsTest;
import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.SettingsTest;
import com.wellatec.jdtelelinkmobile.activity.StartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** D3, D8: customers' alerts are listed by name on the alert tab, opened in the tractor's log and marked seen. */
@RunWith(RobolectricTestRunner.class)
public class DealerAlertsTest {

    private Application app;
    /**
     * AsyncTask work is queued here and runs only when settle calls runAll, so background steps
     * happen at points the test chooses.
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
        // Without this override, AsyncTask work would not land in background and settle could not
        // drive it.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Each round runs queued background work and then the main-looper messages it posted, which
     * may queue more background work; four rounds cover the chains these screens start.
     */
    private void settle() {
        for (int i = 0; i < 4; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String rowName(ListView list, int position) {
        // Builds a fresh row (convertView null) and reads the text from the machine-name view,
        // which on this list holds the customer's name.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_drawer_layout_machine_name)).getText().toString();
    }

    @Test
    public void customersAlertIsOpenedInTheTractorsLogAndMarkedSeen() {
        // Adds the first customer with a tractor and returns that tractor's id; the rows asserted
        // below show this customer is R. Farmer.
        int machineId = DealerSmsTest.addCustomerWithTractor(app);
        DeviceInfo grower = new DeviceInfo();
        grower.setCustomerName("A. Grower");
        grower.setCountryCode("+91");
        grower.setPhone("9876522222");
        AlertDetails growersTractor = new AlertDetails();
        growersTractor.setSerialNumber("SN-2002");
        growersTractor.setCountryCode("+91");
        growersTractor.setTeleDeviceNo("9876543211");
        // insertCustomer returns the new row id as a long, narrowed here to the int customer id
        // the tractor carries.
        growersTractor.setCustomerId((int) CustomerDao.getInstance(app).insertCustomer(grower));
        growersTractor.setCustomerCountryCode("+91");
        growersTractor.setCustomerPhoneNo("9876522222");
        growersTractor.setFactoryFit(1);
        MachineRepository.getInstance(app).insertMachine(growersTractor);
        // One message per customer, each sent from that customer's phone and naming that
        // customer's tractor number, so there are two unseen alerts before any log is opened.
        DealerSmsTest.receive(app, "+919876511111", "D:0,9,9,9,9,+919876543210,1234,14122026,101500");
        DealerSmsTest.receive(app, "+919876522222", "D:0,9,9,9,9,+919876543211,1234,14122026,101600");
        MainTabActivity tabs = DealerStartTest.openTabs();
        ((ViewPager) tabs.findViewById(R.id.view_pager_main)).setCurrentItem(1);
        // The alert list loads in the background, so settle runs before any row is read.
        settle();

        // the rows show the customers' names, in the order of their names, and the search finds them by name
        ListView customers = tabs.findViewById(R.id.drawer_list_view_alert);
        // A. Grower was added second but comes first, which shows rows are ordered by name, not by
        // insertion.
        assertEquals("A. Grower", rowName(customers, 0));
        assertEquals("R. Farmer", rowName(customers, 1));
        tabs.findViewById(R.id.img_search_alert_tab_header).performClick();
        // Lower-case "farm" still matches "R. Farmer", so the search matches part of a name and
        // ignores case.
        SettingsTest.type(tabs, R.id.mEtAlertSearchCust, "farm");
        assertEquals(1, customers.getAdapter().getCount());
        assertEquals("R. Farmer", rowName(customers, 0));

        // Position 0 of the filtered list is R. Farmer, the only match.
        customers.performItemClick(null, 0, 0);
        AlertActivity alerts = StartTest.open(AlertActivity.class, shadowOf(tabs).getNextStartedActivity());
        settle();
        ((ListView) alerts.findViewById(R.id.mDrawerListViewAlertTractor)).performItemClick(null, 0, 0);
        settle();
        // The SIM card change row leads to the log for the sim_card_tamper alerts.
        AlertLogActivityTractor log = StartTest.open(AlertLogActivityTractor.class, StartTest.click(alerts, R.id.ll_parent_sim_card_change));
        settle();

        assertEquals(1, ((ListView) log.findViewById(R.id.list_view_alert_detail)).getAdapter().getCount());
        // Once the log has been shown, R. Farmer's tractor has no unseen sim_card_tamper alerts
        // left.
        assertEquals(0, AlertStore.getInstance(app).getUnseenAlertsByType(
                MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId))).get("sim_card_tamper").size());
        // one of the two alerts seen: the notification is posted again with the one left
        assertEquals(1, BadgeUtils.getBadgeCount(app));
        // The alert notification is looked up by id 999; its number must match the badge.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999);
        assertEquals(1, notification.number);
    }
}
