package com.wellatec.jdtelelinkdealer.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellatec.jdtelelinkmobile.R;

import app.data.MachineRepository;
import app.model.AlertDetails;
import app.pending.Task;
import app.pending.TractorRegisterTask;
import app.pending.TractorUnRegisterTask;
import app.state.AppState;
import app.alert.ui.TimeoutActivity;
import app.util.AppLog;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that pairs a selected tractor with a dealer and customer over SMS. It waits up to two
 * minutes for the reply and records the result on the tractor and in the database.
 */
public class TractorUpdateActivity extends TimeoutActivity implements TimeoutActivity.TimeoutCallback {
    public static CountDownTimer countDownTimer;
    public static final String TAG = TractorUpdateActivity.class.getSimpleName();
    public boolean cancelled;
    public float hourMeterValue;
    public String customerName;
    public String customerName2;
    public String customerCode;
    public EditText dealerIdField;
    public EditText countryCodeField;
    public EditText serialNumberField;
    public EditText hourMeterField;
    public TextView statusText;
    public Button pairButton;
    public SwitchCompat fieldKitSwitch;
    public SwitchCompat customerSwitch;
    public LinearLayout contentLayout;
    public Context appContext;
    public Resources resources;
    public ProgressDialog progressDialog;
    public MachineRepository tractorDao;
    public AlertDetails selectedTractor;
    public AppState appSettings;
    public Task currentTask;
    public boolean dealerSmsSent;
    public boolean dealerRegistered;
    public boolean hasOtherDevice;
    public boolean factoryFit;
    public ArrayList<String> pendingNumbers;
    public List<String> pendingList;
    public boolean ulsdSwitchOn;
    public BroadcastReceiver coverageReceiver;
    public BroadcastReceiver dataSentReceiver;
    public BroadcastReceiver finalMessageReceiver;
    public BroadcastReceiver dealerRegisteredReceiver;
    public BroadcastReceiver dealerSmsSentReceiver;
    public BroadcastReceiver dealerServiceFailReceiver;
    public BroadcastReceiver customerPromptReceiver;

    /**
     * Sends the next SMS in the pairing sequence. The order is dealer pairing, then I10 (field kit
     * only), then I12 (ULSD only), then Q1 to the customer. An error code other than 1 means
     * dealer pairing is not done yet, so it is always tried first.
     */
    public final void sendSmsForRegistration() {
        try {
            AppLog.debug(TAG, "in sendSMSForRegistration");
            if (factoryFit) {
                if (ulsdSwitchOn) {
                    AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + IS_ULSD_SWITCH_ON");
                    // In the factory-fit path there is no I10 step. Dealer pairing uses the
                    // pre-I12 message, and then I12 follows.
                    if (selectedTractor.getErrorCode() != 1) {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + IS_ULSD_SWITCH_ON. getRegisterStatusWithDealer not SUCCESSFUL(Not 1). So pairing with dealer-BeforeI12");
                        sendDealerPairingSmsBeforeI12();
                    } else if (selectedTractor.getI12SmsStatus() != 1) {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + IS_ULSD_SWITCH_ON. getI12SmsStatus not SUCCESSFUL(1) i.e. sending info not complete. So pairing with customer-Q1");
                        // The shared I12 status is reset to -1 before sending, so a result left
                        // over from an earlier attempt is not read as this one.
                        AppState.getInstance().setI12SmsStatus(-1);
                        sendI12Sms();
                    } else {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + IS_ULSD_SWITCH_ON. getI12SmsStatus SUCCESSFUL(1), so first I12 first & then Q1");
                        sendQ1Sms();
                    }
                } else {
                    AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + ULSD SWITCH OFF, pairing with customer. only Q1");
                    sendQ1Sms();
                }
            } else {
                AppLog.verbose(TAG, "in sendSMSForRegistration. else FIELD KIT ON");
                if (ulsdSwitchOn) {
                    AppLog.verbose(TAG, "in sendSMSForRegistration. in FIELD KIT ON + IS_ULSD_SWITCH_ON");
                    if (selectedTractor.getErrorCode() != 1) {
                        sendDealerPairingSms();
                    } else if (selectedTractor.getI10SmsStatus() != 1) {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in inner else. for send I10 SMS");
                        // The I10 status is reset the same way before each send.
                        AppState.getInstance().setI10SmsStatus(-1);
                        sendI10Sms();
                    } else if (selectedTractor.getI12SmsStatus() != 1) {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in inner else. for send I12 SMS");
                        AppState.getInstance().setI12SmsStatus(-1);
                        sendI12Sms();
                    } else {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. I-SMS complete, trying to register with Customer");
                        sendQ1Sms();
                    }
                } else {
                    AppLog.verbose(TAG, "in sendSMSForRegistration. in FIELD KIT ON + ULSD SWITCH OFF, pairing with customer. only Q1");
                    if (selectedTractor.getErrorCode() != 1) {
                        sendDealerPairingSms();
                    } else if (selectedTractor.getI10SmsStatus() != 1) {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in inner else. for send I10 SMS");
                        AppState.getInstance().setI10SmsStatus(-1);
                        sendI10Sms();
                    } else {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. I-SMS complete, trying to register with Customer");
                        sendQ1Sms();
                    }
                }
            }
            // The identity fields are locked once a message has gone out, so they cannot change in
            // the middle of the sequence. If a send throws, control jumps to the catch and the
            // fields stay editable.
            dealerIdField.setEnabled(false);
            countryCodeField.setEnabled(false);
            serialNumberField.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks all three identity fields with the same not-registered error.
     */
    public final void showNotRegisteredErrors() {
        dealerIdField.setError(resources.getString(R.string.not_registered_label));
        countryCodeField.setError(resources.getString(R.string.not_registered_label));
        serialNumberField.setError(resources.getString(R.string.not_registered_label));
    }

    public final void initUi() {

        try {
            // When flags is 1 the field-kit switch is left off and the method returns before the
            // content is shown.
            if (selectedTractor.getFlags() == 1) {
                fieldKitSwitch.setChecked(false);
                return;
            }
            fieldKitSwitch.setChecked(true);
            factoryFit = false;
            // 0 is View.VISIBLE.
            contentLayout.setVisibility(0);
            AppLog.debug(TAG, "in initUi. hourMeterValue: " + selectedTractor.getExtra());
            if (selectedTractor.getExtra() != null) {
                hourMeterField.setText(selectedTractor.getExtra());
            }
            // Once dealer registration has succeeded, the pair button changes to Next because only
            // the later steps remain.
            if (selectedTractor.getErrorCode() == 1) {
                AppLog.debug(TAG, "in initUI. As IS_FIELD_KIT_SWITCH_OFF = false and getRegisterStatusWithDealer=1. Making Pair as Next");
                pairButton.setText(appContext.getString(R.string.next_label));
                return;
            }
            AppLog.debug(TAG, "in initUI. As IS_FIELD_KIT_SWITCH_OFF = false but getRegisterStatusWithDealer: " + selectedTractor.getErrorCode());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the input area and focuses the hour meter. The pair button is shown and enabled only
     * when flags is 1.
     */
    public final void showHourMeterInput() {
        factoryFit = false;
        contentLayout.setVisibility(0);
        hourMeterField.requestFocus();
        if (selectedTractor.getFlags() == 1) {
            pairButton.setVisibility(0);
            pairButton.setEnabled(true);
        }
        // 5 is EditorInfo.IME_ACTION_NEXT, so the keyboard moves on to the next field.
        dealerIdField.setImeOptions(5);
        countryCodeField.setImeOptions(5);
    }

    public final void showBackPressPopUp() {
        try {
            AppLog.info(TAG, "in showPopUp");
            final Dialog dialog = new Dialog(appContext);
            // 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView.
            dialog.requestWindowFeature(1);
            dialog.setContentView(R.layout.save_dialog_back_press);
            ((TextView) dialog.findViewById(R.id.tv_dialog)).setText(appContext.getString(R.string.machine_back_pressed_pop_up_label));
            dialog.show();
            Button yesButton = (Button) dialog.findViewById(R.id.btn_yes_setting_save);
            Button noButton = (Button) dialog.findViewById(R.id.btn_no_setting_save);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Yes cancels the pending registration. No closes the screen with RESULT_OK
                    // (-1).
                    TractorUpdateActivity.cancelPendingRegistration(TractorUpdateActivity.this);
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    setResult(-1, intent);
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            AppLog.error(TAG, "in catch Throwable in showPopUp");
        }
    }

    /**
     * Opens a non-cancellable horizontal progress dialog for the task. A null message falls back
     * to the default text.
     */
    public final void showProgressDialog(Task task, String str) {
        AppLog.debug(TAG, "in showProgressDialog");
        try {
            // Nothing is shown when the activity is finishing, since its window is going away.
            if (!((Activity) appContext).isFinishing()) {
                progressDialog = new ProgressDialog(new ContextThemeWrapper(appContext, R.style.Theme_AppCompat_Dialog));
                // The progress accumulator starts at 0 here, and the countdown timer adds to it on
                // every tick.
                hourMeterValue = 0.0f;
                AppLog.debug(TAG, "in showProgressDialog pdProgress 0 if. pdProgress: " + hourMeterValue);
                if (str == null) {
                    progressDialog.setMessage(appContext.getString(R.string.progress_dialog_msg));
                } else {
                    progressDialog.setMessage(str);
                }
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                // 1 is ProgressDialog.STYLE_HORIZONTAL. The null formats below hide the number and
                // percent labels, so only the bar is shown.
                progressDialog.setProgressStyle(1);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setIndeterminate(false);
                progressDialog.setTitle(appContext.getString(R.string.progress_dialog_title));
                AppLog.debug(TAG, "in showProgressDialog. id: " + task.getTractor().getDeviceId() + "...... task.getType().toString(): " + task.getType().toString());
                // The waiting task is stored by device id and task type before the dialog appears,
                // and the same task is kept in currentTask.
                AppUtils.setWaitingTask(appContext, task.getTractor().getDeviceId(), task.getType().toString());
                currentTask = task;
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showRequirePermissionPopUp() {
        try {
            AppLog.debug(TAG, "in showRequirePermissionPopUp");
            final Dialog dialog = new Dialog(appContext);
            dialog.requestWindowFeature(1);
            dialog.setContentView(R.layout.require_permission_dialog);
            ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(appContext.getString(R.string.require_permission_text));
            dialog.show();
            Button yesButton = (Button) dialog.findViewById(R.id.btn_no_require_permission);
            Button noButton = (Button) dialog.findViewById(R.id.btn_yes_require_permission);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLog.debug(TractorUpdateActivity.getTag(), "in showRequirePermissionPopUp. Dialog YES clicked");
                    dialog.dismiss();
                    TractorUpdateActivity.requestRequiredPermissions(TractorUpdateActivity.this);
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLog.debug(TractorUpdateActivity.getTag(), "in showRequirePermissionPopUp. Dialog NO clicked");
                    dialog.cancel();
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showToast(String str) {
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(appContext, str, 0).show();
    }

    public final void startRegistrationCountdownTimer() {
        AppLog.debug(TAG, "in startRegistrationCountdownTimer");
        try {
            // The timer runs for 120000 ms with 1000 ms ticks, so about 120 ticks. Progress builds
            // up in hourMeterValue, which showProgressDialog resets to 0 before each run.
            countDownTimer = new CountDownTimer(120000, 1000) {
                @Override // android.os.CountDownTimer
                public void onFinish() {
                    TractorUpdateActivity.setTimerRunning(TractorUpdateActivity.this, false);
                    // A reply during a tick clears this flag, so the timeout work below runs only
                    // when the full two minutes passed with no reply.
                    if (TractorUpdateActivity.getBackNotAllowedValue(TractorUpdateActivity.this)) {
                        try {
                            // The receiver is unregistered before it is registered again, so it is
                            // never registered twice. If it was not registered, the exception is
                            // caught and logged, and registration still goes ahead.
                            LocalBroadcastManager.getInstance(TractorUpdateActivity.getAppContext(TractorUpdateActivity.this))
                                    .unregisterReceiver(TractorUpdateActivity.getI10FailReceiver(TractorUpdateActivity.this));
                        } catch (Exception e) {
                            AppLog.error(TractorUpdateActivity.getTag(), "in catch in onFinish. Finally msg not received");
                            e.printStackTrace();
                        }
                        LocalBroadcastManager.getInstance(TractorUpdateActivity.getAppContext(TractorUpdateActivity.this))
                                .registerReceiver(TractorUpdateActivity.getI10FailReceiver(TractorUpdateActivity.this),
                                        new IntentFilter("com_jd_dealer.ACTION_MACHINE_REGISTERED"));
                        AppLog.debug(TractorUpdateActivity.getTag(), "in onFinish. Finally msg not received");
                        TractorUpdateActivity.getTractor(TractorUpdateActivity.this).setFuelLevel(0);
                        // updateMachine returns a row count. Below 1 means nothing was written.
                        // This is only logged, and the failure handling continues anyway.
                        if (TractorUpdateActivity.getDeviceRepository(TractorUpdateActivity.this).updateMachine(TractorUpdateActivity.getTractor(TractorUpdateActivity.this)) < 1L) {
                            AppLog.debug(TractorUpdateActivity.getTag(), "in onFinish. REGISTRATION_UNSUCCESSFUL status failed to update on DB");
                        }
                        TractorUpdateActivity.handleRegistrationFailure(TractorUpdateActivity.this);
                        TractorUpdateActivity.setBackNotAllowed(TractorUpdateActivity.this, Boolean.FALSE);
                        AppLog.debug(TractorUpdateActivity.getTag(), "FLAG_BACK_NOT_ALLOWED made false");
                        TractorUpdateActivity.updateRegistrationUi(TractorUpdateActivity.this);
                        // An engine code that contains this run of zeros finishes with an
                        // unregister task. Any other engine code finishes with a register task.
                        if (TractorUpdateActivity.getTractor(TractorUpdateActivity.this).getEngineCode().contains("0000000000")) {
                            TractorUnRegisterTask unregisterTask = new TractorUnRegisterTask(TractorUpdateActivity.getTractor(TractorUpdateActivity.this));
                            TractorUpdateActivity.invokeFinishRegistration(TractorUpdateActivity.this, unregisterTask);
                        } else {
                            TractorRegisterTask registerTask = new TractorRegisterTask(TractorUpdateActivity.getTractor(TractorUpdateActivity.this));
                            TractorUpdateActivity.invokeFinishRegistration(TractorUpdateActivity.this, registerTask);
                        }
                        // The status text tells apart two cases: the I10 step completed but no
                        // reply came, and the I10 step never completed.
                        if (TractorUpdateActivity.getI10Complete(TractorUpdateActivity.this)) {
                            TractorUpdateActivity.getStatusText(TractorUpdateActivity.this).setText(TractorUpdateActivity.getAppContext(TractorUpdateActivity.this).getString(R.string.sms_deliver_but_no_reply_tractor));
                        } else {
                            TractorUpdateActivity.getStatusText(TractorUpdateActivity.this).setText(TractorUpdateActivity.getAppContext(TractorUpdateActivity.this).getString(R.string.out_of_coverage_label_tractor));
                        }
                    }
                }

                @Override // android.os.CountDownTimer
                public void onTick(long j) {
                    TractorUpdateActivity.setTimerRunning(TractorUpdateActivity.this, true);
                    // 120 ticks of 0.8333 fill the progress bar to 100 over the two minutes
                    TractorUpdateActivity.setHourMeterValue(TractorUpdateActivity.this, TractorUpdateActivity.getHourMeterValue(TractorUpdateActivity.this) + 0.8333333f);
                    TractorUpdateActivity.getProgressDialog(TractorUpdateActivity.this).setProgress((int) TractorUpdateActivity.getHourMeterValue(TractorUpdateActivity.this));
                    // In the code, AppState.mode stays -1 until a reply arrives. A value of 1
                    // takes the success branch and 0 takes the failure branch. Any other value
                    // only stops the timer, without updating the tractor.
                    if (AppState.mode != -1) {
                        TractorUpdateActivity.setBackNotAllowedValue(TractorUpdateActivity.this, Boolean.FALSE);
                        int mode = AppState.mode;
                        if (mode == 1) {
                            // These values are written to the tractor before the database update,
                            // so the stored row shows the successful registration.
                            TractorUpdateActivity.getTractor(TractorUpdateActivity.this).setFuelLevel(1);
                            TractorUpdateActivity.getTractor(TractorUpdateActivity.this).setPriority(0);
                            TractorUpdateActivity.getTractor(TractorUpdateActivity.this).setErrorCode(2);
                            TractorUpdateActivity.getTractor(TractorUpdateActivity.this).setResponseType(0);
                            TractorUpdateActivity.getTractor(TractorUpdateActivity.this).setRetries(-1);
                            if (TractorUpdateActivity.getDeviceRepository(TractorUpdateActivity.this).updateMachine(TractorUpdateActivity.getTractor(TractorUpdateActivity.this)) < 1L) {
                                AppLog.debug(TractorUpdateActivity.getTag(), "in onTick. REGISTRATION_SUCCESSFUL status failed to update in DB");
                            }
                            TractorUpdateActivity.handleRegistrationSuccess(TractorUpdateActivity.this);
                            TractorUpdateActivity.setBackNotAllowed(TractorUpdateActivity.this, Boolean.FALSE);
                            AppLog.debug(TractorUpdateActivity.getTag(), "FLAG_BACK_NOT_ALLOWED made false");
                            TractorRegisterTask registerTask = new TractorRegisterTask(TractorUpdateActivity.getTractor(TractorUpdateActivity.this));
                            TractorUpdateActivity.invokeFinishRegistration(TractorUpdateActivity.this, registerTask);
                            TractorUpdateActivity.updateRegistrationUi(TractorUpdateActivity.this);
                            TractorUpdateActivity.getStatusText(TractorUpdateActivity.this).setText(TractorUpdateActivity.getAppContext(TractorUpdateActivity.this).getString(R.string.registered_with_customer));
                            TractorUpdateActivity.completeRegistration(TractorUpdateActivity.this);
                        } else if (mode == 0) {
                            AppLog.debug(TractorUpdateActivity.getTag(), "in onTick. in else if. ETController.Q1_RESPONSE_TRACTOR_REGISTER =  Constants.REGISTRATION_UNSUCCESSFUL(0)");
                            TractorUpdateActivity.getTractor(TractorUpdateActivity.this).setFuelLevel(0);
                            if (TractorUpdateActivity.getDeviceRepository(TractorUpdateActivity.this).updateMachine(TractorUpdateActivity.getTractor(TractorUpdateActivity.this)) < 1L) {
                                AppLog.debug(TractorUpdateActivity.getTag(), "in onTick. REGISTRATION_UNSUCCESSFUL status failed to update in DB");
                            }
                            TractorUpdateActivity.handleRegistrationFailure(TractorUpdateActivity.this);
                            // After a failed reply the back flag is set to true, while a timeout
                            // sets it to false.
                            TractorUpdateActivity.setBackNotAllowed(TractorUpdateActivity.this, Boolean.TRUE);
                            AppLog.debug(TractorUpdateActivity.getTag(), "FLAG_BACK_NOT_ALLOWED made true");
                            TractorRegisterTask registerTask = new TractorRegisterTask(TractorUpdateActivity.getTractor(TractorUpdateActivity.this));
                            TractorUpdateActivity.invokeFinishRegistration(TractorUpdateActivity.this, registerTask);
                            TractorUpdateActivity.updateRegistrationUi(TractorUpdateActivity.this);
                            AppLog.warning(TractorUpdateActivity.getTag(), "in else. smsStatusMsg is " + TractorUpdateActivity.getDealerName(TractorUpdateActivity.this));
                            TractorUpdateActivity.getStatusText(TractorUpdateActivity.this).setText(TractorUpdateActivity.getDealerName(TractorUpdateActivity.this));
                        }
                        // The timer is cancelled right away and again through the UI handler. The
                        // posted cancel runs after this onTick has returned.
                        TractorUpdateActivity.getCountDownTimer().cancel();
                        TractorUpdateActivity.getUiHandler(TractorUpdateActivity.this).post(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                TractorUpdateActivity.getCountDownTimer().cancel();
                            }
                        });
                        return;
                    }
                    // While there is no reply, every tick sets this flag back to true. onFinish
                    // checks the flag to tell whether a reply ever arrived.
                    TractorUpdateActivity.setBackNotAllowedValue(TractorUpdateActivity.this, Boolean.TRUE);
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the selected tractor to the database. It returns false when no row was updated or the
     * write threw, and true otherwise.
     */
    public final boolean updateTractorInDb() {

        try {
            AppLog.debug(TAG, "in updateTractorInDb");
            if (tractorDao.updateMachine(selectedTractor) < 1L) {
                return false;
            }
            AppLog.debug(TAG, "in updateTractorInDb. in else. tractor in DB updated");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onTimeout(Task task) {

        // On timeout the status shows that the data was not sent, and the progress dialog for that
        // task is closed.
        statusText.setText(getString(R.string.data_not_sent_label));
        cancelProgressDialog(task);
    }
}
