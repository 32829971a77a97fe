/*
 * Checks the dealer's first run: choosing the dealer app, accepting the licence, signing in
 * through WebAuthClient and saving dealer details until MainTabActivity opens. The public static
 * helpers openLogin, signIn and openTabs each build on the one before, and other dealer tests use
 * openTabs to reach the main tabs in one call. Each helper skips the choice or details screen when
 * the started intent points elsewhere, so it works on a first start and on later ones. The tests
 * reset the shared database before and after each run.
 */
package com.wellatec.jdtelelinkdealer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.alerts.store.UserStoreTest;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.util.AppUtils;

import com.okta.oidc.clients.web.WebAuthClient;
import com.wellatec.jdtelelinkdealer.sms.DealerSmsTest;
import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.SelectAppActivity;
import com.wellatec.jdtelelinkmobile.activity.SettingsTest;
import com.wellatec.jdtelelinkmobile.activity.StartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** D1, D2, D3: the dealer's licence, sign-in (and a failed or cancelled one), details (edited from the tabs' menu) and main tabs. */
@RunWith(RobolectricTestRunner.class)
public class DealerStartTest {

    private Application app;

    @After
    public void tearDown() {
        UserStoreTest.resetDatabase();
    }

    @Before
    public void setUp() {
        UserStoreTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
    }

    /** From the app's start, the dealer's sign-in screen (choice and licence on the first start). */
    public static LoginActivity openLogin() {
        // The class of the first started intent decides whether the app-choice and licence screens
        // still have to be passed.
        Intent next = StartTest.startApp();
        if (SelectAppActivity.class.getName().equals(next.getComponent().getClassName())) {
            SelectAppActivity select = StartTest.open(SelectAppActivity.class, next);
            LicenseAgreementActivity licence = StartTest.open(LicenseAgreementActivity.class, StartTest.click(select, R.id.signAsDealer));
            ((CheckBox) licence.findViewById(R.id.mChkAgree)).setChecked(true);
            // Agree must be ticked before OK; the intent that OK starts replaces next.
            next = StartTest.click(licence, R.id.mBtnOkLicence);
        }
        return StartTest.open(LoginActivity.class, next);
    }

    /** From the app's start, signs in as a dealer; returns what the sign-in opens. */
    public static Intent signIn() {
        LoginActivity login = openLogin();
        // openLogin must run first, because authorize completes the client the login screen
        // created when it opened.
        WebAuthClient.lastCreated.authorize();
        return shadowOf(login).getNextStartedActivity();
    }

    /** From the app's start, signs in and, with the dealer's details entered, opens the main tabs. */
    public static MainTabActivity openTabs() {
        Intent next = signIn();
        // The details screen appears only while no dealer details are saved; otherwise sign-in
        // leads straight to the tabs.
        if (DealerDetailsActivity.class.getName().equals(next.getComponent().getClassName())) {
            DealerDetailsActivity details = StartTest.open(DealerDetailsActivity.class, next);
            SettingsTest.type(details, R.id.mEtDealershipName, "Green Farm Equipment");
            SettingsTest.type(details, R.id.mEtDealerName, "A. Dealer");
            SettingsTest.type(details, R.id.mEtDealerCountryCode, "91");
            SettingsTest.type(details, R.id.mEtDealerMobNo, "9876500000");
            next = StartTest.click(details, R.id.mSaveBtn);
        }
        return StartTest.open(MainTabActivity.class, next);
    }

    @Test
    public void signedInDealerEntersDetailsOnceAndThenReachesTheMainTabs() throws InterruptedException {
        DealerDetailsActivity details = StartTest.open(DealerDetailsActivity.class, signIn());
        SettingsTest.type(details, R.id.mEtDealershipName, "Green Farm Equipment");
        SettingsTest.type(details, R.id.mEtDealerName, "A. Dealer");
        SettingsTest.type(details, R.id.mEtDealerCountryCode, "91");
        SettingsTest.type(details, R.id.mEtDealerMobNo, "98765");
        // A five-digit number is refused: saving starts nothing, and no mobile number is stored.
        assertNull(StartTest.click(details, R.id.mSaveBtn));
        assertNull(AppUtils.getDealerMobNoOnly(app));
        SettingsTest.type(details, R.id.mEtDealerMobNo, "987650000012345");   // the longest number taken
        MainTabActivity tabs = StartTest.open(MainTabActivity.class, StartTest.click(details, R.id.mSaveBtn));
        // The country code typed as 91 is stored with a leading plus.
        assertEquals("+91", AppUtils.getDealerCountryCode(app));
        // When opened normally, the tabs show page 0.
        assertEquals(0, ((ViewPager) tabs.findViewById(R.id.view_pager_main)).getCurrentItem());

        // reopened from the tabs' menu, edited and saved: the code keeps one "+", and a tractor
        // registered under the old number is marked to be unregistered
        int machineId = DealerSmsTest.addCustomerWithTractor(app);
        AlertDetails tractor = MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId));
        // Dealer registration status 1 is set first, so that changing the number has something to
        // mark.
        tractor.setDealerRegistrationStatus(1);
        MachineRepository.getInstance(app).updateMachine(tractor);
        shadowOf(tabs).clickMenuItem(R.id.action_dealer_details);
        details = StartTest.open(DealerDetailsActivity.class, shadowOf(tabs).getNextStartedActivity());
        // The first save is made with the details unchanged, and its result is not checked; only
        // after it is the number edited.
        StartTest.click(details, R.id.mSaveBtn);
        SettingsTest.type(details, R.id.mEtDealerMobNo, "9876500001");
        assertEquals(MainTabActivity.class.getName(), StartTest.click(details, R.id.mSaveBtn).getComponent().getClassName());
        assertEquals("+91", AppUtils.getDealerCountryCode(app));
        assertEquals("9876500001", AppUtils.getDealerMobNoOnly(app));
        // The mark is written asynchronously, so the test polls up to 50 times, 100 ms apart
        // (about 5 s), for status 2 before asserting.
        for (int i = 0; i < 50 && MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId)).getDealerRegistrationStatus() != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, MachineRepository.getInstance(app).getMachineById(String.valueOf(machineId)).getDealerRegistrationStatus());


        // the next start signs in straight to the main tabs, on the alert tab when opened from an alert
        assertEquals(MainTabActivity.class.getName(), signIn().getComponent().getClassName());
        // The intent from getAlertIntent opens the tabs on page 1 instead of 0.
        tabs = StartTest.open(MainTabActivity.class, AppUtils.getAlertIntent(app));
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.view_pager_main)).getCurrentItem());
    }

    @Test
    public void failedOrCancelledSignInGoesNoFurther() {
        LoginActivity login = openLogin();
        // A cancelled sign-in starts nothing and closes the login screen.
        WebAuthClient.lastCreated.cancel();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.isFinishing());

        login = openLogin();
        // A failure with code 3 and message access denied shows as 3: ACCESS DENIED, so the dialog
        // joins the code and the upper-cased message with a colon.
        WebAuthClient.lastCreated.fail(3, "access denied");
        Dialog error = ShadowDialog.getLatestDialog();

        assertEquals("3: ACCESS DENIED", ((TextView) error.findViewById(R.id.tv_dialog)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Confirming the error dialog is what finishes the login screen.
        error.findViewById(R.id.btn_yes).performClick();
        assertTrue(login.isFinishing());
    }
}
