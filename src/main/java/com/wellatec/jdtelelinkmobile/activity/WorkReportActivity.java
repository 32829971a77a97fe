/*
 * Shows one tractor's work-report records for one day in a list, with a side drawer for picking
 * the tractor and title-bar controls for changing the day. The selected machine, the current day
 * string and the data source are shared fields. Selecting a machine, changing the date or
 * receiving a local "work report added" broadcast all lead to getWorkReportDataAndShow, which runs
 * GetDataTask. GetDataTask queries WorkReportQuery in the background and then calls showWorkReport
 * on the main thread, which fills the list or shows a no-data message. At start-up the machine
 * comes from SettingsCache or from the stored global selection; otherwise the drawer is opened and
 * locked until the user picks one.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.alerts.store.TractorDao;
import app.client.alerts.store.WorkReportQuery;
import app.alerts.store.WorkReportStore;
import app.alert.model.DataRecord;
import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import com.wellatec.jdtelelinkmobile.activity.AlertActivity.MachineDrawerAdapter;
import app.session.SettingsCache;
import app.util2.AppUtils;
import app.util2.Constants.VehicleType;
import app.util2.DatePickerFragment;
import app.util2.DateUtils;
import app.util2.Logger;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellatec.jdtelelinkmobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WorkReportActivity extends AppCompatActivity {
    private static String TAG = WorkReportActivity.class.getSimpleName();
    /**
     * Day being viewed. setDateAndNavButtons parses it with the pattern ddMMyyyy, and it is
     * compared as a string against DateUtils.getTodayDate to detect today; null means not set yet.
     */
    private String mCurrentDate;
    private Context mContext;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayList<MachineInfo> mMachineList;
    /**
     * Machine whose reports are shown; set from SettingsCache, the stored global selection, or a
     * drawer tap, and read on the background thread by GetDataTask.
     */
    private MachineInfo mSelectedMachine;
    private RelativeLayout mRLMiddleTitleBar;
    private TextView mTvDateTitleBar;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawerLL;
    private ListView mDrawerListView;
    /**
     * Store queried by GetDataTask; it stays null until a machine path assigns WorkReportStore,
     * and a query made while it is null throws inside doInBackground, which catches it and ends
     * with the no-data message.
     */
    private WorkReportQuery mDataSource;
    /**
     * Result of the last query, written in doInBackground and read by showWorkReport; null leads
     * to the no-data message.
     */
    private ArrayList<DataRecord> mWorkReportMachineList;
    private TextView mTvHeader, mTvNoDataMsg;
    private ListView mListViewWorkReport;
    private Dialog mImagesInfoCustDialog;
    /**
     * mCurrentDate reformatted as dd-MM-yyyy, used in the title bar and in the no-data message; it
     * keeps its previous value if parsing fails.
     */
    private String mDateStr;

    /**
     * Date picker dialog callback
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            // The month is passed on just as the picker reports it, so getFormattedDate receives
            // it in the picker's own numbering.
            mCurrentDate = DateUtils.getFormattedDate(year, monthOfYear, dayOfMonth);
            setDateAndNavButtons();
            clearErrMessage();
            // The title is refreshed before the query so that mDateStr already holds the new day
            // when showWorkReport builds the no-data message.
            getWorkReportDataAndShow();
        }
    };

    /**
     * BroadcastReceiver to receive work-report added broadcast
     */
    public BroadcastReceiver mDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the work-report-added action triggers a reload; any other action is logged and
            // ignored.
            if ("jd.work_report_added_action".equalsIgnoreCase(intent.getAction())) {
                Logger.logInfoWithFile(TAG, "in onReceive() in BroadcastReceiver. intent: " + intent);
                // The broadcast carries no machine; the machine it concerns is read from
                // SettingsCache.pendingTractor.
                MachineInfo broadcastForMachine = SettingsCache.pendingTractor;
                Logger.logInfoWithFile(TAG, "in onReceive() in BroadcastReceiver. intent: " + intent);
                if (broadcastForMachine != null) {
                    // Reload only when the report belongs to the machine on screen, comparing with
                    // equals; reports for other machines are logged.
                    if (mSelectedMachine != null && mSelectedMachine.equals(broadcastForMachine)) {
                        getWorkReportDataAndShow();
                    } else {
                        Logger.logInfo(TAG, "in onReceive() in BroadcastReceiver." +
                                "alert received for diff machine:" + broadcastForMachine.getMachineName());
                    }
                } else {
                    Logger.logInfo(TAG, "in onReceive() in BroadcastReceiver. broadcastForMachine null");
                }
            } else {
                Logger.logWarning(TAG, "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_report_layout);
        mContext = WorkReportActivity.this;
        initUi();
        // The machine list must be loaded before setDateAndNavButtons, initializeDrawer and
        // checkShowDrawer, because the drawer adapter and the lookup by stored id both use
        // mMachineList.
        TractorDao dao = TractorDao.getInstance(mContext);
        mMachineList = dao.getAllTractors();
        setDateAndNavButtons();
        initializeDrawer();
        // initUi must run before this, as checkShowDrawer uses the drawer layout and list views it
        // finds.
        checkShowDrawer();
        setTitle(getResources().getString(R.string.work_report_label));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_icon_info_work_report, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the info dialog here keeps its window from outliving the activity; any
        // failure is only printed.
        try {
            if (mImagesInfoCustDialog != null && mImagesInfoCustDialog.isShowing()) {
                mImagesInfoCustDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // The drawer toggle gets the first chance at every item; anything it does not consume
        // falls through to this switch.
        int id = item.getItemId();
        switch (id) {
            // The action_settings item opens the icon information dialog rather than a settings
            // screen.
            case R.id.action_settings:
                showRowImagesInfoDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering in onPause pairs with registering in onResume, so reloads from
            // broadcasts happen only while the activity is in the foreground.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDataChangeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registered with the local broadcast manager, so only broadcasts sent inside this app
            // through LocalBroadcastManager reach the receiver.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mDataChangeReceiver,
                    new IntentFilter("jd.work_report_added_action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the drawer; creates the MachineDrawerAdapter
     */
    public void initializeDrawer() {
        try {
            // Only a null list shows the no-machine message; an empty list still gets an adapter
            // and just shows an empty drawer.
            if (mMachineList == null) {
                Logger.logWarning(TAG, "both machine list null or empty. No machines to show in drawer");
                mTvNoDataMsg.setText(mContext.getString(R.string.no_machine_message));
                mTvNoDataMsg.setVisibility(View.VISIBLE);
            } else {
                // MachineDrawerAdapter is shared with AlertActivity; row positions match
                // mMachineList indexes, which DrawerItemClickListener relies on.
                MachineDrawerAdapter customDrawerAdapter = new MachineDrawerAdapter(mContext, mMachineList);
                mDrawerListView.setAdapter(customDrawerAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "in initializeDrawer in Exception" + e.getMessage());
        }
    }

    private void checkShowDrawer() {
        Logger.logInfoWithFile(TAG, "in checkShowDrawer");
        // A machine already held in SettingsCache wins over the stored global selection.
        if (SettingsCache.currentTractor != null) {
            mSelectedMachine = SettingsCache.currentTractor;
            // WorkReportStore is only assigned when the cached machine is a Machine instance;
            // otherwise mDataSource keeps its earlier value.
            if (mSelectedMachine instanceof Machine) {
                mDataSource = WorkReportStore.getInstance(mContext);
            }
            getWorkReportForMachineAndShow();
            persistSelectedMachine();
            enableActionBarIconForDrawerClose();
        } else {
            MachineInfo machineObj = null;
            // With no cached machine, the stored id and type are read back; a machine is looked up
            // only when the stored type is Tractor.
            int machineId = AppUtils.getGlobalSelectedMachineId(mContext);
            VehicleType type = AppUtils.getGlobalSelectedMachineType(mContext);
            if (type == VehicleType.Tractor) {
                machineObj = AppUtils.findMachineById(mMachineList, machineId);
                mDataSource = WorkReportStore.getInstance(mContext);
            }

            // No usable stored machine: the drawer is opened and locked open, so the user must
            // pick a machine before the screen can be used; the drawer click handler unlocks it.
            if (machineObj == null) {
                showDrawer();
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            } else {
                // The found machine is written back to SettingsCache so later screens and the
                // broadcast receiver comparison see the same selection.
                SettingsCache.currentTractor = machineObj;
                mSelectedMachine = machineObj;
                updateDrawerLayout();
                getWorkReportForMachineAndShow();
                persistSelectedMachine();
                enableActionBarIconForDrawerClose();
            }
        }
    }

    /**
     * Clears the no-data message
     */
    private void clearErrMessage() {
        Logger.logInfoWithFile(TAG, "in clearErrMessage");
        mTvNoDataMsg.setText("");
        // INVISIBLE rather than GONE keeps the message's space in the layout, so the list does not
        // shift when the message appears.
        mTvNoDataMsg.setVisibility(View.INVISIBLE);
    }

    /**
     * Enables the action bar home icon used to toggle the drawer
     */
    private void enableActionBarIconForDrawerClose() {
        Logger.logInfoWithFile(TAG, "in enableActionBarIconForDrawerClose");
        // getSupportActionBar may be null when the theme has no action bar, so the drawer icon is
        // only enabled when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            Logger.logInfoWithFile(TAG, "in enableActionBarIconForDrawerClose. getSupportActionBar() null");
        }
    }

    /**
     * Initializes the UI; created the drawer to display list of tractors
     */
    private void initUi() {
        try {
            mTvNoDataMsg = (TextView) findViewById(R.id.tv_work_no_data_msg);
            mTvDateTitleBar = (TextView) findViewById(R.id.mTVDateTitleBar);
            mListViewWorkReport = (ListView) findViewById(R.id.list_view_work_report);
            mDrawerListView = (ListView) findViewById(R.id.list_view_drawer_work_report);
            // Drawer taps select a machine through DrawerItemClickListener, which indexes
            // mMachineList by the row position.
            mDrawerListView.setOnItemClickListener(new DrawerItemClickListener());

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_parent_layout_work_report);
            mDrawerLL = (RelativeLayout) findViewById(R.id.drawer_ll_work_report);
            mTvHeader = (TextView) findViewById(R.id.tv_header_work_report);
            // The same string resource is used for both the open and close descriptions.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
                public void onDrawerOpened(View view) {
                    super.onDrawerOpened(view);
                    // Rebuilding the options menu on open and close lets the action bar items be
                    // prepared again for the drawer state.
                    invalidateOptionsMenu();
                }

                public void onDrawerClosed(View view) {
                    Logger.logInfoWithFile(TAG, "in onDrawerClosed(). mSelectedMachine: " + mSelectedMachine);
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu();
                }
            };

            // The toggle must be a drawer listener so that its icon follows the drawer as it opens
            // and closes.
            mDrawerLayout.addDrawerListener(mDrawerToggle);

            Button btnNavLeft = (Button) findViewById(R.id.mBtnNavLeftTitleBar);
            btnNavLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateLeft();
                }
            });

            Button btnNavRight = (Button) findViewById(R.id.mBtnNavRightTitleBar);
            btnNavRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateRight();
                }
            });

            mRLMiddleTitleBar = (RelativeLayout) findViewById(R.id.mRLMiddleTitleBarInner);
            // Tapping the middle of the title bar, where the date is shown, opens the date picker.
            bindDateClickListener();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "in Exception in initUi(): " + e.getMessage());
        }
    }

    /**
     * Click listener to open date picker dialog.
     */
    private void bindDateClickListener() {
        mRLMiddleTitleBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePickerDialog();
                return;
            }
        });
    }

    /**
     * Called on nav button right click
     */
    private void navigateRight() {
        Logger.logInfoWithFile(TAG, "in navigateRight");
        // Stepping forward from today wraps round to the day returned by getDate90DaysAgo, so the
        // right button cycles within the recent window instead of moving into the future.
        if (mCurrentDate.equalsIgnoreCase(DateUtils.getTodayDate())) {
            mCurrentDate = DateUtils.getDate90DaysAgo();
        } else {
            mCurrentDate = DateUtils.getNextDay(mCurrentDate);
        }
        clearErrMessage();
        setDateAndNavButtons();
        getWorkReportDataAndShow();
    }

    /**
     * Called on nav button left click
     */
    private void navigateLeft() {
        Logger.logInfoWithFile(TAG, "in navigateLeft");
        // Stepping back first moves one day; once the result counts as older than 91 days the view
        // wraps round to today, mirroring navigateRight.
        mCurrentDate = DateUtils.getPreviousDay(mCurrentDate);
        if (DateUtils.isOlderThan91Days(mCurrentDate)) {
            mCurrentDate = DateUtils.getTodayDate();
        }
        clearErrMessage();
        setDateAndNavButtons();
        getWorkReportDataAndShow();
    }

    /**
     * Persists the global selected machine in utils method
     */
    private void persistSelectedMachine() {
        try {
            // The usage entry key is country code followed by tele device number with no
            // separator, tagged "W"; a null selected machine throws NullPointerException, which is
            // caught and printed so callers continue.
            AppUtils.appendUsageString(mContext, mSelectedMachine.getCountryCode() + mSelectedMachine.getTeleDeviceNo(), "W");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current date in the title bar.
     */
    private void setDateAndNavButtons() {
        Logger.logInfoWithFile(TAG, "in setDateAndNavButtons");
        // A null date, as on the first call from onCreate, defaults to today.
        if (mCurrentDate == null) {
            mCurrentDate = DateUtils.getTodayDate();
        }
        try {
            // Reformats by parsing ddMMyyyy and printing dd-MM-yyyy, so a day stored as "07" +
            // "04" + year becomes "07-04-" + year; only the separators change.
            SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
            Date in = format.parse(mCurrentDate);
            Logger.logInfoWithFile(TAG, "in else in setDateAndNavButtons. in date: " + in);
            SimpleDateFormat out = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            mDateStr = out.format(in);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Logger.logInfoWithFile(TAG, "in else in setDateAndNavButtons. in mDateStr: " + mDateStr);
        // Today is shown with the localized today label instead of the formatted date; every other
        // day shows mDateStr.
        if (mCurrentDate.equalsIgnoreCase(DateUtils.getTodayDate())) {
            mTvDateTitleBar.setText(getResources().getString(R.string.today_label));
        } else {
            mTvDateTitleBar.setText(mDateStr);
        }
    }

    /**
     * Launch date picker dialog to get the user input to query the data.
     */
    private void showDatePickerDialog() {
        // The picker always opens on the device's current date, not on mCurrentDate;
        // Calendar.MONTH is zero-based, the same numbering DatePicker uses.
        DatePickerFragment datePicker = new DatePickerFragment();
        Calendar cal = Calendar.getInstance();
        Bundle unitInfo = new Bundle();
        unitInfo.putInt("year", cal.get(Calendar.YEAR));
        unitInfo.putInt("month", cal.get(Calendar.MONTH));
        unitInfo.putInt("day", cal.get(Calendar.DATE));
        datePicker.setArguments(unitInfo);
        // The chosen date comes back through dateSetListener, which sets mCurrentDate and reloads
        // the list.
        datePicker.setOnDateSetListener(dateSetListener);
        datePicker.show(getSupportFragmentManager(), "DatePicker");
    }

    /**
     * Opens the drawer
     */
    private void showDrawer() {
        Logger.logInfoWithFile(TAG, "in showDrawer");
        // Opens the drawer panel held in mDrawerLL, not the whole DrawerLayout.
        mDrawerLayout.openDrawer(mDrawerLL);
    }

    /**
     * Shows info custom dialog
     */
    private void showRowImagesInfoDialog() {
        try {
            Logger.logInfoWithFile(TAG, "in showRowImagesInfoCustDialog");
            // custom dialog
            mImagesInfoCustDialog = new Dialog(mContext);
            // The title feature must be removed before setContentView, or Android rejects the
            // request.
            mImagesInfoCustDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mImagesInfoCustDialog.setContentView(R.layout.custom_dialog_work_report_images_info);

            // if button is clicked, close the custom dialog
            mImagesInfoCustDialog.show();
            // The OK button is looked up inside the dialog's own content, after setContentView has
            // attached that layout.
            Button dialogButton = (Button) mImagesInfoCustDialog.findViewById(R.id.mBtnOk);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mImagesInfoCustDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the work report for the selected machine and the date and displays it,
     * shows the machine name in the header and closes the drawer
     */
    private void getWorkReportForMachineAndShow() {
        Logger.logInfoWithFile(TAG, "in getWorkReportForMachineAndShow");
        // The query is started before the header and drawer updates; its results arrive later on
        // the main thread through onPostExecute.
        getWorkReportDataAndShow();
        // Throws if mSelectedMachine is null, so callers must set a machine first; the drawer
        // click handler's catch block absorbs that case.
        mTvHeader.setText(mSelectedMachine.getMachineName());
        updateDrawerLayout();
    }

    /**
     * Calls in AsyncTask to retrieve work report for selected machine
     */
    private void getWorkReportDataAndShow() {
        Logger.logInfoWithFile(TAG, "in getWorkReportDataAndShow");
        // execute takes no arguments; the request type is passed through the constructor instead.
        new GetDataTask(RequestType.GET_WORK_REPORT_FOR_MACHINE).execute();
        // Clearing the adapter right after starting the task empties the list while the query
        // runs, since onPostExecute cannot run until this main-thread call returns.
        mListViewWorkReport.setAdapter(null);
    }

    /**
     * Closes the drawer
     */
    private void updateDrawerLayout() {
        // Closing only takes effect while the drawer is not locked open; the click handler unlocks
        // it afterwards.
        mDrawerLayout.closeDrawer(mDrawerLL);
    }

    // ====================================================================
    // Enums
    // ====================================================================
    public enum RequestType {
        /**
         * Single request kind; GetDataTask switches on it in each phase so more kinds could share
         * the task.
         */
        GET_WORK_REPORT_FOR_MACHINE;
    }

    // ==================================================================
    // Drawer Item click listener to display work report for machine
    // ==================================================================
    class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // update selected item and title, then close the drawer
                mDataSource = WorkReportStore.getInstance(mContext);
                mSelectedMachine = mMachineList.get(position);
                SettingsCache.currentTractor = mSelectedMachine;
                AppUtils.setGlobalSelectedMachineId(mContext, mSelectedMachine.getMachineId());
                AppUtils.setGlobalSelectedMachineType(mContext, VehicleType.Tractor);
                // A new machine always starts on today's date, whatever day was being viewed
                // before.
                mCurrentDate = DateUtils.getTodayDate();
                clearErrMessage();
                setDateAndNavButtons();
                getWorkReportForMachineAndShow();
                // Unlocking undoes the LOCK_MODE_LOCKED_OPEN set in checkShowDrawer when no
                // machine was known at start-up.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                persistSelectedMachine();
                enableActionBarIconForDrawerClose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ====================================================================
    // Inner class to Add records into custom adapter
    // ====================================================================
    class WorkReportAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<DataRecord> mWorkReports;

        /**
         * The list is kept by reference, so the adapter reflects whatever DataRecord list it was
         * given.
         */
        public WorkReportAdapter(Context mContext, ArrayList<DataRecord> workReports) {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mWorkReports = workReports;
        }

        @Override
        public int getCount() {
            // The list must not be null; showWorkReport only creates an adapter when it is not.
            return mWorkReports.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public DataRecord getItem(int position) {
            return mWorkReports.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and recycled; the ViewHolder stored as the view's tag saves
            // the findViewById lookups on reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.work_report_row_tractor, parent, false);
                // Holds the TextView that will add each subject to
                TextView mTvEngStatus = (TextView) convertView.findViewById(R.id.tv_eng_status);
                TextView mTvHMValue = (TextView) convertView.findViewById(R.id.tv_h_m_value);
                TextView mTvFuelLevel = (TextView) convertView.findViewById(R.id.tv_fuel_level);
                // Holds the ImageView that will add each image to
                ImageView imgViewEngStatus = (ImageView) convertView.findViewById(R.id.iv_eng_status);
                ImageView imgViewHMValue = (ImageView) convertView.findViewById(R.id.iv_h_m_value);
                ImageView imgViewFuelStatus = (ImageView) convertView.findViewById(R.id.iv_fuel_level);
                // ViewHolder pattern as shown in android documentation for
                // performance improvement
                ViewHolder viewHolder = new ViewHolder(imgViewEngStatus, mTvEngStatus,
                        imgViewHMValue, mTvHMValue, imgViewFuelStatus, mTvFuelLevel);
                convertView.setTag(viewHolder);
            }
            // Holds the ViewHolder that will add each subject and image to as
            // holder
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Gets the work report record for this row
            DataRecord row = mWorkReports.get(position);
            // add the label and subject to the row
            holder.engStatusText.setText(DateUtils.formatTime12Hour(row.getTime()).replace(" ", "\n"));
            // Text is set when non-empty and cleared otherwise, so a recycled row does not keep
            // the text from the earlier record it showed.
            if (!TextUtils.isEmpty(row.getHourMeterValue())) {
                holder.hourMeterText.setText(row.getHourMeterValue()+"\n Hr");
            } else {
                holder.hourMeterText.setText("");
            }
            if (!TextUtils.isEmpty(row.getFuelLevel())) {
                holder.fuelText.setText(row.getFuelLevel()+ "\n%");
            } else {
                holder.fuelText.setText("");
            }
            // Engine status 0 turns all three icons red; any other value, including negatives,
            // turns them green, so every row sets every icon and recycled rows never keep old
            // images.
            if(row.getEngineStatus() == 0){
                holder.engStatusIcon.setImageResource(R.drawable.job_timer_red);
                holder.hourMeterIcon.setImageResource(R.drawable.hour_meter_red);
                holder.fuelIcon.setImageResource(R.drawable.fuel_level_red);
            } else {
                holder.engStatusIcon.setImageResource(R.drawable.job_timer_green);
                holder.hourMeterIcon.setImageResource(R.drawable.hour_meter_green);
                holder.fuelIcon.setImageResource(R.drawable.fuel_level_green);
            }
            return convertView;
        }

        class ViewHolder {
            // Engine status
            private final TextView engStatusText;
            private final ImageView engStatusIcon;

            // Hour Meter status
            private final TextView hourMeterText;
            private final ImageView hourMeterIcon;

            // Fuel level status
            private final TextView fuelText;
            private final ImageView fuelIcon;

            /**
             * Arguments go in order engine icon, engine text, hour-meter icon, hour-meter text,
             * fuel icon, fuel text, matching the call in getView.
             */
            public ViewHolder(ImageView engImgView, TextView alertLevel,
                              ImageView smsImgView, TextView subscribeSms,
                              ImageView emailImgView, TextView subscribeEmail) {
                this.engStatusIcon = engImgView;
                this.engStatusText = alertLevel;
                this.hourMeterIcon = smsImgView;
                this.hourMeterText = subscribeSms;
                this.fuelIcon = emailImgView;
                this.fuelText = subscribeEmail;
            }
        }// ViewHolder
    }

    private void showWorkReport() {
        Logger.logInfoWithFile(TAG, "in showWorkReport");
        // A null result, from a failed query, a missing machine or date, or a store returning
        // null, shows the no-data message with the formatted day; a non-null empty list shows an
        // empty list instead.
        if (mWorkReportMachineList != null) {
            WorkReportAdapter adapter = new WorkReportAdapter(mContext, mWorkReportMachineList);
            mListViewWorkReport.setAdapter(adapter);
        } else {
            Logger.logInfoWithFile(TAG, "in showWorkReport mListViewWorkReport null");
            // mDateStr comes from the last setDateAndNavButtons call, so the message names the day
            // in dd-MM-yyyy form.
            mTvNoDataMsg.setText(mContext.getResources().getString(R.string.no_data_found_message) + " " + mDateStr);
            mTvNoDataMsg.setVisibility(View.VISIBLE);
        }
    }


    // ===========================================================
    // AsyncGetData Class
    // ===========================================================
    private class GetDataTask extends AsyncTask<RequestType, Void, Object> {
        /**
         * Fixed at construction; doInBackground ignores its varargs and switches on this field.
         */
        private RequestType request;

        // Constructor
        private GetDataTask(RequestType request) {
            this.request = request;
        }

        /**
         * Runs on a worker thread, reading mSelectedMachine, mCurrentDate and mDataSource as they
         * are when it runs.
         */
        protected Object doInBackground(RequestType... params) {
            Object rerutnObj = null;
            Logger.logInfoWithFile(TAG, "in doInBackground in AsyncGetData");
            try {
                switch (this.request) {
                    case GET_WORK_REPORT_FOR_MACHINE:
                        Logger.logInfoWithFile(TAG, "in doInBackground for GET_WORK_REPORT_FOR_MACHINE");
                        if (mSelectedMachine != null && mCurrentDate != null) {
                            // The result is stored in the shared field as well as returned, and
                            // showWorkReport reads the field rather than the result argument.
                            mWorkReportMachineList = mDataSource.getWorkReports(mSelectedMachine, mCurrentDate);
                            Logger.logInfoWithFile(TAG, "in doInBackground for GET_WORK_REPORT_FOR_MACHINE. mWorkReportMachineList: " + mWorkReportMachineList);
                            rerutnObj = mWorkReportMachineList;
                        } else {
                            Logger.logError(TAG, "in doInBackground. mSelectedMachine or mCurrentDate is null");
                        }
                        break;
                    default:
                        Logger.logWarning(TAG, "Something wrong in switch");
                        break;
                }
                Logger.logInfoWithFile(TAG, "in doInBack in AsyncGetData");
            } catch (Exception e) {
                // Any exception, such as a null mDataSource, is caught here so the task still
                // finishes and returns null.
                Logger.logInfoWithFile(TAG, "in Exception in AsyncGetData");
                e.printStackTrace();
            }
            return rerutnObj;
        }

        /**
         * Nothing is prepared before a work-report query; the empty case is only a placeholder for
         * the request type.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            switch (this.request) {
                case GET_WORK_REPORT_FOR_MACHINE:
                    break;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            switch (this.request) {
                case GET_WORK_REPORT_FOR_MACHINE:
                    Logger.logInfoWithFile(TAG, "in doInBackground for GET_WORK_REPORT_FOR_MACHINE");
                    // Runs on the main thread, so the list and message views may be updated here.
                    showWorkReport();
                    break;
                default:
                    Logger.logWarning(TAG, "Something wrong in switch");
                    break;
            }
        }
    }
}
