/*
 * Lets a dealer add a customer, edit that customer's details, and manage the machines linked to
 * the customer, including unpairing a machine by SMS. Before the first save the screen shows only
 * the input form. A successful insert or update reloads the customer from CustomerDao, switches
 * the screen to a read-only view and fills the machine list from MachineRepository. Unpairing runs
 * in a set order: a long click selects a machine, two dialogs confirm, the SEND_SMS permission is
 * checked, the SMS is sent, and its sent report starts a two-minute countdown. That countdown
 * polls AppState.unpairResponse and also listens for a local unpaired broadcast. The activity, its
 * receivers, the countdown and the AsyncTask share selectedTractor, customer, savedCustomer and
 * the progress dialog.
 */
package com.wellatec.jdtelelinkdealer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatec.jdtelelinkmobile.R;

import app.alert.ui.TimeoutActivity;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.pending.Task;
import app.pending.TractorUnRegisterTask;
import app.sms.SmsUtils;
import app.state.AppState;
import app.util.AppKeys;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DateUtil;

import java.util.ArrayList;

/**
 * Screen for one customer that works in two modes. Before customerSaved is true, Save inserts a
 * new record. After that, Save updates the stored record and the machine list can be opened. The
 * timeout callback that TimeoutActivity drives is used here to close the unpair progress dialog.
 */
public class CustomerAddActivity extends TimeoutActivity implements TimeoutActivity.TimeoutCallback {
    private static final String logTag = CustomerAddActivity.class.getSimpleName(); // Logging

    /**
     * Both DAO handles are set in onCreate after initViews, so they are null until then. The click
     * handlers that use them can only fire after onCreate returns.
     */
    public MachineRepository tractorDb;
    public CustomerDao customerDb;
    private Context context;
    private Resources resources;
    /**
     * Set only by showItemLongClickDialog. The delete and unpair paths, both SMS receivers, the
     * unpaired receiver and the countdown all read it without a null check, so each of them
     * depends on a long click having happened first.
     */
    private AlertDetails selectedTractor;
    /**
     * After a save, both this field and savedCustomer point to the record read back by phone
     * number. loadTractors uses this one to find the machines, while the call button, the
     * add-machine button and updates use savedCustomer.
     */
    public DeviceInfo customer;
    public DeviceInfo savedCustomer;                      // customer on which we are working now

    /**
     * The same list object is handed to each new TractorListAdapter, so removing an item here and
     * calling notifyDataSetChanged refreshes the rows. loadTractors replaces the list together
     * with the adapter.
     */
    private ArrayList<AlertDetails> tractors;
    private ListView tractorListView;
    private TractorListAdapter tractorAdapter;
    private RelativeLayout machineListLayout;

    public EditText customerNameEdit;
    public EditText locationEdit;
    public EditText countryCodeEdit;
    public EditText mobileNumberEdit;

    private ImageView editImage;
    private ImageView callImage;
    private ImageView addMachineImage;

    private TextView headerTitle;
    private TextView headerTitleBefore;

    /**
     * Holds the phone number and the "+"-prefixed country code as they were after the last
     * successful add or update. updateCorrespondingMachines compares the edit fields against these
     * values to decide whether machine registrations must be reset.
     */
    public String oldMobileNumber;
    public String oldCountryCode;

    /**
     * Set by any text change in the name, mobile or location field, and cleared when Save is
     * pressed. onBackPressed reads it to choose between asking to save and simply returning
     * RESULT_OK.
     */
    private boolean showPopupOnBack = false;

    // region FLAGS: Private Booleans
    private boolean smsDelivered = false;                           // Boolean flag to track state of SMS
    /**
     * Set true on every countdown tick and false only in onFinish. cancelTimer reads it but does
     * not clear it.
     */
    private boolean countdownRunning = false;                       // Boolean flag to track state of countdown timer
    /**
     * Chooses between updateCustomer and insertCustomer in saveToDb. The failure handlers also
     * read it to leave the customer's own record out of the duplicate check.
     */
    private boolean customerSaved = false;
    // endregion FLAGS

    // region UI references
    private Button saveButton;
    private LinearLayout firstRowLayout;
    private LinearLayout secondRowLayout;
    private LinearLayout customerDetailLayout;
    private RelativeLayout headerEditLayout;
    // endregion UI references

    private CountDownTimer unpairCountdownTimer;                    // Countdown timer reference
    /**
     * Created in initViews on the UI thread. cancelTimer uses it to make a second cancel of the
     * countdown after the current callback returns.
     */
    private Handler handler;                                        // Handler instance to help work with timer
    private Dialog deleteUnpairDialog;                              // Dialog reference
    private Dialog deleteMachineDialog;                             // Dialog reference
    private Dialog unpairDialog;                                    // Dialog reference
    private ProgressDialog progressDialog;                          // ProgressDialog reference
    /**
     * The task whose progress dialog is on screen. cancelProgressDialog closes the dialog only for
     * a task that isSameTask reports as matching this one.
     */
    private Task pendingTask;                               // Local reference to track pending states in parent, the pending task
    private Activity activity;                                      // Local reference to context
    private Dialog permissionDialog;                                // Temp dialog reference for permission request

    // region Internal State Variables: Private Strings
    private String dialNumber;
    // endregion Internal State Variables: Private Strings

    // region Internal State Variables: Private Floats
    private float progressValue = 0f;
    // endregion Internal State Variables: Private Floats

    // region Receivers: Private BroadcastReceivers
    /**
     * Reloads the tractor list when a machine gets registered
     */
    private BroadcastReceiver machineRegisteredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action makes equalsIgnoreCase return false, so the intent goes to the warning
            // branch. The receiver is registered in onStart and unregistered in onStop, so
            // registrations that happen while the screen is stopped are not reflected until the
            // list is next reloaded.
            if ("com_jd_dealer.ACTION_MACHINE_REGISTERED".equalsIgnoreCase(intent.getAction())) {
                AppLog.debug(logTag, "in onReceive() of mTractorRegisteredBR"
                        + " in ACTION_TRACTOR_REGISTERED BroadcastReceiver." + " intent: " + intent);

                try {
                    // Reads this customer's machines again and sets a fresh adapter, so a newly
                    // registered machine shows its status without leaving the screen.
                    loadTractors();
                } catch (Exception e) {
                    e.printStackTrace();

                    AppLog.error(logTag, "in onReceive() of mTractorRegisteredBR"
                            + " in ACTION_TRACTOR_REGISTERED BroadcastReceiver."
                            + " got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(logTag, "in onReceive in BroadcastReceiver."
                        + " intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Reloads the tractor list when a combine gets registered
     */
    private BroadcastReceiver combineRegisteredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Works like the machine receiver, but answers the combine registration action. Both
            // receivers reload the same list.
            if ("com_jd_dealer.ACTION_COMBINE_REGISTERED".equalsIgnoreCase(intent.getAction())) {
                AppLog.debug(logTag, "in onReceive() of mCombineRegisteredBR"
                        + " in ACTION_COMBINE_REGISTERED BroadcastReceiver." + " intent: " + intent);

                try {
                    loadTractors();
                } catch (Exception e) {
                    e.printStackTrace();

                    AppLog.error(logTag, "in onReceive() of mCombineRegisteredBR"
                            + " in ACTION_COMBINE_REGISTERED BroadcastReceiver."
                            + " got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(logTag, "in onReceive in BroadcastReceiver."
                        + " intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Registered through LocalBroadcastManager only after an unpair SMS reports as sent, and
     * unregistered only in onDestroy. It therefore stays active across onStop and for any later
     * unpair attempts on this screen.
     */
    private BroadcastReceiver machineUnpairedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com_jd_dealer.ACTION_MACHINE_UNPAIRED".equalsIgnoreCase(intent.getAction())) {
                AppLog.debug(logTag, "in onReceive() of mQ1Received"
                        + " in ACTION_TRACTOR_REGISTERED BroadcastReceiver." + " intent: " + intent);

                try {
                    if (intent.getExtras() != null) {
                        // Bundle.getInt returns 0 when the key is absent, so a missing id is
                        // compared as 0 against the selected machine's id.
                        int unpairedTractorId = intent.getExtras().getInt(
                                "KEY_UNREGISTERED_MACHINE_ID");

                        // A broadcast for any other machine is only logged. This lets an unpair
                        // reply for a different machine arrive without changing the current
                        // selection.
                        if (selectedTractor.getMachineId() == unpairedTractorId) {
                            handleUnpairSuccess();
                        } else {
                            AppLog.debug(logTag, "in onReceive() of mTractorUnpairedBR"
                                    + " in ACTION_TRACTOR_UNPAIRED BroadcastReceiver."
                                    + " unpairedTractorId: " + unpairedTractorId);
                        }
                    } else {
                        AppLog.error(logTag, "in onReceive() of mTractorUnpairedBR"
                                + " in ACTION_TRACTOR_UNPAIRED BroadcastReceiver."
                                + " intent.getExtras() null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    AppLog.error(logTag, "in onReceive() of mTractorUnpairedBR"
                            + " in ACTION_TRACTOR_UNPAIRED BroadcastReceiver."
                            + " got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(logTag, "in onReceive in BroadcastReceiver."
                        + " intent action:" + intent.getAction());
            }
        }
    };
    // endregion Receivers

    // region Event Listeners: Private View.OnClickListener, BroadcastReceiver
    private final OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLog.debug(logTag, "in deleteBtnClickListenerTractor");

            try {
                // context is this activity. When the activity is finishing no dialog is built,
                // because showing a Dialog on a window that is being torn down can throw.
                if (!((Activity) context).isFinishing()) {
                    deleteMachineDialog = new Dialog(context);
                    deleteMachineDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    deleteMachineDialog.setContentView(R.layout.delete_machine_dialog_layout);
                    deleteMachineDialog.show();

                    Button btnDelete = (Button) deleteMachineDialog.findViewById(R.id.btn_delete);
                    Button btnCancelDelete = (Button) deleteMachineDialog.findViewById(R.id.btn_cancel_delete);

                    // Confirming dismisses the dialog before deleteTractor runs, so the list
                    // refresh happens with no dialog covering it.
                    btnDelete.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteMachineDialog.dismiss();
                            deleteTractor();
                        }
                    });

                    btnCancelDelete.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteMachineDialog.dismiss();
                        }
                    });

                    // The long-click chooser is closed only after this confirmation dialog is
                    // already showing. Any exception from that dismiss is printed and ignored.
                    try {
                        deleteUnpairDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final OnClickListener unpairClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLog.debug(logTag, "in unpairBtnClickListenerTractor");
            try {
                // The unpair confirmation is a second step after the long-click chooser. Only its
                // Unpair button leads on to startUnpair, and from there to the permission check
                // and the SMS.
                if (!((Activity) context).isFinishing()) {
                    AppLog.debug(logTag, "in unpairBtnClickListenerTractor");

                    unpairDialog = new Dialog(context);
                    unpairDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    unpairDialog.setContentView(R.layout.unpair_machine_dialog);
                    unpairDialog.show();

                    Button btnUnpair = (Button) unpairDialog.findViewById(R.id.btnUnpair);
                    Button btnCancelUnpair = (Button) unpairDialog
                            .findViewById(R.id.btnCancelUnpair);

                    // Confirming hands over to startUnpair, which sends the SMS straight away if
                    // SEND_SMS is already granted, and otherwise asks for the permission first.
                    btnUnpair.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unpairDialog.dismiss();
                            startUnpair();
                        }
                    });

                    btnCancelUnpair.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unpairDialog.dismiss();
                        }
                    });

                    try {
                        deleteUnpairDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver unpairSmsSentReceiver = new BroadcastReceiver() {
        // Receives the sent report from the PendingIntent built in sendUnpairSms. Only RESULT_OK
        // has a case here, so any other result code produces no action in this receiver.
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // finished, timer and alert are not declared in this class, so they are
                    // inherited from TimeoutActivity. Here the inherited flag is set and the
                    // inherited timer is cancelled once the SMS is reported as sent.
                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }
                    AppLog.debug(logTag, "in unpairSmsSentReceiver. SMS sent for unpair");
                    // The old reply is cleared before the countdown starts, so the countdown acts
                    // only on a reply written after this send.
                    AppState.unpairResponse = -1;

                    startUnpairCountdown();

                    // The unpaired broadcast is listened for only from this point on. Each
                    // successful send registers the same receiver object again.
                    LocalBroadcastManager.getInstance(context).registerReceiver(
                            machineUnpairedReceiver,
                            new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));

                    // The delivery flag is cleared for this attempt. The delivery report sets it
                    // again, and the countdown's onFinish reads it to choose between the no-reply
                    // toast and the out-of-coverage toast.
                    smsDelivered = false;

                    // The progress dialog text changes only when logging is enabled.
                    // progressDialog is not null here because sendUnpairSms shows it before the
                    // SMS goes out.
                    if (AppKeys.loggingEnabled) {
                        progressDialog.setMessage(context.getString(R.string.tractor_un_pair)
                                + " - " + context.getString(R.string.sms_step1_complete));
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver unpairSmsDeliverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // The delivery report only shows a toast, sets smsDelivered and may change the
                    // dialog message. It does not stop or start the countdown.
                    Toast.makeText(context, context.getString(R.string.sms_delivered),
                            Toast.LENGTH_SHORT).show();
                    AppLog.debug(logTag, "SMS delivered to telDevice for unpair");
                    smsDelivered = true;

                    if (AppKeys.loggingEnabled) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // The step-two message is shown only while a waiting task is still
                            // stored for the machine. showProgressDialog stores that task through
                            // AppUtils.setWaitingTask.
                            if (!TextUtils.isEmpty(AppUtils.getWaitingTask(context,
                                    selectedTractor.getMachineId()))) {
                                progressDialog.setMessage(context.getString(R.string.tractor_un_pair)
                                        + " - " + context.getString(R.string.sms_step2_complete));
                            }
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    AppLog.debug(logTag, "in unpairSmsDeliverReceiver. unpair SMS not delivered");
                    break;
                default:
                    AppLog.debug(logTag, "in unpairSmsDeliverReceiver. something went wrong");
                    break;
            }
        }
    };
    // endregion Event Listeners

    private boolean validateInput() {
        // Checks the name, then the location, then the country code, then the mobile number. At
        // the first failure it focuses that field, sets its error and returns false, so each Save
        // shows at most one validation error.
        AppLog.debug(logTag, " in areValuesProper");

        // The same "cannot be empty" text is used for all blank-field errors. Format errors and
        // duplicate errors use their own strings.
        String errorMessage = context.getString(R.string.field_cannot_be_empty_label);

        // region Scenario 4: When name left blank
        if (TextUtils.isEmpty(customerNameEdit.getText().toString().trim())) {
            customerNameEdit.requestFocus();
            customerNameEdit.setError(errorMessage);

            return false;
        }
        // endregion Scenario 4: name left blank

        // region Scenario 5: When Location left blank
        if (TextUtils.isEmpty(locationEdit.getText().toString().trim())) {
            locationEdit.requestFocus();
            locationEdit.setError(errorMessage);

            return false;
        }
        // endregion Scenario 5: When Location left blank

        // region Scenario PRD New: When country code left blank
        String mob = "+" + countryCodeEdit.getText().toString().trim();

        if (TextUtils.isEmpty(mob)) {
            countryCodeEdit.requestFocus();
            countryCodeEdit.setError(errorMessage);

            return false;
        }

        // The check receives the code with a "+" in front. For example, entering 44 passes "+44"
        // to isCountryCodeWrong.
        if (AppUtils.isCountryCodeWrong(mob)) {
            countryCodeEdit.requestFocus();
            countryCodeEdit.setError(context.getString(R.string.country_code_invalid));

            return false;
        }
        AppLog.debug(logTag, "in areValuesProper. countryCode length OK");


        // endregion Scenario PRD New: When country code left blank

        // region Scenario 7: When mobile field left blank
        String temp =  mobileNumberEdit.getText().toString().trim();
        // The text is trimmed first, so a field holding only spaces counts as empty.
        if (TextUtils.isEmpty(temp)) {

            AppLog.debug(logTag, "in areValuesProper. in second if");
            mobileNumberEdit.requestFocus();
            mobileNumberEdit.setError(errorMessage);

            return false;
        } else {
            // A number passes only if it has 7 to 15 characters inclusive and isStringNumeric
            // accepts it. For example, "12345" fails on length, and "1234567" passes the length
            // test.
            AppLog.debug(logTag, "in areValuesProper. in second else");
            // region Scenario 8: Mobile length within range OR when only numeric digits allowed
            if (temp.length() < 7 || temp.length() > 15 || !AppUtils.isStringNumeric(temp)) {
                mobileNumberEdit.requestFocus();
                mobileNumberEdit.setError(context
                        .getString(R.string.mobile_number_invalid_label));

                return false;
            }
            // The duplicate check covers every entry returned by tractorDb.getAllMachines, not
            // only this customer's machines. When it finds a match, a toast is shown and the
            // mobile field gets the duplicate error.
            AppLog.debug(logTag, "in areValuesProper. in second inner-else");
            // endregion Scenario 8: Mobile length within range OR when only numeric digits allowed

            // region Scenario 9: Mobile no. duplication check
            ArrayList<String> temp2 = getTractorDeviceNumberList();
            // The entered mobile number is compared against each machine's country code joined
            // directly with its device number, as built in getTractorDeviceNumberList.
            if (temp2 != null && temp2.contains(temp)) {
                AppLog.verbose(logTag, "in areValuesProper."
                        + " addCustFirstTime (mAllCustNames.contains(mCustName) else");

                Toast.makeText(context,
                        context.getString(R.string.toast_cust_number_already_use_teldev_no),
                        Toast.LENGTH_LONG).show();

                mobileNumberEdit.setError(context.getString(R.string.duplicate_field_label));
                mobileNumberEdit.requestFocus();

                return false;
            }
            // endregion Scenario 9: Mobile no. duplication check
        }
        // endregion Scenario 7: When mobile field left blank

        return true;
    }

    private void checkCallPermission() {
        // When CALL_PHONE is already granted the call starts at once. Otherwise the permission is
        // requested with code 91, and onRequestPermissionsResult places the call if the user
        // grants it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestCallPermission();
        } else {
            placeCall();
        }
    }

    /**
     * Cancels our progress dialog if it belongs to the given task
     *
     * @param task the task whose progress dialog is to be cancelled
     */
    private void cancelProgressDialog(final Task task) {
        // When the task matches pendingTask and the dialog is showing, the dialog is cancelled,
        // the task is removed and progressValue goes back to 0, so the next dialog starts empty.
        // If the dialog is not showing, removeTask is not called.
        AppLog.debug(logTag, "in cancelProgressDialogTractor");

        try {
            if (!((Activity) context).isFinishing()) {
                if (task.isSameTask(pendingTask)) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                        task.removeTask(task);
                        progressValue = 0;
                    }
                } else {
                    AppLog.warning(logTag, "PD not canceled as tasks are different");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles cancellation of our countdown timer
     */
    private void cancelTimer() {
        // cancel is called once directly and again from a runnable posted to the UI handler. The
        // posted call runs after the current callback, such as onTick, has returned.
        AppLog.debug(logTag, "in cancelTimer");

        try {
            if (countdownRunning) {
                unpairCountdownTimer.cancel();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (countdownRunning) {
                        unpairCountdownTimer.cancel();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkSmsPermission() {
        AppLog.debug(logTag, "in checkSMSPermissionTractor");
        // There are three outcomes. If the permission is granted, the SMS is sent now. If a
        // rationale should be shown, the custom explanation dialog appears. Otherwise the system
        // request with code 98 is made, and its result is handled in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.SEND_SMS)) {
                AppLog.debug(logTag, "in checkSMSPermissionTractor. "
                        + "in shouldShowRequestPermissionRationale");

                showRequirePermissionDialog();
            } else {
                AppLog.debug(logTag, "in checkSMSPermissionTractor. "
                        + "else shouldShowRequestPermissionRationale");

                requestSmsPermission();
            }
        } else {
            sendUnpairSms();
        }
    }

    private void placeCall() {
        // dialNumber is only the customer's phone, with no country code, so "5550100" becomes
        // "tel:5550100". ACTION_CALL is tried first. On any exception the code falls back to
        // ACTION_DIAL, which opens the dialer with the number instead of calling it.
        AppLog.debug(logTag, "in continueCall");

        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + dialNumber));
            startActivity(callIntent);
        } catch (Exception e) {
            AppLog.error(logTag, "in continueCall. in Exception" + e.getLocalizedMessage());
            e.printStackTrace();
            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + dialNumber));
                startActivity(callIntent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }


    private void sendUnpairSms() {
        AppLog.debug(logTag, "in continueUnpairTractor");

        // Both PendingIntents use request code 0 with flags 0, but they carry different actions,
        // so they stay separate. They reach unpairSmsSentReceiver and unpairSmsDeliverReceiver
        // only while those are registered, which is between onStart and onStop.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(
                "UNPAIR_SMS_SENT_BROADCAST_TRACTOR"), 0);

        PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0, new Intent(
                "UNPAIR_SMS_DELIVER_BROADCAST_TRACTOR"), 0);

        // The unpair SMS body is built as "Q1=" + the tractor's country code + ten literal zeros,
        // then today's date, the current hour:minute and the time zone offset, separated by
        // commas.
        String unpairSms = "Q1=" + selectedTractor.getCountryCode() + "0000000000,"
                + DateUtil.getTodayDateString() + "," + DateUtil.getCurrentTimeHm() + ","
                + DateUtil.getCurrentTimeZoneOffset();

        AppLog.debug(logTag, "in continueUnpair. unpairSms: " + unpairSms);

        // The order matters. The progress dialog and pendingTask are set up before the SMS goes
        // out, because the sent and delivery receivers may update progressDialog. The timeout is
        // started and the form is locked for the whole attempt.
        TractorUnRegisterTask task = new TractorUnRegisterTask(selectedTractor);
        showProgressDialog(task);
        startTimeout(task, this);
        alert = task;
        disableAllFields();

        SmsUtils.sendSms(context, selectedTractor.getTeleDeviceNo(),
                null, unpairSms, sentPI, deliverPI);
    }

    /**
     * Deletes the selected tractor from DB and removes it from the list
     */
    private void deleteTractor() {
        // deleteMachine returns the number of rows removed, and only a positive count goes on.
        // handleAlertDelete runs only when both the database delete and the removal from the
        // adapter's list succeed.
        int deleteResult = tractorDb.deleteMachine(selectedTractor);
        AppLog.debug(logTag, "in deleteTractor. deleteResult: " + deleteResult);

        if (deleteResult > 0) {
            if (tractors.remove(selectedTractor)) {
                tractorAdapter.notifyDataSetChanged();
                AppUtils.handleAlertDelete(context, selectedTractor);
            } else {
                AppLog.error(logTag, "in deleteTractor. removing Tractor from list Failed!");
            }
        } else {
            AppLog.debug(logTag, "in deleteTractor. Delete Tractor Failed!");
        }
    }

    private void disableAllFields() {
        // Besides disabling the views, this removes the underline backgrounds. enableAllFields
        // does not put them back; the edit click restores them for the name, mobile and location
        // fields only.
        AppLog.debug(logTag, "in disableAllFields. setting 0 as background resource for ETs");
        firstRowLayout.setEnabled(false);
        secondRowLayout.setEnabled(false);

        customerNameEdit.setEnabled(false);
        mobileNumberEdit.setEnabled(false);
        countryCodeEdit.setEnabled(false);
        locationEdit.setEnabled(false);

        mobileNumberEdit.setBackgroundResource(0);
        countryCodeEdit.setBackgroundResource(0);
        customerNameEdit.setBackgroundResource(0);
        locationEdit.setBackgroundResource(0);
    }

    private void enableAllFields() {
        // Only enables the views. Backgrounds and the visibility of the buttons and layouts are
        // left to the caller.
        AppLog.debug(logTag, "in enableAll");
        firstRowLayout.setEnabled(true);
        secondRowLayout.setEnabled(true);

        customerNameEdit.setEnabled(true);
        countryCodeEdit.setEnabled(true);
        mobileNumberEdit.setEnabled(true);
        locationEdit.setEnabled(true);
    }

    private void loadTractors() {
        // Each call queries by the current customer and builds a new adapter. When the repository
        // returns null, the old list and adapter stay on screen.
        AppLog.debug(logTag, "in getAllTractorOfCustAndShowList");
        tractors = tractorDb.getMachinesByCustomer(customer);

        if (tractors != null) {
            AppLog.debug(logTag, " " + tractors.size());
            showTractorList();
        } else {
            AppLog.warning(logTag, "in getAllTractorOfCustAndShowList. No Tractors Added");
        }

    }

    /**
     * Gets a list of all tractors phone numbers
     */
    private ArrayList<String> getTractorDeviceNumberList() {
        // Never returns null: with no machines it returns an empty list. Each entry is built the
        // same way as in the check that uses it, for example "+1" and "5550100" give "+15550100".
        AppLog.debug(logTag, "in getListTractorDeviceNumberList");
        ArrayList<String> result = new ArrayList<>();

        ArrayList<AlertDetails> temp = tractorDb.getAllMachines();

        if (temp != null) {
            for (AlertDetails c : temp) {
                // Each entry is the country code and the device number concatenated with no
                // separator.
                result.add(c.getCountryCode() + c.getTeleDeviceNo());
            }
        }

        return result;
    }

    private void handleCustomerAddFailure(DeviceInfo toBeAdded) {
        // Runs when insertCustomer returns a negative value. It looks for the cause, checking the
        // name first and then the country code plus phone. If neither matches any other customer,
        // no message is shown and the form stays as it is.
        AppLog.debug(logTag, "in handleCustAddFail");

        ArrayList<DeviceInfo> temp = customerDb.getAllCustomers();

        if (temp != null) {
            ArrayList<String> allCustNames = new ArrayList<>();
            ArrayList<String> allCustNumbers = new ArrayList<>();

            // Consider all the customers other than the one which is added now.
            for (DeviceInfo c : temp) {
                // When a record is already saved, its own id is left out so it does not count as
                // its own duplicate. On the normal add path customerSaved is false and every
                // stored customer is compared.
                if (customerSaved) {
                    if (c.getCustomerId() != customer.getCustomerId()) {
                        allCustNames.add(c.getCustomerName());
                        allCustNumbers.add(c.getCountryCode() + c.getPhone());
                    }
                } else {
                    allCustNames.add(c.getCustomerName());
                    allCustNumbers.add(c.getCountryCode() + c.getPhone());
                }
            }

            if (allCustNames.contains(toBeAdded.getCustomerName())) {
                Toast.makeText(context, context.getString(R.string.toast_cust_name_duplicate),
                        Toast.LENGTH_LONG).show();

                customerNameEdit.setError(context.getString(R.string.duplicate_field_label));
                customerNameEdit.requestFocus();
            } else if (allCustNumbers.contains(
                    toBeAdded.getCountryCode() + toBeAdded.getPhone())) {
                Toast.makeText(context,
                        context.getString(R.string.toast_cust_number_duplicate),
                        Toast.LENGTH_LONG).show();

                countryCodeEdit.setError(context.getString(R.string.duplicate_field_label));

                mobileNumberEdit.setError(context.getString(R.string.duplicate_field_label));
                mobileNumberEdit.requestFocus();
            }
        }
    }

    private void handleCustomerAddSuccess(DeviceInfo toBeAdded) {
        // The customer is read back from the database by country code and phone instead of reusing
        // toBeAdded, so customer and savedCustomer carry the id the database assigned. That id is
        // later used for updates and for loading machines.
        AppLog.debug(logTag, "in handleCustAddSuccess");
        showSavedToast();
        // Get record from DB and show it
        customer = customerDb.getCustomerByPhoneNo(toBeAdded.getCountryCode(), toBeAdded.getPhone());
        savedCustomer = customer;

        // From here the screen switches to view mode: the form and Save are hidden, the header,
        // edit and call buttons appear, and the machine list becomes usable.
        machineListLayout.setVisibility(View.VISIBLE);

        saveButton.setVisibility(View.GONE);

        customerDetailLayout.setVisibility(View.GONE);

        tractorListView.setEnabled(true);
        addMachineImage.setEnabled(true);

        disableAllFields();

        // UI Updates
        editImage.setVisibility(View.VISIBLE);
        callImage.setVisibility(View.VISIBLE);
        customerDetailLayout.setVisibility(View.GONE);

        headerTitle.setText(savedCustomer.getCustomerName());
        headerTitleBefore.setVisibility(View.GONE);
        headerEditLayout.setVisibility(View.VISIBLE);
        machineListLayout.setVisibility(View.VISIBLE);

        // From now on Save updates this record instead of inserting a new one.
        customerSaved = true;

        // AppState.currentCustomer is shared across the app. The add-machine button sets it again
        // before opening TractorAddActivity.
        AppState.currentCustomer = customer;

        // Now load all the tractors associated with it
        loadTractors();

        // The old number and country code are captured here, after the add, and again after each
        // update. updateCorrespondingMachines compares against these values.
        oldMobileNumber = savedCustomer.getPhone();
        oldCountryCode = savedCustomer.getCountryCode();
        AppLog.debug(logTag, "in handleCustAddSuccess. mOldCustNo set to: " + oldMobileNumber);
    }

    private void handleCustomerUpdateFailure(DeviceInfo toBeAdded) {
        // Runs when updateCustomer returns a negative value. The current customer is left out of
        // the comparison, and the name is checked before the number. If nothing matches, no
        // message is shown.
        AppLog.debug(logTag, "in handleCustUpdateFail");

        ArrayList<DeviceInfo> temp = customerDb.getAllCustomers();

        if (temp != null) {
            ArrayList<String> allCustNames = new ArrayList<>();
            ArrayList<String> allCustNumbers = new ArrayList<>();

            for (DeviceInfo c : temp) {
                if (customerSaved) {
                    if (c.getCustomerId() != customer.getCustomerId()) {
                        allCustNames.add(c.getCustomerName());
                        allCustNumbers.add(c.getPhone());
                    }
                } else {
                    allCustNames.add(c.getCustomerName());
                    allCustNumbers.add(c.getPhone());
                }
            }

            if (allCustNames.contains(toBeAdded.getCustomerName())) {
                Toast.makeText(context, context.getString(R.string.toast_cust_name_duplicate),
                        Toast.LENGTH_LONG).show();

                customerNameEdit.setError(context.getString(R.string.duplicate_field_label));
                customerNameEdit.requestFocus();
            } else if (allCustNumbers.contains(toBeAdded.getPhone())) {
                Toast.makeText(context,
                        context.getString(R.string.toast_cust_number_duplicate),
                        Toast.LENGTH_LONG).show();

                countryCodeEdit.setError(context.getString(R.string.duplicate_field_label));
                mobileNumberEdit.setError(context.getString(R.string.duplicate_field_label));
                mobileNumberEdit.requestFocus();
            }
        }
    }

    private void handleCustomerUpdateSuccess(DeviceInfo toBeAdded) {
        // Shows the same view-mode switch as after an add. The machines are then updated on a
        // background thread, and the old phone and country code are captured only in
        // onPostExecute, because updateCorrespondingMachines still needs the previous values.
        AppLog.debug(logTag, "in handleCustUpdateSuccess");
        showSavedToast();
        // Get record from DB and show it
        customer = customerDb.getCustomerByPhoneNo(toBeAdded.getCountryCode(), toBeAdded.getPhone());
        savedCustomer = customer;

        machineListLayout.setVisibility(View.VISIBLE);

        saveButton.setVisibility(View.GONE);
        customerDetailLayout.setVisibility(View.GONE);

        tractorListView.setEnabled(true);
        addMachineImage.setEnabled(true);

        disableAllFields();

        editImage.setVisibility(View.VISIBLE);
        callImage.setVisibility(View.VISIBLE);
        customerDetailLayout.setVisibility(View.GONE);

        headerTitle.setText(savedCustomer.getCustomerName());
        headerTitleBefore.setVisibility(View.GONE);
        headerEditLayout.setVisibility(View.VISIBLE);
        machineListLayout.setVisibility(View.VISIBLE);

        customerSaved = true;
        AppState.currentCustomer = customer;

        // doInBackground runs updateCorrespondingMachines off the UI thread. onPostExecute then
        // runs on the UI thread to record the new baseline number and reload the list.
        new UpdateMachinesTask().execute();
    }

    private void handleUnpairFailure() {
        // On failure the unpair status is set back to 0. A machine whose registration status is still 1 can then
        // be offered for unpair again.
        selectedTractor.setUnpairStatus(0);
        // The row count is only logged. The in-memory machine keeps its changed unpair status
        // whether or not the write succeeded.
        long r = tractorDb.updateMachine(selectedTractor);
        AppLog.debug(logTag, "in handleUnpairFailTractor. numberOfRowsAffected: " + r);
    }

    private void handleUnpairSuccess() {
        AppLog.debug(logTag, "in handleUnpairSuccessTractor."
                + " making all three registration status as Unsuccessful");
        // These values mark the machine as unregistered. With registration status 0 and unpair status 1, the
        // list shows the not-registered icon and the long-click dialog leaves unpair disabled.
        selectedTractor.setRegistrationStatus(0);
        selectedTractor.setDealerRegistrationStatus(2);
        selectedTractor.setI10SmsStatus(-1);
        selectedTractor.setI12SmsStatus(-1);
        selectedTractor.setUnpairStatus(1);

        // The in-memory statuses are changed before the write. Only a positive row count reloads
        // the list and shows the success toast; a failed write is only logged.
        long r = tractorDb.updateMachine(selectedTractor);
        AppLog.debug(logTag, "in handleUnpairSuccessTractor. numberOfRowsAffected: " + r);

        if (r > 0) {
            loadTractors();

            showToast(context.getString(R.string.unpair_successful_label));
        } else {
            AppLog.error(logTag, "Unpair status failed to update on DB");
        }
    }

    private void initViews() {
        // The handler is created first because cancelTimer posts to it. Every view lookup and
        // listener setup below depends on the layout set in onCreate.
        handler = new Handler();

        // region 1) Init UI
        // region 1.1) Set Header
        headerEditLayout = (RelativeLayout) findViewById(R.id.mRlHeaderEdit);
        headerTitle = (TextView) findViewById(R.id.mHeaderTitleCustAdd);
        AppLog.verbose(logTag, "in initUI. mHeaderTitleCustAdd: " + headerTitle);
        headerTitleBefore = (TextView) findViewById(R.id.mHeaderTitleCustAddBefore);

        machineListLayout = (RelativeLayout) findViewById(R.id.rlMachineListCA);
        customerDetailLayout = (LinearLayout) findViewById(R.id.mCustDetailLLayout);

        editImage = (ImageView) findViewById(R.id.mEditImageAboveCA);
        // Switching to edit mode disables the machine list and the add button so no machine can be
        // opened or added mid-edit, shows Save, and hides the header and the list. The country
        // code field gets no underline back here.
        editImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tractorListView.setEnabled(false);
                addMachineImage.setEnabled(false);

                saveButton.setVisibility(View.VISIBLE);
                enableAllFields();
                customerNameEdit.setBackgroundResource(R.drawable.active_underline);
                mobileNumberEdit.setBackgroundResource(R.drawable.active_underline);
                locationEdit.setBackgroundResource(R.drawable.active_underline);
                editImage.setVisibility(View.GONE);
                callImage.setVisibility(View.GONE);
                customerDetailLayout.setVisibility(View.VISIBLE);

                headerEditLayout.setVisibility(View.GONE);
                machineListLayout.setVisibility(View.GONE);
            }
        });

        callImage = (ImageView) findViewById(R.id.callImgAbove);
        callImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check call permission before going to call
                dialNumber = savedCustomer.getPhone();
                checkCallPermission();
            }
        });

        saveButton = (Button) findViewById(R.id.save_Button);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
        // endregion 1.1) Set Header

        // region 1.2) First Row
        firstRowLayout = (LinearLayout) findViewById(R.id.ll_1st_row_parent);
        secondRowLayout = (LinearLayout) findViewById(R.id.ll_2nd_row_parent);

        customerNameEdit = (EditText) findViewById(R.id.mEtCustName);
        // Country code has no text watcher, so changing only that field does not set
        // showPopupOnBack or clear errors.
        setupNameWatcher();
        countryCodeEdit = (EditText) findViewById(R.id.mEtCustCountryCode);
        mobileNumberEdit = (EditText) findViewById(R.id.mEtCustMobNo);
        setupMobileWatcher();
        locationEdit = (EditText) findViewById(R.id.mEtCustLocation);
        setupLocationWatcher();
        // endregion 1.2) First Row

        // region 1.3) Tractors
        tractorListView = (ListView) findViewById(R.id.mListViewTractorCA);
        tractorListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The machine id is passed as a String extra. Request code 22 is matched in
                // onActivityResult, which reloads the list on return whatever the result code.
                Intent mIntent = new Intent(context, TractorUpdateActivity.class);
                mIntent.putExtra(AppKeys.selectedTractorIdFromCustomerDetailKey,
                        String.valueOf((tractors.get(position).getMachineId())));

                startActivityForResult(mIntent, 22);
            }
        });
        tractorListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                showItemLongClickDialog(position);
                return true;
            }
        });

        addMachineImage = (ImageView) findViewById(R.id.mIvMachineAdd);
        addMachineImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a machine needs a saved customer, and it is set as
                // AppState.currentCustomer before TractorAddActivity starts. Request code 2 is
                // matched in onActivityResult.
                if (savedCustomer != null) {
                    AppState.currentCustomer = savedCustomer;
                    Intent mIntent = new Intent(context, TractorAddActivity.class);
                    mIntent.putExtra("KEY_SELECTED_MACHINE_TYPE", "tractor");
                    startActivityForResult(mIntent, 2);
                } else {
                    AppLog.error(logTag, "in setOnClickListener. mAddedCustomer null");
                }
            }
        });
        // endregion 1.3) Tractors

        // endregion 1) Init UI
    }

    @Override
    public void onTimeout(Task task) {
        showToast(getString(R.string.data_not_sent_label));

        cancelProgressDialog(task);
    }

    private void requestCallPermission() {
        // Code 91 must match the CALL_PHONE case in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CALL_PHONE},
                91);
    }

    private void requestSmsPermission() {
        // Code 98 must match the SEND_SMS case in onRequestPermissionsResult, which sends the
        // unpair SMS on grant and finishes the activity on denial.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS},
                98);
    }

    /**
     * Sets up text watchers to clear errors
     */
    private void setupLocationWatcher() {
        // Any edit in the location field sets the back-press flag, and after the change the errors
        // on all four fields are cleared.
        locationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showPopupOnBack = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                customerNameEdit.setError(null);
                countryCodeEdit.setError(null);
                mobileNumberEdit.setError(null);
                locationEdit.setError(null);
            }
        });
    }

    /**
     * Sets up text watchers to clear errors
     */
    private void setupMobileWatcher() {
        // The mobile field's watcher behaves the same way as the location one: it marks the form
        // as changed and clears all four errors.
        mobileNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showPopupOnBack = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                customerNameEdit.setError(null);
                countryCodeEdit.setError(null);
                mobileNumberEdit.setError(null);
                locationEdit.setError(null);
            }
        });
    }

    /**
     * Sets up text watchers to clear errors
     */
    private void setupNameWatcher() {
        // The name field's watcher clears the name, mobile and location errors but leaves any
        // country code error in place.
        customerNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showPopupOnBack = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                customerNameEdit.setError(null);
                mobileNumberEdit.setError(null);
                locationEdit.setError(null);
            }
        });
    }

    private void onSaveClicked() {
        // showPopupOnBack is cleared before any checks, so pressing Back afterwards exits without
        // the save prompt, even if validation then fails.
        AppLog.debug(logTag, "in saveBtnClicked");

        showPopupOnBack = false;

        // region Permissions Scenario 1.2: Warn user when user's own mobile no. is same as having Customers no.
        try {
            String userEnteredMobNo = mobileNumberEdit.getText().toString().trim();
            String dealerMobileON = AppUtils.getDealerMobNoOnly(context);

            // Save is blocked when both the number and the "+"-prefixed code equal the dealer's
            // own. For example, code 1 and number 5550100 are blocked if the dealer is stored as
            // "+1" and "5550100". An exception in this check is only logged, and validation still
            // runs.
            if (userEnteredMobNo.equals(dealerMobileON)
                    && ("+" + countryCodeEdit.getText().toString()).trim().equals(AppUtils.getDealerCountryCode(context))) {
                mobileNumberEdit.setError(resources
                        .getString(R.string.toast_number_already_use_of_dealer));

                mobileNumberEdit.requestFocus();
                AppLog.debug(logTag, "in saveBtnClicked. mEtCustMobNo(Customer phone)"
                        + " no same as Dealer no, so returning");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.debug(logTag, "got exception. " + e.getMessage());
        }
        // endregion Permissions Scenario 1.2: Warn user when user's own mobile no. is same as having Customers no

        if (validateInput()) {
            saveToDb();
        }
    }

    private void saveToDb() {
        // Builds a fresh DeviceInfo from the trimmed fields with the current date, time and unix
        // time. The country code is stored with a "+" in front, so 44 is saved as "+44".
        AppLog.debug(logTag, "in saveIbDb");
        DeviceInfo toBeAdded = new DeviceInfo();
        toBeAdded.setCustomerName(customerNameEdit.getText().toString().trim());

        toBeAdded.setCountryCode("+" + countryCodeEdit.getText().toString().trim());
        AppLog.debug(logTag, "in saveIbDb. saving country code as: add"
                + countryCodeEdit.getText().toString().trim());

        toBeAdded.setPhone(mobileNumberEdit.getText().toString().trim());
        toBeAdded.setLocation(locationEdit.getText().toString().trim());

        toBeAdded.setDate(DateUtil.getTodayDateLogged());
        toBeAdded.setTime(DateUtil.getCurrentTimeHms());
        toBeAdded.setUnixTime(DateUtil.getUnixTimeNow());

        // Updating uses savedCustomer's id. Only a negative result is treated as a failure, so an
        // update that changes 0 rows still takes the success path.
        if (customerSaved) {
            AppLog.debug(logTag, "already saved, now updating");
            toBeAdded.setCustomerId(savedCustomer.getCustomerId());

            long r = customerDb.updateCustomer(toBeAdded);

            if (r < 0) {
                AppLog.error(logTag, "in saveIbDb. Failed to update Customer"
                        + ". noOfRowsAffected :" + r);
                handleCustomerUpdateFailure(toBeAdded);
            } else {
                AppLog.info(logTag, "in saveIbDb. updated Customer"
                        + ". noOfRowsAffected:" + r);
                handleCustomerUpdateSuccess(toBeAdded);
            }
        } else {
            AppLog.debug(logTag, "not saved, saving");
            long r = customerDb.insertCustomer(toBeAdded);

            if (r < 0) {
                AppLog.error(logTag, "in saveIbDb. Failed to insert Customer"
                        + ". noOfRowsAffected :" + r);
                handleCustomerAddFailure(toBeAdded);
            } else {
                AppLog.info(logTag, "in saveIbDb. inserted Customer"
                        + ". noOfRowsAffected:" + r);
                handleCustomerAddSuccess(toBeAdded);
            }
        }
    }

    private void startUnpair() {
        checkSmsPermission();
    }

    // region Showing Dialogs
    private void showItemLongClickDialog(final int position) {
        // The selection is made here, and every later delete, unpair and SMS step uses it. Unpair
        // is enabled only for status 1 with unpair status 0. Otherwise the button stays in
        // whatever state the layout inflates it in.
        AppLog.debug(logTag, "in showDialogListItemLongClick");

        try {
            if (!((Activity) context).isFinishing()) {
                selectedTractor = tractors.get(position);

                deleteUnpairDialog = new Dialog(context);
                deleteUnpairDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                deleteUnpairDialog.setContentView(R.layout.delete_unpair_dialog);

                Button btnDelete = (Button) deleteUnpairDialog.findViewById(R.id.btnDelete);

                btnDelete.setOnClickListener(deleteClickListener);

                Button btnUnpair = (Button) deleteUnpairDialog.findViewById(R.id.btnUnpair);

                btnUnpair.setOnClickListener(unpairClickListener);

                // Unpair is enabled only for a registered tractor
                if (selectedTractor.getRegistrationStatus() == 1
                        && selectedTractor.getUnpairStatus() == 0) {
                    btnUnpair.setTextColor(ContextCompat.getColor(context, R.color.black));
                    btnUnpair.setEnabled(true);
                }

                deleteUnpairDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to show a pop up when back is pressed
     */
    private void showBackPressPopup() {
        // Yes runs the normal save path, so a failed validation keeps the user on the screen. No
        // returns RESULT_CANCELED and finishes without saving.
        AppLog.info(logTag, "in showPopUp");

        try {
            if (!((Activity) context).isFinishing()) {
                final Dialog dialogBox = new Dialog(context);
                dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogBox.setContentView(R.layout.save_dialog_back_press);

                TextView tvDIalog = (TextView) dialogBox.findViewById(R.id.tv_dialog);
                tvDIalog.setText(context.getString(R.string.customer_back_pressed_pop_up_label));

                dialogBox.show();

                Button btnYes = (Button) dialogBox.findViewById(R.id.btn_yes_setting_save);
                Button btnNo = (Button) dialogBox.findViewById(R.id.btn_no_setting_save);

                btnYes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogBox.dismiss();
                        onSaveClicked();
                    }
                });

                btnNo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogBox.dismiss();
                        Intent result = new Intent();
                        setResult(Activity.RESULT_CANCELED, result);

                        finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog(Task task) {
        // The dialog cannot be cancelled by the user and hides the number and percent text. Only
        // onTick moves the bar. The task is recorded both through AppUtils.setWaitingTask and in
        // pendingTask before the dialog is shown.
        AppLog.debug(logTag, "in showProgressDialogTractor");

        try {
            if (!((Activity) context).isFinishing()) {
                progressValue = 0f;
                progressDialog = new ProgressDialog(new ContextThemeWrapper(context,
                        R.style.Theme_AppCompat_Dialog));
                progressDialog.setMessage(context.getString(R.string.progress_dialog_msg));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(context.getString(R.string.progress_dialog_title));
                progressDialog.setProgress(0);

                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setIndeterminate(false);

                AppUtils.setWaitingTask(context, task.getTractor().getMachineId(),
                        task.getType().toString());
                pendingTask = task;

                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRequirePermissionDialog() {
        AppLog.debug(logTag, "in showRequirePermissionPopUp. showing dialog");

        // The button found as btn_no_require_permission requests SEND_SMS, and the one found as
        // btn_yes_require_permission finishes the activity.
        permissionDialog = new Dialog(context);
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.setContentView(R.layout.require_permission_dialog);

        TextView tvMessage = (TextView) permissionDialog.findViewById(R.id.tv_dialog_message);
        tvMessage.setText(context.getString(R.string.require_sms_permission_text));

        permissionDialog.show();

        Button btnNo = (Button) permissionDialog.findViewById(R.id.btn_no_require_permission);
        Button btnYes = (Button) permissionDialog.findViewById(R.id.btn_yes_require_permission);

        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(logTag, "in showRequirePermissionPopUp. Dialog YES clicked");
                permissionDialog.dismiss();
                requestSmsPermission();
            }
        });

        btnYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(logTag, "in showRequirePermissionPopUp. Dialog NO clicked");
                permissionDialog.dismiss();
                finish();
            }
        });
    }
    // endregion Showing Dialogs

    // region UI related tasks
    private void showSavedToast() {
        // The saved toast is centred on the screen, unlike the default-positioned toasts from
        // showToast.
        AppLog.debug(logTag, "in showSavedDataToast");
        Toast toast = Toast.makeText(context, resources.getString(R.string.save_data_label),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Displays a short toast on screen
     *
     * @param message The message to display
     */
    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void showTractorList() {
        // A new adapter is built around the current list on each call, so the list shows the
        // latest query.
        AppLog.debug(logTag, "in showTractorList");
        tractorAdapter = new TractorListAdapter(context, tractors);
        tractorListView.setAdapter(tractorAdapter);
    }
    // endregion UI related tasks

    /**
     * Starts the countdown timer for Unpair
     */
    private void startUnpairCountdown() {
        AppLog.debug(logTag, "in startUnpairCountdownTimer");

        // The countdown is 120000 ms long with a 1000 ms interval, so it gives roughly 120 ticks
        // over two minutes. On every tick the countdown polls AppState.unpairResponse for an unpair reply.
        // onFinish runs only if no reply ended the countdown first.
        unpairCountdownTimer = new CountDownTimer(120000L, 1000L) {
            // This is a separate task object for the same machine. It is passed to
            // cancelProgressDialog, where isSameTask compares it with pendingTask.
            public TractorUnRegisterTask unregisterTask = new TractorUnRegisterTask(
                    selectedTractor);

            @Override
            public void onFinish() {
                AppLog.debug(logTag, "in onFinish of startUnpairCountdownTimerTractor");

                countdownRunning = false;

                // Chooses the message shown when no reply came: "delivered but no reply" if the
                // delivery report arrived, otherwise "out of coverage".
                if (smsDelivered) {
                    showToast(context
                            .getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    showToast(context.getString(R.string.out_of_coverage_label_tractor));
                }

                cancelProgressDialog(unregisterTask);

                handleUnpairFailure();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                countdownRunning = true;
                // The step is 500 / 60 / 10, about 0.833 per tick. After 60 ticks the bar reads
                // (int) 50.0 = 50, and after 120 ticks it is near 100, the dialog's default
                // maximum.
                progressValue += 5 * 100 / 60f / 10f;

                progressDialog.setProgress((int) progressValue);

                // Check different flags
                if (AppState.unpairResponse != -1) {
                    switch (AppState.unpairResponse) {
                        case 1: // Success
                            handleUnpairSuccess();
                            break;
                        case 0: // Failure
                            handleUnpairFailure();

                            showToast(context.getString(R.string.unpair_unsuccessful_label));
                            break;
                        default:
                            AppLog.error(logTag, "in startUnpairCountDownTimer."
                                    + " Garbage value!");
                            break;
                    }

                    // After a reply the dialog and the countdown are both cancelled, so onFinish
                    // does not also run handleUnpairFailure.
                    cancelProgressDialog(unregisterTask);
                    cancelTimer();
                }
            }
        }.start();

        // start() only schedules the first tick on the handler, so this reset runs before any tick
        // reads the value.
        AppState.unpairResponse = -1;
    }

    private void updateCorrespondingMachines() {
        // Runs on the AsyncTask's background thread. A change in either the code or the number
        // counts as a phone change; for example, old "+1"/"5550100" against fields 1 and 5550199
        // counts as changed. Each machine in the current list then gets the new name and phone,
        // without the country code, and is written one by one. A failed write is only logged, and
        // any exception ends the loop early.
        AppLog.debug(logTag, "in updateCorrespondingMachines");

        try {
            boolean isRegistrationToChange = false;

            // Check for phone number change
            if (oldCountryCode
                    .equals("+" + countryCodeEdit.getText().toString().trim()) &&
                    oldMobileNumber
                            .equals(mobileNumberEdit.getText().toString().trim())) { // No change in customer phone no

                AppLog.debug(logTag, "mob no same as old. isRegistrationToChange remains false");
            } else {    // Change in customer phone no
                AppLog.debug(logTag, "mob no changed. isRegistrationToChange made true");
                isRegistrationToChange = true;
            }

            if (tractors != null) {
                for (AlertDetails t : tractors) {
                    t.setCustomerName(customerNameEdit.getText().toString().trim());
                    t.setCustomerPhoneNo(mobileNumberEdit.getText().toString().trim());

                    if (isRegistrationToChange) {
                        // On a phone change, only machines with registration status 1 are set to 0. Those
                        // machines then show as not registered and lose the unpair option.
                        if (1 == t.getRegistrationStatus()) {
                            AppLog.debug(logTag, "Tractor " + t.getSerialNumber()
                                    + " was registered, so making unRegister");
                            t.setRegistrationStatus(0);
                        }
                    }

                    long r = tractorDb.updateMachine(t);

                    if (r > 0) {
                        AppLog.debug(logTag, "Tractor " + t.getSerialNumber()
                                + " cust no changed to " + t.getAlertCount());
                    } else {
                        AppLog.error(logTag, "Tractor " + t.getSerialNumber() + " updating failed");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region Activity Parents
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes lock the form and reload the machine list whatever resultCode the
        // child returned, so edits made there show here.
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(logTag, "in onActivityResult");

        switch (requestCode) {
            case 2:
                AppLog.debug(logTag, "in onActivityResult"
                        + " in case KEY_RETURN_VALUE_OF_ADD_TRACTOR");
                disableAllFields();
                loadTractors();
                break;
            case 22:
                AppLog.debug(logTag, "in onActivityResult"
                        + " in case KEY_RETURN_VALUE_OF_UPDATE_TRACTOR");
                disableAllFields();
                loadTractors();
                break;
            default:
                AppLog.error(logTag, "in onActivityResult in case default");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits the save prompt is shown. Otherwise the activity returns RESULT_OK
        // before the default back handling finishes it.
        AppLog.debug(logTag, "in onBackPressed");

        if (showPopupOnBack) {
            AppLog.debug(logTag, "in FLAG_SHOW_POPUP_ON_BACK_PRESS");
            showBackPressPopup();
        } else {
            AppLog.debug(logTag, "in FLAG_SHOW_POPUP_ON_BACK_PRESS. setting ");
            Intent result = new Intent();
            setResult(Activity.RESULT_OK, result);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and activity are set before initViews so the listeners and dialogs created later
        // have them. waitForResult, inherited from TimeoutActivity, is given this activity as its
        // callback.
        setContentView(R.layout.customer_add_layout);

        context = this;
        activity = this;
        resources = getResources();

        initViews();

        tractorDb = MachineRepository.getInstance(context);
        customerDb = CustomerDao.getInstance(context);

        waitForResult(this);
    }

    @Override
    protected void onDestroy() {
        // The unpaired receiver may never have been registered. LocalBroadcastManager ignores
        // unregistering a receiver it does not hold. A progress dialog still showing is dismissed
        // so it does not outlive the window.
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(machineUnpairedReceiver);

        if (progressDialog != null && progressDialog.isShowing()) {
            AppLog.info(logTag, "in onDestroy. mProgressDialog.dismiss calling");
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A denied call permission is only logged, while a
        // denied SMS permission finishes the activity.
        switch (requestCode) {
            case 91: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLog.debug(logTag, "in onRequestPermissionsResult."
                            + " case PERMISSIONS_REQUEST_CALL_PHONE. "
                            + "Call permission was granted");

                    placeCall();
                } else {
                    AppLog.warning(logTag, "in onRequestPermissionsResult."
                            + " case PERMISSIONS_REQUEST_CALL_PHONE. "
                            + "Call permission denied");
                }

                break;
            }
            case 98: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLog.debug(logTag, "in onRequestPermissionsResult."
                            + " case PERMISSIONS_REQUEST_SEND_SMS_TRACTOR. "
                            + "SMS permission was granted");

                    sendUnpairSms();
                } else {
                    AppLog.warning(logTag, "in onRequestPermissionsResult."
                            + " case PERMISSIONS_REQUEST_SEND_SMS_TRACTOR. "
                            + "SMS permission denied."
                            + " Finishing activity");

                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        // Registration here is paired with onStop, so sent and delivery reports, and registration
        // broadcasts, are received only while the screen is started.
        super.onStart();

        registerReceiver(unpairSmsSentReceiver,
                new IntentFilter("UNPAIR_SMS_SENT_BROADCAST_TRACTOR"));
        registerReceiver(unpairSmsDeliverReceiver,
                new IntentFilter("UNPAIR_SMS_DELIVER_BROADCAST_TRACTOR"));

        // Register BroadcastReceivers
        LocalBroadcastManager.getInstance(context).registerReceiver(
                machineRegisteredReceiver,
                new IntentFilter("com_jd_dealer.ACTION_MACHINE_REGISTERED"));

        LocalBroadcastManager.getInstance(context).registerReceiver(
                combineRegisteredReceiver,
                new IntentFilter("com_jd_dealer.ACTION_COMBINE_REGISTERED"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistering the sent and delivery receivers while an unpair is running means reports
        // that arrive after onStop are not seen here.
        unregisterReceiver(unpairSmsSentReceiver);
        unregisterReceiver(unpairSmsDeliverReceiver);

        LocalBroadcastManager.getInstance(context).unregisterReceiver(machineRegisteredReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(combineRegisteredReceiver);
    }
    // endregion Activity Parents

    // region Private Classes for ListView Adapter, AsyncTask
    class TractorListAdapter extends BaseAdapter {
        /**
         * Holds the same list object as the activity, which is why deleteTractor can remove an
         * item and then call notifyDataSetChanged.
         */
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<AlertDetails> tractors;

        TractorListAdapter(Context context, ArrayList<AlertDetails> tractors) {
            this.context = context;
            this.tractors = tractors;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return tractors.size();
        }

        @Override
        public AlertDetails getItem(int position) {
            return tractors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and only the serial number and the status
            // icon are filled in.
            View vi = inflater.inflate(R.layout.tractor_list_row_layout, parent, false);

            TextView name = (TextView) vi.findViewById(R.id.mTvTractorName);
            ImageView bmIpurListRow = (ImageView) vi
                    .findViewById(R.id.mIVNotPairedTractorList);

            AlertDetails c = tractors.get(position);
            name.setText(c.getSerialNumber());

            // The icon shows a machine as not registered when unpair status is 1 or registration status is 0.
            if (1 == c.getUnpairStatus()
                    || 0 == c.getRegistrationStatus()) {
                bmIpurListRow.setImageResource(R.drawable.not_registered);
            } else {
                bmIpurListRow.setImageResource(android.R.color.transparent);
            }
            return vi;
        }
    }

    class UpdateMachinesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shadows the activity's logTag so log lines from this task carry the task's class name.
         */
        private final String logTag = UpdateMachinesTask.class.getSimpleName();

        @Override
        protected Void doInBackground(Void... params) {
            AppLog.debug(logTag, "in doInBackground in AsyncUpdateMachinesList");
            updateCorrespondingMachines();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            AppLog.debug(logTag, "in doInBackground in AsyncUpdateMachinesList");
            // The new baseline is captured only after the machines were compared against the old
            // values, so the next update measures changes from this save.
            oldMobileNumber = savedCustomer.getPhone();
            oldCountryCode = savedCustomer.getCountryCode();
            loadTractors();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.debug(logTag, "in onPreExecute in AsyncUpdateMachinesList");
        }
    }
    // endregion Private Classes for ListView Adapter, AsyncTask
}
