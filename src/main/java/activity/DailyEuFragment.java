/*
 * Shows a machine's engine-utilisation report for one selected day as a pie chart, and can ask the
 * machine for a fresh report by SMS. The selected date, kept as ddMMyyyy text, drives everything.
 * Date navigation and the date picker change it, refreshDailyReport looks it up in dataStore, and
 * showPieChartDaily draws either the stored bands plus a derived engine-off slice or a no-data
 * message. The update button either reuses a recent stored report or sends a Q10 query. SMS sent
 * and delivered broadcasts, a 120-second countdown and a local "report added" broadcast then drive
 * the progress dialog, the buttons and the status text until a reply or the countdown ends.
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

import app.alert.model.AlertSource;
import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.alerts.store.EngineUtiReportDao;
import app.alerts.store.MachineRecordStore;
import app.session.SettingsCache;
import app.sms2.SmsHelper;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DateUtils;
import app.util2.DatePickerFragment;
import app.util2.Logger;

import com.wellatec.jdtelelinkmobile.R;

import java.text.DecimalFormat;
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

public class DailyEuFragment extends TimeoutFragment implements TimeoutFragment.Callback {
    private final String logTag = DailyEuFragment.class.getSimpleName();
    private Context context;

    private TextView lastUpdateText;
    public TextView headerText;
    private LinearLayout chartContainer;

    /**
     * Report currently on screen; set by refreshDailyReport and replaced by
     * checkLastUpdateLessThanSixMin when the update button reloads it by id.
     */
    private AlertSource selectedReport;
    /**
     * Assigned only when selectedMachine is a Machine; refreshDailyReport and the update path read
     * it without a null check, so for other machine types their exceptions end in the catch
     * blocks.
     */
    public MachineRecordStore dataStore;
    public MachineInfo selectedMachine;
    /**
     * Id of the last report found, kept so the update button can reload the same record and check
     * its timestamp.
     */
    private int reportId;
    private Button navLeftButton;
    private Button navRightButton;
    public Button updateButton;
    private TextView dateTitle;
    private TextView noDataText;
    private RelativeLayout middleTitleBar;
    private String noDataMessage;
    /**
     * Date under view in ddMMyyyy form, the form setDateAndNavButtons parses and
     * DateUtils.getTodayDate is compared against.
     */
    private String selectedDate;
    /**
     * dd-MM-yyyy form of selectedDate; if parsing fails it keeps its previous value, which may
     * still be null.
     */
    private String selectedDateDisplay;
    private String[] pieChartLabels;
    private int[] pieChartColors;
    private float pieLabelTextSize;
    private String lastUpdatedLabel;
    private TextView switchOffText;
    private ProgressDialog progressDialog;
    /**
     * Progress accumulated by onTick, from 0 up to about 100 over one full countdown; reset
     * whenever the dialog is shown or cancelled.
     */
    private float progressValue;
    private CountDownTimer countDownTimer;
    /**
     * Set true on the first tick and false in onFinish; the navigation and update handlers read it
     * to decide whether countDownTimer needs cancelling.
     */
    private boolean timerRunning = false;
    /**
     * Cleared when a send succeeds and set by the delivery receiver, so onFinish can tell
     * "delivered but no reply" from "not reached".
     */
    private boolean smsDelivered = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eu_daily_tab, container, false);

        // Everything after inflation is guarded, so a failure here still returns the inflated
        // view, with only part of the UI wired.
        try {
            context = view.getContext();
            selectedMachine = SettingsCache.currentTractor;
            initUi(view);

            if (selectedMachine != null) {
                refreshDailyReport();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passes this fragment as the Callback; onDone below is its empty implementation.
        confirm(this);
        return view;
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logInfo(logTag, "in onActivityCreated");
        // Runs the lookup again after onCreateView, so with a machine selected the report is
        // loaded twice on creation.
        if (selectedMachine != null) {
            refreshDailyReport();
        }
    }

    private void setMiddleBarClickListener() {
        middleTitleBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    /**
     * The picker always opens on the current day, not on selectedDate; Calendar.MONTH is
     * zero-based, and the listener receives the same zero-based month.
     */
    private void showDatePicker() {
        DatePickerFragment mDateFragment = new DatePickerFragment();

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Bundle bundle = new Bundle();
        bundle.putInt("year", year);
        bundle.putInt("month", month);
        bundle.putInt("day", day);

        mDateFragment.setArguments(bundle);
        mDateFragment.setOnDateSetListener(mDateSetListener);
        mDateFragment.show(requireActivity().getSupportFragmentManager(), "DatePicker");
    }

    protected DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DateUtils.getFormattedDate turns the picked parts into the stored date text before
            // the title and buttons are recomputed and the report is fetched.
            selectedDate = DateUtils.getFormattedDate(year, monthOfYear, dayOfMonth);

            setDateAndNavButtons();
            refreshDailyReport();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, for example if onResume failed; the catch keeps pause from crashing.
        try {
            context.unregisterReceiver(smsSentReceiver);
            context.unregisterReceiver(smsDeliveredReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(engineReportReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The action strings must match the Intents wrapped in the PendingIntents sent by
            // OnUpdateClickListener; send and delivery results only reach this fragment between
            // onResume and onPause.
            context.registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT_DAILY"));
            context.registerReceiver(smsDeliveredReceiver, new IntentFilter("SMS_DELIVER_DAILY"));
            // Local broadcast that refreshes the chart once a new report has been stored.
            LocalBroadcastManager.getInstance(context).registerReceiver(engineReportReceiver, new IntentFilter("jd.engine_uti_report_added_action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUi(View view) {
        try {
            Logger.logInfo(logTag, "in initFragUIDaily");
            // The dialog is built once here with an AppCompat dialog theme and reused by
            // showProgressDialog and cancelProgressDialog.
            progressDialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog));

            lastUpdateText = (TextView) view.findViewById(R.id.mTvLastUpdateDailyEU);
            headerText = (TextView) view.findViewById(R.id.mHeaderTextViewEUD);

            chartContainer = (LinearLayout) view.findViewById(R.id.chart_container);
            noDataMessage = context.getString(R.string.no_data_found_message);

            navLeftButton = (Button) view.findViewById(R.id.mBtnNavLeftTitleBar);
            navRightButton = (Button) view.findViewById(R.id.mBtnNavRightTitleBar);
            dateTitle = (TextView) view.findViewById(R.id.mTVDateTitleBar);
            updateButton = (Button) view.findViewById(R.id.mBtnUpdateDaily);
            noDataText = (TextView) view.findViewById(R.id.mTvNoDataMiddleDaily);
            switchOffText = (TextView) view.findViewById(R.id.mTvTractorSwitchOffErrDaily);

            middleTitleBar = view.findViewById(R.id.mRLMiddleTitleBarInner);
            lastUpdatedLabel = getString(R.string.last_updated_label) + " ";
            pieLabelTextSize = (float) getResources().getDimension(R.dimen.EU_piechart_labels_text_size);
            // Initial selection is today; DateUtils.getTodayDate gives the same form that is later
            // compared with equalsIgnoreCase.
            selectedDate = DateUtils.getTodayDate();

            updateButton.setOnClickListener(new OnUpdateClickListener());

            // Stepping forward from today wraps to 90 days back, otherwise it moves one day on, so
            // the arrows cycle through a window of about 91 days.
            navRightButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    lastUpdateText.setText("");
                    noDataText.setVisibility(View.INVISIBLE);
                    noDataText.setText("");
                    switchOffText.setText("");

                    // A countdown still running for an earlier request is stopped so its onTick
                    // and onFinish don't change the UI for the newly selected date.
                    if (timerRunning) {
                        countDownTimer.cancel();
                    }

                    cancelProgressDialog();
                    switchOffText.setText("");

                    if (selectedDate.equalsIgnoreCase(DateUtils.getTodayDate())) {
                        selectedDate = DateUtils.getDate90DaysAgo();
                    } else {
                        selectedDate = DateUtils.getNextDay(selectedDate);
                    }

                    setDateAndNavButtons();
                    refreshDailyReport();
                }
            });

            navLeftButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    lastUpdateText.setText("");
                    noDataText.setVisibility(View.INVISIBLE);
                    noDataText.setText("");
                    switchOffText.setText("");

                    if (timerRunning) {
                        countDownTimer.cancel();
                    }

                    cancelProgressDialog();
                    // Stepping back past the window wraps to today: once the previous day counts
                    // as older than 91 days, the selection jumps to the current date.
                    selectedDate = DateUtils.getPreviousDay(selectedDate);

                    if (DateUtils.isOlderThan91Days(selectedDate)) {
                        selectedDate = DateUtils.getTodayDate();
                    }

                    setDateAndNavButtons();
                    refreshDailyReport();
                }
            });

            if (selectedMachine != null) {
                headerText.setText(selectedMachine.getMachineName());

                // Only Machine instances get the update button and a data store.
                if (selectedMachine instanceof Machine) {
                    showUpdateButton();
                }
            } else {
                Logger.logWarning(logTag, " in initFragUIDaily. mSelectedMachine null");
            }

            if (selectedMachine instanceof Machine) {
                dataStore = EngineUtiReportDao.getInstance(context);
            }

            // The title starts as the "today" label; setDateAndNavButtons below sets it again from
            // selectedDate.
            dateTitle.setText(context.getString(R.string.today_label));
            setDateAndNavButtons();
            setMiddleBarClickListener();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Labels and colors are only built for a Machine, as eight parallel entries (seven
     * engine-speed bands plus engine off), indexed in step with the values built in
     * showPieChartDaily.
     */
    private void initPieChartResources() {
        if (selectedMachine instanceof Machine) {
            dataStore = EngineUtiReportDao.getInstance(context);

            pieChartLabels = new String[]{
                    context.getString(R.string.pie_chart_range_0_750),
                    context.getString(R.string.pie_chart_range_750_1000),
                    context.getString(R.string.pie_chart_range_1000_1250),
                    context.getString(R.string.pie_chart_range_1250_1500),
                    context.getString(R.string.pie_chart_range_1500_1750),
                    context.getString(R.string.pie_chart_range_1750_2000),
                    context.getString(R.string.pie_chart_range_2000_3000),
                    context.getString(R.string.pie_chart_engine_off)
            };

            pieChartColors = new int[]{
                    ContextCompat.getColor(context, R.color.aqua),
                    ContextCompat.getColor(context, R.color.salmon),
                    ContextCompat.getColor(context, R.color.PaleGreen),
                    ContextCompat.getColor(context, R.color.IndianRed),
                    ContextCompat.getColor(context, R.color.violet),
                    ContextCompat.getColor(context, R.color.bright_pink),
                    ContextCompat.getColor(context, R.color.DarkGoldenrod),
                    ContextCompat.getColor(context, R.color.jd_yellow)
            };
        }
    }

    public void showUpdateButton() {
        updateButton.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the report for selectedMachine and selectedDate. A hit draws the chart; a miss
     * clears the chart and shows the no-data message with selectedDateDisplay. Either way a usage
     * entry is recorded.
     */
    public void refreshDailyReport() {
        try {
            selectedReport = dataStore.findRecordForMachine(selectedMachine, selectedDate);

            if (selectedReport != null) {
                Logger.logInfo(logTag, "in getEngineUReportDataAndShowDaily. in if. mSelectedEngineUReportDaily not null");
                // Remembered so a later update press can reload this record by id.
                reportId = selectedReport.getEngineUtiId();
                showPieChartDaily();
            } else {
                Logger.logInfo(logTag, "in getEngineUReportDataAndShowDaily. in else. mSelectedEngineUReportDaily null");
                chartContainer.removeAllViews();
                // Depends on setDateAndNavButtons having set selectedDateDisplay for the current
                // selection.
                noDataText.setText(noDataMessage + " " + selectedDateDisplay);
                noDataText.setVisibility(View.VISIBLE);
                lastUpdateText.setText("");
            }

            sendUsageStats();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendUsageStats() {
        try {
            if (selectedMachine != null) {
                // The phone number is country code followed by device number, the same number the
                // Q10 query is sent to.
                String phoneNumber = selectedMachine.getCountryCode() + selectedMachine.getTeleDeviceNo();
                AppUtils.appendUsageString(context, phoneNumber, "E");
            } else {
                Logger.logInfo(logTag, "in sendUsageStatsMsg. mSelectedMachine null");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure a date is selected, derives the display form, and shows the update button only
     * for today; past days get their formatted date as title and an invisible button.
     */
    private void setDateAndNavButtons() {
        Logger.logInfo(logTag, "in setDateAndNavButtonsDaily");

        if (selectedDate == null) {
            selectedDate = DateUtils.getTodayDate();
        }

        try {
            // Parsing ddMMyyyy and reformatting as dd-MM-yyyy; on ParseException the display text
            // is left unchanged.
            Date date = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).parse(selectedDate);
            selectedDateDisplay = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (selectedDate.equalsIgnoreCase(DateUtils.getTodayDate())) {
            dateTitle.setText(getResources().getString(R.string.today_label));
            updateButton.setVisibility(View.VISIBLE);
        } else {
            dateTitle.setText(selectedDateDisplay);
            updateButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the chart from selectedReport. Each band value is parsed from text, so an unparsable
     * or null value makes parseDouble throw, and the catch leaves the previous chart on screen.
     */
    private void showPieChartDaily() {
        try {
            initPieChartResources();
            Logger.logInfo(logTag, "in showPieChartDaily");

            Double chartVal0, chartVal1, chartVal2, chartVal3, chartVal4, chartVal5, chartVal6, chartVal7;

            chartVal0 = Double.parseDouble(selectedReport.getEngineUti1());
            chartVal1 = Double.parseDouble(selectedReport.getEngineUti2());
            chartVal2 = Double.parseDouble(selectedReport.getEngineUti3());
            chartVal3 = Double.parseDouble(selectedReport.getEngineUti4());

            Double[] pieChartValues;
            // A Machine has seven band values; any other type gets four, with the engine-off value
            // fifth.
            if (selectedMachine instanceof Machine) {
                chartVal4 = Double.parseDouble(selectedReport.getEngineUti5());
                chartVal5 = Double.parseDouble(selectedReport.getEngineUti6());
                chartVal6 = Double.parseDouble(selectedReport.getEngineUti7());

                Double sumChartVal = chartVal0 + chartVal1 + chartVal2 + chartVal3 +
                        chartVal4 + chartVal5 + chartVal6;

                // The engine-off slice is derived, not stored. Example for a past day: bands
                // summing to 20.4 hours give 24 - 20.4 = 3.6 hours off.
                chartVal7 = getEngineOffHours(sumChartVal);

                pieChartValues = new Double[]{
                        chartVal0,
                        chartVal1,
                        chartVal2,
                        chartVal3,
                        chartVal4,
                        chartVal5,
                        chartVal6,
                        chartVal7
                };
            } else {
                Double sumChartVal = chartVal0 + chartVal1 + chartVal2 + chartVal3;
                chartVal7 = getEngineOffHours(sumChartVal);

                pieChartValues = new Double[]{
                        chartVal0,
                        chartVal1,
                        chartVal2,
                        chartVal3,
                        chartVal7
                };
            }

            CategorySeries categorySeries = new CategorySeries(context.getString(R.string.pie_chart_title_label));
            DefaultRenderer defaultRenderer = new DefaultRenderer();

            // Labels and colors are read by the same index as values, so both arrays must have at
            // least as many entries as pieChartValues.
            for (int i = 0; i < pieChartValues.length; i++) {
                categorySeries.add(pieChartLabels[i], pieChartValues[i]);

                SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
                renderer.setColor(pieChartColors[i]);
                // Per-slice legends are hidden; labels with values shown on the slices take their
                // place.
                renderer.setShowLegendItem(false);
                defaultRenderer.addSeriesRenderer(renderer);
            }

            defaultRenderer.setLabelsColor(ContextCompat.getColor(context, R.color.black));
            defaultRenderer.setDisplayValues(true);
            defaultRenderer.setLabelsTextSize(pieLabelTextSize);
            defaultRenderer.setLegendHeight((int) getResources().getDimension(R.dimen.engineU_piechart_legend_ht));

            GraphicalView chartView =
                    ChartFactory.getPieChartView(context, categorySeries, defaultRenderer);

            // The previous chart view is removed so only one chart is in the container.
            chartContainer.removeAllViews();
            chartContainer.addView(chartView);
            lastUpdateText.setText(getLastUpdateTime());
            noDataText.setText("");
            noDataText.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hours not covered by the band total. For today the elapsed time is taken from the report's
     * time of day, for other days it is 24 hours. The result is clamped at 0 and rounded to one
     * decimal place.
     */
    private Double getEngineOffHours(double totalUtiHours) {
        Double remainHours = 0.0;
        double remainReturnValue = 0;

        try {
            Logger.logInfo(logTag, "in getEngineOffHours. totalUtiHours" + totalUtiHours);

            if (isItToday2()) {
                Logger.logInfo(logTag, "in getEngineOffHours.in if(isItToday())");
                double msgHours = 0.0;
                double hour = 0.0;
                double mins = 0.0;

                // The report's time is parsed with DateUtils.TIME_FORMAT; if parsing fails, hour
                // and mins stay 0, so elapsed time is 0 and the result clamps to 0.
                String time = selectedReport.getTime();

                SimpleDateFormat dateFormat =
                        new SimpleDateFormat(DateUtils.TIME_FORMAT, Locale.getDefault());
                Date date;
                try {
                    date = dateFormat.parse(time);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    mins = calendar.get(Calendar.MINUTE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Elapsed hours as a fraction, e.g. 14:30 gives 14 + 30/60 = 14.5; with 10.2 band
                // hours that leaves 4.3 hours off.
                msgHours = hour + mins / 60;
                Logger.logInfo(logTag, "in getEngineOffHours. hour:" + hour + "    mins:" + mins + "    msgHours" + msgHours);

                remainHours = msgHours - totalUtiHours;
            } else {
                Logger.logInfo(logTag, "in getEngineOffHours.in else of if(isItToday())");
                remainHours = 24 - totalUtiHours;
            }

            // Band totals above the elapsed or 24 hours would give a negative slice, so it is
            // clamped to 0.
            remainReturnValue = remainHours < 0 ? 0 : remainHours;
            Logger.logInfo(logTag, "in getEngineOffHours. remainReturnValue: " + remainReturnValue);
            // Stored before rounding, so if the formatted text cannot be parsed back the clamped
            // but unrounded value is returned.
            remainHours = remainReturnValue;
            try {
                // "#.#" keeps at most one decimal, e.g. 3.46 becomes "3.5" and 4.0 becomes "4";
                // the formatted text follows the default locale's decimal separator.
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                String roundedStrRemainHours = decimalFormat.format(remainReturnValue);
                Logger.logInfo(logTag, "in getEngineOffHours. roundedStrRemainHours: " + roundedStrRemainHours);

                remainHours = Double.parseDouble(roundedStrRemainHours);
                Logger.logInfo(logTag, "in getEngineOffHours. doubledRoundedStrRemainHours: " + remainHours);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A failure before clamping returns the initial 0.
            return remainReturnValue;
        }
        return remainHours;
    }

    /**
     * Gives "<label> dd-MM-yyyy  <12-hour time>", or an empty string with no report. If the date
     * doesn't parse, the raw stored date is used and the time part stays empty.
     */
    private String getLastUpdateTime() {
        String lastUpdatedTimeToReturn = "";
        if (selectedReport != null) {
            String lastUpdateDate = selectedReport.getDate();
            String lastUpdateTime = selectedReport.getTime();

            try {
                Date date =
                        new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).parse(lastUpdateDate);
                String formattedDate =
                        new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
                lastUpdateDate = formattedDate;
                lastUpdatedTimeToReturn = DateUtils.formatTime12Hour(lastUpdateTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            lastUpdatedTimeToReturn = lastUpdatedLabel + lastUpdateDate + "  " + lastUpdatedTimeToReturn;
            Logger.logInfo(logTag, "in getLastUpdateTime. lastUpdatedTimeToReturn: " + lastUpdatedTimeToReturn);
        }
        return lastUpdatedTimeToReturn;
    }

    private boolean isItToday2() {
        // Assumes selectedDate is non-null; setDateAndNavButtons ensures that once it has run.
        return selectedDate.equalsIgnoreCase(DateUtils.getTodayDate());
    }

    /**
     * Reloads the record by reportId, replacing selectedReport, and asks DateUtils.isTimeLessThan
     * whether its Unix timestamp is within 180 of now. A missing record makes getUnixTime throw,
     * which the update handler's catch absorbs.
     */
    private boolean checkLastUpdateLessThanSixMin() {
        boolean isLessThan;
        selectedReport = dataStore.findRecordById(String.valueOf(reportId));
        long timeStamp = selectedReport.getUnixTime();

        isLessThan = DateUtils.isTimeLessThan(timeStamp, 180);
        Logger.logInfo(logTag, "in checkLastUpdateTimeLessThanSixMinDaily. returning isLess: " + isLessThan);
        return isLessThan;
    }

    /**
     * Blocks new queries and date changes while a request is pending; enableButtons is called when
     * a report arrives, the countdown ends, or a recent report is reused.
     */
    private void disableButtons() {
        Logger.logInfo(logTag, "in disableBtnDaily");

        updateButton.setEnabled(false);
        navLeftButton.setEnabled(false);
        navRightButton.setEnabled(false);
    }

    private void enableButtons() {
        Logger.logInfo(logTag, "in enableBtnDaily");

        updateButton.setEnabled(true);
        navLeftButton.setEnabled(true);
        navRightButton.setEnabled(true);
    }

    private BroadcastReceiver engineReportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Filters on the action even though the receiver is registered only for it, and
                // logs any other action.
                if ("jd.engine_uti_report_added_action".equalsIgnoreCase(intent.getAction())) {
                    Logger.logInfo(logTag, " in onReceive() in mEngUtiReportAddReceiverDaily. intent: " + intent);

                    refreshDailyReport();
                    // A stored report ends the wait: dialog and countdown are stopped and the
                    // controls unlocked.
                    cancelProgressDialog();

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    enableButtons();
                    switchOffText.setText("");
                } else {
                    Logger.logWarning(logTag, " in onReceive in mEngUtiReportAddReceiverDaily. not matching intent:" +
                            intent.getAction());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private class OnUpdateClickListener implements View.OnClickListener {
        public OnUpdateClickListener() {
        }

        public void onClick(View v) {
            try {
                Logger.logInfo(logTag, "in in onClick in OnUpdateClickListenerDaily");

                lastUpdateText.setText("");
                switchOffText.setText("");
                noDataText.setVisibility(View.INVISIBLE);
                noDataText.setText("");

                // Stops a countdown from an earlier request before starting a new one or reusing
                // data.
                if (timerRunning) {
                    countDownTimer.cancel();
                }

                // A cached report is only reused if its stored timestamp passes isTimeLessThan
                // with 180. Otherwise a new SMS query is sent.
                if ((selectedReport != null) && (checkLastUpdateLessThanSixMin())) {
                    Logger.logInfo(logTag, "in OnUpdateClickListenerDaily. in if. LAST UPDATE LESS THAN 6 MIN");
                    showPieChartDaily();
                    Toast.makeText(context,
                            context.getString(R.string.last_update_less_time_monitor_msg),
                            Toast.LENGTH_SHORT).show();
                    enableButtons();
                } else {
                    Logger.logInfo(logTag, "in OnUpdateClickListenerDaily. in else. LAST UPDATE 'not' LESS THAN 6 MIN");

                    showProgressDialog();
                    disableButtons();

                    // The query text is "Q10=" followed by its checksum from
                    // SmsHelper.computeChecksum and a closing ";".
                    String requestCommand = "Q10=";
                    int checkSumStr = SmsHelper.computeChecksum(requestCommand);
                    String messageText = requestCommand + checkSumStr + ";";

                    // Both PendingIntents use request code 0 with different actions, so they stay
                    // distinct; their results come back to smsSentReceiver and
                    // smsDeliveredReceiver.
                    PendingIntent pdi = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT_DAILY"), 0);
                    PendingIntent pdi2 = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVER_DAILY"), 0);

                    // Arms the timeout with showUpdateButton as its action before the message is
                    // handed over for sending.
                    startTimeout(
                            () -> showUpdateButton()
                    );

                    SmsHelper.sendQ10Query(
                            context,
                            selectedMachine.getCountryCode() + selectedMachine.getTeleDeviceNo(),
                            null,
                            messageText,
                            pdi,
                            pdi2
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reacts to the send result. Success starts the 120-second wait for a reply; each listed
     * failure closes the dialog, shows a reason and re-enables only the update button, so the date
     * arrows stay disabled. Other codes are ignored.
     */
    private BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
        public void onReceive(Context arg0, Intent arg1) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:

                    // The cancelled flag is set and timer stopped before the countdown replaces
                    // it, and smsDelivered is reset so delivery has to be reported again for this
                    // attempt.
                    cancelled = true;
                    if (timer != null) timer.cancel();
                    smsDelivered = false;

                    showProgressDialog();
                    // 120000 ms with one-second ticks gives about 120 ticks, each adding
                    // 100000/120000 ≈ 0.83 to the progress, filling the bar to about 100.
                    startTimer(120000);
                    break;

                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    cancelProgressDialog();
                    switchOffText.setText(context.getString(R.string.data_not_sent_label));
                    updateButton.setEnabled(true);
                    break;

                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    cancelProgressDialog();
                    switchOffText.setText(context.getString(R.string.no_service_label));
                    updateButton.setEnabled(true);
                    break;

                case SmsManager.RESULT_ERROR_NULL_PDU:
                    cancelProgressDialog();
                    switchOffText.setText(context.getString(R.string.data_not_sent_label));
                    updateButton.setEnabled(true);
                    break;

                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    cancelProgressDialog();
                    switchOffText.setText(context.getString(R.string.airplane_mode_label));
                    updateButton.setEnabled(true);
                    break;
            }
        }
    };

    private BroadcastReceiver smsDeliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Toast.makeText(DailyEuFragment.this.context, DailyEuFragment.this.context.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                    Logger.logInfo(logTag, "SMS delivered for EU update");

                    smsDelivered = true;

                    // The dialog's message changes on delivery only when Constants.ENABLE_FLAG is
                    // set and the dialog is still showing.
                    if (Constants.ENABLE_FLAG) {
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.setMessage(DailyEuFragment.this.context.getString(R.string.eu_update) + " - " + DailyEuFragment.this.context.getString(R.string.sms_step2_complete));
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    Logger.logInfo(logTag, "SMS not delivered");
                    break;
                default:
                    Logger.logInfo(logTag, "something went wrong");
                    break;
            }
        }
    };

    /**
     * Shows the horizontal dialog only when the host activity is not finishing and the dialog is
     * not already up, so a second call mid-wait leaves the existing progress untouched. Casting
     * context to Activity assumes the inflated view's context is the activity; any exception is
     * caught.
     */
    private void showProgressDialog() {
        Logger.logInfo(logTag, "in showProgressDialog");

        try {
            if (!((Activity) context).isFinishing()) {
                if ((progressDialog != null) && (!progressDialog.isShowing())) {
                    progressDialog.setProgress(0);
                    progressDialog.setMessage(context.getString(R.string.progress_dialog_msg));
                    // Back can dismiss the dialog but touches outside it can't; number and percent
                    // text are hidden, leaving only the bar.
                    progressDialog.setCancelable(true);
                    progressValue = 0;
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgressNumberFormat(null);
                    progressDialog.setProgressPercentFormat(null);
                    progressDialog.setTitle(context.getString(R.string.progress_dialog_title));
                    progressDialog.show();
                    Logger.logInfo(logTag, "in showProgressDialog. mProgressDialog shown");
                    progressDialog.setProgress(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the dialog and resets progress, skipped when the activity is finishing or the dialog
     * is not showing.
     */
    private void cancelProgressDialog() {
        Logger.logInfo(logTag, "in cancelProgressDialog");
        try {
            if (!((Activity) context).isFinishing()) {
                if ((progressDialog != null) && (progressDialog.isShowing())) {
                    progressValue = 0;
                    progressDialog.setProgress(0);
                    progressDialog.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts down for miliSecond with one-second ticks. Each tick advances the bar and checks
     * SettingsCache's active flag; a true flag triggers a reload and restores the UI, without
     * cancelling the countdown, which keeps ticking until onFinish or a cancel elsewhere.
     */
    private void startTimer(long miliSecond) {
        countDownTimer = new CountDownTimer(miliSecond, 1000) {
            public void onTick(long millisUntilFinished) {
                Logger.logInfo(logTag, "in startEUCDTimerDaily. in onTick");
                progressValue = progressValue + 100000f / miliSecond;
                progressDialog.setProgress((int) progressValue);
                timerRunning = true;

                if (SettingsCache.getInstance().isActive()) {
                    Logger.logInfo(logTag, "in startEUCDTimerDaily. in onTick. in if(" +
                            "isFLAG_Q10_QUERY_RESPONSE_RECEIVED())");

                    refreshDailyReport();
                    cancelProgressDialog();
                    switchOffText.setText("");
                    enableButtons();
                }
            }

            // At the end, if the flag is still false no reply was seen, so the status text says
            // whether the SMS was delivered without a reply or never reached the machine; the
            // dialog is closed and the controls unlocked either way.
            public void onFinish() {
                timerRunning = false;

                if (!SettingsCache.getInstance().isActive()) {
                    Logger.logInfo(logTag, "in if in onFinish in startEUCDTimerDaily");

                    if (smsDelivered) {
                        switchOffText.setText(context.getString(R.string.sms_deliver_but_no_reply));
                    } else {
                        switchOffText.setText(context.getString(R.string.tractor_switched_of_or_out_of_coverage_msg));
                    }

                    lastUpdateText.setText(getLastUpdateTime());
                } else {
                    Logger.logInfo(logTag, "in else of if in onFinish in startEUCDTimerDaily");
                }

                cancelProgressDialog();
                enableButtons();
            }
        }.start();


        // The active flag is cleared right after the countdown starts, so only a change made
        // during the countdown counts as a reply in onTick and onFinish.
        SettingsCache.getInstance().setActive(false);
    }
}
