package com.wellatec.jdtelelinkdealer.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.AlertDetails;
import app.pending.DealerRegisterTask;
import app.pending.I12Task;
import app.state.AppState;
import app.alert.ui.TimeoutActivity;
import app.util.AppLog;
import com.wellatec.jdtelelinkmobile.R;
import java.util.List;

public class TractorUpdateActivity extends TimeoutActivity implements TimeoutActivity.TimeoutCallback {

    public static final String TAG = TractorUpdateActivity.class.getSimpleName();

    public Handler handler;
    public List<String> existingDeviceNumbers;
    public List<String> existingSerialNumbers;
    public String customerName;
    public String customerName2;
    public AlertDetails selectedTractor;
    public LinearLayout contentLayout;

    public EditText dealerIdField;
    public EditText countryCodeField;
    public EditText serialNumberField;
    public Button pairButton;
    public SwitchCompat customerSwitch;
    public boolean hasOtherDevice;

    public boolean dealerRegistered;
    public boolean dealerSmsSent;
    public boolean dealerSmsDone;
    public boolean customerSmsDone;
    public boolean coverageCheckInProgress;

    public static CountDownTimer countDownTimer;

    public Context appContext;
    public Resources resources;

    public BroadcastReceiver customerSuccessReceiver;
    public BroadcastReceiver tractorRegisterReceiver;
    public Runnable finishRunnable;
    public BroadcastReceiver dealerReceiver;
    public BroadcastReceiver wrongHmvReceiver;
    public BroadcastReceiver failureReceiver;

    /**
     * Validates the form, saves any changes, then either sends the registration SMS or shows a
     * toast. A tractor whose fuel level is 0 is re-sent even when nothing changed.
     */
    public final void onContinuePairClicked() {
        AppLog.debug(TAG, "in continuePairClicked");
        try {
            if (dealerSmsDone) {
                // countDownTimer is static and shared by instances. It is cancelled only once the
                // dealer SMS step is done.
                countDownTimer.cancel();
            }
            // The duplicate check runs only after the values pass validation, because the && stops
            // at the first false.
            if (areValuesProper() && !isNumDuplicate()) {
                if (areValuesChanged()) {
                    AppLog.debug(TAG, "in continuePairClicked. values changed. updating");
                    if (updateTractorInDb()) {
                        if (customerSmsDone || selectedTractor.getFuelLevel() == 0) {
                            //  Function called either if changes saved in DB or nothing changed, but REGISTRATION_UNSUCCESSFUL
                            sendSmsForRegistration();
                        } else {
                            AppLog.debug(TAG, "in continuePairClicked. all values same as old. Already paired toast showing");
                            Toast.makeText(appContext, appContext.getString(R.string.changes_saved), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Reached only when the database update returns false, before any SMS is
                        // sent.
                        checkWhyUpdateFailed();
                    }
                } else {
                    if (selectedTractor.getFuelLevel() == 0) {
                        AppLog.debug(TAG, "in continuePairClicked. No value change, but REGISTRATION_UNSUCCESSFUL so sending query");
                        sendSmsForRegistration();
                    } else {
                        AppLog.debug(TAG, "in continuePairClicked. No value change. Also REGISTRATION_SUCCESSFUL");
                        Toast.makeText(appContext, resources.getString(R.string.pair_already_done), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                AppLog.debug(TAG, "in continuePairClicked. Validity Check not passed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the pair button for 3000 ms to stop repeated taps. The catch re-enables it at once
     * if posting fails.
     */
    public final void enablePairAfterDelay() {
        try {
            pairButton.setEnabled(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pairButton.setEnabled(true);
                    AppLog.debug(TAG, "pair btn enable after 4 secs");
                }
            }, 3000);
        } catch (Exception e) {
            e.printStackTrace();
            pairButton.setEnabled(true);
        }
    }

    public final void clearErrors() {
        dealerIdField.setError(null);
        countryCodeField.setError(null);
        serialNumberField.setError(null);
    }

    public final void enableInputs() {
        dealerIdField.setEnabled(true);
        countryCodeField.setEnabled(true);
        serialNumberField.setEnabled(true);
        pairButton.setVisibility(View.VISIBLE);
    }

    /**
     * The button stays disabled so no new pairing can start during the 4000 ms before
     * finishRunnable runs.
     */
    public final void finishAfterDelay() {
        pairButton.setEnabled(false);
        AppLog.debug(TAG, "in finishActivityAfterSomeTime");
        handler.postDelayed(finishRunnable, 4000);
    }

    /**
     * Waits up to 2 minutes for the device reply, then maps the status value to the saved retries
     * value, the status text and the receivers.
     */
    public class I12SmsTask extends AsyncTask<Void, Void, Void> {
        public final String logTag = I12SmsTask.class.getSimpleName();
        /**
         * The registrar is built from the tractor held when the task is created, so later changes
         * to the activity's tractor do not reach it.
         */
        public I12Task teleDeviceRegistrar = new I12Task(getTractor(TractorUpdateActivity.this));

        public I12SmsTask() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.debug(logTag, "in onPreExecute for AsyncI12SMS");
            setI12InProgress(TractorUpdateActivity.this, true);
            // When the timeout fires it clears the in-progress flag, which ends the polling loop
            // in doInBackground. onPostExecute then runs with the status still at -1 and takes the
            // no-reply branch.
            getUiHandler(TractorUpdateActivity.this).postDelayed(() ->

                    {
                        setI12InProgress(TractorUpdateActivity.this, false);
                        AppLog.debug(logTag, "in AsyncI12SMS. in code after timeout");
                        finishRegistration(TractorUpdateActivity.this, teleDeviceRegistrar);
                    }
                    , 2 * 60 * 1000);//2 min timer

        }

        @Override
        public Void doInBackground(Void... voids) {
            AppLog.debug(logTag, "in doInBackground for AsyncI12SMS");
            // Polls once a second until the status flag leaves -1 (SMS received) or the wait is cancelled
            while (getRegistrationManager(TractorUpdateActivity.this).getSortOrder() == -1
                    && isI12InProgress(TractorUpdateActivity.this)) {
                try {
                    // An interrupted sleep is only logged and the loop keeps polling. Only the
                    // status or the flag ends the wait.
                    Thread.sleep(1 * 1000);//1 secs
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TractorUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        // Each tick adds 0.8333333, so 120 one-second ticks over the 2-minute
                        // timeout bring the value to about 100 (120 × 0.8333333 ≈ 100). The int
                        // cast truncates, so the bar can stop at 99.
                        setProgressValue(activity, getProgressValue(activity) + 0.8333333F);
                        getProgressDialog(activity).setProgress((int) getProgressValue(activity));
                    }
                });
            }
            AppLog.debug(logTag, "in doInBackground for AsyncI12SMS. After while. mETController.getFLAG_I_STATUS(): " + getRegistrationManager(TractorUpdateActivity.this).getSortOrder());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The status is read again in every branch condition. Only 1, -1, 0 and 2 are handled;
            // any other value skips straight to clearing the in-progress flag.
            if (getRegistrationManager(TractorUpdateActivity.this).getSortOrder() == 1) {
                AppLog.debug(logTag, "in onPostExecute in AsyncI12SMS in if(getFLAG_I_STATUS=1)");
                // The retries value mirrors the outcome: 1 for success, 0 for no reply or failure,
                // 2 for a wrong meter value. It is saved to the repository in each branch.
                getTractor(TractorUpdateActivity.this).setRetries(1);
                AppLog.debug(logTag, "I registration with Tele Dev No successful, so now will register Tele-Device with Customer");
                getDeviceRepository(TractorUpdateActivity.this).updateMachine(getTractor(TractorUpdateActivity.this));
                finishRegistration(TractorUpdateActivity.this, teleDeviceRegistrar);
                // The complete2 text is shown only when another device exists and the register
                // button is not shown.
                if (hasOtherDevice && !isRegisterButtonShown(TractorUpdateActivity.this)) {
                    getStatusText(TractorUpdateActivity.this).setText(getContext(TractorUpdateActivity.this).getString(R.string.send_info_complete2));
                } else {
                    getStatusText(TractorUpdateActivity.this).setText(getContext(TractorUpdateActivity.this).getString(R.string.send_info_complete));
                }
                onCustomerRegistered(TractorUpdateActivity.this);
            } else if (getRegistrationManager(TractorUpdateActivity.this).getSortOrder() == -1) {
                AppLog.debug(logTag, " in if(getFLAG_I_STATUS= -1) i.e. SMS not received from tel dev");
                getTractor(TractorUpdateActivity.this).setRetries(0);
                if (isCustomerRegistered(TractorUpdateActivity.this)) {
                    getStatusText(TractorUpdateActivity.this).setText(getContext(TractorUpdateActivity.this).getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    getStatusText(TractorUpdateActivity.this).setText(getContext(TractorUpdateActivity.this).getString(R.string.out_of_coverage_label_tractor));
                }
                getDeviceRepository(TractorUpdateActivity.this).updateMachine(getTractor(TractorUpdateActivity.this));
                finishRegistration(TractorUpdateActivity.this, teleDeviceRegistrar);

                try
                {
                    // Each receiver is unregistered before it is registered, so one receiver is
                    // never registered twice. A failed unregister is only logged, so the
                    // registration that follows still runs.
                    LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this)).unregisterReceiver(getI12SuccessReceiver(TractorUpdateActivity.this));
                }catch (Exception e)
                {
                    AppLog.error(logTag,"in catch in onPostExecute in AsyncI12SMS");
                    e.printStackTrace();
                }
                // After a no-reply result these receivers stay registered, so a late SMS from the
                // device can still update the screen.
                LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this)).registerReceiver(getI12SuccessReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR"));
                try
                {
                    LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this)).unregisterReceiver(getWrongHmvReceiver(TractorUpdateActivity.this));
                }catch (Exception e)
                {
                    AppLog.error(logTag,"in catch in onPostExecute in AsyncI12SMS");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this)).registerReceiver(getWrongHmvReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_I12_RECEIVED_WRONG_HMV_TRACTOR"));
                try
                {
                    LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this)).unregisterReceiver(getI12FailReceiver(TractorUpdateActivity.this));
                }catch (Exception e)
                {
                    AppLog.error(logTag,"in catch in onPostExecute in AsyncI12SMS");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this)).registerReceiver(getI12FailReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_I12_FAIL_TRACTOR"));
            } else if (getRegistrationManager(TractorUpdateActivity.this).getSortOrder() == 0) {
                AppLog.debug(logTag, "in onPostExecute in AsyncI12SMS in if(getFLAG_I_STATUS=0) SMS have flag 0 i.e. failed");
                getTractor(TractorUpdateActivity.this).setRetries(0);
                getStatusText(TractorUpdateActivity.this).setText(getContext(TractorUpdateActivity.this).getString(R.string.send_info_failed));
                getDeviceRepository(TractorUpdateActivity.this).updateMachine(getTractor(TractorUpdateActivity.this));
                finishRegistration(TractorUpdateActivity.this, teleDeviceRegistrar);
            } else if (getRegistrationManager(TractorUpdateActivity.this).getSortOrder() == 2) {
                AppLog.debug(logTag, "in onPostExecute in AsyncI12SMS in if(getFLAG_I_STATUS=2)");
                getTractor(TractorUpdateActivity.this).setRetries(2);
                getStatusText(TractorUpdateActivity.this).setText(getContext(TractorUpdateActivity.this).getString(R.string.wrong_hr_meter_val));
                getDeviceRepository(TractorUpdateActivity.this).updateMachine(getTractor(TractorUpdateActivity.this));
                finishRegistration(TractorUpdateActivity.this, teleDeviceRegistrar);
            }
            // This runs after every branch, so the in-progress flag is cleared whatever the
            // outcome.
            setI12InProgress(TractorUpdateActivity.this, false);
            AppLog.debug(logTag, "in AsyncI12SMS. in onPostExe.. end");
        }

    }

    /**
     * Registers with the dealer first and waits up to 2 minutes for AppState.status. On success it
     * saves error code 1, resets the status and moves on to invokeR1.
     */
    public class DealerPairingTask2 extends AsyncTask<Void, Void, Void> {
        public final String dealerLogTag = " " + DealerPairingTask2.class.getSimpleName();
        public DealerRegisterTask dealerRegistrar = new DealerRegisterTask(getTractor(TractorUpdateActivity.this));

        public DealerPairingTask2() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.debug(TAG + dealerLogTag, "in onPreExecute in AsyncPairWithDealer_BeforeI12");
            // Error code 2 is written before the wait and is replaced with 1 only when the dealer
            // status comes back as 1.
            getTractor(TractorUpdateActivity.this).setErrorCode(2);
            setCustomerRegistrationPending(TractorUpdateActivity.this, true);
            // When the timeout fires it clears the pending flag and finishes the registrar. The
            // loop stops through isI12InProgressForDealer, and the result is taken from
            // AppState.status.
            getUiHandler(TractorUpdateActivity.this).postDelayed(() ->

                    {
                        AppLog.debug(TAG + dealerLogTag, "in AsyncPairWithDealer_BeforeI12. code after timeout");
                        setCustomerRegistrationPending(TractorUpdateActivity.this, false);
                        finishRegistration(TractorUpdateActivity.this, dealerRegistrar);
                    }
                    , 2 * 60 * 1000);//2 min timer
        }

        @Override
        public Void doInBackground(Void... voids) {
            AppLog.debug(TAG + dealerLogTag, "in doInBackground in AsyncPairWithDealer_BeforeI12");
            // Polls once a second until the dealer status is set or the wait is cancelled
            while (AppState.status == 0
                    && isI12InProgressForDealer(TractorUpdateActivity.this)) {
                try {
                    Thread.sleep(1 * 1000);//1 secs
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TractorUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        setProgressValue(activity, getProgressValue(activity) + 0.8333333F);
                        getProgressDialog(activity).setProgress((int) getProgressValue(activity));
                    }
                });
            }
            AppLog.debug(TAG, "in doInBackground in AsyncPairWithDealer_BeforeI12. After while");
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            AppLog.debug(TAG + dealerLogTag, "in onPostExecute in AsyncPairWithDealer_BeforeI12");
            // Any status other than 1 lands here, including 0 left behind by the 2-minute timeout.
            if (AppState.status != 1) {
                AppLog.debug(TAG, "in onPostExecute in AsyncPairWithDealer_BeforeI12 in else");
                try
                {
                    LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this)).unregisterReceiver(getDealerRegisteredReceiver(TractorUpdateActivity.this));
                }catch (Exception e)
                {
                    AppLog.error(TAG,"in catch in onPostExecute in AsyncPairWithDealer_BeforeI12 in else");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this)).registerReceiver(getDealerRegisteredReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR"));
                getTractor(TractorUpdateActivity.this).setErrorCode(2);
                // Fuel level 0 is saved in both branches, so a later tap on the pair button sends
                // the registration SMS again.
                getTractor(TractorUpdateActivity.this).setFuelLevel(0);
                // A return value below 1 counts as a failed database write; it is logged and the
                // flow still continues.
                if (getDeviceRepository(TractorUpdateActivity.this).updateMachine(getTractor(TractorUpdateActivity.this)) < 1) {
                    AppLog.error(TAG + dealerLogTag, "in AsyncPairWithDealer_BeforeI12. failed to update setRegisterStatusWithDealer(in else) in Db");
                }
                // The status text depends on whether the tractor is already registered, so the
                // wording tells a delivered SMS with no reply apart from no coverage.
                if (isTractorRegistered(TractorUpdateActivity.this)) {
                    getStatusText(TractorUpdateActivity.this).setText(getContext(TractorUpdateActivity.this).getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    getStatusText(TractorUpdateActivity.this).setText(getContext(TractorUpdateActivity.this).getString(R.string.out_of_coverage_label_tractor));
                }
                finishRegistration(TractorUpdateActivity.this, dealerRegistrar);
            } else {
                AppLog.debug(TAG + dealerLogTag, "in onPostExecute in AsyncPairWithDealer_BeforeI12 in if");
                getTractor(TractorUpdateActivity.this).setErrorCode(1);
                getTractor(TractorUpdateActivity.this).setFuelLevel(0);
                if (getDeviceRepository(TractorUpdateActivity.this).updateMachine(getTractor(TractorUpdateActivity.this)) < 1) {
                    AppLog.error(TAG + dealerLogTag, "in AsyncPairWithDealer_BeforeI12. failed to update setRegisterStatusWithDealer(1) in Db");
                }
                getStatusText(TractorUpdateActivity.this).setText(getContext(TractorUpdateActivity.this).getString(R.string.registered_with_dealer));
                AppLog.debug(TAG + dealerLogTag, "Registration with Dealer complete. Now ");
                // On success the button text becomes the customer name, ready for the next step.
                pairButton.setText(getCustomerName(TractorUpdateActivity.this));

                finishRegistration(TractorUpdateActivity.this, dealerRegistrar);

                // The status goes back to -1 before invokeR1, so a following poll keyed on -1
                // waits for a fresh reply instead of reading this result.
                getRegistrationManager(TractorUpdateActivity.this).setSortOrder(-1);
                invokeR1(TractorUpdateActivity.this);

            }
            setCustomerRegistrationPending(TractorUpdateActivity.this, false);
            AppLog.debug(TAG + dealerLogTag, "in AsyncPairWithDealer_BeforeI12. in onPostExecute. end");
        }

    }

}
