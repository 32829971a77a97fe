package com.wellatec.jdtelelinkdealer.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellatec.jdtelelinkmobile.R;

import app.alert.ui.TimeoutActivity;
import app.data.MachineRepository;
import app.pending.DealerRegisterTask;
import app.pending.I10Task;
import app.state.AppState;
import app.util.AppLog;
import java.util.List;

public class TractorUpdateActivity extends TimeoutActivity implements TimeoutActivity.TimeoutCallback {
    public boolean activityReady;
    public String customerName2;
    public String customerName;
    public EditText serialNumberField;
    public TextView statusText;
    public SwitchCompat customerSwitch;
    public Resources mResources;
    public MachineRepository tractorDao;
    public boolean dealerRegistered;
    public boolean dealerSmsSent;
    public boolean dealerSmsReceived;
    public List<String> deviceNumbers;
    public List<String> existingDeviceNumbers;
    public boolean hasOtherDevice;
    public BroadcastReceiver smsReceiver;
    public BroadcastReceiver dealerReceiver;
    public BroadcastReceiver successReceiver;
    public BroadcastReceiver failReceiver;
    public BroadcastReceiver statusReceiver;

    /**
     * Sends the I10 SMS through I10Task and waits up to two minutes for the reply. While waiting,
     * it moves the progress dialog forward once a second.
     */
    public class SmsRegistrationTask extends AsyncTask<Void, Void, Void> {

        public I10Task smsHelper;

        public SmsRegistrationTask() {
            smsHelper = new I10Task(getTractor(TractorUpdateActivity.this));
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.debug(getTag(), "in onPreExecute for AsyncI10SMS");
            setI10InProgress(TractorUpdateActivity.this, true);
            // time out after 2 minutes
            getUiHandler(TractorUpdateActivity.this).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setI10InProgress(TractorUpdateActivity.this, false);
                    AppLog.debug(getTag(), "in AsyncI10SMS. in code after timeout");
                    invokeFinishRegistration(TractorUpdateActivity.this, smsHelper);
                }
            }, 2 * 60 * 1000L);

        }

        @Override
        public Void doInBackground(Void... arg0) {
            AppLog.debug(getTag(), "in doInBackground for AsyncI10SMS");
            // The loop ends when either a reply sets the sort index to something other than -1, or
            // the timeout or onPostExecute clears the in-progress flag. While both conditions
            // hold, it keeps polling once a second.
            while ((getRegistrationManager(TractorUpdateActivity.this).getSortIndex() == -1)
                    && (getI10InProgress(TractorUpdateActivity.this))) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TractorUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        // Each one-second tick adds 0.8333333, so the two-minute timeout of 120
                        // ticks brings the value to about 100. The progress bar therefore fills at
                        // roughly the moment the timeout fires. The value is cast to int, so the
                        // bar moves one step only about every 1.2 seconds.
                        setHourMeterValue(activity, getHourMeterValue(activity) + 0.8333333f);
                        getProgressDialog(TractorUpdateActivity.this)
                                .setProgress((int) getHourMeterValue(TractorUpdateActivity.this));
                    }
                });
            }

            AppLog.debug(getTag(),
                    "in doInBackground for AsyncI10SMS. After while. mETController.getFLAG_I_STATUS(): "
                            + getRegistrationManager(TractorUpdateActivity.this).getSortIndex());
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The outcome is read from the registration manager's sort index. Here 1 counts as
            // success, -1 as no reply, 0 as failed and 2 as a wrong hour meter value. Any other
            // value only clears the in-progress flag.
            if (getRegistrationManager(TractorUpdateActivity.this).getSortIndex() == 1) {
                AppLog.debug(getTag(),
                        "in onPostExecute in AsyncI10SMS in if(getFLAG_I_STATUS=1)");
                getTractor(TractorUpdateActivity.this).setI10Status(1); // SMS sent without any error
                getTractor(TractorUpdateActivity.this).setI12Status(-1);
                AppLog.debug(getTag(),
                        "I registration with Tele Dev no successful, so now will register Tele-Device with Customer");
                // The machine record is saved before the finish call and the next step. Those
                // steps then see the updated I10 and I12 status.
                getDeviceRepository(TractorUpdateActivity.this).updateMachine(getTractor(TractorUpdateActivity.this));
                invokeFinishRegistration(TractorUpdateActivity.this, smsHelper);

                TractorUpdateActivity activity = TractorUpdateActivity.this;
                // A different completion text is chosen when another device is pending and the
                // register button is not shown.
                if (activity.hasOtherDevice && !isRegisterButtonShown(activity)) {
                    getStatusText(TractorUpdateActivity.this).setText(
                            getContext(TractorUpdateActivity.this).getString(R.string.send_info_complete1));
                } else {
                    getStatusText(TractorUpdateActivity.this).setText(
                            getContext(TractorUpdateActivity.this).getString(R.string.send_info_complete));
                }

                // With another device pending, the flow moves on through R1; otherwise it goes
                // through S1.
                if (hasOtherDevice) {
                    //reset for next time.
                    AppState.getInstance().setSortOrder(-1);
                    invokeR1(TractorUpdateActivity.this);
                } else {
                    invokeS1(TractorUpdateActivity.this);
                }

            } else if (getRegistrationManager(TractorUpdateActivity.this).getSortIndex() == -1) {
                AppLog.debug(getTag(),
                        "in onPostExecute in AsyncI10SMS in if(getFLAG_I_STATUS= -1) i.e. SMS not received from tel dev");
                getTractor(TractorUpdateActivity.this).setI10Status(0);
                if (getDealerRegistered(TractorUpdateActivity.this)) {
                    getStatusText(TractorUpdateActivity.this).setText(
                            getContext(TractorUpdateActivity.this).getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    getStatusText(TractorUpdateActivity.this).setText(
                            getContext(TractorUpdateActivity.this).getString(R.string.out_of_coverage_label_tractor));
                }
                getDeviceRepository(TractorUpdateActivity.this).updateMachine(getTractor(TractorUpdateActivity.this));
                invokeFinishRegistration(TractorUpdateActivity.this, smsHelper);
                // unregister each receiver first so that it is not registered twice
                try {
                    LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this))
                            .unregisterReceiver(getI12FailReceiver(TractorUpdateActivity.this));

                } catch (Exception ex) {
                    AppLog.error(getTag(), "in catch in onPostExecute in AsyncI10SMS");
                    ex.printStackTrace();
                }
                // After the unregister attempt, this receiver always ends up registered exactly
                // once for this action.
                LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this))
                        .registerReceiver(getI12FailReceiver(TractorUpdateActivity.this),
                                new IntentFilter("com_jd_dealer.ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR"));
                try {
                    LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this))
                            .unregisterReceiver(getCustomerFailReceiver(TractorUpdateActivity.this));

                } catch (Exception ex) {
                    AppLog.error(getTag(), "in catch in onPostExecute in AsyncI10SMS");
                    ex.printStackTrace();
                }
                LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this))
                        .registerReceiver(getCustomerFailReceiver(TractorUpdateActivity.this),
                                new IntentFilter("com_jd_dealer.ACTION_I10_RECEIVED_WRONG_HMV_TRACTOR"));

                // Same unregister-then-register pattern as above, applied to the wrong hour meter
                // receiver.
                try {
                    LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this))
                            .unregisterReceiver(getCustomerWrongHmvReceiver(TractorUpdateActivity.this));

                } catch (Exception ex) {
                    AppLog.error(getTag(), "in catch in onPostExecute in AsyncI10SMS");
                    ex.printStackTrace();
                }
                LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this))
                        .registerReceiver(getCustomerWrongHmvReceiver(TractorUpdateActivity.this),
                                new IntentFilter("com_jd_dealer.ACTION_I_FAIL_TRACTOR"));
            } else if (getRegistrationManager(TractorUpdateActivity.this).getSortIndex() == 0) {
                AppLog.debug(getTag(),
                        "in onPostExecute in AsyncI10SMS in if(getFLAG_I_STATUS=0) SMS have flag 0 i.e. failed");
                getTractor(TractorUpdateActivity.this).setI10Status(0);
                getStatusText(TractorUpdateActivity.this).setText(
                        getContext(TractorUpdateActivity.this).getString(R.string.send_info_failed));
                getDeviceRepository(TractorUpdateActivity.this).updateMachine(getTractor(TractorUpdateActivity.this));
                invokeFinishRegistration(TractorUpdateActivity.this, smsHelper);
            } else if (getRegistrationManager(TractorUpdateActivity.this).getSortIndex() == 2) {
                AppLog.debug(getTag(),
                        "in onPostExecute in AsyncI10SMS in if(getFLAG_I_STATUS=2)");
                // The status value 2 on the machine mirrors the sort index 2 read just above.
                getTractor(TractorUpdateActivity.this).setI10Status(2); // SMS report wrong HR meter value
                getStatusText(TractorUpdateActivity.this).setText(
                        getContext(TractorUpdateActivity.this).getString(R.string.wrong_hr_meter_val));
                getDeviceRepository(TractorUpdateActivity.this).updateMachine(getTractor(TractorUpdateActivity.this));
                invokeFinishRegistration(TractorUpdateActivity.this, smsHelper);
            }
            // The flag is cleared on every outcome, including sort index values that no branch
            // matches.
            setI10InProgress(TractorUpdateActivity.this, false);
            AppLog.debug(getTag(), "in AsyncI10SMS. in onPostExe.. end");
        }

    }

    /**
     * Pairs the machine with the dealer through DealerRegisterTask. It waits up to two minutes,
     * polling AppState.status, then records the outcome on the machine.
     */
    public class DealerPairingTask extends AsyncTask<Void, Void, Void> {
        public final String tag = " " + this.getClass().getSimpleName();
        public DealerRegisterTask dealerHelper;

        public DealerPairingTask() {
            dealerHelper = new DealerRegisterTask(getTractor(TractorUpdateActivity.this));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.debug(getTag() + tag,
                    "in onPreExecute in AsyncPairWithDealer");
            // The dealer status is set to 2 while pairing runs. The else branch in onPostExecute
            // leaves it at 2 as well, so only success changes it to 1.
            getTractor(TractorUpdateActivity.this).setDealerStatus(2);
            setCustomerRegistrationPending(TractorUpdateActivity.this, true);

            // time out after 2 minutes
            getUiHandler(TractorUpdateActivity.this).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug(getTag() + tag,
                            "in AsyncPairWithDealer. code after timeout");
                    setCustomerRegistrationPending(TractorUpdateActivity.this, false);
                    invokeFinishRegistration(TractorUpdateActivity.this, dealerHelper);

                }
            }, 2 * 60 * 1000L);
        }

        @Override
        public Void doInBackground(Void... arg0) {
            AppLog.debug(getTag() + tag,
                    "in doInBackground in AsyncPairWithDealer");
            // Polls a shared static status value. 0 means still waiting, and 1 is treated as
            // success in onPostExecute.
            while ((AppState.status == 0)
                    && (getCustomerRegistrationPending(TractorUpdateActivity.this))) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TractorUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        // Same step as the SMS task: 120 one-second ticks times 0.8333333 comes to
                        // about 100, so the bar fills when the two-minute timeout runs out.
                        setHourMeterValue(activity, getHourMeterValue(activity) + 0.8333333f);
                        getProgressDialog(TractorUpdateActivity.this)
                                .setProgress((int) getHourMeterValue(TractorUpdateActivity.this));
                    }
                });
            }

            AppLog.debug(getTag(),
                    "in doInBackground in AsyncPairWithDealer. After while");

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            AppLog.debug(getTag() + tag,
                    "in onPostExecute in AsyncPairWithDealer");
            if (AppState.status == 1) {
                AppLog.debug(getTag() + tag,
                        "in onPostExecute in AsyncPairWithDealer in if");
                getTractor(TractorUpdateActivity.this).setDealerStatus(1);
                getTractor(TractorUpdateActivity.this).setDealerFlag(0); // successful command so
                // response no longer pending

                if (getDeviceRepository(TractorUpdateActivity.this)
                        .updateMachine(getTractor(TractorUpdateActivity.this)) < 1) {
                    AppLog.error(getTag()
                            + tag,
                            "failed to update setRegisterStatusWithDealer(1) in Db");
                }

                getStatusText(TractorUpdateActivity.this).setText(
                        getContext(TractorUpdateActivity.this).getString(
                                R.string.registered_with_dealer));

                AppLog.debug(getTag() + tag,
                        "Registration with Dealer complete. Now "
                );

                // change register button text to customer name!
                getRegisterButton(TractorUpdateActivity.this).setText(getCustomerName(TractorUpdateActivity.this));

                invokeFinishRegistration(TractorUpdateActivity.this, dealerHelper);
                // The sort index is reset to -1 before Q1 starts, so that the next SMS wait loop
                // begins in its waiting state.
                getRegistrationManager(TractorUpdateActivity.this).setSortIndex(-1);

                invokeQ1(TractorUpdateActivity.this);
            } else {
                AppLog.debug(getTag(),
                        "in onPostExecute in AsyncPairWithDealer in else");
                // unregister first so that the receiver is not registered twice
                try {
                    LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this))
                            .unregisterReceiver(getI12SuccessReceiver(TractorUpdateActivity.this));

                } catch (Exception ex) {
                    AppLog.error(getTag(), "in catch in onPostExecute in AsyncPairWithDealer in else");
                    ex.printStackTrace();
                }
                LocalBroadcastManager.getInstance(getContext(TractorUpdateActivity.this))
                        .registerReceiver(getI12SuccessReceiver(TractorUpdateActivity.this),
                                new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR"));
                getTractor(TractorUpdateActivity.this).setDealerStatus(2);
                getTractor(TractorUpdateActivity.this).setDealerFlag(0);
                if (getDeviceRepository(TractorUpdateActivity.this)
                        .updateMachine(getTractor(TractorUpdateActivity.this)) < 1) {
                    AppLog.error(getTag()
                            + tag,
                            "failed to update setRegisterStatusWithDealer(in else) in Db");
                }

                // The message depends on whether the I12 step was completed: either the SMS was
                // delivered without a reply, or the device is out of coverage.
                if (getI12Complete(TractorUpdateActivity.this)) {
                    getStatusText(TractorUpdateActivity.this).setText(
                            getContext(TractorUpdateActivity.this).getString(
                                    R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    getStatusText(TractorUpdateActivity.this).setText(
                            getContext(TractorUpdateActivity.this).getString(
                                    R.string.out_of_coverage_label_tractor));
                }

                invokeFinishRegistration(TractorUpdateActivity.this, dealerHelper);
            }

            // Runs on both branches, so a completed task never leaves the pending flag set.
            setCustomerRegistrationPending(TractorUpdateActivity.this, false);
            AppLog.debug(getTag() + tag, "in AsyncPairWithDealer. in onPostExecute. end");
        }

    }

}
