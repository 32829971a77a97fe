/*
 * Checks the tractor edit screen reached from settings. Saving a changed name writes it to the
 * store at once and sends an I11 settings message to the tractor. The screen finishes with
 * RESULT_OK only after the delivery report and the tractor's Q2 and I11 replies have come in and
 * both response flags are set. Background AsyncTask work waits in a paused executor that the test
 * drains explicitly. The second test fires no delivery report, lets simulated time run out and
 * expects the save button to be enabled again.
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

import com.wellatec.jdtelelinkmobile.R;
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

/** U4: a tractor edited in its settings screen is saved, told by SMS, and done once it answers; unsent, it times out. */
@RunWith(RobolectricTestRunner.class)
public class TractorUpdateTest {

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

    /** From the menu's settings, the stored tractor's screen. */
    private TractorUpdateActivity openTractor() {
        // Runs the settings list's background load before tapping its first row, then opens the
        // screen that tap started. A row tap is not a click on a view found by id, so the intent
        // is read directly instead of through StartTest.click.
        SettingsActivity settings = StartTest.open(SettingsActivity.class,
                StartTest.click(MenuTest.openMenu(), R.id.settings_layout_r));
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.findViewById(R.id.mListViewTractor);
        list.performItemClick(null, 0, 0);
        return StartTest.open(TractorUpdateActivity.class, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void editedTractorIsSavedSentAndDoneWhenTheTractorReplies() throws Exception {
        TractorUpdateActivity update = openTractor();
        SettingsTest.type(update, R.id.mEtTractorNameU, "Field 5050 D");
        StartTest.click(update, R.id.btn_Save);
        // The rename is in the store as soon as save is tapped, before any reply arrives.
        assertEquals("Field 5050 D", TractorDao.getInstance(app).getAllTractors().get(0).getMachineName());
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+919876543210", sent.getDestinationAddress());
        assertTrue(SmsHelper.encryptText(sent.getText()).startsWith("I11:"));
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();

        // Both replies come from the tractor's number, and after both of them the two response
        // flags are expected to read 1.
        IncomingSmsTest.receiveSms(app, "+919876543210", "Q2:1,+18577844,+73929052,14122026,101500");
        IncomingSmsTest.receiveSms(app, "+919876543210",
                "I11:1,1,1,1,1,1,1,1,1,1,1,1,1,1,1234,+18577844,+73929052,14122026,101500");
        // The replies are handled in the background and then on the main looper, so both are
        // drained before the checks.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, TractorDao.getInstance(app).getAllTractors().get(0).getQSettingChangeResponse());
        assertEquals(1, TractorDao.getInstance(app).getAllTractors().get(0).getISettingChangeResponse());
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        assertTrue(update.isFinishing());
    }

    @Test
    public void unsentSettingsTimeOutAndTheScreenCanBeEditedAgain() {
        TractorUpdateActivity update = openTractor();
        SettingsTest.type(update, R.id.mEtTractorNameU, "Field 5050 D");
        StartTest.click(update, R.id.btn_Save);
        // No delivery report is fired, so within 16 simulated seconds the screen must show its
        // not-sent message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        assertEquals(app.getString(R.string.data_not_sent_label), ((TextView) update.findViewById(R.id.mTvMsgBelow)).getText().toString());
        assertTrue(update.findViewById(R.id.btn_Save).isEnabled());
    }
}
