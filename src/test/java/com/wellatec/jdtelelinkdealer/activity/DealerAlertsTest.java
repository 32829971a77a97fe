package com.wellatec.jdtelelinkdealer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.alerts.store.UserStoreTest;
import app.data.AlertStore;
import app.data.MachineRepository;
import app.util2.BadgeUtils;

import com.wellatec.jdtelelinkdealer.sms.DealerSmsTest;
import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.StartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** D8: a customer's alert is found from the alert tab, opened in the tractor's log and marked seen. */
@RunWith(RobolectricTestRunner.class)
public class DealerAlertsTest {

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
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private void settle() {
        for (int i = 0; i < 4; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void customersAlertIsOpenedInTheTractorsLogAndMarkedSeen() {
        int machineId = DealerSmsTest.addCustomerWithTractor(app);
        DealerSmsTest.receive(app, "+919876511111", "D:0,9,9,9,9,+919876543210,1234,14122026,101500");
        MainTabActivity tabs = DealerStartTest.openTabs();
        ((ViewPager) tabs.findViewById(R.id.view_pager_main)).setCurrentItem(1);
        settle();

        ListView customers = tabs.findViewById(R.id.drawer_list_view_alert);
        customers.performItemClick(null, 0, 0);
        AlertActivity alerts = StartTest.open(AlertActivity.class, shadowOf(tabs).getNextStartedActivity());
        settle();
        ((ListView) alerts.findViewById(R.id.mDrawerListViewAlertTractor)).performItemClick(null, 0, 0);
        settle();
        AlertLogActivityTractor log = StartTest.open(AlertLogActivityTractor.class, StartTest.click(alerts, R.id.ll_parent_sim_card_change));
        settle();

        assertEquals(1, ((ListView) log.findViewById(R.id.list_view_alert_detail)).getAdapter().getCount());
        assertEquals(0, AlertStore.getInstance(app).getUnseenAlertsByType(
                MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId))).get("sim_card_tamper").size());
        assertEquals(0, BadgeUtils.getBadgeCount(app));
    }
}
