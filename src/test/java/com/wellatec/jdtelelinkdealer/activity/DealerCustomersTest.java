/*
 * Drives the dealer's customer screens end to end on Robolectric with a real database that is
 * reset before and after each test. AsyncTask work goes to a paused executor, so background loads
 * run only when settle() drains them together with the main looper. The first test adds a customer
 * through the add screen, ties a tractor to it and checks which saves clear its registration,
 * walks the unpair path without SMS permission, then edits the customer from the list. The second
 * starts from a stored paired tractor, changes the customer's phone and deletes the tractor.
 * Screen helpers come from StartTest and SettingsTest.
 */
package com.wellatec.jdtelelinkdealer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.alerts.store.UserStoreTest;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.model.DeviceInfo;

import com.wellatec.jdtelelinkdealer.sms.DealerSmsTest;
import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.SettingsTest;
import com.wellatec.jdtelelinkmobile.activity.StartTest;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** D4: a customer is added, refused the dealer's own number, updated and called; only a phone change unregisters its tractors; a phone change reaches the tractor, which is then deleted. */
@RunWith(RobolectricTestRunner.class)
public class DealerCustomersTest {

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
        // CALL_PHONE is granted up front so the call button later produces an ACTION_CALL intent.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private void settle() {
        // Three rounds let a background task post to the main looper and main-looper work start
        // further tasks, all finishing before assertions read the database.
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void customerIsAddedUpdatedAndCalledButNeverGivenTheDealersNumber() {
        MainTabActivity tabs = DealerStartTest.openTabs();
        settle();
        Intent adding = StartTest.click(tabs, R.id.mImgCustAdd);
        CustomerAddActivity add = StartTest.open(CustomerAddActivity.class, adding);
        SettingsTest.type(add, R.id.mEtCustName, "R. Farmer");
        SettingsTest.type(add, R.id.mEtCustCountryCode, "91");
        SettingsTest.type(add, R.id.mEtCustMobNo, "9876500000");
        StartTest.click(add, R.id.save_Button);
        // The first number is refused, so nothing is stored and getAllCustomers returns null
        // rather than an empty list.
        assertNull(CustomerDao.getInstance(app).getAllCustomers());
        SettingsTest.type(add, R.id.mEtCustMobNo, "9876511111");
        SettingsTest.type(add, R.id.mEtCustLocation, "Pune");
        StartTest.click(add, R.id.save_Button);
        DeviceInfo saved = CustomerDao.getInstance(app).getAllCustomers().get(0);
        // The code was typed as "91"; the saved customer carries it with a leading '+'.
        assertEquals("+91", saved.getCountryCode());

        // its tractor: a phone change unregisters it; once registered again, a save that keeps the phone leaves it so
        AlertDetails tractor = new AlertDetails();
        tractor.setSerialNumber("SN-1001");
        tractor.setTeleDeviceNo("9876543210");
        tractor.setCustomerId(saved.getCustomerId());
        tractor.setRegistrationStatus(1);
        // insertMachine returns the new row id, later used as the string key for getMachineById.
        int machineId = (int) MachineRepository.getInstance(app).insertMachine(tractor);
        Intent registered = new Intent("com_jd_dealer.ACTION_MACHINE_REGISTERED");
        LocalBroadcastManager.getInstance(app).sendBroadcast(registered);
        // The form has to be switched back into edit mode before each change after the first save.
        StartTest.click(add, R.id.mEditImageAboveCA);
        SettingsTest.type(add, R.id.mEtCustMobNo, "9876522222");
        StartTest.click(add, R.id.save_Button);
        // The save's background work must finish before the tractor row is read back.
        settle();
        tractor = MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId));
        assertEquals(0, tractor.getRegistrationStatus());
        // Registering the tractor again sets up the second case: a save that changes only the
        // location must leave status 1.
        tractor.setRegistrationStatus(1);
        MachineRepository.getInstance(app).updateMachine(tractor);
        LocalBroadcastManager.getInstance(app).sendBroadcast(registered);
        StartTest.click(add, R.id.mEditImageAboveCA);
        SettingsTest.type(add, R.id.mEtCustLocation, "Nashik");
        StartTest.click(add, R.id.save_Button);
        settle();
        assertEquals(1, MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId)).getRegistrationStatus());

        // unpairing it without the SMS permission explains why first; its Yes asks for the permission
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        ListView addedTractors = add.findViewById(R.id.mListViewTractorCA);
        addedTractors.getOnItemLongClickListener().onItemLongClick(addedTractors, null, 0, 0);
        // The first click is in the long-click menu, the second in the dialog that menu opens;
        // getLatestDialog returns a different dialog each time.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnpair).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUnpair).performClick();
        ArrayList<View> yes = new ArrayList<>();
        // The rationale dialog's Yes button is located by its visible text.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(yes, "Yes", View.FIND_VIEWS_WITH_TEXT);
        yes.get(0).performClick();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        // Asking for the permission keeps the add screen open rather than finishing it.
        assertFalse(add.isFinishing());

        add.onBackPressed();
        // Robolectric does not pass an activity's result back to its caller on its own, so the add
        // screen's result is handed to the tabs activity explicitly.
        shadowOf(tabs).receiveResult(adding, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        settle();
        ((ListView) tabs.findViewById(R.id.mListViewCust)).performItemClick(null, 0, 0);
        CustomerUpdateActivity update = StartTest.open(CustomerUpdateActivity.class, shadowOf(tabs).getNextStartedActivity());
        assertEquals(Intent.ACTION_CALL, StartTest.click(update, R.id.callImgAbove).getAction());
        StartTest.click(update, R.id.mEditImageAboveCU);
        // The refused number leaves the stored phone at the value saved from the add screen.
        SettingsTest.type(update, R.id.mEtCustMobNo, "9876500000");
        StartTest.click(update, R.id.saveButtonCU);
        assertEquals("9876522222", CustomerDao.getInstance(app).getAllCustomers().get(0).getPhone());
        SettingsTest.type(update, R.id.mEtCustMobNo, "9876533333");
        StartTest.click(update, R.id.saveButtonCU);
        assertEquals("9876533333", CustomerDao.getInstance(app).getAllCustomers().get(0).getPhone());
    }

    @Test
    public void phoneChangeReachesTheCustomersTractorAndATractorIsDeleted() throws Exception {
        // The helper returns the new tractor's id; its registration status is then set to 1 so the
        // phone change has a registration to clear.
        int machineId = DealerSmsTest.addCustomerWithTractor(app);
        AlertDetails tractor = MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId));
        tractor.setRegistrationStatus(1);   // paired
        MachineRepository.getInstance(app).updateMachine(tractor);
        MainTabActivity tabs = DealerStartTest.openTabs();
        settle();
        ((ListView) tabs.findViewById(R.id.mListViewCust)).performItemClick(null, 0, 0);
        CustomerUpdateActivity update = StartTest.open(CustomerUpdateActivity.class, shadowOf(tabs).getNextStartedActivity());
        // The update screen loads its data in the background, so it must settle before being
        // edited.
        settle();
        StartTest.click(update, R.id.mEditImageAboveCU);
        SettingsTest.type(update, R.id.mEtCustMobNo, "9876522222");
        SettingsTest.type(update, R.id.mEtCustLocation, "Pune");
        StartTest.click(update, R.id.saveButtonCU);
        settle();
        tractor = MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId));
        // The new phone is copied onto the tractor row, and the registration is cleared as on the
        // add screen.
        assertEquals("9876522222", tractor.getCustomerPhoneNo());
        assertEquals(0, tractor.getRegistrationStatus());

        settle();
        ListView tractors = update.findViewById(R.id.mListViewTractorCU);
        tractors.getOnItemLongClickListener().onItemLongClick(tractors, null, 0, 0);
        // Delete in the long-click menu opens a confirmation dialog whose own delete button
        // removes the row, after which getMachineById returns null.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        assertNull(MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId)));
    }
}
