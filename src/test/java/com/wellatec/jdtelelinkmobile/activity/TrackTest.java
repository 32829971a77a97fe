package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import app.alerts.store.TractorDao;
import app.alerts.store.UserStoreTest;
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

/** U8: the tractor's position, reported by SMS, is shown on the track map. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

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

    private void settle() {
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void reportedPositionIsMarkedOnTheMap() {
        MenuActivity menu = MenuTest.openMenu();
        IncomingSmsTest.receiveSms(app, "+919876543210", "B1:+18577844,+73929052," + DateUtils.getTodayDate() + ",101500");
        TrackActivity track = StartTest.open(TrackActivity.class, StartTest.click(menu, R.id.track_layout));
        settle();
        ((ListView) track.findViewById(R.id.mDrawerListViewTrackTractor)).performItemClick(null, 0, 0);
        settle();

        SupportMapFragment map = (SupportMapFragment) track.trackPagerAdapter.trackTab.getChildFragmentManager()
                .findFragmentById(R.id.map_fragment_track);
        Marker marker = map.getMap().getMarkers().get(0);
        assertEquals(18.577844, marker.getPosition().latitude, 1e-6);
        assertEquals(73.929052, marker.getPosition().longitude, 1e-6);
        assertTrue(marker.getTitle() != null);
    }
}
