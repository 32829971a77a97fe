/*
 * Shows on a Google map where tractors have been on one chosen day, either for one selected
 * machine or for the whole fleet, and can ask machines for fresh positions by SMS. Stored
 * positions come from TractorLocationDao. An update sends a Q3 query through SmsHelper; four
 * broadcast receivers handle the sent and delivered results, and a MachineTraceTask or
 * FleetTraceTask then polls SettingsCache once a second until replies arrive or a 120000 ms
 * timeout ends the wait. All drawing goes through showCustomMarker and moveCameraForMarkers. State
 * is shared with other code through SettingsCache (selected tractor, reply lists, trace button
 * flag) and through static fields such as pd and displayDate.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.alert.model.MachineLocation;
import app.session.SettingsCache;
import app.sms2.SmsHelper;
import app.alerts.store.EngineUtiReportStore;
import app.alerts.store.TractorDao;
import app.alerts.store.TractorLocationDao;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DatePickerFragment;
import app.util2.DateUtils;
import app.util2.Logger;

import com.wellatec.jdtelelinkmobile.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Besides receiving the map, the class implements TimeoutFragment.Callback. onDone is the handler
 * passed to startTimeout before each SMS goes out.
 */
public class TraceFragment extends TimeoutFragment implements OnMapReadyCallback, TimeoutFragment.Callback  {

    /**
     * Full tractor list. onCreateView loads it only when the cached selection is a Machine, so
     * that the selection can be looked up by id.
     */
    public ArrayList<MachineInfo> machineList;
    /**
     * Reassigned from TractorLocationDao.getInstance before every read of stored locations, so it
     * always refers to the store used by the latest query.
     */
    public EngineUtiReportStore locationStore;
    /**
     * Running machine trace, kept so that cancelMachineTraceAfterTimeout can cancel it. It stays
     * null until a sent broadcast with RESULT_OK starts the first one.
     */
    public MachineTraceTask machineTraceTask;
    public MachineInfo selectedMachine;
    public TextView errorText, headerText;
    public RelativeLayout titleBarLayout;
    public TextView dateText;
    /**
     * Day being shown, in the ddMMyyyy form that updateDateDisplay parses. Every stored-location
     * query and every today check compares against this string.
     */
    public String queryDate;
    public TextView mapViewToggle;
    public Context context;

    /**
     * Static, so the Resources read in initFragUITrace are shared by every instance of the
     * fragment.
     */
    public static Resources resources;

    public Button updateButton;
    /**
     * messageHandler schedules the hiding of the error banner. timerHandler carries the task
     * timeouts and the progress ticks posted from the background threads.
     */
    public Handler messageHandler;
    public Handler timerHandler;
    public static final String TAG = TraceFragment.class.getSimpleName();

    public TractorDao tractorLocDao;

    public GoogleMap googleMap;
    /**
     * Current map type as toggleMapType tracks it. It starts at 0, which is not MAP_TYPE_HYBRID,
     * so the first toggle switches the map to hybrid.
     */
    public int mapType;
    /**
     * Length of markerColors, used as the modulus when colours are cycled per machine.
     */
    public int markerColorCount;
    /**
     * Percentage shown by pd. Each background tick adds 0.8333333, so 120 one-second ticks reach
     * about 100, matching the 120000 ms timeouts.
     */
    public float progress;

    public static String satTypeLabel;
    public static String mapTypeLabel;
    /**
     * dd-MM-yyyy form of queryDate, used in the no-record banners. It keeps its last value if
     * parsing fails.
     */
    public static String displayDate;

    /**
     * One dialog shared by every instance. initFragUITrace replaces it, and showing and cancelling
     * go through showProgressDialog and cancelProgressDialog, which check its state first.
     */
    public static ProgressDialog pd;
    /**
     * Number of fleet machines sent a Q3 query in the latest sendQ3FleetTrace. FleetTraceTask
     * waits until this many replies are stored.
     */
    public int pendingResponses;

    /**
     * Fleet machines in the order used for colour cycling. initFragUITrace refills it from
     * TractorDao.
     */
    public ArrayList<MachineInfo> fleetMachines = new ArrayList<>();

    public LatLng DEFAULT_COORDINATES = new LatLng(18.577844270649187, 73.92905216664076);
    /**
     * Colour used when a caller gives none. It is passed to GradientDrawable as it stands.
     */
    public int defaultColor = -99999;

    /**
     * Loop guards for the two polling tasks. The timeout paths set them to false to end the waits,
     * and each task's onPreExecute sets its own back to true.
     */
    public boolean waitingFleetTrace = true, waitingMachineTrace = true;
    /**
     * Set by isQ3QuerySendRequired. FleetTraceTask waits for replies under a timeout only when
     * this is true; otherwise it cancels the wait at once.
     */
    public boolean showCustomDialog = false;
    /**
     * Chooses between fleet mode and single-machine mode in navigate, updateClickedTrace,
     * activityCreatedTrace and the marker labels.
     */
    public boolean fleetSelected = false;

    // set when onActivityCreated ran before the map was ready
    public boolean activityCreatedPending = false;

    /**
     * The picked date becomes queryDate, then the label, the update button and the map are
     * refreshed for that day.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    queryDate = DateUtils.getFormattedDate(year, monthOfYear, dayOfMonth);

                    updateDateDisplay();

                    navigate();
                }
            };

    @Override
    public void onMapReady(GoogleMap map) {
        Logger.logInfo(TAG, "in onMapReady for Trace. map: " + map);
        googleMap = map;
        moveCameraTo(DEFAULT_COORDINATES, 17.0F);
        if (activityCreatedPending) {
            activityCreatedPending = false;
            Logger.logInfo(TAG, "in onMapReady. activityCreatedTrace() method call not happened from onActivityCreated because mGoogleMap was not ready, so calling it now");
            activityCreatedTrace();
        }
    }

    public int yellowColor, redColor;
    public int[] markerColors;

    @Override
    public void onDone() {
        showErrorBanner(context.getString(R.string.data_not_sent_label));
        // Each failure path sets traceButtonEnabled to true, the same as every completion and timeout path
        // in this class.
        SettingsCache.traceButtonEnabled = true;
        cancelProgressDialog();
    }

    /**
     * Falls back to today when queryDate is null. It converts ddMMyyyy into dd-MM-yyyy for
     * displayDate and shows the today label instead of a date when queryDate equals
     * DateUtils.getTodayDate(). dateText and resources must already exist, so callers need
     * initFragUITrace to have run first.
     */
    public final void updateDateDisplay() {
        Logger.logInfo(TAG, "in setDate");
        if (queryDate == null) {
            queryDate = DateUtils.getTodayDate();
        }
        try {
            Date date = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).parse(queryDate);
            displayDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (queryDate.equalsIgnoreCase(DateUtils.getTodayDate())) {
            dateText.setText(resources.getString(R.string.today_label));
        } else {
            dateText.setText(displayDate);
        }
    }

    /**
     * Redraws stored locations for the current queryDate without sending any SMS. The update
     * button's state follows the date first.
     */
    public final void navigate() {
        Logger.logInfo(TAG, "in navigate");
        updateButtonState();
        if (fleetSelected) {
            Logger.logInfo(TAG, "in navigate. Fleet Trace");
            getAllMachinesLocationsAndShow();
        } else {
            Logger.logInfo(TAG, "in navigate. machine Trace");
            showAllLocationsOfSelectedMachine();
        }
    }

    public boolean isSMSDelivered = false;

    /**
     * Handles the sent result of a single-machine Q3 SMS. It is reached through the
     * SMS_SENT_MACHINE_TRACE action registered in onResume.
     */
    public BroadcastReceiver machineSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // Marks the inherited timeout as cancelled and cancels its timer, if one
                    // exists, now that the SMS has been sent.
                    cancelled = true;
                    if(timer != null)
                        timer.cancel();
                    Logger.logInfo(TAG, "in mMachineTraceSmsSentReceiver. case RESULT_OK");
                    // Reset so that only a delivery report arriving after this point makes the
                    // timeout path show the delivered-but-no-reply message.
                    isSMSDelivered = false;
                    // The polling task starts here rather than at sending time, so the wait begins
                    // only once the SMS is confirmed sent.
                    machineTraceTask = (MachineTraceTask) new MachineTraceTask().execute();

                    if (Constants.ENABLE_FLAG && pd != null) {
                        if (pd.isShowing()) {
                            Logger.logInfo(TAG, "in mMachineSmsDeliverReceiver. case RESULT_OK. in if showing step1 toast");
                            pd.setMessage(
                                    TraceFragment.this.context.getString(R.string.trace_update) + " - " +
                                            TraceFragment.this.context.getString(R.string.sms_step1_complete));
                        }
                    }
                    break;
                // Each failure shows a banner for its cause and closes the dialog. No
                // MachineTraceTask is started, so nothing else is left waiting.
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Logger.logError(TAG, "in mMachineTraceSmsSentReceiver. case RESULT_ERROR_GENERIC_FAILURE");
                    showErrorBanner(TraceFragment.this.context.getString(R.string.data_not_sent_label));
                    SettingsCache.traceButtonEnabled = true;
                    cancelProgressDialog();
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Logger.logError(TAG, "in mMachineTraceSmsSentReceiver. case RESULT_ERROR_NO_SERVICE");
                    showErrorBanner(TraceFragment.this.context.getString(R.string.no_service_label));
                    SettingsCache.traceButtonEnabled = true;
                    cancelProgressDialog();
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Logger.logError(TAG, "in mMachineTraceSmsSentReceiver. case RESULT_ERROR_NULL_PDU");
                    showErrorBanner(TraceFragment.this.context.getString(R.string.data_not_sent_label));
                    SettingsCache.traceButtonEnabled = true;
                    cancelProgressDialog();
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Logger.logError(TAG, "in mMachineTraceSmsSentReceiver. case RESULT_ERROR_RADIO_OFF");
                    showErrorBanner(TraceFragment.this.context.getString(R.string.airplane_mode_label));
                    SettingsCache.traceButtonEnabled = true;
                    cancelProgressDialog();
                    break;
                // Other result codes are only logged, and the dialog stays open.
                default:
                    Logger.logError(TAG, "in smsSentReceiver. case default");
                    break;
            }
        }
    };

    /**
     * Only gives feedback. The delivery report sets isSMSDelivered, which
     * cancelMachineTraceAfterTimeout uses to choose its banner.
     */
    public BroadcastReceiver machineDeliverReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent arg1) {
            switch (getResultCode()) {

                case Activity.RESULT_OK:
                    Toast.makeText(
                            TraceFragment.this.context,
                            TraceFragment.this.context.getString(R.string.sms_delivered),
                            Toast.LENGTH_SHORT).show();
                    Logger.logInfo(TAG, "SMS delivered for tractor trace");
                    isSMSDelivered = true;

                    if (Constants.ENABLE_FLAG && pd != null) {
                        if (pd.isShowing()) {
                            Logger.logInfo(TAG, "in mMachineSmsDeliverReceiver. case RESULT_OK. in if showing step2 toast");
                            pd.setMessage(
                                    TraceFragment.this.context.getString(R.string.trace_update) + " - " +
                                            TraceFragment.this.context.getString(R.string.sms_step2_complete));
                        }
                    }

                    break;
                case Activity.RESULT_CANCELED:
                    Logger.logInfo(TAG, "SMS not delivered");
                    break;
                default:
                    Logger.logInfo(TAG, "something went wrong");
                    break;
            }

        }
    };

    /**
     * True until the first sent broadcast of a fleet batch is handled. sendQ3FleetTrace sets it
     * again for each machine it messages.
     */
    public boolean fleetSentPending = true;
    /**
     * Every fleet SMS uses the same action and request code 3, so the broadcasts cannot be told
     * apart by machine. Only the first RESULT_OK after a batch starts FleetTraceTask; later ones
     * are only logged.
     */
    public BroadcastReceiver fleetSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    cancelled = true;
                    if(timer != null)
                        timer.cancel();
                    if (fleetSentPending) {
                        Logger.logInfo(TAG, "in mFleetTrackSmsDeliverReceiver. in " +
                                "if(FLAG_FLEET_TRACE_SMS_SENT_FOR_NONE) - first FleetSMS sent");
                        fleetSentPending = false;
                        Toast.makeText(TraceFragment.this.context, TraceFragment.this.context.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                        Logger.logInfo(TAG, "in mMachineFleetSmsSentReceiver. SMS delivered for fleet track");
                        // Cleared here; fleetDeliverReceiver sets it once a delivery report comes
                        // in.
                        fleetResponseFlag = false;
                        // The task receives the per-machine stored lists built by
                        // sendQ3FleetTrace. It draws these for machines that have no fresh reply.
                        new FleetTraceTask(SettingsCache.fleetTraceSavedLocationsById).execute();

                        if (pd != null) {
                            if (pd.isShowing()) {
                                Logger.logInfo(TAG, "in mMachineFleetSmsSentReceiver. case RESULT_OK. in if showing step1 toast");
                                pd.setMessage(
                                        TraceFragment.this.context.getString(R.string.fleet_trace_update) + " - " +
                                                TraceFragment.this.context.getString(R.string.sms_step1_complete));
                            }
                        }
                    } else {
                        Logger.logInfo(TAG, "in mMachineFleetSmsSentReceiver. No action taken as " +
                                "FLAG_FLEET_TRACE_SMS_SENT_FOR_NONE is false");
                    }
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Logger.logError(TAG, "in mMachineTraceSmsSentReceiver. case RESULT_ERROR_GENERIC_FAILURE");
                    showErrorBanner(TraceFragment.this.context.getString(R.string.data_not_sent_label));
                    SettingsCache.traceButtonEnabled = true;
                    // With a single machine, the failed SMS was the whole batch, so the dialog
                    // closes at once. With more machines it stays open.
                    if(fleetMachines.size() == 1){
                        cancelProgressDialog();
                        break;
                    }
                    // with more than one machine this continues into the no-service handling
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Logger.logError(TAG, "in mMachineTraceSmsSentReceiver. case RESULT_ERROR_NO_SERVICE");
                    showErrorBanner(TraceFragment.this.context.getString(R.string.no_service_label));
                    SettingsCache.traceButtonEnabled = true;
                    if(fleetMachines.size() == 1){
                        cancelProgressDialog();
                    }

                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Logger.logError(TAG, "in mMachineTraceSmsSentReceiver. case RESULT_ERROR_NULL_PDU");
                    showErrorBanner(TraceFragment.this.context.getString(R.string.data_not_sent_label));
                    SettingsCache.traceButtonEnabled = true;
                    if(fleetMachines.size() == 1){
                        cancelProgressDialog();
                    }

                    break;
                // Radio off closes the dialog whatever the size of the fleet.
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Logger.logError(TAG, "in mMachineTraceSmsSentReceiver. case RESULT_ERROR_RADIO_OFF");
                    showErrorBanner(TraceFragment.this.context.getString(R.string.airplane_mode_label));
                    SettingsCache.traceButtonEnabled = true;
                    cancelProgressDialog();
                    break;
                default:
                    Logger.logError(TAG, "in smsSentReceiver. case default");
                    break;
            }
        }


    };

    /**
     * fleetDeliverPending makes the delivery receiver act once per batch, as fleetSentPending does
     * for sends. fleetResponseFlag records that a delivery report arrived.
     */
    public boolean fleetDeliverPending = true, fleetResponseFlag = false;

    public BroadcastReceiver fleetDeliverReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent arg1) {
            switch (getResultCode()) {

                case Activity.RESULT_OK:
                    if (fleetDeliverPending) {
                        Logger.logInfo(TAG, "in mFleetTrackSmsDeliverReceiver. in " +
                                "if(FLAG_FLEET_TRACE_SMS_DELIVER_FOR_NONE) - first FleetSMS delivered");
                        fleetDeliverPending = false;
                        Toast.makeText(
                                TraceFragment.this.context,
                                TraceFragment.this.context.getString(R.string.sms_delivered),
                                Toast.LENGTH_SHORT).show();
                        Logger.logInfo(TAG, "in mMachineFleetSmsDeliverReceiver. SMS delivered for tractor fleet trace");
                        fleetResponseFlag = true;

                        if (Constants.ENABLE_FLAG && pd != null) {
                            if (pd.isShowing()) {
                                Logger.logInfo(TAG, "in mFleetTrackSmsDeliverReceiver. case RESULT_OK. in if showing step2 toast");
                                pd.setMessage(
                                        TraceFragment.this.context.getString(R.string.fleet_trace_update) + " - " +
                                                TraceFragment.this.context.getString(R.string.sms_step2_complete));
                            }
                        }
                    } else {
                        Logger.logInfo(TAG, "in mFleetTrackSmsDeliverReceiver. No action taken as " +
                                "FLAG_FLEET_TRACE_SMS_DELIVER_FOR_NONE is false");
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    Logger.logWarning(TAG, "SMS not delivered");
                    break;
                default:
                    Logger.logWarning(TAG, "something went wrong");
                    break;
            }

        }

    };

    /**
     * Draws the selected machine's stored locations for queryDate in defaultColor.
     */
    public final void showAllLocationsOfSelectedMachine() {
        Logger.logInfo(TAG, "in showAllLocationsOfSelectedMachine. calling same with DEFAULT_INVALID_COLOR_CODE");
        showAllLocationsOfSelectedMachine(defaultColor);
    }

    /**
     * Reads the selected machine's stored locations for queryDate and draws them in the given
     * colour. When the list is null or empty it shows the no-record banner ending with displayDate
     * instead.
     */
    public final void showAllLocationsOfSelectedMachine(int color) {
        Logger.logInfo(TAG, "in showAllLocationsOfSelectedMachine(int)");
        ArrayList<MachineLocation> locations = (locationStore = TractorLocationDao.getInstance(context)).findByDate(selectedMachine, queryDate);
        if (locations != null && locations.size() > 0) {
            showAllLocations(selectedMachine, locations, color);
        } else {
            Logger.logInfo(TAG, "in traceClicked in else TODAY. locationList null or empty .showing error msg");
            showErrorBanner(context.getString(R.string.no_location_info_available) + "\n"
                    + context.getString(R.string.no_record_part_2) + " " + displayDate);
        }
    }

    @SuppressLint("NewApi")
    public final Marker showCustomMarker(LatLng position, String markerText, boolean draggable, int color,
                                         MachineLocation location, MachineInfo machine) {
        Logger.logError(TAG, "showCustomMarkerCreatedFromLayoutTrace ");
        String speed = location.getVehicleSpeed();
        Marker marker = null;
        try {
            View view = View.inflate(context, R.layout.custom_marker_layout, null);
            TextView markerTextView = (TextView) view.findViewById(R.id.tv_in_cutom_marker_layout);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setStroke(1, color);
            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                markerTextView.setBackgroundDrawable(drawable);
            } else {
                markerTextView.setBackground(drawable);
            }
            MarkerOptions options = new MarkerOptions();
            options.position(position);
            options.draggable(draggable);
            options.alpha(0.75F);
            // A bottom-centre anchor puts the lower edge of the bubble on the position.
            options.anchor(0.5F, 1.0F);
            Logger.logInfo(TAG, "in showCustomMarkerCreatedFromLayoutTrack. markerText: " + markerText);
            Logger.logInfo(TAG, "in showCustomMarkerCreatedFromLayoutTrack. markerText: " + markerText);
            // Speed goes on its own line: a label L with speed 12 becomes L, a line break, then
            // "12 km/h". A null speed leaves the label unchanged.
            if (speed != null) {
                markerText = markerText + "\n" + speed + " km/h";
            }
            Logger.logInfo(TAG, "in showCustomMarkerCreatedFromLayoutTrack. textPlusVS: " + markerText);
            markerTextView.setText(markerText);
            // %2f means a minimum width of 2 with the default six decimals, so a latitude of 18.5
            // shows as 18.500000, using the decimal mark of the default locale.
            String latText = String.format(Locale.getDefault(), "%2f", Double.valueOf(location.getLatitude()));
            Logger.logInfo(TAG, "in showCustomMarkerCreatedFromLayoutTrack. latText: " + latText);
            options.title(latText);
            String longText = String.format(Locale.getDefault(), "%2f", Double.valueOf(location.getLongitude()));
            Logger.logInfo(TAG, "in showCustomMarkerCreatedFromLayoutTrack. longText: " + longText);
            options.snippet(longText);
            // AppUtils.captureViewBitmap turns the inflated view, which is not attached to any
            // window, into the marker image.
            options.icon(BitmapDescriptorFactory.fromBitmap(AppUtils.captureViewBitmap(context, view)));
            if (googleMap != null) {
                marker = googleMap.addMarker(options);
            } else {
                Logger.logError(TAG, "in showCustomMarkerCreatedFromLayoutTrace. mGoogleMap null");
            }
            return marker;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The picker opens on the current day. The chosen date comes back through dateSetListener.
     */
    public final void showDatePicker() {
        DatePickerFragment datePicker = new DatePickerFragment();
        Calendar calendar = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.setArguments(args);
        datePicker.setOnDateSetListener(dateSetListener);
        datePicker.show(requireActivity().getSupportFragmentManager(), "DatePicker");
    }

    /**
     * Shows the message and schedules it to be hidden after 20000 ms. Any failure, such as views
     * not yet initialised, is caught and printed.
     */
    public final void showErrorBanner(String message) {
        try {
            Logger.logInfo(TAG, "in showErrTextMessage. msg: " + message);
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
            // When any hide runnable runs, it first drops every pending callback on
            // messageHandler. So if a second banner is shown 15 s after the first, it is hidden 5
            // s later, when the first banner's 20000 ms hide fires.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messageHandler != null) {
                        messageHandler.removeCallbacksAndMessages(null);
                    }
                    errorText.setText("");
                    errorText.setVisibility(View.INVISIBLE);
                }
            }, 20000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets and shows the shared dialog only when the activity is not finishing and the dialog is
     * not already showing. A second call while it is up does nothing, so progress is not reset in
     * the middle of a wait.
     */
    public final void showProgressDialog() {
        Logger.logInfo(TAG, "in showProgressDialog");
        try {
            if (!((Activity) context).isFinishing()) {
                if (pd != null && !pd.isShowing()) {
                    pd.setMessage(context.getString(R.string.progress_dialog_msg));
                    pd.setCancelable(false);
                    progress = 0.0F;
                    // Horizontal style with the number and percent formats set to null shows only
                    // a bar. Progress runs against the dialog's default maximum of 100.
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setProgress(0);
                    pd.setProgressNumberFormat(null);
                    pd.setProgressPercentFormat(null);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setTitle(context.getString(R.string.progress_dialog_title));
                    pd.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches between hybrid and normal. The button then shows the label and background of the
     * other type, the one a tap would switch to. Nothing happens while the map is null.
     */
    public final void toggleMapType() {
        try {
            if (googleMap != null) {
                if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapType = GoogleMap.MAP_TYPE_NORMAL;
                    mapViewToggle.setText(satTypeLabel);
                    mapViewToggle.setBackgroundResource(R.drawable.sat_view);
                    mapViewToggle.setTextColor(ContextCompat.getColor(context, R.color.white));
                    mapViewToggle.setTextSize(13.0F);
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mapType = GoogleMap.MAP_TYPE_HYBRID;
                    mapViewToggle.setText(mapTypeLabel);
                    mapViewToggle.setBackgroundResource(R.drawable.map_view);
                    mapViewToggle.setTextColor(ContextCompat.getColor(context, R.color.black));
                    mapViewToggle.setTextSize(14.0F);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the update button: it clears the banner and map, records the request, and then
     * either draws stored data or sends Q3 SMS, depending on mode and on how recent the last fixes
     * are.
     */
    public final void updateClickedTrace() {
        clearOldDataTrace();
        markRequestSent();
        if (fleetSelected) {
            Logger.logInfo(TAG, "in updateClickedTrace. in FLEET_SELECTED");
            setHeaderText(context.getString(R.string.fleet_label),
                    context.getString(R.string.trace_label));
            // If any fleet machine lacks a recent fix, a fleet-wide SMS round starts; otherwise
            // stored data is drawn directly.
            if (isQ3QuerySendRequired()) {
                sendQ3FleetTrace();
            } else {
                getAllMachinesLocationsAndShow();
            }
        } else {
            Logger.logInfo(TAG, "in updateClickedTrace. in else.  MACHINE+TRACE. TODAY");
            if (selectedMachine != null) {
                setHeaderText(selectedMachine.getMachineName(), context.getString(R.string.trace_label));
                MachineLocation latest = (locationStore = TractorLocationDao.getInstance(context)).findLatest(selectedMachine);
                Logger.logInfo(TAG, "in updateClickedTrace for tractor trace. latest location: " + latest);
                // A last fix that passes DateUtils.isTimeLessThan with 180 is drawn from storage
                // in red, and no SMS is sent.
                if (latest != null && DateUtils.isTimeLessThan(latest.getFixTime(), 180)) {
                    Logger.logInfo(TAG, "in updateClickedTrace for tractor trace. in if isTimeLessThan");
                    showAllLocationsOfSelectedMachine(redColor);
                } else {
                    Logger.logInfo(TAG, "in traceClicked in else. MACHINE+TRACE TODAY. in else");
                    // sendQ3SmsMachineTrace calls showProgressDialog again, which does nothing
                    // because the dialog is already showing.
                    showProgressDialog();
                    sendQ3SmsMachineTrace();
                }
            } else {
                Logger.logError(TAG, "in updateClickedTrace, in else. mSelectedMachine is null");
            }
        }
    }

    /**
     * Draws from storage only: every fleet machine in its cycled colour, or the selected machine
     * in yellow. In machine mode nothing is drawn when selectedMachine is null.
     */
    public final void activityCreatedTrace() {
        Logger.logInfo(TAG, "in activityCreatedTrace");
        if (fleetSelected) {
            Logger.logInfo(TAG, "in activityCreatedTrace Trace. in if(FLEET_SELECTED)");
            getAllMachinesLocationsAndShow();
        } else {
            Logger.logInfo(TAG, "in activityCreatedTrace Trace. in else of if(FLEET_SELECTED)");
            if (selectedMachine != null) {
                showAllLocationsOfSelectedMachine(yellowColor);
            }
        }
    }

    public final void setDateClickListener() {
        titleBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
    }

    /**
     * Ends a fleet wait: it re-enables the trace button, closes the dialog and clears
     * waitingFleetTrace. FleetTraceTask's loop then exits at its next check, and onPostExecute
     * draws whatever has arrived.
     */
    public final void cancelFleetTraceAfterTimeout() {
        try {
            Logger.logInfo(TAG, "in cancelAfterTimeout_AsyncGetLatestAllQ3LocationsOfMachine_Fleet_Trace");
            SettingsCache.traceButtonEnabled = true;
            Logger.logInfo(TAG,
                    "in cancelAfterTimeout_AsyncGetLatestAllQ3LocationsOfMachine_Fleet_Trace. ETController.TRACE_BTN_ENABLE made true");
            cancelProgressDialog();
            waitingFleetTrace = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Timeout path for a single-machine trace. It stops the wait, explains why no reply came, and
     * falls back to the stored locations for queryDate in defaultColor.
     */
    public final void cancelMachineTraceAfterTimeout(boolean mayInterrupt, MachineInfo machine) {
        try {
            Logger.logInfo(TAG, "in cancelAsyncGetLocationsByQueryAfterTimeout_MACHINE_TRACE");
            SettingsCache.traceButtonEnabled = true;
            Logger.logInfo(TAG,
                    "in cancelAsyncGetLocationsByQueryAfterTimeout_MACHINE_TRACE. ETController.TRACE_BTN_ENABLE made true");
            cancelProgressDialog();
            // Cancelling the AsyncTask means its onPostExecute does not run (AsyncTask calls
            // onCancelled instead), so this method draws the stored locations itself below.
            // Setting waitingMachineTrace to false also ends the polling loop.
            machineTraceTask.cancel(mayInterrupt);
            waitingMachineTrace = false;
            // A device key is the country code followed by the tele device number. The same
            // concatenation is used for sending and for the q3RepliedDevices and
            // q3LocationsByDevice lookups.
            if (!SettingsCache.q3RepliedDevices.contains(machine.getCountryCode() + machine.getTeleDeviceNo())) {
                if (isSMSDelivered) {
                    showErrorBanner(context.getString(R.string.sms_deliver_but_no_reply));
                } else {
                    showErrorBanner(context.getString(R.string.tractor_switched_of_or_out_of_coverage_msg_msg));
                }
            } else {
                Logger.logInfo(TAG, "in cancelAsyncGetLocationsByQueryAfterTimeout_MACHINE_TRACE in else");
            }
            Logger.logInfo(TAG, "in cancelAsyncGetLocationsByQueryAfterTimeout_MACHINE_TRACE showing last locations from db");
            ArrayList<MachineLocation> locations = (locationStore = TractorLocationDao.getInstance(context)).findByDate(machine, queryDate);
            if (locations != null && locations.size() > 0) {
                showAllLocations(machine, locations);
            } else {
                Logger.logInfo(TAG,
                        "in cancelAsyncGetLocationsByQueryAfterTimeout_MACHINE_TRACE. locationList null or empty");
                showErrorBanner(context.getString(R.string.no_location_info_available)
                        + context.getString(R.string.no_record_part_2) + displayDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also resets progress to 0, so the next showing starts from an empty bar.
     */
    public final void cancelProgressDialog() {
        Logger.logInfo(TAG, "in cancelProgressDialog");
        try {
            if (!((Activity) context).isFinishing()) {
                if (pd != null && pd.isShowing()) {
                    progress = 0.0F;
                    pd.setProgress(0);
                    pd.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every marker; does nothing while the map is not ready.
     */
    public final void clearMap() {
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    /**
     * Hides the banner and empties the map before new data is drawn, so old markers never mix with
     * the new day or machine.
     */
    public void clearOldDataTrace() {
        Logger.logInfo(TAG, "in clearOldDataTrace");
        errorText.setText("");
        errorText.setVisibility(View.INVISIBLE);
        clearMap();
    }

    /**
     * Sets the fleet header and draws all fleet machines from storage.
     */
    public void fleetSelectedTraceTractor() {
        Logger.logInfo(TAG, "in fleetSelectedTraceTractor");
        setHeaderText(context.getString(R.string.fleet_label));
        activityCreatedTrace();
    }

    /**
     * Marker label time, formatted by DateUtils.formatTime12Hour from the location's time value.
     */
    public static String formatLocationTime(MachineLocation location) {
        return DateUtils.formatTime12Hour(location.getTime());
    }

    /**
     * Shows the dialog (which does nothing if it is already showing) and starts a thread that
     * sleeps 120000 ms and then only logs.
     */
    public final void handlePd() {
        Logger.logInfo(TAG, "in handlePd");
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(120000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.logInfo(TAG, "in handlePd. ETController.TRACE_UPDATE_FINISHED made true after sleep");
            }
        }).start();
    }

    // the update button is only offered for today's date
    public final void updateButtonState() {
        if (isToday()) {
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(true);
        } else {
            updateButton.setVisibility(View.INVISIBLE);
            updateButton.setEnabled(false);
        }
    }

    public final void hideToggleBtn() {
        mapViewToggle.setVisibility(View.GONE);
        Logger.logError(TAG, "in hideToggleBtn. Hided toggle btn");
    }

    /**
     * Creates the views, handlers, dialog, colours and labels that the rest of the class relies
     * on, so it must run before them. onCreateView calls it once for each new view. Any exception
     * stops the remaining setup and is only printed.
     */
    public final void initFragUITrace(View view) {
        Logger.logInfo(TAG, "in initFragUITrace");
        try {
            // The map is requested first but arrives later through onMapReady.
            initMap();
            pd = new ProgressDialog(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog));
            messageHandler = new Handler();
            timerHandler = new Handler();
            resources = getResources();
            Button leftButton = (Button) view.findViewById(R.id.mBtnNavLeftTitleBar);
            errorText = (TextView) view.findViewById(R.id.tv_trace_err_msg);
            dateText = (TextView) view.findViewById(R.id.mTVDateTitleBar);
            mapViewToggle = (TextView) view.findViewById(R.id.tv_map_view);
            headerText = (TextView) view.findViewById(R.id.tv_header_trace);
            updateButton = (Button) view.findViewById(R.id.mBtnUpdateTrace);
            Button rightButton = (Button) view.findViewById(R.id.mBtnNavRightTitleBar);
            titleBarLayout = (RelativeLayout) view.findViewById(R.id.mRLMiddleTitleBarInner);
            redColor = ContextCompat.getColor(context, R.color.red);
            yellowColor = ContextCompat.getColor(context, R.color.yellow);
            // markerColors and its length come from one resource array. Colour cycling uses index
            // % length.
            markerColorCount = (markerColors = resources.getIntArray(R.array.color_array_map_marker)).length;
            DEFAULT_COORDINATES = new LatLng(18.515252, 73.929052);
            mapTypeLabel = resources.getString(R.string.map_type);
            satTypeLabel = resources.getString(R.string.sat_type);
            queryDate = DateUtils.getTodayDate();
            queryDate = DateUtils.getTodayDate();
            updateDateDisplay();
            setDateClickListener();
            // fleetMachines is cleared first, so machines are not listed twice on re-entry.
            if (fleetMachines != null) {
                fleetMachines.clear();
                fleetMachines.addAll(TractorDao.getInstance(context).getAllTractors());
                Logger.logInfo(TAG, "mMachineList 2 size: " + fleetMachines.size());
            }
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateClickedTrace();
                }
            });
            mapViewToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMapType();
                }
            });
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateLeftTrace();
                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateRightTrace();
                }
            });
            // With a machine selected, the header shows "fleet:name" in fleet mode and only the
            // name otherwise.
            if (selectedMachine != null) {
                if (fleetSelected) {
                    setHeaderText(context.getString(R.string.fleet_label), selectedMachine.getMachineName());
                } else {
                    setHeaderText(selectedMachine.getMachineName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the nested SupportMapFragment and requests the map asynchronously. requireNonNull
     * turns a missing fragment into an exception that is caught and logged.
     */
    public final void initMap() {
        try {
            MapsInitializer.initialize(context);
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.map_fragment_trace);
            Objects.requireNonNull(fragment);
            ((SupportMapFragment) fragment).getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Exception e: " + e.getMessage());
        }
    }

    /**
     * queryDate must not be null here; initFragUITrace and updateDateDisplay both set it.
     */
    public final boolean isToday() {
        return queryDate.equalsIgnoreCase(DateUtils.getTodayDate());
    }

    // true when at least one fleet machine has no recent location
    public final boolean isQ3QuerySendRequired() {
        Logger.logInfo(TAG, "in ifQ3QuerySendRequired_toShowCustDialog");
        boolean required = false;
        showCustomDialog = false;
        // The loop does not stop at the first stale machine, and showCustomDialog ends up true
        // under the same condition as the result. An empty fleet returns false.
        for (MachineInfo machine : fleetMachines) {
            MachineLocation latest = (locationStore = TractorLocationDao.getInstance(context)).findLatest(machine);
            if (latest != null && DateUtils.isTimeLessThan(latest.getFixTime(), 180)) {
                continue;
            }
            showCustomDialog = true;
            required = true;
        }
        Logger.logInfo(TAG, "in ifQ3QuerySendRequired_toShowCustDialog. returning: " + required);
        return required;
    }

    /**
     * Resets the date to today and the camera to DEFAULT_COORDINATES at zoom 12 before redrawing.
     * selectedMachine must not be null, because its name is read directly.
     */
    public void machineSelectedFromDrawerTrace() {
        Logger.logInfo(TAG, "in machineSelectedFromDrawerTrace");
        if (fleetSelected) {
            Logger.logInfo(TAG, "in machineSelectedFromDrawerTrace, FLEET_SELECTED");
            setHeaderText(context.getString(R.string.fleet_label), selectedMachine.getMachineName());
        } else {
            Logger.logInfo(TAG, "in machineSelectedFromDrawerTrace, in else");
            setHeaderText(selectedMachine.getMachineName());
        }
        queryDate = DateUtils.getTodayDate();
        updateDateDisplay();
        moveCameraTo(DEFAULT_COORDINATES, 12.0F);
        clearOldDataTrace();
        activityCreatedTrace();
    }

    /**
     * Fits the camera to the bounding box of all markers with 100 px of padding. A null or empty
     * list leaves the camera where it is.
     */
    public final void moveCameraForMarkers(ArrayList<Marker> markers) {
        try {
            Logger.logInfo(TAG, "in moveCameraForMarkerListTrace");
            if (markers != null && markers.size() > 0) {
                Logger.logInfo(TAG, "in moveCameraForMarkerListTrace. markerList.size: " + markers.size());
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : markers) {
                    builder.include(marker.getPosition());
                }
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                if (googleMap != null) {
                    // moveCamera right after animateCamera puts the camera on the same bounds at
                    // once.
                    googleMap.animateCamera(update);
                    googleMap.moveCamera(update);
                } else {
                    Logger.logError(TAG, "in moveCameraForMarkerListTrack. mGoogleMap null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If googleMap is still null the call throws, and the catch hides the map-type toggle.
     */
    public final void moveCameraTo(LatLng position, float zoom) {
        try {
            CameraUpdate center = CameraUpdateFactory.newLatLng(position);
            Logger.logInfo(TAG, "latLng: " + position + "\tcenter: " + center);
            CameraUpdate zoomUpdate = CameraUpdateFactory.zoomTo(zoom);
            googleMap.moveCamera(center);
            googleMap.animateCamera(zoomUpdate);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "in moveCameraTo. Hiding toggle btn" + e.getMessage());
            hideToggleBtn();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logInfo(TAG, "in onActivityCreated");
        if (selectedMachine != null) {
            if (googleMap != null) {
                activityCreatedTrace();
            } else {
                Logger.logError(TAG,
                        "in onActivityCreated. mGoogleMap null, so activityCreatedTrace not called. It should get called later from onMapReady()");
                activityCreatedPending = true;
            }
        } else {
            Logger.logError(TAG, "in onActivityCreated. mSelectedMachine null. And mGoogleMap: " + googleMap);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trace_tab_layout, container, false);
        context = view.getContext();
        selectedMachine = SettingsCache.selectedTractor;
        // A Machine selection is replaced by the entry with the same id from TractorDao's list, so
        // the fragment works with that list's object.
        if (selectedMachine instanceof Machine) {
            machineList = TractorDao.getInstance(context).getAllTractors();
            selectedMachine = AppUtils.findMachineById(machineList, selectedMachine.getMachineId());
        }
        initFragUITrace(view);
        confirm(this);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            context.unregisterReceiver(machineSentReceiver);
            context.unregisterReceiver(machineDeliverReceiver);
            context.unregisterReceiver(fleetSentReceiver);
            context.unregisterReceiver(fleetDeliverReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            context.registerReceiver(machineSentReceiver, new IntentFilter("SMS_SENT_MACHINE_TRACE"));
            context.registerReceiver(machineDeliverReceiver, new IntentFilter("SMS_DELIVER_MACHINE_TRACE"));
            context.registerReceiver(fleetSentReceiver, new IntentFilter("SMS_SENT_FLEET_TRACE"));
            context.registerReceiver(fleetDeliverReceiver, new IntentFilter("SMS_DELIVER_FLEET_TRACE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps one day back and redraws from storage.
     */
    public final void navigateLeftTrace() {
        Logger.logInfo(TAG, "in navigateLeftTrace");
        clearOldDataTrace();
        // Stepping back past the 91-day limit wraps to today; with navigateRightTrace this makes
        // date stepping circular.
        if (DateUtils.isOlderThan91Days(queryDate = DateUtils.getPreviousDay(queryDate))) {
            queryDate = DateUtils.getTodayDate();
        }
        updateDateDisplay();
        navigate();
    }

    /**
     * From today, a step forward wraps to 90 days ago; any other day simply advances by one.
     */
    public final void navigateRightTrace() {
        Logger.logInfo(TAG, "in navigateRightTrace");
        clearOldDataTrace();
        if (isToday()) {
            queryDate = DateUtils.getDate90DaysAgo();
        } else {
            queryDate = DateUtils.getNextDay(queryDate);
        }
        updateDateDisplay();
        navigate();
    }

    /**
     * Clears q3LocationsByDevice so that MachineTraceTask reads only replies from this round, then
     * sends the query. The outcome returns through machineSentReceiver and machineDeliverReceiver.
     * selectedMachine must not be null.
     */
    public final void sendQ3SmsMachineTrace() {
        Logger.logInfo(TAG, "### in sendQ3SMS_MACHINE_TARCE");
        showProgressDialog();
        SettingsCache.q3LocationsByDevice = new HashMap<>();
        // Request code 0 with fixed actions means every send reuses the same pair of
        // PendingIntents.
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT_MACHINE_TRACE"), 0);
        PendingIntent deliveryIntent = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVER_MACHINE_TRACE"), 0);
        // startTimeout is called before the SMS is sent, so onDone still runs if neither the
        // sent nor the delivered broadcast ever arrives.
        startTimeout(this::onDone);
        SmsHelper.sendTractorLocationQ3Query(context, selectedMachine.getCountryCode() + selectedMachine.getTeleDeviceNo(), null, sentIntent, deliveryIntent);
    }

    /**
     * Sends one Q3 SMS to each fleet machine that has no recent fix and counts them in
     * pendingResponses. The first sent broadcast then starts FleetTraceTask.
     */
    public final void sendQ3FleetTrace() {
        Logger.logInfo(TAG, "in sendQ3_Fleet_Trace");
        showProgressDialog();
        pendingResponses = 0;
        // The stored lists for queryDate are saved per machine id before sending.
        // fleetSentReceiver hands this SparseArray to FleetTraceTask.
        SettingsCache.fleetTraceSavedLocationsById = new SparseArray<>();
        waitingFleetTrace = true;
        for (MachineInfo machine : fleetMachines) {
            int machineId = machine.getMachineId();
            ArrayList<MachineLocation> locations = (locationStore = TractorLocationDao.getInstance(context)).findByDate(machine, queryDate);
            SettingsCache.fleetTraceSavedLocationsById.put(machineId, locations);
            MachineLocation latest = locationStore.findLatest(machine);
            // Machines with a location newer than the 180 limit get no SMS and are not counted in
            // pendingResponses. Their stored locations are still kept in fleetTraceSavedLocationsById so they
            // can be drawn.
            if (latest != null && DateUtils.isTimeLessThan(latest.getFixTime(), 180)) {
                continue;
            }
            PendingIntent sentIntent = PendingIntent.getBroadcast(context, 3, new Intent("SMS_SENT_FLEET_TRACE"), 0);
            PendingIntent deliveryIntent = PendingIntent.getBroadcast(context, 3, new Intent("SMS_DELIVER_FLEET_TRACE"), 0);
            // Reset before each send, so the first sent and delivered broadcasts of the batch are
            // handled.
            fleetSentPending = true;
            fleetDeliverPending = true;
            startTimeout(this::onDone);
            // FleetTraceTask waits until fleetTraceLocationsById holds this many entries. If every
            // machine is skipped, the count stays 0 and the wait ends right away.
            pendingResponses++;
            SmsHelper.sendTractorLocationQ3Query(context, machine.getCountryCode() + machine.getTeleDeviceNo(), null, sentIntent, deliveryIntent);
        }
        Logger.logInfo(TAG, "in sendQ3_Fleet_Trace. COUNT_OF_MACHINE_FLEET_TRACE_RESPONSE_WAITING: " + pendingResponses);
    }

    /**
     * Records an "R" usage entry, under "FleetTrace" in fleet mode or under the device key
     * otherwise. A null selectedMachine causes a NullPointerException, which is caught.
     */
    public final void markRequestSent() {
        try {
            if (fleetSelected) {
                AppUtils.appendUsageString(context, "FleetTrace", "R");
            } else {
                AppUtils.appendUsageString(context, selectedMachine.getCountryCode() + selectedMachine.getTeleDeviceNo(), "R");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public final void setHeaderText(String title) {
        headerText.setText(title);
    }

    /**
     * Joins title and subtitle with a colon and no spaces, as "title:subtitle".
     */
    public final void setHeaderText(String title, String subtitle) {
        headerText.setText(title + ":" + subtitle);
    }

    /**
     * Draws the locations in defaultColor.
     */
    public final void showAllLocations(MachineInfo machine, ArrayList<MachineLocation> locations) {
        showAllLocations(machine, locations, defaultColor);
    }

    /**
     * Fleet-mode labels show only the time; single-machine labels put the machine name above it.
     * Null markers, from a map that is not ready or an icon that failed, are left out of the
     * camera fit. locations must not be null.
     */
    public final void showAllLocations(MachineInfo machine, ArrayList<MachineLocation> locations, int color) {
        Logger.logInfo(TAG, "in showAllLocations");
        ArrayList<Marker> markers = new ArrayList<>(locations.size());
        for (MachineLocation location : locations) {
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            Marker marker;
            if (fleetSelected) {
                marker = showCustomMarker(position, formatLocationTime(location), false, color, location, machine);
            } else {
                marker = showCustomMarker(position, machine.getMachineName() + "\n" + formatLocationTime(location), false, color, location, machine);
            }
            if (marker != null) {
                markers.add(marker);
            }
        }
        moveCameraForMarkers(markers);
    }

    /**
     * Draws each fleet machine's stored locations for queryDate, one colour per machine, and
     * closes the dialog at the end whatever was drawn. The colour index advances only for machines
     * whose list is non-null: with colours A and B, the third machine that has data gets A again.
     */
    public final void getAllMachinesLocationsAndShow() {
        Logger.logInfo(TAG, "in getAllMachinesLocationsAndShow");
        ArrayList<Marker> shownMarkers = new ArrayList<>();
        if (fleetMachines != null) {
            int colorIndex = 0;
            for (MachineInfo machine : fleetMachines) {
                ArrayList<MachineLocation> locations = (locationStore = TractorLocationDao.getInstance(context)).findByDate(machine, queryDate);
                if (locations != null) {
                    Logger.logInfo(TAG,
                            "in getAllMachinesLocationsAndShow. locationList.size: " + locations.size() + " for tractor: "
                            + machine.getMachineName());
                    int color = markerColors[colorIndex++ % markerColorCount];
                    for (MachineLocation location : locations) {
                        if (location != null) {
                            shownMarkers.add(showCustomMarker(new LatLng(location.getLatitude(), location.getLongitude()),
                                    machine.getMachineName() + "\n" + formatLocationTime(location), false, color, location, machine));
                        }
                    }
                } else {
                    Logger.logInfo(TAG, "in getAllMachinesLocationsAndShow. locationList null for tractor: " + machine.getMachineName());
                }
            }
        }
        if (shownMarkers.size() > 0) {
            moveCameraForMarkers(shownMarkers);
        } else {
            Logger.logInfo(TAG, "in getMachinesLocationsAndShow. shownMarkersList empty");
            showErrorBanner(context.getString(R.string.no_location_info_available)
                    + context.getString(R.string.no_record_part_2) + displayDate);
        }
        cancelProgressDialog();
    }

    /**
     * Waits in the background for the selected machine's Q3 reply, then draws the replied
     * locations in red. onPreExecute arms a 120000 ms timeout that cancels the task through
     * cancelMachineTraceAfterTimeout.
     */
    public class MachineTraceTask extends AsyncTask<Void, Void, Boolean> {
        public final String tag = MachineTraceTask.class.getSimpleName();
        private Runnable timeoutRunnable;

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                Logger.logInfo(tag, "in doInBack in AsyncGetLocationsByQuery_Machine_Trace");
                try {
                    // handlePd is posted to timerHandler because the dialog must be shown from the
                    // main thread, not from this background thread.
                    timerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handlePd();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // poll once a second until the machine has replied or the wait was cancelled
                while (!SettingsCache.q3RepliedDevices.contains(selectedMachine.getCountryCode() + selectedMachine.getTeleDeviceNo())
                        && waitingMachineTrace) {
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    timerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread through timerHandler, since the dialog
                            // cannot be touched from the background thread.
                            progress = progress + 0.8333333F;
                            pd.setProgress((int) progress);
                        }
                    });
                }
                Logger.logInfo(tag, "in doInBack in AsyncGetLocationsByQuery_Machine_Trace. after while");
                return Boolean.TRUE;
            } catch (Exception e) {
                Logger.logInfo(tag, "in Exception in AsyncGetLocationsByQuery_Machine_Trace");
                e.printStackTrace();
                return Boolean.FALSE;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Removes the pending 120000 ms timeout so it cannot cancel a trace that has already
            // finished.
            timerHandler.removeCallbacks(timeoutRunnable);
            try {
                Logger.logInfo(tag, "in onPostExecute in AsyncGetLocationsByQuery_Machine_Trace. result: " + result);
                SettingsCache.traceButtonEnabled = true;
                // Reads this device's replied locations from q3LocationsByDevice. Null means
                // nothing was stored, and only the dialog is closed.
                ArrayList<MachineLocation> locations = SettingsCache.q3LocationsByDevice.get(
                        selectedMachine.getCountryCode() + selectedMachine.getTeleDeviceNo());
                if (locations != null) {
                    Logger.logInfo(tag,
                            "in onPostExecute in AsyncGetLocationsByQuery_Machine_Trace. locationListTrace.size(): "
                            + locations.size());
                    ArrayList<Marker> markers = new ArrayList<>(locations.size());
                    for (MachineLocation location : locations) {
                        Marker marker = showCustomMarker(new LatLng(location.getLatitude(), location.getLongitude()),
                                formatLocationTime(location), false, redColor, location, selectedMachine);
                        if (marker != null) {
                            markers.add(marker);
                        }
                    }
                    moveCameraForMarkers(markers);
                } else {
                    Logger.logInfo(tag, "in onPostExecute in AsyncGetLocationsByQuery_Machine_Trace. locationList empty");
                }
                cancelProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            Logger.logInfo(tag, "in onPreExecute in AsyncGetLocationsByQuery_Machine_Trace");
            waitingMachineTrace = true;
            if (SettingsCache.q3RepliedDevices == null) {
                Logger.logInfo(tag, "if onPreExecute ETController. teleDevListForWhoQ3QueryResponseReceived" + SettingsCache.q3RepliedDevices);
                SettingsCache.q3RepliedDevices = new ArrayList<>();
            } else {
                Logger.logInfo(tag, "else onPreExecute  ETController.teleDevListForWhoQ3QueryResponseReceived" + SettingsCache.q3RepliedDevices);
                // Removing the device first makes the polling loop wait for a new reply instead of
                // ending at once because of an old one.
                SettingsCache.q3RepliedDevices.remove(selectedMachine.getCountryCode() + selectedMachine.getTeleDeviceNo());
                Logger.logInfo(tag, "else onPreExecute  ETController.teleDevListForWhoQ3QueryResponseReceived" + SettingsCache.q3RepliedDevices);
            }
            showProgressDialog();
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (timerHandler != null) {
                        timerHandler.removeCallbacksAndMessages(null);
                    }
                    cancelMachineTraceAfterTimeout(true, selectedMachine);
                }
            };
            // 120000 ms, the same span that the progress ticks take to fill the bar.
            timerHandler.postDelayed(timeoutRunnable, 120000L);
        }
    }

    /**
     * Waits for Q3 replies from the fleet, then draws each machine's fresh reply locations,
     * falling back to its stored locations for queryDate. Colours cycle through markerColors in
     * fleet order.
     */
    public class FleetTraceTask extends AsyncTask<Void, Void, SparseArray<ArrayList<MachineLocation>>> {
        public final String tag = FleetTraceTask.class.getSimpleName();
        public SparseArray<ArrayList<MachineLocation>> storedLocations;

        public FleetTraceTask(SparseArray<ArrayList<MachineLocation>> storedLocations) {
            this.storedLocations = storedLocations;
        }

        @Override
        public SparseArray<ArrayList<MachineLocation>> doInBackground(Void... params) {
            // poll once a second until every pending machine has replied or the wait was cancelled
            while (SettingsCache.fleetTraceLocationsById.size() < pendingResponses && waitingFleetTrace) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress = progress + 0.8333333F;
                        pd.setProgress((int) progress);
                    }
                });
            }
            Logger.logInfo(tag,
                    "in doInBackground in AsyncGetLatestQ3LocationsOfMachines_Fleet_Trace. after while. hashMap_MachineId_Q3MachineLocationList_Fleet_Trace.size():"
                    + SettingsCache.fleetTraceLocationsById.size() + "\t\tFLAG_WAIT_FEET_TRACE: " + waitingFleetTrace);
            Logger.logInfo(tag,
                    "in doInBackground in AsyncGetLatestQ3LocationsOfMachines_Fleet_Trace. after while. COUNT_OF_MACHINE_FLEET_TRACE_RESPONSE_WAITING: "
                    + pendingResponses);
            // Returns the stored snapshot given at construction, not the replies; onPostExecute
            // reads both.
            return storedLocations;
        }

        @Override
        public void onPostExecute(SparseArray<ArrayList<MachineLocation>> result) {
            super.onPostExecute(result);
            try {
                Logger.logInfo(tag, "in onPostExecute in AsyncGetLatestQ3LocationsOfMachines_Fleet_Trace");
                SettingsCache.traceButtonEnabled = true;
                ArrayList<Marker> shownMarkers = new ArrayList<>();
                int colorIndex = 0;
                for (MachineInfo machine : fleetMachines) {
                    // The colour index advances for every fleet machine, so each machine keeps the
                    // colour of its position in the fleet whether or not the machines before it
                    // have data.
                    int color = markerColors[colorIndex++ % markerColorCount];
                    // Boxed as an Integer for the HashMap lookup in fleetTraceLocationsById;
                    // intValue is used for the SparseArray.
                    Integer machineId = machine.getMachineId();
                    if (SettingsCache.fleetTraceLocationsById.containsKey(machineId)) {
                        for (MachineLocation location : SettingsCache.fleetTraceLocationsById.get(machineId)) {
                            shownMarkers.add(showCustomMarker(new LatLng(location.getLatitude(), location.getLongitude()),
                                    machine.getMachineName() + "\n" + formatLocationTime(location), false, color, location, machine));
                        }
                    } else {
                        // No fresh reply for this machine, so its stored list for queryDate is
                        // drawn instead.
                        ArrayList<MachineLocation> locations = storedLocations.get(machineId.intValue());
                        if (locations != null) {
                            for (MachineLocation location : locations) {
                                if (location != null) {
                                    shownMarkers.add(showCustomMarker(new LatLng(location.getLatitude(), location.getLongitude()),
                                            machine.getMachineName() + "\n" + formatLocationTime(location), false, color, location, machine));
                                    continue;
                                }
                                Logger.logWarning(tag,
                                        "in onPostExecute in AsyncGetLatestQ3LocationsOfMachines_Fleet_Trace. location null");
                            }
                        } else {
                            Logger.logInfo(tag,
                                    "in onPostExecute in AsyncGetLatestQ3LocationsOfMachines_Fleet_Trace. location list null in hashMap_MachineId_AllLocationToday for this tractor");
                        }
                    }
                }
                if (shownMarkers.size() > 0) {
                    moveCameraForMarkers(shownMarkers);
                } else {
                    Logger.logInfo(tag,
                            "in onPostExecute in AsyncGetLatestLocationOfMachines_Fleet_Trace. shownMarkersList empty");
                    // Both branches show the same no-location banner.
                    if (fleetResponseFlag) {
                        showErrorBanner(context.getString(R.string.no_location_info_available));
                    } else {
                        showErrorBanner(context.getString(R.string.no_location_info_available));
                    }
                }
                cancelProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
                cancelProgressDialog();
            }
        }

        @Override
        @SuppressLint("UseSparseArrays")
        public void onPreExecute() {
            super.onPreExecute();
            waitingFleetTrace = true;
            Logger.logInfo(tag, "in onPreExecute in AsyncGetLatestQ3LocationsOfMachines_Fleet_Trace");
            HashMap<Integer, ArrayList<MachineLocation>> fleetLocations = SettingsCache.fleetTraceLocationsById;
            if (fleetLocations == null) {
                // Created with the fleet size as its initial capacity on first use.
                SettingsCache.fleetTraceLocationsById = new HashMap<>(fleetMachines.size());
            } else {
                fleetLocations.clear();
            }
            if (showCustomDialog) {
                showProgressDialog();
                // Fleet timeout. Its runnable also drops every other callback on timerHandler,
                // including queued progress ticks, before cancelling the wait.
                timerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (timerHandler != null) {
                            timerHandler.removeCallbacksAndMessages(null);
                        }
                        cancelFleetTraceAfterTimeout();
                    }
                }, 120000L);
            } else {
                cancelFleetTraceAfterTimeout();
            }
            handlePd();
        }
    }

}
