/*
 * Checks the track screen's two map tabs under Robolectric. A position message must end as a
 * marker on the track map, at the latitude and longitude the test expects from the message. That
 * holds whether the message arrives before the screen opens or comes back after update is pressed.
 * On the trace tab, update sends a Q3 query, and the reply's two points become two markers. Each
 * test first picks the stored tractor in the drawer list, and background AsyncTask work waits in a
 * paused executor that settle or an explicit runAll drains.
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

import androidx.viewpager.widget.ViewPager;

import app.alerts.store.TractorDao;
import app.alerts.store.UserStoreTest;
import activity.TraceFragment;

import app.sms2.SmsHelper;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DateUtils;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.sms.IncomingSmsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

/** U8: the tractor's position, reported by SMS, is shown on the track map; its Q3 trace on the trace map. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    private Application app;
    /**
     * Holds AsyncTask work until runAll is called; setUp installs it as the AsyncTask executor.
     */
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

    /**
     * Three rounds of background work followed by the main looper let loading that passes between
     * the threads finish. Longer chains stay pending.
     */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void reportedPositionIsMarkedOnTheMap() {
        MenuActivity menu = MenuTest.openMenu();
        // The position arrives before the screen is opened, so the track screen must find it once
        // the tractor is chosen.
        IncomingSmsTest.receiveSms(app, "+919876543210", "B1:+18577844,+73929052," + DateUtils.getTodayDate() + ",101500");
        TrackActivity track = StartTest.open(TrackActivity.class, StartTest.click(menu, R.id.track_layout));
        settle();
        ((ListView) track.findViewById(R.id.mDrawerListViewTrackTractor)).performItemClick(null, 0, 0);
        settle();

        // The map is reached through the adapter's track tab, whose child fragment manager holds
        // the map fragment.
        SupportMapFragment map = (SupportMapFragment) track.trackPagerAdapter.trackTab.getChildFragmentManager()
                .findFragmentById(R.id.map_fragment_track);
        Marker marker = map.getMap().getMarkers().get(0);
        // The message's +18577844 and +73929052 are expected as 18.577844 and 73.929052 degrees,
        // to six places.
        assertEquals(18.577844, marker.getPosition().latitude, 1e-6);
        assertEquals(73.929052, marker.getPosition().longitude, 1e-6);
        assertTrue(marker.getTitle() != null);
    }

    @Test
    public void positionAskedForIsMarkedWhenTheTractorAnswers() throws Exception {
        TrackActivity track = StartTest.open(TrackActivity.class, StartTest.click(MenuTest.openMenu(), R.id.track_layout));
        settle();
        ((ListView) track.findViewById(R.id.mDrawerListViewTrackTractor)).performItemClick(null, 0, 0);
        settle();
        // Update on the track tab sends the same Q10 query that the monitor uses.
        track.findViewById(R.id.mBtnUpdateTrack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertTrue(SmsHelper.encryptText(sent.getText()).startsWith("Q10="));
        // The query's delivery report is faked as RESULT_OK before the answer arrives.
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        IncomingSmsTest.receiveSms(app, "+919876543210", "B1:+18577844,+73929052," + DateUtils.getTodayDate() + ",101500");
        // the wait for the answer runs on its own thread, so that a wait that never ends fails the test
        Thread wait = new Thread(background::runAll);
        // A daemon thread does not keep the JVM alive if the wait never ends.
        wait.setDaemon(true);
        wait.start();
        // join returns after ten seconds even if the wait has not finished. The main looper is
        // then idled to apply whatever the wait posted.
        wait.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        SupportMapFragment map = (SupportMapFragment) track.trackPagerAdapter.trackTab.getChildFragmentManager()
                .findFragmentById(R.id.map_fragment_track);
        assertEquals(18.577844, map.getMap().getMarkers().get(0).getPosition().latitude, 1e-6);
    }

    @Test
    public void tracedPositionsAreMarkedOnTheTraceMap() throws Exception {
        TrackActivity track = StartTest.open(TrackActivity.class, StartTest.click(MenuTest.openMenu(), R.id.track_layout));
        settle();
        ((ListView) track.findViewById(R.id.mDrawerListViewTrackTractor)).performItemClick(null, 0, 0);
        settle();
        ((ViewPager) track.findViewById(R.id.view_pager_track)).setCurrentItem(1);
        settle();
        TraceFragment trace = track.trackPagerAdapter.traceTab;
        trace.getView().findViewById(R.id.mBtnUpdateTrace).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+919876543210", sent.getDestinationAddress());
        assertTrue(SmsHelper.encryptText(sent.getText()).startsWith("Q3="));
        sent.getSentIntent().send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        // The reply carries today's date and two points, each with its own time, so the map should
        // show one marker per point.
        IncomingSmsTest.receiveSms(app, "+919876543210",
                "Q3:" + DateUtils.getTodayDate() + ",+1857784,+7392905,1015,+1857800,+7392910,1020,1020");
        settle();

        SupportMapFragment map = (SupportMapFragment) trace.getChildFragmentManager().findFragmentById(R.id.map_fragment_trace);
        assertEquals(2, map.getMap().getMarkers().size());
        // The first point's +1857784 is expected at latitude 18.57784.
        assertEquals(18.577840, map.getMap().getMarkers().get(0).getPosition().latitude, 1e-6);
    }
}
