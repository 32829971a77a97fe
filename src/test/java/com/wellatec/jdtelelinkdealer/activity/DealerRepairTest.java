package com.wellatec.jdtelelinkdealer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ListView;

import app.alerts.store.UserStoreTest;
import app.data.MachineRepository;
import app.sms.SmsUtils;
import app.util2.Constants;

import com.wellatec.jdtelelinkdealer.sms.DealerSmsTest;
import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.StartTest;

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

/** D6: a stored tractor is paired again from its profile and stored as registered on the tractor's answer. */
@RunWith(RobolectricTestRunner.class)
public class DealerRepairTest {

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
        shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
        ShadowPausedAsyncTask.overrideExecutor(background);
        machineId = DealerSmsTest.addCustomerWithTractor(app);
    }

    private void settle() {
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void storedTractorIsPairedAgainWithItsCustomer() throws Exception {
        MainTabActivity tabs = DealerStartTest.openTabs();
        settle();
        ((ListView) tabs.findViewById(R.id.mListViewCust)).performItemClick(null, 0, 0);
        CustomerUpdateActivity customer = StartTest.open(CustomerUpdateActivity.class, shadowOf(tabs).getNextStartedActivity());
        settle();
        ((ListView) customer.findViewById(R.id.mListViewTractorCU)).performItemClick(null, 0, 0);
        TractorUpdateActivity update = StartTest.open(TractorUpdateActivity.class, shadowOf(customer).getNextStartedActivity());
        StartTest.click(update, R.id.pair_Button);

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+919876543210", sent.getDestinationAddress());
        assertTrue(SmsUtils.invertAscii(sent.getText()).startsWith("Q1=+919876511111,"));
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        DealerSmsTest.receive(app, "+919876543210", "Q1:1,+919876511111,");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId)).getFuelLevel());
    }
}
