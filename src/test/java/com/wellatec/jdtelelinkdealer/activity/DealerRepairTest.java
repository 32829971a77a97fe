/*
 * Checks, through Robolectric, that the dealer's tractor screen pairs and unpairs a stored tractor
 * over SMS. setUp clears the database, grants permissions, sends AsyncTask work to a paused
 * executor and stores one customer with one tractor. Each test walks from the main tabs to that
 * customer and tractor and presses a button. It then restores the outgoing SMS with
 * SmsUtils.invertAscii to check it, and confirms the send through its PendingIntent. Finally it
 * feeds the tractor's reply in through DealerSmsTest.receive. The results are read back from the
 * machine row in MachineRepository, except for the hour meter case, which checks the screen's
 * message box.
 */
package com.wellatec.jdtelelinkdealer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import app.alerts.store.UserStoreTest;
import app.data.MachineRepository;
import app.model.AlertDetails;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

/** D6: a stored tractor is paired again from its profile (resuming at I10 with a field kit), then unpaired by SMS; each is stored on the tractor's answer; a wrong hour meter reply is shown. */
@RunWith(RobolectricTestRunner.class)
public class DealerRepairTest {

    private Application app;
    private int machineId;
    /**
     * Background AsyncTask work runs only when settle() or a test calls runAll, so each test
     * decides exactly when loading happens.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @After
    public void tearDown() {
        // Cleared after each test as well as before, so rows written here never reach the next
        // test class that shares the database.
        UserStoreTest.resetDatabase();
    }

    @Before
    public void setUp() {
        UserStoreTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
        // This must be set before any activity starts; tasks queued on the default executor would
        // not be drained by settle().
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The returned row id is later turned into a string with String.valueOf to read the
        // tractor back.
        machineId = DealerSmsTest.addCustomerWithTractor(app);
    }

    /**
     * Background drains and main looper idles alternate three times because a result posted to the
     * main thread can queue another background task, which one round would leave unrun.
     */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void storedTractorIsPairedAgainAndUnpaired() throws Exception {
        MainTabActivity tabs = DealerStartTest.openTabs();
        settle();
        ((ListView) tabs.findViewById(R.id.mListViewCust)).performItemClick(null, 0, 0);
        // Clicking the first customer row starts CustomerUpdateActivity; the test takes that
        // intent from the shadow and builds the activity from it.
        CustomerUpdateActivity customer = StartTest.open(CustomerUpdateActivity.class, shadowOf(tabs).getNextStartedActivity());
        settle();
        ((ListView) customer.findViewById(R.id.mListViewTractorCU)).performItemClick(null, 0, 0);
        // This intent is kept so receiveResult below can deliver the tractor screen's result
        // against the request that opened it.
        Intent opened = shadowOf(customer).getNextStartedActivity();
        TractorUpdateActivity update = StartTest.open(TractorUpdateActivity.class, opened);
        StartTest.click(update, R.id.pair_Button);

        // The pair SMS goes to the tractor's own number. Its text is stored inverted, so it is
        // inverted back before checking that it opens with Q1 and the customer's number.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+919876543210", sent.getDestinationAddress());
        assertTrue(SmsUtils.invertAscii(sent.getText()).startsWith("Q1=+919876511111,"));
        // This reports the send as successful, and the looper idle lets the app handle that report
        // before the reply arrives.
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        DealerSmsTest.receive(app, "+919876543210", "Q1:1,+919876511111,");
        // Advancing the paused clock two seconds runs main-thread work that was posted with a
        // delay after the reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Registration status 1 is what this flow stores once the tractor accepts Q1.
        assertEquals(1, MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId)).getRegistrationStatus());

        // back on the customer's screen, unpaired by SMS
        shadowOf(customer).receiveResult(opened, shadowOf(update).getResultCode(), null);
        // Once the result is back, the customer screen reloads its tractor list, which needs the
        // background loads drained.
        settle();
        ListView tractors = customer.findViewById(R.id.mListViewTractorCU);
        // The long-click listener is called directly with a null view. That opens the dialog
        // holding the unpair button.
        tractors.getOnItemLongClickListener().onItemLongClick(tractors, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnpair).performClick();
        // The latest dialog is fetched again, so this click reaches whichever dialog the first
        // click left showing; the SMS is read only after both clicks.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnpair).performClick();
        sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Unpairing sends the same Q1 command, but with a zero number in place of the customer's.
        assertTrue(SmsUtils.invertAscii(sent.getText()).startsWith("Q1=+910000000000,"));
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        DealerSmsTest.receive(app, "+919876543210", "Q1:1,+910000000000,");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        AlertDetails unpaired = MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId));
        assertEquals(0, unpaired.getRegistrationStatus());
        // An accepted unpair sets registration back to 0 and sets the separate unpair flag to 1.
        assertEquals(1, unpaired.getUnpairStatus());
    }

    /** A field-kit tractor whose dealer Q1 is done is opened from its customer and paired: I10 goes out. */
    private TractorUpdateActivity sendI10FromAFieldKitTractor() {
        // The stored row is edited before any screen opens, so the tractor screen loads it already
        // as a field kit with the dealer step done.
        AlertDetails tractor = MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId));
        tractor.setFactoryFit(0);            // field kit
        tractor.setDealerRegistrationStatus(1);        // dealer Q1 done
        // The value 123.4 reaches the I10 message as 1234 (see the check below), so the decimal
        // point is dropped when the message is built.
        tractor.setHourMeterValue("123.4");      // hour meter
        MachineRepository.getInstance(app).updateMachine(tractor);
        MainTabActivity tabs = DealerStartTest.openTabs();
        settle();
        ((ListView) tabs.findViewById(R.id.mListViewCust)).performItemClick(null, 0, 0);
        CustomerUpdateActivity customer = StartTest.open(CustomerUpdateActivity.class, shadowOf(tabs).getNextStartedActivity());
        settle();
        ((ListView) customer.findViewById(R.id.mListViewTractorCU)).performItemClick(null, 0, 0);
        TractorUpdateActivity update = StartTest.open(TractorUpdateActivity.class, shadowOf(customer).getNextStartedActivity());
        StartTest.click(update, R.id.pair_Button);
        // The screen is returned so a caller can read its bottom message box.
        return update;
    }

    @Test
    public void fieldKitTractorWithTheDealerPairedResumesAtI10AndEndsPaired() throws Exception {
        sendI10FromAFieldKitTractor();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Only the part before the first comma is compared; for hour meter 123.4 it is I10=1234.
        assertEquals("I10=1234", SmsUtils.invertAscii(sent.getText()).split(",")[0]);
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        DealerSmsTest.receive(app, "+919876543210", "I10:1,");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Once I10 is accepted, the screen goes on by itself and sends Q1 without a second button
        // press.
        settle();

        sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertTrue(SmsUtils.invertAscii(sent.getText()).startsWith("Q1=+919876511111,"));
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        DealerSmsTest.receive(app, "+919876543210", "Q1:1,+919876511111,");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId)).getRegistrationStatus());
    }

    @Test
    public void wrongHourMeterReplyToI10IsShown() throws Exception {
        TractorUpdateActivity update = sendI10FromAFieldKitTractor();
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        // The reply code 2 to I10 is the case this screen reports as a wrong hour meter value.
        DealerSmsTest.receive(app, "+919876543210", "I10:2,");
        settle();

        assertEquals(app.getString(R.string.wrong_hr_meter_val),
                ((TextView) update.findViewById(R.id.mTvBottomMsgBoxMU)).getText().toString());
        // The tractor stays unregistered because the flow stops after the rejected I10.
        assertEquals(0, MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId)).getRegistrationStatus());
    }
}
