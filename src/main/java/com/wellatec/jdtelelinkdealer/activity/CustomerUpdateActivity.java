/*
 * Shows one customer, loaded by the id in the launching intent, and lets the dealer edit and save
 * that customer's details. It also lists the customer's machines, which can be opened, added,
 * deleted or unpaired. Editing starts from the edit icon and goes through saveChanges, validation
 * and saveToDb; after a save, UpdateMachinesTask copies the new name and phone onto each machine
 * and reloads the list. Unpairing checks the SMS permission and then sends an SMS whose sent and
 * delivered results come back through receivers. The sent result starts a two-minute countdown
 * that polls AppState.unpairResponse and ends in the success or failure handler. The fields
 * selectedCustomer, selectedTractor, tractorList, the old-value snapshot, progressDialog and
 * currentTask carry state between these steps, and the receivers are registered and unregistered
 * in matching lifecycle callbacks.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellatec.jdtelelinkmobile.R;

import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.pending.Task;
import app.pending.TractorUnRegisterTask;
import app.sms.SmsUtils;
import app.state.AppState;
import app.alert.ui.TimeoutActivity;
import app.util.AppKeys;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DateUtil;

import java.util.ArrayList;

/**
 * Passes itself as the TimeoutCallback to startTimeout and waitForResult, so onTimeout receives
 * the task that sendUnpairSms starts.
 */
public class CustomerUpdateActivity extends TimeoutActivity implements TimeoutActivity.TimeoutCallback {

    private static final String TAG = CustomerUpdateActivity.class.getSimpleName();
    /**
     * Loaded in onCreate. The activity finishes when it is null, so every view and handler set up
     * afterwards uses it without a null check.
     */
    private DeviceInfo selectedCustomer;
    private EditText custNameEditText;
    private EditText mobileEditText;
    private EditText countryCodeEditText;
    private EditText locationEditText;
    private TextView headerText;
    private LinearLayout firstRowLayout;
    private LinearLayout secondRowLayout;
    private LinearLayout custDetailLayout;
    private RelativeLayout machineListLayout;
    private RelativeLayout headerEditLayout;
    private Button saveButton;
    private ImageView editImageAbove;
    private MachineRepository tractorDao;
    private ImageView addMachineImage;
    private ImageView callImageAbove;
    private CustomerDao customerDao;
    private ListView tractorListView;
    /**
     * Replaced by each loadTractorList call. The adapter is built over this same list object, so
     * removing an item here and calling notifyDataSetChanged updates the rows.
     */
    private ArrayList<AlertDetails> tractorList;
    private CustomerUpdateActivity.TractorListAdapter tractorAdapter;
    /**
     * The oldName, oldLocation, oldCountryCode and oldMobile fields hold the trimmed field values
     * from the last storeOldValues call. areValuesSame compares against them, and
     * updateCorrespondingMachines uses the old mobile and country code to detect a number change.
     */
    private String oldName;
    private String oldLocation;
    private String oldCountryCode;
    private String oldMobile;
    /**
     * Set just before the permission check because continueCall may run later, from
     * onRequestPermissionsResult, and reads the number from here.
     */
    private String phoneNumber;
    private Activity activity;
    private Context context;
    private Dialog deleteUnpairDialog;
    /**
     * Set on item click or long click. Delete, unpair, both unpair receivers and the countdown all
     * act on this machine.
     */
    private AlertDetails selectedTractor;
    private static CountDownTimer countdownTimer ;
    /**
     * Fractional progress that the countdown adds to on each tick and casts to int for the bar. It
     * is reset to 0 when a progress dialog opens or closes.
     */
    private float progressValue;
    /**
     * Set true by each countdown tick and false when the countdown finishes; cancelTimer cancels
     * only while it is true.
     */
    private boolean timerRunning = false;
    private Dialog deleteDialog;
    private Dialog unpairDialog;
    private Handler handler;
    private ProgressDialog progressDialog;
    /**
     * The task whose progress dialog is showing. cancelProgressDialog closes the dialog only for a
     * task that matches this one.
     */
    private Task currentTask;
    /**
     * Set false when the SMS is sent and true when a delivery report arrives. At timeout it
     * selects between the delivered-but-no-reply message and the out-of-coverage message.
     */
    private boolean smsDelivered = false;
    private Dialog permissionDialog;
    private Resources resources;


    /**
     * This Broadcast receiver receives intents when a machine is registered.
     */
    private BroadcastReceiver machineRegisteredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Registered with LocalBroadcastManager in onStart and unregistered in onStop, so the
            // list reloads on machine registration only while the activity is visible.
            if("com_jd_dealer.ACTION_MACHINE_REGISTERED".equalsIgnoreCase(intent.getAction())) {
                AppLog.debug(TAG, "in onReceive() of mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. intent: " + intent);
                try {
                    // Reloading rebuilds the adapter, so the row icons pick up the new
                    // registration status from the database.
                    loadTractorList();

                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() of mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. got exception "
                            + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in BroadcastReceiver. intent action:" + intent.getAction() );
            }
        }
    };


    /**
     * This Broadcast receiver receives intents when a machine is un-paired.
     */
    private BroadcastReceiver unpairedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug(TAG, "in onReceive() of mTractorUnpairedBR. intent: " + intent);

            // This local receiver is registered only once the unpair SMS is reported sent, and it
            // is unregistered in onDestroy.
            if("com_jd_dealer.ACTION_MACHINE_UNPAIRED".equalsIgnoreCase(intent.getAction())) {
                AppLog.debug(TAG, "in onReceive() of mQ1Received in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. intent: " + intent);
                try {
                    if(intent.getExtras() != null) {
                        // Bundle.getInt returns 0 when the key is absent, so a missing id is
                        // compared as machine id 0.
                        int unregiteredMachineId = intent.getExtras().getInt("KEY_UNREGISTERED_MACHINE_ID");

                        // Only a reply for the machine being unpaired counts. The new
                        // TractorUnRegisterTask is handed to handleUnpairSuccessTractor, which
                        // passes it to cancelProgressDialog to be compared with currentTask.
                        if (selectedTractor.getMachineId() == unregiteredMachineId) {
                            TractorUnRegisterTask unpairTractorTask = new TractorUnRegisterTask(selectedTractor);
                            handleUnpairSuccessTractor(unpairTractorTask);

                        } else {
                            AppLog.debug(TAG, "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. unpairedTractorId: "
                                    + unregiteredMachineId);
                        }

                    } else {
                        AppLog.error(TAG, "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. intent.getExtras() null");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. got exception "
                            + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in BroadcastReceiver. intent action:" + intent.getAction() );
            }
        }
    };

    /**
     * Opens a confirmation dialog; deleteTractor runs only when its delete button is pressed.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLog.debug(TAG, "in deleteBtnClickListenerTractor");
            try {
                if (!((Activity)context).isFinishing()) {

                    deleteDialog = new Dialog(context);
                    deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    deleteDialog.setContentView(R.layout.delete_machine_dialog_layout);
                    deleteDialog.show();

                    Button deleteBtn = (Button) deleteDialog.findViewById(R.id.btn_delete);
                    Button cancelDeleteBtn = (Button) deleteDialog.findViewById(R.id.btn_cancel_delete);

                    deleteBtn .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteDialog.dismiss();
                            deleteTractor();
                        }
                    });

                    cancelDeleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteDialog.dismiss();
                        }
                    });

                    // Closes the long-press options dialog after the confirmation is shown. Any
                    // exception is caught here so the confirmation stays open.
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

    /**
     * Opens a confirmation dialog; only its unpair button starts startUnpairProcess, which checks
     * the SMS permission before anything is sent.
     */
    private View.OnClickListener unpairClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLog.debug(TAG, "in unpairBtnClickListenerTractor");

            try {
                if (!((Activity)context).isFinishing()) {
                    unpairDialog = new Dialog(context);
                    unpairDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    unpairDialog.setContentView(R.layout.unpair_machine_dialog);
                    unpairDialog.show();

                    Button unpairBtn = (Button) unpairDialog.findViewById(R.id.btnUnpair);
                    Button cancelUnpairBtn = (Button) unpairDialog.findViewById(R.id.btnCancelUnpair);

                    unpairBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            unpairDialog.dismiss();
                            startUnpairProcess();
                        }
                    });

                    cancelUnpairBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            unpairDialog.dismiss();

                        }
                    });

                    try {
                        // Closes the long-press options dialog behind the confirmation, as in the
                        // delete path.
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

    /**
     * Receives the result of sentPI from sendUnpairSms. Only RESULT_OK is handled; any other
     * result code does nothing here, so the TimeoutActivity wait stays in charge.
     */
    BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // finished and timer are inherited from TimeoutActivity. Setting the flag and
                    // cancelling its timer ends that wait, so the countdown below takes over
                    // waiting for the device's reply.
                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }
                    AppLog.debug(TAG, "SMS sent for customer unpair");
                    // Cleared before the countdown starts, because onTick treats any value other
                    // than -1 as a reply.
                    AppState.unpairResponse = -1;

                    // start the countdown timer to wait for query results
                    startUnpairCountdown();
                    LocalBroadcastManager.getInstance(context).registerReceiver(unpairedReceiver, new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));
                    // Reset for this send; a delivery report arriving later sets it back to true.
                    smsDelivered = false;

                    // The step message is only shown when AppKeys.loggingEnabled is set.
                    if(AppKeys.loggingEnabled) {

                        progressDialog.setMessage(context.getString(R.string.tractor_un_pair)
                                + " - " + context.getString(R.string.sms_step1_complete));
                    }
                    break;
            }
        }
    };

    /**
     * Receives the result of deliveredPI. Only RESULT_OK changes state; cancelled and other
     * results are only logged.
     */
    BroadcastReceiver smsDeliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Toast.makeText(context, context.getString(R.string.sms_delivered),
                            Toast.LENGTH_SHORT).show();
                    AppLog.debug(TAG, "SMS delivered for customer unpair");

                    smsDelivered = true;

                    // The message changes only while the dialog is showing and a waiting task is
                    // still stored for this machine. showProgressDialogTractor stores that task
                    // when the unpair starts.
                    if(AppKeys.loggingEnabled && progressDialog != null && progressDialog.isShowing()
                            && !TextUtils.isEmpty(AppUtils.getWaitingTask(context, selectedTractor.getMachineId()))) {

                        progressDialog.setMessage(context.getString(R.string.tractor_un_pair)
                                + " - " + context.getString(R.string.sms_step2_complete));
                    }
                    break;

                case Activity.RESULT_CANCELED:
                    AppLog.debug(TAG, "SMS not delivered");
                    break;
                default:
                    AppLog.debug(TAG, "something went wrong");
                    break;
            }
        }
    };

    // listener to listen to name field change
    private void addNameTextWatcher() {
        // Each edit clears the error markers set by isValuesValid or handleCustUpdateFail on every
        // field, so an old error does not stay beside a corrected value.
        custNameEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editTextStr) {
                custNameEditText.setError(null);
                countryCodeEditText.setError(null);
                mobileEditText.setError(null);
                locationEditText.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    // listener to listen to country code field change
    private void addCountryCodeTextWatcher() {
        // Same clearing as the name watcher, triggered by edits to the country code.
        countryCodeEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editTextStr) {
                custNameEditText.setError(null);
                countryCodeEditText.setError(null);
                mobileEditText.setError(null);
                locationEditText.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    // listener to listen to location field change
    private void addLocationTextWatcher() {
        // Same clearing as the name watcher, triggered by edits to the location.
        locationEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editTextStr) {
                locationEditText.setError(null);
                custNameEditText.setError(null);
                countryCodeEditText.setError(null);
                mobileEditText.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    // listener to listen to mobile no field change
    private void addMobileTextWatcher() {
        // Clears the name, mobile and location errors; the country code error set by the duplicate
        // check stays until another field is edited.
        mobileEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editTextStr) {
                custNameEditText.setError(null);
                mobileEditText.setError(null);
                locationEditText.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * This method validates none of the fields are left empty.
     *
     * @return true - if all fields are not empty else false.
     */
    private boolean isValuesValid() {
        // Checks the fields in a fixed order and stops at the first failure, which gets focus and
        // an error message. The method returns true only when every check passes.
        AppLog.debug(TAG, " in isValuesValid");
        boolean flag = false;
        try {

            String mError = context.getString(R.string.field_cannot_be_empty_label);
            String mErrorTwo = context.getString(R.string.duplicate_field_label);
            String mErrorMobValid = context.getString(R.string.mobile_number_invalid_label);
            String mErrorMobLengthNotValid = context.getString(R.string.country_code_length_not_valid_label);


            // Empty checks run in the order name, location, mobile, country code, each on trimmed
            // text; for example, a blank name and blank mobile report only the name.
            if (TextUtils.isEmpty(custNameEditText.getText().toString().trim())) {
                custNameEditText.requestFocus();
                custNameEditText.setError(mError);

            } else if (TextUtils.isEmpty(locationEditText.getText().toString().trim())) {
                locationEditText.requestFocus();
                locationEditText.setError(mError);

            }  else if (TextUtils.isEmpty(mobileEditText.getText().toString().trim())) {
                mobileEditText.requestFocus();
                mobileEditText.setError(mError);
            } else if (TextUtils.isEmpty(countryCodeEditText.getText().toString().trim())) {
                countryCodeEditText.requestFocus();
                countryCodeEditText.setError(mError);
            }  else {

                String mMobNo = mobileEditText.getText().toString().trim();
                String mCountryCode = countryCodeEditText.getText().toString().trim();
                // The mobile number must be 7 to 15 characters and numeric. For example, "12345"
                // fails on length, and "9876543210", at 10 digits, passes if
                // AppUtils.isStringNumeric accepts it.
                if (7 > mMobNo.length() || 15 < mMobNo.length() || !AppUtils.isStringNumeric(mMobNo)) {
                    mobileEditText.requestFocus();
                    mobileEditText.setError(mErrorMobValid);

                } else if(AppUtils.isCountryCodeWrong(countryCodeEditText.getText().toString())){
                    countryCodeEditText.requestFocus();
                    countryCodeEditText.setError(mErrorMobLengthNotValid);

                } else {

                    // Duplicates are found by joining the country code and the mobile number, for
                    // example "91" + "9876543210". This is compared with each machine's country
                    // code joined with its device number.
                    ArrayList<String> custNameList = getAllCustomerNames();

                    // When getAllCustomerNames returns null, the duplicate check is skipped and
                    // validation passes.
                    if (custNameList != null && custNameList.contains(mCountryCode+mMobNo)) {
                        AppLog.debug(TAG, "addCustFirstTime (mAllCustNames.contains(mCustName) else");
                        Toast.makeText(context, context.getString(R.string.toast_cust_number_duplicate),
                                Toast.LENGTH_LONG).show();

                        mobileEditText.setError(mErrorTwo);
                        countryCodeEditText.setError(mErrorTwo);
                        mobileEditText.requestFocus();

                    } else {
                        flag = true;

                        AppLog.debug(TAG, "in isValuesValid. returning true");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * This method checks if no change has been done.
     *
     * @return true if no character changed else false.
     */
    private boolean areValuesSame() {

        // Returns true only when all four trimmed fields equal the values from the last
        // storeOldValues call. An exception makes it return false, which sends onBackPressed to
        // the save dialog.
        boolean flag = false;
        AppLog.verbose(TAG, "in areValuesSame. returning ");

        try {
            if (oldName.equals(custNameEditText.getText().toString().trim())
                    && oldLocation.equals(locationEditText.getText().toString().trim())
                    && oldMobile.equals(mobileEditText.getText().toString().trim())
                    && oldCountryCode.equals(countryCodeEditText.getText().toString().trim())) {
                flag = true;
            }

            AppLog.debug(TAG, "in areValuesSame. returning: " +flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    private void checkCallPermission() {
        // If granted, the call starts now. Otherwise the request uses code 91, and
        // onRequestPermissionsResult calls continueCall if the user grants it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            continueCall(); // Permission is granted
        } else {
            requestCallPermission();
        }
    }

    private void checkSmsPermission() {
        AppLog.debug(TAG, "in checkSMSPermissionTractor");
        // Follows one of three paths: send at once if granted, show an explanation dialog if
        // Android asks for a rationale, or request the permission with code 98.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED) {

            sendUnpairSms(); // Permission is granted
        } else if(ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.SEND_SMS)) {
          //if user has not checked never show this message again option but cancelled the displayed pop up in last time.
            AppLog.debug(TAG, "in checkSMSPermissionTractor. in shouldShowRequestPermissionRationale");
            showPermissionDialog();
        } else {
            AppLog.debug(TAG, "in checkSMSPermissionTractor. else shouldShowRequestPermissionRationale");
            requestSmsPermission();
        }
    }

    /**
     * Closes the progress dialog only for the task it was opened for, so a reply for a different
     * task leaves the dialog open.
     */
    private void cancelProgressDialog(Task task) {
        AppLog.debug(TAG, "in cancelProgressDialog");
        try {
            if (!((Activity) context).isFinishing()) {

                if (task.isSameTask(currentTask)) {
                    // The task is removed and progress reset only when the dialog is still
                    // showing; if it is already closed, removeTask is not called.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                        task.removeTask(task);
                        progressValue = 0;
                    }
                } else {
                    AppLog.debug(TAG, "PD not canceled as tasks are different");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelTimer() {
        AppLog.debug(TAG, "in cancelTimer");
        try {
            // Cancels now and again through the handler. The Handler is created in onCreate on the
            // activity's thread, so the posted cancel runs after the current callback, such as an
            // onTick that led here, has returned.
            if (timerRunning) {
                countdownTimer.cancel();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (timerRunning) {
                        countdownTimer.cancel();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method continues, starts invoking the dialer on the telephony device.
     */
    private void continueCall() {
        AppLog.debug(TAG, "in continueCall");

        try {
            // ACTION_CALL places the call directly and needs CALL_PHONE. If starting it throws,
            // the code falls back to ACTION_DIAL, which opens the dialer with the number filled
            // in.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // Only the customer's phone field is dialled, with no country code; for example, phone
            // "9876543210" becomes "tel:9876543210".
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);

        } catch (Exception e) {
            AppLog.debug(TAG, "in continueCall. Exception: " + e.getMessage());
            e.printStackTrace();

            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * This method continues sending Un-pair SMS
     */
    private void sendUnpairSms() {
        // Runs in order: the pending intents, the body, the task, the progress dialog, the
        // TimeoutActivity wait and the disabled form, with the send last. That order means
        // currentTask and the waiting task exist before any sent or delivered broadcast arrives.
        AppLog.debug(TAG, "in continueUnpairTractor");

        // The actions of these two pending intents match the filters registered in onResume. Both
        // use request code 0 and no flags.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent("BROADCAST_SMS_SENT_TRACTOR_CU"), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                new Intent("BROADCAST_SMS_DELIVER_TARCTOR_CU"), 0);


        // The SMS body is "Q1=" followed by the tractor's country code, ten zeros, today's date,
        // the time in hours and minutes, and the time zone offset, all separated by commas.
        String text = "Q1=" + selectedTractor.getCountryCode()
                        + "0000000000," + DateUtil.getTodayDateString()
                        + "," + DateUtil.getCurrentTimeHm() + "," + DateUtil.getCurrentTimeZoneOffset();

        AppLog.debug(TAG, "in continueUnpair. text: " + text + "..... destAdd: " + selectedTractor.getTeleDeviceNo());
        TractorUnRegisterTask unpairTask = new TractorUnRegisterTask(selectedTractor);
        // Sets currentTask and stores the waiting task; cancelProgressDialog and
        // smsDeliveredReceiver depend on both.
        showProgressDialogTractor(unpairTask);
        // Starts the inherited timeout for this task; if it runs out, onTimeout is called with the
        // same task.
        startTimeout(unpairTask, this);
        alert = unpairTask;
        // Keeps the customer form read-only while the unpair is in progress.
        disableAllFields();
        // The SMS goes to the number from the tractor's getTeleDeviceNo, with the two pending
        // intents for the sent and delivered reports.
        SmsUtils.sendSms(context, selectedTractor.getTeleDeviceNo(),null, text, sentPI, deliveredPI);
    }

    private void deleteTractor() {

        // The database row is deleted first. The in-memory list is changed only when at least one
        // row was deleted; a failed list removal after a successful delete leaves the row gone
        // from the database.
        int deleteResult = tractorDao.deleteMachine(selectedTractor);
        AppLog.debug(TAG, "in deleteTractor. deleteResult: "+ deleteResult);

        if (deleteResult > 0) {
            boolean result = tractorList.remove(selectedTractor);

            if(result){
                tractorAdapter.notifyDataSetChanged();
                // Runs only after both the database delete and the list removal succeed.
                AppUtils.handleAlertDelete(context, selectedTractor);

            } else{
                AppLog.error(TAG, "in deleteTractor. removing Tractor from list Failed!");

            }

        }

        else {

            AppLog.debug(TAG, "in deleteTractor. Delete Tractor Failed!");
        }
    }

    /**
     * This method disables all the fields.
     */
    private void disableAllFields() {

        // Disables the two row layouts and the four inputs. Setting background resource 0 removes
        // the underline drawable, and the edit icon puts back active_underline.
        firstRowLayout.setEnabled(false);
        secondRowLayout.setEnabled(false);
        custNameEditText.setEnabled(false);
        mobileEditText.setEnabled(false);
        locationEditText.setEnabled(false);
        countryCodeEditText.setEnabled(false);

        AppLog.debug(TAG, "in disableAllFields. setting 0 as background resource for ETs");
        mobileEditText.setBackgroundResource(0);
        custNameEditText.setBackgroundResource(0);
        countryCodeEditText.setBackgroundResource(0);
        locationEditText.setBackgroundResource(0);
    }

    /**
     * This method enables all the fields.
     */
    private void enableAllFields() {
        AppLog.debug(TAG, "in enableAll");
        // Re-enables the same views, but backgrounds are not restored here; the edit icon's click
        // handler restores them.
        firstRowLayout.setEnabled(true);
        secondRowLayout.setEnabled(true);
        custNameEditText.setEnabled(true);
        countryCodeEditText.setEnabled(true);
        mobileEditText.setEnabled(true);
        locationEditText.setEnabled(true);
    }

    private void  loadTractorList() {

        AppLog.debug(TAG, "in getAllTractorOfCustAndShowList");
        // Each call fetches a fresh list from the database and builds a new adapter. A null result
        // keeps the previous list and adapter on screen.
        tractorList = tractorDao.getMachinesByCustomer(selectedCustomer);

        if(tractorList != null) {
            showTractorList();

        } else {
            AppLog.warning(TAG, "in getAllTractorOfCustAndShowList. No Tractors present for selected customer");
        }
    }

    /**
     * Despite the name, builds country code plus device number for every machine, for the
     * duplicate check in isValuesValid. It returns null when getAllMachines returns null.
     */
    private ArrayList<String> getAllCustomerNames() {

        ArrayList<String> custNames = null;

        ArrayList<AlertDetails> tractors = tractorDao.getAllMachines();


        if (tractors != null) {

            custNames = new ArrayList<String>();

            for (AlertDetails tractor : tractors) {

                String customerNo = tractor.getCountryCode()+tractor.getTeleDeviceNo();

                custNames.add(customerNo);
            }
        }
        return custNames;
    }

    /**
     * Called when the database update returns a negative count. It looks for the clash among the
     * other customers and marks only the first one found, checking the name before the phone.
     */
    private void handleCustUpdateFail() {
        AppLog.debug(TAG, "in handleCustUpdateFail");

        ArrayList<DeviceInfo> customerList = customerDao.getAllCustomers();


        if(customerList != null){
            ArrayList<String> custNames = new ArrayList<String>();
            ArrayList<String> mobReq = new ArrayList<String>();
            for(DeviceInfo customer : customerList){
                // Skips the customer being edited so that the customer's own saved name and phone
                // do not count as duplicates.
                if(customer.getCustomerId() != selectedCustomer.getCustomerId()) {
                    custNames.add(customer.getCustomerName());
                    mobReq.add(customer.getPhone());
                }
            }



            if (custNames.contains(custNameEditText.getText().toString().trim())){
                Toast.makeText(context, context.getString(R.string.toast_cust_name_duplicate),
                        Toast.LENGTH_LONG).show();
                custNameEditText.setError(context.getString(R.string.duplicate_field_label));
                custNameEditText.requestFocus();

            } else if(mobReq.contains(mobileEditText.getText().toString().trim())){
                Toast.makeText(context, context.getString(R.string.toast_cust_number_duplicate),
                        Toast.LENGTH_LONG).show();
                countryCodeEditText.setError(context.getString(R.string.duplicate_field_label));
                mobileEditText.setError(context.getString(R.string.duplicate_field_label));
                mobileEditText.requestFocus();


            }
        }
    }

    /**
     * This method handles the successful Customer update on DB
     */
    private void handleCustUpdateSuccess() {

        // Returns the screen from edit mode to view mode, reversing what the edit icon's click
        // handler does, and publishes the updated customer to AppState.currentCustomer.
        try {
            AppLog.verbose(TAG, "in handleCustUpdateSuccess");
            Toast.makeText(context, resources.getString(R.string.save_data_label), Toast.LENGTH_SHORT).show();
            saveButton.setVisibility(View.GONE);
            tractorListView.setEnabled(true);
            addMachineImage.setEnabled(true);
            disableAllFields();
            custDetailLayout.setVisibility(View.GONE);
            machineListLayout.setVisibility(View.VISIBLE);
            editImageAbove.setVisibility(View.VISIBLE);
            callImageAbove.setVisibility(View.VISIBLE);
            headerEditLayout.setVisibility(View.VISIBLE);
            AppState.currentCustomer = selectedCustomer;
            headerText.setText(selectedCustomer.getCustomerName()) ;

            // storeOldValues is not called here. The old mobile and country code must stay as they
            // were until updateCorrespondingMachines compares them, and UpdateMachinesTask
            // re-snapshots the values afterwards in onPostExecute.
            new UpdateMachinesTask().execute();



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called through TimeoutCallback for the task given to startTimeout, and closes the progress
     * dialog only if that task is still current.
     */
    @Override
    public void onTimeout(Task task) {
        showToast(getString(R.string.data_not_sent_label));
        cancelProgressDialog(task);
    }

    /**
     * A failure resets only the unpair status, to 0. The other status fields keep their values.
     */
    private void handleUnpairFailTractor(Task task) {
        AppLog.debug(TAG, "in handleUnpairFailTractor");
        // The countdown is stopped first so no later tick reads unpairResponse again. Only then is
        // the dialog closed and status 0 written to the database.
        cancelTimer();
        cancelProgressDialog(task);
        selectedTractor.setUnpairStatus(0);
        long numberOfRowsAffected = tractorDao.updateMachine(selectedTractor);
        AppLog.debug(TAG, "in handleUnpairFailTractor. numberOfRowsAffected: " + numberOfRowsAffected);
    }

    /**
     * On a successful unpair, the machine's registration status becomes 0, dealer status 2, I10 status -1,
     * I12 status -1 and unpair status 1. With unpair status 1 or registration status 0, the list shows the
     * not-registered icon.
     */
    private void handleUnpairSuccessTractor(Task task) {
        AppLog.debug(TAG, "in handleUnpairSuccessTractor");
        // Reached from unpairedReceiver or from a tick that sees unpairResponse 1; it cancels the
        // countdown before changing the machine.
        cancelTimer();
        cancelProgressDialog(task);
        AppLog.debug(TAG, "in handleUnpairSuccessTractor. making all three registration status as Unsuccessful");
        selectedTractor.setRegistrationStatus(0);
        selectedTractor.setDealerRegistrationStatus(2);
        selectedTractor.setI10SmsStatus(-1);
        selectedTractor.setI12SmsStatus(-1);
        selectedTractor.setUnpairStatus(1);
        long numberOfRowsAffected = tractorDao.updateMachine(selectedTractor);
        AppLog.debug(TAG, "in handleUnpairSuccessTractor. numberOfRowsAffected: " + numberOfRowsAffected);

        if (numberOfRowsAffected > 0) {
            // The list reloads only if the database row changed, so the not-registered icon
            // appears only for a saved change.
            loadTractorList();
            showToast(context.getString(R.string.unpair_successful_label));

        } else {
            AppLog.error(TAG, "Unpair status failed to update on DB");
        }
    }

    /**
     * This method binds all the views to the respective objects.
     */
    private void bindViews() {

        // Needs setContentView to have run and selectedCustomer to be non-null, which onCreate
        // ensures before calling it.
        machineListLayout = (RelativeLayout) findViewById(R.id.mRlMachineListCU);
        headerEditLayout = (RelativeLayout) findViewById(R.id.mRlHeaderEditCU);
        custDetailLayout = (LinearLayout) findViewById(R.id.mCustDetailLLayoutCU);

        editImageAbove = (ImageView) findViewById(R.id.mEditImageAboveCU);
        editImageAbove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While editing, the machine list and the add button are disabled, so the dealer
                // cannot leave for another screen in the middle of an edit.
                tractorListView.setEnabled(false);
                addMachineImage.setEnabled(false);
                saveButton.setVisibility(View.VISIBLE);

                enableAllFields();

                custNameEditText.setBackgroundResource(R.drawable.active_underline);
                mobileEditText.setBackgroundResource(R.drawable.active_underline);
                locationEditText.setBackgroundResource(R.drawable.active_underline);
                countryCodeEditText.setBackgroundResource(R.drawable.active_underline);

                editImageAbove.setVisibility(View.GONE);
                custDetailLayout.setVisibility(View.VISIBLE);
                callImageAbove.setVisibility(View.GONE);
                headerEditLayout.setVisibility(View.GONE);
                machineListLayout.setVisibility(View.GONE);

                // Takes the snapshot when editing begins, so areValuesSame and the phone-change
                // check compare against the values shown at that point.
                storeOldValues();
            }
        });

        callImageAbove = (ImageView) findViewById(R.id.callImgAbove);
        callImageAbove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dials the customer's stored phone; a null phone does nothing.
                phoneNumber = selectedCustomer.getPhone();

                if (phoneNumber != null) {
                    checkCallPermission();
                }

            }
        });

        saveButton = (Button) findViewById(R.id.saveButtonCU);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });

        firstRowLayout = (LinearLayout)findViewById(R.id.ll_1st_row_parent);
        secondRowLayout = (LinearLayout) findViewById(R.id.ll_2nd_row_parent);

        custNameEditText = (EditText) findViewById(R.id.mEtCustName);
        addNameTextWatcher();

        countryCodeEditText = (EditText) findViewById(R.id.mEtCustCountryCodeCU);
        mobileEditText  = (EditText) findViewById(R.id.mEtCustMobNo);
        addCountryCodeTextWatcher();
        addMobileTextWatcher();

        locationEditText = (EditText) findViewById(R.id.mEtCustLocation);
        addLocationTextWatcher();
        headerText = (TextView) findViewById(R.id.mTVCustomerHeader);
        tractorListView = (ListView) findViewById(R.id.mListViewTractorCU);

        tractorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes tractorList directly, because the adapter is built over
                // that same list.
                selectedTractor = tractorList.get(position);
                Intent machineDetailIntent = new Intent(context, TractorUpdateActivity.class);
                machineDetailIntent.putExtra(AppKeys.selectedTractorIdFromCustomerDetailKey,
                        String.valueOf(selectedTractor.getMachineId()));
                AppLog.info(TAG, "mSelectedTractor.getTractor_id(): "+ selectedTractor.getMachineId());
                AppState.currentCustomer = selectedCustomer;
                // Request code 22 makes onActivityResult reload the list when the detail screen
                // returns.
                startActivityForResult(machineDetailIntent, 22);
            }
        });

        tractorListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int location,
                                           long l) {
                showTractorOptions(location);
                return true;
            }
        });

        addMachineImage = (ImageView)findViewById(R.id.mIvMachineAdd);
        addMachineImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppState.currentCustomer = selectedCustomer;
                Intent mTractorAddIntent = new Intent(context, TractorAddActivity.class);
                mTractorAddIntent.putExtra("KEY_SELECTED_MACHINE_TYPE",
                        "tractor");
                // Request code 2 makes onActivityResult reload the list after a machine is added.
                startActivityForResult(mTractorAddIntent,
                        2);

            }
        });

        // printing data on the fields
        custNameEditText.setText(selectedCustomer.getCustomerName());
        countryCodeEditText.setText(selectedCustomer.getCountryCode());
        mobileEditText.setText(selectedCustomer.getPhone());
        locationEditText.setText(selectedCustomer.getLocation());
        // Takes the first snapshot from the loaded customer, so areValuesSame stays true until the
        // dealer edits something.
        storeOldValues();

        headerText.setText(selectedCustomer.getCustomerName());
    }

    private void requestCallPermission()
    {
        // Code 91 is matched in onRequestPermissionsResult to continue the call.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CALL_PHONE},
                91);
    }

    private void requestSmsPermission() {
        // Code 98 is matched in onRequestPermissionsResult to send the SMS, or to finish the
        // activity on denial.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.SEND_SMS},
                98);
    }

    /**
     * This method gets called and checks if the values are valid and save the data in the respective Objects.
     */
    private void saveChanges() {

        // Saving with nothing changed only shows a toast; no validation or database work happens.
        if(areValuesSame()) {
            AppLog.debug(TAG, "in saveBtnClicked. returning as values not changed, same as previous");
            Toast.makeText(context, context.getString(R.string.values_no_chane),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        boolean flag = false;

        try {
            // The number is refused only when the mobile field and the country code field equal
            // the dealer's number and country code.
            if(mobileEditText.getText().toString().trim().equals(AppUtils.getDealerMobNoOnly(context)) &&
                    countryCodeEditText.getText().toString().trim().equals(AppUtils.getDealerCountryCode(context))) {
                mobileEditText.setError(resources.getString(R.string.toast_number_already_use_of_dealer));
                mobileEditText.requestFocus();
                AppLog.debug(TAG, "in saveBtnClicked. mEtCustMobNo(Customer phone) no same as Dealer no, so returning");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();

            AppLog.debug(TAG, "got exception. " + e.getMessage());
        }

        // The database write happens only after isValuesValid has passed every check, including
        // the duplicate-number check.
        flag = isValuesValid();

        if (flag) {
            saveToDb();
        }
    }

    /**
     * This method saves the updated Customer to the Database, if all the fields are valid.
     */
    private void saveToDb() {
        AppLog.debug(TAG, "in saveIbDb");
        long noOfRowsAffected = 0;
        try {

            // The trimmed field values and the current date, time and Unix time are written into
            // selectedCustomer before the update. The object keeps these values even if the update
            // fails.
            selectedCustomer.setCustomerName(custNameEditText.getText().toString().trim());
            selectedCustomer.setCountryCode(countryCodeEditText.getText().toString().trim());
            AppLog.debug(TAG, "in saveIbDb. saving country code as: update" + countryCodeEditText.getText().toString().trim());
            selectedCustomer.setPhone(mobileEditText.getText().toString().trim());
            selectedCustomer.setLocation(locationEditText.getText().toString().trim());
            selectedCustomer.setDate(DateUtil.getTodayDateLogged());
            selectedCustomer.setTime(DateUtil.getCurrentTimeHms());
            selectedCustomer.setUnixTime(DateUtil.getUnixTimeNow());

            noOfRowsAffected = customerDao.updateCustomer(selectedCustomer);

            // Only a negative count counts as failure. A count of 0 still goes to
            // handleCustUpdateSuccess.
            if(noOfRowsAffected < 0) {
                AppLog.debug(TAG, "in saveIbDb. Failed to update Customer. noOfRowsAffected :"+ noOfRowsAffected);
                handleCustUpdateFail();

            } else {

                AppLog.debug(TAG, "in saveIbDb. updated Customer. noOfRowsAffected:" + noOfRowsAffected);
                handleCustUpdateSuccess();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startUnpairProcess() {

        checkSmsPermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLog.debug(TAG, "in onActivityResult. resultCode: " + resultCode);

        // Both codes reload the list whatever resultCode the child activity returned, and keep the
        // form read-only.
        switch (requestCode) {

            case 2:
                AppLog.debug(TAG, "in onActivityResult. case KEY_RETURN_VALUE_OF_ADD_TRACTOR");
                disableAllFields();
                loadTractorList();
                break;

            case 22:
                AppLog.debug(TAG, "in onActivityResult. case KEY_RETURN_VALUE_OF_UPDATE_TRACTOR");
                disableAllFields();
                loadTractorList();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        AppLog.debug(TAG, "in onBackPressed");
        // With no unsaved change, the activity returns RESULT_OK and closes. Otherwise the dealer
        // is asked whether to save before leaving.
        if (areValuesSame()) {

            setResult(RESULT_OK, new Intent());
            super.onBackPressed();
        } else {

            AppLog.debug(TAG, "in FLAG_SHOW_POPUP_ON_BACK_PRESS");
            showBackPressDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customer_update_layout);
        // context and activity both refer to this activity; other methods cast context to Activity
        // to check isFinishing.
        context = CustomerUpdateActivity.this;
        activity = this;
        handler = new Handler();
        resources = context.getResources();
        // Both data objects come from their getInstance methods using this context.
        tractorDao = MachineRepository.getInstance(context);
        customerDao = CustomerDao.getInstance(context);

        try {
            // The customer id is read as a string under
            // AppKeys.selectedCustomerIdFromCustomerTabKey. Missing extras leave selectedCustomer
            // null, and the check below then finishes the activity.
            if(getIntent().getExtras() != null) {
                selectedCustomer = customerDao.getCustomerById(getIntent().getExtras().getString(
                        AppKeys.selectedCustomerIdFromCustomerTabKey));

            } else {
                AppLog.error(TAG, "in onCreate. getIntent().getExtras() null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(TAG, "in onCreate. Exception: " + e.getMessage());
            finish();
        }

        if(selectedCustomer == null) {
            AppLog.error(TAG, "mSelectedCustomer is null, finishing this activity");
            finish();

        } else {
            // Views are bound, then made read-only, then filled with machines. The list load needs
            // tractorListView from bindViews.
            bindViews();
            disableAllFields();
            loadTractorList();
        }

        waitForResult(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the local receiver that was registered when the unpair SMS was sent.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unpairedReceiver);

        // dismiss the progress dialog before the Activity gets destroyed
        if (progressDialog != null && progressDialog.isShowing()) {
            AppLog.info(TAG, "in onDestroy. mProgressDialog.dismiss calling");

            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume, so sent and delivered results are only handled
        // while the activity is in the foreground.
        unregisterReceiver(smsSentReceiver);
        unregisterReceiver(smsDeliveredReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // An empty grant array, which Android returns when a request is cancelled, counts as a
        // denial in both cases.
        switch (requestCode) {
            case 91: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    AppLog.debug(TAG, "case PERMISSIONS_REQUEST_CALL_PHONE. Call permission was granted");
                    continueCall();
                } else {
                    AppLog.warning(TAG, "case PERMISSIONS_REQUEST_CALL_PHONE. Call permission denied. in else in onRequestPermissionsResult");
                }

                break;
            }

            case 98: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLog.debug(TAG, "case PERMISSIONS_REQUEST_SEND_SMS_TRACTOR. SMS permission was granted");
                    sendUnpairSms();
                } else {
                    AppLog.warning(TAG, "case PERMISSIONS_REQUEST_SEND_SMS_TRACTOR. SMS permission denied. in else in onRequestPermissionsResult. Finishing activity");
                    // Refusing the SMS permission closes the whole screen, not just the unpair.
                    this.finish();
                }

                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered in every onResume and removed in every onPause. The action strings must match
        // the ones in sendUnpairSms exactly.
        registerReceiver(smsSentReceiver, new IntentFilter(
                "BROADCAST_SMS_SENT_TRACTOR_CU"));
        registerReceiver(smsDeliveredReceiver, new IntentFilter(
                "BROADCAST_SMS_DELIVER_TARCTOR_CU"));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with onStop, so machine-registered broadcasts reload the list only while the
        // activity is started.
        LocalBroadcastManager.getInstance(context).registerReceiver(machineRegisteredReceiver,
                new IntentFilter("com_jd_dealer.ACTION_MACHINE_REGISTERED"));
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(machineRegisteredReceiver);
    }

    /**
     * This method shows the dialog on long click on the ListItems.
     *
     * @param location of selected item
     */
    private void showTractorOptions(int location) {
        AppLog.debug(TAG, "in showDialogListItemLongClickTractor");

        try {
            if (!((Activity) context).isFinishing()) {

                // The tractor is stored before the buttons are wired, because the delete and
                // unpair listeners act on selectedTractor, not on the position.
                selectedTractor = tractorList.get(location);

                deleteUnpairDialog = new Dialog(context);
                deleteUnpairDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                deleteUnpairDialog.setContentView(R.layout.delete_unpair_dialog);

                Button deletebtn = (Button) deleteUnpairDialog.findViewById(R.id.btnDelete);
                deletebtn.setOnClickListener(deleteClickListener);
                Button unpairBtn = (Button) deleteUnpairDialog.findViewById(R.id.btnUnpair);
                unpairBtn.setOnClickListener(unpairClickListener);

                // The Unpair button is enabled only for a tractor with registration status 1 and unpair status
                // 0. Otherwise the button keeps whatever state the layout gives it.
                if(selectedTractor.getRegistrationStatus() == 1 && selectedTractor.getUnpairStatus() == 0) {
                    unpairBtn.setTextColor(ContextCompat.getColor(context, R.color.black));
                    unpairBtn.setEnabled(true);

                }
                deleteUnpairDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showBackPressDialog() {
        try {
            if (!((Activity) context).isFinishing()) {

                AppLog.info(TAG, "in showPopUp");
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.save_dialog_back_press);
                TextView disableMessage = (TextView) dialog.findViewById(R.id.tv_dialog);
                disableMessage.setText(context.getString(R.string.customer_back_pressed_pop_up_label));
                dialog.show();
                Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes_setting_save);
                Button noBtn = (Button) dialog.findViewById(R.id.btn_no_setting_save);

                // Yes runs the normal save path. If validation fails or nothing changed, the
                // activity stays open with the error or toast shown.
                yesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        saveChanges();
                    }
                });

                // No discards the edits, returns RESULT_CANCELED and closes without saving.
                noBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Intent customerTabIntent = new Intent();
                        setResult(Activity.RESULT_CANCELED, customerTabIntent);
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method shows a dialog with a progress bar.
     */
    private void showProgressDialogTractor(Task task) {
        AppLog.debug(TAG, "in showProgressDialogTractor");

        try {
            if (!((Activity) context).isFinishing()) {

                // Each unpair gets a new dialog with the bar at 0. It cannot be cancelled by the
                // user, so only cancelProgressDialog or onDestroy closes it.
                progressValue = 0;
                progressDialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog));
                progressDialog.setMessage(context.getString(R.string.progress_dialog_msg));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setIndeterminate(false);
                progressDialog.setTitle(context.getString(R.string.progress_dialog_title));
                currentTask = task;
                // Stores the task type under the machine id. smsDeliveredReceiver checks this
                // entry before updating the message, and cancelProgressDialog removes the task
                // through removeTask.
                AppUtils.setWaitingTask(context, task.getTractor().getMachineId(), task.getType().toString());
                progressDialog.show();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPermissionDialog() {
        try {
            if (!((Activity) context).isFinishing()) {
                AppLog.debug(TAG, "in showRequirePermissionPopUp. showing dialog");
                permissionDialog = new Dialog(context);
                permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                permissionDialog.setContentView(R.layout.require_permission_dialog);
                TextView disableMessage = (TextView) permissionDialog.findViewById(R.id.tv_dialog_message);
                disableMessage.setText(context.getString(R.string.require_permission_text));

                permissionDialog.show();

                Button noBtn = (Button) permissionDialog.findViewById(R.id.btn_no_require_permission);
                Button yesBtn = (Button) permissionDialog.findViewById(R.id.btn_yes_require_permission);

                // One button re-requests SEND_SMS through requestSmsPermission; the other cancels
                // the dialog and finishes the activity.
                noBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLog.debug(TAG, "in showRequirePermissionPopUp. Dialog YES clicked");

                        permissionDialog.dismiss();
                        requestSmsPermission();
                    }
                });

                yesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLog.debug(TAG, "in showRequirePermissionPopUp. Dialog NO clicked");
                        permissionDialog.cancel();
                        finish();

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * This method adds the adapter to the List view to show the list of Tractors.
     */
    private void showTractorList() {
        AppLog.debug(TAG, "in showTractorList");

        // A new adapter is built over the current tractorList object on every load.
        tractorAdapter = new TractorListAdapter(context, tractorList);
        tractorListView.setAdapter(tractorAdapter);
    }

    private void startUnpairCountdown() {
        AppLog.debug(TAG, "in startUnpairCountdownTimerTractor");

        // Runs for 120000 ms with a tick every 1000 ms, about 120 ticks. Each tick adds 0.8333333,
        // so 120 × 0.8333333 ≈ 100 and the bar fills over the two minutes.
        countdownTimer = new CountDownTimer(120000L, 1000L) {

            @Override
            public void onFinish() {
                AppLog.debug(TAG, "in onFinish of startUnpairCountdownTimer of startUnpairCountdownTimerTractor");
                timerRunning = false;
                TractorUnRegisterTask unpairTractorTask = new TractorUnRegisterTask(selectedTractor);
                // Picks the message from smsDelivered: a delivered SMS with no reply and an
                // undelivered one get different texts.
                if (smsDelivered) {

                    showToast(context.getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    showToast(context.getString(R.string.out_of_coverage_label_tractor));
                }

                // A timeout is handled as an unpair failure, so the progress dialog closes and the
                // machine's unpair status goes back to 0.
                handleUnpairFailTractor(unpairTractorTask);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick marks the timer as running, so cancelTimer knows there is something to
                // cancel.
                timerRunning = true;
                progressValue = progressValue + 0.8333333F;
                progressDialog.setProgress((int) progressValue);

                // Polls the shared reply value on each tick; -1 means no reply yet. Value 1 goes
                // to success and 0 to failure, and both handlers cancel the countdown so it stops
                // here; any other value is logged and polling continues.
                if (AppState.unpairResponse != -1) {
                    TractorUnRegisterTask unpairTractorTask = new TractorUnRegisterTask(
                            selectedTractor);
                    switch (AppState.unpairResponse) {
                        case 1:
                            handleUnpairSuccessTractor(unpairTractorTask);
                            break;
                        case 0:
                            handleUnpairFailTractor(unpairTractorTask);
                            showToast(context.getString(R.string.unpair_unsuccessful_label));
                            break;
                        default:
                            AppLog.debug(TAG, "in startUnpairCountdownTimerTractor. Garbage value!");
                            break;
                    }
                }
            }
        };

        countdownTimer.start();
        // Cleared again right after start, so a reply value left from an earlier unpair is not
        // read by the ticks.
        AppState.unpairResponse = -1;
    }

    /**
     * This method store the old values in the String variables to check for later modification.
     */
    private void storeOldValues() {
        AppLog.debug(TAG, "in storeOldValues");

        // Stores the trimmed values, matching how areValuesSame and updateCorrespondingMachines
        // read the fields.
        oldName = custNameEditText.getText().toString().trim();
        oldLocation = locationEditText.getText().toString().trim();
        oldCountryCode = countryCodeEditText.getText().toString().trim();
        oldMobile = mobileEditText.getText().toString().trim();
    }

    /**
     * This method updates the customer name and mobile number on all machines of the customer.
     */
    private void updateCorrespondingMachines() {
        AppLog.debug(TAG, "in updateCorrespondingMachines");
        try {
            new Thread(new Runnable() {

                public void run() {
                    // The flag becomes 1 when the mobile or country code differs from the
                    // snapshot. For example, oldMobile "9876543210" and new "9876500000" give 1,
                    // while a change to the name or location alone leaves it 0.
                    int isRegistrationToChange = 0;
                    if (oldMobile.equals(mobileEditText.getText().toString().trim()) && oldCountryCode.equals(countryCodeEditText.getText().toString().trim())) {
                        AppLog.debug(TAG, "new mob no + " + mobileEditText.getText().toString().trim() + " is same as old: "
                                + oldMobile + " . isRegistrationToChange remains false");

                    } else {
                        isRegistrationToChange = 1;
                        AppLog.debug(TAG, "mob no changed from old: " + oldMobile + " to "
                                + mobileEditText.getText().toString().trim() + " . isRegistrationToChange made true");
                    }

                    try {
                        if (tractorList != null) {

                            // Every machine of this customer gets the new name and the mobile
                            // number without its country code. When the number changed, any
                            // machine with registration status 1 is set to 0, which makes its row
                            // show the not-registered icon after the reload.
                            for (AlertDetails machine : tractorList) {
                                machine.setCustomerName(custNameEditText.getText().toString().trim());
                                machine.setCustomerPhoneNo(mobileEditText.getText().toString().trim());

                                if (isRegistrationToChange != 0 && machine.getRegistrationStatus() == 1) {

                                    machine.setRegistrationStatus(0);
                                    AppLog.debug(TAG, "Tractor " + machine.getSerialNumber() + " was registered, so change registration status un-success");

                                }
                                // Each machine is written separately; a failed update is logged
                                // and the loop goes on to the next machine.
                                if (tractorDao.updateMachine(machine) > 0) {
                                    AppLog.debug(TAG, "Tractor " + machine.getSerialNumber() + " cust no changed to " + machine.getCustomerPhoneNo());

                                } else {
                                    AppLog.error(TAG, "Tractor " + machine.getSerialNumber()
                                            + " updating failed");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Backs the list view with the list passed in, which is the same object as tractorList. Item
     * ids are simply the positions.
     */
    public class TractorListAdapter extends BaseAdapter {
        Context context;
        ArrayList<AlertDetails> tractors;
        LayoutInflater inflater;

        public TractorListAdapter(Context context, ArrayList<AlertDetails> tractors) {
            this.context = context;
            this.tractors = tractors;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return tractors.size();
        }

        @Override
        public AlertDetails getItem(int location) {
            return tractors.get(location);
        }

        @Override
        public long getItemId(int location) {
            return location;
        }

        @Override
        public View getView(int location, View convertView, ViewGroup parent) {

            // A new row is inflated on every call; convertView is not reused.
            convertView = inflater.inflate(R.layout.tractor_list_row_layout, parent, false);

            TextView tractorName = (TextView) convertView.findViewById(R.id.mTvTractorName);
            ImageView notpairedImageView = (ImageView) convertView.findViewById(R.id.mIVNotPairedTractorList);

            AlertDetails tractor = tractors.get(location);
            tractorName.setText(tractor.getSerialNumber());

            // A tractor is shown as not paired when its unpair status is 1 or its registration status is 0.
            if (1 == tractor.getUnpairStatus() || 0 == tractor.getRegistrationStatus()) {
                notpairedImageView.setImageResource(R.drawable.not_registered);

            } else{
                notpairedImageView.setImageResource(android.R.color.transparent);
            }
            return convertView;
        }
    }

    /**
     * Runs updateCorrespondingMachines from doInBackground. onPostExecute then re-snapshots the
     * fields and reloads the list, after the machines are updated, so the reload shows the new
     * names and statuses.
     */
    private class UpdateMachinesTask  extends AsyncTask<Void, Void, Void>{
        private final String tag = UpdateMachinesTask.class.getSimpleName();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.debug(tag, "in onPreExecute in AsyncUpdateMachinesList");
        }

        @Override
        public Void doInBackground(Void... params) {
            AppLog.debug(tag, "in doInBackground in AsyncUpdateMachinesList");
            updateCorrespondingMachines();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            AppLog.debug(tag, "in onPostExecute in AsyncUpdateMachinesList");
            // The snapshot is taken only now, after the machine update has compared the new number
            // with the old one.
            storeOldValues();
            loadTractorList();
        }
    }
}
