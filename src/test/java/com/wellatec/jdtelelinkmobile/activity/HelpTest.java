/*
 * Opens help from the user app's menu and checks that each help button starts its page, and that
 * the manual button copies the PDF manual into the external cache and starts a PDF viewing intent.
 */
package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.alerts.store.UserStoreTest;
import app.util2.AppUtils;
import app.util2.Constants;

import com.wellatec.jdtelelinkmobile.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** U12: help opens about, terms, licence and third-party pages, and the PDF manual. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private Application app;

    @After
    public void tearDown() {
        UserStoreTest.resetDatabase();
    }

    @Before
    public void setUp() {
        UserStoreTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        // These settings skip the app choice and licence, so openMenu reaches the menu directly.
        AppUtils.setAppSelectedType(app, "APP_SELECTED_TYPE_USER");
        AppUtils.setLicenceAgreed(app, true);
        shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
    }

    @Test
    public void helpPagesAndTheManualOpen() {
        HelpActivity help = StartTest.open(HelpActivity.class, StartTest.click(MenuTest.openMenu(), R.id.help_layout));
        // Every page is opened from the same help screen, whose buttons are clicked in turn.
        StartTest.open(AboutActivity.class, StartTest.click(help, R.id.ll_parent_about));
        StartTest.open(TermsAndConditionsHelpActivity.class, StartTest.click(help, R.id.llTermsCondi));
        StartTest.open(LicenseAgreementHelpActivity.class, StartTest.click(help, R.id.ll_parent_licence));
        StartTest.open(ThirdPartyLicenceActivity.class, StartTest.click(help, R.id.ll_3rd_party_soft));

        // The manual button starts an ACTION_VIEW intent whose type is application/pdf.
        Intent manual = StartTest.click(help, R.id.ll_parent_manual);
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("application/pdf", manual.getType());
        // The click has already copied the manual into the external cache, so the file must exist
        // and be non-empty.
        File copied = new File(app.getExternalCacheDir(), "Telematics.pdf");
        assertTrue(copied.length() > 0);
    }
}
