package com.wellatec.jdtelelinkdealer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.alert.ui.TimeoutActivity;
import app.model.AlertDetails;
import app.pending.Task;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.state.AppState;
import app.util.AppKeys;
import app.util.AppLog;
import app.util.AppUtils;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;
import java.util.List;

public class TractorUpdateActivity extends TimeoutActivity implements TimeoutActivity.TimeoutCallback {
    public static final String TAG = TractorUpdateActivity.class.getSimpleName();
    public static CountDownTimer countDownTimer;
    public float hourMeterValue;
    public EditText mobileNumberField;
    public EditText countryCodeField;
    public EditText serialNumberField;
    public EditText hourMeterField;
    public AlertDetails currentTractorDetail;
    public Resources resources;
    public Activity activity;
    public Context appContext;
    public MachineRepository tractorDao;
    public CustomerDao dealerDao;
    public AppState appSettings;
    public Task currentTask;
    public String serialNumber, deviceNumber, countryCode;
    public ProgressDialog progressDialog;
    public Handler handler;
    public boolean isAdvanceA;
    public List<String> existingSerialNumbers, existingDeviceNumbers;
    public Boolean backNotAllowed2;
    public boolean isTimerRunning;
    public boolean isSMSSent3;
    public boolean hasOtherDevice;

    public final void addMobileNumberWatcher() {
        mobileNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                TractorUpdateActivity.getMobileNumberEditText(TractorUpdateActivity.this).setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    public final void addSerialNumberWatcher() {
        serialNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                TractorUpdateActivity.getSerialNumberEditText(TractorUpdateActivity.this).setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        AppLog.debug(TAG, "in onBackPressed");
        // backNotAllowed2 is a boxed Boolean, so unboxing it while it is null throws here.
        if (backNotAllowed2) {
            AppLog.debug(TAG, "in FLAG_BACK_NOT_ALLOWED");
            showBackPressPopUp();
        } else {
            AppLog.debug(TAG, "in onBackPressed.in else");
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tractor_update_layout_dealer);
        try {
            appContext = TractorUpdateActivity.this;
            activity = TractorUpdateActivity.this;
            appSettings = AppState.getInstance();
            handler = new Handler();
            resources = appContext.getResources();
            tractorDao = MachineRepository.getInstance(appContext);
            dealerDao = CustomerDao.getInstance(appContext);

            try {
                // With no extras, currentTractorDetail stays null and initUI still runs. Only an
                // exception during the lookup finishes the activity.
                if (getIntent().getExtras() != null) {
                    currentTractorDetail = tractorDao.getMachineById(getIntent().getExtras()
                            .getString(AppKeys.selectedTractorIdFromCustomerDetailKey));
                } else {
                    AppLog.error(TAG, "in onCreate. getIntent().getExtras() null");
                }

            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(TAG, "in onCreate. Exception: " + e.getMessage());
                finish();
            }
            initUI();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registered even when setup above failed, because the outer catch only prints.
        registerTimeoutCallback(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            AppLog.debug(TAG, "in onDestroy. mTractorRegisteredBR, mTractorRegisteredBR mISuccessBR mIReceivedWrongHMVBR mI10FailBR unRegistered");

            // These local receivers are only unregistered here. Each must have been registered
            // with LocalBroadcastManager beforehand or be removable without error, since one throw
            // skips the rest and the dialog dismiss.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(tractorRegisteredReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dealerRegisteredReceiver2);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wrongHmvReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(firstSuccessReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(customerSuccessReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(customerFailReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dealerReceiverThree);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(customerWrongHmvReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wrongHmvReceiver2);

            if (progressDialog != null && progressDialog.isShowing()) {
                AppLog.info(TAG, "in onDestroy. mProgressDialog.dismiss calling");
                progressDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // 98 is the request code for the SMS permission. A cancelled or denied request
            // finishes the activity rather than continuing without SMS.
            case 98: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    AppLog.debug(TAG, "SMS permission was granted");
                    onContinuePairClicked();

                } else {

                    AppLog.warning(TAG, "SMS permission denied. in else in onRequestPermissionsResult. Finishing activity");
                    finish();
                }
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            // These system receivers are paired with the unregisters in onStop. Any filter added
            // here needs a matching unregister there, or the receiver leaks across restarts.
            AppLog.debug(TAG, "in inOnStart. all 4 Cust-Dealer sent-deliver Registered");
            registerReceiver(customerSmsSentReceiver, new IntentFilter("BROADCAST_SMS_SENT_CUST"));
            registerReceiver(customerSmsDeliveredReceiver, new IntentFilter("BROADCAST_SMS_DELIVER_CUST"));
            registerReceiver(dealerSmsSentReceiver, new IntentFilter("BROADCAST_SMS_SENT_DEALER"));
            registerReceiver(dealerFailReceiver, new IntentFilter("BROADCAST_SMS_DELIVER_DEALER"));

            registerReceiver(customerPromptReceiver, new IntentFilter("BROADCAST_SMS_SENT_I10"));
            registerReceiver(deliverI10Receiver, new IntentFilter("BROADCAST_SMS_DELIVER_I10"));
            registerReceiver(dealerSmsSentBeforeI12Receiver, new IntentFilter("BROADCAST_SMS_SENT_DEALER_BeforeI12"));
            registerReceiver(dataSentReceiver, new IntentFilter("BROADCAST_SMS_DELIVER_DEALER_BeforeI12"));
            registerReceiver(finalMessageReceiver, new IntentFilter("BROADCAST_SMS_SENT_I12"));
            registerReceiver(coverageReceiver, new IntentFilter("BROADCAST_SMS_DELIVER_I12"));
            AppLog.debug(TAG, "in onStart. all 8 Cust-Dealer for tractor sent-deliver Registered");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            AppLog.debug(TAG, "in onStop. all 4 Cust-Dealer sent-deliver unRegistered");
            // If one unregister throws, the catch skips every receiver after it, so they stay
            // registered.
            unregisterReceiver(customerSmsSentReceiver);
            unregisterReceiver(customerSmsDeliveredReceiver);
            unregisterReceiver(dealerSmsSentReceiver);
            unregisterReceiver(dealerFailReceiver);
            unregisterReceiver(customerPromptReceiver);
            unregisterReceiver(deliverI10Receiver);
            unregisterReceiver(dealerSmsSentBeforeI12Receiver);
            unregisterReceiver(dataSentReceiver);
            unregisterReceiver(finalMessageReceiver);
            unregisterReceiver(coverageReceiver);
            AppLog.debug(TAG, "in onStop. all 8 Cust-Dealer for tractor sent-deliver unRegistered");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the field values held in serialNumber, deviceNumber and countryCode with the loaded
     * record, copies every difference into currentTractorDetail, and returns true if anything
     * changed. isSMSSent3 is reset first so that it ends up true only when a change in this call
     * sets it; any exception is printed and the value found so far is returned.
     */
    public final boolean areValuesChanged() {
        AppLog.debug(TAG, "in areValuesChanged");
        boolean isValueChanged = false;
        isSMSSent3 = false;
        try {
            // The record's mobile number is compared with serialNumber, not with a mobile number.
            // Changing which field feeds serialNumber changes what counts as an edit here.
            if (!currentTractorDetail.getMobileNumber().equals(serialNumber)) {
                AppLog.debug(TAG, "in areValuesChanged. mSerialNumber diff. returning false");
                currentTractorDetail.setMobileNumber(serialNumber);
                isValueChanged = true;
            } else {
                isValueChanged = false;
            }

            AppLog.debug(TAG, "in areValuesChanged. mSelectedTractor.getTele_device_no(): "
                    + currentTractorDetail.getDestination() + " ......and mDeviceNumber: " + deviceNumber);
            // A change to either the device number or the country code rewrites both fields on the
            // record and resets fuel level to 0. Either change also sets isSMSSent3.
            if (!currentTractorDetail.getDestination().equals(deviceNumber)
                    || !currentTractorDetail.getMessageBody().equals(countryCode)) {
                AppLog.debug(TAG, "in areValuesChanged. mDeviceNumber diff. returning false");
                currentTractorDetail.setMessageBody(countryCode);
                currentTractorDetail.setDestination(deviceNumber);
                currentTractorDetail.setFuelLevel(0);
                isSMSSent3 = true;
                isValueChanged = true;
            }

            //If FACTORY FIT is checked ON
            if (isAdvanceA) {
                // With factory fit on, any non-zero stored hour meter counts as already set. Only
                // a stored 0 is treated as a switch, and it resets hour meter status to -1 and
                // response type to 0.
                if (currentTractorDetail.getHourMeter() != 0) {
                    AppLog.verbose(TAG, "in areValuesChanged. FactoryFit values same as 0, no change");
                } else {
                    AppLog.debug(TAG, "in areValuesChanged. FactoryFit value changed to 1");
                    currentTractorDetail.setHourMeter(1);
                    currentTractorDetail.setHourMeterStatus(-1);
                    currentTractorDetail.setResponseType(0);
                    currentTractorDetail.setFuelLevel(0);
                    isSMSSent3 = true;
                    isValueChanged = true;
                }
            } else if (currentTractorDetail.getHourMeter() == 1) {
                AppLog.debug(TAG, "in areValuesChanged. FactoryFitValueChanged value changed to 0");
                currentTractorDetail.setHourMeter(0);
                currentTractorDetail.setExtra(hourMeterField.getText().toString().trim());
                // The status and response type are reset only when fuel level was 1 before this
                // call. Otherwise they are left as they were.
                if (currentTractorDetail.getFuelLevel() == 1) {
                    AppLog.debug(TAG, "in areValuesChanged. FactoryFitValueChanged value changed to 0. in if previous register success block");
                    currentTractorDetail.setFuelLevel(0);
                    currentTractorDetail.setResponseType(2);
                    currentTractorDetail.setHourMeterStatus(0);
                }

                isSMSSent3 = true;
                isValueChanged = true;
            } else {
                AppLog.debug(TAG, "in areValuesChanged. in last else");
                String s = hourMeterField.getText().toString().trim();
                // The comparison uses the trimmed text, so "12.5 " and "12.5" count as the same.
                // If extra is null, equals returns false and the value is treated as changed.
                if (s.equals(currentTractorDetail.getExtra())) {
                    AppLog.debug(TAG, "in areValuesChanged. in last else. hourMeterValue also same");
                } else {
                    AppLog.debug(TAG, "in updateInto.... hourMeterValue null/diff. DB hourMeterValue: " + currentTractorDetail.getExtra());

                    currentTractorDetail.setExtra(s);
                    currentTractorDetail.setFuelLevel(0);
                    currentTractorDetail.setHourMeterStatus(2);
                    isSMSSent3 = true;
                    isValueChanged = true;
                }
            }

            // For fuel sender
            if (hasOtherDevice) {
                AppLog.debug(TAG, "in areValuesChanged. mSwitchULSDFuelSender currently checked");
                if (currentTractorDetail.getAttempts() == 0) {
                    AppLog.debug(TAG, "but previously not checked, so there's change. set valuesChanged = true");
                    isValueChanged = true;
                    currentTractorDetail.setAttempts(1);
                    currentTractorDetail.setRetries(0);
                    isSMSSent3 = true;
                } else {
                    AppLog.debug(TAG, "and also previously was checked. so no change");
                }

            } else {
                AppLog.debug(TAG, "in areValuesChanged. mSwitchULSDFuelSender currently not checked");
                if (currentTractorDetail.getAttempts() == 1) {
                    AppLog.debug(TAG, "but previously checked, so there's change. set valuesChanged = true");
                    isValueChanged = true;
                    currentTractorDetail.setAttempts(0);
                    currentTractorDetail.setRetries(-1);
                    isSMSSent3 = true;
                } else {
                    AppLog.debug(TAG, "and also previously was not checked. so no change");
                }
            }
            AppLog.debug(TAG, "in areValuesChanged. at End, returning : " + isValueChanged);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValueChanged;
    }

    /**
     * Checks the serial, country code and mobile fields and, with factory fit off, the hour meter.
     * Every failing field gets an error and requests focus, so focus ends on the last failing
     * field in check order. Returns false if any check fails.
     */
    public final boolean areValuesProper() {
        AppLog.debug(TAG, "in areValuesProper");
        boolean isValueChecked = true;
        boolean flagFine = true;
        try {
            List<EditText> editTextList = new ArrayList<>();

            editTextList.add(serialNumberField);
            editTextList.add(countryCodeField);
            editTextList.add(mobileNumberField);
            for (EditText editText : editTextList) {
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    editText.requestFocus();
                    editText.setError(appContext.getString(R.string.field_cannot_be_empty_label));
                    flagFine = false;
                } else if (editText == mobileNumberField) {
                    int length = editText.getText().toString().trim().length();
                    // Mobile numbers must be 7 to 15 digits after trimming, for example "9876543"
                    // (7) is accepted and "987654" (6) is rejected.
                    if (!(15 >= length && length >= 7) ||
                            !AppUtils.isStringNumeric(editText.getText().toString().trim())) {
                        editText.requestFocus();
                        editText.setError(appContext.getString(R.string.mobile_number_invalid_label));
                        flagFine = false;
                    }
                } else if (editText == countryCodeField) {
                    // The country code is passed untrimmed here, unlike the other checks.
                    if (AppUtils.isCountryCodeWrong(editText.getText().toString())) {
                        editText.requestFocus();
                        editText.setError(appContext.getString(R.string.country_code_invalid));
                        flagFine = false;
                    }
                }
            }

            // Holds the result of the three text fields. The hour meter checks below can only turn
            // it false, except where flagFine is copied back in.
            isValueChecked = flagFine;

            // Hour meter value is checked only when factory fit is off
            if (!isAdvanceA) {
                String s = hourMeterField.getText().toString().trim();

                if (TextUtils.isEmpty(s)) {
                    hourMeterField.requestFocus();
                    hourMeterField.setError(appContext.getString(R.string.field_cannot_be_empty_label));
                    isValueChecked = false;
                } else {
                    // The hour meter must have exactly one decimal digit: "123.4" passes, while
                    // "123", ".5", "5." and "1.25" fail.
                    if (s.endsWith(".") || s.startsWith(".")) {
                        hourMeterField.requestFocus();
                        hourMeterField.setError(appContext.getString(R.string.value_should_contain_atleast_one_dot));
                        isValueChecked = false;
                    } else if (s.contains(".")) {
                        String[] splitValue = s.split("\\.");
                        // More than one dot, for example "1.2.3", shows an error here without
                        // clearing isValueChecked or flagFine. The number parse below then fails
                        // and sets it false.
                        if (!(splitValue.length == 2)) {
                            hourMeterField.requestFocus();
                            hourMeterField.setError(appContext.getString(R.string.value_should_contain_atleast_one_dot));
                        } else {
                            if (splitValue[1].length() > 1) {
                                hourMeterField.requestFocus();
                                hourMeterField.setError(appContext.getString(R.string.value_should_contain_atleast_one_dot));
                                flagFine = false;
                            }
                        }
                        // Copying flagFine here also carries forward any failure from the text
                        // field loop.
                        isValueChecked = flagFine;
                    } else {
                        if (!s.contains(".")) {
                            hourMeterField.requestFocus();
                            hourMeterField.setError(appContext.getString(R.string.value_should_contain_atleast_one_dot));
                            isValueChecked = false;
                        }
                    }

                    try {
                        double v = Double.parseDouble(s);

                        // The limit is 99999, so "99999.9" is rejected and "99999.0" passes. The
                        // log text shows a different bound than the comparison.
                        if (v > 99999) {
                            AppLog.debug(TAG, "wrong hmv value more than 999999");
                            hourMeterField.requestFocus();
                            hourMeterField.setError(appContext.getString(R.string.value_cant_b_more_than));
                            isValueChecked = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        hourMeterField.requestFocus();
                        hourMeterField.setError(appContext.getString(R.string.proper_value_needed));
                        isValueChecked = false;
                    }

                }
            }
            AppLog.debug(TAG, "in areValuesProper. returning : " + isValueChecked);

        } catch (Exception e) {
            // If an exception occurs, the result falls back to the text field checks only.
            isValueChecked = flagFine;
            e.printStackTrace();
        }
        return isValueChecked;
    }

    /**
     * Dismisses the progress dialog only when the given task matches currentTask and the dialog is
     * showing, so a reply for another task leaves the dialog open. Nothing happens once the
     * activity is finishing.
     */
    public final void cancelProgressDialog(Task task) {
        AppLog.debug(TAG, "in cancelProgressDialog");
        try {
            if (!((Activity) appContext).isFinishing()) {
                if (task.isSameTask(currentTask)) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // Resets the stored hour meter value together with the dialog. The task is
                        // removed only on this path.
                        hourMeterValue = 0;
                        progressDialog.cancel();
                        task.removeTask(task);
                        AppLog.debug(TAG, "in cancelProgressDialog. in if, task removed");
                    }
                } else {
                    AppLog.debug(TAG, "PD not canceled as tasks are different");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels the timer directly and again on the handler's thread. The posted cancel checks state
     * through the static accessor when it runs.
     */
    public final void cancelTimer() {
        AppLog.debug(TAG, "in cancelTimer");

        try {
            if (isTimerRunning) {
                // countDownTimer is static, so this cancels whatever timer was last assigned,
                // including one started by another instance.
                countDownTimer.cancel();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (TractorUpdateActivity.isTimerActive(TractorUpdateActivity.this)) {
                            TractorUpdateActivity.getCountDownTimer().cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void checkSMSPermission() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            onContinuePairClicked();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)) {
            AppLog.debug(TAG, "in checkSMSPermission. in shouldShowRequestPermissionRationale");
            showRequirePermissionPopUp();
        } else {
            AppLog.debug(TAG, "in checkSMSPermission. else shouldShowRequestPermissionRationale");
            requestSmsPermission();
        }
    }


    public final void checkWhyUpdateFailed() {
        try {

            AppLog.debug(TAG, "in checkWhyUpdateFailed. in if. update Failed");
            // A serial number and device number that are both duplicates report on the mobile
            // number field, and a serial number alone reports on the serial field. When neither
            // list contains the value, no message is shown.
            if (existingSerialNumbers.contains(serialNumber)) {
                if (existingDeviceNumbers.contains(deviceNumber)) {
                    Toast.makeText(appContext, appContext.getString(R.string.toast_serial_tele_device_number_duplicate), Toast.LENGTH_LONG).show();
                    mobileNumberField.setError(appContext.getString(R.string.duplicate_field_label));
                    mobileNumberField.requestFocus();
                } else {
                    Toast.makeText(appContext, appContext.getString(R.string.toast_serial_number_duplicate), Toast.LENGTH_LONG).show();
                    serialNumberField.setError(appContext.getString(R.string.duplicate_field_label));
                    serialNumberField.requestFocus();
                }
            } else if (existingDeviceNumbers.contains(deviceNumber)) {
                Toast.makeText(appContext, appContext.getString(R.string.toast_tele_device_number_duplicate), Toast.LENGTH_LONG).show();
                mobileNumberField.setError(appContext.getString(R.string.duplicate_field_label));
                mobileNumberField.requestFocus();
            }
            AppLog.debug(TAG, "Failed to insert Tractor Details");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public BroadcastReceiver tractorRegisteredReceiver;
    public BroadcastReceiver dealerRegisteredReceiver2;
    public BroadcastReceiver firstSuccessReceiver;
    public BroadcastReceiver wrongHmvReceiver;
    public BroadcastReceiver customerSuccessReceiver;
    public BroadcastReceiver customerFailReceiver;
    public BroadcastReceiver dealerReceiverThree;
    public BroadcastReceiver customerWrongHmvReceiver;
    public BroadcastReceiver wrongHmvReceiver2;
    public BroadcastReceiver customerSmsSentReceiver;
    public BroadcastReceiver customerSmsDeliveredReceiver;
    public BroadcastReceiver dealerSmsSentReceiver;
    public BroadcastReceiver dealerFailReceiver;


    public BroadcastReceiver customerPromptReceiver;
    public BroadcastReceiver deliverI10Receiver;
    public BroadcastReceiver dealerSmsSentBeforeI12Receiver;
    public BroadcastReceiver dataSentReceiver;
    public BroadcastReceiver finalMessageReceiver;
    public BroadcastReceiver coverageReceiver;

}
