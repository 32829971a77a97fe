/*
 * Shows a pie chart of cumulative engine utilisation for the selected machine on one chosen day,
 * read from a local report store, and can ask the machine for fresh data by SMS. The arrow
 * buttons, the date picker and the SMS paths all end in loadEngineUReport, which either draws the
 * chart through showChart or shows a no-data message. An update sends a checksummed query with
 * sent and delivered PendingIntents. A successful send starts a two-minute countdown that polls a
 * shared SettingsCache flag, and a local broadcast of a newly added report reloads the chart at
 * once. The three receivers are registered in onResume and removed in onPause, so only a resumed
 * fragment reacts to them.
 */
package activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.session.SettingsCache;
import app.alerts.store.EngineUtiReportDao;
import app.alerts.store.MachineRecordStore;
import app.alert.model.AlertSource;
import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.sms2.SmsHelper;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DatePickerFragment;
import app.util2.DateUtils;
import app.util2.Logger;

import com.wellatec.jdtelelinkmobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Extends TimeoutFragment and acts as its own Callback: sendSmsIfNeeded passes onDone to the
 * inherited startTimeout, and smsSentReceiver works on the inherited timer and cancelled fields.
 */
public class EngineUCumuFragment extends TimeoutFragment implements TimeoutFragment.Callback {

    /**
     * Log tag, the simple class name.
     */
    private final String tag = EngineUCumuFragment.class.getSimpleName();

    //stuff for update
    private CountDownTimer timer2;
    /**
     * Built once in initViews with a dialog theme and reused for every update; showProgressDialog
     * and cancelProgressDialog check isShowing, so repeated calls do not stack dialogs.
     */
    ProgressDialog progressDialog;
    /**
     * Countdown progress in percent, grown by each timer tick and reset to zero whenever the
     * dialog is shown or cancelled.
     */
    float progress;
    /**
     * Set true on each tick of timer2 and false in onFinish; the click handlers cancel timer2 only
     * while it is true.
     */
    private boolean isFLAGtimer22Running = false;
    /**
     * Set by smsDeliveredReceiver and cleared when a new countdown starts; onFinish uses it to
     * tell a delivered but unanswered query from one never confirmed.
     */
    private boolean isFLAGSMSDelivered = false;

    public TextView tvLastUpdate, tvSwitchOffErr, tvDateTitleBar, tvNoDataMiddle, tvHeaderEUCumu;

    public Button btnUpdate, btnLeft, btnRight;

    private RelativeLayout layMiddleTitleBar;
    private LinearLayout chartLayoutpanel;

    /**
     * Selected day as a ddMMyyyy string, the form compared with DateUtils.getTodayDate and passed
     * to the store lookup.
     */
    private String mDate;
    /**
     * The same day as dd-MM-yyyy, built in setDateAndNavButtons for the title bar and the no-data
     * text.
     */
    private String mDisplayDate;

    //current machine for which data is being shown
    public MachineInfo mSelectedMachine;

    //data
    private AlertSource mSelectedEngineUReportCumu;

    //sms stuff starts
    private int mEngineUtiReportId;

    private Context context;

    /**
     * Slice labels and colours filled by initChartData, eight entries each; entry i of both goes
     * with value i in showChart.
     */
    private String[] mEngineUtiRangesCumu;
    private int[] mColorsPieChartArr;
    private float mLegendTextSizeCumu;

    public MachineRecordStore mDatabaseHelperCumu;

    private String noDataMessage;
    private String mLastUpdateTimeMsg;

    //constructor
    public EngineUCumuFragment() {
    }

    /**
     * add calendar and handle calendar actions
     */
    private void setDatePickerClickListener() {
        // Tapping the middle of the title bar opens the date picker; any exception is logged
        // instead of being thrown out of the click.
        layMiddleTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showDatePicker();
                } catch (Exception e) {
                    Logger.logError(tag, "in onClick in addDatePickerCode. Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    void cancelProgressDialog() {
        Logger.logInfoWithFile(tag, "in cancelProgressDialog");
        try {
            // Resets the bar and the progress counter before closing; skipped while the activity
            // is finishing. The cast assumes the view context is an Activity, and any exception is
            // printed and swallowed.
            if (!((Activity) context).isFinishing()) {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.setProgress(0);
                    progress = 0.0f;
                    progressDialog.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //method to check last update
    boolean checkLastUpdateTimeLessThanSixMinCumu() {
        boolean isLess = false;
        // Re-reads the held report from the store by its id, so the age check sees the newest
        // saved time, and replaces the held report with that copy.
        mSelectedEngineUReportCumu = mDatabaseHelperCumu.findRecordById(Integer.valueOf(mEngineUtiReportId).toString());
        // The report's Unix time and 180 go to DateUtils.isTimeLessThan; a true result lets
        // UpdateClickListener redraw from the store instead of sending an SMS.
        isLess = DateUtils.isTimeLessThan(mSelectedEngineUReportCumu.getUnixTime(), 180);
        Logger.logInfoWithFile(tag, "in checkLastUpdateTimeLessThanSixMinCumu. returning isLess: " + isLess);
        return isLess;
    }

    /**
     * Locks update and both arrows while a query is pending, so the date cannot change under the
     * countdown; enableButtons undoes it.
     */
    private void disableButtons() {
        btnUpdate.setEnabled(false);
        btnLeft.setEnabled(false);
        btnRight.setEnabled(false);
    }

    void enableButtons() {
        btnUpdate.setEnabled(true);
        btnLeft.setEnabled(true);
        btnRight.setEnabled(true);
    }

    /**
     * loads the engine utilisation report of the selected machine for the selected date and shows it
     */
    public void loadEngineUReport() {
        try {
            Logger.logInfo(tag, "in getEngineUReportDataAndShowCumu");

            // A null result means the store has no report for this machine and day.
            mSelectedEngineUReportCumu = mDatabaseHelperCumu.findRecordForMachine(mSelectedMachine, mDate);

            if (mSelectedEngineUReportCumu != null) {
                Logger.logInfoWithFile(tag, "in getEngineUReportDataAndShowCumu in AsyncGetEngineUForTractorCumu. in if(mSelectedEngineUReport != null)");

                // Keeps the id so checkLastUpdateTimeLessThanSixMinCumu can reload this exact
                // record later.
                mEngineUtiReportId = mSelectedEngineUReportCumu.getEngineUtiId();
                showChart();
            } else {
                Logger.logInfoWithFile(tag, "in getEngineUReportDataAndShowCumu in AsyncGetEngineUForTractorCumu. in else of if(mSelectedEngineUReport != null)");

                // No-data path: old chart removed, message built from noDataMessage plus the
                // dd-MM-yyyy date, last-update text cleared.
                chartLayoutpanel.removeAllViews();
                tvNoDataMiddle.setText(noDataMessage + " " + mDisplayDate);
                tvNoDataMiddle.setVisibility(View.VISIBLE);
                tvLastUpdate.setText("");
            }
            //enable update button
            btnUpdate.setEnabled(true);

            // Runs after every load, whether or not a report was found.
            sendUsageStats();
        } catch (Exception e) {
            // Any exception, including a non-numeric field met inside showChart, is printed and
            // leaves the views as they were at that point.
            e.printStackTrace();
        }
    }

    //method to set last update message
    private String setLastUpdateViewCumu() {
        //format date
        String lastUpdatedTimeToReturn = "";
        // With no held report an empty string is returned, which clears the label where it is
        // used.
        if (mSelectedEngineUReportCumu != null) {
            String dateStr = mSelectedEngineUReportCumu.getDate();
            String timeStr = mSelectedEngineUReportCumu.getTime();
            // The stored ddMMyyyy date is rewritten as dd-MM-yyyy and the time converted to
            // 12-hour form; if parsing throws, the raw date is kept and the time part stays empty.
            try {
                //convert to Date
                Date myDate = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).parse(dateStr);
                //Get the new format
                SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                //format the Datestring
                dateStr = postFormater.format(myDate);
                lastUpdatedTimeToReturn = DateUtils.formatTime12Hour(timeStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //set text
            lastUpdatedTimeToReturn = mLastUpdateTimeMsg + dateStr + "  " + lastUpdatedTimeToReturn;
            Logger.logInfoWithFile(tag, "in mSelectedEngineUReportCumu. lastUpdatedTimeToReturn: " + lastUpdatedTimeToReturn);
        }
        return lastUpdatedTimeToReturn;
    }


    /**
     * Must run after context is set in onCreateView, since strings, dimensions and the dialog
     * theme are read through it.
     */
    public void initViews(View view) {
        try {
            Logger.logInfo(tag, "in initFragUICumu");
            /**
             * context based progress dialog
             */
            progressDialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog));

            //get widget objects
            tvLastUpdate = (TextView) view.findViewById(R.id.mTvLastUpdateCumuEU);
            chartLayoutpanel = (LinearLayout) view.findViewById(R.id.chart_container);
            tvSwitchOffErr = (TextView) view.findViewById(R.id.mTvTractorSwitchOffErrCumu);
            btnRight = (Button) view.findViewById(R.id.mBtnNavRightTitleBar);
            btnLeft = (Button) view.findViewById(R.id.mBtnNavLeftTitleBar);
            tvDateTitleBar = (TextView) view.findViewById(R.id.mTVDateTitleBar);
            btnUpdate = (Button) view.findViewById(R.id.mBtnUpdateCumu);
            btnUpdate.setOnClickListener(new UpdateClickListener());
            tvNoDataMiddle = (TextView) view.findViewById(R.id.mTvNoDataMiddleCumu);
            chartLayoutpanel = (LinearLayout) view.findViewById(R.id.chart_container);
            tvHeaderEUCumu = (TextView) view.findViewById(R.id.mTvHeaderEUCumu);
            layMiddleTitleBar = (RelativeLayout) view.findViewById(R.id.mRLMiddleTitleBarInner);

            //get date
            mDate = DateUtils.getTodayDate();

            noDataMessage = context.getString(R.string.no_data_found_message);
            mLastUpdateTimeMsg = getString(R.string.last_updated_label) + " ";
            mLegendTextSizeCumu = getResources().getDimension(R.dimen.EU_piechart_labels_text_size);

            // The report store is picked here only for Machine instances; initChartData assigns
            // the same store again before every chart.
            if (mSelectedMachine instanceof Machine) {
                mDatabaseHelperCumu = EngineUtiReportDao.getInstance(context);
            }

            if (null != mSelectedMachine) {
                tvHeaderEUCumu.setText(mSelectedMachine.getMachineName());

                // The visibility set here is overridden by setDateAndNavButtons at the end of this
                // method, which shows the button only for today.
                if (mSelectedMachine instanceof Machine) {
                    showUpdateButton();
                }
            } else {
                Logger.logWarning(tag, " in initFragUICumu. mSelectedMachine null");
            }

            // Left arrow: clears messages, stops any countdown and dialog, then goes back one day.
            btnLeft.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //remove all views first
                            tvLastUpdate.setText("");
                            tvNoDataMiddle.setVisibility(View.INVISIBLE);
                            tvNoDataMiddle.setText("");
                            tvSwitchOffErr.setText("");

                            if (isFLAGtimer22Running)
                                timer2.cancel();

                            cancelProgressDialog();

                            mDate = DateUtils.getPreviousDay(mDate);

                            // Going past the 91-day limit wraps to today, so stepping back from
                            // the oldest allowed day lands on today and the range acts as a loop.
                            if (DateUtils.isOlderThan91Days(mDate))
                                mDate = DateUtils.getTodayDate();

                            //set date
                            setDateAndNavButtons();

                            //load data
                            loadEngineUReport();
                        }
                    }
            );

            // Right arrow mirrors the left one in the other direction.
            btnRight.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //remove all views first
                            tvLastUpdate.setText("");
                            tvNoDataMiddle.setVisibility(View.INVISIBLE);
                            tvNoDataMiddle.setText("");
                            tvSwitchOffErr.setText("");

                            if (isFLAGtimer22Running)
                                timer2.cancel();

                            cancelProgressDialog();

                            tvSwitchOffErr.setText("");
                            // From today it wraps to the day 90 days back; any other day moves
                            // forward by one, so repeated taps cycle through the same window.
                            if (mDate.equalsIgnoreCase(DateUtils.getTodayDate())) {
                                mDate = DateUtils.getDate90DaysAgo();
                            } else {
                                mDate = DateUtils.getNextDay(mDate);
                            }

                            //set date
                            setDateAndNavButtons();

                            //load data
                            loadEngineUReport();
                        }
                    }
            );

            // Sets the title and button visibility for today before any data loads, then wires the
            // date picker.
            setDateAndNavButtons();
            setDatePickerClickListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initChartData() {
        // Assigns the store again each time a chart is drawn, along with the labels and colours
        // below.
        mDatabaseHelperCumu = EngineUtiReportDao.getInstance(context);

        // Label order must stay aligned with the colour order below and with the report fields
        // read in showChart.
        mEngineUtiRangesCumu = new String[]{
                context.getString(R.string.pie_chart_range_0_750),
                context.getString(R.string.pie_chart_range_750_1000),
                context.getString(R.string.pie_chart_range_1000_1250),
                context.getString(R.string.pie_chart_range_1250_1500),
                context.getString(R.string.pie_chart_range_1500_1750),
                context.getString(R.string.pie_chart_range_1750_2000),
                context.getString(R.string.pie_chart_range_2000_3000),
                context.getString(R.string.pie_chart_engine_off)
        };
        mColorsPieChartArr = new int[]{
                ContextCompat.getColor(context, R.color.aqua),
                ContextCompat.getColor(context, R.color.salmon),
                ContextCompat.getColor(context, R.color.PaleGreen),
                ContextCompat.getColor(context, R.color.IndianRed),
                ContextCompat.getColor(context, R.color.violet),
                ContextCompat.getColor(context, R.color.bright_pink),
                ContextCompat.getColor(context, R.color.DarkGoldenrod),
                ContextCompat.getColor(context, R.color.jd_yellow),
        };
    }

    private void sendSmsIfNeeded() {
        Logger.logInfoWithFile(tag, "in sendMsgIfNeeded");

        // The query is this prefix followed by the SmsHelper checksum and a semicolon.
        String qString = "Q10=";
        int chksm = SmsHelper.computeChecksum(qString);

        qString = qString + chksm + ";";

        // These action strings must match the IntentFilters registered in onResume, or the sent
        // and delivered results never reach the receivers.
        Intent sntIntent = new Intent("SMS_SENT_CUMU");
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sntIntent, 0);

        Intent delIntent = new Intent("SMS_DELIVER_CUMU");
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, delIntent, 0);

        // The timeout starts before the send with onDone as callback; smsSentReceiver cancels the
        // inherited timer once the send succeeds.
        startTimeout(this::onDone);

        showProgressDialog();

        disableButtons();

        // The destination is the machine's country code joined directly with its device number.
        SmsHelper.sendQ10Query(context, mSelectedMachine.getCountryCode() + mSelectedMachine.getTeleDeviceNo(), null, qString, sentPI, deliveredPI);
    }

    private void sendUsageStats() {

        try {
            if (mSelectedMachine != null) {
                // Records a usage entry keyed by the machine's full number; a null machine is only
                // logged.
                AppUtils.appendUsageString(context, mSelectedMachine.getCountryCode() + mSelectedMachine.getTeleDeviceNo(), "AcreageReportDBUtilsMachine");
            } else {
                Logger.logInfoWithFile(tag, "in sendUsageStatsMsg. mSelectedMachine null");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void setDateAndNavButtons() {
        Logger.logInfo(tag, "in setDateAndNavButtonsCumu");
        // A missing date falls back to today, so the parse below always has input.
        if (mDate == null) {
            mDate = DateUtils.getTodayDate();
        }

        // If parsing fails, mDisplayDate keeps its previous value.
        try {
            //convert to Date
            Date myDate = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).parse(mDate);
            //Get the new format
            SimpleDateFormat postFormater = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            //format the Datestring
            mDisplayDate = postFormater.format(myDate);
        } catch (ParseException err) {
            err.printStackTrace();
        }


        // Only the today view shows the update button; any other day shows its dd-MM-yyyy date and
        // hides the button.
        if (mDate.equalsIgnoreCase(DateUtils.getTodayDate())) {
            tvDateTitleBar.setText(getResources().getString(R.string.today_label));
            btnUpdate.setVisibility(View.VISIBLE);
        } else {
            tvDateTitleBar.setText(mDisplayDate);
            btnUpdate.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On click listener for update button
     */
    public class UpdateClickListener implements View.OnClickListener {

        public UpdateClickListener() {

        }

        @Override
        public void onClick(View v) {
            // Clears old messages and stops a running countdown before deciding whether to query
            // the machine.
            try {
                Logger.logInfo(tag, "in in onClick in OnUpdateClickListenerCumu");
                //remove all views first
                tvLastUpdate.setText("");
                tvNoDataMiddle.setVisibility(View.INVISIBLE);
                tvNoDataMiddle.setText("");
                tvSwitchOffErr.setText("");

                if (isFLAGtimer22Running)
                    timer2.cancel();

                // A held report that checkLastUpdateTimeLessThanSixMinCumu finds recent is redrawn
                // from the store with a toast, and no SMS goes out; with no report for the day the
                // query is always sent.
                if ((mSelectedEngineUReportCumu != null) && checkLastUpdateTimeLessThanSixMinCumu()) {
                    Logger.logInfoWithFile(tag, "in OnUpdateClickListenerCumu. in else of if(mMinsGreaterThanSix). LAST UPDATE LESS THAN 6 MIN");
                    showChart();
                    Toast.makeText(context, context.getString(R.string.last_update_less_time_monitor_msg), Toast.LENGTH_SHORT).show();
                    enableButtons();
                } else {
                    sendSmsIfNeeded();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //open datePicker dialog box
    private void showDatePicker() {
        // The picker opens on the current calendar date, not on mDate; the month passed is
        // Calendar's zero-based value.
        DatePickerFragment date = new DatePickerFragment();
        /**
         * Set Up Current Date Into dialog
         */
        Calendar calender = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        date.setOnDateSetListener(dateSetListener);
        // requireActivity throws if the fragment is no longer attached; the caller's catch logs
        // it.
        date.show(requireActivity().getSupportFragmentManager(), "DatePicker");
    }

    //listener for date picker
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            // A picked day replaces mDate directly; no 91-day window is applied here as it is for
            // the arrows.
            mDate = DateUtils.getFormattedDate(year, monthOfYear, dayOfMonth);
            setDateAndNavButtons();

            //populate view according to record dates
            loadEngineUReport();
        }
    };

    private void showChart() {
        initChartData();

        Double[] rangeVals;
        // Machine instances read seven cumulative fields, other machine types four; the loop uses
        // only as many labels and colours as there are values, so four values give slices for the
        // first four ranges.
        if (mSelectedMachine instanceof Machine) {
            rangeVals = new Double[]{
                    Double.parseDouble(mSelectedEngineUReportCumu.getCumuEngineUti1()),
                    Double.parseDouble(mSelectedEngineUReportCumu.getCumuEngineUti2()),
                    Double.parseDouble(mSelectedEngineUReportCumu.getCumuEngineUti3()),
                    Double.parseDouble(mSelectedEngineUReportCumu.getCumuEngineUti4()),
                    Double.parseDouble(mSelectedEngineUReportCumu.getCumuEngineUti5()),
                    Double.parseDouble(mSelectedEngineUReportCumu.getCumuEngineUti6()),
                    Double.parseDouble(mSelectedEngineUReportCumu.getCumuEngineUti7())
            };
        } else {
            rangeVals = new Double[]{
                    Double.parseDouble(mSelectedEngineUReportCumu.getCumuEngineUti1()),
                    Double.parseDouble(mSelectedEngineUReportCumu.getCumuEngineUti2()),
                    Double.parseDouble(mSelectedEngineUReportCumu.getCumuEngineUti3()),
                    Double.parseDouble(mSelectedEngineUReportCumu.getCumuEngineUti4())
            };
        }

        //to display pie chart
        CategorySeries distributionSeries = new CategorySeries(context.getString(R.string.pie_chart_title_label));
        DefaultRenderer defaultRenderer = new DefaultRenderer();

        //series value and text
        for (int i = 0; i < rangeVals.length; i++) {
            // Double.parseDouble above throws on a non-numeric field, which ends the draw before
            // any view changes.
            distributionSeries.add(mEngineUtiRangesCumu[i], rangeVals[i]);
            SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
            renderer.setColor(mColorsPieChartArr[i]);
            // Per-slice legend entries are hidden; values are drawn on the slices instead.
            renderer.setShowLegendItem(false);
            defaultRenderer.addSeriesRenderer(renderer);
        }

        defaultRenderer.setLabelsColor(ContextCompat.getColor(context, R.color.black));

        defaultRenderer.setDisplayValues(true);
        defaultRenderer.setLabelsTextSize(mLegendTextSizeCumu);

        defaultRenderer.setLegendHeight((int) getResources().getDimension(R.dimen.engineU_piechart_legend_ht));

        GraphicalView pieChartView = ChartFactory.getPieChartView(context, distributionSeries, defaultRenderer);
        // Clearing first keeps a single chart in the container across reloads.
        chartLayoutpanel.removeAllViews();
        chartLayoutpanel.addView(pieChartView);

        //set last update text
        tvLastUpdate.setText(setLastUpdateViewCumu());

        tvNoDataMiddle.setVisibility(View.INVISIBLE);
        tvNoDataMiddle.setText("");
    }

    /**
     * Shows dialog for sms update
     */
    public void showProgressDialog() {
        Logger.logInfoWithFile(tag, "in showProgressDialog");
        try {
            // Configures a horizontal bar with no number or percent text that an outside touch
            // cannot close; if the dialog is already showing nothing changes, so the second call
            // from smsSentReceiver keeps the running dialog.
            if (!((Activity) context).isFinishing()) {
                if ((progressDialog != null) && !progressDialog.isShowing()) {
                    progressDialog.setMessage(context.getString(R.string.progress_dialog_msg));
                    progress = 0.0f;
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(0);
                    progressDialog.setProgressNumberFormat(null);
                    progressDialog.setProgressPercentFormat(null);
                    progressDialog.setTitle(context.getString(R.string.progress_dialog_title));
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startCountDownTimer(long totalTime){

        // Ticks every second for totalTime milliseconds.
        timer2 = new CountDownTimer(totalTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Logger.logInfoWithFile(tag, "in startEUCDTimerCumu. in onTick");

                //increase progress
                progress += 100000.0f / totalTime;
                progressDialog.setProgress((int) progress);

                isFLAGtimer22Running = true;
                // Polls the shared flag each second; once it reads true the report is reloaded and
                // the dialog, error text and buttons are restored, while the timer runs on to
                // onFinish.
                if (SettingsCache.getInstance().isActive()) {
                    Logger.logInfoWithFile(tag, "in startEUCDTimerCumu. in onTick. in if(isFLAG_Q10_QUERY_RESPONSE_RECEIVED())");
                    loadEngineUReport();
                    cancelProgressDialog();
                    tvSwitchOffErr.setText("");
                    enableButtons();
                }
            }

            @Override
            public void onFinish() {
                isFLAGtimer22Running = false;
                //set last update time
                if (!SettingsCache.getInstance().isActive()) {
                    Logger.logInfoWithFile(tag, "in if in onFinish in startEUCDTimerCumu");
                    if (isFLAGSMSDelivered) {
                        tvSwitchOffErr.setText(context.getString(R.string.sms_deliver_but_no_reply));
                    }
                    tvLastUpdate.setText(setLastUpdateViewCumu());

                } else {
                    Logger.logInfoWithFile(tag, "in else of if in onFinish in startEUCDTimerCumu");
                }
                cancelProgressDialog();
                enableButtons();
            }
        }.start();

        // Cleared after start returns; the first tick is delivered later on the main looper, so a
        // flag left over from an earlier query is reset before it is read.
        SettingsCache.getInstance().setActive(false);
    }


    public void showUpdateButton() {
        btnUpdate.setVisibility(View.VISIBLE);
    }


    /**
     * Local receiver for a newly stored report: reloads the chart, closes the dialog, stops the
     * countdown and unlocks the buttons.
     */
    public BroadcastReceiver mEngUtiReportAddReceiverCumu = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("jd.engine_uti_report_added_action".equalsIgnoreCase(intent.getAction())) {
                    Logger.logInfoWithFile(tag, " in onReceive() in mEngUtiReportAddReceiverCumu. intent: " + intent);
                    //load eng u report
                    loadEngineUReport();
                    cancelProgressDialog();
                    if (timer2 != null) timer2.cancel();
                    enableButtons();
                    tvSwitchOffErr.setText("");
                } else {
                    // Other actions are only logged.
                    Logger.logWarning(tag, " in onReceive in mEngUtiReportAddReceiverCumu. not matching action:" + intent.getAction());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the result code set for the sent PendingIntent built in sendSmsIfNeeded.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // Marks the inherited timeout as cancelled and stops its timer, then gives the
                    // machine a two-minute window to reply.
                    cancelled = true;
                    if (timer != null) timer.cancel();

                    showProgressDialog();
                    isFLAGSMSDelivered = false;
                    startCountDownTimer(120000);
                    break;
                // On each send error the dialog closes and the reason is shown; only the update
                // button is re-enabled, and the arrows stay as disableButtons left them.
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    //update UI
                    cancelProgressDialog();
                    tvSwitchOffErr.setText(EngineUCumuFragment.this.context.getString(R.string.no_service_label));
                    btnUpdate.setEnabled(true);
                    break;
                //error sending data
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    //update UI
                    cancelProgressDialog();
                    tvSwitchOffErr.setText(EngineUCumuFragment.this.context.getString(R.string.data_not_sent_label));
                    btnUpdate.setEnabled(true);
                    break;
                //airplane mode
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    //update UI
                    cancelProgressDialog();
                    tvSwitchOffErr.setText(EngineUCumuFragment.this.context.getString(R.string.airplane_mode_label));
                    btnUpdate.setEnabled(true);
                    break;
                // Other result codes are ignored.
                default:
                    break;
            }
        }
    };

    public BroadcastReceiver smsDeliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    //show confirmation of send
                    Toast.makeText(EngineUCumuFragment.this.context,
                            EngineUCumuFragment.this.context.getString(R.string.sms_delivered),
                            Toast.LENGTH_SHORT).show();

                    Logger.logInfoWithFile(tag, "SMS delivered for EU update");

                    // Remembered so onFinish can show the delivered-but-no-reply message.
                    isFLAGSMSDelivered = true;

                    //update dialog message
                    if (Constants.ENABLE_FLAG) {
                        // The dialog message changes only when the constant flag is on and the
                        // dialog is still showing.
                        if ((EngineUCumuFragment.this.progressDialog != null) && EngineUCumuFragment.this.progressDialog.isShowing()) {
                            EngineUCumuFragment.this.progressDialog.setMessage(
                                    EngineUCumuFragment.this.context.getString(R.string.eu_update)
                                            + " - " + EngineUCumuFragment.this.context.getString(R.string.sms_step2_complete));
                        }
                    }
                    break;
                // A cancelled delivery is only logged; the countdown keeps running.
                case Activity.RESULT_CANCELED:
                    Logger.logInfoWithFile(tag, "SMS not delivered");
                    break;
                default:
                    Logger.logInfoWithFile(tag, "something went wrong");
                    break;
            }
        }
    };

    @Override
    public void onDone() {
        // Timeout callback: closes the dialog, shows the data-not-sent text and re-enables only
        // the update button.
        cancelProgressDialog();
        tvSwitchOffErr.setText(context.getString(R.string.data_not_sent_label));
        btnUpdate.setEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logInfoWithFile(tag, "in onActivityCreated");

        // Loads again once the activity exists, when a machine is selected.
        if (mSelectedMachine != null) {
            loadEngineUReport();
        }
    }

    // inflate layout
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.eu_cumu_tab, container, false);
        try {
            // Every later use of context depends on this assignment, so it has to come before
            // initViews.
            this.context = view.getContext();
            // The machine comes from the static SettingsCache.currentTractor and may be null, in
            // which case no report is loaded.
            mSelectedMachine = SettingsCache.currentTractor;
            initViews(view);
            if (mSelectedMachine != null) {
                loadEngineUReport();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Hands this fragment to the inherited confirm as its TimeoutFragment.Callback.
        this.confirm(this);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Receivers are removed on pause; an exception, such as a receiver that was never
            // registered, is printed and ignored.
            context.unregisterReceiver(smsSentReceiver);
            context.unregisterReceiver(smsDeliveredReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(
                    mEngUtiReportAddReceiverCumu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The sent and delivered receivers use the same action strings as the PendingIntents
            // in sendSmsIfNeeded; the report receiver listens through LocalBroadcastManager.
            context.registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT_CUMU"));
            context.registerReceiver(smsDeliveredReceiver, new IntentFilter("SMS_DELIVER_CUMU"));
            LocalBroadcastManager.getInstance(context).registerReceiver(mEngUtiReportAddReceiverCumu, new IntentFilter("jd.engine_uti_report_added_action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
