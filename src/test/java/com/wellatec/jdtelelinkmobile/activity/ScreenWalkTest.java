/*
 * Walks the app's user and dealer paths from first start under Robolectric on a 360 x 740 dp
 * screen, following each way in by touch and asserting that the expected screen opens. Every
 * screen and dialog is settled and then checked view by view: each visible control must have a
 * size, lie inside its window, and take a touch down at its centre itself or in one of its
 * children. Touches are real MotionEvents dispatched to the decor view, and the view that took
 * them is read from the framework's touch-target chain. AsyncTask work is queued on the shared
 * paused executor and runs only when settle drains it, so setUp must route it there before any
 * screen opens.
 */
package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.alerts.store.UserStoreTest;
import app.util2.Constants;
import app.util2.DateUtils;

import com.okta.oidc.clients.web.WebAuthClient;
import com.wellatec.jdtelelinkdealer.activity.AlertLogActivityTractor;
import com.wellatec.jdtelelinkdealer.activity.CustomerAddActivity;
import com.wellatec.jdtelelinkdealer.activity.CustomerUpdateActivity;
import com.wellatec.jdtelelinkdealer.activity.DealerDetailsActivity;
import com.wellatec.jdtelelinkdealer.activity.LoginActivity;
import com.wellatec.jdtelelinkdealer.activity.MainTabActivity;
import com.wellatec.jdtelelinkdealer.sms.DealerSmsTest;
import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.sms.IncomingSmsTest;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The screens on a 360 x 740 dp phone: from the app's start, each way in is followed by touch, and on each
 * screen and dialog every control shows with a size, lies on the screen and takes a touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    /**
     * Set in setUp and used by the walk to receive SMS and clear preferences.
     */
    private Application app;
    /**
     * Static because the static helpers drain it; AsyncTask work waits here until settle calls
     * runAll, so background results arrive only at frame boundaries.
     */
    private static final PausedExecutorService background = new PausedExecutorService();

    /**
     * Resets the database so the next test starts with no stored data.
     */
    @After
    public void tearDown() {
        UserStoreTest.resetDatabase();
    }

    @Before
    public void setUp() {
        // Reset first as well, so data left by any earlier test cannot change what the screens
        // show.
        UserStoreTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
        // From here on, AsyncTasks queue on the paused executor instead of running by themselves.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * One test for both paths, because each step depends on the screens and data left by the one
     * before it.
     */
    @Test
    public void everyControlOnTheWayInShowsAndTakesATouch() {
        // the user part, from the first start
        SelectAppActivity select = open(SelectAppActivity.class, StartTest.startApp());
        // The terms screen is opened from the intent the "continue as user" touch started, and its
        // next button's intent opens the licence.
        LicenseAgreementActivity licence = open(LicenseAgreementActivity.class,
                tap(open(TermsAndConditionsActivity.class, tap(select, R.id.continueAsUser)), R.id.mBtnNext));
        tap(licence, R.id.mChkAgree);
        MenuActivity menu = open(MenuActivity.class, tap(licence, R.id.mBtnOkLicence));
        tap(menu, R.id.alert_layout);
        // At this point the alert tile shows a dialog rather than a screen; dialog() asserts it is
        // showing and checks it before its OK button is touched.
        tap(dialog(), R.id.btn_ok);
        SettingsActivity settings = open(SettingsActivity.class, tap(menu, R.id.settings_layout_r));
        // Each type first touches the field, so that field is also checked for being reachable.
        type(settings, R.id.mEtCountryCodeSA, "91");
        type(settings, R.id.mEtMobNoOnly, "9876500000");
        TractorAddActivity add = open(TractorAddActivity.class, tap(settings, R.id.ivAddTractor));
        type(add, R.id.mEtTractorNameU, "Field 5050");
        type(add, R.id.mEtTelDevNo, "9876543210");
        tap(add, R.id.btn_Save);
        // Settings is opened again from the menu after the save, so its tractor list now holds the
        // tractor the first row tap below needs.
        settings = open(SettingsActivity.class, tap(menu, R.id.settings_layout_r));
        open(ExportActivity.class, tap(settings, R.id.mIvExportSettings));
        tap(settings, R.id.lang_parent_linear_layout);
        dialog();
        open(TractorUpdateActivity.class, shadowOf(tapRow(settings, R.id.mListViewTractor)).getNextStartedActivity());

        // Sent from "+91" joined to the device number typed above, 9876543210, with today's date
        // built into the message.
        IncomingSmsTest.receiveSms(app, "+919876543210", "E1:1234,+18577844,+73929052," + DateUtils.getTodayDate() + ",101500");
        // With the licence already accepted, the start intent is asserted to lead straight to the
        // menu.
        menu = open(MenuActivity.class, StartTest.startApp());
        // choose closes the tractor drawer by picking the first tractor, and the screen is checked
        // again with the drawer shut.
        AlertActivity alerts = check(choose(open(AlertActivity.class, tap(menu, R.id.alert_layout)), R.id.mDrawerListViewAlertTractor));
        open(AlertLogActivity.class, shadowOf(tapRow(alerts, R.id.list_view_need_Aten)).getNextStartedActivity());
        TrackActivity track = check(choose(open(TrackActivity.class, tap(menu, R.id.track_layout)), R.id.mDrawerListViewTrackTractor));
        tapTab(track, R.id.tab_layout_track, 1);
        check(choose(open(MonitorActivity.class, tap(menu, R.id.monitor_layout)), R.id.mDrawerListViewMonitorTractor));
        ReportsActivity reports = open(ReportsActivity.class, tap(menu, R.id.report_layout));
        check(choose(open(EngineUtilizationActivity.class, tap(reports, R.id.engineU_layout)), R.id.mDrawerListViewEngineUtiTractor));
        check(choose(open(WorkReportActivity.class, tap(reports, R.id.workR_layout)), R.id.list_view_drawer_work_report));
        open(AcreageReportActivity.class, tap(reports, R.id.acreageR_layout));
        HelpActivity help = open(HelpActivity.class, tap(menu, R.id.help_layout));
        open(AboutActivity.class, tap(help, R.id.ll_parent_about));

        // the dealer part, from a first start again, with a customer's tractor that has sent an alert
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        DealerSmsTest.addCustomerWithTractor(app);
        DealerSmsTest.receive(app, "+919876511111", "D:0,9,9,9,9,+919876543210,1234,14122026,101500");
        select = open(SelectAppActivity.class, StartTest.startApp());
        com.wellatec.jdtelelinkdealer.activity.LicenseAgreementActivity dealerLicence =
                open(com.wellatec.jdtelelinkdealer.activity.LicenseAgreementActivity.class, tap(select, R.id.signAsDealer));
        tap(dealerLicence, R.id.mChkAgree);
        LoginActivity login = open(LoginActivity.class, tap(dealerLicence, R.id.mBtnOkLicence));
        // Login finishes here without a touch, and the next started activity must be the dealer
        // details screen.
        WebAuthClient.lastCreated.authorize();
        DealerDetailsActivity details = open(DealerDetailsActivity.class, shadowOf(login).getNextStartedActivity());
        type(details, R.id.mEtDealershipName, "Green Farm Equipment");
        type(details, R.id.mEtDealerName, "A. Dealer");
        type(details, R.id.mEtDealerCountryCode, "91");
        type(details, R.id.mEtDealerMobNo, "9876500000");
        MainTabActivity tabs = open(MainTabActivity.class, tap(details, R.id.mSaveBtn));
        CustomerAddActivity customer = open(CustomerAddActivity.class, tap(tabs, R.id.mImgCustAdd));
        type(customer, R.id.mEtCustName, "A. Grower");
        type(customer, R.id.mEtCustCountryCode, "91");
        type(customer, R.id.mEtCustMobNo, "9876522222");
        type(customer, R.id.mEtCustLocation, "Pune");
        tap(customer, R.id.save_Button);
        // Checked again after the save, with whatever the save left on the screen, before its
        // machine-add control is touched.
        check(customer);
        open(com.wellatec.jdtelelinkdealer.activity.TractorAddActivity.class, tap(customer, R.id.mIvMachineAdd));
        CustomerUpdateActivity farmer = open(CustomerUpdateActivity.class, shadowOf(tapRow(tabs, R.id.mListViewCust)).getNextStartedActivity());
        open(com.wellatec.jdtelelinkdealer.activity.TractorUpdateActivity.class,
                shadowOf(tapRow(farmer, R.id.mListViewTractorCU)).getNextStartedActivity());
        com.wellatec.jdtelelinkdealer.activity.AlertActivity dealerAlerts = open(com.wellatec.jdtelelinkdealer.activity.AlertActivity.class,
                shadowOf(tapRow(tapTab(tabs, R.id.tab_layout_main, 1), R.id.drawer_list_view_alert)).getNextStartedActivity());
        open(AlertLogActivityTractor.class, tap(check(choose(dealerAlerts, R.id.mDrawerListViewAlertTractor)), R.id.ll_parent_sim_card_change));
        // The export entry is an options-menu item, so it is clicked through the shadow instead of
        // by touch.
        shadowOf(tabs).clickMenuItem(R.id.action_export);
        open(com.wellatec.jdtelelinkdealer.activity.ExportActivity.class, shadowOf(tabs).getNextStartedActivity());
    }

    /** Opens the screen of an intent that the app started, as Android would, and checks it. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // StartTest.open creates the screen from the intent; the check then asserts every control
        // on it.
        return check(StartTest.open(screen, intent));
    }

    /**
     * Settles first, so posted work and sliding drawers or pages have finished before positions
     * are measured.
     */
    private static <T extends Activity> T check(T activity) {
        settle(activity.getWindow().getDecorView());
        check(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        return activity;
    }

    /** The dialog that shows now, checked. */
    private static Dialog dialog() {
        // Asserting it shows proves that the preceding touch actually opened a dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        settle(dialog.getWindow().getDecorView());
        check(dialog.getWindow().getDecorView(), "dialog");
        return dialog;
    }

    /** Touches the control at its centre; returns the screen that the touch starts, if any. */
    private static Intent tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Queued intents from earlier are dropped, so the intent returned below is only one this
        // touch started, or null.
        forgetStarted(activity);
        touch(activity.getWindow().getDecorView(), view, view, activity.getClass().getSimpleName());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void tap(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        touch(dialog.getWindow().getDecorView(), view, view, "dialog");
    }

    /** Touches the first row of a list, such as the tractor drawer. */
    private static <T extends Activity> T tapRow(T activity, int listId) {
        // The list itself is the control that must take the touch, since a row may not be
        // clickable and the list handles item touches.
        AdapterView<?> list = activity.findViewById(listId);
        forgetStarted(activity);
        touch(activity.getWindow().getDecorView(), list.getChildAt(0), list, activity.getClass().getSimpleName());
        return activity;
    }

    /** Where the tractor drawer is open, as it is until a tractor is chosen, touches the first tractor. */
    private static <T extends Activity> T choose(T activity, int drawerListId) {
        // Requires the list to sit somewhere inside a DrawerLayout; the loop climbs parents until
        // it reaches one.
        View drawer = activity.findViewById(drawerListId);
        while (!(drawer instanceof DrawerLayout)) {
            drawer = (View) drawer.getParent();
        }
        return ((DrawerLayout) drawer).isDrawerOpen(GravityCompat.START) ? tapRow(activity, drawerListId) : activity;
    }

    /** Touches a tab of a tab bar. */
    private static <T extends Activity> T tapTab(T activity, int tabsId, int index) {
        View tab = ((TabLayout) activity.findViewById(tabsId)).getTabAt(index).view;
        touch(activity.getWindow().getDecorView(), tab, tab, activity.getClass().getSimpleName());
        return check(activity);
    }

    /** Only what the next touch starts counts. */
    private static void forgetStarted(Activity activity) {
        // getNextStartedActivity removes each intent it returns, so looping until null empties the
        // queue.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // dropped
        }
    }

    private static void type(Activity activity, int id, String text) {
        tap(activity, id);
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Touches the view at its centre, where the control that owns it must take the touch. */
    private static void touch(View root, View view, View control, String screen) {
        // Settles before, so positions are final, and after, so clicks and started activities
        // posted by the touch have run before callers read them.
        settle(root);
        String name = screen + " " + name(view);
        View taker = press(root, view, name, MotionEvent.ACTION_UP);
        settle(root);
        assertTrue(name + " is covered by " + name(taker), isWithin(taker, control));
    }

    /** Puts a finger down at the view's centre and lifts it or slides it off; returns the view that took it. */
    private static View press(View root, View view, String name, int release) {
        // Coordinates are window-relative and the root is the decor view, so they match what
        // dispatch expects; a 200 x 48 px view at 40,100 is touched at 140,124.
        int[] at = place(view, root, name);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        send(root, MotionEvent.ACTION_DOWN, time, x, y);
        // Read between down and release, because the up or cancel clears the touch-target chain.
        View taker = taker(root);
        // ACTION_UP completes a click; check() passes ACTION_CANCEL so nothing is clicked while a
        // screen is inspected.
        send(root, release, time, x, y);
        return taker;
    }

    private static void send(View root, int action, long downTime, float x, float y) {
        // Both events share the down time, so the view sees one gesture.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Checks every control shown under the root: a size, a place on the screen, and the touch at its centre. */
    private static void check(View view, String screen) {
        // Views that are invisible or gone are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only the page whose left edge equals the pager's scroll is on screen; with 1080 px pages
        // scrolled to the second, scrollX 1080 picks the page at left 1080.
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                    check(pager.getChildAt(i), screen);
                }
            }
            return;
        }
        if (view instanceof DrawerLayout) {
            // an open drawer covers the screen and only it is shown; a closed one is not shown
            DrawerLayout drawers = (DrawerLayout) view;
            boolean open = drawers.isDrawerOpen(GravityCompat.START);
            for (int i = 0; i < drawers.getChildCount(); i++) {
                // Child 0 is the content and later children are drawers: an open drawer checks
                // only i > 0, a closed one only i == 0.
                if ((i > 0) == open) {
                    check(drawers.getChildAt(i), screen);
                }
            }
            return;
        }
        // Input widgets count as controls even when they are not marked clickable.
        if (view.isClickable() || view instanceof EditText || view instanceof CompoundButton || view instanceof Spinner) {
            // Asks scrolling parents to bring the control fully into view at once, so a control
            // further down a scrolling screen is moved on screen before its place is checked.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            String name = screen + " " + name(view);
            // Sent to the control's own root, which for a dialog is the dialog window rather than
            // the activity.
            View taker = press(view.getRootView(), view, name, MotionEvent.ACTION_CANCEL);
            assertTrue(name + " is covered by " + name(taker), isWithin(taker, view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    /** The view's place in its window, after checking that it has a size and lies within the window. */
    private static int[] place(View view, View root, String name) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(name + " is " + view.getWidth() + " x " + view.getHeight() + " px", view.getWidth() > 0 && view.getHeight() > 0);
        // The view must lie wholly inside the root; in a 1080 px wide root, a 100 px view at x
        // 1000 ends at 1100 and fails.
        assertTrue(name + " at " + at[0] + "," + at[1] + " lies off the screen", at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight());
        return at;
    }

    /** The view that took the last touch down: the end of the chain of touch targets from the root. */
    private static View taker(View root) {
        try {
            // After a down, a ViewGroup's mFirstTouchTarget names the child that took it;
            // following these to a view with none gives the deepest taker.
            Field first = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
            first.setAccessible(true);
            View view = root;
            while (view instanceof ViewGroup && first.get(view) != null) {
                Object target = first.get(view);
                Field child = target.getClass().getDeclaredField("child");
                child.setAccessible(true);
                view = (View) child.get(target);
            }
            return view;
        } catch (ReflectiveOperationException e) {
            // Rethrown unchecked so the helpers need not declare reflection errors.
            throw new IllegalStateException(e);
        }
    }

    private static boolean isWithin(View view, View ancestor) {
        // Includes the view itself and stops where the parent is no longer a View, as at the decor
        // view.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static String name(View view) {
        // A positive id is shown by its resource name; a view with no id is shown by its class
        // name.
        return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
    }

    /** Runs what the app posted, and the frames of sliding drawers and pages, which move only as the screen is drawn. */
    private static void settle(View root) {
        // Forty 16 ms frames, about 640 ms of simulated time; each drains background tasks, runs
        // the main looper, then steps scrolls.
        for (int frame = 0; frame < 40; frame++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            scroll(root);
        }
    }

    private static void scroll(View view) {
        // Scroller-driven slides advance only in computeScroll, which nothing calls here without
        // drawing, so it is called on every view each frame.
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
