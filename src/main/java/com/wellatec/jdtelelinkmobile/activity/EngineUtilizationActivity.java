/*
 * Shows engine utilization reports for one tractor in two tabs, daily and cumulative, with a side
 * drawer listing every tractor from TractorDao. onCreate wires up the views and DAOs, loads the
 * tractors and picks a starting tractor, then builds the toolbar, the tabs and the drawer toggle,
 * in that order. Picking a drawer entry stores the tractor in SettingsCache and as the global
 * selection through AppUtils, then hands the report DAO and the tractor to each tab fragment and
 * reloads it. While the screen is resumed, a local broadcast receiver reloads both tabs whenever a
 * new report is announced.
 */
package com.wellatec.jdtelelinkmobile.activity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.wellatec.jdtelelinkmobile.activity.AlertActivity.MachineDrawerAdapter;
import app.alert.model.MachineInfo;
import app.alerts.store.EngineUtiReportDao;
import app.alerts.store.TractorDao;
import app.session.SettingsCache;
import app.ui.tabs.ReportPagerAdapter;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.Logger;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import com.wellatec.jdtelelinkmobile.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class EngineUtilizationActivity extends AppCompatActivity {

    /**
     * Set to this activity in initViews and null until then, so every helper that uses it must run
     * after initViews; initDrawerAdapter checks for that null.
     */
    private Context context;
    private RelativeLayout drawerContainer;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    private EngineUtiReportDao database;
    private String tag = EngineUtilizationActivity.class.getSimpleName();
    /**
     * Filled by loadTractors. Drawer row positions are used as direct indexes into this list, so
     * the drawer adapter must be built from this same list in the same order.
     */
    private ArrayList<MachineInfo> tractorList;
    /**
     * The tractor whose reports the tabs show. It matches SettingsCache.currentTractor after a
     * drawer pick or after checkShowDrawer finds a tractor.
     */
    private MachineInfo selectedTractor;
    /**
     * Created in initTabs, which runs after loadTractors, so it is still null when checkShowDrawer
     * first runs. Its dailyTab and cumulativeTab may also be null, so the listener and the
     * receiver check each one before using it.
     */
    ReportPagerAdapter pagerAdapter;
    ViewPager viewPager;
    TractorDao tractorRepository;
    /**
     * Handles a tap on a drawer row. The row position indexes tractorList, so a tap only works
     * correctly while the adapter shows that list unchanged.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {
                // Unlocks the drawer first, because checkShowDrawer may have locked it open when
                // no saved tractor was found; while it stays locked open, the close call on the
                // next line has no effect.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerLayout.closeDrawer(drawerContainer);
                selectedTractor = tractorList.get(position);
                // The pick is stored in the session cache and also, through AppUtils, as the
                // global id and type. A later checkShowDrawer can then find it, because the type
                // is recorded as Tractor and the type check there passes.
                SettingsCache.currentTractor = selectedTractor;
                AppUtils.setGlobalSelectedMachineId(context, selectedTractor.getMachineId());
                AppUtils.setGlobalSelectedMachineType(context, Constants.VehicleType.Tractor);
                enableActionBarIconForDrawerClose();
                if (pagerAdapter != null) {

                    // The DAO and the machine are set on the fragment before the refresh call, so
                    // the refresh uses the newly picked tractor; after that, the header shows the
                    // machine name and the update button becomes visible.
                    if (pagerAdapter.dailyTab != null) {
                        pagerAdapter.dailyTab.dataStore = database;
                        pagerAdapter.dailyTab.selectedMachine = selectedTractor;
                        pagerAdapter.dailyTab.refreshDailyReport();
                        pagerAdapter.dailyTab.headerText.setText(selectedTractor.getMachineName());
                        pagerAdapter.dailyTab.updateButton.setVisibility(View.VISIBLE);
                    } else {
                        Logger.logWarning(tag, "in else in DrawerItemClickListener. sEUFragmentPagerAdapter.dailyTab null");
                    }

                    // Same order for the cumulative tab: set its DAO and machine, reload, then
                    // update the header and show its update button.
                    if (pagerAdapter.cumulativeTab != null) {
                        pagerAdapter.cumulativeTab.mDatabaseHelperCumu = database;
                        pagerAdapter.cumulativeTab.mSelectedMachine = selectedTractor;
                        pagerAdapter.cumulativeTab.loadEngineUReport();
                        pagerAdapter.cumulativeTab.tvHeaderEUCumu.setText(selectedTractor.getMachineName());
                        pagerAdapter.cumulativeTab.btnUpdate.setVisibility(View.VISIBLE);
                    } else {
                        Logger.logWarning(tag, "in else in DrawerItemClickListener. sEUFragmentPagerAdapter.cumulativeTab null");
                    }
                } else {
                    Logger.logWarning(tag, "in else in DrawerItemClickListener. sEUFragmentPagerAdapter null");
                }


            } catch (Exception e) {
                // Any failure, such as an out-of-range position or a null header view, is only
                // printed. By then the drawer has already closed and the selection has already
                // been stored.
                e.printStackTrace();
            }
        }
    }

    /** When a new engine utilization report is added, reload the daily and cumulative tabs.
     */
    BroadcastReceiver engineUtiReportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The action is checked again even though the filter registered in onResume
                // already limits delivery to this action. Any other action is only logged.
                if ("jd.engine_uti_report_added_action".equalsIgnoreCase(intent.getAction())) {
                    Logger.logInfo(tag, " in onReceive() in mEngUtiReportAddReceiver. intent: " + intent);
                    // update using existing report now
                    if (pagerAdapter != null) {
                        if (pagerAdapter.dailyTab != null) {
                            pagerAdapter.dailyTab.refreshDailyReport();
                        } else {
                            Logger.logWarning(tag, "in else in onReceive. sEUFragmentPagerAdapter.dailyTab null");
                        }
                        if (pagerAdapter.cumulativeTab != null) {
                            pagerAdapter.cumulativeTab.loadEngineUReport();
                        } else {
                            Logger.logWarning(tag, "in else in onReceive. sEUFragmentPagerAdapter.cumulativeTab null");
                        }
                    } else {
                        Logger.logWarning(tag, "in else in onReceive. sEUFragmentPagerAdapter null");
                    }
                } else {
                    Logger.logWarning(tag, " in onReceive in mEngUtiReportAddReceiver. intent action:" + intent.getAction());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Picks the starting tractor. A tractor in the session cache wins; otherwise the stored global
     * id is looked up in tractorList, but only when the stored type is Tractor. Example: stored
     * type Tractor and id 7, with tractor 7 in the list, selects it and opens the drawer. Any
     * other stored type, or a null lookup result, selects nothing and locks the drawer open so
     * that the user must choose a tractor. This needs the drawer views and tractorList to be set
     * first.
     */
    public void checkShowDrawer() {

        Logger.logInfo(tag, "in checkShowDrawer");
        if (SettingsCache.currentTractor != null) {
            Logger.logInfo(tag, "in checkShowDrawer. in first if");
            selectedTractor = SettingsCache.currentTractor;
            enableActionBarIconForDrawerClose();
        } else {
            Logger.logInfo(tag, "in checkShowDrawer. in first else");

            // no tractor is selected yet, see if we can use the one in the global store
            int machineId = AppUtils.getGlobalSelectedMachineId(context);
            Constants.VehicleType machineType = AppUtils.getGlobalSelectedMachineType(context);
            MachineInfo machine = null;

            if (machineType == Constants.VehicleType.Tractor)
                machine = AppUtils.findMachineById(tractorList, machineId);
            if (machine == null) {
                Logger.logInfo(tag, "in checkShowDrawer. in inner if");
                closeDrawer();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            } else {
                Logger.logInfo(tag, "in checkShowDrawer. in inner else");
                SettingsCache.currentTractor = machine;
                selectedTractor = machine;
                openDrawer();
                enableActionBarIconForDrawerClose();
            }
        }
    }

    /**
     * Builds two tabs, daily then cumulative, so tab positions 0 and 1 match the pager pages.
     */
    private void initTabs() {
        try {
            // setting up the tabs.
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout_eu);
            TabLayout.Tab tab_one = tabLayout.newTab();
            tab_one.setText(context.getString(R.string.daily_label));
            tabLayout.addTab(tab_one);
            TabLayout.Tab tab_two = tabLayout.newTab();
            tab_two.setText(context.getString(R.string.cumulative_label));
            tabLayout.addTab(tab_two);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // The pager adapter is given the tab count, which is 2 here, so adding a tab above
            // changes the number of pages.
            pagerAdapter = new ReportPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager = (ViewPager) findViewById(R.id.view_pager_eu);
            viewPager.setAdapter(pagerAdapter);
            // These two listeners keep the tab strip and the pager in step in both directions:
            // swiping moves the tab indicator, and tapping a tab moves the pager.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }


                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the home button that the drawer toggle uses as its drawer icon. Calls made before
     * initToolbar installs the toolbar may find no action bar; in that case they only log it.
     */
    private void enableActionBarIconForDrawerClose() {
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                Logger.logInfo(tag, "in enableActionBarIconForDrawerClose. getSupportActionBar() is not null");
            } else {
                Logger.logError(tag, "in enableActionBarIconForDrawerClose. getSupportActionBar() is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs tractorRepository from initViews. If the DAO returns null, both the drawer adapter and
     * checkShowDrawer are skipped, leaving selectedTractor unset.
     */
    private void loadTractors() {
        tractorList = tractorRepository.getAllTractors();
        if (tractorList == null) {
            Logger.logWarning(tag, "database is empty");
        } else {
            if (tractorList != null) {
                initDrawerAdapter();
            } else {
                Logger.logWarning(tag, "in onCreate. mTractorList null");
            }
            checkShowDrawer();
        }
    }

    private void openDrawer() {
        drawerLayout.openDrawer(drawerContainer);
    }

    private void initToolbar() {
        Logger.logInfo(tag, "in inItToolBar");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableActionBarIconForDrawerClose();
    }

    /**
     * The toggle ties the home button to the drawer. Both callbacks invalidate the options menu so
     * that it is rebuilt for the new drawer state. The same string resource is passed as both the
     * open and the close description.
     */
    private void initActionBarDrawer() {
        Logger.logInfo(tag, "in initActionBarDrawer");
        // drawer stuff
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.app_name,
                R.string.app_name) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                Logger.logInfo(tag, "in onDrawerClosed(). mSelectedMachine: " + selectedTractor);
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }

        };
        // Without this listener, the toggle icon would not follow the drawer as it opens and
        // closes.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Must run first in onCreate: it sets context, both DAOs and the drawer views that
     * loadTractors and checkShowDrawer rely on.
     */
    private void initViews() {
        this.context = this;
        this.setTitle(getResources().getString(R.string.engine_utilization));
        this.database = EngineUtiReportDao.getInstance(this.context);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_parent_layout_engin_uti);
        drawerList = (ListView) findViewById(R.id.mDrawerListViewEngineUtiTractor);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        drawerContainer = (RelativeLayout)findViewById(R.id.drawer_ll_engin_uti);
        this.tractorRepository = TractorDao.getInstance(this.context);

    }

    /**
     * Rebuilds the drawer adapter from the current tractorList. onRestart also calls it; that call
     * shows the same list again without reloading it from the DAO.
     */
    private void initDrawerAdapter() {

        Logger.logInfo(tag, "in initializeDrawerAdapterTractor()");
        if ((tractorList != null) && (context != null)) {
            try {
                // add list of Tractor to drawer
                MachineDrawerAdapter adapter = new MachineDrawerAdapter(context, tractorList);
                drawerList.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void closeDrawer() {
        drawerLayout.closeDrawer(drawerContainer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engine_utilization_layout);
        // The order matters: views and DAOs first, then the tractors and the selection, then the
        // toolbar, then the tabs, then the toggle that onPostCreate syncs.
        this.initViews();
        loadTractors();
        initToolbar();
        initTabs();
        initActionBarDrawer();

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        initDrawerAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so reports that arrive while the screen
        // is hidden do not reload the tabs, and resuming does not reload them either.
        try {
            // register broadcast receiver to update the report when a new report comes
            LocalBroadcastManager.getInstance(context).registerReceiver(engineUtiReportReceiver, new IntentFilter("jd.engine_uti_report_added_action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume; a failure to unregister is only printed.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(engineUtiReportReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }






}
