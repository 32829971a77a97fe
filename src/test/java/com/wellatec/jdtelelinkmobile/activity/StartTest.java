/*
 * Checks how the app's start routes, and holds the helpers the other screen tests build on.
 * startApp runs the splash and returns the intent it starts, open builds the activity that intent
 * names, and click taps a view and returns the intent that tap started. With a fresh store, the
 * start offers the app choice. The user choice leads through terms to a licence whose OK button
 * works only once agreed, the dealer choice leads to the dealer's licence, and each choice is kept
 * for the next start.
 */
package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import app.alerts.store.UserStoreTest;

import com.wellatec.jdtelelinkmobile.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** S1, S2, U1: the app's start routes by the saved app type, and the user part starts behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        UserStoreTest.resetDatabase();
    }

    @Before
    public void setUp() {
        UserStoreTest.resetDatabase();
    }

    /** Starts the app at its launcher and returns the screen it opens after its second. */
    public static Intent startApp() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash must start its next screen within two simulated seconds, or null is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Opens the screen of an intent that the app started, as Android would. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The intent is checked for the expected screen before it is built, so a wrong route fails
        // here and shows both names.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static Intent click(Activity activity, int viewId) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // only what the click starts counts
        }
        activity.findViewById(viewId).performClick();
        // Idling runs the work the tap posts, so a screen started from a posted step is still
        // caught. Null is returned when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void userChoiceIsKeptAndTheMenuOpensOnlyOnceTheLicenceIsAgreed() {
        SelectAppActivity select = open(SelectAppActivity.class, startApp());
        Intent terms = click(select, R.id.continueAsUser);

        // the choice is kept: the next start routes to the user part, still behind the licence
        assertEquals(TermsAndConditionsActivity.class.getName(), startApp().getComponent().getClassName());

        LicenseAgreementActivity licence = open(LicenseAgreementActivity.class,
                click(open(TermsAndConditionsActivity.class, terms), R.id.mBtnNext));
        // The OK button starts disabled, and a tap on it starts nothing until the agree box is
        // checked.
        assertFalse(licence.findViewById(R.id.mBtnOkLicence).isEnabled());
        assertNull(click(licence, R.id.mBtnOkLicence));
        ((CheckBox) licence.findViewById(R.id.mChkAgree)).setChecked(true);
        assertEquals(MenuActivity.class.getName(), click(licence, R.id.mBtnOkLicence).getComponent().getClassName());

        assertEquals(MenuActivity.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void firstStartShowsTheAppChoiceAndADealerStartsBehindItsLicence() {
        SelectAppActivity select = open(SelectAppActivity.class, startApp());
        Intent dealerLicence = click(select, R.id.signAsDealer);

        assertEquals(com.wellatec.jdtelelinkdealer.activity.LicenseAgreementActivity.class.getName(),
                dealerLicence.getComponent().getClassName());
        assertEquals(com.wellatec.jdtelelinkdealer.activity.LicenseAgreementActivity.class.getName(),
                startApp().getComponent().getClassName());
    }
}
