/*
 * Lists the logged alerts of one type for the machine held in AppState.currentMachine, lets the
 * user phone that machine's customer, and brings the notification and launcher badge counts down
 * after the alerts are marked seen. onCreate reads the alert type from the intent extras and
 * starts an AlertDataTask to load the list. When the load finishes, its onPostExecute calls
 * showAlertList. That binds AlertLogAdapter and, if any alerts were found, starts a second task
 * that marks them seen and hands the updated count to handleAlertCount. The alerts field is
 * shared: background tasks write it and the adapter reads it on the UI thread. Calling goes
 * through a CALL_PHONE runtime permission check that uses request code 91.
 */
package com.wellatec.jdtelelinkdealer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.data.AlertStore;
import app.model.Alert;
import app.model.AlertDetails;
import app.state.AppState;
import app.util.AppLog;
import app.util.AppUtils;
import app.util2.BadgeUtils;
import app.util.DateUtil;
import app.util.NotificationHelper;

import com.wellatec.jdtelelinkmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AlertLogActivityTractor extends AppCompatActivity {

    private static final String TAG = AlertLogActivityTractor.class.getSimpleName();
    private AlertStore alertRepository;
    private ListView alertListView;

    private TextView headerText;
    /**
     * Alert type key from the launching intent. It selects which alerts are loaded, the header
     * text, and which status labels each row shows.
     */
    private String alertType;
    private String deactivatedLabel;
    private String activeSimCardLabel, deactiveSimCardLabel;

    private String activeLabel;
    private Context context;
    private Activity activity;
    private AlertDetails customer;
    /**
     * Written by the load task off the UI thread and read by the adapter once onPostExecute has
     * run. It stays null if the load has not finished or the store call threw.
     */
    private ArrayList<Alert> alerts;
    /**
     * Set by the call button's click handler and read later by startCall, which may run from the
     * permission callback after the user answers the system prompt.
     */
    private String phoneNumber;
    private TextView messageView;
    private String serviceDueLabel, serviceDoneLabel;
    /**
     * Number of alerts the store reported as newly marked seen. It is subtracted from the global
     * notification count in handleAlertCount.
     */
    private int updatedAlertCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_log_layout_dealer);
        context = this;
        activity = this;
        // initViews runs after context is assigned because it resolves string labels through
        // context. It runs after setContentView so that findViewById can locate the layout's
        // views.
        initViews();
        alertRepository = AlertStore.getInstance(context);
        Bundle b = getIntent().getExtras();
        // Must be read before any AlertDataTask is built, because the task copies this field in
        // its constructor.
        customer= AppState.currentMachine;
        if (b != null) {
            alertType = b.getString("KEY_SELECTED_ALERT_ON_ALERT_SCREEN");
            if (TextUtils.isEmpty(alertType)) {
                AppLog.error(TAG, "finishing as alert type null");
                finish();
            }
        }
        setTitle(getResources().getString(R.string.alert_log));
        // The load runs in the background, so the header below is set while the task is still
        // pending and the list fills in later.
        new AlertDataTask(AlertTaskType.GET_ALERT_LIST_FOR_MACHINE, alertType).execute();
        setHeaderText(alertType);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 91 is the same request code that requestCallPermission passes, so this branch handles
        // only the call-permission prompt.
        if (requestCode == 91) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Check if the only required permission has been granted
                AppLog.verbose(TAG, "READ_CONTACTS permission was granted");
                // Uses the phoneNumber stored by the click handler before the permission request
                // was made.
                startCall();

            } else {
                AppLog.warning(TAG, "READ_CONTACTS permission denied. in else in onRequestPermissionsResult");
            }
        }
    }

    /**
     * One task object per operation. taskType chooses both the store work done in the background
     * and the follow-up UI step run on the main thread.
     */
    private class AlertDataTask extends AsyncTask<Void, Void, Object> {
        private AlertTaskType taskType;
        private AlertDetails customer;
        private String alertType;
        public AlertDataTask(AlertTaskType taskType, String alertType) {
            this.taskType = taskType;
            this.alertType=alertType;
            // Takes a snapshot of the activity's customer when the task is created, so the
            // background work uses that machine.
            this.customer=AlertLogActivityTractor.this.customer;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Any exception thrown by the store leaves result null. For the seen update, a null
            // result skips the badge handling.
            Object result = null;
            try {
                switch (taskType) {
                    case GET_ALERT_LIST_FOR_MACHINE:
                        alerts = alertRepository.getAlertsOfType(customer, alertType);
                        result = alerts;
                        break;
                    case UPDATE_ALERT_AS_SEEN_IN_DB:
                        // Passes the activity's alert type rather than the task's copy. When the
                        // task is started from showAlertList, both hold the same value.
                        int count = alertRepository.markAlertsSeen(customer, AlertLogActivityTractor.this.alertType);
                        updatedAlertCount = count;
                        AppLog.verbose(TAG, "in doInBackground UPDATE_ALERT_AS_SEEN_IN_DB. mUpdatedAlertCount: " + updatedAlertCount);
                        result = updatedAlertCount;
                        break;
                    case CLEAR_ALERTS_FOR_MACHINE_OF_TYPE:
                        AppLog.verbose(TAG, "in doInBackground CLEAR_ALERTS_FOR_MACHINE_OF_TYPE");
                        // Removes the alerts currently held in the shared field. The field itself
                        // is not reset here, so onPostExecute checks that same list.
                        ArrayList<Alert> tractorAlertList = alerts;
                        alertRepository.removeAlerts(tractorAlertList);
                        result = tractorAlertList;
                        break;
                }
            } catch (Exception ex) {
                AppLog.info(TAG, "in Exception in AsyncGetData");
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            switch (taskType) {
                case GET_ALERT_LIST_FOR_MACHINE:
                    // Runs even if the load threw, in which case showAlertList sees whatever the
                    // alerts field already held.
                    showAlertList();
                    break;
                case UPDATE_ALERT_AS_SEEN_IN_DB:
                    // A null result means the mark-seen call failed, so the notification counts
                    // are left unchanged.
                    if (result == null) {
                        break;
                    }
                    updatedAlertCount = (Integer) result;
                    AppLog.verbose(TAG, "in onPostExecute UPDATE_ALERT_AS_SEEN_IN_DB");
                    handleAlertCount(updatedAlertCount);
                    break;
                case CLEAR_ALERTS_FOR_MACHINE_OF_TYPE:
                    AppLog.verbose(TAG, "in onPostExecute CLEAR_ALERTS_FOR_MACHINE_OF_TYPE");
                    if (alerts != null && alerts.size() > 0) {
                        AppLog.error(TAG, "in onPostExecute CLEAR_ALERTS_FOR_MACHINE_OF_TYPE. in mAlertTractorListForMachineByType.size() > 0");
                        showAlertList();
                    } else {
                        showMessage(context.getString(R.string.alerts_cleared));
                    }
                    break;
            }
        }
    }

    /**
     * Subtracts the newly seen alerts from the stored global notification count and updates
     * notification 999 and the badge to match. Example: global count 5 with 2 marked seen leaves
     * 3. The stored count and the badge become 3, and the ongoing notification is shown again with
     * a message starting "3 ". Global 2 with 2 seen gives 0, which cancels the notification.
     * Global 1 with 3 seen gives -2, which stores 0, cancels the notification and clears the
     * badge.
     */
    private void handleAlertCount(int alertCount) {
        int globalNotidaitonCount = NotificationHelper.getNotificationCount(context);
        AppLog.verbose(TAG, "in handleAlertCount_NOTI_BADGE. updatedAlertCount:" + alertCount + "\t\tglobalNotiCount:" + globalNotidaitonCount);
        int remainingNotificationCount = (globalNotidaitonCount - alertCount);
        AppLog.verbose(TAG, "in handleAlertCount_NOTI_BADGE. remainingNotiCount" + remainingNotificationCount);
        if (remainingNotificationCount > 0) {
            NotificationHelper.setNotificationCount(context, remainingNotificationCount);
            /*Show Notification here*/
            String title = context.getString(R.string.alert_received_title);
            String msg = remainingNotificationCount + " " + context.getString(R.string.notification_msg);
            // Uses id 999, the same id the other branches cancel, so a single ongoing notification
            // is replaced rather than stacked.
            NotificationHelper.showOngoingNotification(context
                    , 999
                    , msg
                    , title
                    , msg
                    , false
                    , true
                    , AppUtils.getAlertIntent(context)
                    , remainingNotificationCount
                    , false
                    , false
                    , false);
            BadgeUtils.setBadgeCount(context, remainingNotificationCount);
            BadgeUtils.updateLauncherBadge(context, remainingNotificationCount);
        } else if (remainingNotificationCount == 0) {
            NotificationHelper.setNotificationCount(context, 0);
            NotificationHelper.cancelNotification(context, 999);
            BadgeUtils.setBadgeCount(context, 0);
            BadgeUtils.updateLauncherBadge(context, remainingNotificationCount);

        } else {
            NotificationHelper.setNotificationCount(context, 0);
            NotificationHelper.cancelNotification(context, 999);
            AppLog.error(TAG, "in handleAlertCount_NOTI_BADGE. Remaining notification count is < 0 - " + remainingNotificationCount + "  Setting 0 in prefs");
            BadgeUtils.setBadgeCount(context, 0);
            BadgeUtils.clearBadge(context);

        }
    }

    /**
     * Resolves all status labels once and wires the call button. Must run after setContentView and
     * after context is set.
     */
    private void initViews() {
        ImageView btnCheckCalltractor = (ImageView) findViewById(R.id.img_call_customer_log);
        activeLabel=context.getString(R.string.active_label);
        deactivatedLabel=context.getString(R.string.deactivated_label);

        activeSimCardLabel=context.getString(R.string.active_sim_card_label);
        deactiveSimCardLabel=context.getString(R.string.deactive_sim_card_label);
        serviceDueLabel=context.getString(R.string.service_due);
        serviceDoneLabel=context.getString(R.string.service_done);

        headerText = (TextView) findViewById(R.id.tv_header_alert_detail);
        alertListView = (ListView) findViewById(R.id.list_view_alert_detail);
        messageView = (TextView) findViewById(R.id.tv_show_msg_alert_log);
        AlertDetails selectedCustomer = AppState.currentMachine;
        btnCheckCalltractor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Reads the customer field at click time. If either the customer or its phone
               // number is null, the click does nothing.
               phoneNumber =  customer != null ? customer.getCustomerPhoneNo() : null;
                if (customer!=null&&phoneNumber!=null) {
                    checkCallPermission();
                }
            }
        });

    }

    /**
     * Calls straight away if CALL_PHONE is already granted. Otherwise it shows the app's own
     * explanation dialog when the platform asks for a rationale, or requests the permission
     * directly.
     */
    private void checkCallPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startCall();
        } else {
            // Permission is missing and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                AppLog.verbose(TAG, "in checkCallPermission. in shouldShowRequestPermissionRationale");
                showPermissionRationaleDialog();
            } else {
                AppLog.verbose(TAG, "in checkCallPermission. else shouldShowRequestPermissionRationale");
                //So we have to request permission
                requestCallPermission();
            }
        }

    }

    private void requestCallPermission() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 91);
    }

    /**
     * The header text comes from the alert type alone, so it can be set before the list has
     * loaded.
     */
    private void setHeaderText(String type) {
        headerText.setText(Alert.getAlertText(context, type));
    }

    /**
     * A non-empty list is bound and then marked seen, so the mark-seen task runs only after a load
     * that returned results. A null or empty list shows the no-alerts message and hides the
     * included header layout.
     */
    private void showAlertList() {
        if (alerts != null&&alerts.size()>0) {
            AppLog.verbose(TAG, "in showAlertLogList. in if");
            AlertLogAdapter alertLogAdapter = new AlertLogAdapter();
            alertListView.setAdapter(alertLogAdapter);
            //Mark all messages as seen.
            new AlertDataTask(AlertTaskType.UPDATE_ALERT_AS_SEEN_IN_DB, alertType).execute();
        } else {
            AppLog.verbose(TAG, "No alerts! in showAlertLogList. in else");
            showMessage(context.getString(R.string.no_alert_msg));
            findViewById(R.id.heder_layout_included).setVisibility(View.INVISIBLE);
        }

    }

    private void showMessage(String str) {
        messageView.setText(str);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * ACTION_CALL places the call directly and needs CALL_PHONE. If starting it throws,
     * ACTION_DIAL opens the dialer with the number filled in instead. A failure of the fallback is
     * only printed.
     */
    private void startCall() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                final Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Custom explanation dialog shown before asking for CALL_PHONE again. Any exception while
     * building it is printed and no dialog appears.
     */
    private void showPermissionRationaleDialog() {
        try {
            AppLog.verbose(TAG, "in showRequirePermissionPopUp. showing dialog");
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.require_permission_dialog);
            TextView textMessage = (TextView) dialog.findViewById(R.id.tv_dialog_message);
            textMessage.setText(context.getString(R.string.require_call_phone_permission_text));
            dialog.show();
            final Button noBtn = (Button) dialog.findViewById(R.id.btn_no_require_permission);
            Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes_require_permission);

            // The button with id btn_no_require_permission dismisses the dialog and then asks the
            // system for the permission.
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.verbose(TAG, "in showRequirePermissionPopUp. Dialog YES clicked");
                    dialog.dismiss();
                    requestCallPermission();
                }
            });
            // The button with id btn_yes_require_permission dismisses the dialog and closes the
            // activity.
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.verbose(TAG, "in showRequirePermissionPopUp. Dialog NO clicked");
                    dialog.dismiss();
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads the outer alerts field directly. getCount does not check for null, which holds because
     * showAlertList attaches this adapter only when the list is non-empty. The view fields are
     * reassigned on every getView call and hold no state for a given row.
     */
    private class AlertLogAdapter extends BaseAdapter {

        LayoutInflater inflater;
        TextView dateView;
        TextView timeView;
        TextView hourMeterView;
        TextView statusView;
        TextView serialNoView;
        /**
         * Stored dates are parsed as eight digits in day, month, year order, then shown with
         * dashes between the parts in the same order.
         */
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        public AlertLogAdapter() {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public Alert getItem(int position) {
            return alerts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, since alerts carry no id that is used here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Alert alert = alerts.get(position);

            View currentView;
            // A seen status of "0" selects the silver row layout; any other value, including
            // null, gets the regular row layout.
            if (String.valueOf(0).equalsIgnoreCase(alert.getSeenStatus())) {
                AppLog.verbose(TAG, "in if unseen event");
                // Each call inflates a fresh row because the layout depends on the seen status, so
                // convertView is not reused.
                currentView = inflater.inflate(R.layout.alert_log_list_row_silver_dealer, alertListView, false);
            } else {
                AppLog.verbose(TAG, "in else unseen event");
                currentView = inflater.inflate(R.layout.alert_log_list_row_dealer, alertListView, false);
            }

            serialNoView = (TextView) currentView.findViewById(R.id.tv_sr_no);
            dateView = (TextView) currentView.findViewById(R.id.tv_date);
            timeView = (TextView) currentView.findViewById(R.id.tv_time);
            hourMeterView = (TextView) currentView.findViewById(R.id.tv_home_meter);
            statusView = (TextView) currentView.findViewById(R.id.tv_alert_status);

            String convertedDate = null, convertedTime = null;
            try {
                // A parse failure, including a null or malformed date, leaves convertedDate null,
                // so the raw stored text is shown instead.
                Date dateToBeConverted = inputDateFormat.parse(alert.getDate());
                convertedDate = displayDateFormat.format(dateToBeConverted);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(convertedDate)) {
                dateView.setText(alert.getDate());
            } else {
                dateView.setText(convertedDate);
            }

            try {
                // If conversion throws, convertedTime stays null and the time cell shows no text.
                convertedTime = DateUtil.convertTo12HourTimeFormat(alert.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Serial numbers are one-based: position 0 shows as 1.
            serialNoView.setText(String.valueOf(position + 1));
            timeView.setText(convertedTime);
            hourMeterView.setText(alert.getHourMeterValue());
            AppLog.verbose(TAG, "in getView(). HourMeterValue: " + alert.getHourMeterValue());

            // sim_card_tamper and service_due have their own labels. For service_due, alert status 0
            // means done and any other value means due. A sim_card_tamper row whose own alert type
            // differs leaves the status text as the layout provides it.
            if ("sim_card_tamper".equalsIgnoreCase(alertType)) {
                if ("sim_card_tamper".equalsIgnoreCase(alert.getAlertType())) {
                    if (alert.getAlertStatus() == 0) {
                        statusView.setText(activeSimCardLabel);
                    } else {
                        statusView.setText(deactiveSimCardLabel);
                    }
                }
            } else if ("service_due".equalsIgnoreCase(alertType)) {
                if (alert.getAlertStatus() == 0) {
                    statusView.setText(serviceDoneLabel);
                } else {
                    statusView.setText(serviceDueLabel);
                }
            }else if(isAlertActive(alert)){
                statusView.setText(activeLabel);
            } else{
                statusView.setText(deactivatedLabel);
            }

            return currentView;
        }

        /**
         * Whether an alert counts as active depends on the screen's alert type. For
         * gps_antenna_tampered, alert status 0 means active. For the oil pressure, coolant temperature
         * and service_due types, alert status 1 means active. Any other type is never active.
         */
        private boolean isAlertActive(Alert alert) {
            if("gps_antenna_tampered".equalsIgnoreCase(alertType)) {
                return alert.getAlertStatus() == 0;
            }else if("engine_oil_pressure_low".equalsIgnoreCase(alertType)){
                return (1 == alert.getAlertStatus());
            }else if("engine_coolant_temperature_high".equalsIgnoreCase(alertType)){
                return (1 == alert.getAlertStatus());
            }else if("service_due".equalsIgnoreCase(alertType)){
                return (1 == alert.getAlertStatus());
            }else
                return false;
        }
    }

    /**
     * Selects the work an AlertDataTask performs and how its onPostExecute follows up.
     */
    private enum AlertTaskType {
        GET_ALERT_LIST_FOR_MACHINE, UPDATE_ALERT_AS_SEEN_IN_DB, CLEAR_ALERTS_FOR_MACHINE_OF_TYPE
    }
}
