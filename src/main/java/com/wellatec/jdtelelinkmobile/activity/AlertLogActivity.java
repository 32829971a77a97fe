/*
 * Shows the logged alerts of one type for one machine and, for the moving-with-engine-off type,
 * leads the user to turn-by-turn directions to that machine. AlertDataTask loads the list off the
 * main thread, and showAlertLogList binds it to AlertListAdapter. It then marks those alerts as
 * seen, and handleAlertCountNotiBadge lowers the ongoing notification and launcher badge by the
 * number marked. The map button runs a chain that checks the permission, then the network, then
 * the location providers, and each settings screen comes back through onActivityResult. After
 * that, GetMachineLocationTask finds the machine's last location, a Handler receives the user's
 * fix, and showDirection opens a maps intent. Most state lives in public fields of the activity
 * that these tasks and callbacks write and read in turn.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.session.SettingsCache;
import app.alerts.store.AlertStore;
import app.alerts.store.TractorLocationDao;
import app.alerts.store.TractorReportDao;
import app.mobile.core.location.UserLocationProvider;
import app.alert.model.AlertBase;
import app.alert.model.AlertItem;
import app.alert.model.Machine;
import app.alert.model.MachineInfo;
import app.alert.model.MachineLocation;
import app.connectivity.ConnectivityHelper;
import app.util2.BadgeUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Notifications;

import com.wellatec.jdtelelinkmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AlertLogActivity extends AppCompatActivity {
    public static final String TAG = AlertLogActivity.class.getSimpleName();

    public LocationManager locationManager = null;
    /**
     * Written by AlertDataTask on its background thread and read by showAlertLogList and the
     * adapter on the main thread after onPostExecute; null or empty means nothing to show.
     */
    public ArrayList<AlertBase> alertList;
    public ListView alertListView;

    public String alertType;
    /**
     * Each AlertDataTask copies this when it is constructed, so it must be set before the first
     * task starts in onCreate; it is also stored in SettingsCache when the notification is
     * reposted.
     */
    public MachineInfo machineAlert;// selected machine from alert tab
    public Button seeMapButton;
    public TextView messageText;
    public TextView headerText;
    /**
     * Number of rows that markAlertsAsSeen reported changed; it is subtracted from the stored
     * global notification count.
     */
    public int updatedAlertCount;
    /**
     * Filled by GetMachineLocationTask and read by showDirection; showDirection builds the route
     * from it, so it has to be non-null by the time directions are shown.
     */
    public MachineLocation machineLocation; // machine's latest location
    /**
     * Read from SettingsCache in initViews rather than from the intent extras; the location lookup
     * and the "location not available" message both use it.
     */
    public MachineInfo staticMachine;//static machine instance

    public Context context;
    public Activity activity;
    /**
     * Assigned in onCreate only when the machine came from SettingsCache and is a Machine; every
     * AlertDataTask action calls through it.
     */
    public TractorReportDao alertService;
    public TractorLocationDao machineDataService;
    /**
     * Set by the location Handler; showDirection uses it as the route's starting point.
     */
    public Location userLocation;
    /**
     * Created once in initViews so that checkUserLocation can call isShowing before any
     * low-accuracy dialog has been shown; showLowGpsDialog replaces it with a fresh dialog each
     * time.
     */
    public Dialog lowGpsDialog;
    public ProgressDialog progressDialog;

    /**
     * Status labels are read once in initViews and reused by the adapter for every row instead of
     * being looked up per row.
     */
    public String activeLabel;
    public String deactivatedLabel;
    public String activeSimCardLabel;
    public String activeSimCoverLabel;
    public String deActiveSimCardLabel;
    public String deActiveSimCoverLabel;
    public String activeBattery;
    public String deActiveBattery;
    public String serviceDue;
    public String serviceDone;
    public String jobTimerCleared;
    public String keyRemoved;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_log_layout);

        // Both fields point at this activity; the dialog helpers cast context back to Activity to
        // call isFinishing, which only works because of this.
        context = this;
        activity = this;
        // initViews must run before setHeaderText and the button listener below, because both use
        // the views it looks up.
        initViews();
        setTitle(context.getString(R.string.active_log_label));

        // set alert type
        // get machine
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            machineAlert = extras.getParcelable("KEY_SELECTED_MACHINE_ALERT");

            // When the parcel carries no machine, the machine last cached in SettingsCache is used
            // instead, and the data services are created only on that path.
            if (machineAlert == null) {
                Logger.logError(TAG, "Tractor null from Parcel so getting statically");

                machineAlert = SettingsCache.previousTractor;

                if (machineAlert instanceof Machine) {
                    // create service instance
                    alertService = AlertStore.getInstance(context);
                    machineDataService = TractorLocationDao.getInstance(context);
                }
            }

            alertType = extras.getString("KEY_SELECTED_ALERT_ON_ALERT_SCREEN");

            // A missing or empty type calls finish(), but onCreate still runs to the end, so the
            // header and the load task below are set up anyway.
            if (TextUtils.isEmpty(alertType)) {
                Logger.logError(TAG, "finishing as alert type null");
                finish();
            }
            setHeaderText(alertType);
        }
        // Only this alert type shows the map button; a click starts the permission, network and
        // location checks that end in directions.
        if ("vehicle_moving_engine_off".equalsIgnoreCase(alertType)) {
            seeMapButton.setVisibility(View.VISIBLE);
            seeMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkLocationPermission();
                }
            });
        }

        // The list load starts for every alert type; its onPostExecute hands off to
        // showAlertLogList.
        new AlertDataTask(AlertAction.GET_ALERT_LIST_FOR_MACHINE, alertType).execute();
    }

    /**
     * Caches label strings, looks up the views, and builds the dialogs and the LocationManager
     * that later steps use without null checks.
     */
    public final void initViews() {
        activeLabel = context.getString(R.string.active_label);
        deactivatedLabel = context.getString(R.string.deactivated_label);
        activeSimCardLabel = context.getString(R.string.active_sim_card_label);
        deActiveSimCardLabel = context.getString(R.string.de_active_sim_card_label);
        activeSimCoverLabel = context.getString(R.string.active_sim_cover_label);
        deActiveSimCoverLabel = context.getString(R.string.de_active_sim_cover_label);
        activeBattery = context.getString(R.string.active_battery);
        deActiveBattery = context.getString(R.string.de_active_battery);
        serviceDue = context.getString(R.string.service_due);
        serviceDone = context.getString(R.string.service_done);
        jobTimerCleared = context.getString(R.string.job_timer_cleared);
        keyRemoved = context.getString(R.string.key_removed);
        headerText = (TextView) findViewById(R.id.tv_header_alert_detail);
        alertListView = (ListView) findViewById(R.id.list_view_alert_detail);
        messageText = (TextView) findViewById(R.id.tv_show_msg_alert_log);
        seeMapButton = (Button) findViewById(R.id.btn_btm_alert_log_see_map);
        staticMachine = SettingsCache.previousTractor; // run time assign
        // The ProgressDialog is themed through a ContextThemeWrapper so it renders with the
        // AppCompat dialog style.
        progressDialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog));
        // LocationManager is taken from the application context, and isLocationEnabled queries it
        // on every check.
        locationManager = (LocationManager) context.getApplicationContext().
                getSystemService(Context.LOCATION_SERVICE);
        lowGpsDialog = new Dialog(context);
    }

    public final void setHeaderText(String strType) {
        // AlertItem turns the raw type key from the intent into the text shown in the header.
        headerText.setText(AlertItem.getAlertTypeLabel(context, strType));
    }

    /**
     * With at least one alert it attaches a new adapter and starts marking the alerts as seen;
     * with none it shows the "no alerts" text and hides the column header row.
     */
    public final void showAlertLogList() {
        if (alertList != null && alertList.size() > 0) {
            Logger.logInfoWithFile(TAG, "in showAlertLogList. in if");
            AlertListAdapter adapter = new AlertListAdapter();
            alertListView.setAdapter(adapter);
            // Marking as seen runs only after the list is bound, so rows still show their unseen
            // layout on this first draw; its result feeds the badge update.
            new AlertDataTask(AlertAction.UPDATE_ALERT_AS_SEEN_IN_DB, alertType).execute();

        } else {
            Logger.logInfoWithFile(TAG, "No alerts! in showAlertLogList. in else");
            showMessage(context.getString(R.string.no_alert_msg));
            // INVISIBLE hides the header row but keeps its space in the layout.
            findViewById(R.id.heder_layout_included).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Asks whether to continue with a fix worse than 50 m. The parameter is used only for the
     * isFinishing check, while the dialog itself is built on the activity field.
     */
    public final void showLowGpsDialog(Context context) {

        try {
            // Showing a dialog on a finishing activity has no window to attach to, so nothing is
            // shown in that case.
            if (!((Activity) context).isFinishing()) {
                lowGpsDialog = new Dialog(this.context);
                lowGpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                lowGpsDialog.setCanceledOnTouchOutside(false);
                lowGpsDialog.setContentView(R.layout.low_gps_still_want_track_dialog);

                Button btnNo = (Button) lowGpsDialog.findViewById(R.id.btn_no);
                Button btnYes = (Button) lowGpsDialog.findViewById(R.id.btn_yes);

                // The dialog is shown before its buttons get listeners; both run on the main
                // thread, so no click can arrive in between.
                lowGpsDialog.show();
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lowGpsDialog.dismiss();
                    }
                });

                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Yes accepts the inaccurate fix: it opens directions with the current
                        // userLocation and then stops further location updates.
                        lowGpsDialog.dismiss();

                        try {
                            Logger.logError(TAG, "GPS is turned off.");
                            showDirection();
                            UserLocationProvider.getInstance(AlertLogActivity.this.context).stopLocationUpdates();

                        } catch (Exception e) {

                            Logger.logError(TAG, "Not able to start data connection");

                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offered when no network is found. Yes opens the system settings with request code 999, and
     * onActivityResult then runs the network and location checks again.
     */
    public final void showDataConnectionDialog(Context context) {
        try {
            // Checks the activity field rather than the parameter; in this class both hold the
            // same activity.
            if (!((Activity) this.context).isFinishing()) {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.data_conn_on_dialog);
                dialog.show();
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_no);
                Button saveButton = (Button) dialog.findViewById(R.id.btn_yes);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            startActivityForResult(intent, 999);
                        } catch (Exception e) {

                            Logger.logError(TAG, "Not able to start data connection");

                            e.printStackTrace();
                        }

                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offered when neither GPS nor network location is on. Yes opens location source settings with
     * request code 555, which onActivityResult handles by checking location only.
     */
    public final void showLocationOnDialog(Context context) {

        try {
            if (!((Activity) this.context).isFinishing()) {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.location_on_dialog);
                dialog.show();
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_no);
                Button saveButton = (Button) dialog.findViewById(R.id.btn_yes);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        try {
                            Logger.logError(TAG, "GPS is turned off.");
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 555);

                        } catch (Exception e) {

                            Logger.logError(TAG, "Not able to start data connection");

                            e.printStackTrace();
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Order matters: network first, then location providers, and only when both pass does the
     * machine location lookup start; each failure opens the dialog that leads to the matching
     * settings screen.
     */
    public final void checkConnectivityAndLocation() {
        Logger.logInfoWithFile(TAG, "in checkREAD_CONTACTSPermission");
        try {
            boolean isConnected = ConnectivityHelper.isNetworkConnected(context);
            if (isConnected) {

                if (!isLocationEnabled()) {
                    showLocationOnDialog(context);
                } else {

                    fetchMachineLocation();
                }
            } else {
                showDataConnectionDialog(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to check if user location is enabled
     */
    public final boolean isLocationEnabled() {
        // Either provider is enough, so a device with only network location on passes and may
        // later produce a fix above the 50 m threshold.
        return locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Requests the {@link android.Manifest.permission#ACCESS_FINE_LOCATION}
     * permission.
     */
    public final void requestLocationPermission() {
        // Request code 94 must match the value tested in onRequestPermissionsResult, or the result
        // would be ignored.
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                94);
    }

    public final void fetchMachineLocation() {
        // The progress dialog is shown after the task starts. It is cancelled only once a user
        // location arrives, or when no machine location is found. It cannot be cancelled by the
        // user.
        new GetMachineLocationTask().execute();
        showProgressDialog();
    }

    // Helper fields for callbacks:
    public static int MSG_WHAT_LOCATION_FOUND = 0;

    /**
     * Requests the user's location; the handler receives it once it is found.
     */
    public final void requestUserLocation() {
        // Create the handler for the location provider:
        Handler handler = new Handler() {
            // The Handler was built with no Looper argument on the main thread, so it binds to
            // that thread's Looper and messages arrive on the UI thread where views can be
            // touched.
            @Override
            public void handleMessage(Message message) {
                Logger.logDebug(TAG, "Into handleMessage()");

                // Only a message with what equal to MSG_WHAT_LOCATION_FOUND and a Location in obj
                // is acted on; anything else is only logged.
                if ((message != null) && (message.what == MSG_WHAT_LOCATION_FOUND)) {
                    // We have received a location.
                    userLocation = (Location) message.obj;
                    if (userLocation != null) {
                        Logger.logInfoWithFile(TAG, "in getUserLocation. got lat: " + userLocation.getLatitude() + " long: " + userLocation.getLongitude());
                        checkUserLocation();
                        // The progress dialog opened by fetchMachineLocation is closed here only
                        // after a non-null fix has been handled.
                        cancelProgressDialog();
                    } else {
                        Logger.logInfoWithFile(TAG, "in getUserLocation. userLocation null");
                    }
                } else {
                    Logger.logDebug(TAG, "in getUserLocation. in else of - msg != null && msg.what == MSG_WHAT_HANDLER_LOCATION_FOUND");
                }
            }
        };
        // The provider holds the handler and posts the fix to it later; this method returns at
        // once.
        UserLocationProvider.getInstance(context).requestLocation(handler);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes not listed here fall through and are ignored.
        switch (requestCode) {
            // Request 999 returns from the general settings screen. It checks connectivity and
            // then location, and ends with a break.
            case 999:
                boolean isConnected = ConnectivityHelper.isNetworkConnected(context);
                if (isConnected) {

                    if (!isLocationEnabled()) {
                        showLocationOnDialog(context);
                    } else {
                        fetchMachineLocation();
                    }
                } else {
                    showDataConnectionDialog(context);
                }
                break;
            // Returning from location settings rechecks only the providers; the network is not
            // checked again on this path.
            case 555:
                if (!isLocationEnabled()) {
                    showLocationOnDialog(context);
                } else {
                    fetchMachineLocation();
                }
        }
    }

    /**
     * Checks the dynamically-controlled permission and requests it if it does not appear to be
     * granted.
     */
    public final void checkLocationPermission() {
        // Verify that the location permission has been granted.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission already held goes straight to the network and location checks.
            checkConnectivityAndLocation();
        } else {
            // True after an earlier denial without "don't ask again", so an explanation dialog is
            // shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                Logger.logInfoWithFile(TAG, "in check ACCESS_FINE_LOCATION Permission. in shouldShowRequestPermissionRationale");
                showRequirePermissionDialog();

            } else {
                Logger.logInfoWithFile(TAG, "in check ACCESS_FINE_LOCATION Permission. else shouldShowRequestPermissionRationale");
                requestLocationPermission();
            }
        }


    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // An empty grantResults array, as when the request is interrupted, is treated like a
        // denial; a denial is only logged and the activity stays open.
        if (requestCode == 94) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.logInfoWithFile(TAG, "ACCESS_FINE_LOCATION permission was granted");
                checkConnectivityAndLocation();
            } else {
                Logger.logWarning(TAG, "ACCESS_FINE_LOCATION permission denied. in else in onRequestPermissionsResult. Finishing activity");
            }

        }
    }

    /**
     * Location.getAccuracy is a radius in metres. For example, 30 gives accuracy < 50, so
     * directions open at once; 80 goes to the low-accuracy dialog instead.
     */
    public final void checkUserLocation() {
        float accuracy = userLocation.getAccuracy();
        Logger.logInfoWithFile(TAG, "in checkUserLocation. accuracy: " + accuracy);
        if (accuracy < 50) {
            showDirection();
        } else {
            Logger.logInfoWithFile(TAG, "in checkUserLocation in else");
            // Skips the dialog if one is already up, so repeated fixes cannot stack several
            // copies.
            if (!lowGpsDialog.isShowing()) {
                Logger.logInfoWithFile(TAG, "in checkUserLocation in else. showing diaog");
                showLowGpsDialog(context);
            }
        }
    }

    public final void cancelProgressDialog() {
        Logger.logInfoWithFile(TAG, "in cancelProgressDialog");
        try {
            // Cancelling on a finishing activity is skipped, and any exception from the dialog is
            // caught so the callback cannot crash the activity.
            if (!((Activity) context).isFinishing()) {

                if (progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the latest stored location of staticMachine off the main thread, then on the main
     * thread either asks for the user's location or reports that none exists.
     */
    public class GetMachineLocationTask extends AsyncTask<Void, Void, Void> {
        public final String tag = GetMachineLocationTask.class.getSimpleName();

        @Override
        public Void doInBackground(Void... voids) {
            try {
                Logger.logInfoWithFile(tag, "in doInBackground in AsyncGetLatestLocation" + staticMachine.getMachineName());
                // get latest machine location in background
                machineLocation = machineDataService.findLatest(staticMachine);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Logger.logInfoWithFile(tag, "in onPostExecute");
            // When a location is found the progress dialog stays up until the user's fix arrives;
            // when none is found it is closed here and a message names the machine.
            if (machineLocation != null) {
                Logger.logInfoWithFile(tag,
                        "in onPostExecute got mLatestLocationOfMachine Tractor Location. calling getUserLocation(): " + machineLocation.getLatitude() + " ---- " + machineLocation.getLongitude());
                requestUserLocation();
            } else {
                Logger.logInfoWithFile(tag, "in onPostExecute null mLatestLocationOfMachine. Tractor Location not found");
                cancelProgressDialog();
                showMessage(context.getString(R.string.location_info_not_available_for) + " " + staticMachine.getMachineName());
            }
        }
    }

    /**
     * Builds a maps directions URL with saddr set to the user's lat,lng and daddr set to the
     * machine's, and opens it with ACTION_VIEW. For example, user 10.0,20.0 and machine 10.5,20.5
     * give saddr=10.0,20.0&daddr=10.5,20.5.
     */
    public final void showDirection() {
        Logger.logInfoWithFile(TAG, "in showDirection");
        if (userLocation != null) {
            Logger.logInfoWithFile(TAG, "in showDirection. navigating to map apptractor Latitude " + machineLocation.getLatitude() + "  tractor Longitude" + machineLocation.getLongitude());
            try {
               Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+userLocation.getLatitude()+","+userLocation.getLongitude()+"&daddr="+
                        machineLocation.getLatitude()+","+machineLocation.getLongitude()));
               startActivity(intent1);
                
            } catch (ActivityNotFoundException e1) {
                try {
                    Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+userLocation.getLatitude()+","+userLocation.getLongitude()+"&daddr="+
                            machineLocation.getLatitude()+","+machineLocation.getLongitude()));
                    startActivity(intent2);
                } catch(ActivityNotFoundException e2) {
                    e2.printStackTrace();
                    Toast.makeText(context,context.getString(R.string
                            .no_app_msg), Toast.LENGTH_LONG).show();
                }
                e1.printStackTrace();
            }
          
        } else {
            Logger.logInfoWithFile(TAG, "in showDirection. null");
            // userLocation null, So enable location
            showMessage(context.getString(R.string.no_location_info_available));
        }
    }

    /**
     * Explains why the location permission is needed. The btn_no_require_permission button
     * dismisses the dialog and requests the permission again, and the btn_yes_setting_save button
     * dismisses it and finishes the activity.
     */
    public final void showRequirePermissionDialog() {
        try {
            if (!((Activity) context).isFinishing()) {
                Logger.logInfoWithFile(TAG, "in showRequirePermissionPopUp. showing dialog");
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.require_permission_dialog);
                TextView messageTxt = (TextView) dialog.findViewById(R.id.tv_dialog_message);
                messageTxt.setText(context.getString(R.string.require_location_permission_text));
                dialog.show();
                Button noButton = (Button) dialog.findViewById(R.id.btn_no_require_permission);
                Button yesButton = (Button) dialog.findViewById(R.id.btn_yes_setting_save);

                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logInfoWithFile(TAG, "in showRequirePermissionPopUp. Dialog YES clicked");
                        dialog.dismiss();
                        requestLocationPermission();
                    }
                });

                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logInfoWithFile(TAG, "in showRequirePermissionPopUp. Dialog NO clicked");
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not cancelable, so the user cannot close it; it closes only through cancelProgressDialog.
     * The isShowing check stops a second call from resetting a dialog that is already visible.
     */
    public final void showProgressDialog() {
        try {
            Logger.logInfoWithFile(TAG, "in showProgressDialog");
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage(context.getString(R.string.progress_dialog_msg));
                progressDialog.setCancelable(false);
                progressDialog.setTitle(context.getString(R.string.progress_dialog_title));
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter showing one row per logged alert.
     */
    public class AlertListAdapter extends BaseAdapter {

        /**
         * The row views below are reassigned on every getView call, so they only ever refer to the
         * row most recently built.
         */
        public LayoutInflater inflater;
        public SimpleDateFormat inputDateFormat;
        public SimpleDateFormat outputDateFormat;
        public TextView seqNoView;
        public TextView dateView;
        public TextView statusView;
        public TextView timeView;
        public TextView hourMeterView;

        /**
         * Dates arrive as day, month and four-digit year with no separators and are shown with
         * dashes between the parts.
         */
        public AlertListAdapter() {
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            inputDateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
            outputDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        }

        @Override
        public int getCount() {
            // Reads alertList directly; the adapter is created only when that list is non-empty.
            return alertList.size();
        }

        @Override
        public AlertBase getItem(int i) {
            return alertList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View rowView;
            AlertBase alert = alertList.get(position);

            // A seen status equal to "0" picks the silver row layout; any other value, including
            // null, picks the normal one.
            if ((String.valueOf(0)).equalsIgnoreCase(alert.getSeenStatus())) {
                Logger.logInfoWithFile(TAG, "in if unseen event");
                // A fresh row is inflated on every call and the recycled view is never reused, so
                // each row's layout always matches its own seen status; the parent supplies layout
                // params without attaching the row.
                rowView = inflater.inflate(R.layout.alert_log_list_row_silver, alertListView, false);
            } else {
                Logger.logInfoWithFile(TAG, "in else unseen event");
                rowView = inflater.inflate(R.layout.alert_log_list_row, alertListView, false);
            }

            seqNoView = (TextView) rowView.findViewById(R.id.tv_sr_no);
            dateView = (TextView) rowView.findViewById(R.id.tv_date);
            timeView = (TextView) rowView.findViewById(R.id.tv_time);
            hourMeterView = (TextView) rowView.findViewById(R.id.tv_hour_meter);
            statusView = (TextView) rowView.findViewById(R.id.tv_alert_status);
            String dateString = null;
            String timeString = null;

            try {
                // If parsing fails, dateString stays null and the raw server string is shown
                // instead.
                Date date = inputDateFormat.parse(alert.getAlertDate());
                dateString = outputDateFormat.format(date);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(dateString)) {
                // show server String if there is parse exception
                dateView.setText(alert.getAlertDate());
            } else {
                dateView.setText(dateString);
            }

            try {
                // If formatting fails, timeString stays null, and TextView shows null as empty
                // text.
                timeString = DateUtils.formatTime12Hour(alert.getAlertTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Serial numbers are 1-based: position 0 shows "1".
            seqNoView.setText(String.valueOf(position + 1));
            timeView.setText(timeString);

            Logger.logInfoWithFile(TAG, "in getView(). HourMeterValue: " + alert.getHourMeter());
            // Expects getHourMeter to be a decimal string; "123.46" is shown as "123.5", with the
            // default locale's decimal separator.
            hourMeterView.setText(String.format(Locale.getDefault(), "%.1f", (Float.parseFloat(alert.getHourMeter()))));

            // These types map status 0 and non-zero to their own pair of labels; every other type
            // falls through to isHighlighted and the generic active or deactivated label.
            if ("sim_card_tamper".equalsIgnoreCase(alertType)) {
                if (alert.getAlertStatus() == 0) {
                    // Active -
                    statusView.setText(activeSimCardLabel);
                } else {
                    statusView.setText(deActiveSimCardLabel);
                }
            } else if ("sim_cover_tamper".equalsIgnoreCase(alertType)) {
                if (alert.getAlertStatus() == 0) {
                    statusView.setText(activeSimCoverLabel);
                } else {
                    statusView.setText(deActiveSimCoverLabel);
                }
            } else if ("vehicle_battery_presence".equalsIgnoreCase(alertType)) {
                if (alert.getAlertStatus() == 0) {
                    statusView.setText(activeBattery);
                } else {
                    statusView.setText(deActiveBattery);
                }
            } else if ("service_due".equalsIgnoreCase(alertType)) {
                // For service_due the mapping is reversed: status 0 means done and any other value
                // means due.
                if (alert.getAlertStatus() == 0) {
                    statusView.setText(serviceDone);
                } else {
                    statusView.setText(serviceDue);
                }
            } else if ("job_timer_cleared".equalsIgnoreCase(alertType)) {
                // Job timer cleared and key removed show the same label whatever the status.
                if (alert.getAlertStatus() == 0) {
                    statusView.setText(jobTimerCleared);
                } else {
                    statusView.setText(jobTimerCleared);
                }
            }else if ("key_removed".equalsIgnoreCase(alertType)) {
                if (alert.getAlertStatus() == 0) {
                    statusView.setText(keyRemoved);
                } else {
                    statusView.setText(keyRemoved);
                }
            } else if (isHighlighted(alert)) {
                // For example, "low_fuel_level" with status 1 shows the active label, and with
                // status 0 the deactivated label.
                statusView.setText(activeLabel);
            } else {
                statusView.setText(deactivatedLabel);
            }

            return rowView;
        }

        // Whether the alert's status counts as active for the current alert type
        public final boolean isHighlighted(AlertBase alert) {
            // Whether a status counts as active depends on the type. Moving with engine off is
            // always active; battery presence and GPS antenna are active at status 0; the sensor,
            // fuel, service and timer types are active at status 1; unknown types are never
            // active.
            if ("vehicle_moving_engine_off".equalsIgnoreCase(alertType)) {
                return true;
            } else if ("vehicle_battery_presence".equalsIgnoreCase(alertType)) {
                return alert.getAlertStatus() == 0;
            } else if ("gps_antena_tampered".equalsIgnoreCase(alertType)) {
                return alert.getAlertStatus() == 0;
            } else if ("battery_charge_error".equalsIgnoreCase(alertType)) {
                return 1 == alert.getAlertStatus();
            } else if ("engine_oil_pressure_low".equalsIgnoreCase(alertType)) {
                return 1 == alert.getAlertStatus();
            } else if ("air_filter_restrict".equalsIgnoreCase(alertType)) {
                return 1 == alert.getAlertStatus();
            } else if ("engine_coolant_temperature_high".equalsIgnoreCase(alertType)) {
                return 1 == alert.getAlertStatus();
            } else if ("low_fuel_level".equalsIgnoreCase(alertType)) {
                return 1 == alert.getAlertStatus();
            } else if ("job_timer_cleared".equalsIgnoreCase(alertType)) {
                return 1 == alert.getAlertStatus();
            } else if ("service_due".equalsIgnoreCase(alertType)) {
                return 1 == alert.getAlertStatus();
            } else if ("fuel_level_change".equalsIgnoreCase(alertType)) {
                return 1 == alert.getAlertStatus();
            } else if ("vehicle_not_moving_engine_on".equalsIgnoreCase(alertType)) {
                return 1 == alert.getAlertStatus();
            } else if ("job_timer_cleared".equalsIgnoreCase(alertType)) {
                return true;
            } else if ("key_removed".equalsIgnoreCase(alertType)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * INVISIBLE hides the map button but keeps its space, so the message replaces the map action
     * once a lookup has failed or the list is empty.
     */
    public final void showMessage(String message) {
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
        seeMapButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Selects which store operation AlertDataTask runs and which follow-up its onPostExecute
     * performs.
     */
    public enum AlertAction {
        GET_ALERT_LIST_FOR_MACHINE,
        UPDATE_ALERT_AS_SEEN_IN_DB,
        CLEAR_ALERTS_FOR_MACHINE_OF_TYPE
    }

    /**
     * Runs one alert store operation in the background and passes the outcome to the matching UI
     * step; the result type varies by action: a list, an Integer count, or whatever clearAlerts
     * returns.
     */
    public class AlertDataTask extends AsyncTask<Void, Void, Object> {

        public AlertAction action;
        public String alertType;
        public MachineInfo machine;

        public AlertDataTask(AlertAction action, String alertType) {
            this.action = action;
            this.alertType = alertType;
            // The machine is captured now, so a later change to machineAlert does not affect a
            // task already created.
            this.machine = machineAlert;
        }

        @Override
        public Object doInBackground(Void... voids) {
            Object result = null;
            try {
                switch (action) {
                    case GET_ALERT_LIST_FOR_MACHINE:
                        // Writes the activity field from the background thread; onPostExecute then
                        // reads the field rather than the returned result.
                        alertList = alertService.getAlertList(machine, alertType);
                        result = alertList;
                        break;

                    case UPDATE_ALERT_AS_SEEN_IN_DB:
                        // Uses the activity's alertType rather than this task's own field; both
                        // hold the same value for the tasks started in this class.
                        updatedAlertCount = alertService.markAlertsAsSeen(machine, AlertLogActivity.this.alertType);
                        Logger.logInfoWithFile(TAG, "in doInback UPDATE_ALERT_AS_SEEN_IN_DB. mUpdatedAlertCount: " + updatedAlertCount);
                        result = updatedAlertCount;
                        break;

                    case CLEAR_ALERTS_FOR_MACHINE_OF_TYPE:
                        Logger.logInfoWithFile(TAG, "in doInback CLEAR_ALERTS_FOR_MACHINE_OF_TYPE");
                        // Clears exactly the alerts currently held in alertList.
                        result = alertService.clearAlerts(alertList);
                        break;
                }
            } catch (Exception e) {
                Logger.logDebug(TAG, "in Exception in AsyncGetData");
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            switch (action) {
                case GET_ALERT_LIST_FOR_MACHINE:
                    // showAlertLogList handles both the empty and the non-empty list.
                    showAlertLogList();
                    break;

                case UPDATE_ALERT_AS_SEEN_IN_DB:
                    // The result is unboxed from the Integer returned by markAlertsAsSeen.
                    updatedAlertCount = (Integer)result;
                    Logger.logInfoWithFile(TAG, "in onPostExecute UPDATE_ALERT_AS_SEEN_IN_DB");
                    handleAlertCountNotiBadge(updatedAlertCount);
                    break;

                case CLEAR_ALERTS_FOR_MACHINE_OF_TYPE:

                    Logger.logInfoWithFile(TAG, "in onPostExecute CLEAR_ALERTS_FOR_MACHINE_OF_TYPE");
                    // If the list still holds alerts after clearing, it is shown again; otherwise
                    // the "alerts cleared" message replaces it.
                    if (alertList != null && alertList.size() > 0) {
                        Logger.logError(TAG, "in onPostExecute CLEAR_ALERTS_FOR_MACHINE_OF_TYPE. in " +
                            "mAlertMachineListForTractorByType.size() > 0");

                        showAlertLogList();
                    } else {
                    showMessage(context.getString(R.string.alerts_cleared));
                    }
                    break;
            }
        }
    }

    /**
     * Subtracts the alerts just marked as seen from the stored global count. For example, 7 stored
     * minus 3 marked leaves 4, which reposts the notification and badge showing 4. With 2 stored
     * and 5 marked the result is -3, which is handled like 0: the stored count goes to 0 and the
     * notification and badge are cleared.
     */
    public final void handleAlertCountNotiBadge(int updatedAlertCount) {

        int globalNotiCount = Notifications.getNotificationCount(context);
        Logger.logInfoWithFile(TAG, "in handleAlertCount_NOTI_BADGE. updatedAlertCount:" +updatedAlertCount + "\t\tglobalNotiCount:" + globalNotiCount);
        int remainingNotiCount = globalNotiCount - updatedAlertCount;
        Logger.logInfoWithFile(TAG, "in handleAlertCount_NOTI_BADGE. remainingNotiCount" + remainingNotiCount);

        if (remainingNotiCount > 0) {
            Notifications.setNotificationCount(context, remainingNotiCount);

            String notificationTitle = context.getString(R.string.alert_received_title);
            String notificationMessage = remainingNotiCount + " " + context.getString(R.string.notification_msg);
            // Tapping the notification opens AlertActivity in a new task, with an action string
            // and an extra that mark it as started from a notification.
            Intent notificationIntent = new Intent(context, AlertActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.setAction("com_jd_activity.ACTION_ALERT_RECEIVED");
            notificationIntent.putExtra("KEY_IS_STARTED_FROM_NOTIFICATION", true);
            // The current machine is stored in SettingsCache before the notification is posted.
            SettingsCache.selectedTractor = machineAlert;
            // The same notification id is cancelled in the two branches below, so this call
            // replaces any earlier notification with the new count.
            Notifications.postOngoingNotification(context, 999, null,
                    notificationTitle, notificationMessage, false, true, notificationIntent,
                    remainingNotiCount, false, false, false);
            BadgeUtils.setBadgeCount(context, remainingNotiCount);
            BadgeUtils.updateLauncherBadge(context, remainingNotiCount);

        } else if ((remainingNotiCount == 0)) {
            Notifications.setNotificationCount(context, 0);
            Notifications.cancelNotification(context, 999);
            BadgeUtils.setBadgeCount(context, 0);
            BadgeUtils.clearBadge(context);
        } else {
            // A negative result is clamped to zero in storage and cleared the same way as zero.
            Logger.logError(TAG, "in else. remainingNotiCount in minus. less than 0");
            // remainingNotiCount less than 0
            Notifications.setNotificationCount(context, 0);
            Notifications.cancelNotification(context, 999);
            Logger.logError(TAG, "in handleAlertCount_NOTI_BADGE. Remaining notification count is < 0 - " + remainingNotiCount + "  Setting 0 in prefs");
            BadgeUtils.setBadgeCount(context, 0);
            BadgeUtils.clearBadge(context);
        }
    }

}
