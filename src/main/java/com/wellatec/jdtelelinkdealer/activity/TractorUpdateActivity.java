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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.alert.ui.TimeoutActivity;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.pending.DealerRegisterTask;
import app.pending.I10Task;
import app.pending.I12Task;
import app.pending.Task;
import app.pending.TractorRegisterTask;
import app.pending.TractorUnRegisterTask;
import app.sms.SmsUtils;
import app.state.AppState;
import app.util.AppKeys;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DateUtil;
import com.wellatec.jdtelelinkmobile.R;
import java.util.ArrayList;
import java.util.List;

public class TractorUpdateActivity extends TimeoutActivity implements TimeoutActivity.TimeoutCallback {
    /**
     * Static, so it is shared with every instance of this activity.
     * startRegistrationCountdownTimer assigns it, and cancelTimer, onContinuePairClicked and the
     * timer's own reply branch cancel it. cancelTimer touches it only while isTimerRunning is
     * true, which keeps it from being used before the first timer has been created.
     */
    public static CountDownTimer countDownTimer;
    public static final String TAG = TractorUpdateActivity.class.getSimpleName();
    public boolean isTractorRegistered;
    public boolean isTractorRegisteredTemp;
    public boolean isCustomerRegistered;
    /**
     * Despite its name this is the progress accumulator for progressDialog, not an hour meter
     * reading. showProgressDialog and cancelProgressDialog reset it to 0, and every one-second
     * tick of the countdown or of a polling task adds 0.8333333 and shows its integer part, so it
     * grows by about 50 per minute of waiting.
     */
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
    /**
     * Both repositories are obtained in onCreate through their getInstance methods. Callers of
     * updateMachine treat a result below 1 as a failed write; most of them only log that and carry
     * on with the flow.
     */
    public MachineRepository tractorDao;
    public CustomerDao dealerDao;
    /**
     * The entry being edited, read in onCreate by the id passed in the intent extras. Nearly every
     * method and receiver reads or changes it, and a change reaches storage only when
     * tractorDao.updateMachine is called with it. It stays null when the intent carries no extras.
     */
    public AlertDetails selectedTractor;
    public AppState appSettings;
    /**
     * Set by showProgressDialog to the task whose dialog is on screen. cancelProgressDialog closes
     * the dialog only for a task that isSameTask matches against this field, so a late result for
     * an older step leaves a newer step's dialog open.
     */
    public Task currentTask;
    /**
     * Boxed flag read by onBackPressed: true makes back open the confirmation popup, false lets
     * back close the screen. The edit icon, a refused customer pairing and every countdown tick
     * without a reply set it true; pair clicks and handled results set it false.
     */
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
    /**
     * Customer phone numbers appended by loadSerialNumbers; isNumDuplicate rejects a device number
     * that appears here.
     */
    public ArrayList<String> deviceIdList;
    /**
     * Serial numbers of every machine other than the selected one, filled by loadOtherDevices and
     * read by isNumDuplicate and checkWhyUpdateFailed.
     */
    public List<String> deviceIdLists;
    /**
     * Country code joined to device number for every machine other than the selected one, filled
     * by loadOtherDevices alongside deviceIdLists.
     */
    public List<String> deviceNumberList;
    /**
     * Mirrors the ULSD switch. It decides whether I12 is part of the sequence, whether the I12
     * body carries 1 or 0, and which progress and status texts are shown; areValuesChanged copies
     * it into the stored ULSD flag on a pair click.
     */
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
     * These four flags are set false when the matching SMS is reported sent and true when it is
     * reported delivered. customerSmsDelivered is read by the countdown's onFinish and
     * i12SmsDelivered by DealerPairingTask, each to choose between a delivered-but-no-reply
     * message and an out-of-coverage message.
     */
    public boolean customerSmsDelivered;
    public boolean i10SmsDelivered;
    public boolean i12SmsDelivered;
    public boolean dealerBeforeI12SmsDelivered;

    /**
     * Only sets initial flag values and builds the receivers and the finish runnable; nothing is
     * registered here. The SMS sent and delivered receivers are registered in onStart, and the
     * LocalBroadcastManager receivers are registered later, when a send succeeds or a wait ends
     * without a reply.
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
        isI10I12Received = true;
        deviceIdList = new ArrayList<>();
        deviceIdLists = new ArrayList<>();
        deviceNumberList = new ArrayList<>();
        hasOtherDevice = false;

        // Reacts to a failed-registration broadcast for the selected machine: it marks the entry
        // unregistered, marks the fields, re-enables the pair button, lifts the back block and
        // closes the progress dialog. It is registered through LocalBroadcastManager each time a
        // customer, dealer, dealer-before-I12, I10 or I12 SMS is reported sent.
        registeredFailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is compared again inside, ignoring case, so the receiver acts only on
                // this action whatever filter it was registered with; any other action is only
                // logged. The other local receivers below follow the same pattern.
                if ("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL".equalsIgnoreCase(intent.getAction())) {
                    AppLog.verbose(TAG, "in onReceive() of mRegisteredFail in ACTION_REGISTERED_FAIL BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            // Bundle.getInt returns 0 when the key is missing, so an intent
                            // without it matches only a machine whose id is 0. A null
                            // selectedTractor throws here and ends in the catch below, which only
                            // logs.
                            int failedMachineId = bundle.getInt("KEY_REGISTERED_FAIL");
                            if (selectedTractor.getMachineId() == failedMachineId) {
                                selectedTractor.setRegistrationStatus(0);
                                // A write that changes no rows is only logged, and the screen is
                                // still reset as if the status had been saved.
                                if (tractorDao.updateMachine(selectedTractor) < 1L) {
                                    AppLog.verbose(TAG, "Registration status failed to update on DB");
                                }
                                showNotRegisteredErrors();
                                pairButton.setEnabled(true);
                                isFinalBack = Boolean.FALSE;
                                // Closing with currentTask first targets the dialog of whichever
                                // step is running; the calls below then act only if the dialog is
                                // still showing and their task matches currentTask.
                                cancelProgressDialog(currentTask);
                                // sendQ1SmsToPairCustomer tracks an unregister task when the
                                // customer number contains this run of ten zeros, so the same test
                                // here builds the task type that was registered as current for
                                // that send.
                                if (selectedTractor.getCustomerPhoneNo().contains("0000000000")) {
                                    TractorUnRegisterTask tractorUnRegisterTask = new TractorUnRegisterTask(selectedTractor);
                                    cancelProgressDialog(tractorUnRegisterTask);
                                } else {
                                    TractorRegisterTask tractorRegisterTask = new TractorRegisterTask(selectedTractor);
                                    cancelProgressDialog(tractorRegisterTask);
                                }
                                // The failure values in AppState choose the message: a dealer
                                // value of 0 wins, then a customer value of 0. With neither, the
                                // status text keeps whatever it showed before.
                                if (AppState.dealerRegisterFailed == 0) {
                                    statusText.setText(TractorUpdateActivity.this.getString(R.string.dealer_registration_unsuccessful));
                                } else if (AppState.customerRegisterFailed == 0) {
                                    statusText.setText(TractorUpdateActivity.this.getString(R.string.customer_registration_unsuccessful));
                                }
                                Log.d(TAG, "ETController.Q1_RESPONSE_DEALER_REGISTER_FAILED " + AppState.dealerRegisterFailed
                                        + "ETController.Q1_RESPONSE_CUSTOMER_REGISTER_FAILED " + AppState.customerRegisterFailed);
                            } else {
                                AppLog.verbose(TAG, "in onReceive() of mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. " +
                                        "registered machineId: " + failedMachineId);
                            }
                        } else {
                            AppLog.error(TAG, "in onReceive() of mTractorRegisteredBR. intent.getExtras()null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(TAG, "in onReceive() of mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(TAG, "in onReceive in mTractorRegisteredBR. intent action:" + intent.getAction());
                }
            }
        };

        // Handles the machine-registered broadcast for the selected machine by completing the
        // customer pairing through handleTractorRegistered. customerSmsSentReceiver registers it
        // after each successful customer Q1 send.
        tractorRegisteredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_MACHINE_REGISTERED".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(TAG, "in onReceive() of " +
                            "mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. " + "intent: "
                            + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            // The machine id is read from KEY_UNREGISTERED_MACHINE_ID, the key
                            // every local receiver here except registeredFailReceiver uses.
                            int registeredMachineId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (selectedTractor.getMachineId() == registeredMachineId) {
                                TractorRegisterTask tractorRegisterTask = new TractorRegisterTask(selectedTractor);
                                handleTractorRegistered(tractorRegisterTask);
                                // Unregistering after the first match means a second broadcast for
                                // the same send is ignored; the next customer Q1 send registers
                                // the receiver again.
                                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(tractorRegisteredReceiver);
                            } else {
                                AppLog.debug(TAG, "in onReceive() of " +
                                        "mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. " +
                                        "registered tractorId: " + registeredMachineId);
                            }
                        } else {
                            AppLog.error(TAG, "in onReceive() of mTractorRegisteredBR. getIntent().getExtras() null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(TAG, "in onReceive() in ACTION_TRACTOR_REGISTERED BroadcastReceiver. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(TAG, "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
                }
            }
        };

        // Handles a dealer-registered broadcast that arrives after the dealer wait ended;
        // DealerPairingBeforeI12Task registers it again when that wait sees no reply. The next
        // step depends on shownRegisterButton: true continues to I12 and leaves the receiver
        // registered, false continues to I10 and unregisters it.
        dealerRegisteredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(TAG, "in onReceive() of mDealerRegisteredBR in ACTION_DEALER_REGISTERED BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int registeredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (selectedTractor.getMachineId() == registeredTractorId) {
                                DealerRegisterTask dealerRegisterTask = new DealerRegisterTask(selectedTractor);
                                if (shownRegisterButton) {
                                    AppLog.verbose(TAG, "in onReceive() of mDealerRegisteredBR in ACTION_DEALER_REGISTERED_TRACTOR. in if. Ideally shoildn't come here is FieldKitSwitchOff, so calling handleDealerRegisteredTractor_BeforeI12 to go to I12 instead of I10");
                                    handleDealerRegisteredBeforeI12(dealerRegisterTask);
                                } else {
                                    AppLog.verbose(TAG, "in onReceive() of mDealerRegisteredBR in ACTION_DEALER_REGISTERED_TRACTOR. in else");
                                    handleDealerRegistered(dealerRegisterTask);
                                    // Only this I10 path unregisters; with shownRegisterButton
                                    // true the receiver stays registered, so a repeated broadcast
                                    // for the same machine runs the I12 path again.
                                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dealerRegisteredReceiver);
                                }
                            } else {
                                AppLog.debug(TAG, "in onReceive() of mDealerRegisteredBR in ACTION_DEALER_REGISTERED BroadcastReceiver. " + "registered tractorId: " + registeredTractorId);
                            }
                        } else {
                            AppLog.debug(TAG, "in onReceive() of mDealerRegisteredBR. intent" + ".getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(TAG, "in onReceive() in ACTION_DEALER_REGISTERED BroadcastReceiver. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(TAG, "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
                }
            }
        };

        // Takes an I10 success reply for the selected machine, hands it to handleISuccess with a
        // fresh I10Task and unregisters itself so one reply is handled once.
        i10SuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(TAG, "in onReceive() of mISuccessBR in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (selectedTractor.getMachineId() == unregisteredTractorId) {
                                I10Task i10Task = new I10Task(selectedTractor);
                                handleISuccess(i10Task);
                                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(i10SuccessReceiver);
                            } else {
                                AppLog.debug(TAG, "in onReceive() of mI10SuccessBR in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. " + "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(TAG, "in onReceive() of mI10SuccessBR in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR. intent.getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(TAG, "in onReceive() in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR mI10SuccessBR. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(TAG, "in onReceive in mI10SuccessBR. intent action:" + intent.getAction());
                }
            }
        };

        // Listens for the same action as dealerRegisteredReceiver, but it always continues to I12
        // through handleDealerRegisteredBeforeI12 and then unregisters itself.
        dealerRegisteredBeforeI12Receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(TAG, "in onReceive() of mDealerRegisteredBR_BeforeI12 in ACTION_DEALER_REGISTERED BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int registeredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (selectedTractor.getMachineId() == registeredTractorId) {
                                DealerRegisterTask dealerRegisterTask = new DealerRegisterTask(selectedTractor);
                                handleDealerRegisteredBeforeI12(dealerRegisterTask);
                                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dealerRegisteredBeforeI12Receiver);
                            } else {
                                AppLog.debug(TAG, "in onReceive() of mDealerRegisteredBR_BeforeI12 in ACTION_DEALER_REGISTERED BroadcastReceiver. " +
                                        "registered tractorId: " + registeredTractorId);
                            }
                        } else {
                            AppLog.debug(TAG, "in onReceive() of mDealerRegisteredBR_BeforeI12. intent" + ".getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(TAG, "in onReceive() in ACTION_DEALER_REGISTERED mDealerRegisteredBR_BeforeI12. got exception "
                                + exception.getMessage());
                    }
                } else {
                    AppLog.warning(TAG, "in onReceive in mDealerRegisteredBR_BeforeI12. intent action:" + intent.getAction());
                }
            }
        };

        // Takes an I12 success reply for the selected machine; handleI12Success records it and
        // calls sendSmsForRegistration to choose the next command from the stored statuses.
        i12SuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(TAG, "in onReceive() of mISuccessBR in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (selectedTractor.getMachineId() == unregisteredTractorId) {
                                I12Task i12Task = new I12Task(selectedTractor);
                                handleI12Success(i12Task);
                                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(i12SuccessReceiver);
                            } else {
                                AppLog.debug(TAG, "in onReceive() of mI12SuccessBR in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. " + "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(TAG, "in onReceive() of mI12SuccessBR in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR. intent" + ".getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(TAG, "in onReceive() in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR mI12SuccessBR. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(TAG, "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
                }
            }
        };

        // Takes an I10 wrong hour meter reply for the selected machine; handleIReceivedWrongHMV
        // stores I10 status 2, shows the wrong value message and ends the I10 wait.
        i10WrongHmvReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I10_RECEIVED_WRONG_HMV_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(TAG, "in onReceive() of mI10ReceivedWrongHMVBR in ACTION_I10_RECEIVED_WRONG_HMV BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (selectedTractor.getMachineId() == unregisteredTractorId) {
                                I10Task i10Task = new I10Task(selectedTractor);
                                handleIReceivedWrongHMV(i10Task);
                                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(i10WrongHmvReceiver);
                            } else {
                                AppLog.debug(TAG, "in onReceive() of mI10ReceivedWrongHMVBR in ACTION_I10_RECEIVED_WRONG_HMV BroadcastReceiver. " + "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(TAG, "in onReceive() of mI10ReceivedWrongHMVBR. intent.getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(TAG, "in onReceive() in ACTION_I10_RECEIVED_WRONG_HMV BroadcastReceiver. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(TAG, "in onReceive in mI10ReceivedWrongHMVBR. intent action:" + intent.getAction());
                }
            }
        };

        // I12 counterpart of i10WrongHmvReceiver, storing I12 status 2 through
        // handleI12ReceivedWrongHMV.
        i12WrongHmvReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I12_RECEIVED_WRONG_HMV_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(TAG, "in onReceive() of mI12ReceivedWrongHMVBR in ACTION_I_RECEIVED_WRONG_HMV BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (selectedTractor.getMachineId() == unregisteredTractorId) {
                                I12Task i12Task = new I12Task(selectedTractor);
                                handleI12ReceivedWrongHMV(i12Task);
                                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(i12WrongHmvReceiver);
                            } else {
                                AppLog.debug(TAG, "in onReceive() of mI12ReceivedWrongHMVBR in ACTION_I_RECEIVED_WRONG_HMV BroadcastReceiver. " + "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(TAG, "in onReceive() of mI12ReceivedWrongHMVBR. intent.getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(TAG, "in onReceive() in ACTION_I_RECEIVED_WRONG_HMV mI12ReceivedWrongHMVBR. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(TAG, "in onReceive in mI12ReceivedWrongHMVBR. intent action:" + intent.getAction());
                }
            }
        };

        // Takes an I10 failure reply for the selected machine; handleI10Fail stores I10 status 0,
        // shows the failure text and ends the I10 wait.
        i10FailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I_FAIL_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(TAG, "in onReceive() of mI10FailBR in ACTION_I10_FAIL BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (selectedTractor.getMachineId() == unregisteredTractorId) {
                                I10Task i10Task = new I10Task(selectedTractor);
                                handleI10Fail(i10Task);
                                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(i10FailReceiver);
                            } else {
                                AppLog.debug(TAG, "in onReceive() of mI10FailBR in ACTION_I10_FAIL BroadcastReceiver. " +
                                        "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(TAG, "in onReceive() of mI10FailBR. intent.getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(TAG, "in onReceive() in ACTION_I10_FAIL BroadcastReceiver. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(TAG, "in onReceive in mI10FailBR. intent action:" + intent.getAction());
                }
            }
        };

        // I12 counterpart of i10FailReceiver, storing I12 status 0 through handleI12Fail.
        i12FailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_I12_FAIL_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(TAG, "in onReceive() of mI12FailBR in ACTION_I_FAIL BroadcastReceiver. intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (selectedTractor.getMachineId() == unregisteredTractorId) {
                                I12Task i12Task = new I12Task(selectedTractor);
                                handleI12Fail(i12Task);
                                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(i12FailReceiver);
                            } else {
                                AppLog.debug(TAG, "in onReceive() of mI12FailBR in ACTION_I_FAIL BroadcastReceiver. " + "registered tractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.debug(TAG, "in onReceive() of mI12FailBR. intent.getExtras() is null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(TAG, "in onReceive() in ACTION_I_FAIL mI12FailBR. got exception " + exception.getMessage());
                    }
                } else {
                    AppLog.warning(TAG, "in onReceive in mI12FailBR. intent action:" + intent.getAction());
                }
            }
        };

        // Posted by finishAfterDelay four seconds after a final result. It returns RESULT_OK with
        // an empty intent to the caller and closes the screen; an exception is only printed.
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

        // Runs on the platform's sent result for the customer Q1 SMS. Only RESULT_OK does
        // anything: it starts the two-minute reply wait and registers the local receivers for late
        // answers. A failed send changes nothing here.
        customerSmsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Object tag = TractorRegisterTask.TAG;
                if (getResultCode() == Activity.RESULT_OK) {
                    // The inherited finished flag is set and the inherited timer, when present, is
                    // cancelled before the reply wait begins.
                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }
                    customerSmsDelivered = false;
                    // -1 is the pending value that the countdown's onTick waits to see change. It
                    // is reset before the timer starts so a value left over from an earlier
                    // pairing does not end the new wait on its first tick.
                    AppState.customerQ1Response = -1;
                    startRegistrationCountdownTimer();
                    // Each local receiver is unregistered before it is registered again so
                    // repeated sends do not stack registrations; the unregister calls share one
                    // try, so a failure there is logged and the registrations below still happen.
                    try {
                        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(tractorRegisteredReceiver);
                        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(registeredFailReceiver);
                        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(tractorUnpairedReceiver);
                    } catch (Exception ex) {
                        AppLog.error(TAG, "in catch in RESULT_OK of smsSent Receiver Cust");
                        ex.printStackTrace();
                    }
                    // These three stay registered after the wait, so a late registered, failed or
                    // unpaired broadcast for this machine still updates the screen.
                    LocalBroadcastManager.getInstance(appContext).registerReceiver(tractorRegisteredReceiver, new IntentFilter("com_jd_dealer.ACTION_MACHINE_REGISTERED"));
                    LocalBroadcastManager.getInstance(appContext).registerReceiver(registeredFailReceiver, new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                    LocalBroadcastManager.getInstance(appContext).registerReceiver(tractorUnpairedReceiver, new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));
                    AppLog.debug(TAG, "in RESULT_OK of smsSent Receiver Cust");
                    // Progress wording about the SMS steps is shown only when
                    // AppKeys.loggingEnabled is set.
                    if (AppKeys.loggingEnabled) {
                        progressDialog.setMessage(appContext.getString(R.string.customer_registration) + " - "
                                + appContext.getString(R.string.sms_step1_complete));
                    }
                }
            }
        };

        // Runs on the platform's delivery report for the customer Q1 SMS. Only RESULT_OK changes
        // state: it sets customerSmsDelivered, which the countdown's onFinish reads to choose
        // between the delivered-but-no-reply message and the out-of-coverage message.
        customerSmsDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(appContext, appContext.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                        AppLog.debug(TAG, "SMS delivered for customer registration");
                        customerSmsDelivered = true;
                        if (AppKeys.loggingEnabled) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                // The progress text changes only while a waiting task is stored
                                // for the machine, which showProgressDialog records through
                                // AppUtils.setWaitingTask.
                                if (!TextUtils.isEmpty(AppUtils.getWaitingTask(appContext, selectedTractor.getMachineId())))
                                    progressDialog.setMessage(appContext.getString(R.string.customer_registration) + " - " + appContext.getString(R.string.sms_step2_complete));
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        AppLog.debug(TAG, "in smsDeliverCust. SMS not delivered");
                        break;
                    default:
                        AppLog.debug(TAG, "in smsDeliverCust. Cust Register something went wrong");
                        break;
                }

            }
        };

        // Runs on the sent result for the dealer Q1 SMS from sendQ1SmsToPairDealer. On RESULT_OK
        // it resets the dealer reply to 0, the value DealerPairingTask keeps waiting on, starts
        // that task and re-registers the failed and unpaired receivers.
        dealerSmsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Object tag = DealerRegisterTask.TAG;
                if (getResultCode() == Activity.RESULT_OK) {

                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }

                    AppLog.debug(TAG, "in RESULT_OK in smsSentDealer");

                    dealerSmsDelivered = false;
                    // The reset must come before execute: a 1 left from an earlier pairing would
                    // otherwise end the new wait at once and be taken as success.
                    AppState.dealerQ1Response = 0;
                    new DealerPairingTask().execute();
                    if (AppKeys.loggingEnabled) {
                        progressDialog.setMessage(appContext.getString(R.string.dealer_registration) + " - " + appContext.getString(R.string.sms_step1_complete));
                    }
                    try {
                        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(registeredFailReceiver);
                        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(tractorUnpairedReceiver);
                    } catch (Exception ex) {
                        AppLog.error(TAG, "in catch in smsSentReceiverCust. in RESULT_OK in sms Sent for Cust register");
                        ex.printStackTrace();
                    }
                    LocalBroadcastManager.getInstance(appContext).registerReceiver(registeredFailReceiver, new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                    LocalBroadcastManager.getInstance(appContext).registerReceiver(tractorUnpairedReceiver, new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));
                }
            }
        };

        // Delivery report for the dealer Q1 SMS; RESULT_OK sets dealerSmsDelivered and, with
        // logging on and a waiting task stored, moves the progress text to step two.
        dealerSmsDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(appContext, appContext.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                        AppLog.debug(TAG, "SMS delivered for dealer registration");
                        dealerSmsDelivered = true;
                        if (AppKeys.loggingEnabled) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                if (!TextUtils.isEmpty(AppUtils.getWaitingTask(appContext, selectedTractor.getMachineId())))
                                    progressDialog.setMessage(appContext.getString(R.string.dealer_registration) + " - " + appContext.getString(R.string.sms_step2_complete));
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        AppLog.debug(TAG, "in smsDeliverDealer. SMS not delivered");
                        break;
                    default:
                        AppLog.debug(TAG, "in smsDeliverDealer. something went wrong");
                        break;
                }

            }
        };

        // Runs on the sent result for the I10 SMS. On RESULT_OK it starts SmsRegistrationTask,
        // which polls the I10 reply in AppState; each caller of sendAppendedI10Sms sets that reply
        // to -1 first, so the task waits for a fresh answer.
        i10SmsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Object tag = I10Task.TAG;
                if (getResultCode() == Activity.RESULT_OK) {
                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }
                    i10SmsDelivered = false;
                    AppLog.debug(TAG, "in smsSentI10. SMS sent for sending info");
                    // SmsRegistrationTask's onPreExecute sets i10InProgress and posts its
                    // two-minute timeout before the background polling starts.
                    new SmsRegistrationTask().execute();

                    if (AppKeys.loggingEnabled) {
                        // sending_information1 is shown only when ULSD is on and
                        // shownRegisterButton is false; every other case gets the plain
                        // sending_information text.
                        if (hasOtherDevice && !shownRegisterButton) {
                            progressDialog.setMessage(appContext.getString(R.string.sending_information1) + " - " + appContext.getString(R.string.sms_step1_complete));
                        } else {
                            progressDialog.setMessage(appContext.getString(R.string.sending_information) + " - " + appContext.getString(R.string.sms_step1_complete));
                        }
                    }

                    try {
                        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(registeredFailReceiver);
                    } catch (Exception ex) {
                        AppLog.error(TAG, "in catch in smsSentReceiverCust. in RESULT_OK in sms Sent for Cust register");
                        ex.printStackTrace();
                    }

                    LocalBroadcastManager.getInstance(appContext).registerReceiver(registeredFailReceiver, new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                }
            }
        };

        // Delivery report for the I10 SMS. Without braces, the inner if-else about the ULSD text
        // is the body of the waiting-task check, so neither message is set when no waiting task is
        // stored.
        i10SmsDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(appContext, appContext.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                        AppLog.debug(TAG, "SMS delivered for I10 send info");
                        i10SmsDelivered = true;
                        if (AppKeys.loggingEnabled) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                if (!TextUtils.isEmpty(AppUtils.getWaitingTask(appContext, selectedTractor.getMachineId())))
                                    if (hasOtherDevice && !shownRegisterButton) {
                                        progressDialog.setMessage(appContext.getString(R.string.sending_information1) + " - " + appContext.getString(R.string.sms_step2_complete));
                                    } else {
                                        progressDialog.setMessage(appContext.getString(R.string.sending_information) + " - " + appContext.getString(R.string.sms_step2_complete));
                                    }

                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        AppLog.debug(TAG, "in smsDeliverI10. SMS I10 not delivered");
                        break;
                    default:
                        AppLog.debug(TAG, "in smsDeliverI10. I10 deliver something went wrong");
                        break;
                }

            }
        };

        // Send-result handler for the dealer SMS on the path before I12. It resets status and
        // starts DealerPairingBeforeI12Task instead of DealerPairingTask.
        dealerSmsSentBeforeI12Receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Object tag = DealerRegisterTask.TAG;
                if (getResultCode() == Activity.RESULT_OK) {

                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }

                    AppLog.debug(TAG, "in RESULT_OK in smsSentDealer_BeforeI12");
                    // 0 is the pending value for the dealer reply; DealerPairingBeforeI12Task
                    // keeps polling while it stays 0, so it is reset before that task starts.
                    dealerBeforeI12SmsDelivered = false;
                    AppState.dealerQ1Response = 0;
                    new DealerPairingBeforeI12Task().execute();
                    if (AppKeys.loggingEnabled) {
                        progressDialog.setMessage(appContext.getString(R.string.dealer_registration) + " - " + appContext.getString(R.string.sms_step1_complete));
                    }
                    try {

                        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(registeredFailReceiver);
                        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(tractorUnpairedReceiver);
                    } catch (Exception ex) {
                        AppLog.error(TAG, "in catch in smsSentReceiverCust. in RESULT_OK in sms Sent for Cust register");
                        ex.printStackTrace();
                    }

                    LocalBroadcastManager.getInstance(appContext).registerReceiver(registeredFailReceiver, new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                    LocalBroadcastManager.getInstance(appContext).registerReceiver(tractorUnpairedReceiver, new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));
                }
            }
        };

        // Delivery report for the dealer SMS sent before I12; RESULT_OK sets
        // dealerBeforeI12SmsDelivered and updates the progress text when logging is on.
        dealerSmsDeliveredBeforeI12Receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(appContext, appContext.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                        AppLog.debug(TAG, "in smsDeliverDealer_BeforeI12. SMS delivered for dealer registration");
                        dealerBeforeI12SmsDelivered = true;
                        if (AppKeys.loggingEnabled) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                if (!TextUtils.isEmpty(AppUtils.getWaitingTask(appContext, selectedTractor.getMachineId())))
                                    progressDialog.setMessage(appContext.getString(R.string.dealer_registration) + " - "
                                            + appContext.getString(R.string.sms_step2_complete));
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        AppLog.debug(TAG, "in smsDeliverDealer_BeforeI12. SMS not delivered");
                        break;
                    default:
                        AppLog.debug(TAG, "in smsDeliverDealer_BeforeI12. something went wrong");

                }

            }
        };

        // Runs on the sent result for the I12 SMS. On RESULT_OK it starts I12SmsTask, which polls
        // the I12 reply; every caller of sendI12Sms sets that reply to -1 beforehand.
        i12SmsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Object tag = I12Task.TAG;
                if (getResultCode() == Activity.RESULT_OK) {

                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }

                    i12SmsDelivered = false;
                    AppLog.debug(TAG, "in smsSentI12. SMS sent for sending info");
                    new I12SmsTask().execute();

                    if (AppKeys.loggingEnabled) {
                        // sending_information2 is used only when ULSD is on and
                        // shownRegisterButton is false.
                        if (hasOtherDevice && !shownRegisterButton) {
                            progressDialog.setMessage(appContext.getString(R.string.sending_information2) + " - " + appContext.getString(R.string.sms_step1_complete));
                        } else {
                            progressDialog.setMessage(appContext.getString(R.string.sending_information) + " - " + appContext.getString(R.string.sms_step1_complete));
                        }

                    }

                    try {
                        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(registeredFailReceiver);
                        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(tractorUnpairedReceiver);
                    } catch (Exception ex) {
                        AppLog.error(TAG, "in catch in smsSentReceiverCust. in RESULT_OK in sms Sent for Cust register");
                        ex.printStackTrace();
                    }

                    LocalBroadcastManager.getInstance(appContext).registerReceiver(registeredFailReceiver, new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                    LocalBroadcastManager.getInstance(appContext).registerReceiver(tractorUnpairedReceiver, new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));
                }

            }
        };

        // Handles an unpaired broadcast for the selected machine: it closes the running step's
        // dialog, lifts the back block, shows the unpair toast and schedules the close. It is
        // registered after the customer, dealer, dealer-before-I12 and I12 sends, and it stays
        // registered after it fires.
        tractorUnpairedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com_jd_dealer.ACTION_MACHINE_UNPAIRED".equalsIgnoreCase(intent.getAction())) {
                    AppLog.debug(TAG, "in onReceive() of mQ1Received in ACTION_TRACTOR_REGISTERED BroadcastReceiver. " + "intent: " + intent);
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            int unregisteredTractorId = bundle.getInt("KEY_UNREGISTERED_MACHINE_ID");
                            if (selectedTractor.getMachineId() == unregisteredTractorId) {
                                TractorUnRegisterTask tractorUnRegisterTask = new TractorUnRegisterTask(selectedTractor);
                                // The running step's dialog is closed first; the unregister task
                                // built above closes it only if it is still showing and matches
                                // currentTask.
                                cancelProgressDialog(currentTask);
                                cancelProgressDialog(tractorUnRegisterTask);
                                isFinalBack = Boolean.FALSE;
                                AppLog.debug(TAG, "FLAG_BACK_NOT_ALLOWED made false");
                                finishAfterDelay();
                                showToast(appContext.getString(R.string.unpair_successful_label));
                            } else {
                                AppLog.debug(TAG, "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. " + "unpairedTractorId: " + unregisteredTractorId);
                            }
                        } else {
                            AppLog.error(TAG, "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. intent.getExtras() null");
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        AppLog.error(TAG, "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. got exception "
                                + exception.getMessage());
                    }
                } else {
                    AppLog.warning(TAG, "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
                }
            }
        };

        // Delivery report for the I12 SMS; RESULT_OK sets i12SmsDelivered, which DealerPairingTask
        // reads when the dealer wait ends without a reply.
        i12SmsDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(appContext, appContext.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                        AppLog.debug(TAG, "in smsDeliverI12. SMS delivered for I send info");
                        i12SmsDelivered = true;
                        if (AppKeys.loggingEnabled) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                if (!TextUtils.isEmpty(AppUtils.getWaitingTask(appContext, selectedTractor.getMachineId())))
                                    if (hasOtherDevice && !shownRegisterButton) {
                                        progressDialog.setMessage(appContext.getString(R.string.sending_information2) + " - " + appContext.getString(R.string.sms_step2_complete));
                                    } else {
                                        progressDialog.setMessage(appContext.getString(R.string.sending_information) + " - " + appContext.getString(R.string.sms_step2_complete));
                                    }
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        AppLog.debug(TAG, "in smsDeliverI12. SMS I not delivered");
                        break;
                    default:
                        AppLog.debug(TAG, "in smsDeliverI12. I deliver something went wrong");
                        break;
                }

            }
        };
    }

    // ---- from TractorUpdateActivity.2.java


    public boolean dealerRegistrationInProgress;
    /**
     * Keeps SmsRegistrationTask polling while true. That task sets it, and its timeout, its
     * onPostExecute and the I10 reply handlers clear it.
     */
    public boolean i10InProgress;
    /**
     * Keeps I12SmsTask polling while true, and the loop in DealerPairingBeforeI12Task also checks
     * it. I12SmsTask sets it; its timeout, its onPostExecute and the I12 reply handlers clear it.
     */
    public boolean i12InProgress;
    public String customerName2;
    public Button registerButton;
    public SwitchCompat ulsdSwitch;
    public Activity activity;
    public boolean cancelled;
    public Boolean resultPending;
    public boolean dealerSmsSent;
    public boolean dealerSmsDelivered;
    public boolean i10Sent;
    /**
     * Keeps DealerPairingTask polling while true. Both dealer pairing tasks set it in
     * onPreExecute; their timeouts and their onPostExecute clear it.
     */
    public boolean customerRegistrationPending;
    public boolean dealerRegistered;
    /**
     * True while the field-kit switch is off. It selects the command sequence in
     * sendSmsForRegistration, makes areValuesProper skip the hour meter checks, and decides in
     * areValuesChanged whether the stored factory fit flag has to change.
     */
    public boolean factoryFit;
    public ArrayList<String> pendingNumbers;
    public List<String> existingPhoneNumbers;
    public List<String> existingDeviceNumbers;
    public BroadcastReceiver q1SmsSentReceiver;
    public BroadcastReceiver q1SmsDeliveredReceiver;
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
     * This method appends to deviceIdList without clearing it, so calling it twice adds every
     * phone number twice; a null result from getAllCustomers is only logged.
     */
    public final void loadSerialNumbers() {
        try {

            ArrayList<DeviceInfo> sentSMSInfo;
            // Any exception thrown while reading is printed and swallowed, so deviceIdList may
            // hold only part of the list.
            sentSMSInfo = dealerDao.getAllCustomers();

            if (sentSMSInfo != null ) {

                for (int i = 0; i < sentSMSInfo.size(); i++) {
                    // Only the phone is kept, without its country code, so isNumDuplicate compares
                    // it with the bare device number typed on screen.
                    deviceIdList.add(sentSMSInfo.get(i).getPhone());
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
     * This fills deviceIdLists and deviceNumberList for every machine except the
     * selected one. It also appends without clearing, and it needs selectedTractor to be set
     * beforehand.
     */
    public final void loadOtherDevices() {

        String methodName = "in getListMachineSerialDeviceNumberListExcludingSelf";
        AppLog.debug(TAG, methodName);

        // A null result is skipped and leaves both lists as they were.
        ArrayList<AlertDetails> allMachines = tractorDao.getAllMachines();

        if ( allMachines != null ) {

            for ( int i =0; i < allMachines.size(); i++) {

                AlertDetails m = allMachines.get(i) ;

                // Machines are matched by id, so the selected entry's own serial and number never
                // count as duplicates of themselves.
                boolean sameMachine = (m.getMachineId() == selectedTractor.getMachineId()) ;

                if ( ! sameMachine) {

                    deviceIdLists.add(m.getSerialNumber());
                    // Each entry is the country code joined directly to the device number with no
                    // separator, so a lookup against this list has to build its key the same way.
                    deviceNumberList.add(m.getCountryCode()+ m.getTeleDeviceNo());

                }
                else {
                    AppLog.debug(TAG, "same tractor, so not adding in list");
                }
            }
        }
    }

    /**
     * Continues the flow when a late broadcast confirms the dealer pairing: it records the dealer
     * status, lifts the back block, closes the dealer dialog and starts the I10 send.
     */
    public final void handleDealerRegistered(final DealerRegisterTask dealerRegisterTask) {

        final String methodName = "in handleDealerRegistered()";

        AppLog.debug(TAG, methodName);

        try {

            // The updates touch views and the repository, so they are run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Dealer status 1 marks the dealer step done, and registration status 0 keeps
                    // the entry unregistered until the customer Q1 succeeds.
                    selectedTractor.setDealerRegistrationStatus(1);

                    selectedTractor.setRegistrationStatus(0);

                    // A failed write is only logged; the flow still continues to I10.
                    int rowsAffectedWithStatusUpdatedCode1 = tractorDao.updateMachine(selectedTractor);
                    if (rowsAffectedWithStatusUpdatedCode1 < 1)
                        AppLog.error(TAG, "in handleDealerRegistered. failed to update setRegisterStatusWithDealer(1) in Db");

                    isFinalBack = Boolean.FALSE;
                    AppLog.debug(TAG, "in handleDealerRegistered. FLAG_BACK_NOT_ALLOWED made false");

                    cancelProgressDialog(dealerRegisterTask);

                    statusText.setText(appContext.getString(R.string.registered_with_dealer));

                    pairButton.setText(customerName);

                    AppLog.debug(TAG, "in handleDealerRegistered. Registration with Dealer complete. Now ");

                    // The reset to -1 has to happen before the I10 wait starts, because
                    // SmsRegistrationTask stops polling as soon as the value is anything else.
                    appSettings.setI10Response(-1);

                    // The flow continues to the appended I10 message only after the dealer step
                    // has been written and the back block lifted; the I12 variant below differs
                    // only in this call and in using setI12Response instead of setI10Response.
                    sendAppendedI10Sms();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as handleDealerRegistered, except that it resets the I12 reply and sends I12
     * instead of I10.
     */
    public final void handleDealerRegisteredBeforeI12(final DealerRegisterTask dealerRegisterTask) {

        final String methodName = "in handleDealerRegistered_BeforeI12()";

        AppLog.debug(TAG, methodName);

        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    selectedTractor.setDealerRegistrationStatus(1);

                    selectedTractor.setRegistrationStatus(0);

                    int rowsAffectedWithStatusUpdatedCode1 = tractorDao.updateMachine(selectedTractor);
                    if (rowsAffectedWithStatusUpdatedCode1 < 1)
                        AppLog.error(TAG, "in handleDealerRegistered_BeforeI12. failed to update setRegisterStatusWithDealer(1) in Db");

                    isFinalBack = Boolean.FALSE;
                    AppLog.debug(TAG, "in handleDealerRegistered_BeforeI12. FLAG_BACK_NOT_ALLOWED made false");

                    cancelProgressDialog(dealerRegisterTask);

                    statusText.setText(appContext.getString(R.string.registered_with_dealer));

                    pairButton.setText(customerName);

                    AppLog.debug(TAG, "in handleDealerRegistered_BeforeI12. Registration with Dealer complete. Now ");

                    // I12SmsTask polls while this is -1, so the reset has to come before the send.
                    appSettings.setI12Response(-1);

                    sendI12Sms();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records an I10 failure reply for the selected entry, shows the failure text and ends the I10
     * wait; the result of the write is not checked.
     */
    public final void handleI10Fail(Task task) {

        final String methodName = "in handleI10Fail";

        AppLog.error(TAG, methodName);

        // I10 status codes in this class are 0 for failure, 1 for success and 2 for a wrong
        // hour meter reply; the I12 handlers use the same codes through setI12SmsStatus.
        selectedTractor.setI10SmsStatus(0);
        statusText.setText(appContext.getString(R.string.send_info_failed));

        tractorDao.updateMachine(selectedTractor);

        // Clearing the flag ends SmsRegistrationTask's polling loop at its next check.
        this.i10InProgress = false;

        cancelProgressDialog(task);
    }

    /**
     * Records a wrong hour meter reply to I10 as status 2, shows the wrong value text and ends the
     * I10 wait.
     */
    public final void handleIReceivedWrongHMV(Task task) {

        final String methodName = "in handleIReceivedWrongHMV";

        AppLog.debug(TAG, methodName);

        selectedTractor.setI10SmsStatus(2);
        statusText.setText(appContext.getString(R.string.wrong_hr_meter_val));
        tractorDao.updateMachine(selectedTractor);

        this.i10InProgress = false;

        cancelProgressDialog(task);
    }

    /**
     * Records an I10 success and moves on at once: to I12 when ULSD is on, otherwise to the
     * customer Q1.
     */
    public final void handleISuccess(Task task) {

        final String methodName = "in handleISuccess";
        AppLog.debug(TAG, methodName);

        selectedTractor.setI10SmsStatus(1);
        // On I10 success the I12 status is set to -1, which the I12 handlers later overwrite
        // with 0, 1 or 2.
        selectedTractor.setI12SmsStatus(-1);

        AppLog.debug(TAG, "I registration with Tele Dev no successful, so now will register Tele-Device with Customer" );

        tractorDao.updateMachine(selectedTractor);

            if (hasOtherDevice) {

                AppLog.verbose(TAG, "in handleI10SuccessTractor. ULSD_SWITCH_ON so going to I12");

                // I12SmsTask waits while this is -1, so it is reset before sendI12Sms.
                AppState.getInstance().setI12Response(-1);

                sendI12Sms();
            }
            else {

                AppLog.verbose(TAG, "in handleI10SuccessTractor. ULSD SWITCH ON so going to Q1 - customer register");
                sendQ1SmsToPairCustomer();
            }

        // These run after the next send has already opened its own dialog and set currentTask, so
        // whether cancelProgressDialog closes anything depends on isSameTask comparing this I10
        // task with the new one.
        this.i10InProgress = false;
        cancelProgressDialog(task);
    }

    /**
     * Records an I12 failure reply, shows the failure text and ends the I12 wait.
     */
    public final void handleI12Fail(Task task) {

        final String methodName = "in handleI12Fail";

        AppLog.error(TAG, methodName);

        // Unlike the I10 handlers, the I12 outcome is stored in the I12 status rather than the
        // I10 status.
        selectedTractor.setI12SmsStatus(0);
        statusText.setText(appContext.getString(R.string.send_info_failed));

        tractorDao.updateMachine(selectedTractor);

        // Ends I12SmsTask's polling loop at its next check.
        this.i12InProgress = false;
        cancelProgressDialog(task);
    }

    /**
     * Records a wrong hour meter reply to I12 as I12 status 2 and ends the I12 wait.
     */
    public final void handleI12ReceivedWrongHMV(Task task) {

        final String methodName = "in handleI12ReceivedWrongHMV";

        AppLog.debug(TAG, methodName);

        selectedTractor.setI12SmsStatus(2);
        statusText.setText(appContext.getString(R.string.wrong_hr_meter_val));
        tractorDao.updateMachine(selectedTractor);

        this.i12InProgress = false;

        cancelProgressDialog(task);
    }

    /**
     * Records an I12 success, closes its dialog and lets sendSmsForRegistration choose the next
     * command from the stored statuses. For example, with the field-kit switch off, ULSD on and
     * dealer status 1, the new I12 status of 1 leads straight to the customer Q1.
     */
    public final void handleI12Success(Task task) {

        final String methodName = "in handleI12Success";
        AppLog.debug(TAG, methodName);

        selectedTractor.setI12SmsStatus(1);

        AppLog.debug(TAG, "I registration with Tele Dev no successful, so now will register Tele-Device with Customer" );


        tractorDao.updateMachine(selectedTractor);

        this.i12InProgress = false;
        cancelProgressDialog(task);

        AppLog.debug(TAG, "in handleI12Success. FIELD_KIT_SWITCH_ON, so going for Q1 - custRegister");
        sendSmsForRegistration();

    }

    /**
     * Final step of a pairing confirmed by broadcast: clears field errors, closes the dialog,
     * stops the countdown, lifts the back block, shows the registered text and closes the screen
     * four seconds later.
     */
    public final void handleTractorRegistered(final Task task) {

        final String methodName = "in handleTractorRegistered()";

        AppLog.debug(TAG, methodName);

        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The errors set by showNotRegisteredErrors are removed because the entry is
                    // now paired.
                    clearErrors();

                    cancelProgressDialog(task);

                    // Without this the countdown would keep ticking, set isFinalBack back to true
                    // while the Q1 reply value is still -1, and its onFinish would then mark the
                    // entry unregistered.
                    cancelTimer();
                    AppLog.verbose(TAG, methodName+". in handleTractorRegistered. finishing activity");

                    isFinalBack = Boolean.FALSE;
                    AppLog.debug(TAG, methodName+". FLAG_BACK_NOT_ALLOWED made false");

                    statusText.setText(appContext.getString(R.string.registered_with_customer));

                    finishAfterDelay();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the field-kit switch is turned off: it hides the hour meter row and sets the pair
     * button text to customerName2.
     */
    public final void showRegisterControls() {

        // factoryFit true makes sendSmsForRegistration leave out I10 and areValuesProper skip the
        // hour meter checks.
        factoryFit = true;

        mLlContentLayout.setVisibility(View.GONE);

        // The register button is shown and enabled only when the tractor's factory fit flag is 0; otherwise
        // it keeps its current visibility, but its text is still replaced.
        if (selectedTractor.getFactoryFit() == 0) {
            pairButton.setVisibility(View.VISIBLE);
            pairButton.setEnabled(true);
        }

        pairButton.setText(customerName2);

        // With the hour meter row hidden, the keyboard action on these fields becomes Done.
        mEtDealerCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEtCountryCodeTU.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    // ---- from TractorUpdateActivity.3.java

    public String mCountryCode;
    /**
     * isNumDuplicate fills these three from the inputs on each pair click. sendAppendedI10Sms and
     * sendI12Sms address their SMS to mCountryCode plus mDeviceNumber, and areValuesChanged
     * compares them with the stored entry, so both depend on isNumDuplicate having run first.
     */
    public String mDeviceNumber;
    public String mSerialNumber;
    public String mEnteredText;
    /**
     * Label texts read in initUI; mNext becomes the pair button text for an entry without factory
     * fit that is not registered.
     */
    public String mNext;
    public String mCustomerpair;
    /**
     * Bound in initUI to the tele device number input; its trimmed text becomes mDeviceNumber and
     * is validated as a numeric value of 7 to 15 characters.
     */
    public EditText mEtDealerCode;
    public EditText mEtCountryCodeTU;
    public EditText mEtSerialNumberTU;
    public EditText mEtHourMeterValTU;
    public SwitchCompat mSwitchFieldKit;
    public SwitchCompat mSwitchULSDFuelSender;
    /**
     * Row holding the hour meter input; it is visible only while the field-kit switch is on.
     */
    public LinearLayout mLlContentLayout;
    public Context mContext;
    public Resources mResources;
    public Activity mActivity;
    public AlertDetails mSelectedTractorMU;
    public ArrayList<String> mPendingMobNoList;
    public List<String> mExistingSerialNumbers;
    public List<String> mExistingDeviceNumbers;
    public BroadcastReceiver wrongHmvReceiver;
    public BroadcastReceiver customerSuccessReceiver;
    public BroadcastReceiver customerFailReceiver;
    public BroadcastReceiver dealerReceiverThree;
    public BroadcastReceiver customerWrongHmvReceiver;
    public BroadcastReceiver dealerFailReceiver;

    /**
     * Binds the views and fills them from selectedTractor, so it must run after onCreate has set
     * resources, appContext and selectedTractor. A null selectedTractor throws partway through,
     * and the catch at the end leaves the rest of the screen unset.
     */
    public final void initUI() {
        try {
            setTitle(resources.getString(R.string.tractor_profile));
            pairButton = (Button) findViewById(R.id.pair_Button);
            // A pair click first lifts the back block, then runs the permission and pairing chain.
            pairButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isFinalBack = Boolean.FALSE;
                    AppLog.debug(TAG, "in onClick. FLAG_BACK_NOT_ALLOWED made false");
                    pairClicked();
                }
            });

            statusText = (TextView) findViewById(R.id.mTvBottomMsgBoxMU);
            mEtDealerCode = (EditText) findViewById(R.id.mEtTelDevNoTU);
            mEtCountryCodeTU = (EditText) findViewById(R.id.mEtCountryCodeTU);

            // Each watcher is attached only after its field is bound, because it calls
            // addTextChangedListener on that field.
            addMobileNumberWatcher();

            mEtSerialNumberTU = (EditText) findViewById(R.id.mETSrNoMU);
            mEtHourMeterValTU = (EditText) findViewById(R.id.mEtHourMeterValMU);

            addSerialNumberWatcher();

            ImageView mIvEdit = (ImageView) findViewById(R.id.mIvEdit);
            mIvEdit.setVisibility(View.VISIBLE);
            // Tapping the edit icon turns on the back block so that leaving asks for confirmation,
            // and unlocks the inputs and switches that initUI locks for an entry that is not in
            // registration status 0.
            mIvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isFinalBack = Boolean.TRUE;
                    AppLog.debug(TAG, "FLAG_BACK_NOT_ALLOWED made true");
                    enableInputs();
                    mEtDealerCode.setBackgroundResource(R.drawable.active_underline);
                    mEtSerialNumberTU.setBackgroundResource(R.drawable.active_underline);
                    mEtHourMeterValTU.setBackgroundResource(R.drawable.active_underline);

                    mSwitchULSDFuelSender.setEnabled(true);
                    mSwitchFieldKit.setEnabled(true);
                    customerSwitch.setEnabled(true);
                }
            });
            TextView header = (TextView) findViewById(R.id.mHeaderMachineProfile);
            mLlContentLayout = (LinearLayout) findViewById(R.id.ll_4th_row_below_box_machine_update);
            mLlContentLayout.setVisibility(View.GONE);
            mSwitchFieldKit = (SwitchCompat) findViewById(R.id.mSwitchFieldKit);
            mSwitchULSDFuelSender = (SwitchCompat) findViewById(R.id.mSwitchULSDFuelSenderTU);

            // The log text mentions the ULSD sender, but the switch state is read from
            // getUlsdFuelSenderOn(): 1 means checked and hasOtherDevice true, any other value means
            // unchecked and false.
            AppLog.debug(TAG, "in initUI. mSelectedTractor.getIsULSDFuelSender(): " + selectedTractor.getUlsdFuelSenderOn());

            if (selectedTractor.getUlsdFuelSenderOn() == 1) {
                AppLog.debug(TAG, "in initUI. getIsULSDFuelSender 1, so mSwitchULSDFuelSender checked");
                mSwitchULSDFuelSender.setChecked(true);
                hasOtherDevice = true;
            } else {
                AppLog.debug(TAG, "in initUI. getIsULSDFuelSender 0, so mSwitchULSDFuelSender checked");

                mSwitchULSDFuelSender.setChecked(false);
                hasOtherDevice = false;
            }

            // initUi sets the field-kit switch from the stored factory fit flag before the
            // listener below is attached, so the initial state does not run showHourMeterInput or
            // showRegisterControls.
            initUi();

            mSwitchFieldKit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Field kit on shows the hour meter row, and the serial field's keyboard
                    // action becomes Next so it leads on to further input.
                    if (isChecked) {
                        showHourMeterInput();

                        mEtSerialNumberTU.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                        AppLog.debug(TAG, "in onCheckedChanged. in if-checked");
                    } else {
                        showRegisterControls();

                        mEtSerialNumberTU.setImeOptions(EditorInfo.IME_ACTION_DONE);

                        AppLog.debug(TAG, "in onCheckedChanged. in else-checked");
                    }
                }
            });

            // Only hasOtherDevice and the keyboard action change here; the stored ULSD flag is
            // updated later, when areValuesChanged runs on a pair click.
            mSwitchULSDFuelSender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        activity.hasOtherDevice = true;
                        mEtSerialNumberTU.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    } else {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        activity.hasOtherDevice = false;
                        mEtSerialNumberTU.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                }
            });

            // The header shows the stored serial number, and the inputs start with the stored
            // country code, device number and serial.
            header.setText(selectedTractor.getSerialNumber());
            mEtCountryCodeTU.setText(selectedTractor.getCountryCode());
            mEtDealerCode.setText(selectedTractor.getTeleDeviceNo());
            mEtSerialNumberTU.setText(selectedTractor.getSerialNumber());

            // A registration status of 0 marks the entry as not registered. Only then is the pair button
            // shown. For any other value, every input and switch is locked and the button stays in
            // the layout but is not visible.
            if (selectedTractor.getRegistrationStatus() == 0) {
                showNotRegisteredErrors();
                pairButton.setVisibility(View.VISIBLE);
            } else {
                pairButton.setVisibility(View.INVISIBLE);
                mEtCountryCodeTU.setEnabled(false);
                mEtDealerCode.setEnabled(false);
                mEtSerialNumberTU.setEnabled(false);
                mSwitchFieldKit.setEnabled(false);
                mSwitchULSDFuelSender.setEnabled(false);
                mEtHourMeterValTU.setEnabled(false);
            }

            mNext = appContext.getString(R.string.next);
            mCustomerpair = appContext.getString(R.string.pair_label);

            // Not factory fit: the pair button is turned into a next button
            if (selectedTractor.getFactoryFit() == 0) {
                mEtHourMeterValTU.setText(selectedTractor.getHourMeterValue());

                // This applies only to entries that are not factory fit and whose registration status is
                // not 1. Such entries always get the Next label, and the status text depends on
                // the nested checks. If none of them match, the status text is left unchanged.
                if (selectedTractor.getRegistrationStatus() != 1) {
                    if (selectedTractor.getI10SmsStatus() == 1) {
                        // Both branches show the same "info complete" message. An I10 status of
                        // 1 with the ULSD flag other than 0 and an I12 status other than 1 shows no message.
                        if (selectedTractor.getUlsdFuelSenderOn() == 0) {
                            AppLog.debug(TAG, "no-factory fit, not registered. sending i10 info complete");
                            statusText.setText(appContext.getString(R.string.send_info_complete));
                        } else if (selectedTractor.getI12SmsStatus() == 1) {
                            AppLog.debug(TAG, "no-factory fit, not registered. sending i10 info complete");
                            statusText.setText(appContext.getString(R.string.send_info_complete));
                        }
                    } else if (selectedTractor.getDealerRegistrationStatus() == 1) {
                        AppLog.debug(TAG, "in initUI. Pair made Next. only dealer register complete");
                        statusText.setText(appContext.getString(R.string.registered_with_dealer));
                    }

                    // Next replaces the pair label here even when initUi already set next_label,
                    // so these entries end up showing mNext.
                    AppLog.debug(TAG, "no-factory fit, not registered. Pair made Next");
                    pairButton.setText(mNext);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns true when the entered numbers clash with each other or with another record, setting
     * an error on the offending field, and false otherwise. As a side effect it copies the trimmed
     * country code, device number and serial into mCountryCode, mDeviceNumber and mSerialNumber,
     * which later steps rely on. Checks run in order: device number equal to serial, the dealer's
     * own number, a customer's phone, then other machines.
     */
    public final boolean isNumDuplicate() {
        AppLog.debug(TAG, "in isNumDuplicate");

        try {
            // Each value is trimmed, so surrounding spaces do not make two otherwise equal numbers
            // differ.
            mCountryCode = mEtCountryCodeTU.getText().toString().trim();
            mDeviceNumber = mEtDealerCode.getText().toString().trim();
            AppLog.debug(TAG, "in isNumDuplicate. mDeviceNumber made: " + mDeviceNumber);
            mSerialNumber = mEtSerialNumberTU.getText().toString().trim();

            // For example, a device number of 3456789 with serial 3456789 is rejected here, before
            // any repository read.
            if (mDeviceNumber.equals(mSerialNumber)) {
                mEtDealerCode.setError(resources.getString(R.string.numbers_equal_error));
                mEtSerialNumberTU.setError(resources.getString(R.string.numbers_equal_error));
                AppLog.debug(TAG, "in isNumDuplicate. duplicate returning true 0");
                return true;
            } else if (mDeviceNumber.equals(AppUtils.getDealerMobNoOnly(appContext)) &&
                    mCountryCode.equals(AppUtils.getDealerCountryCode(appContext))) {
                // The dealer check needs both parts to match: the dealer's number under a
                // different country code passes on to the next checks.
                mEtDealerCode.setError(resources.getString(R.string.toast_number_already_use_of_dealer));
                mEtDealerCode.requestFocus();
                AppLog.debug(TAG, "in isNumDuplicate. duplicate returning true 1");
                return true;
            } else {
                // loadSerialNumbers() must fill deviceIdList before the contains call. If the
                // list is still null, the resulting exception is caught and the method returns
                // true.
                loadSerialNumbers();
                if (deviceIdList.contains(mDeviceNumber)) {
                    mEtDealerCode.setError(resources.getString(R.string.number_exist_as_cust_mob_number));
                    mEtDealerCode.requestFocus();

                    AppLog.debug(TAG, "in isNumDuplicate. duplicate returning true 2");
                    return true;
                } else {
                    // The status line is cleared before the machine checks.
                    statusText.setText("");
                    AppLog.debug(TAG, "in isNumDuplicate. now next will check for machines' tel dev no and serial no");
                    // loadOtherDevices appends without clearing, so each click adds the same
                    // entries again; contains gives the same answer, but the lists grow with every
                    // click.
                    loadOtherDevices();
                    // The device number text is looked up among other machines' serial numbers,
                    // and the country code joined to it among their stored numbers. For example,
                    // country code 12 and device 3456789 give the key 123456789, which matches a
                    // machine stored with country code 12 and device 3456789. Both matches give
                    // the combined message; either one alone gives its own message.
                    if ((deviceIdLists.contains(mEtDealerCode.getText().toString().trim())) &&
                            (deviceNumberList
                                    .contains(mEtCountryCodeTU.getText().toString().trim() +
                                            mEtDealerCode.getText().toString().trim()))) {
                        mEtDealerCode.setError(appContext.getString(R.string.toast_serial_tele_device_number_duplicate));
                        mEtDealerCode.requestFocus();

                        AppLog.debug(TAG, "in isNumDuplicate. duplicate returning true 3");
                        return true;
                    } else if (deviceIdLists.contains(mEtDealerCode.getText().toString().trim())) {
                        mEtDealerCode.setError(appContext.getString(R.string.toast_serial_number_duplicate));
                        mEtDealerCode.requestFocus();
                        AppLog.debug(TAG, "in isNumDuplicate. duplicate returning true 4");
                        return true;
                    } else if (deviceNumberList.contains(mEtCountryCodeTU.getText().toString().trim() +
                            mEtDealerCode.getText().toString().trim())) {
                        mEtDealerCode.setError(appContext.getString(R.string.toast_tele_device_number_duplicate));
                        mEtDealerCode.requestFocus();
                        AppLog.debug(TAG, "in isNumDuplicate. duplicate returning true 5");
                        return true;
                    }

                    AppLog.debug(TAG, "in isNumDuplicate. at last, nothing matched, returning false");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(TAG, "in isNumDuplicate. Exception: " + e.getMessage());
            return true;
        }
    }


    /**
     * Entry point for the pair button. The permission check either continues straight to
     * onContinuePairClicked or waits for the user; either way the button is disabled for three
     * seconds so a double tap does not start two sends.
     */
    public final void pairClicked() {
        AppLog.debug(TAG, "in pairClicked");

        checkSMSPermission();
        enablePairAfterDelay();
    }

    // Request permission to send SMS
    public final void requestSmsPermission() {
        // Request code 98 must match the case checked in onRequestPermissionsResult, which
        // continues pairing on a grant and closes the screen otherwise.
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.SEND_SMS},
                98);
    }


    /**
     * Sends the I10 SMS carrying the hour meter value.
     */
    public final void sendAppendedI10Sms() {
        // The SMS goes to the number held in mCountryCode and mDeviceNumber from the last pair
        // click, not to the number stored on the entry as the Q1 sends use. Its sent report starts
        // SmsRegistrationTask through i10SmsSentReceiver.
        try {
            AppLog.verbose(TAG, "in sendISMS. sending appended I10");

            // Only the dot is removed: validation allows exactly one digit after it, so 1234.5
            // becomes 12345, ten times the entered value, and the body becomes I10=12345.
            String HourMeterValStr = mEtHourMeterValTU.getText().toString().trim().replace(".","");

            // Create intents for when the SMS is sent and delivered
            PendingIntent sentPI = PendingIntent.getBroadcast(appContext, 0, new Intent(
                    "BROADCAST_SMS_SENT_I10"), 0);
            // The request code is 0 and the actions are fixed strings that match the filters
            // registered in onStart; reports that arrive while the screen is stopped find those
            // receivers unregistered.
            PendingIntent deliveredPI = PendingIntent.getBroadcast(appContext, 0,
                    new Intent("BROADCAST_SMS_DELIVER_I10"), 0);

            String sms = "I10" + "=" + HourMeterValStr;
            final I10Task task = new I10Task(selectedTractor);

            // The dialog opens before the send so currentTask and the stored waiting task already
            // point at this I10 step when the sent and delivered reports arrive.
            showProgressDialog(task, appContext.getString(R.string.sending_information));
            startTimeout(task, this);
            alert = task;
            // Send I10 SMS to the tractor
            SmsUtils.sendSms(appContext, mCountryCode + mDeviceNumber, null, sms, sentPI, deliveredPI);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends I12 to the on-screen number: I12=1 when ULSD is on and I12=0 when it is off. The sent
     * report starts I12SmsTask through i12SmsSentReceiver.
     */
    public final void sendI12Sms() {
        try {
            AppLog.verbose(TAG, "in sendISMS. sending I12");

            // Create intents for when the SMS is sent and delivered
            PendingIntent sentPI = PendingIntent.getBroadcast(appContext, 0, new Intent("BROADCAST_SMS_SENT_I12"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(appContext, 0,
                    new Intent("BROADCAST_SMS_DELIVER_I12"), 0);
            String sms;

            if (hasOtherDevice) {
                sms = "I12=1";
            } else {
                sms = "I12=0";
            }

            final I12Task task = new I12Task(selectedTractor);
            showProgressDialog(task, appContext.getString(R.string.sending_information));
            startTimeout(task, this);
            alert = task;

            // Send I12 SMS to the tractor
            SmsUtils.sendSms(appContext, mCountryCode + mDeviceNumber, null, sms, sentPI, deliveredPI);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Registers the tractor with the customer (Q1)
    public final void sendQ1SmsToPairCustomer() {
        // Sends the customer Q1 to the stored device number and opens a dialog whose task type
        // depends on the zero run tested below. The sent report starts the two-minute countdown in
        // customerSmsSentReceiver.
        try {
            AppLog.verbose(TAG, "in sendQ1SmsForCustNoToPairTractor");
            // Create intents for when the SMS is sent and delivered
            PendingIntent sentPI = PendingIntent.getBroadcast(appContext,
                    0, new Intent("BROADCAST_SMS_SENT_CUST"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(appContext,
                    0, new Intent("BROADCAST_SMS_DELIVER_CUST"), 0);

            // The body is the customer number with its prefix, the customer's phone number, then today's date,
            // the time in hours and minutes, and the time zone offset, separated by commas.
            String smsBody = "Q1=" + selectedTractor.getCustomerCountryCode() + selectedTractor
                    .getCustomerPhoneNo() + "," + DateUtil.getTodayDateString() + "," +
                    DateUtil.getCurrentTimeHm() +
                    "," + DateUtil.getCurrentTimeZoneOffset();

            // For example, customer country code 12 and phone 3456789 give a body that starts with
            // Q1=123456789, followed by the date, time and offset fields.
            AppLog
                    .verbose(TAG,
                            "in sendQ1SmsForCustNoToPairTractor. sending SMS: " + smsBody);

            // A customer phone number containing ten zeros is treated as an unregister request, so an
            // unregister task is tracked instead of a register task. The SMS itself is the same
            // either way.
            if (selectedTractor.getCustomerPhoneNo().contains("0000000000")) {

                final TractorUnRegisterTask task = new TractorUnRegisterTask(this.selectedTractor);
                showProgressDialog(task, appContext.getString(R.string.registering_with_customer));
                startTimeout(task, this);
                alert = task;

            } else {

                final TractorRegisterTask task = new TractorRegisterTask(this.selectedTractor);
                showProgressDialog(task, appContext.getString(R.string.registering_with_customer));
                startTimeout(task, this);
                alert = task;
            }

            // Q1 messages go to the number stored on the tractor entry (country code plus
            // device number), not to the number entered on screen. Edits that have not been saved do
            // not change where they go.
            SmsUtils.sendSms(appContext,
                    selectedTractor.getCountryCode() + selectedTractor.getTeleDeviceNo(), null,
                    smsBody,
                    sentPI, deliveredPI);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Registers the tractor with the dealer (Q1)
    public final void sendQ1SmsToPairDealer() {
        // Sends the dealer Q1, carrying the dealer's own country code and number from AppUtils, to
        // the stored device number. Its sent report starts DealerPairingTask, which on success
        // goes on to the customer Q1.
        try {
            AppLog.verbose(TAG,
                    "in sendQ1SmsForDealerNoPairTractor. in dealer pair not complete");

            // Create intents for when the SMS is sent and delivered
            PendingIntent sentPI = PendingIntent.getBroadcast(appContext,
                    0, new Intent("BROADCAST_SMS_SENT_DEALER"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(appContext,
                    0, new Intent("BROADCAST_SMS_DELIVER_DEALER"), 0);

            String smsBody =
                    "Q1=" + AppUtils.getDealerCountryCode(appContext) + AppUtils
                            .getDealerMobNoOnly(appContext)
                            + "," + DateUtil.getTodayDateString() + "," +
                            DateUtil.getCurrentTimeHm() +
                            "," + DateUtil.getCurrentTimeZoneOffset();

            final DealerRegisterTask task = new DealerRegisterTask(this.selectedTractor);
            showProgressDialog(task, appContext.getString(R.string.registering_with_dealer));
            startTimeout(task, this);
            alert = task;
            // Register with dealer before creating pair
            SmsUtils.sendSms(appContext,
                    selectedTractor.getCountryCode() + selectedTractor.getTeleDeviceNo(), null,
                    smsBody,
                    sentPI, deliveredPI);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Registers the tractor with the dealer (Q1) before the I12 SMS
    public final void sendQ1SmsToPairDealerBeforeI12() {
        // Same body and destination as sendQ1SmsToPairDealer, but its own broadcast actions route
        // the sent report to dealerSmsSentBeforeI12Receiver, which starts
        // DealerPairingBeforeI12Task and continues with I12 on success.
        try {
            AppLog.verbose(TAG,
                    "in sendQ1SmsForDealerNoPairTractor_BeforeI12. in dealer pair not complete");

            // Create intents for when the SMS is sent and delivered
            PendingIntent sentPI = PendingIntent.getBroadcast(appContext,
                    0, new Intent("BROADCAST_SMS_SENT_DEALER_BeforeI12"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(appContext,
                    0, new Intent("BROADCAST_SMS_DELIVER_DEALER_BeforeI12"), 0);

            String smsBody =
                    "Q1=" + AppUtils.getDealerCountryCode(appContext) + AppUtils
                            .getDealerMobNoOnly(appContext)
                            + "," + DateUtil.getTodayDateString() + "," +
                            DateUtil.getCurrentTimeHm() +
                            "," + DateUtil.getCurrentTimeZoneOffset();

            final DealerRegisterTask task = new DealerRegisterTask(this.selectedTractor);
            showProgressDialog(task, appContext.getString(R.string.registering_with_dealer));
            startTimeout(task, this);
            alert = task;

            // Register with dealer before creating pair
            SmsUtils.sendSms(appContext,
                    selectedTractor.getCountryCode() + selectedTractor.getTeleDeviceNo(), null,
                    smsBody,
                    sentPI, deliveredPI);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- from TractorUpdateActivity.4.java

    public List<String> pendingList;
    public boolean ulsdSwitchOn;
    public BroadcastReceiver coverageReceiver;
    public BroadcastReceiver dataSentReceiver;
    public BroadcastReceiver finalMessageReceiver;
    public BroadcastReceiver dealerServiceFailReceiver;
    public BroadcastReceiver customerPromptReceiver;

    /**
     * Sends the next SMS in the pairing sequence. The order is dealer pairing, then I10 (field kit
     * only), then I12 (ULSD only), then Q1 to the customer. A dealer status other than 1 means
     * dealer pairing is not done yet, so it is always tried first.
     */
    public final void sendSmsForRegistration() {
        // Each branch picks the first unfinished step, and the handler that completes that step
        // calls back into this sequence or moves on itself.
        try {
            AppLog.debug(TAG, "in sendSMSForRegistration");
            // factoryFit is true while the field-kit switch is off; this branch has no I10 step.
            if (factoryFit) {
                if (hasOtherDevice) {
                    AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + IS_ULSD_SWITCH_ON");
                    // For example, dealer status 1 with I12 status 0 sends I12, and when
                    // handleI12Success records that I12 succeeded, its call back here sends the
                    // customer Q1.
                    if (selectedTractor.getDealerRegistrationStatus() != 1) {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + IS_ULSD_SWITCH_ON. getRegisterStatusWithDealer not SUCCESSFUL(Not 1). So pairing with dealer-BeforeI12");
                        sendQ1SmsToPairDealerBeforeI12();
                    } else if (selectedTractor.getI12SmsStatus() != 1) {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + IS_ULSD_SWITCH_ON. getI12SmsStatus not SUCCESSFUL(1) i.e. sending info not complete. So pairing with customer-Q1");
                        AppState.getInstance().setI12Response(-1);
                        sendI12Sms();
                    } else {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + IS_ULSD_SWITCH_ON. getI12SmsStatus SUCCESSFUL(1), so first I12 first & then Q1");
                        sendQ1SmsToPairCustomer();
                    }
                } else {
                    // With the field-kit switch off and ULSD off only the customer Q1 is sent; no
                    // dealer status is checked.
                    AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + ULSD SWITCH OFF, pairing with customer. only Q1");
                    sendQ1SmsToPairCustomer();
                }
            } else {
                AppLog.verbose(TAG, "in sendSMSForRegistration. else FIELD KIT ON");
                // Example with the field-kit switch on and ULSD on: dealer status 1, I10 status 1
                // and I12 status 0 lead to sendI12Sms.
                if (hasOtherDevice) {
                    AppLog.verbose(TAG, "in sendSMSForRegistration. in FIELD KIT ON + IS_ULSD_SWITCH_ON");
                    if (selectedTractor.getDealerRegistrationStatus() != 1) {
                        sendQ1SmsToPairDealer();
                    } else if (selectedTractor.getI10SmsStatus() != 1) {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in inner else. for send I10 SMS");
                        AppState.getInstance().setI10Response(-1);
                        sendAppendedI10Sms();
                    } else if (selectedTractor.getI12SmsStatus() != 1) {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in inner else. for send I12 SMS");
                        AppState.getInstance().setI12Response(-1);
                        sendI12Sms();
                    } else {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. I-SMS complete, trying to register with Customer");
                        sendQ1SmsToPairCustomer();
                    }
                } else {
                    AppLog.verbose(TAG, "in sendSMSForRegistration. in FIELD KIT ON + ULSD SWITCH OFF, pairing with customer. only Q1");
                    if (selectedTractor.getDealerRegistrationStatus() != 1) {
                        sendQ1SmsToPairDealer();
                    } else if (selectedTractor.getI10SmsStatus() != 1) {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. in inner else. for send I10 SMS");
                        AppState.getInstance().setI10Response(-1);
                        sendAppendedI10Sms();
                    } else {
                        AppLog.verbose(TAG, "in sendSMSForRegistration. I-SMS complete, trying to register with Customer");
                        sendQ1SmsToPairCustomer();
                    }
                }
            }
            // The inputs are locked after whichever send ran; the send methods catch their own
            // exceptions, so this runs even when a send failed.
            mEtDealerCode.setEnabled(false);
            mEtCountryCodeTU.setEnabled(false);
            mEtSerialNumberTU.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the same error on the device number, country code and serial fields. The text watchers
     * clear the device and serial errors as soon as those fields are edited; the country code
     * error stays until clearErrors runs.
     */
    public final void showNotRegisteredErrors() {
        mEtDealerCode.setError(resources.getString(R.string.not_registered_label));
        mEtCountryCodeTU.setError(resources.getString(R.string.not_registered_label));
        mEtSerialNumberTU.setError(resources.getString(R.string.not_registered_label));
    }

    /**
     * Sets the field-kit switch and factoryFit from the stored factory fit flag. Any value other
     * than 1 is treated as field kit on: the hour meter row is shown and filled from the entry.
     */
    public final void initUi() {

        try {
            // When factory fit is 1 the field-kit switch is left off and the method returns before the
            // content is shown.
            if (selectedTractor.getFactoryFit() == 1) {
                mSwitchFieldKit.setChecked(false);
                factoryFit = true;
                return;
            }
            mSwitchFieldKit.setChecked(true);
            factoryFit = false;
            mLlContentLayout.setVisibility(View.VISIBLE);
            AppLog.debug(TAG, "in initUi. hourMeterValue: " + selectedTractor.getHourMeterValue());
            if (selectedTractor.getHourMeterValue() != null) {
                mEtHourMeterValTU.setText(selectedTractor.getHourMeterValue());
            }
            // A finished dealer step changes the pair button to next_label; initUI may then
            // overwrite it with mNext for an unregistered entry.
            if (selectedTractor.getDealerRegistrationStatus() == 1) {
                AppLog.debug(TAG, "in initUI. As IS_FIELD_KIT_SWITCH_OFF = false and getRegisterStatusWithDealer=1. Making Pair as Next");
                pairButton.setText(appContext.getString(R.string.next_label));
                return;
            }
            AppLog.debug(TAG, "in initUI. As IS_FIELD_KIT_SWITCH_OFF = false but getRegisterStatusWithDealer: " + selectedTractor.getDealerRegistrationStatus());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the input area and focuses the hour meter. The pair button is shown and enabled only
     * when factory fit is 1.
     */
    public final void showHourMeterInput() {
        // Runs when the field-kit switch is turned on: it shows the hour meter row and focuses it.
        factoryFit = false;
        mLlContentLayout.setVisibility(View.VISIBLE);
        mEtHourMeterValTU.requestFocus();
        if (selectedTractor.getFactoryFit() == 1) {
            pairButton.setVisibility(View.VISIBLE);
            pairButton.setEnabled(true);
        }
        mEtDealerCode.setImeOptions(5);
        mEtCountryCodeTU.setImeOptions(5);
    }

    /**
     * Shown by onBackPressed while the back block is on. The button with id btn_yes_setting_save
     * only closes the dialog and stops the countdown, keeping the screen open; btn_no_setting_save
     * returns RESULT_OK and closes the screen.
     */
    public final void showBackPressPopUp() {
        try {
            AppLog.info(TAG, "in showPopUp");
            final Dialog dialog = new Dialog(appContext);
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
                    cancelTimer();
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            // Errors that are not exceptions are caught too and only logged.
            AppLog.error(TAG, "in catch Throwable in showPopUp");
        }
    }

    /**
     * Opens a new non-cancelable progress dialog for a step, records the step as currentTask and
     * stores its type as the machine's waiting task. Nothing happens while the activity is
     * finishing, so currentTask then keeps its old value.
     */
    public final void showProgressDialog(Task task, String str) {
        AppLog.debug(TAG, "in showProgressDialog");
        try {
            // appContext is this activity, assigned in onCreate, which is what makes the cast
            // possible.
            if (!((Activity) appContext).isFinishing()) {
                progressDialog = new ProgressDialog(new ContextThemeWrapper(appContext, R.style.Theme_AppCompat_Dialog));
                // The progress accumulator restarts at 0 for each new step.
                hourMeterValue = 0.0f;
                AppLog.debug(TAG, "in showProgressDialog pdProgress 0 if. pdProgress: " + hourMeterValue);
                if (str == null) {
                    progressDialog.setMessage(appContext.getString(R.string.progress_dialog_msg));
                } else {
                    progressDialog.setMessage(str);
                }
                // The user cannot dismiss it; only cancelProgressDialog with a matching task, or
                // onDestroy, closes it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(1);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setIndeterminate(false);
                progressDialog.setTitle(appContext.getString(R.string.progress_dialog_title));
                AppLog.debug(TAG, "in showProgressDialog. id: " + task.getTractor().getMachineId() + "...... task.getType().toString(): " + task.getType().toString());
                // The delivered receivers update the progress text only while this stored waiting
                // task is non-empty.
                AppUtils.setWaitingTask(appContext, task.getTractor().getMachineId(), task.getType().toString());
                currentTask = task;
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when the SEND_SMS rationale should be explained. The button with id
     * btn_no_require_permission closes the dialog and asks for the permission; the one with id
     * btn_yes_require_permission cancels it and finishes the activity.
     */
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
                    AppLog.debug(TAG, "in showRequirePermissionPopUp. Dialog YES clicked");
                    dialog.dismiss();
                    requestSmsPermission();
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLog.debug(TAG, "in showRequirePermissionPopUp. Dialog NO clicked");
                    dialog.cancel();
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showToast(String str) {
        Toast.makeText(appContext, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Two-minute wait for the customer Q1 reply, started by customerSmsSentReceiver after it set
     * AppState.customerQ1Response to -1. Each one-second tick advances the progress and checks the
     * reply; onFinish handles the case where no reply came.
     */
    public final void startRegistrationCountdownTimer() {
        AppLog.debug(TAG, "in startRegistrationCountdownTimer");
        try {
            // 120000 ms in 1000 ms ticks gives 120 ticks, the same two minutes the AsyncTask waits
            // use.
            countDownTimer = new CountDownTimer(120000, 1000) {
                @Override // android.os.CountDownTimer
                public void onFinish() {
                    isTimerRunning = false;
                    // Only a wait whose latest tick still saw no reply reaches this branch; a
                    // handled reply cancels the timer and sets the flag false.
                    if (isFinalBack) {
                        try {
                            LocalBroadcastManager.getInstance(appContext)
                                    .unregisterReceiver(i10FailReceiver);
                        } catch (Exception e) {
                            AppLog.error(TAG, "in catch in onFinish. Finally msg not received");
                            e.printStackTrace();
                        }
                        LocalBroadcastManager.getInstance(appContext)
                                .registerReceiver(i10FailReceiver,
                                        new IntentFilter("com_jd_dealer.ACTION_MACHINE_REGISTERED"));
                        AppLog.debug(TAG, "in onFinish. Finally msg not received");
                        // No reply within two minutes: the entry is marked unregistered, the
                        // fields are marked, the back block is lifted and the inputs are unlocked.
                        selectedTractor.setRegistrationStatus(0);
                        if (tractorDao.updateMachine(selectedTractor) < 1L) {
                            AppLog.debug(TAG, "in onFinish. REGISTRATION_UNSUCCESSFUL status failed to update on DB");
                        }
                        showNotRegisteredErrors();
                        isFinalBack = Boolean.FALSE;
                        AppLog.debug(TAG, "FLAG_BACK_NOT_ALLOWED made false");
                        enableInputs();
                        // A customer phone number that contains this run of zeros finishes with an
                        // unregister task. Any other number finishes with a register task.
                        if (selectedTractor.getCustomerPhoneNo().contains("0000000000")) {
                            TractorUnRegisterTask unregisterTask = new TractorUnRegisterTask(selectedTractor);
                            cancelProgressDialog(unregisterTask);
                        } else {
                            TractorRegisterTask registerTask = new TractorRegisterTask(selectedTractor);
                            cancelProgressDialog(registerTask);
                        }
                        // A delivered SMS without a reply shows one message; an undelivered one
                        // shows the out-of-coverage message.
                        if (customerSmsDelivered) {
                            statusText.setText(appContext.getString(R.string.sms_deliver_but_no_reply_tractor));
                        } else {
                            statusText.setText(appContext.getString(R.string.out_of_coverage_label_tractor));
                        }
                    }
                }

                @Override // android.os.CountDownTimer
                public void onTick(long j) {
                    // cancelTimer cancels only while this is true.
                    isTimerRunning = true;
                    // 120 ticks of 0.8333 fill the progress bar to 100 over the two minutes
                    hourMeterValue = hourMeterValue + 0.8333333f;
                    progressDialog.setProgress((int) hourMeterValue);
                    // In the code, AppState.customerQ1Response stays -1 until a reply arrives. A value of 1
                    // takes the success branch and 0 takes the failure branch. Any other value
                    // only stops the timer, without updating the tractor.
                    if (AppState.customerQ1Response != -1) {
                        // A reply has arrived, so the back block is lifted before the result is
                        // applied.
                        isFinalBack = Boolean.FALSE;
                        int mode = AppState.customerQ1Response;
                        // A reply of 1 completes the pairing: registration 1, unpair 0, dealer
                        // status 2, I10 status 0 and I12 status -1. With the dealer status no
                        // longer 1, a later sendSmsForRegistration starts again from dealer
                        // pairing, except with the field-kit switch off and ULSD off, which goes
                        // straight to Q1.
                        if (mode == 1) {
                            selectedTractor.setRegistrationStatus(1);
                            selectedTractor.setUnpairStatus(0);
                            selectedTractor.setDealerRegistrationStatus(2);
                            selectedTractor.setI10SmsStatus(0);
                            selectedTractor.setI12SmsStatus(-1);
                            if (tractorDao.updateMachine(selectedTractor) < 1L) {
                                AppLog.debug(TAG, "in onTick. REGISTRATION_SUCCESSFUL status failed to update in DB");
                            }
                            finishAfterDelay();
                            isFinalBack = Boolean.FALSE;
                            AppLog.debug(TAG, "FLAG_BACK_NOT_ALLOWED made false");
                            TractorRegisterTask registerTask = new TractorRegisterTask(selectedTractor);
                            cancelProgressDialog(registerTask);
                            enableInputs();
                            statusText.setText(appContext.getString(R.string.registered_with_customer));
                            finishAfterDelay();
                        } else if (mode == 0) {
                            AppLog.debug(TAG, "in onTick. in else if. ETController.Q1_RESPONSE_TRACTOR_REGISTER =  Constants.REGISTRATION_UNSUCCESSFUL(0)");
                            selectedTractor.setRegistrationStatus(0);
                            if (tractorDao.updateMachine(selectedTractor) < 1L) {
                                AppLog.debug(TAG, "in onTick. REGISTRATION_UNSUCCESSFUL status failed to update in DB");
                            }
                            showNotRegisteredErrors();
                            // After a refused pairing the back block stays on, so leaving asks for
                            // confirmation, and the inputs are unlocked for another try.
                            isFinalBack = Boolean.TRUE;
                            AppLog.debug(TAG, "FLAG_BACK_NOT_ALLOWED made true");
                            TractorRegisterTask registerTask = new TractorRegisterTask(selectedTractor);
                            cancelProgressDialog(registerTask);
                            enableInputs();
                            AppLog.warning(TAG, "in else. smsStatusMsg is " + appContext.getString(R.string.out_of_coverage_label_tractor));
                            statusText.setText(appContext.getString(R.string.out_of_coverage_label_tractor));
                        }
                        // The timer is cancelled now and again from a posted runnable, and the
                        // return skips the line below that would set the back block again.
                        countDownTimer.cancel();
                        handler.post(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                countDownTimer.cancel();
                            }
                        });
                        return;
                    }
                    // While no reply has arrived, back presses ask for confirmation.
                    isFinalBack = Boolean.TRUE;
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes selectedTractor and reports success only when updateMachine returns 1 or more; a
     * lower result or an exception gives false, and onContinuePairClicked then explains the
     * failure through checkWhyUpdateFailed.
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

    /**
     * Called back for a task passed to startTimeout; it shows the data-not-sent text and closes
     * the dialog if that task is still the current one.
     */
    @Override
    public void onTimeout(Task task) {

        statusText.setText(getString(R.string.data_not_sent_label));
        cancelProgressDialog(task);
    }

    // ---- from TractorUpdateActivity.5.java

    public String serialNumber, deviceNumber, countryCode;
    /**
     * Set by each countdown tick and cleared by onFinish; cancelTimer reads it.
     */
    public boolean isTimerRunning;
    /**
     * areValuesChanged sets it when a change in that call also reset a registration or SMS status.
     */
    public boolean isSMSSent;

    /**
     * Clears the device number error as soon as the text changes, so a validation or duplicate
     * error disappears once the user edits the field.
     */
    public final void addMobileNumberWatcher() {
        mEtDealerCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mEtDealerCode.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Same for the serial field.
     */
    public final void addSerialNumberWatcher() {
        mEtSerialNumberTU.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mEtSerialNumberTU.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * With the back block on, back opens the confirmation popup instead of leaving.
     */
    @Override
    public void onBackPressed() {
        AppLog.debug(TAG, "in onBackPressed");
        // isFinalBack is a boxed Boolean, so unboxing it while it is null throws here.
        if (isFinalBack) {
            AppLog.debug(TAG, "in FLAG_BACK_NOT_ALLOWED");
            showBackPressPopUp();
        } else {
            AppLog.debug(TAG, "in onBackPressed.in else");
            super.onBackPressed();
        }
    }

    /**
     * setContentView comes first because initUI looks up views in this layout; appContext and
     * activity are this activity, and the repositories and AppState are singletons fetched here.
     */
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
                // With no extras, selectedTractor stays null and initUI still runs. Only an
                // exception during the lookup finishes the activity.
                if (getIntent().getExtras() != null) {
                    // The extra is read as a string id, and whatever getMachineById returns
                    // becomes selectedTractor for initUI to read.
                    selectedTractor = tractorDao.getMachineById(getIntent().getExtras()
                            .getString(AppKeys.selectedTractorIdFromCustomerDetailKey));
                } else {
                    AppLog.error(TAG, "in onCreate. getIntent().getExtras() null");
                }

            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(TAG, "in onCreate. Exception: " + e.getMessage());
                // finish does not stop this method, so initUI still runs after it.
                finish();
            }
            initUI();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try, so it is reached even when setup throws.
        waitForResult(this);
    }


    /**
     * Unregisters the local receivers and closes any open dialog. Every call sits in one try, so
     * if one unregistration throws, the rest and the dialog dismissal are skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            AppLog.debug(TAG, "in onDestroy. mTractorRegisteredBR, mTractorRegisteredBR mISuccessBR mIReceivedWrongHMVBR mI10FailBR unRegistered");

            LocalBroadcastManager.getInstance(this).unregisterReceiver(tractorRegisteredReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dealerRegisteredReceiver2);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wrongHmvReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(firstSuccessReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(customerSuccessReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(customerFailReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dealerReceiverThree);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(customerWrongHmvReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wrongHmvReceiver2);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(registeredFailReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(tractorUnpairedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dealerRegisteredReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(i10FailReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(i12SuccessReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(i12FailReceiver);

            if (progressDialog != null && progressDialog.isShowing()) {
                AppLog.info(TAG, "in onDestroy. mProgressDialog.dismiss calling");
                progressDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only request code 98, used by requestSmsPermission, is handled; any other code is ignored. A
     * grant continues pairing and a refusal closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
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


    /**
     * Registers the ten SMS sent and delivered receivers with the activity's own registerReceiver,
     * since the PendingIntent broadcasts come from the platform rather than from
     * LocalBroadcastManager. onStop removes them, so reports that arrive while the screen is
     * stopped are not handled here.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            AppLog.debug(TAG, "in inOnStart. all 4 Cust-Dealer sent-deliver Registered");
            registerReceiver(customerSmsSentReceiver, new IntentFilter("BROADCAST_SMS_SENT_CUST"));
            registerReceiver(customerSmsDeliveredReceiver, new IntentFilter("BROADCAST_SMS_DELIVER_CUST"));
            registerReceiver(dealerSmsSentReceiver, new IntentFilter("BROADCAST_SMS_SENT_DEALER"));
            registerReceiver(dealerSmsDeliveredReceiver, new IntentFilter("BROADCAST_SMS_DELIVER_DEALER"));

            registerReceiver(i10SmsSentReceiver, new IntentFilter("BROADCAST_SMS_SENT_I10"));
            registerReceiver(i10SmsDeliveredReceiver, new IntentFilter("BROADCAST_SMS_DELIVER_I10"));
            registerReceiver(dealerSmsSentBeforeI12Receiver, new IntentFilter("BROADCAST_SMS_SENT_DEALER_BeforeI12"));
            registerReceiver(dealerSmsDeliveredBeforeI12Receiver, new IntentFilter("BROADCAST_SMS_DELIVER_DEALER_BeforeI12"));
            registerReceiver(i12SmsSentReceiver, new IntentFilter("BROADCAST_SMS_SENT_I12"));
            registerReceiver(i12SmsDeliveredReceiver, new IntentFilter("BROADCAST_SMS_DELIVER_I12"));
            AppLog.debug(TAG, "in onStart. all 8 Cust-Dealer for tractor sent-deliver Registered");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of onStart. All ten unregistrations share one try, so an exception stops the rest.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            AppLog.debug(TAG, "in onStop. all 4 Cust-Dealer sent-deliver unRegistered");
            unregisterReceiver(customerSmsSentReceiver);
            unregisterReceiver(customerSmsDeliveredReceiver);
            unregisterReceiver(dealerSmsSentReceiver);
            unregisterReceiver(dealerSmsDeliveredReceiver);
            unregisterReceiver(i10SmsSentReceiver);
            unregisterReceiver(i10SmsDeliveredReceiver);
            unregisterReceiver(dealerSmsSentBeforeI12Receiver);
            unregisterReceiver(dealerSmsDeliveredBeforeI12Receiver);
            unregisterReceiver(i12SmsSentReceiver);
            unregisterReceiver(i12SmsDeliveredReceiver);
            AppLog.debug(TAG, "in onStop. all 8 Cust-Dealer for tractor sent-deliver unRegistered");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the field values held in mSerialNumber, mDeviceNumber and mCountryCode with the loaded
     * record, copies every difference into selectedTractor, and returns true if anything
     * changed. isSMSSent is reset first so that it ends up true only when a change in this call
     * sets it; any exception is printed and the value found so far is returned.
     */
    public final boolean areValuesChanged() {
        // Each block below can only add changes: isValueChanged starts false, and after the serial
        // comparison every later block sets it true or leaves it.
        AppLog.debug(TAG, "in areValuesChanged");
        boolean isValueChanged = false;
        isSMSSent = false;
        try {
            // The record's serial number is compared with mSerialNumber. Changing which field feeds
            // mSerialNumber changes what counts as an edit here.
            if (!selectedTractor.getSerialNumber().equals(mSerialNumber)) {
                AppLog.debug(TAG, "in areValuesChanged. mSerialNumber diff. returning false");
                selectedTractor.setSerialNumber(mSerialNumber);
                isValueChanged = true;
            } else {
                isValueChanged = false;
            }

            AppLog.debug(TAG, "in areValuesChanged. mSelectedTractor.getTele_device_no(): "
                    + selectedTractor.getTeleDeviceNo() + " ......and mDeviceNumber: " + mDeviceNumber);
            // A change to either the device number or the country code rewrites both fields on the
            // record and resets the registration status to 0. Either change also sets isSMSSent.
            if (!selectedTractor.getTeleDeviceNo().equals(mDeviceNumber)
                    || !selectedTractor.getCountryCode().equals(mCountryCode)) {
                AppLog.debug(TAG, "in areValuesChanged. mDeviceNumber diff. returning false");
                selectedTractor.setCountryCode(mCountryCode);
                selectedTractor.setTeleDeviceNo(mDeviceNumber);
                selectedTractor.setRegistrationStatus(0);
                isSMSSent = true;
                isValueChanged = true;
            }

            //If FACTORY FIT is checked ON
            if (factoryFit) {
                // With factory fit on, any non-zero stored hour meter counts as already set. Only
                // a stored 0 is treated as a switch, and it resets hour meter status to -1 and
                // the I10 status to 0.
                if (selectedTractor.getFactoryFit() != 0) {
                    AppLog.verbose(TAG, "in areValuesChanged. FactoryFit values same as 0, no change");
                } else {
                    AppLog.debug(TAG, "in areValuesChanged. FactoryFit value changed to 1");
                    // The stored entry switches from field kit to factory fit: dealer status -1,
                    // I10 status 0 and registration 0. With ULSD on, the next sequence therefore
                    // starts with dealer pairing; with ULSD off it goes straight to Q1.
                    selectedTractor.setFactoryFit(1);
                    selectedTractor.setDealerRegistrationStatus(-1);
                    selectedTractor.setI10SmsStatus(0);
                    selectedTractor.setRegistrationStatus(0);
                    isSMSSent = true;
                    isValueChanged = true;
                }
            } else if (selectedTractor.getFactoryFit() == 1) {
                AppLog.debug(TAG, "in areValuesChanged. FactoryFitValueChanged value changed to 0");
                selectedTractor.setFactoryFit(0);
                // The trimmed text is stored as typed, dot included.
                selectedTractor.setHourMeterValue(mEtHourMeterValTU.getText().toString().trim());
                // The status and I10 status are reset only when the registration status was 1 before this
                // call. Otherwise they are left as they were.
                if (selectedTractor.getRegistrationStatus() == 1) {
                    AppLog.debug(TAG, "in areValuesChanged. FactoryFitValueChanged value changed to 0. in if previous register success block");
                    selectedTractor.setRegistrationStatus(0);
                    selectedTractor.setI10SmsStatus(2);
                    selectedTractor.setDealerRegistrationStatus(0);
                }

                isSMSSent = true;
                isValueChanged = true;
            } else {
                AppLog.debug(TAG, "in areValuesChanged. in last else");
                String s = mEtHourMeterValTU.getText().toString().trim();
                // The comparison uses the trimmed text, so "12.5 " and "12.5" count as the same.
                // If hourMeterValue is null, equals returns false and the value is treated as changed.
                if (s.equals(selectedTractor.getHourMeterValue())) {
                    AppLog.debug(TAG, "in areValuesChanged. in last else. hourMeterValue also same");
                } else {
                    AppLog.debug(TAG, "in updateInto.... hourMeterValue null/diff. DB hourMeterValue: " + selectedTractor.getHourMeterValue());

                    selectedTractor.setHourMeterValue(s);
                    selectedTractor.setRegistrationStatus(0);
                    selectedTractor.setDealerRegistrationStatus(2);
                    isSMSSent = true;
                    isValueChanged = true;
                }
            }

            // For fuel sender
            if (hasOtherDevice) {
                AppLog.debug(TAG, "in areValuesChanged. mSwitchULSDFuelSender currently checked");
                // ULSD turned on sets I12 status 0 so the sequence includes I12; turned off, the
                // else branch below sets it to -1. Either change counts even when nothing else
                // changed.
                if (selectedTractor.getUlsdFuelSenderOn() == 0) {
                    AppLog.debug(TAG, "but previously not checked, so there's change. set valuesChanged = true");
                    isValueChanged = true;
                    selectedTractor.setUlsdFuelSenderOn(1);
                    selectedTractor.setI12SmsStatus(0);
                    isSMSSent = true;
                } else {
                    AppLog.debug(TAG, "and also previously was checked. so no change");
                }

            } else {
                AppLog.debug(TAG, "in areValuesChanged. mSwitchULSDFuelSender currently not checked");
                if (selectedTractor.getUlsdFuelSenderOn() == 1) {
                    AppLog.debug(TAG, "but previously checked, so there's change. set valuesChanged = true");
                    isValueChanged = true;
                    selectedTractor.setUlsdFuelSenderOn(0);
                    selectedTractor.setI12SmsStatus(-1);
                    isSMSSent = true;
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
     * Checks the inputs and returns false if any check fails, setting an error on each failing
     * field and requesting focus, so focus ends on the last failing field. The serial, country
     * code and device number are checked on every call; the hour meter only while the field-kit
     * switch is on.
     */
    public final boolean areValuesProper() {
        AppLog.debug(TAG, "in areValuesProper");
        boolean isValueChecked = true;
        boolean flagFine = true;
        try {
            // The fields are checked in this order; when several fail, the last failing one keeps
            // focus unless the hour meter also fails.
            List<EditText> editTextList = new ArrayList<>();

            editTextList.add(mEtSerialNumberTU);
            editTextList.add(mEtCountryCodeTU);
            editTextList.add(mEtDealerCode);
            for (EditText editText : editTextList) {
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    editText.requestFocus();
                    editText.setError(appContext.getString(R.string.field_cannot_be_empty_label));
                    flagFine = false;
                } else if (editText == mEtDealerCode) {
                    // The device number must be numeric with 7 to 15 characters: 3456789 passes,
                    // 123456 is too short.
                    int length = editText.getText().toString().trim().length();
                    if (!(15 >= length && length >= 7) ||
                            !AppUtils.isStringNumeric(editText.getText().toString().trim())) {
                        editText.requestFocus();
                        editText.setError(appContext.getString(R.string.mobile_number_invalid_label));
                        flagFine = false;
                    }
                } else if (editText == mEtCountryCodeTU) {
                    // AppUtils.isCountryCodeWrong decides; the text is passed untrimmed here,
                    // unlike the other checks.
                    if (AppUtils.isCountryCodeWrong(editText.getText().toString())) {
                        editText.requestFocus();
                        editText.setError(appContext.getString(R.string.country_code_invalid));
                        flagFine = false;
                    }
                }
            }

            // The result of the three fields carries into the hour meter checks, which can only
            // turn it false.
            isValueChecked = flagFine;

            // Hour meter value is checked only when factory fit is off
            if (!factoryFit) {
                String s = mEtHourMeterValTU.getText().toString().trim();

                if (TextUtils.isEmpty(s)) {
                    mEtHourMeterValTU.requestFocus();
                    mEtHourMeterValTU.setError(appContext.getString(R.string.field_cannot_be_empty_label));
                    isValueChecked = false;
                } else {
                    // The hour meter needs exactly one digit after a single dot and must not
                    // exceed 99999: 12.5 passes, while 12.55, 12, .5 and 12. fail.
                    if (s.endsWith(".") || s.startsWith(".")) {
                        mEtHourMeterValTU.requestFocus();
                        mEtHourMeterValTU.setError(appContext.getString(R.string.value_should_contain_atleast_one_dot));
                        isValueChecked = false;
                    } else if (s.contains(".")) {
                        String[] splitValue = s.split("\\.");
                        // For 1.2.3 the split gives three parts; the error is shown here and the
                        // parse below then throws, which makes the result false.
                        if (!(splitValue.length == 2)) {
                            mEtHourMeterValTU.requestFocus();
                            mEtHourMeterValTU.setError(appContext.getString(R.string.value_should_contain_atleast_one_dot));
                        } else {
                            if (splitValue[1].length() > 1) {
                                mEtHourMeterValTU.requestFocus();
                                mEtHourMeterValTU.setError(appContext.getString(R.string.value_should_contain_atleast_one_dot));
                                flagFine = false;
                            }
                        }
                        isValueChecked = flagFine;
                    } else {
                        if (!s.contains(".")) {
                            mEtHourMeterValTU.requestFocus();
                            mEtHourMeterValTU.setError(appContext.getString(R.string.value_should_contain_atleast_one_dot));
                            isValueChecked = false;
                        }
                    }

                    try {
                        double v = Double.parseDouble(s);

                        // Values above 99999 are refused: 99999.9 fails, 99999.0 passes.
                        if (v > 99999) {
                            AppLog.debug(TAG, "wrong hmv value more than 999999");
                            mEtHourMeterValTU.requestFocus();
                            mEtHourMeterValTU.setError(appContext.getString(R.string.value_cant_b_more_than));
                            isValueChecked = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mEtHourMeterValTU.requestFocus();
                        mEtHourMeterValTU.setError(appContext.getString(R.string.proper_value_needed));
                        isValueChecked = false;
                    }

                }
            }
            AppLog.debug(TAG, "in areValuesProper. returning : " + isValueChecked);

        } catch (Exception e) {
            // On an unexpected exception the result falls back to the outcome of the field checks.
            isValueChecked = flagFine;
            e.printStackTrace();
        }
        return isValueChecked;
    }

    /**
     * Closes the progress dialog only when the activity is not finishing, the given task matches
     * currentTask through isSameTask and the dialog is showing; it then resets the progress
     * accumulator and removes the task. In every other case nothing changes, including the stored
     * task.
     */
    public final void cancelProgressDialog(Task task) {
        AppLog.debug(TAG, "in cancelProgressDialog");
        try {
            if (!((Activity) appContext).isFinishing()) {
                if (task.isSameTask(currentTask)) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // The accumulator returns to 0 so the next dialog's progress starts from
                        // the beginning.
                        hourMeterValue = 0;
                        progressDialog.cancel();
                        // removeTask runs only after the dialog was actually closed, with the task
                        // itself as the argument.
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
     * Cancels the countdown now and again from a posted runnable; both calls check isTimerRunning,
     * so nothing is touched before the first timer has started.
     */
    public final void cancelTimer() {
        AppLog.debug(TAG, "in cancelTimer");

        try {
            if (isTimerRunning) {
                countDownTimer.cancel();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isTimerRunning) {
                            countDownTimer.cancel();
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

    /**
     * Granted: pairing continues at once. Refused before with a rationale to show: the explanation
     * dialog opens. Otherwise: the system request, answered in onRequestPermissionsResult.
     */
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


    /**
     * Explains a failed save from the lists filled by isNumDuplicate: serial and device number
     * both found give the combined message on the device field, the serial alone marks the serial
     * field, the device number alone marks the device field, and with neither only a log line is
     * written.
     */
    public final void checkWhyUpdateFailed() {
        try {

            AppLog.debug(TAG, "in checkWhyUpdateFailed. in if. update Failed");
            if (deviceIdLists.contains(mSerialNumber)) {
                if (deviceNumberList.contains(mDeviceNumber)) {
                    Toast.makeText(appContext, appContext.getString(R.string.toast_serial_tele_device_number_duplicate), Toast.LENGTH_LONG).show();
                    mEtDealerCode.setError(appContext.getString(R.string.duplicate_field_label));
                    mEtDealerCode.requestFocus();
                } else {
                    Toast.makeText(appContext, appContext.getString(R.string.toast_serial_number_duplicate), Toast.LENGTH_LONG).show();
                    mEtSerialNumberTU.setError(appContext.getString(R.string.duplicate_field_label));
                    mEtSerialNumberTU.requestFocus();
                }
            } else if (deviceNumberList.contains(mDeviceNumber)) {
                Toast.makeText(appContext, appContext.getString(R.string.toast_tele_device_number_duplicate), Toast.LENGTH_LONG).show();
                mEtDealerCode.setError(appContext.getString(R.string.duplicate_field_label));
                mEtDealerCode.requestFocus();
            }
            AppLog.debug(TAG, "Failed to insert Tractor Details");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public BroadcastReceiver dealerRegisteredReceiver2;
    public BroadcastReceiver firstSuccessReceiver;
    public BroadcastReceiver wrongHmvReceiver2;


    public BroadcastReceiver deliverI10Receiver;

    // ---- from TractorUpdateActivity.6.java



    public List<String> existingSerialNumbers;


    public boolean dealerSmsDone;
    public boolean customerSmsDone;
    public boolean coverageCheckInProgress;



    public BroadcastReceiver tractorRegisterReceiver;
    public BroadcastReceiver dealerReceiver;
    public BroadcastReceiver failureReceiver;

    /**
     * Validates the form, saves any changes, then either sends the registration SMS or shows a
     * toast. A tractor whose registration status is 0 is re-sent even when nothing changed.
     */
    public final void onContinuePairClicked() {
        AppLog.debug(TAG, "in continuePairClicked");
        try {
            // dealerSmsDone stops a running countdown before a new attempt.
            if (dealerSmsDone) {
                countDownTimer.cancel();
            }
            // The order matters: areValuesProper runs first, and only a passing check reaches
            // isNumDuplicate, which copies the inputs into mCountryCode, mDeviceNumber and
            // mSerialNumber that areValuesChanged compares next.
            if (areValuesProper() && !isNumDuplicate()) {
                if (areValuesChanged()) {
                    AppLog.debug(TAG, "in continuePairClicked. values changed. updating");
                    if (updateTractorInDb()) {
                        // After a save, an SMS goes out only when customerSmsDone is set or the
                        // entry is unregistered. For example, flipping only the ULSD switch on a
                        // registered entry keeps registration 1, so the change is saved and a
                        // toast is shown without any send.
                        if (customerSmsDone || selectedTractor.getRegistrationStatus() == 0) {
                            //  Function called either if changes saved in DB or nothing changed, but REGISTRATION_UNSUCCESSFUL
                            sendSmsForRegistration();
                        } else {
                            AppLog.debug(TAG, "in continuePairClicked. all values same as old. Already paired toast showing");
                            Toast.makeText(appContext, appContext.getString(R.string.changes_saved), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A save that changed no rows is explained from the lists filled by
                        // isNumDuplicate.
                        checkWhyUpdateFailed();
                    }
                } else {
                    if (selectedTractor.getRegistrationStatus() == 0) {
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
     * Disables the pair button and re-enables it 3000 ms later; if posting fails, the button is
     * re-enabled at once.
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
        mEtDealerCode.setError(null);
        mEtCountryCodeTU.setError(null);
        mEtSerialNumberTU.setError(null);
    }

    /**
     * Unlocks the three text inputs and shows the pair button; the hour meter input and the
     * switches are left as they are.
     */
    public final void enableInputs() {
        mEtDealerCode.setEnabled(true);
        mEtCountryCodeTU.setEnabled(true);
        mEtSerialNumberTU.setEnabled(true);
        pairButton.setVisibility(View.VISIBLE);
    }

    /**
     * The pair button is disabled so no new send starts during the 4000 ms before finishRunnable
     * closes the screen.
     */
    public final void finishAfterDelay() {
        pairButton.setEnabled(false);
        AppLog.debug(TAG, "in finishActivityAfterSomeTime");
        handler.postDelayed(finishRunnable, 4000);
    }

    /**
     * Waits up to 2 minutes for the device reply, then maps the status value to the saved I12 status
     * value, the status text and the receivers.
     */
    public class I12SmsTask extends AsyncTask<Void, Void, Void> {
        public final String logTag = I12SmsTask.class.getSimpleName();
        /**
         * Built when the task is created, from the entry as it is then; cancelProgressDialog uses
         * it to close the I12 dialog.
         */
        public I12Task teleDeviceRegistrar = new I12Task(selectedTractor);

        public I12SmsTask() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.debug(logTag, "in onPreExecute for AsyncI12SMS");
            i12InProgress = true;
            // The two-minute callback is not removed when the loop ends early, so it still runs
            // later; by then cancelProgressDialog acts only if this task is still current and its
            // dialog still showing.
            handler.postDelayed(() ->

                    {
                        i12InProgress = false;
                        AppLog.debug(logTag, "in AsyncI12SMS. in code after timeout");
                        cancelProgressDialog(teleDeviceRegistrar);
                    }
                    , 2 * 60 * 1000);//2 min timer

        }

        @Override
        public Void doInBackground(Void... voids) {
            AppLog.debug(logTag, "in doInBackground for AsyncI12SMS");
            // Polls once a second until the status flag leaves -1 (SMS received) or the wait is cancelled
            while (AppState.getInstance().getI12Response() == -1
                    && i12InProgress) {
                try {
                    Thread.sleep(1 * 1000);//1 secs
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TractorUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        // Same step as the countdown: about 50 progress points per minute of
                        // waiting.
                        hourMeterValue = (hourMeterValue + 0.8333333F);
                        progressDialog.setProgress((int) hourMeterValue);
                    }
                });
            }
            AppLog.debug(logTag, "in doInBackground for AsyncI12SMS. After while. mETController.getFLAG_I_STATUS(): " + AppState.getInstance().getI12Response());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The reply value picks the branch: 1 success, -1 no reply before the wait ended, 0
            // failure, 2 wrong hour meter. Any other value only clears i12InProgress.
            if (AppState.getInstance().getI12Response() == 1) {
                AppLog.debug(logTag, "in onPostExecute in AsyncI12SMS in if(getFLAG_I_STATUS=1)");
                // The I12 status mirrors the outcome: 1 for success, 0 for no reply or failure,
                // 2 for a wrong meter value. It is saved to the repository in each branch.
                selectedTractor.setI12SmsStatus(1);
                AppLog.debug(logTag, "I registration with Tele Dev No successful, so now will register Tele-Device with Customer");
                tractorDao.updateMachine(selectedTractor);
                cancelProgressDialog(teleDeviceRegistrar);
                if (hasOtherDevice && !shownRegisterButton) {
                    statusText.setText(appContext.getString(R.string.send_info_complete2));
                } else {
                    statusText.setText(appContext.getString(R.string.send_info_complete));
                }
                // Success here closes the screen after four seconds rather than continuing to the
                // customer Q1.
                finishAfterDelay();
            } else if (AppState.getInstance().getI12Response() == -1) {
                AppLog.debug(logTag, " in if(getFLAG_I_STATUS= -1) i.e. SMS not received from tel dev");
                selectedTractor.setI12SmsStatus(0);
                // isCustomerRegistered chooses between the delivered-but-no-reply message and the
                // out-of-coverage message.
                if (isCustomerRegistered) {
                    statusText.setText(appContext.getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    statusText.setText(appContext.getString(R.string.out_of_coverage_label_tractor));
                }
                tractorDao.updateMachine(selectedTractor);
                cancelProgressDialog(teleDeviceRegistrar);

                // The reply receivers are registered again, each after its own guarded unregister,
                // so a reply that arrives after the wait can still update the entry.
                try
                {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(i12SuccessReceiver);
                }catch (Exception e)
                {
                    AppLog.error(logTag,"in catch in onPostExecute in AsyncI12SMS");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(appContext).registerReceiver(i12SuccessReceiver, new IntentFilter("com_jd_dealer.ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR"));
                try
                {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(wrongHmvReceiver);
                }catch (Exception e)
                {
                    AppLog.error(logTag,"in catch in onPostExecute in AsyncI12SMS");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(appContext).registerReceiver(wrongHmvReceiver, new IntentFilter("com_jd_dealer.ACTION_I12_RECEIVED_WRONG_HMV_TRACTOR"));
                try
                {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(i12FailReceiver);
                }catch (Exception e)
                {
                    AppLog.error(logTag,"in catch in onPostExecute in AsyncI12SMS");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(appContext).registerReceiver(i12FailReceiver, new IntentFilter("com_jd_dealer.ACTION_I12_FAIL_TRACTOR"));
            } else if (AppState.getInstance().getI12Response() == 0) {
                AppLog.debug(logTag, "in onPostExecute in AsyncI12SMS in if(getFLAG_I_STATUS=0) SMS have flag 0 i.e. failed");
                selectedTractor.setI12SmsStatus(0);
                statusText.setText(appContext.getString(R.string.send_info_failed));
                tractorDao.updateMachine(selectedTractor);
                cancelProgressDialog(teleDeviceRegistrar);
            } else if (AppState.getInstance().getI12Response() == 2) {
                AppLog.debug(logTag, "in onPostExecute in AsyncI12SMS in if(getFLAG_I_STATUS=2)");
                selectedTractor.setI12SmsStatus(2);
                statusText.setText(appContext.getString(R.string.wrong_hr_meter_val));
                tractorDao.updateMachine(selectedTractor);
                cancelProgressDialog(teleDeviceRegistrar);
            }
            i12InProgress = false;
            AppLog.debug(logTag, "in AsyncI12SMS. in onPostExe.. end");
        }

    }

    /**
     * Registers with the dealer first and waits up to 2 minutes for AppState.dealerQ1Response. On success it
     * saves dealer status 1, resets the status and moves on to invokeR1.
     */
    public class DealerPairingBeforeI12Task extends AsyncTask<Void, Void, Void> {
        public final String dealerLogTag = " " + DealerPairingBeforeI12Task.class.getSimpleName();
        /**
         * Created with the task so the dialog opened by sendQ1SmsToPairDealerBeforeI12 can be
         * matched and closed.
         */
        public DealerRegisterTask dealerRegistrar = new DealerRegisterTask(selectedTractor);

        public DealerPairingBeforeI12Task() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.debug(TAG + dealerLogTag, "in onPreExecute in AsyncPairWithDealer_BeforeI12");
            // Dealer status 2 is written before the wait and is replaced with 1 only when the dealer
            // status comes back as 1.
            selectedTractor.setDealerRegistrationStatus(2);
            customerRegistrationPending = true;
            // When the timeout fires it clears the pending flag and finishes the registrar. The
            // loop stops through isI12InProgressForDealer, and the result is taken from
            // AppState.dealerQ1Response.
            handler.postDelayed(() ->

                    {
                        AppLog.debug(TAG + dealerLogTag, "in AsyncPairWithDealer_BeforeI12. code after timeout");
                        customerRegistrationPending = false;
                        cancelProgressDialog(dealerRegistrar);
                    }
                    , 2 * 60 * 1000);//2 min timer
        }

        @Override
        public Void doInBackground(Void... voids) {
            AppLog.debug(TAG + dealerLogTag, "in doInBackground in AsyncPairWithDealer_BeforeI12");
            // Polls once a second until the dealer status is set or the wait is cancelled
            while (AppState.dealerQ1Response == 0
                    && i12InProgress) {
                try {
                    Thread.sleep(1 * 1000);//1 secs
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TractorUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        hourMeterValue = (hourMeterValue + 0.8333333F);
                        progressDialog.setProgress((int) hourMeterValue);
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
            // Any value other than 1 counts as no reply, including the 0 left when the wait ended.
            // dealerRegisteredReceiver is registered again so a late dealer-registered broadcast
            // can still continue the flow.
            if (AppState.dealerQ1Response != 1) {
                AppLog.debug(TAG, "in onPostExecute in AsyncPairWithDealer_BeforeI12 in else");
                try
                {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dealerRegisteredReceiver);
                }catch (Exception e)
                {
                    AppLog.error(TAG,"in catch in onPostExecute in AsyncPairWithDealer_BeforeI12 in else");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(appContext).registerReceiver(dealerRegisteredReceiver, new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR"));
                selectedTractor.setDealerRegistrationStatus(2);
                selectedTractor.setRegistrationStatus(0);
                if (tractorDao.updateMachine(selectedTractor) < 1) {
                    AppLog.error(TAG + dealerLogTag, "in AsyncPairWithDealer_BeforeI12. failed to update setRegisterStatusWithDealer(in else) in Db");
                }
                // isTractorRegistered chooses between the delivered-but-no-reply message and the
                // out-of-coverage message.
                if (isTractorRegistered) {
                    statusText.setText(appContext.getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    statusText.setText(appContext.getString(R.string.out_of_coverage_label_tractor));
                }
                cancelProgressDialog(dealerRegistrar);
            } else {
                AppLog.debug(TAG + dealerLogTag, "in onPostExecute in AsyncPairWithDealer_BeforeI12 in if");
                // Success: dealer status 1 and registration 0 are stored, then the I12 reply is
                // reset to -1 and I12 is sent.
                selectedTractor.setDealerRegistrationStatus(1);
                selectedTractor.setRegistrationStatus(0);
                if (tractorDao.updateMachine(selectedTractor) < 1) {
                    AppLog.error(TAG + dealerLogTag, "in AsyncPairWithDealer_BeforeI12. failed to update setRegisterStatusWithDealer(1) in Db");
                }
                statusText.setText(appContext.getString(R.string.registered_with_dealer));
                AppLog.debug(TAG + dealerLogTag, "Registration with Dealer complete. Now ");
                pairButton.setText(customerName);

                cancelProgressDialog(dealerRegistrar);

                AppState.getInstance().setI12Response(-1);
                sendI12Sms();

            }
            // Cleared after either outcome.
            customerRegistrationPending = false;
            AppLog.debug(TAG + dealerLogTag, "in AsyncPairWithDealer_BeforeI12. in onPostExecute. end");
        }

    }

    // ---- from TractorUpdateActivity.7.java

    public boolean activityReady;
    public boolean dealerSmsReceived;
    public List<String> deviceNumbers;
    public BroadcastReceiver successReceiver;
    public BroadcastReceiver failReceiver;

    /**
     * Waits up to two minutes for the I10 reply and is started by i10SmsSentReceiver. The outcome
     * is stored as the I10 status and, on success, the flow moves on to I12 when ULSD is on or to
     * the customer Q1 otherwise.
     */
    public class SmsRegistrationTask extends AsyncTask<Void, Void, Void> {

        public I10Task smsHelper;

        public SmsRegistrationTask() {
            // The helper is built in the constructor from the entry as it is then, and is used to
            // close the I10 dialog.
            smsHelper = new I10Task(selectedTractor);
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.debug(TAG, "in onPreExecute for AsyncI10SMS");
            // Set before the timeout is posted; the loop below runs only while it stays true.
            i10InProgress = true;
            // time out after 2 minutes
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    i10InProgress = false;
                    AppLog.debug(TAG, "in AsyncI10SMS. in code after timeout");
                    cancelProgressDialog(smsHelper);
                }
            }, 2 * 60 * 1000L);

        }

        @Override
        public Void doInBackground(Void... arg0) {
            AppLog.debug(TAG, "in doInBackground for AsyncI10SMS");
            // Polls once a second while the I10 reply is still -1 and the wait is active,
            // advancing the progress bar on the UI thread each time.
            while ((AppState.getInstance().getI10Response() == -1)
                    && (i10InProgress)) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TractorUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        hourMeterValue = (hourMeterValue + 0.8333333f);
                        progressDialog
                                .setProgress((int) hourMeterValue);
                    }
                });
            }

            AppLog.debug(TAG,
                    "in doInBackground for AsyncI10SMS. After while. mETController.getFLAG_I_STATUS(): "
                            + AppState.getInstance().getI10Response());
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Reply values: 1 success, -1 no reply in time, 0 failure, 2 wrong hour meter; any
            // other value only clears i10InProgress.
            if (AppState.getInstance().getI10Response() == 1) {
                AppLog.debug(TAG,
                        "in onPostExecute in AsyncI10SMS in if(getFLAG_I_STATUS=1)");
                selectedTractor.setI10SmsStatus(1); // SMS sent without any error
                // I12 status -1 here is the value a later I12 outcome overwrites.
                selectedTractor.setI12SmsStatus(-1);
                AppLog.debug(TAG,
                        "I registration with Tele Dev no successful, so now will register Tele-Device with Customer");
                tractorDao.updateMachine(selectedTractor);
                cancelProgressDialog(smsHelper);

                TractorUpdateActivity activity = TractorUpdateActivity.this;
                if (activity.hasOtherDevice && !shownRegisterButton) {
                    statusText.setText(
                            appContext.getString(R.string.send_info_complete1));
                } else {
                    statusText.setText(
                            appContext.getString(R.string.send_info_complete));
                }

                if (hasOtherDevice) {
                    //reset for next time.
                    AppState.getInstance().setI12Response(-1);
                    sendI12Sms();
                } else {
                    sendQ1SmsToPairCustomer();
                }

            } else if (AppState.getInstance().getI10Response() == -1) {
                AppLog.debug(TAG,
                        "in onPostExecute in AsyncI10SMS in if(getFLAG_I_STATUS= -1) i.e. SMS not received from tel dev");
                selectedTractor.setI10SmsStatus(0);
                // dealerRegistered chooses between the delivered-but-no-reply message and the
                // out-of-coverage message.
                if (dealerRegistered) {
                    statusText.setText(
                            appContext.getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    statusText.setText(
                            appContext.getString(R.string.out_of_coverage_label_tractor));
                }
                tractorDao.updateMachine(selectedTractor);
                cancelProgressDialog(smsHelper);
                // unregister each receiver first so that it is not registered twice
                try {
                    LocalBroadcastManager.getInstance(appContext)
                            .unregisterReceiver(i12FailReceiver);

                } catch (Exception ex) {
                    AppLog.error(TAG, "in catch in onPostExecute in AsyncI10SMS");
                    ex.printStackTrace();
                }
                LocalBroadcastManager.getInstance(appContext)
                        .registerReceiver(i12FailReceiver,
                                new IntentFilter("com_jd_dealer.ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR"));
                try {
                    LocalBroadcastManager.getInstance(appContext)
                            .unregisterReceiver(customerFailReceiver);

                } catch (Exception ex) {
                    AppLog.error(TAG, "in catch in onPostExecute in AsyncI10SMS");
                    ex.printStackTrace();
                }
                LocalBroadcastManager.getInstance(appContext)
                        .registerReceiver(customerFailReceiver,
                                new IntentFilter("com_jd_dealer.ACTION_I10_RECEIVED_WRONG_HMV_TRACTOR"));

                try {
                    LocalBroadcastManager.getInstance(appContext)
                            .unregisterReceiver(customerWrongHmvReceiver);

                } catch (Exception ex) {
                    AppLog.error(TAG, "in catch in onPostExecute in AsyncI10SMS");
                    ex.printStackTrace();
                }
                LocalBroadcastManager.getInstance(appContext)
                        .registerReceiver(customerWrongHmvReceiver,
                                new IntentFilter("com_jd_dealer.ACTION_I_FAIL_TRACTOR"));
            } else if (AppState.getInstance().getI10Response() == 0) {
                AppLog.debug(TAG,
                        "in onPostExecute in AsyncI10SMS in if(getFLAG_I_STATUS=0) SMS have flag 0 i.e. failed");
                selectedTractor.setI10SmsStatus(0);
                statusText.setText(
                        appContext.getString(R.string.send_info_failed));
                tractorDao.updateMachine(selectedTractor);
                cancelProgressDialog(smsHelper);
            } else if (AppState.getInstance().getI10Response() == 2) {
                AppLog.debug(TAG,
                        "in onPostExecute in AsyncI10SMS in if(getFLAG_I_STATUS=2)");
                selectedTractor.setI10SmsStatus(2); // SMS report wrong HR meter value
                statusText.setText(
                        appContext.getString(R.string.wrong_hr_meter_val));
                tractorDao.updateMachine(selectedTractor);
                cancelProgressDialog(smsHelper);
            }
            i10InProgress = false;
            AppLog.debug(TAG, "in AsyncI10SMS. in onPostExe.. end");
        }

    }

    /**
     * Pairs the machine with the dealer through DealerRegisterTask. It waits up to two minutes,
     * polling AppState.dealerQ1Response, then records the outcome on the machine.
     */
    public class DealerPairingTask extends AsyncTask<Void, Void, Void> {
        public final String tag = " " + this.getClass().getSimpleName();
        public DealerRegisterTask dealerHelper;

        public DealerPairingTask() {
            // The helper is built with the task and matches the dialog opened by
            // sendQ1SmsToPairDealer.
            dealerHelper = new DealerRegisterTask(selectedTractor);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.debug(TAG + tag,
                    "in onPreExecute in AsyncPairWithDealer");
            // Dealer status 2 is set on the in-memory entry before the wait; it reaches storage
            // only when onPostExecute writes the entry.
            selectedTractor.setDealerRegistrationStatus(2);
            // The polling loop runs while this stays true; the two-minute callback and
            // onPostExecute clear it.
            customerRegistrationPending = true;

            // time out after 2 minutes
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug(TAG + tag,
                            "in AsyncPairWithDealer. code after timeout");
                    customerRegistrationPending = false;
                    cancelProgressDialog(dealerHelper);

                }
            }, 2 * 60 * 1000L);
        }

        @Override
        public Void doInBackground(Void... arg0) {
            AppLog.debug(TAG + tag,
                    "in doInBackground in AsyncPairWithDealer");
            // Polls once a second while the dealer reply is still 0 and the wait is active,
            // advancing the progress bar each time.
            while ((AppState.dealerQ1Response == 0)
                    && (customerRegistrationPending)) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TractorUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        hourMeterValue = (hourMeterValue + 0.8333333f);
                        progressDialog
                                .setProgress((int) hourMeterValue);
                    }
                });
            }

            AppLog.debug(TAG,
                    "in doInBackground in AsyncPairWithDealer. After while");

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            AppLog.debug(TAG + tag,
                    "in onPostExecute in AsyncPairWithDealer");
            // Only a reply of exactly 1 is success; any other value, including the 0 left by a
            // timeout, takes the else branch.
            if (AppState.dealerQ1Response == 1) {
                AppLog.debug(TAG + tag,
                        "in onPostExecute in AsyncPairWithDealer in if");
                selectedTractor.setDealerRegistrationStatus(1);
                selectedTractor.setDealerRegistrationStatus(0); // successful command so
                // response no longer pending

                if (tractorDao
                        .updateMachine(selectedTractor) < 1) {
                    AppLog.error(TAG
                            + tag,
                            "failed to update setRegisterStatusWithDealer(1) in Db");
                }

                statusText.setText(
                        appContext.getString(
                                R.string.registered_with_dealer));

                AppLog.debug(TAG + tag,
                        "Registration with Dealer complete. Now "
                );

                // change register button text to customer name!
                pairButton.setText(customerName);

                cancelProgressDialog(dealerHelper);
                // The I10 reply is reset, and the flow then continues straight to the customer Q1.
                AppState.getInstance().setI10Response(-1);

                sendQ1SmsToPairCustomer();
            } else {
                AppLog.debug(TAG,
                        "in onPostExecute in AsyncPairWithDealer in else");
                // unregister first so that the receiver is not registered twice
                try {
                    LocalBroadcastManager.getInstance(appContext)
                            .unregisterReceiver(i12SuccessReceiver);

                } catch (Exception ex) {
                    AppLog.error(TAG, "in catch in onPostExecute in AsyncPairWithDealer in else");
                    ex.printStackTrace();
                }
                LocalBroadcastManager.getInstance(appContext)
                        .registerReceiver(i12SuccessReceiver,
                                new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR"));
                selectedTractor.setDealerRegistrationStatus(2);
                selectedTractor.setDealerRegistrationStatus(0);
                if (tractorDao
                        .updateMachine(selectedTractor) < 1) {
                    AppLog.error(TAG
                            + tag,
                            "failed to update setRegisterStatusWithDealer(in else) in Db");
                }

                // i12SmsDelivered chooses between the delivered-but-no-reply message and the
                // out-of-coverage message.
                if (i12SmsDelivered) {
                    statusText.setText(
                            appContext.getString(
                                    R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    statusText.setText(
                            appContext.getString(
                                    R.string.out_of_coverage_label_tractor));
                }

                cancelProgressDialog(dealerHelper);
            }

            // Cleared after either outcome so the loop condition starts false for the next run.
            customerRegistrationPending = false;
            AppLog.debug(TAG + tag, "in AsyncPairWithDealer. in onPostExecute. end");
        }

    }
}
