/*
 * Pairs a new tractor with a customer through SMS, using the shadowed SmsManager and simulated
 * replies. pairNewTractor enters the tractor and presses pair, which sends the first message. The
 * tests then report each message as sent, feed in the tractor's reply, and move the looper clock
 * forward. Each outgoing text is decoded with invertAscii to check its command. A plain tractor
 * needs only a customer Q1. With both switches on, the tractor goes through dealer Q1, I10, I12
 * and then customer Q1. If no reply comes within two minutes, the tractor is stored unpaired and
 * the pair button can be used again.
 */
package com.wellatec.jdtelelinkdealer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.alerts.store.UserStoreTest;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.sms.SmsUtils;
import app.util2.Constants;

import com.wellatec.jdtelelinkdealer.sms.DealerSmsTest;
import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.SettingsTest;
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

/** D5: a tractor is paired (factory fit: customer Q1; field kit with ULSD: dealer Q1, I10, I12, customer Q1) and stored as registered once the tractor answers; with no answer it times out. */
@RunWith(RobolectricTestRunner.class)
public class DealerPairTest {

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
        // Every permission in Constants.REQUIRED_PERMISSIONS is granted so pairing can send SMS.
        shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The single customer is row 0 of the customer list that pairNewTractor clicks.
        DeviceInfo customer = new DeviceInfo();
        customer.setCustomerName("R. Farmer");
        customer.setCountryCode("+91");
        customer.setPhone("9876511111");
        CustomerDao.getInstance(app).insertCustomer(customer);
    }

    private void settle() {
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** From the main tabs a tractor is added to the customer and paired: its first SMS goes out. */
    private TractorAddActivity pairNewTractor(boolean fieldKitWithUlsd) {
        MainTabActivity tabs = DealerStartTest.openTabs();
        settle();
        ((ListView) tabs.findViewById(R.id.mListViewCust)).performItemClick(null, 0, 0);
        CustomerUpdateActivity customer = StartTest.open(CustomerUpdateActivity.class, shadowOf(tabs).getNextStartedActivity());
        TractorAddActivity add = StartTest.open(TractorAddActivity.class, StartTest.click(customer, R.id.mIvMachineAdd));
        SettingsTest.type(add, R.id.cust_edit_text_serial_number, "SN-1001");
        SettingsTest.type(add, R.id.mEtCountryCodeTA, "91");
        SettingsTest.type(add, R.id.mEtTelDeviceNoTA, "9876543210");
        // Turning on both switches and typing an hour-meter value selects the longer pairing
        // sequence.
        if (fieldKitWithUlsd) {
            ((CompoundButton) add.findViewById(R.id.mSwitchFactoryKitMA)).setChecked(true);
            SettingsTest.type(add, R.id.mEtHourMeterValMA, "123.4");
            ((CompoundButton) add.findViewById(R.id.mSwitchULSDFuelSenderTA)).setChecked(true);
        }
        StartTest.click(add, R.id.pair_Button);
        return add;
    }

    @Test
    public void tractorIsPairedWithItsCustomerWhenTheTractorAnswersQ1() throws Exception {
        TractorAddActivity add = pairNewTractor(false);
        // Only the most recent message is kept here, so it is read straight after pairing starts.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+919876543210", sent.getDestinationAddress());
        // The first message is Q1 with the customer's full number.
        assertTrue(SmsUtils.invertAscii(sent.getText()).startsWith("Q1=+919876511111,"));
        // Fires the sent PendingIntent with RESULT_OK, as the radio would after sending.
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        // The reply comes from the tractor's number and repeats the customer's number.
        DealerSmsTest.receive(app, "+919876543210", "Q1:1,+919876511111,");
        // The clock is moved 2 seconds so delayed handling of the reply runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        AlertDetails tractor = MachineRepository.getInstance(app).getAllMachines().get(0);
        assertEquals("SN-1001", tractor.getSerialNumber());
        assertEquals(1, tractor.getRegistrationStatus());
        assertEquals(app.getString(R.string.registered_with_customer), ((TextView) add.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void pairingWithNoAnswerTimesOutAfterTwoMinutes() throws Exception {
        TractorAddActivity add = pairNewTractor(false);
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        // 121 seconds is just past the two-minute wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));

        assertEquals(app.getString(R.string.out_of_coverage_label_tractor), ((TextView) add.findViewById(R.id.tvMessage)).getText().toString());
        // After the timeout the pair button is enabled again so pairing can be retried.
        assertTrue(add.findViewById(R.id.pair_Button).isEnabled());
        // The tractor row is stored even with no answer, but with status 0.
        assertEquals(0, MachineRepository.getInstance(app).getAllMachines().get(0).getRegistrationStatus());
    }

    /** The last SMS leaves the phone and the tractor answers it; returns the SMS, decoded. */
    private String answer(String reply) throws Exception {
        // The message is captured before replying, because handling the reply sends the next
        // message and would replace the last sent one.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        DealerSmsTest.receive(app, "+919876543210", reply);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Settles the background work the reply starts before the next step.
        settle();
        return SmsUtils.invertAscii(sent.getText());
    }

    @Test
    public void fieldKitTractorWithUlsdIsPairedThroughDealerQ1I10I12AndCustomerQ1() throws Exception {
        pairNewTractor(true);
        // The first Q1 carries the number this test treats as the dealer's, and the reply repeats
        // it.
        assertTrue(answer("Q1:1,+919876500000,").startsWith("Q1=+919876500000,"));
        // I10 carries the typed hour meter 123.4 with its point dropped, 1234.
        assertTrue(answer("I10:1,").startsWith("I10=1234"));
        assertTrue(answer("I12:1,").startsWith("I12=1"));
        // The sequence ends with Q1 carrying the customer's number, after which the tractor is
        // stored as paired.
        assertTrue(answer("Q1:1,+919876511111,").startsWith("Q1=+919876511111,"));

        assertEquals(1, MachineRepository.getInstance(app).getAllMachines().get(0).getRegistrationStatus());
    }
}
