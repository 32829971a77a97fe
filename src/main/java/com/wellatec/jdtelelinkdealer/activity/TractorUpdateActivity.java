package com.wellatec.jdtelelinkdealer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.alert.ui.TimeoutActivity;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.pending.DealerRegisterTask;
import app.pending.I10Task;
import app.pending.I12Task;
import app.pending.Task;
import app.pending.TractorRegisterTask;
import app.pending.TractorUnRegisterTask;
import app.state.AppState;
import app.util.AppKeys;
import app.util.AppLog;
import app.util.AppUtils;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that drives tractor registration, dealer registration and the I10/I12 information
 * exchange over SMS. Each step reports back through local broadcasts keyed by the tractor device
 * id.
 */
public class TractorUpdateActivity extends TimeoutActivity implements TimeoutActivity.TimeoutCallback {
    /**
     * Static, so one timer is shared by every instance of this screen.
     */
    public static CountDownTimer countDownTimer;
    public static final String TAG = TractorUpdateActivity.class.getSimpleName();
    public boolean isTractorRegistered;
    public boolean isTractorRegisteredTemp;
    public boolean isCustomerRegistered;
    public float hourMeterValue;
    public String customerName;
    public String customerCode;
    public String customerCodeTemp;
    public String CustomerName2;
    public String DeviceNumber;
    public String mobileNumber;
    public EditText countryCodeField;
    public EditText dealerIdField;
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
    public Handler handler;
    public Activity currentActivity;
    public MachineRepository tractorDao;
    public CustomerDao dealerDao;
    public AlertDetails selectedTractor;
    public AppState appSettings;
    public Task currentTask;
    public Boolean isFinalBack;
    public boolean isTractorRegisteredSMS;
    public Boolean isTractorRegisteredStringSMS;
    public boolean isFirstsmsComplete;
    public boolean isNewCustomerCreated;
    public boolean shownRegisterButton;
    public boolean isSmsOnlyCase;
    public boolean isI10SuccessReceived;
    public boolean isI10FailReceived;
    public boolean isI10I12Received;
    public ArrayList<String> deviceIdList;
    public List<String> deviceIdLists;
    public List<String> deviceNumberList;
    public boolean hasOtherDevice;
    public BroadcastReceiver registeredFailReceiver;
    public BroadcastReceiver tractorRegisteredReceiver;
    public BroadcastReceiver dealerRegisteredReceiver;
    public BroadcastReceiver i10SuccessReceiver;
    public BroadcastReceiver dealerRegisteredBeforeI12Receiver;
    public BroadcastReceiver i12SuccessReceiver;
    public BroadcastReceiver i10WrongHmvReceiver;
    public BroadcastReceiver i12WrongHmvReceiver;
    public BroadcastReceiver i10FailReceiver;
    public BroadcastReceiver i12FailReceiver;
    public Runnable finishRunnable;
    public BroadcastReceiver customerSmsSentReceiver;
    public BroadcastReceiver customerSmsDeliveredReceiver;
    public BroadcastReceiver dealerSmsSentReceiver;
    public BroadcastReceiver dealerSmsDeliveredReceiver;
    public BroadcastReceiver i10SmsSentReceiver;
    public BroadcastReceiver i10SmsDeliveredReceiver;
    public BroadcastReceiver dealerSmsSentBeforeI12Receiver;
    public BroadcastReceiver dealerSmsDeliveredBeforeI12Receiver;
    public BroadcastReceiver i12SmsSentReceiver;
    public BroadcastReceiver tractorUnpairedReceiver;
    public BroadcastReceiver i12SmsDeliveredReceiver;

    /**
     * Builds every receiver up front. None is registered here; registration and removal happen in
     * the SMS handlers and elsewhere in the flow.
     */
    public TractorUpdateActivity() {
        isFinalBack = Boolean.FALSE;
        isTractorRegisteredSMS = false;
        isTractorRegisteredStringSMS = Boolean.FALSE;
        isFirstsmsComplete = false;
        isNewCustomerCreated = false;
        shownRegisterButton = false;
        isSmsOnlyCase = false;
        isI10SuccessReceived = false;
        isI10FailReceived = false;
        // Starts as true, while the I10 success and fail flags start as false.
        isI10I12Received = true;
        deviceIdList = new ArrayList<>();
        deviceIdLists = new ArrayList<>();
        deviceNumberList = new ArrayList<>();
        hasOtherDevice = false;

        // Handles the dealer-registration failure broadcast for the tractor on screen. It marks
        // the tractor unregistered, re-enables pairing, allows back navigation and closes the
        // progress dialog. This receiver is never unregistered here, so it can fire again for
        // later failures.
        registeredFailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is compared without regard to case. A null action never matches and
                // lands in the warning branch.
                if ("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL".equalsIgnoreCase(intent.getAction())) {
                    AppLog.verbose(getLogTag(), "in onReceive() of mRegisteredFail in ACTION_REGISTERED_FAIL BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int failedMachineId = bundle.getInt("KEY_REGISTERED_FAIL");
                            // Bundle.getInt returns 0 when the key is missing, so an intent
                            // without the failed id only matches a tractor whose device id is 0.
                            // Broadcasts for any other tractor fall to the else branch and change
                            // nothing here.
                            if (getTractor(TractorUpdateActivity.this).getDeviceId() == failedMachineId) {
                                // The status is reset in memory before the database write. The UI
                                // steps below run even if that write reports fewer than one row.
                                getTractor(TractorUpdateActivity.this).setRegistrationStatus(0);
                                if (getTractorDao(TractorUpdateActivity.this).updateRegistrationStatus(getTractor(TractorUpdateActivity.this)) < 1L) {
                                    AppLog.verbose(getLogTag(), "Registration status failed to update on DB");
                                }
                                handleRegistrationFailure(TractorUpdateActivity.this);
                                getPairButton(TractorUpdateActivity.this).setEnabled(true);
                                setBackNotAllowed(TractorUpdateActivity.this, Boolean.FALSE);
                                dismissProgressDialog(TractorUpdateActivity.this);
                                // A customer mobile containing ten zeros finishes the pending work
                                // as an unregister task. Any other number finishes it as a
                                // register task.
                                if (getTractor(TractorUpdateActivity.this).getCustomerMobile().contains("0000000000")) {
                                    TractorUnRegisterTask tractorUnRegisterTask = new TractorUnRegisterTask(getTractor(TractorUpdateActivity.this));
                                    finishRegistration(TractorUpdateActivity.this, tractorUnRegisterTask);
                                } else {
                                    TractorRegisterTask tractorRegisterTask = new TractorRegisterTask(getTractor(TractorUpdateActivity.this));
                                    finishRegistration(TractorUpdateActivity.this, tractorRegisterTask);
                                }
                                // The dealer flag is checked first. When both static flags are 0,
                                // only the dealer message is shown, and when neither is 0 the
                                // status text is left as it was.
                                if (AppState.q1ResponseDealerRegisterFailed == 0) {
                                    getStatusText(TractorUpdateActivity.this).setText(TractorUpdateActivity.this.getString(R.string.dealer_registration_unsuccessful));
                                } else if (AppState.q1ResponseCustomerRegisterFailed == 0) {
                                    getStatusText(TractorUpdateActivity.this).setText(TractorUpdateActivity.this.getString(R.string.customer_registration_unsuccessful));
                                }
                                Log.d(getLogTag(), "ETController.Q1_RESPONSE_DEALER_REGISTER_FAILED " + AppState.q1ResponseDealerRegisterFailed
                                        + "ETController.Q1_RESPONSE_CUSTOMER_REGISTER_FAILED " + AppState.q1ResponseCustomerRegisterFailed);
                            } else {
                                AppLog.verbose(getLogTag(), "in onReceive() of mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. " +
                                        "registered machineId: " + failedMachineId);
                            }
                        } else {
                            AppLog.error(getLogTag(), "in onReceive() of mTractorRegisteredBR. intent.getExtras()null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(getLogTag(), "in onReceive() of mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(getLogTag(), "in onReceive in mTractorRegisteredBR. intent action:" + intent.getAction());
                }
            }
        };

        // One-shot receiver for the machine-registered broadcast. It unregisters itself only after
        // handling the matching tractor, so broadcasts for other device ids leave it listening.
        tractorRegisteredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_MACHINE_REGISTERED".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(getLogTag(), "in onReceive() of " +
                            "mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. " + "intent: "
                            + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            // The registered id is read under the same extras key the other
                            // receivers use. A sender must put the machine id under this key, or
                            // the comparison sees 0.
                            int registeredMachineId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (getTractor(TractorUpdateActivity.this).getDeviceId() == registeredMachineId) {
                                TractorRegisterTask tractorRegisterTask = new TractorRegisterTask(getTractor(TractorUpdateActivity.this));
                                handleTractorRegistered(TractorUpdateActivity.this, tractorRegisterTask);
                                // Unregistering after the handler means an exception thrown by the
                                // handler skips this line and leaves the receiver registered.
                                LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getTractorRegisteredReceiver(TractorUpdateActivity.this));
                            } else {
                                AppLog.debug(getLogTag(), "in onReceive() of " +
                                        "mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. " +
                                        "registered tractorId: " + registeredMachineId);
                            }
                        } else {
                            AppLog.error(getLogTag(), "in onReceive() of mTractorRegisteredBR. getIntent().getExtras() null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(getLogTag(), "in onReceive() in ACTION_TRACTOR_REGISTERED BroadcastReceiver. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(getLogTag(), "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
                }
            }
        };

        // Handles dealer registration for the current tractor. The branch depends on whether the
        // register button is shown.
        dealerRegisteredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(getLogTag(), "in onReceive() of mDealerRegisteredBR in ACTION_DEALER_REGISTERED BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int registeredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (getTractor(TractorUpdateActivity.this).getDeviceId() == registeredTractorId) {
                                DealerRegisterTask dealerRegisterTask = new DealerRegisterTask(getTractor(TractorUpdateActivity.this));
                                // With the register button shown, the flow moves to the step
                                // before I12 and this receiver stays registered. Only the else
                                // branch unregisters it.
                                if (isRegisterButtonShown(TractorUpdateActivity.this)) {
                                    AppLog.verbose(getLogTag(), "in onReceive() of mDealerRegisteredBR in ACTION_DEALER_REGISTERED_TRACTOR. in if. Ideally shoildn't come here is FieldKitSwitchOff, so calling handleDealerRegisteredTractor_BeforeI12 to go to I12 instead of I10");
                                    handleDealerRegisteredTractor_BeforeI12(TractorUpdateActivity.this, dealerRegisterTask);
                                } else {
                                    AppLog.verbose(getLogTag(), "in onReceive() of mDealerRegisteredBR in ACTION_DEALER_REGISTERED_TRACTOR. in else");
                                    handleDealerRegisteredTractor(TractorUpdateActivity.this, dealerRegisterTask);
                                    LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getDealerRegisteredReceiver(TractorUpdateActivity.this));
                                }
                            } else {
                                AppLog.debug(getLogTag(), "in onReceive() of mDealerRegisteredBR in ACTION_DEALER_REGISTERED BroadcastReceiver. " + "registered tractorId: " + registeredTractorId);
                            }
                        } else {
                            AppLog.debug(getLogTag(), "in onReceive() of mDealerRegisteredBR. intent" + ".getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(getLogTag(), "in onReceive() in ACTION_DEALER_REGISTERED BroadcastReceiver. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(getLogTag(), "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
                }
            }
        };

        // One-shot receiver for the I10 success broadcast of the current tractor. It unregisters
        // itself after handleISuccess runs.
        i10SuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(getLogTag(), "in onReceive() of mISuccessBR in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (getTractor(TractorUpdateActivity.this).getDeviceId() == unregisteredTractorId) {
                                I10Task i10Task = new I10Task(getTractor(TractorUpdateActivity.this));
                                handleISuccess(TractorUpdateActivity.this, i10Task);
                                LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getI10SuccessReceiver(TractorUpdateActivity.this));
                            } else {
                                AppLog.debug(getLogTag(), "in onReceive() of mI10SuccessBR in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. " + "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(getLogTag(), "in onReceive() of mI10SuccessBR in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR. intent.getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(getLogTag(), "in onReceive() in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR mI10SuccessBR. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(getLogTag(), "in onReceive in mI10SuccessBR. intent action:" + intent.getAction());
                }
            }
        };

        // Listens for the same dealer-registered action as dealerRegisteredReceiver. If both are
        // registered, one broadcast reaches both, and each handles it independently.
        dealerRegisteredBeforeI12Receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(getLogTag(), "in onReceive() of mDealerRegisteredBR_BeforeI12 in ACTION_DEALER_REGISTERED BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int registeredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (getTractor(TractorUpdateActivity.this).getDeviceId() == registeredTractorId) {
                                DealerRegisterTask dealerRegisterTask = new DealerRegisterTask(getTractor(TractorUpdateActivity.this));
                                handleDealerRegisteredTractor_BeforeI12(TractorUpdateActivity.this, dealerRegisterTask);
                                LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getDealerRegisteredBeforeI12Receiver(TractorUpdateActivity.this));
                            } else {
                                AppLog.debug(getLogTag(), "in onReceive() of mDealerRegisteredBR_BeforeI12 in ACTION_DEALER_REGISTERED BroadcastReceiver. " +
                                        "registered tractorId: " + registeredTractorId);
                            }
                        } else {
                            AppLog.debug(getLogTag(), "in onReceive() of mDealerRegisteredBR_BeforeI12. intent" + ".getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(getLogTag(), "in onReceive() in ACTION_DEALER_REGISTERED mDealerRegisteredBR_BeforeI12. got exception "
                                + exception.getMessage());
                    }
                } else {
                    AppLog.warning(getLogTag(), "in onReceive in mDealerRegisteredBR_BeforeI12. intent action:" + intent.getAction());
                }
            }
        };

        // One-shot receiver for the I12 success broadcast of the current tractor.
        i12SuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(getLogTag(), "in onReceive() of mISuccessBR in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (getTractor(TractorUpdateActivity.this).getDeviceId() == unregisteredTractorId) {
                                I12Task i12Task = new I12Task(getTractor(TractorUpdateActivity.this));
                                handleI12Success(TractorUpdateActivity.this, i12Task);
                                LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getI12SuccessReceiver(TractorUpdateActivity.this));
                            } else {
                                AppLog.debug(getLogTag(), "in onReceive() of mI12SuccessBR in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. " + "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(getLogTag(), "in onReceive() of mI12SuccessBR in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR. intent" + ".getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(getLogTag(), "in onReceive() in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR mI12SuccessBR. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(getLogTag(), "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
                }
            }
        };

        // One-shot receiver for an I10 reply carrying the wrong hour meter value for the current
        // tractor.
        i10WrongHmvReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I10_RECEIVED_WRONG_HMV_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(getLogTag(), "in onReceive() of mI10ReceivedWrongHMVBR in ACTION_I10_RECEIVED_WRONG_HMV BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (getTractor(TractorUpdateActivity.this).getDeviceId() == unregisteredTractorId) {
                                I10Task i10Task = new I10Task(getTractor(TractorUpdateActivity.this));
                                handleIReceivedWrongHMV(TractorUpdateActivity.this, i10Task);
                                LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getI10WrongHmvReceiver(TractorUpdateActivity.this));
                            } else {
                                AppLog.debug(getLogTag(), "in onReceive() of mI10ReceivedWrongHMVBR in ACTION_I10_RECEIVED_WRONG_HMV BroadcastReceiver. " + "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(getLogTag(), "in onReceive() of mI10ReceivedWrongHMVBR. intent.getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(getLogTag(), "in onReceive() in ACTION_I10_RECEIVED_WRONG_HMV BroadcastReceiver. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(getLogTag(), "in onReceive in mI10ReceivedWrongHMVBR. intent action:" + intent.getAction());
                }
            }
        };

        // One-shot receiver for an I12 reply carrying the wrong hour meter value for the current
        // tractor.
        i12WrongHmvReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I12_RECEIVED_WRONG_HMV_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(getLogTag(), "in onReceive() of mI12ReceivedWrongHMVBR in ACTION_I_RECEIVED_WRONG_HMV BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (getTractor(TractorUpdateActivity.this).getDeviceId() == unregisteredTractorId) {
                                I12Task i12Task = new I12Task(getTractor(TractorUpdateActivity.this));
                                handleI12ReceivedWrongHMV(TractorUpdateActivity.this, i12Task);
                                LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getI12WrongHmvReceiver(TractorUpdateActivity.this));
                            } else {
                                AppLog.debug(getLogTag(), "in onReceive() of mI12ReceivedWrongHMVBR in ACTION_I_RECEIVED_WRONG_HMV BroadcastReceiver. " + "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(getLogTag(), "in onReceive() of mI12ReceivedWrongHMVBR. intent.getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(getLogTag(), "in onReceive() in ACTION_I_RECEIVED_WRONG_HMV mI12ReceivedWrongHMVBR. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(getLogTag(), "in onReceive in mI12ReceivedWrongHMVBR. intent action:" + intent.getAction());
                }
            }
        };

        // One-shot receiver for the I10 failure action. The action string it matches has no I10 in
        // its name, so any sender of that action reaches this handler.
        i10FailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I_FAIL_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(getLogTag(), "in onReceive() of mI10FailBR in ACTION_I10_FAIL BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (getTractor(TractorUpdateActivity.this).getDeviceId() == unregisteredTractorId) {
                                I10Task i10Task = new I10Task(getTractor(TractorUpdateActivity.this));
                                handleI10Fail(TractorUpdateActivity.this, i10Task);
                                LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getI10FailReceiver(TractorUpdateActivity.this));
                            } else {
                                AppLog.debug(getLogTag(), "in onReceive() of mI10FailBR in ACTION_I10_FAIL BroadcastReceiver. " +
                                        "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(getLogTag(), "in onReceive() of mI10FailBR. intent.getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(getLogTag(), "in onReceive() in ACTION_I10_FAIL BroadcastReceiver. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(getLogTag(), "in onReceive in mI10FailBR. intent action:" + intent.getAction());
                }
            }
        };

        // One-shot receiver for the I12 failure broadcast of the current tractor.
        i12FailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I12_FAIL_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(getLogTag(), "in onReceive() of mI12FailBR in ACTION_I_FAIL BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (getTractor(TractorUpdateActivity.this).getDeviceId() == unregisteredTractorId) {
                                I12Task i12Task = new I12Task(getTractor(TractorUpdateActivity.this));
                                handleI12Fail(TractorUpdateActivity.this, i12Task);
                                LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getI12FailReceiver(TractorUpdateActivity.this));
                            } else {
                                AppLog.debug(getLogTag(), "in onReceive() of mI12FailBR in ACTION_I_FAIL BroadcastReceiver. " + "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(getLogTag(), "in onReceive() of mI12FailBR. intent.getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(getLogTag(), "in onReceive() in ACTION_I_FAIL mI12FailBR. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(getLogTag(), "in onReceive in mI12FailBR. intent action:" + intent.getAction());
                }
            }
        };

        // Ends the screen with RESULT_OK and an empty result intent. Any exception from setResult
        // or finish is printed and swallowed, so the caller may not get a result.
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent resultIntent = new Intent();
                    TractorUpdateActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                    TractorUpdateActivity.this.finish();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };

        // Runs when the customer-registration SMS reports its send result. Only RESULT_OK is acted
        // on; any other result code is ignored with no log or UI change.
        customerSmsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Object tag = TractorRegisterTask.TAG;
                getTractor(TractorUpdateActivity.this);
                if (getResultCode() == Activity.RESULT_OK) {
                    // Marking the step finished and cancelling the inherited timer stops the
                    // timeout from firing after a successful send.
                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }
                    // The delivered flag is cleared on send. Only a later delivery report with
                    // RESULT_OK sets it to true.
                    setCustomerSmsDelivered(TractorUpdateActivity.this, false);
                    // The global mode is set before onCustomerSmsSent runs, so that callback
                    // already sees -1.
                    AppState.mode = -1;
                    onCustomerSmsSent(TractorUpdateActivity.this);
                    try {
                        // Each receiver is unregistered before it is registered again, so repeated
                        // send callbacks do not leave duplicate registrations that would handle
                        // one broadcast twice.
                        LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getTractorRegisteredReceiver(TractorUpdateActivity.this));
                        LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getRegisteredFailReceiver(TractorUpdateActivity.this));
                        LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getTractorUnpairedReceiver(TractorUpdateActivity.this));
                    } catch (Exception ex) {
                        AppLog.error(getLogTag(), "in catch in RESULT_OK of smsSent Receiver Cust");
                        ex.printStackTrace();
                    }
                    // These three registrations sit outside the try. An exception thrown here is
                    // not caught by this receiver.
                    LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).registerReceiver(getTractorRegisteredReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_MACHINE_REGISTERED"));
                    LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).registerReceiver(getRegisteredFailReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                    LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).registerReceiver(getTractorUnpairedReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));
                    AppLog.debug(getLogTag(), "in RESULT_OK of smsSent Receiver Cust");
                    // The progress message shows SMS step 1 only when logging is enabled.
                    // Otherwise the dialog text stays unchanged.
                    if (AppKeys.loggingEnabled) {
                        getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.customer_registration) + " - "
                                + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step1_complete));
                    }
                }
            }
        };

        // Handles the delivery report for the customer-registration SMS. Only RESULT_OK updates
        // state. Cancelled and other codes are only logged.
        customerSmsDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getAppContext(TractorUpdateActivity.this), getAppContext(TractorUpdateActivity.this).getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                        AppLog.debug(getLogTag(), "SMS delivered for customer registration");
                        setCustomerSmsDelivered(TractorUpdateActivity.this, true);
                        if (AppKeys.loggingEnabled) {
                            // The dialog is checked for null and for being shown here. The sent
                            // receivers call setMessage without these checks.
                            if (getProgressDialog(TractorUpdateActivity.this) != null && getProgressDialog(TractorUpdateActivity.this).isShowing()) {
                                // The message advances to step 2 only while a waiting task is
                                // stored for this device id. An empty or null task string leaves
                                // the text as it was.
                                if (!TextUtils.isEmpty(AppUtils.getWaitingTask(getAppContext(TractorUpdateActivity.this), getTractor(TractorUpdateActivity.this).getDeviceId())))
                                    getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.customer_registration) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step2_complete));
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        AppLog.debug(getLogTag(), "in smsDeliverCust. SMS not delivered");
                        break;
                    default:
                        AppLog.debug(getLogTag(), "in smsDeliverCust. Cust Register something went wrong");
                        break;
                }

            }
        };

        // Handles the send result of the dealer-registration SMS. Unlike the customer path, it
        // does not re-register the machine-registered receiver, only the fail and unpaired ones.
        dealerSmsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Object tag = DealerRegisterTask.TAG;
                getTractor(TractorUpdateActivity.this);
                if (getResultCode() == Activity.RESULT_OK) {

                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }

                    AppLog.debug(getLogTag(), "in RESULT_OK in smsSentDealer");

                    setDealerSmsDelivered(TractorUpdateActivity.this, false);
                    // The global status is reset to 0 before the pairing task starts, so the task
                    // begins from that value.
                    AppState.status = 0;
                    // A new task instance is created on every successful send, so a repeated
                    // RESULT_OK callback starts a second task.
                    new DealerPairingTask().execute();
                    if (AppKeys.loggingEnabled) {
                        getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.dealer_registration) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step1_complete));
                    }
                    try {
                        LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getRegisteredFailReceiver(TractorUpdateActivity.this));
                        LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getTractorUnpairedReceiver(TractorUpdateActivity.this));
                    } catch (Exception ex) {
                        AppLog.error(getLogTag(), "in catch in smsSentReceiverCust. in RESULT_OK in sms Sent for Cust register");
                        ex.printStackTrace();
                    }
                    LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).registerReceiver(getRegisteredFailReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                    LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).registerReceiver(getTractorUnpairedReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));
                }
            }
        };

        // Handles the delivery report for the dealer-registration SMS. It mirrors the customer
        // version but sets the dealer delivered flag.
        dealerSmsDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getAppContext(TractorUpdateActivity.this), getAppContext(TractorUpdateActivity.this).getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                        AppLog.debug(getLogTag(), "SMS delivered for dealer registration");
                        setDealerSmsDelivered(TractorUpdateActivity.this, true);
                        if (AppKeys.loggingEnabled) {
                            if (getProgressDialog(TractorUpdateActivity.this) != null && getProgressDialog(TractorUpdateActivity.this).isShowing()) {
                                if (!TextUtils.isEmpty(AppUtils.getWaitingTask(getAppContext(TractorUpdateActivity.this), getTractor(TractorUpdateActivity.this).getDeviceId())))
                                    getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.dealer_registration) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step2_complete));
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        AppLog.debug(getLogTag(), "in smsDeliverDealer. SMS not delivered");
                        break;
                    default:
                        AppLog.debug(getLogTag(), "in smsDeliverDealer. something went wrong");
                        break;
                }

            }
        };

        // Handles the send result of the I10 SMS. After a successful send it starts
        // SmsRegistrationTask and re-registers only the failure receiver.
        i10SmsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Object tag = I10Task.TAG;
                getTractor(TractorUpdateActivity.this);
                if (getResultCode() == Activity.RESULT_OK) {
                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }
                    setI10SmsDelivered(TractorUpdateActivity.this, false);
                    AppLog.debug(getLogTag(), "in smsSentI10. SMS sent for sending info");
                    // The task is started before the progress text and receiver updates. Those
                    // later steps do not wait for it.
                    new SmsRegistrationTask().execute();

                    if (AppKeys.loggingEnabled) {
                        // With another device present and no register button shown, the
                        // sending_information1 text is used. In every other case the generic
                        // sending_information text is used.
                        if (hasOtherDevice && !isRegisterButtonShown(TractorUpdateActivity.this)) {
                            getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.sending_information1) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step1_complete));
                        } else {
                            getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.sending_information) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step1_complete));
                        }
                    }

                    try {
                        LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getRegisteredFailReceiver(TractorUpdateActivity.this));
                    } catch (Exception ex) {
                        AppLog.error(getLogTag(), "in catch in smsSentReceiverCust. in RESULT_OK in sms Sent for Cust register");
                        ex.printStackTrace();
                    }

                    LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).registerReceiver(getRegisteredFailReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                }
            }
        };

        // Handles the delivery report for the I10 SMS. The text choice follows the same
        // other-device rule as the sent handler.
        i10SmsDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getAppContext(TractorUpdateActivity.this), getAppContext(TractorUpdateActivity.this).getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                        AppLog.debug(getLogTag(), "SMS delivered for I10 send info");
                        setI10SmsDelivered(TractorUpdateActivity.this, true);
                        if (AppKeys.loggingEnabled) {
                            if (getProgressDialog(TractorUpdateActivity.this) != null && getProgressDialog(TractorUpdateActivity.this).isShowing()) {
                                // This if has no braces, so only the nested if/else below depends
                                // on the waiting-task check.
                                if (!TextUtils.isEmpty(AppUtils.getWaitingTask(getAppContext(TractorUpdateActivity.this), getTractor(TractorUpdateActivity.this).getDeviceId())))
                                    if (hasOtherDevice && !isRegisterButtonShown(TractorUpdateActivity.this)) {
                                        getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.sending_information1) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step2_complete));
                                    } else {
                                        getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.sending_information) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step2_complete));
                                    }

                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        AppLog.debug(getLogTag(), "in smsDeliverI10. SMS I10 not delivered");
                        break;
                    default:
                        AppLog.debug(getLogTag(), "in smsDeliverI10. I10 deliver something went wrong");
                        break;
                }

            }
        };

        // Send-result handler for the dealer SMS on the path before I12. It resets status and
        // starts DealerPairingTask2 instead of DealerPairingTask.
        dealerSmsSentBeforeI12Receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Object tag = DealerRegisterTask.TAG;
                getTractor(TractorUpdateActivity.this);
                if (getResultCode() == Activity.RESULT_OK) {

                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }

                    AppLog.debug(getLogTag(), "in RESULT_OK in smsSentDealer_BeforeI12");
                    setDealerBeforeI12SmsDelivered(TractorUpdateActivity.this, false);
                    AppState.status = 0;
                    new DealerPairingTask2().execute();
                    if (AppKeys.loggingEnabled) {
                        getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.dealer_registration) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step1_complete));
                    }
                    try {

                        LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getRegisteredFailReceiver(TractorUpdateActivity.this));
                        LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getTractorUnpairedReceiver(TractorUpdateActivity.this));
                    } catch (Exception ex) {
                        AppLog.error(getLogTag(), "in catch in smsSentReceiverCust. in RESULT_OK in sms Sent for Cust register");
                        ex.printStackTrace();
                    }

                    LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).registerReceiver(getRegisteredFailReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                    LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).registerReceiver(getTractorUnpairedReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));
                }
            }
        };

        // Delivery-report handler for the dealer SMS sent before I12. It sets only the BeforeI12
        // delivered flag.
        dealerSmsDeliveredBeforeI12Receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getAppContext(TractorUpdateActivity.this), getAppContext(TractorUpdateActivity.this).getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                        AppLog.debug(getLogTag(), "in smsDeliverDealer_BeforeI12. SMS delivered for dealer registration");
                        setDealerBeforeI12SmsDelivered(TractorUpdateActivity.this, true);
                        if (AppKeys.loggingEnabled) {
                            if (getProgressDialog(TractorUpdateActivity.this) != null && getProgressDialog(TractorUpdateActivity.this).isShowing()) {
                                if (!TextUtils.isEmpty(AppUtils.getWaitingTask(getAppContext(TractorUpdateActivity.this), getTractor(TractorUpdateActivity.this).getDeviceId())))
                                    getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.dealer_registration) + " - "
                                            + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step2_complete));
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        AppLog.debug(getLogTag(), "in smsDeliverDealer_BeforeI12. SMS not delivered");
                        break;
                    default:
                        AppLog.debug(getLogTag(), "in smsDeliverDealer_BeforeI12. something went wrong");

                }

            }
        };

        // Handles the send result of the I12 SMS. After a successful send it starts I12SmsTask and
        // re-registers the fail and unpaired receivers.
        i12SmsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Object tag = I12Task.TAG;
                getTractor(TractorUpdateActivity.this);
                if (getResultCode() == Activity.RESULT_OK) {

                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }

                    setI12SmsDelivered(TractorUpdateActivity.this, false);
                    AppLog.debug(getLogTag(), "in smsSentI12. SMS sent for sending info");
                    new I12SmsTask().execute();

                    if (AppKeys.loggingEnabled) {
                        // The sending_information2 text is used with another device and no
                        // register button. This mirrors the I10 rule, which uses
                        // sending_information1.
                        if (hasOtherDevice && !isRegisterButtonShown(TractorUpdateActivity.this)) {
                            getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.sending_information2) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step1_complete));
                        } else {
                            getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.sending_information) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step1_complete));
                        }

                    }

                    try {
                        LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getRegisteredFailReceiver(TractorUpdateActivity.this));
                        LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).unregisterReceiver(getTractorUnpairedReceiver(TractorUpdateActivity.this));
                    } catch (Exception ex) {
                        AppLog.error(getLogTag(), "in catch in smsSentReceiverCust. in RESULT_OK in sms Sent for Cust register");
                        ex.printStackTrace();
                    }

                    LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).registerReceiver(getRegisteredFailReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                    LocalBroadcastManager.getInstance(getAppContext(TractorUpdateActivity.this)).registerReceiver(getTractorUnpairedReceiver(TractorUpdateActivity.this), new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));
                }

            }
        };

        // Handles the unpair broadcast for the current tractor. This receiver never unregisters
        // itself; the SMS sent handlers unregister and re-register it.
        tractorUnpairedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_MACHINE_UNPAIRED".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(getLogTag(), "in onReceive() of mQ1Received in ACTION_TRACTOR_REGISTERED BroadcastReceiver. " + "intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (getTractor(TractorUpdateActivity.this).getDeviceId() == unregisteredTractorId) {
                                TractorUnRegisterTask tractorUnRegisterTask = new TractorUnRegisterTask(getTractor(TractorUpdateActivity.this));
                                // The dialog is closed and the unregister task finished before
                                // back navigation is re-enabled and the success message is shown.
                                dismissProgressDialog(TractorUpdateActivity.this);
                                finishRegistration(TractorUpdateActivity.this, tractorUnRegisterTask);
                                setBackNotAllowed(TractorUpdateActivity.this, Boolean.FALSE);
                                AppLog.debug(getLogTag(), "FLAG_BACK_NOT_ALLOWED made false");
                                handleTractorUnpaired(TractorUpdateActivity.this);
                                showMessage(TractorUpdateActivity.this, getAppContext(TractorUpdateActivity.this).getString(R.string.unpair_successful_label));
                            } else {
                                AppLog.debug(getLogTag(), "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. " + "unpairedTractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.error(getLogTag(), "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. intent.getExtras() null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(getLogTag(), "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. got exception "
                                + exception.getMessage());
                    }
                } else {
                    AppLog.warning(getLogTag(), "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
                }
            }
        };

        // Handles the delivery report for the I12 SMS. The text choice follows the same rule as
        // i12SmsSentReceiver.
        i12SmsDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(getAppContext(TractorUpdateActivity.this), getAppContext(TractorUpdateActivity.this).getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                        AppLog.debug(getLogTag(), "in smsDeliverI12. SMS delivered for I send info");
                        setI12SmsDelivered(TractorUpdateActivity.this, true);
                        if (AppKeys.loggingEnabled) {
                            if (getProgressDialog(TractorUpdateActivity.this) != null && getProgressDialog(TractorUpdateActivity.this).isShowing()) {
                                // This if has no braces, so it guards only the nested if/else that
                                // picks the step 2 text.
                                if (!TextUtils.isEmpty(AppUtils.getWaitingTask(getAppContext(TractorUpdateActivity.this), getTractor(TractorUpdateActivity.this).getDeviceId())))
                                    if (hasOtherDevice && !isRegisterButtonShown(TractorUpdateActivity.this)) {
                                        getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.sending_information2) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step2_complete));
                                    } else {
                                        getProgressDialog(TractorUpdateActivity.this).setMessage(getAppContext(TractorUpdateActivity.this).getString(R.string.sending_information) + " - " + getAppContext(TractorUpdateActivity.this).getString(R.string.sms_step2_complete));
                                    }
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        AppLog.debug(getLogTag(), "in smsDeliverI12. SMS I not delivered");
                        break;
                    default:
                        AppLog.debug(getLogTag(), "in smsDeliverI12. I deliver something went wrong");
                        break;
                }

            }
        };
    }

}
