/*
 * Walks a dealer through customer management under Robolectric. In the first test a customer is
 * added: saving with the dealer's own number is refused, and saving with another number works. The
 * customer is then opened from the list, called, and edited, and the dealer's number is refused
 * again on update. The second test changes the phone number of a customer whose tractor is paired
 * and checks that the tractor takes the new number and loses its paired status. That tractor is
 * then deleted through two dialogs.
 */
package com.wellatec.jdtelelinkdealer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.alerts.store.UserStoreTest;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.model.DeviceInfo;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** D4: a customer is added, refused the dealer's own number, updated and called; a phone change reaches the tractor, which is then deleted. */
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
        // CALL_PHONE is granted up front so the call button can start its ACTION_CALL intent
        // during the test.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Three rounds of background work plus main-looper messages are enough for the loads these
     * screens start.
     */
    private void settle() {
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
        // The country code is typed without '+' and stored as "+91".
        SettingsTest.type(add, R.id.mEtCustCountryCode, "91");
        // 9876500000 is the number this test treats as the dealer's own, so the save is refused.
        SettingsTest.type(add, R.id.mEtCustMobNo, "9876500000");
        StartTest.click(add, R.id.save_Button);
        // No customer was saved; this store returns null rather than an empty list when it has no
        // rows.
        assertNull(CustomerDao.getInstance(app).getAllCustomers());
        SettingsTest.type(add, R.id.mEtCustMobNo, "9876511111");
        SettingsTest.type(add, R.id.mEtCustLocation, "Pune");
        StartTest.click(add, R.id.save_Button);
        DeviceInfo saved = CustomerDao.getInstance(app).getAllCustomers().get(0);
        assertEquals("+91", saved.getCountryCode());

        add.onBackPressed();
        // Robolectric does not deliver activity results by itself, so the add screen's result is
        // passed back by hand and the customer list reloads.
        shadowOf(tabs).receiveResult(adding, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        settle();
        ((ListView) tabs.findViewById(R.id.mListViewCust)).performItemClick(null, 0, 0);
        // The update screen was started by the list click and is fetched from the shadow's queue
        // of started activities.
        CustomerUpdateActivity update = StartTest.open(CustomerUpdateActivity.class, shadowOf(tabs).getNextStartedActivity());
        assertEquals(Intent.ACTION_CALL, StartTest.click(update, R.id.callImgAbove).getAction());
        // Edit mode has to be entered before the fields can be changed and saved.
        StartTest.click(update, R.id.mEditImageAboveCU);
        SettingsTest.type(update, R.id.mEtCustMobNo, "9876500000");
        StartTest.click(update, R.id.saveButtonCU);
        // The refused update leaves the stored phone at its earlier value.
        assertEquals("9876511111", CustomerDao.getInstance(app).getAllCustomers().get(0).getPhone());
        SettingsTest.type(update, R.id.mEtCustMobNo, "9876522222");
        StartTest.click(update, R.id.saveButtonCU);
        assertEquals("9876522222", CustomerDao.getInstance(app).getAllCustomers().get(0).getPhone());
    }

    @Test
    public void phoneChangeReachesTheCustomersTractorAndATractorIsDeleted() throws Exception {
        int machineId = DealerSmsTest.addCustomerWithTractor(app);
        AlertDetails tractor = MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId));
        // A registration status of 1 marks the tractor as paired.
        tractor.setRegistrationStatus(1);   // paired
        MachineRepository.getInstance(app).updateMachine(tractor);
        MainTabActivity tabs = DealerStartTest.openTabs();
        settle();
        ((ListView) tabs.findViewById(R.id.mListViewCust)).performItemClick(null, 0, 0);
        CustomerUpdateActivity update = StartTest.open(CustomerUpdateActivity.class, shadowOf(tabs).getNextStartedActivity());
        settle();
        StartTest.click(update, R.id.mEditImageAboveCU);
        SettingsTest.type(update, R.id.mEtCustMobNo, "9876522222");
        SettingsTest.type(update, R.id.mEtCustLocation, "Pune");
        StartTest.click(update, R.id.saveButtonCU);
        settle();
        tractor = MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId));
        // Saving the customer's new phone also rewrites the phone stored on that customer's
        // tractor.
        assertEquals("9876522222", tractor.getCustomerPhoneNo());
        // The phone change drops the tractor back to status 0, unpaired.
        assertEquals(0, tractor.getRegistrationStatus());

        settle();
        ListView tractors = update.findViewById(R.id.mListViewTractorCU);
        // The long-click listener is called directly with a null view for the first tractor row.
        tractors.getOnItemLongClickListener().onItemLongClick(tractors, null, 0, 0);
        // The long click opens a dialog with a delete button; pressing it opens a second dialog
        // whose button confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        assertNull(MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId)));
    }
}
