/*
 * Walks the settings screen as a user would. Fields are typed directly, screens are opened from
 * the intents the clicks start, and the tractor store is read back after each step. The dealer's
 * country code and number typed on settings are saved when the add button is tapped. The add
 * screen refuses a short number and stores a full one as +919876543210. Reopened settings show the
 * saved dealer number and the tractor, and a long-press dialog then deletes that tractor. The type
 * helper is shared with TractorUpdateTest.
 */
package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import app.alerts.store.TractorDao;
import app.alerts.store.UserStoreTest;
import app.util2.AppUtils;
import app.util2.Constants;

import com.wellatec.jdtelelinkmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** U3: settings keep the dealer's number, add a tractor and delete one. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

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
    }

    /**
     * Sets the text straight on the EditText, so no key events or focus changes happen. The view
     * must be an EditText, or the cast fails.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void dealerNumberIsKeptAndATractorIsAddedListedAndDeleted() {
        SettingsActivity settings = StartTest.open(SettingsActivity.class,
                StartTest.click(MenuTest.openMenu(), R.id.settings_layout_r));
        type(settings, R.id.mEtCountryCodeSA, "91");
        type(settings, R.id.mEtMobNoOnly, "9876500000");
        TractorAddActivity add = StartTest.open(TractorAddActivity.class, StartTest.click(settings, R.id.ivAddTractor));
        // Tapping add has already stored the dealer's number as it was typed.
        assertEquals("9876500000", AppUtils.getDealerNumberOnly(app));

        type(add, R.id.mEtTractorNameU, "Field 5050");
        type(add, R.id.mEtTelDevNo, "98765");
        StartTest.click(add, R.id.btn_Save);
        // A five-digit number is refused. An empty store reads as null here, not as an empty list.
        assertNull(TractorDao.getInstance(app).getAllTractors());
        type(add, R.id.mEtTelDevNo, "9876543210");
        StartTest.click(add, R.id.btn_Save);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("+919876543210", TractorDao.getInstance(app).getTractorByName("Field 5050").getCodePlusNumber());

        settings = StartTest.open(SettingsActivity.class, StartTest.click(MenuTest.openMenu(), R.id.settings_layout_r));
        // The tractor list loads in the background, so its work is run and the main looper idled
        // before the list is read.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9876500000", ((EditText) settings.findViewById(R.id.mEtMobNoOnly)).getText().toString());
        ListView list = settings.findViewById(R.id.mListViewTractor);
        assertEquals(1, list.getAdapter().getCount());
        // a tap on a tractor row saves the dealer's number as it stands on the screen
        type(settings, R.id.mEtCountryCodeSA, "44");
        list.performItemClick(null, 0, 0);
        assertEquals("+44", AppUtils.getDealerCountryCode(app));
        // The long-click listener is called directly, and the yes button in the dialog it shows
        // confirms the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_delete_machine).performClick();
        assertNull(TractorDao.getInstance(app).getAllTractors());
    }
}
