package com.wellatec.jdtelelinkdealer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.pending.DealerRegisterTask;
import app.pending.Task;
import app.state.AppState;
import app.alert.ui.TimeoutActivity;
import app.util.AppLog;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;
import java.util.List;

public class TractorUpdateActivity  extends TimeoutActivity implements TimeoutActivity.TimeoutCallback {

    public static CountDownTimer countDownTimer;
    public static final String TAG = TractorUpdateActivity.class.getSimpleName();
    public boolean dealerRegistrationInProgress;
    public boolean i10InProgress;
    public boolean i12InProgress;
    public float hourMeterValue;
    public String customerCode;
    public String customerName;
    public String customerName2;
    public EditText dealerIdField;
    public EditText countryCodeField;
    public EditText serialNumberField;
    public EditText hourMeterField;
    public TextView statusText;
    public Button registerButton;
    public SwitchCompat fieldKitSwitch;
    public SwitchCompat ulsdSwitch;
    public LinearLayout contentLayout;
    public Context appContext;
    public Resources resources;
    public ProgressDialog progressDialog;
    public Handler handler;
    public Activity activity;
    public MachineRepository tractorDao;
    public CustomerDao dealerDao;
    public AlertDetails selectedTractor;
    public AppState appSettings;
    public Task currentTask;
    public Boolean backNotAllowed;
    public boolean cancelled;
    public Boolean resultPending;
    public boolean dealerSmsSent;
    public boolean dealerSmsDelivered;
    public boolean i10Sent;
    public boolean customerRegistrationPending;
    public boolean dealerRegistered;
    public boolean factoryFit;
    public ArrayList<String> pendingNumbers;
    public List<String> existingPhoneNumbers;
    public List<String> existingDeviceNumbers;
    public boolean hasOtherDevice;
    public BroadcastReceiver dealerSmsSentReceiver;
    public BroadcastReceiver dealerSmsDeliveredReceiver;
    public BroadcastReceiver i10SmsSentReceiver;
    public BroadcastReceiver i10SmsDeliveredReceiver;
    public BroadcastReceiver i12SmsSentReceiver;
    public BroadcastReceiver i12SmsDeliveredReceiver;
    public BroadcastReceiver customerSmsSentReceiver;
    public BroadcastReceiver customerSmsDeliveredReceiver;
    public BroadcastReceiver q1SmsSentReceiver;
    public BroadcastReceiver q1SmsDeliveredReceiver;
    public Runnable finishRunnable;
    public BroadcastReceiver i10ReplyReceiver;
    public BroadcastReceiver i12ReplyReceiver;
    public BroadcastReceiver dealerReplyReceiver;
    public BroadcastReceiver customerReplyReceiver;
    public BroadcastReceiver q1ReplyReceiver;
    public BroadcastReceiver wrongHourMeterReceiver;
    public BroadcastReceiver registrationFailedReceiver;
    public BroadcastReceiver timeoutReceiver;
    public BroadcastReceiver smsReceiver;
    public BroadcastReceiver messageReceiver;
    public BroadcastReceiver statusReceiver;

    /**
     * This method appends to pendingNumbers without clearing it, so calling it twice adds every
     * phone number twice; a null result from getAllCustomers is only logged.
     */
    public final void loadSerialNumbers() {
        try {

            ArrayList<DeviceInfo> sentSMSInfo;
            // Any exception thrown while reading is printed and swallowed, so pendingNumbers may
            // hold only part of the list.
            sentSMSInfo = dealerDao.getAllCustomers();

            if (sentSMSInfo != null ) {

                for (int i = 0; i < sentSMSInfo.size(); i++) {
                    pendingNumbers.add(sentSMSInfo.get(i).getPhone());
                }

            }
            else {
                AppLog.debug(TAG, "Database is empty" );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This fills existingPhoneNumbers and existingDeviceNumbers for every machine except the
     * selected one. It also appends without clearing, and it needs selectedTractor to be set
     * beforehand.
     */
    public final void loadOtherDevices() {

        String methodName = "in getListMachineSerialDeviceNumberListExcludingSelf";
        AppLog.debug(TAG, methodName);

        ArrayList<AlertDetails> allMachines = tractorDao.getAllMachines();

        if ( allMachines != null ) {

            for ( int i =0; i < allMachines.size(); i++) {

                AlertDetails m = allMachines.get(i) ;

                // Device ids are compared with ==, so for an object type this is reference
                // identity, not value equality; the same tractor is skipped only when both calls
                // hand back the same instance or the ids are primitives.
                boolean sameMachine = (m.getDeviceId() == selectedTractor.getDeviceId()) ;

                if ( ! sameMachine) {

                    existingPhoneNumbers.add(m.getMobileNumber());
                    // Each entry is the message body joined directly to the destination with no
                    // separator, so a lookup against this list has to build its key the same way.
                    existingDeviceNumbers.add(m.getMessageBody()+ m.getDestination());

                }
                else {
                    AppLog.debug(TAG, "same tractor, so not adding in list");
                }
            }
        }
    }

    public final void handleDealerRegistered2(final DealerRegisterTask dealerRegisterTask) {

        final String methodName = "in handleDealerRegistered()";

        AppLog.debug(TAG, methodName);

        try {

            // The database write and the widget updates run on the UI thread, so the try only
            // catches failures in posting the Runnable, not exceptions thrown inside run().
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    selectedTractor.setErrorCode(1);

                    selectedTractor.setFuelLevel(0);

                    // A result below 1 means no row matched the selected tractor; it is only
                    // logged, and the flow still goes on to the next message.
                    int rowsAffectedWithStatusUpdatedCode1 = tractorDao.updateMachine(selectedTractor);
                    if (rowsAffectedWithStatusUpdatedCode1 < 1)
                        AppLog.error(TAG, "in handleDealerRegistered. failed to update setRegisterStatusWithDealer(1) in Db");

                    backNotAllowed = Boolean.FALSE;
                    AppLog.debug(TAG, "in handleDealerRegistered. FLAG_BACK_NOT_ALLOWED made false");

                    cancelProgressDialog(dealerRegisterTask);

                    statusText.setText(appContext.getString(R.string.registered_with_dealer));

                    registerButton.setText(customerName);

                    AppLog.debug(TAG, "in handleDealerRegistered. Registration with Dealer complete. Now ");

                    appSettings.setSortIndex(-1);

                    // The flow continues to the appended I10 message only after the dealer step
                    // has been written and the back block lifted; the I12 variant below differs
                    // only in this call and in using setSortOrder instead of setSortIndex.
                    sendAppendedI10Sms();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void handleDealerRegisteredBeforeI12(final DealerRegisterTask dealerRegisterTask) {

        final String methodName = "in handleDealerRegistered_BeforeI12()";

        AppLog.debug(TAG, methodName);

        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    selectedTractor.setErrorCode(1);

                    selectedTractor.setFuelLevel(0);

                    int rowsAffectedWithStatusUpdatedCode1 = tractorDao.updateMachine(selectedTractor);
                    if (rowsAffectedWithStatusUpdatedCode1 < 1)
                        AppLog.error(TAG, "in handleDealerRegistered_BeforeI12. failed to update setRegisterStatusWithDealer(1) in Db");

                    backNotAllowed = Boolean.FALSE;
                    AppLog.debug(TAG, "in handleDealerRegistered_BeforeI12. FLAG_BACK_NOT_ALLOWED made false");

                    cancelProgressDialog(dealerRegisterTask);

                    statusText.setText(appContext.getString(R.string.registered_with_dealer));

                    registerButton.setText(customerName);

                    AppLog.debug(TAG, "in handleDealerRegistered_BeforeI12. Registration with Dealer complete. Now ");

                    appSettings.setSortOrder(-1);

                    sendI12Sms();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This marks the I10 step as failed, saves it and closes the dialog, and it starts no further
     * SMS.
     */
    public final void handleI10Fail(Task task) {

        final String methodName = "in handleI10Fail";

        AppLog.error(TAG, methodName);

        // Response type codes in this class are 0 for failure, 1 for success and 2 for a wrong
        // hour meter reply; the I12 handlers use the same codes through setRetries.
        selectedTractor.setResponseType(0);
        statusText.setText(appContext.getString(R.string.send_info_failed));

        tractorDao.updateMachine(selectedTractor);

        this.i10InProgress = false;

        cancelProgressDialog(task);
    }

    public final void handleIReceivedWrongHMV(Task task) {

        final String methodName = "in handleIReceivedWrongHMV";

        AppLog.debug(TAG, methodName);

        selectedTractor.setResponseType(2);
        statusText.setText(appContext.getString(R.string.wrong_hr_meter_val));
        tractorDao.updateMachine(selectedTractor);

        this.i10InProgress = false;

        cancelProgressDialog(task);
    }

    public final void handleISuccess(Task task) {

        final String methodName = "in handleISuccess";
        AppLog.debug(TAG, methodName);

        selectedTractor.setResponseType(1);
        // On I10 success the retries field is set to -1, which the I12 handlers later overwrite
        // with 0, 1 or 2.
        selectedTractor.setRetries(-1);

        AppLog.debug(TAG, "I registration with Tele Dev no successful, so now will register Tele-Device with Customer" );

        tractorDao.updateMachine(selectedTractor);

            // Only when hasOtherDevice is set does I12 run before Q1; otherwise Q1 goes out right
            // away. In both cases the next SMS is started before i10InProgress is cleared and the
            // dialog is closed.
            if (hasOtherDevice) {

                AppLog.verbose(TAG, "in handleI10SuccessTractor. ULSD_SWITCH_ON so going to I12");

                AppState.getInstance().setSortOrder(-1);

                sendI12Sms();
            }
            else {

                AppLog.verbose(TAG, "in handleI10SuccessTractor. ULSD SWITCH ON so going to Q1 - customer register");
                sendQ1SmsToPairCustomer();
            }

        this.i10InProgress = false;
        cancelProgressDialog(task);
    }

    public final void handleI12Fail(Task task) {

        final String methodName = "in handleI12Fail";

        AppLog.error(TAG, methodName);

        // Unlike the I10 handlers, the I12 outcome is stored in the retries field rather than the
        // response type.
        selectedTractor.setRetries(0);
        statusText.setText(appContext.getString(R.string.send_info_failed));

        tractorDao.updateMachine(selectedTractor);

        this.i12InProgress = false;
        cancelProgressDialog(task);
    }

    public final void handleI12ReceivedWrongHMV(Task task) {

        final String methodName = "in handleI12ReceivedWrongHMV";

        AppLog.debug(TAG, methodName);

        selectedTractor.setRetries(2);
        statusText.setText(appContext.getString(R.string.wrong_hr_meter_val));
        tractorDao.updateMachine(selectedTractor);

        this.i12InProgress = false;

        cancelProgressDialog(task);
    }

    public final void handleI12Success(Task task) {

        final String methodName = "in handleI12Success";
        AppLog.debug(TAG, methodName);

        selectedTractor.setRetries(1);

        AppLog.debug(TAG, "I registration with Tele Dev no successful, so now will register Tele-Device with Customer" );


        tractorDao.updateMachine(selectedTractor);

        this.i12InProgress = false;
        cancelProgressDialog(task);

        AppLog.debug(TAG, "in handleI12Success. FIELD_KIT_SWITCH_ON, so going for Q1 - custRegister");
        // I12 success always moves on to registration, and the progress flag and dialog are
        // cleared first.
        sendSmsForRegistration();

    }

    public final void handleTractorRegistered2(final Task task) {

        final String methodName = "in handleTractorRegistered()";

        AppLog.debug(TAG, methodName);

        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Errors, the progress dialog and the timer are all cleared before the
                    // activity is finished, so the countdown cannot fire on a closing screen.
                    clearErrors();

                    cancelProgressDialog(task);

                    cancelTimer();
                    AppLog.verbose(TAG, methodName+". in handleTractorRegistered. finishing activity");

                    backNotAllowed = Boolean.FALSE;
                    AppLog.debug(TAG, methodName+". FLAG_BACK_NOT_ALLOWED made false");

                    statusText.setText(appContext.getString(R.string.registered_with_customer));

                    // The activity finishes after a delay instead of at once, so the "registered
                    // with customer" status stays visible for a moment.
                    finishAfterDelay();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showRegisterControls() {

        factoryFit = true;

        contentLayout.setVisibility(View.GONE);

        // The register button is shown and enabled only when the tractor's flags are 0; otherwise
        // it keeps its current visibility, but its text is still replaced.
        if (selectedTractor.getFlags() == 0) {
            registerButton.setVisibility(View.VISIBLE);
            registerButton.setEnabled(true);
        }

        registerButton.setText(customerName2);

        dealerIdField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        countryCodeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
}
