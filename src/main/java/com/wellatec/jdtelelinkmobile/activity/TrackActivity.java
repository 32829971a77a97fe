/*
 * Drives a tracking screen that pairs a side drawer listing the fleet's tractors with two pager
 * tabs, one for track and one for trace. onCreate loads the tractors from TractorDao into the
 * drawer and then decides whether a machine is already chosen. A machine can already be chosen
 * through SettingsCache.currentTractor or through the selected id and type stored via AppUtils. If
 * none is found, the drawer is opened and locked. A drawer tap or the fleet button then pushes
 * either one machine or the whole fleet into both tab fragments exposed by trackPagerAdapter. The
 * same id, type and cache are also written back so a later visit starts with that machine chosen.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import com.wellatec.jdtelelinkmobile.activity.AlertActivity.MachineDrawerAdapter;
import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.session.SettingsCache;
import app.alerts.store.EngineUtiReportStore;
import app.alerts.store.TractorDao;
import app.alerts.store.TractorLocationDao;
import app.alerts.store.TractorQuery;
import app.ui.tabs.TrackingPagerAdapter;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.Logger;

import com.wellatec.jdtelelinkmobile.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class TrackActivity extends AppCompatActivity  {
    public static final String TAG = TrackActivity.class.getSimpleName();

    /**
     * Set to the activity itself in initViews, and used for every string, DAO and AppUtils call
     * that takes a Context.
     */
    public Context context;
    public RelativeLayout drawerContent;
    public DrawerLayout drawerLayout;
    public ListView drawerListView;
    /**
     * Source list for the drawer adapter, so a drawer item's position is also its index into this
     * list. Stays null when the DAO returns null.
     */
    public ArrayList<MachineInfo> tractors;
    public MachineInfo selectedMachine;
    public TractorQuery tractorDatabase;
    public EngineUtiReportStore profileSettings;
    public ViewPager viewPager;
    public TrackingPagerAdapter trackPagerAdapter;
    public ActionBarDrawerToggle drawerToggle;

    public static String getTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle saved) {

        super.onCreate(saved);

        // The steps run in this order because each one uses what the one before it set.
        // `initViews` sets `context` and the drawer views, `loadFleetData` needs both, and
        // `initActionBarDrawer` needs `drawerLayout`. Any exception ends the sequence early,
        // which leaves later fields such as `drawerToggle` or `trackPagerAdapter` null.
        try {
            setContentView(R.layout.track_activity_layout);

            initViews();

            loadFleetData();

            initToolbar();

            createTabs();

            initActionBarDrawer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            // If onCreate failed before initActionBarDrawer, drawerToggle is null, and the catch
            // absorbs the resulting exception.
            drawerToggle.syncState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes home-button clicks to open or close the drawer, and only items it
        // does not handle reach the default menu handling.
        return drawerToggle.onOptionsItemSelected(item) ||
                super.onOptionsItemSelected(item);

    }

    /**
     * called in onCreate to initialize all the ui elements
     */
    public final void initViews() {
        // Must be set first, because setTitle below and every later step in onCreate read context.
        context = TrackActivity.this;

        drawerLayout = findViewById(R.id.drawer_parent_layout_track);
        drawerContent = findViewById(R.id.drawer_rl_track);
        drawerListView = findViewById(R.id.mDrawerListViewTrackTractor);
        drawerListView
                .setOnItemClickListener(new TrackActivity.DrawerItemClickListener());

        setTitle(context.getString(R.string.track_label));
        Button fleet = findViewById(R.id.mBtnFleetTractor);
        fleet.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        fleetSelectedTractor();
                    }
                }
        );
    }

    /**
     * called when fleet option is selected in the left Drawer
     */
    public final void fleetSelectedTractor() {
        try {
            Logger.logInfo(TAG, "in fleetSelectedTractor");

            hideDrawer();
            // Lifts the open lock that checkShowDrawer applies when no machine was found.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            TractorDao.getInstance(context);
            TractorLocationDao.getInstance(context);

            // Both tabs are switched into fleet mode before their lists are filled, and the drawer
            // handler switches them back by setting these flags to false.
            trackPagerAdapter.trackTab.FLEET_SELECTED = true;
            trackPagerAdapter.traceTab.fleetSelected = true;

            // Each tab gets a new list holding the same tractor objects, so clearing or changing a
            // tab's list leaves the activity's tractors untouched. If tractors is null, addAll
            // throws and the catch only logs the message.
            trackPagerAdapter.trackTab.machineList = new ArrayList<>();
            trackPagerAdapter.trackTab.machineList.clear();
            trackPagerAdapter.trackTab.machineList.addAll(tractors);

            trackPagerAdapter.traceTab.fleetMachines = new ArrayList<>();
            trackPagerAdapter.traceTab.fleetMachines.clear();
            trackPagerAdapter.traceTab.fleetMachines.addAll(tractors);

            // Old state is reset on both tabs before the fleet handlers run against the newly
            // filled lists.
            trackPagerAdapter.trackTab.resetView();
            trackPagerAdapter.traceTab.clearOldDataTrace();

            if (trackPagerAdapter.trackTab.machineList != null) {
                trackPagerAdapter.trackTab.fleetSelected();
            }

            if (trackPagerAdapter.traceTab.fleetMachines != null) {
                trackPagerAdapter.traceTab.fleetSelectedTraceTractor();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(TAG, "in fleetSelectedMachine. Exception: " + e.getMessage());
        }
    }

    /**
     * Code to load the fleet list for side drawer
     */
    public final void loadFleetData() {
        // A null result skips both the adapter and the drawer check, leaving the drawer with no
        // adapter and in whatever state the layout gives it.
        tractors = TractorDao.getInstance(context).getAllTractors();

        if (tractors == null) {
            Logger.logWarning(TAG, "database is empty");

        } else {

            initDrawerAdapter();

            // This runs before initToolbar, so the action bar can still be null here, and
            // enableActionBarIconForDrawerClose then only logs an error. initToolbar calls it
            // again once the toolbar is installed.
            checkShowDrawer();
        }
    }

    /**
     * Method used to check if the already selected machine is to be programmatically selected or not
     */
    public final void checkShowDrawer() {
        Logger.logInfo(TAG, "in checkShowDrawer");

        //if we have already selected some machine from search then that should be used
        if (SettingsCache.currentTractor != null) {
            selectedMachine = SettingsCache.currentTractor;

            if (selectedMachine instanceof Machine) {
                TractorDao.getInstance(context);
                TractorLocationDao.getInstance(context);
            }

            hideDrawer();
            enableActionBarIconForDrawerClose();
        } else {
            Logger.logInfo(TAG, "in checkShowDrawer. in first else");
            // Second case: the id and type persisted by the drawer click handler are read back.
            int selectedItemId = AppUtils.getGlobalSelectedMachineId(context);

            Constants.VehicleType machineType = AppUtils.getGlobalSelectedMachineType(context);
            MachineInfo foundMachine = null;

            // Only the Tractor type searches the fleet, so any other stored type leaves
            // foundMachine null and forces the drawer open. For example, a stored id of 42 with
            // type Tractor selects the tractor that findMachineById returns for 42, while the same
            // id with another type opens the drawer.
            if (machineType == Constants.VehicleType.Tractor) {

                foundMachine = AppUtils.findMachineById(tractors, selectedItemId);
                TractorDao.getInstance(context);
                TractorLocationDao.getInstance(context);
            }

            if (foundMachine == null) {
                Logger.logInfo(TAG, "in checkShowDrawer. in inner if");
                showDrawer();
                // Locking it open keeps the user on the drawer until a machine or the fleet is
                // picked, and both of those handlers unlock it.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            } else {
                Logger.logInfo(TAG, "in checkShowDrawer. in inner else");
                selectedMachine = foundMachine;
                // Caching the match means a later checkShowDrawer call takes the first branch
                // directly.
                SettingsCache.currentTractor = foundMachine;
                hideDrawer();
                enableActionBarIconForDrawerClose();

            }
        }
    }

    /**
     * Method used to hide the tracktor fleet drawer
     */
    public final void hideDrawer() {
        Logger.logInfo(TAG, "in hideDrawer");
        drawerLayout
                .closeDrawer(drawerContent);
    }

    /**
     * Provides in-line initialization of an action bar
     */
    public final void initToolbar() {
        Logger.logInfo(TAG, "in inItToolBar");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        enableActionBarIconForDrawerClose();
    }

    public final void enableActionBarIconForDrawerClose() {
        Logger.logInfo(TAG, "in enableActionBarIconForDrawerClose");
        try {
            // Guarded because setSupportActionBar has not run yet when this is reached through
            // loadFleetData.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                getSupportActionBar().setHomeButtonEnabled(true);
            } else {
                Logger.logError(TAG, "in enableActionBarIconForDrawerClose. getSupportActionBar is null");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public final void initActionBarDrawer() {
        Logger.logInfo(TAG, "in initActionBarDrawer()");

        // Both the open and close accessibility descriptions use the app name string.
        drawerToggle = new ActionBarDrawerToggle(
                this,            /* host Activity */
                drawerLayout,    /* DrawerLayout object */
                R.string.app_name,  /* "open drawer" description */
                R.string.app_name  /* "close drawer" description */
        ) {
            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View view /* Drawer View */) {
                Logger.logInfo(getTag(), "in onDrawerOpened(). mSelectedMachine: " + selectedMachine);

                super.onDrawerOpened(view);
                // Rebuilds the options menu each time the drawer settles open or closed.
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View drawerView) {
                Logger.logInfo(getTag(), "in onDrawerClosed(). mSelectedMachine: " + selectedMachine);

                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };

        // Registering the toggle lets it follow drawer slides and swap the home icon.
        // onPostCreate's syncState then aligns the icon with the drawer's starting state.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Method used to initialize drawer layout for tracktor fleet
     */
    public final void initDrawerAdapter() {
        Logger.logInfo(TAG, "in initializeDrawerAdapterTractor");

        // Returning early leaves the list with no adapter, so the drawer shows no items.
        if (tractors == null || context == null) {
            return;
        }
        try {

            // The adapter is built over the same tractors list that the click handler indexes,
            // which keeps list positions and machines aligned.
            MachineDrawerAdapter drawerAdapter = new MachineDrawerAdapter(context, tractors);

            drawerListView.setAdapter(drawerAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method used to show tracktor fleet drawer
     */
    public final void showDrawer() {
        Logger.logInfo(TAG, "in showDrawer");
        drawerLayout
                .openDrawer(drawerContent);
    }

    /**
     * Method used to initialize the list used for tabs and add them to view
     */
    public final void createTabs() {
        Logger.logInfo(TAG, "in createTabs");
        try {
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout_track);

            // The tabs are added in the order track then trace, giving positions 0 and 1, and a
            // tab count of 2 is passed to TrackingPagerAdapter below.
            TabLayout.Tab trackingTab = tabLayout.newTab();
            trackingTab.setText(context.getString(R.string.track_label));
            tabLayout.addTab(trackingTab);

            TabLayout.Tab tracesTab = tabLayout.newTab();
            tracesTab.setText(context.getString(R.string.trace_label));
            tabLayout.addTab(tracesTab);

            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            trackPagerAdapter = new TrackingPagerAdapter
                    (getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager = (ViewPager) findViewById(R.id.view_pager_track);
            viewPager.setAdapter(trackPagerAdapter);

            // This listener and the tab listener below keep the tabs and pager in step both ways:
            // swiping moves the selected tab, and tapping a tab moves the pager.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab g) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab g) {

                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method class used to set click listener to the list items in the drawer and provides behavior necessary to changing views
     */
    public class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        /**
         * Handles a single-machine choice: it leaves fleet mode, hands the chosen tractor to both
         * tabs and persists the choice.
         */
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            try {
                hideDrawer();


                trackPagerAdapter.trackTab.FLEET_SELECTED = false;
                trackPagerAdapter.traceTab.fleetSelected = false;

                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                // The position indexes tractors directly, which relies on the adapter having been
                // built over this same list.
                selectedMachine = tractors
                        .get(position);

                // Caching the machine here makes the first branch of checkShowDrawer pick it on
                // the next check.
                SettingsCache.currentTractor = selectedMachine;

                tractorDatabase = TractorDao.getInstance(context);
                profileSettings = TractorLocationDao.getInstance(context);

                if (trackPagerAdapter != null) {
                    if (trackPagerAdapter.trackTab != null) {

                        // Unlike the fleet path, both tabs receive the activity's own tractors
                        // list rather than a copy. Each tab's selection handler runs only after
                        // its machine, list and DAOs are assigned.
                        trackPagerAdapter.trackTab.selectedMachine = selectedMachine;

                        trackPagerAdapter.trackTab.machineList = tractors;
                        trackPagerAdapter.trackTab.locationDbList = TractorDao.getInstance(context);
                        trackPagerAdapter.trackTab.tractorLocDal = TractorLocationDao.getInstance(context);
                        trackPagerAdapter.trackTab.machineSelectedFromDrawer();
                    }

                    if (trackPagerAdapter.traceTab != null) {
                        trackPagerAdapter.traceTab.selectedMachine = selectedMachine;
                        trackPagerAdapter.traceTab.fleetMachines = tractors;
                        trackPagerAdapter.traceTab.tractorLocDao = TractorDao.getInstance(context);
                        trackPagerAdapter.traceTab.locationStore = TractorLocationDao.getInstance(context);
                        trackPagerAdapter.traceTab.machineSelectedFromDrawerTrace();
                    }
                } else {
                    Logger.logInfo(getTag(), "in DrawerItemClickListener. mTrackFragmentPagerAdapter null");
                }


                // Persisting the id and the Tractor type lets the second branch of checkShowDrawer
                // find this machine again when SettingsCache holds nothing.
                AppUtils.setGlobalSelectedMachineId(context,
                        selectedMachine.getMachineId());
                AppUtils.setGlobalSelectedMachineType(context, Constants.VehicleType.Tractor);

                enableActionBarIconForDrawerClose();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
