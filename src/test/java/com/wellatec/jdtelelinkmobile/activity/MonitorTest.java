/*
 * Drives the monitor screen through an SMS round trip under Robolectric. The test opens the screen
 * from the menu, picks the stored tractor in the drawer list and presses update. It then checks
 * the outgoing query, fakes its delivery report and feeds in the tractor's reply, after which the
 * gauges must hold the reply's values. Background AsyncTask work is held in a paused executor and
 * runs only in settle, so each step's loading finishes before the next click. The second test lets
 * simulated time pass with no delivery report and expects the screen to give up and enable update
 * again.
 */
package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import app.alerts.store.TractorDao;
import app.alerts.store.UserStoreTest;
import app.sms2.SmsHelper;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DateUtils;

import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.helper.GaugeView;
import com.wellatec.jdtelelinkmobile.sms.IncomingSmsTest;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

/** U7: the monitor asks the tractor for its live values by Q10 and shows the reply in its gauges; an unsent query times out. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    private Application app;
    /**
     * Holds AsyncTask work until runAll is called; setUp installs it as the AsyncTask executor.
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
     * Three rounds of background work followed by the main looper let work that hands off between
     * the threads finish. A chain with more hand-offs than that stays pending.
     */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void q10ReplyIsShownInTheGauges() throws Exception {
        MonitorActivity monitor = StartTest.open(MonitorActivity.class, StartTest.click(MenuTest.openMenu(), R.id.monitor_layout));
        settle();
        ((ListView) monitor.findViewById(R.id.mDrawerListViewMonitorTractor)).performItemClick(null, 0, 0);
        settle();
        monitor.findViewById(R.id.update_button).performClick();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The destination is the stored tractor's country code joined to its number: +91 and
        // 9876543210.
        assertEquals("+919876543210", sent.getDestinationAddress());
        assertTrue(SmsHelper.encryptText(sent.getText()).startsWith("Q10="));
        // Firing the sent intent with RESULT_OK stands for the radio's report that the query went
        // out.
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();

        IncomingSmsTest.receiveSms(app, "+919876543210", "Q10:1500,85,48,1234,10,250,120,1,2,1,0,0,0,0,10,20,10,0,0,0,0,12,+18577844,+73929052,"
                + DateUtils.getTodayDate() + ",101500");
        settle();

        // Fuel is expected to be the reply's third value, 48, unchanged. The ect gauge is expected
        // at (85 − 50) × 1.48 = 51.8, worked out from the second value, 85.
        assertEquals(48f, ((GaugeView) monitor.findViewById(R.id.gauge_view_fuel)).targetValue, 0f);
        assertEquals((85 - 50) * 1.48f, ((GaugeView) monitor.findViewById(R.id.gauge_view_ect)).targetValue, 0.01f);
    }

    @Test
    public void unsentQueryTimesOutAndTheUpdateCanBeTriedAgain() {
        MonitorActivity monitor = StartTest.open(MonitorActivity.class, StartTest.click(MenuTest.openMenu(), R.id.monitor_layout));
        settle();
        ((ListView) monitor.findViewById(R.id.mDrawerListViewMonitorTractor)).performItemClick(null, 0, 0);
        settle();
        monitor.findViewById(R.id.update_button).performClick();
        // No delivery report is fired, so within 16 simulated seconds the screen must already have
        // given up on the query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        assertEquals(app.getString(R.string.data_not_sent_label), ((TextView) monitor.findViewById(R.id.mTvMessage)).getText().toString());
        assertTrue(monitor.findViewById(R.id.update_button).isEnabled());
    }
}
