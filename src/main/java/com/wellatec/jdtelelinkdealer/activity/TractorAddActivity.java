/*
 * Screen for entering a tractor's tele device number, country code, serial number and, with the
 * field kit switch on, an hour meter value, and then either saving the machine record as already
 * paired or pairing it by SMS. A pair attempt validates the form and rejects numbers already used
 * by the dealer, a customer or another machine. It then inserts or updates the record in
 * MachineRepository and lets sendQueryForRegistration pick the first unfinished step of the chain
 * dealer Q1, I10, I12, customer Q1. Each step opens a progress dialog tied to a Task and a send
 * timeout, and its sent receiver starts a 2-minute wait that polls a reply value in AppState. Each
 * outcome is written back to the record, so a later attempt resumes where the last one stopped,
 * and local broadcast receivers armed during a wait let late replies for this machine's id
 * continue the chain.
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
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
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
import app.alert.ui.TimeoutActivity;
import app.util.AppKeys;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DateUtil;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TimeoutCallback so that the send timeouts started with startTimeout(task, this)
 * report back through onTimeout. The fields below are shared by the click handlers, the SMS status
 * receivers, the background wait tasks and the registration timer, so most of the chain's state
 * lives on this instance.
 */
public class TractorAddActivity extends TimeoutActivity implements
        TimeoutActivity.TimeoutCallback {
    public static final String TAG = TractorAddActivity.class.getSimpleName();
    /**
     * Set to this activity in onCreate. It serves as the Context for strings, toasts, dialogs,
     * local broadcasts and repository access, and cancelProgressDialog and showProgressDialog cast
     * it back to Activity to check isFinishing.
     */
    public Context context;
    /**
     * The same activity as context, kept as an Activity for the ActivityCompat permission calls.
     */
    public Activity hostActivity;
    /**
     * Created in onCreate on the main thread. It runs the delayed finish, the 3-second button
     * re-enable, the 2-minute wait timeouts and the second registration-timer cancel, all on that
     * thread.
     */
    public Handler handler;
    /**
     * True by default, matching the unchecked field kit switch. showHourMeter sets it false and
     * hideHourMeter sets it true. While false, validateInputs also checks the hour meter, the
     * record stores factoryFit 0 with the hour meter text, and the chain runs dealer Q1 and I10
     * before the customer step.
     */
    public boolean fieldKitSwitchOff = true;
    /**
     * Delivery flags, one per SMS kind. Each sent receiver clears its flag, and the matching
     * deliver receiver sets it when the delivery report is RESULT_OK. When a wait ends without a
     * reply, the flag picks the message: delivered but no reply, or out of coverage.
     */
    public boolean cust_SMSDeliveredOk = false;
    public boolean dealer_SMSDeliveredOk = false;
    public boolean dealer_before_I12_SMSDeliveredOk = false;
    public boolean i10_SMSDeliveredOk = false;
    public boolean i12_SMSDeliveredOk = false;

    /**
     * While true, back opens the confirmation popup instead of leaving. pairClicked and the
     * success and unpair paths clear it, a customer reply of 0 sets it again, and the edit icon
     * sets it again before unlocking the form.
     */
    public boolean mBackPressNotAllowed = true;
    /**
     * Set true on the first tick of registrationTimer and false only in its onFinish. Every cancel
     * of registrationTimer is guarded by this flag, because the timer field stays null until the
     * first customer Q1 has been sent.
     */
    public boolean timerRunning = false;
    /**
     * True while ticks find no customer reply. A tick that sees a reply sets it false, so onFinish
     * reports a timeout only when the last tick before it still saw nothing.
     */
    public boolean countdownTicked = false;
    /**
     * Counters that are only incremented and logged: the first counts I10 and I12 waits that timed
     * out, the second counts late success broadcasts.
     */
    public int GLOBAL_COUNT_REGISTER_T = 0;
    public int GLOBAL_COUNT_T = 0;
    /**
     * Holds the most recently shown dialog; showProgressDialog replaces it for each step. The SMS
     * receivers and the wait tasks update its progress and message, so it must have been shown
     * before any of them run.
     */
    public ProgressDialog progressDialog;

    public EditText mEtTelDeviceNo, mEtCountryCode, mEtSerialNo, mEtHourMeterVal;
    public ImageView mEditImg;
    public TextView tvMessage;
    public Button mBtSave;
    public TextView mHeader;
    public SwitchCompat mSwitchFactoryKit, mSwitchULSDFuelSender;
    public CheckBox mCheckBoxAlreadyPair;
    public LinearLayout mRowHourMeter;
    public Resources resources;

    /**
     * Customer phone numbers, without country code, filled by loadCustomerNames. isNumberUnique
     * only calls contains() on it.
     */
    public ArrayList<String> customerNames = new ArrayList<>();
    /**
     * The AppState singleton. The I10 and I12 waits poll its i10Response and i12Response, and the
     * send paths reset them to -1 first.
     */
    public AppState registrationController;
    /**
     * Taken from AppState.currentCustomer in onCreate. Every save and update copies its name, id,
     * country code and phone into the machine record, and the customer Q1 text is built from those
     * copies.
     */
    public DeviceInfo selectedCustomer;
    /**
     * Null until the first successful insert, and after that the stored record reloaded by country
     * code and device number. Non-null makes later saves update instead of insert, makes
     * loadMachineSerialAndNumbers skip this machine, and supplies the id that every local receiver
     * compares with the broadcast extra.
     */
    public AlertDetails machine;
    /**
     * Filled by loadMachineSerialAndNumbers. Serial numbers hold each machine's serialNumber
     * field. Device numbers hold countryCode + teleDeviceNo, that is "+" + country code + number,
     * so lookups must build the same "+cc" + number form.
     */
    public List<String> machineSerialNumbers = new ArrayList<>(), machineDeviceNumbers = new ArrayList<>();
    /**
     * Customer-registration wait created by startRegistrationCountdownTimer. It is cancelled
     * through cancelTimer or directly when a new attempt starts.
     */
    public CountDownTimer registrationTimer;
    public MachineRepository machineDao;
    /**
     * Error text shown on the duplicate field when an insert or update is refused.
     */
    public String duplicateFieldLabel;
    /**
     * Button text set after dealer pairing succeeds, replacing the pair label while later steps
     * run.
     */
    public String nextLabel;
    /**
     * Loop conditions of AsyncI10SmsTask and AsyncI12SmsTask. Each is set in onPreExecute and
     * cleared by the 2-minute timeout runnable, by the handlers, or in onPostExecute.
     */
    public boolean i10Pending, i12Pending;
    /**
     * Progress shared by every wait. Each second adds 0.8333333, so about 100 is reached after 120
     * seconds. showProgressDialog and cancelProgressDialog reset it to 0.
     */
    public float progressValue;
    /**
     * The Task whose dialog is currently shown, set by showProgressDialog. cancelProgressDialog
     * closes the dialog only for a task that isSameTask reports as this one, so a timeout from an
     * earlier step cannot close a later step's dialog.
     */
    public Task task;
    /**
     * Text shown in tvMessage when the customer reply is 0.
     */
    public String smsStatusMessage;
    /**
     * dealerPairWaiting is the loop condition of both dealer waits, cleared by their 2-minute
     * timeout or in onPostExecute. ULSD_SWITCH_ON mirrors the ULSD fuel sender switch and chooses
     * whether I12 is part of the chain.
     */
    public boolean dealerPairWaiting, ULSD_SWITCH_ON = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the screen and its shared state. If layout or setup throws, the activity
        // finishes at once.
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.tractor_add_layout_dealer);
            // context and resources are assigned before initViews, which reads strings through
            // both.
            context = this;
            hostActivity = this;
            registrationController = AppState.getInstance();
            handler = new Handler();
            resources = context.getResources();
            selectedCustomer = AppState.currentCustomer;
            // The repository is needed before any uniqueness check or save, all of which run only
            // after a click.
            machineDao = MachineRepository.getInstance(context);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        // Inherited from TimeoutActivity; it receives this activity as its TimeoutCallback. It is
        // called even when setup failed and finish() was already requested.
        waitForResult(this);
    }

    @Override
    public void onDestroy() {
        // Drops every local receiver the chain may have registered. Unregistering a receiver that
        // LocalBroadcastManager does not hold simply does nothing, so receivers that were never
        // armed are harmless here.
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMachineRegisteredBR);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDealerRegisteredBR);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegisteredFail);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mI10SuccessBR);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mI10ReceivedWrongHMVBR);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDealerRegisteredBR_BeforeI12);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMachineUnpairedBR);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mI12SuccessBR);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mI12ReceivedWrongHMVBR);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mI10FailBR);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mI12FailBR);

            AppLog.verbose(TAG, "in onDestroy. mTractorRegisteredBR & mDealerRegisteredBR mISuccessBR mIReceivedWrongHMVBR unRegistered");
            // Dismissing here keeps a dialog still shown by an unfinished step from outliving the
            // window.
            if (progressDialog != null && progressDialog.isShowing()) {
                AppLog.info(TAG, "in onDestroy. mProgressDialog.dismiss calling");
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        // Registers, on the context, the ten receivers whose actions match the sent and delivered
        // PendingIntents built by the send methods. Each send method has its own action pair, so
        // each receiver sees only its own SMS kind.
        super.onStart();
        try {
            registerReceiver(smsSentReceiverCust, new IntentFilter("SMS_SENT_CUST_TRACTOR"));
            registerReceiver(smsDeliverReceiverCust, new IntentFilter("SMS_DELIVER_CUST_TRACTOR"));
            registerReceiver(smsSentReceiverDealer, new IntentFilter("SMS_SENT_DEALER_TRACTOR"));
            registerReceiver(smsDeliverReceiverDealer, new IntentFilter("SMS_DELIVER_DEALER_TRACTOR"));
            registerReceiver(smsSentReceiver1Tractor, new IntentFilter("SMS_SENT_I10_TRACTOR"));
            registerReceiver(smsDeliverReceiver1Tractor, new IntentFilter("SMS_DELIVER_I10_TRACTOR"));
            registerReceiver(smsSentReceiverDealer_BeforeI12, new IntentFilter("BROADCAST_SMS_SENT_DEALER_TRACTOR_BeforeI12"));
            registerReceiver(smsDeliverReceiverDealer_BeforeI12, new IntentFilter("BROADCAST_SMS_DELIVER_DEALER_TRACTOR_BeforeI12"));
            registerReceiver(smsSentReceiver2Tractor, new IntentFilter("SMS_SENT_I12_AFTER_Q1_TRACTOR"));
            registerReceiver(smsDeliverReceiver2Tractor, new IntentFilter("SMS_DELIVER_I12_AFTER_Q1_TRACTOR"));
            AppLog.verbose(TAG, "in onStart. all 8 Cust-Dealer for tractor sent-deliver Registered");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Mirrors onStart. While the activity is stopped the SMS status results are not received,
        // so a wait that would have started on a sent result does not start.
        super.onStop();
        try {
            unregisterReceiver(smsSentReceiverCust);
            unregisterReceiver(smsDeliverReceiverCust);
            unregisterReceiver(smsSentReceiverDealer);
            unregisterReceiver(smsDeliverReceiverDealer);
            unregisterReceiver(smsSentReceiver1Tractor);
            unregisterReceiver(smsDeliverReceiver1Tractor);
            unregisterReceiver(smsSentReceiverDealer_BeforeI12);
            unregisterReceiver(smsDeliverReceiverDealer_BeforeI12);
            unregisterReceiver(smsSentReceiver2Tractor);
            unregisterReceiver(smsDeliverReceiver2Tractor);
            AppLog.verbose(TAG, "in onStop. all 8 Cust-Dealer for tractor sent-deliver unRegistered");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        AppLog.verbose(TAG, "in onBackPressed");
        // While pairing may still be running or the form was edited, leaving needs confirmation
        // through the popup, which can restart pairing or cancel out.
        if (mBackPressNotAllowed) {
            AppLog.verbose(TAG, "in FLAG_BACK_NOT_ALLOWED");
            showBackPressPopUp();
        } else {
            AppLog.verbose(TAG, "in onBackPressed. in else");
            super.onBackPressed();
        }
    }

    /**
     * Binds the views and installs every listener. It must run after context and resources are
     * set, and before any click can reach pairClicked.
     */
    public final void initViews() {
        duplicateFieldLabel = context.getString(R.string.duplicate_field_label);
        setTitle(resources.getString(R.string.tractor_profile));
        mBtSave = (Button) findViewById(R.id.pair_Button);
        mSwitchFactoryKit = (SwitchCompat) findViewById(R.id.mSwitchFactoryKitMA);
        mSwitchULSDFuelSender = (SwitchCompat) findViewById(R.id.mSwitchULSDFuelSenderTA);

        mCheckBoxAlreadyPair = (CheckBox) findViewById(R.id.mCheckBoxAlreadyPair);
        // Checking this box means the machine is already paired and should only be saved. It is
        // refused while the field kit switch is on. Otherwise the kit switch is locked and the
        // button becomes save, and unchecking restores both.
        mCheckBoxAlreadyPair.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppLog.verbose(TAG, "in onCheckedChangedAlreadyPair-Checked. in if");
                    if (mSwitchFactoryKit.isChecked()) {
                        showToast(context.getString(R.string.cant_pair_if_not_field_kit));
                        mCheckBoxAlreadyPair.setChecked(false);
                    } else {
                        mSwitchFactoryKit.setEnabled(false);
                        mBtSave.setText(context.getString(R.string.save_label));
                    }
                } else {
                    AppLog.verbose(TAG, "in onCheckedChangedAlreadyPair-UnChecked. in else");
                    mSwitchFactoryKit.setEnabled(true);
                    mBtSave.setText(context.getString(R.string.pair_label));
                }

            }
        });
        mBtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The single button serves both save and pair; pairClicked chooses between them
                // from the checkbox.
                pairClicked();
            }
        });

        tvMessage = (TextView) findViewById(R.id.tvMessage);

        mEtTelDeviceNo = (EditText) findViewById(R.id.mEtTelDeviceNoTA);
        mEtCountryCode = (EditText) findViewById(R.id.mEtCountryCodeTA);
        watchDeviceNumberField();

        mEtSerialNo = (EditText) findViewById(R.id.cust_edit_text_serial_number);

        mEtHourMeterVal = (EditText) findViewById(R.id.mEtHourMeterValMA);
        watchSerialNumberField();
        mEditImg = (ImageView) findViewById(R.id.mEditImg);
        // The edit icon shown after an attempt reopens the form for changes and turns the back
        // confirmation on again.
        mEditImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBackPressNotAllowed = true;
                enableAllFields();
                mEtSerialNo.setBackgroundResource(R.drawable.active_underline);
                mEtTelDeviceNo.setBackgroundResource(R.drawable.active_underline);
            }
        });
        mHeader = (TextView) findViewById(R.id.mHeaderMachineProfileMachineAdd);
        mRowHourMeter = (LinearLayout) findViewById(R.id.ll_4th_row_below_box);
        // Hidden at start to match fieldKitSwitchOff being true. Only showHourMeter makes the row
        // visible.
        mRowHourMeter.setVisibility(View.GONE);

        // Both switches are set off before their listeners are attached, so the initial state
        // triggers no listener.
        mSwitchFactoryKit.setChecked(false);
        mSwitchULSDFuelSender.setChecked(false);
        // The field kit switch controls the hour meter row and fieldKitSwitchOff through
        // show/hideHourMeter. The keyboard action of the device number field becomes next when
        // another field follows.
        mSwitchFactoryKit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showHourMeter();
                    mEtTelDeviceNo.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    AppLog.verbose(TAG, "in onCheckedChanged. in if-checked");
                } else {
                    hideHourMeter();
                    mEtTelDeviceNo.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    AppLog.verbose(TAG, "in onCheckedChanged. in else-checked");
                }
            }
        });
        // The ULSD switch only sets ULSD_SWITCH_ON and the keyboard action. The flag is read later
        // when the record is built and when the chain decides on I12.
        mSwitchULSDFuelSender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mEtTelDeviceNo.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    AppLog.verbose(TAG, "in onCheckedChanged. in if-checked");
                    ULSD_SWITCH_ON = true;
                } else {
                    mEtTelDeviceNo.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    AppLog.verbose(TAG, "in onCheckedChanged. in else-checked");
                    ULSD_SWITCH_ON = false;
                }
            }
        });

        nextLabel = context.getString(R.string.next);
    }

    /**
     * Any edit of the device number clears errors on both the device number and the country code,
     * since the uniqueness errors concern the pair.
     */
    public final void watchDeviceNumberField() {
        mEtTelDeviceNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEtTelDeviceNo.setError(null);
                mEtCountryCode.setError(null);
            }
        });
    }

    /**
     * Any edit of the serial number clears its error.
     */
    public final void watchSerialNumberField() {
        mEtSerialNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEtSerialNo.setError(null);
            }
        });
    }

    /**
     * Disables save and the checkbox so no second attempt starts during the 4 seconds before
     * mRunnableFinishActivity returns RESULT_OK.
     */
    public final void finishActivityAfterDelay() {
        mBtSave.setEnabled(false);
        mCheckBoxAlreadyPair.setEnabled(false);
        AppLog.verbose(TAG, "in finishActivityAfterSomeTime. calling finishing");
        handler.postDelayed(mRunnableFinishActivity, 4 * 1000L);
    }

    /**
     * Same lock as finishActivityAfterDelay but closes after 300 ms, used after a save-only insert
     * or update.
     */
    public final void finishAfterSaveAlreadyPaired() {
        mBtSave.setEnabled(false);
        mCheckBoxAlreadyPair.setEnabled(false);
        AppLog.verbose(TAG, "in finishAfterSaveAlreadyPaired. calling finishing");
        handler.postDelayed(mRunnableFinishActivity, 300L);
    }

    /**
     * Returns true only when every required field passes. Every listed field is checked even after
     * an earlier one fails, so each gets its own error and focus ends on the last failing field.
     * Any exception yields false.
     */
    public final boolean validateInputs() {
        AppLog.verbose(TAG, "in areValuesProper");
        try {
            boolean hourMeterValid = false;
            List<EditText> list = new ArrayList<>();
            list.add(mEtSerialNo);
            list.add(mEtCountryCode);
            list.add(mEtTelDeviceNo);

            // The hour meter joins the empty check only while the field kit is on.
            if (!fieldKitSwitchOff)
                list.add(mEtHourMeterVal);

            boolean everythingFine = true;
            for (EditText editText : list) {
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    editText.requestFocus();
                    editText.setError(context.getString(R.string.field_cannot_be_empty_label));
                    everythingFine = false;
                } else if (editText == mEtTelDeviceNo) {
                    // The device number must be 7 to 15 characters, all numeric by
                    // AppUtils.isStringNumeric. For example "7001234" (7 digits) passes and
                    // "700-1234" fails.
                    int temp = editText.getText().toString().trim().length();
                    if (!(7 <= temp && temp <= 15 && AppUtils.isStringNumeric(editText.getText().toString().trim()))) {
                        editText.requestFocus();
                        editText.setError(context.getString(R.string.mobile_number_invalid_label));
                        everythingFine = false;
                    }
                } else if (editText == mEtCountryCode) {
                    // The country code is typed without the plus sign, so it is checked in the
                    // "+cc" form used everywhere else.
                    if (AppUtils.isCountryCodeWrong("+" + editText.getText().toString().trim())) {
                        editText.requestFocus();
                        editText.setError(context.getString(R.string.country_code_length_not_valid_label));
                        everythingFine = false;
                    }
                }
            }

            // With the field kit on, the result is replaced by hourMeterValid. That is true only
            // when the value parses, is at most 99999 and no earlier error occurred, so every hour
            // meter error makes the method return false even where a branch leaves everythingFine
            // unchanged.
            if (!fieldKitSwitchOff) {
                AppLog.verbose(TAG, "in areValuesProper. in if(!IS_FIELD_KIT_SWITCH_OFF)");
                String hourMeterVal = mEtHourMeterVal.getText().toString().trim();

                // An empty value shows its error here and skips parsing, which leaves
                // hourMeterValid false.
                if (TextUtils.isEmpty(hourMeterVal)) {
                    mEtHourMeterVal.requestFocus();
                    mEtHourMeterVal.setError(context.getString(R.string.field_cannot_be_empty_label));
                } else {
                    // A leading or trailing dot is refused: ".5" and "12." both fail.
                    if (hourMeterVal.endsWith(".") || hourMeterVal.startsWith(".")) {
                        mEtHourMeterVal.requestFocus();
                        mEtHourMeterVal.setError(context.getString(R.string.value_should_contain_atleast_one_dot));
                        everythingFine = false;
                    } else if (hourMeterVal.contains(".")) {
                        // The dot is escaped because split takes a regular expression.
                        String temp[] = hourMeterVal.split("\\.");
                        // More than one dot, e.g. "1.2.3", splits into three parts; parsing that
                        // text then throws, so the result is false.
                        if (temp.length != 2) {
                            mEtHourMeterVal.requestFocus();
                            mEtHourMeterVal.setError(context.getString(R.string.value_should_contain_atleast_one_dot));
                        } else if (temp[1].length() > 1) {
                            mEtHourMeterVal.requestFocus();
                            mEtHourMeterVal.setError(context.getString(R.string.value_should_contain_atleast_one_dot));
                            everythingFine = false;
                        }
                    } else if (!hourMeterVal.contains(".")) {
                        mEtHourMeterVal.requestFocus();
                        mEtHourMeterVal.setError(context.getString(R.string.value_should_contain_atleast_one_dot));
                        everythingFine = false;
                    }

                    try {
                        // Parsing runs even after a format error, but then hourMeterValid only
                        // copies the already false everythingFine. Example: "123.4" splits into
                        // "123" and "4", parses to 123.4, which is at most 99999, so
                        // hourMeterValid becomes true if all other fields passed.
                        Double check_hm_value = Double.valueOf(Double.parseDouble(hourMeterVal));
                        if (check_hm_value > 99999.0) {
                            AppLog.verbose(TAG, "wrong hmv value more than 99999");
                            mEtHourMeterVal.requestFocus();
                            mEtHourMeterVal.setError(context.getString(R.string.value_cant_b_more_than));
                        } else {
                            hourMeterValid = everythingFine;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mEtHourMeterVal.requestFocus();
                        mEtHourMeterVal.setError(context.getString(R.string.proper_value_needed));
                    }
                }
                everythingFine = hourMeterValid;
            } else
                AppLog.verbose(TAG, "in areValuesProper. in else of if(!IS_FIELD_KIT_SWITCH_OFF)");
            return everythingFine;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.verbose(TAG, "in areValuesProper. Exception: " + e.getMessage());
        }
        return false;
    }

    public final void pairClicked() {
        AppLog.verbose(TAG, "in pairClicked");
        // Clicking allows back again, since the attempt now owns the outcome and later paths set
        // the flag as needed.
        mBackPressNotAllowed = false;

        // A checked box saves the record without any SMS. Otherwise the full SMS pairing runs
        // behind the permission check.
        if (mCheckBoxAlreadyPair.isChecked()) {
            AppLog.verbose(TAG, "mCheckBoxAlreadyPair checkbox checked, so considering already pair");
            saveClickedTractor();
        } else {
            pairClickedTractor();
        }
    }

    /**
     * Save without SMS. It cancels a running customer-registration wait, checks the form and
     * uniqueness, then inserts a new record or updates the loaded one with registrationStatus 1.
     */
    public final void saveClickedTractor() {
        AppLog.verbose(TAG, "in saveClickedTractor");
        // The edit icon appears on every attempt so the form can be reopened afterwards.
        mEditImg.setVisibility(View.VISIBLE);
        try {
            if (timerRunning)
                registrationTimer.cancel();

            // Both checks run before the test, so uniqueness errors are shown even when the form
            // itself is invalid.
            boolean valuesProper = validateInputs();
            boolean isNumUnique = isNumberUnique();
            AppLog.verbose(TAG, "in saveClickedTractor. validCheck" + valuesProper + "   numberNotEqual: " + isNumUnique);

            if (valuesProper && isNumUnique) {
                if (machine == null) {
                    saveIntoTractorOnly();
                } else {
                    updateTractorOnly();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairing starts with the SMS permission check. The button is locked right away for 3 seconds
     * whatever the permission outcome, so repeated taps cannot start a second chain.
     */
    public final void pairClickedTractor() {
        AppLog.verbose(TAG, "in pairClickedTractor");
        checkSmsPermission();
        disableSaveAfterDelay();
    }

    /**
     * Request code 98 is matched in onRequestPermissionsResult.
     */
    public final void requestSmsPermission() {
        // the result arrives in onRequestPermissionsResult()
        ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.SEND_SMS}, 98);
    }

    /**
     * Granted: pairing continues at once. Denied before: the explanation popup is shown. Never
     * asked or permanently denied: the system request is made directly.
     */
    public final void checkSmsPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            continuePairClickedTractor();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, Manifest.permission.SEND_SMS)) {
            AppLog.verbose(TAG, "in checkSMSPermissionTractor. in shouldShowRequestPermissionRationale");
            showRequirePermissionPopUp();
        } else {
            AppLog.verbose(TAG, "in checkSMSPermissionTractor. else shouldShowRequestPermissionRationale");
            requestSmsPermission();
        }
    }

    /**
     * Same checks as saveClickedTractor, but a valid form leads to insert or update followed by
     * the SMS chain. It is reached either directly or after the permission is granted.
     */
    public final void continuePairClickedTractor() {
        AppLog.verbose(TAG, "in continuePairClickedTractor");
        mEditImg.setVisibility(View.VISIBLE);
        try {
            // A running customer-registration wait from an earlier attempt is cancelled so its
            // ticks cannot apply an old reply to the new attempt.
            if (timerRunning)
                registrationTimer.cancel();

            boolean valuesProper = validateInputs();
            boolean isNumUnique = isNumberUnique();
            AppLog.verbose(TAG, "in continuePairClickedTractor. validCheck: " + valuesProper + "   isNumUnique: " + isNumUnique);

            if (valuesProper && isNumUnique) {
                if (machine == null) {
                    saveIntoTractorAndSendQuery();
                } else {
                    updateTractorAndSendQuery();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends every stored customer's phone, without country code. A device number equal to any
     * customer's phone is therefore refused regardless of the typed country code.
     */
    public final void loadCustomerNames() {
        AppLog.verbose(TAG, "in getListCustNameNumberIncludingCurrentCustomer");

        ArrayList<DeviceInfo> list = CustomerDao.getInstance(context).getAllCustomers();
        if (list != null) {
            for (DeviceInfo i : list) {
                customerNames.add(i.getPhone());
                AppLog.verbose(TAG, "in getListCustNameNumberExcludingCurrent. added: " + i.getPhone());
            }
        }
    }

    /**
     * Collects serial numbers and "+cc" + number device numbers of all stored machines except the
     * loaded one, so an edited machine is not flagged as a duplicate of itself. Entries are
     * appended to the existing lists.
     */
    public final void loadMachineSerialAndNumbers() {
        AppLog.verbose(TAG, "in getListTractorSerialDeviceNumberListExcludingSelf");

        try {
            ArrayList<AlertDetails> listTractors = machineDao.getAllMachines();

            if (listTractors != null) {
                for (int i = 0; i < listTractors.size(); i++) {
                    // Machine ids are compared with ==, so getMachineId() must return a primitive
                    // for this to match equal ids.
                    if (machine != null && listTractors.get(i).getMachineId() == machine.getMachineId())
                        AppLog.verbose(TAG, "in getListTractorSerialDeviceNumberListExcludingSelf. same machine");
                    else {
                        AppLog.verbose(TAG, listTractors.size() + listTractors.get(i).getCustomerName()
                                + " " + listTractors.get(i).getTeleDeviceNo() + listTractors.get(i).getSerialNumber());
                        machineSerialNumbers.add(listTractors.get(i).getSerialNumber());
                        machineDeviceNumbers.add(listTractors.get(i).getCountryCode() + listTractors.get(i).getTeleDeviceNo());
                    }
                }
            } else
                AppLog.verbose(TAG, "Database is empty");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false at the first clash and marks the field involved. The order is: device number
     * equal to serial, dealer's own number, any customer phone, then other machines' serial and
     * device numbers. Any exception also yields false.
     */
    public final boolean isNumberUnique() {
        try {
            AppLog.verbose(TAG, "in isNumUnique");
            String telNo = mEtTelDeviceNo.getText().toString().trim();
            // The country code gets the same plus sign the dealer code and stored records are
            // compared in.
            String countryCode = "+" + mEtCountryCode.getText().toString().trim();

            AppLog.verbose(TAG, "in isNumUnique. deviceNumber: " + telNo);

            if (telNo.equals(mEtSerialNo.getText().toString().trim())) {
                mEtTelDeviceNo.setError(resources.getString(R.string.numbers_equal_error));
                mEtSerialNo.setError(resources.getString(R.string.numbers_equal_error));

                return false;
            }

            // Both parts must match. Example: field values "44" and "7001234" clash only if the
            // dealer's stored code is "+44" and the stored number is "7001234".
            if (telNo.equals(AppUtils.getDealerMobNoOnly(context)) && countryCode.equals(AppUtils.getDealerCountryCode(context))) {
                mEtTelDeviceNo.setError(resources.getString(R.string.toast_number_already_use_of_dealer));
                mEtTelDeviceNo.requestFocus();
                return false;
            }

            loadCustomerNames();
            if (customerNames.contains(telNo)) {
                mEtTelDeviceNo.setError(resources.getString(R.string.number_exist_as_cust_mob_number));
                mEtTelDeviceNo.requestFocus();
                return false;
            } else {
                AppLog.verbose(TAG, "tel dev no not equal to any of cust mob no");
            }

            AppLog.verbose(TAG, "in isNumUnique. now next will check for machines' tel dev no and serial no");
            loadMachineSerialAndNumbers();
            // Checking the combination first gives the message for both duplicated before the
            // single ones. Example: with "+44" and "7001234" plus serial "S1", a stored machine
            // holding both gets the combined message, and one holding only "S1" gets the serial
            // message.
            if (machineSerialNumbers.contains(mEtSerialNo.getText().toString().trim())
                    && machineDeviceNumbers.contains("+" + mEtCountryCode.getText().toString().trim() + mEtTelDeviceNo.getText().toString().trim())) {
                mEtTelDeviceNo.setError(context.getString(R.string.toast_serial_tele_device_number_duplicate));
                mEtTelDeviceNo.requestFocus();
                return false;
            } else if (machineSerialNumbers.contains(mEtSerialNo.getText().toString().trim())) {
                mEtSerialNo.setError(context.getString(R.string.toast_serial_number_duplicate));
                mEtSerialNo.requestFocus();
                return false;
            } else if (machineDeviceNumbers.contains("+" + mEtCountryCode.getText().toString().trim() + mEtTelDeviceNo.getText().toString().trim())) {
                mEtTelDeviceNo.setError(context.getString(R.string.toast_tele_device_number_duplicate));
                mEtTelDeviceNo.requestFocus();
                return false;
            }
            AppLog.verbose(TAG, "in isNumUnique. at last, nothing matched, returning true");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error(TAG, "in isNumUnique. Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds a new machine record from the form and the selected customer, inserts it, and starts
     * the SMS chain. The record fields hold the pairing state: dealerRegistrationStatus holds the dealer status,
     * i10SmsStatus the I10 status, i12SmsStatus the I12 status, ulsdFuelSenderOn the ULSD flag, factoryFit the field
     * kit flag (1 means off), and fuelLevel the paired flag.
     */
    public final void saveIntoTractorAndSendQuery() {
        AppLog.verbose(TAG, "in saveIntoTractorAndSendQuery mSelectedCustomer.getCust_country_code() " + selectedCustomer.getCountryCode() + " " + selectedCustomer.getPhone());
        // Fields are copied straight from the form, so the stored text is exactly what
        // validateInputs accepted.
        AlertDetails tractor = new AlertDetails();

        tractor.setCustomerName(selectedCustomer.getCustomerName());

        // Stored as "+" + code. countryCode + teleDeviceNo then forms the full number the SMS goes
        // to.
        tractor.setCountryCode("+" + mEtCountryCode.getText().toString().trim());
        tractor.setTeleDeviceNo(mEtTelDeviceNo.getText().toString().trim());
        tractor.setSerialNumber(mEtSerialNo.getText().toString().trim());

        // The customer's id, country code and phone are copied so the later customer Q1 can be
        // built from the record alone.
        tractor.setCustomerId(selectedCustomer.getCustomerId());
        tractor.setCustomerCountryCode(selectedCustomer.getCountryCode());
        tractor.setCustomerPhoneNo(selectedCustomer.getPhone());

        tractor.setDate(DateUtil.getTodayDateLogged());
        tractor.setTime(DateUtil.getCurrentTimeHms());
        tractor.setUnixTime(DateUtil.getUnixTimeNow());

        // 0 until the customer reply sets it to 1 in the registration timer.
        tractor.setRegistrationStatus(0);
        if (fieldKitSwitchOff) {
            AppLog.verbose(TAG, "in saveIntoTractorAndSendQuery. IS_FIELD_KIT_SWITCH_OFF is true");
            // With the field kit off, dealerRegistrationStatus starts at 0. sendQueryForRegistration treats
            // anything but 1 as dealer not yet registered.
            tractor.setFactoryFit(1);
            tractor.setDealerRegistrationStatus(0);
        } else {
            AppLog.verbose(TAG, "in saveIntoTractorAndSendQuery. FIELD KIT ON");
            tractor.setFactoryFit(0);
            tractor.setHourMeterValue(mEtHourMeterVal.getText().toString().trim());
            // With the field kit on, dealerRegistrationStatus starts at 2, which also means dealer not yet
            // registered. The hour meter text is kept in hourMeterValue for I10.
            tractor.setDealerRegistrationStatus(2);
        }
        // Both branches reset the polled I12 response to -1, so a reply value from an earlier
        // attempt cannot end the next I12 wait early.
        if (ULSD_SWITCH_ON) {
            AppLog.verbose(TAG, "in saveIntoTractorAndSendQuery. mSwitchULSDFuelSender checked. setIsULSDFuelSender set 1");
            tractor.setUlsdFuelSenderOn(1);
            AppState.getInstance().setI12Response(-1);
        } else {
            AppLog.verbose(TAG, "in saveIntoTractorAndSendQuery. mSwitchULSDFuelSender not checked. setIsULSDFuelSender set 0");
            tractor.setUlsdFuelSenderOn(0);
            AppState.getInstance().setI12Response(-1);
        }

        // A negative result means the insert was refused, which checkWhyTractorInsertFailed turns
        // into a duplicate message.
        long value = machineDao.insertMachine(tractor);
        if (value < 0L) {
            checkWhyTractorInsertFailed();
        } else {
            AppLog.verbose(TAG, "in saveIntoTractorAndSendQuery. Tractor inserted in DB");
            // Reloaded by "+cc" and device number so that machine holds the stored record with its
            // id, which the receivers, the waiting-task key and the update calls depend on.
            machine = machineDao.getMachineByCountryAndDeviceNo("+" + mEtCountryCode.getText().toString().trim(), mEtTelDeviceNo.getText().toString().trim());
            mHeader.setText(machine.getSerialNumber());
            sendQueryForRegistration();
        }
    }

    /**
     * Inserts the record as already paired (registrationStatus 1) without sending anything, then
     * closes after 300 ms. Apart from that status and the ending, the fields match
     * saveIntoTractorAndSendQuery.
     */
    public final void saveIntoTractorOnly() {
        AppLog.verbose(TAG, "in saveIntoTractorOnly");
        AlertDetails tractor = new AlertDetails();

        tractor.setCustomerName(selectedCustomer.getCustomerName());
        tractor.setCountryCode("+" + mEtCountryCode.getText().toString().trim());
        tractor.setTeleDeviceNo(mEtTelDeviceNo.getText().toString().trim());
        tractor.setSerialNumber(mEtSerialNo.getText().toString().trim());

        tractor.setCustomerId(selectedCustomer.getCustomerId());
        tractor.setCustomerCountryCode(selectedCustomer.getCountryCode());
        tractor.setCustomerPhoneNo(selectedCustomer.getPhone());

        tractor.setDate(DateUtil.getTodayDateLogged());
        tractor.setTime(DateUtil.getCurrentTimeHms());
        tractor.setUnixTime(DateUtil.getUnixTimeNow());
        // pairing was already performed, only saved for future use
        tractor.setRegistrationStatus(1);

        if (fieldKitSwitchOff) {
            AppLog.verbose(TAG, "in saveIntoTractorOnly. IS_FIELD_KIT_SWITCH_OFF is true");
            tractor.setFactoryFit(1);
            tractor.setDealerRegistrationStatus(0);
        } else {
            AppLog.verbose(TAG, "in saveIntoTractorOnly. IS_FIELD_KIT_SWITCH_OFF is false");
            tractor.setFactoryFit(0);
            tractor.setHourMeterValue(mEtHourMeterVal.getText().toString().trim());
            tractor.setDealerRegistrationStatus(2);
        }
        if (ULSD_SWITCH_ON) {
            AppLog.verbose(TAG, "in saveIntoTractorOnly. mSwitchULSDFuelSender checked. setIsULSDFuelSender set 1");
            tractor.setUlsdFuelSenderOn(1);
            AppState.getInstance().setI12Response(-1);
        } else {
            AppLog.verbose(TAG, "in saveIntoTractorOnly. mSwitchULSDFuelSender not checked. setIsULSDFuelSender set 0");
            tractor.setUlsdFuelSenderOn(0);
            AppState.getInstance().setI12Response(-1);
        }
        long value = machineDao.insertMachine(tractor);
        if (value < 0L) {
            checkWhyTractorInsertFailed();
        } else {
            AppLog.verbose(TAG, "in saveIntoTractorOnly. Tractor inserted in DB");
            machine = machineDao.getMachineByCountryAndDeviceNo("+" + mEtCountryCode.getText().toString().trim(), mEtTelDeviceNo.getText().toString().trim());
            mHeader.setText(machine.getSerialNumber());
            finishAfterSaveAlreadyPaired();
        }
    }

    /**
     * Chooses the first unfinished step from the stored statuses, where only 1 counts as done. Kit
     * off and ULSD off: customer Q1 only. Kit off and ULSD on: dealer Q1 before I12, then I12,
     * then customer. Kit on: dealer Q1, then I10, then I12 if ULSD is on, then customer. A fresh
     * record has dealer status 0 or 2, so the dealer step always comes first when it applies.
     */
    public final void sendQueryForRegistration() {
        AppLog.verbose(TAG, "in sendQueryForRegistrationTractor");

        if (fieldKitSwitchOff) {
            if (ULSD_SWITCH_ON) {
                if (machine.getDealerRegistrationStatus() != 1) {
                    AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + IS_ULSD_SWITCH_ON. " +
                            "getRegisterStatusWithDealer not SUCCESSFUL(Not 1). So pairing with dealer-BeforeI12");
                    sendQ1ForDealerBeforeI12();
                } else if (machine.getI12SmsStatus() != 1) {
                    AppLog.verbose(TAG, "in sendSMSForRegistration. in IS_FIELD_KIT_OFF + IS_ULSD_SWITCH_ON. getI12SmsStatus not SUCCESSFUL. So calling sendI12SMS");
                    AppState.getInstance().setI12Response(-1);
                    sendI12Sms();
                } else {
                    AppLog.verbose(TAG, "in sendQueryForRegistrationTractor. in IS_FIELD_KIT_SWITCH_OFF + IS_ULSD_SWITCH_ON. getI12SmsStatus SUCCESSFUL. So going to final: Q1-Cust");
                    sendQ1ForCustomer();
                }
            } else {
                AppLog.verbose(TAG, "in sendQueryForRegistrationTractor. in IS_FIELD_KIT_SWITCH_OFF + ULSD SWITCH OFF, pairing with customer. only Q1");
                sendQ1ForCustomer();
            }
        } else {
            AppLog.verbose(TAG, "in sendQueryForRegistrationTractor. else FIELD KIT ON");
            if (ULSD_SWITCH_ON) {
                AppLog.verbose(TAG, "in sendQueryForRegistrationTractor. in FIELD KIT ON + ULSD SWITCH OFF, pairing with customer. only Q1");
                if (machine.getDealerRegistrationStatus() != 1) {
                    sendQ1ForDealer();
                } else if (machine.getI10SmsStatus() != 1) {
                    AppLog.verbose(TAG, "in sendQueryForRegistrationTractor. in inner else. for send I10 SMS");
                    // The polled I10 status (i10Response) is reset to -1 for the same reason before
                    // I10.
                    AppState.getInstance().setI10Response(-1);
                    sendI10Sms();
                } else if (machine.getI12SmsStatus() != 1) {
                    AppLog.verbose(TAG, "in sendQueryForRegistrationTractor. in inner else. for send I12 SMS");
                    AppState.getInstance().setI12Response(-1);
                    sendI12Sms();
                } else {
                    AppLog.verbose(TAG, "in sendQueryForRegistration. I-SMS complete, trying to register with Customer");
                    sendQ1ForCustomer();
                }
            } else {
                AppLog.verbose(TAG, "in sendQueryForRegistrationTractor. in FIELD KIT ON + ULSD SWITCH OFF, pairing with customer. only Q1");

                if (machine.getDealerRegistrationStatus() != 1) {
                    sendQ1ForDealer();
                } else if (machine.getI10SmsStatus() != 1) {
                    AppLog.verbose(TAG, "in sendQueryForRegistrationTractor. in inner else. for send I10 SMS");
                    AppState.getInstance().setI10Response(-1);
                    sendI10Sms();
                } else {
                    AppLog.verbose(TAG, "in sendQueryForRegistration. I-SMS complete, trying to register with Customer");
                    sendQ1ForCustomer();
                }

            }
        }
        // Whatever step was sent, the inputs, switches, save button and checkbox are locked so the
        // form cannot change while the chain runs. Only the edit icon or a failure path unlocks
        // parts of it again.
        mEtHourMeterVal.setEnabled(false);
        mSwitchFactoryKit.setEnabled(false);
        mSwitchULSDFuelSender.setEnabled(false);
        mBtSave.setEnabled(false);
        mCheckBoxAlreadyPair.setEnabled(false);
        mEtTelDeviceNo.setEnabled(false);
        mEtSerialNo.setEnabled(false);
    }

    // Q1 query that pairs the tractor with the customer number
    public final void sendQ1ForCustomer() {
        try {
            AppLog.verbose(TAG, "in sendOnlyQ1SmsForCustNoToPairTractor");

            // Both PendingIntents use request code 0 and no flags. The action string alone
            // separates them from the other SMS kinds, and only the matching receiver from onStart
            // reacts.
            PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT_CUST_TRACTOR"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVER_CUST_TRACTOR"), 0);
            // The message is "Q1=" followed by the customer's country code and phone, a comma,
            // today's date, a comma, the current hour and minute, a comma and the time zone
            // offset, all from DateUtil.
            String customerSMSString = "";
            customerSMSString += "Q1=";
            customerSMSString += machine.getCustomerCountryCode();
            customerSMSString += machine.getCustomerPhoneNo() + ",";
            customerSMSString += DateUtil.getTodayDateString() + ",";
            customerSMSString += DateUtil.getCurrentTimeHm() + ",";
            customerSMSString += DateUtil.getCurrentTimeZoneOffset();
            AppLog.verbose(TAG, "in sendQueryForRegistration. sending SMS: " + customerSMSString);
            // A customer phone containing ten zeros is handled as an unregister: the dialog and
            // timeout use TractorUnRegisterTask, otherwise TractorRegisterTask. The SMS text is
            // the same either way.
            if (machine.getCustomerPhoneNo().contains("0000000000")) {
                TractorUnRegisterTask unRegisterTractor = new TractorUnRegisterTask(machine);

                showProgressDialog(unRegisterTractor, context.getString(R.string.registering_with_customer));
                startTimeout(unRegisterTractor, this);
                // alert is inherited from TimeoutActivity and holds the task whose send timeout is
                // running.
                alert = unRegisterTractor;
            } else {
                TractorRegisterTask registerTractor = new TractorRegisterTask(machine);

                showProgressDialog(registerTractor, context.getString(R.string.registering_with_customer));
                startTimeout(registerTractor, this);
                alert = registerTractor;
            }
            // The SMS goes to the tractor's own device number, built from countryCode +
            // teleDeviceNo.
            SmsUtils.sendSms(context, machine.getCountryCode() + machine.getTeleDeviceNo(), null, customerSMSString, sentPI, deliveredPI);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs the tractor with the dealer's own number in the same Q1 layout as the customer
     * message. Its sent result starts AsyncPairWithDealerTask, which continues to I10 on success.
     */
    public final void sendQ1ForDealer() {
        AppLog.verbose(TAG, "in sendQ1SmsForDealerNoPairTractor. in dealer pair not complete");
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT_DEALER_TRACTOR"), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVER_DEALER_TRACTOR"), 0);

        String message = "";
        message += "Q1=";
        message += AppUtils.getDealerCountryCode(context);
        message += AppUtils.getDealerMobNoOnly(context) + ",";
        message += DateUtil.getTodayDateString() + ",";
        message += DateUtil.getCurrentTimeHm() + ",";
        message += DateUtil.getCurrentTimeZoneOffset();
        // The dialog is shown and the send timeout started before the SMS goes out, so a sent
        // result always finds a dialog to update.
        DealerRegisterTask registerDealer = new DealerRegisterTask(machine);

        showProgressDialog(registerDealer, context.getString(R.string.registering_with_dealer));
        startTimeout(registerDealer, this);
        alert = registerDealer;
        SmsUtils.sendSms(context, machine.getCountryCode() + machine.getTeleDeviceNo(), null, message, sentPI, deliveredPI);
    }

    /**
     * Same message as sendQ1ForDealer but with its own action pair. Its sent result therefore
     * starts AsyncPairWithDealerBeforeI12Task, which continues to I12 instead of I10; this is used
     * when the field kit is off and ULSD is on.
     */
    public final void sendQ1ForDealerBeforeI12() {
        AppLog.verbose(TAG, "in sendQ1SmsForDealerNoPairTractor_BeforeI12. in dealer pair not complete");

        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("BROADCAST_SMS_SENT_DEALER_TRACTOR_BeforeI12"), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("BROADCAST_SMS_DELIVER_DEALER_TRACTOR_BeforeI12"), 0);

        String message = "";
        message += "Q1=";
        message += AppUtils.getDealerCountryCode(context);
        message += AppUtils.getDealerMobNoOnly(context) + ",";
        message += DateUtil.getTodayDateString() + ",";
        message += DateUtil.getCurrentTimeHm() + ",";
        message += DateUtil.getCurrentTimeZoneOffset();
        DealerRegisterTask registerDealer = new DealerRegisterTask(machine);

        showProgressDialog(registerDealer, context.getString(R.string.registering_with_dealer));
        startTimeout(registerDealer, this);
        alert = registerDealer;

        SmsUtils.sendSms(context, machine.getCountryCode() + machine.getTeleDeviceNo(), null, message, sentPI, deliveredPI);
    }

    /**
     * The hour meter is read from the field, not from the record, so the current form value is
     * what gets sent.
     */
    public final void sendI10Sms() {
        AppLog.verbose(TAG, "in sendI10SMS");
        // The dot is removed, not rounded. Since validation allows one digit after it, "123.4"
        // becomes "1234" and the SMS reads "I10=1234", ten times the entered value.
        String hourMeterVal = mEtHourMeterVal.getText().toString().trim().replace(".", "");
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT_I10_TRACTOR"), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVER_I10_TRACTOR"), 0);
        String querySms = "I10=" + hourMeterVal;
        AppLog.verbose(TAG, "in sendI10SMS. sending querySms:" + querySms);
        I10Task i10Task = new I10Task(machine);
        showProgressDialog(i10Task, context.getString(R.string.sending_information));
        startTimeout(i10Task, this);
        alert = i10Task;
        SmsUtils.sendSms(context, machine.getCountryCode() + machine.getTeleDeviceNo(), null, querySms, sentPI, deliveredPI);
    }

    /**
     * The message carries the ULSD switch state: "I12=1" when on and "I12=0" when off. Its sent
     * result starts AsyncI12SmsTask.
     */
    public final void sendI12Sms() {
        AppLog.verbose(TAG, "in sendI12SMS");
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT_I12_AFTER_Q1_TRACTOR"), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVER_I12_AFTER_Q1_TRACTOR"), 0);
        String querySms = ULSD_SWITCH_ON ? "I12=1" : "I12=0";
        AppLog.verbose(TAG, "in sendI12SMS. sending querySms:" + querySms);
        I12Task i12Task = new I12Task(machine);
        showProgressDialog(i12Task, context.getString(R.string.sending_information));
        startTimeout(i12Task, this);
        alert = i12Task;
        SmsUtils.sendSms(context, machine.getCountryCode() + machine.getTeleDeviceNo(), null, querySms, sentPI, deliveredPI);
    }

    ////// CUSTOMER REGISTER send-delivered SMS //////
    public BroadcastReceiver smsSentReceiverCust = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            Object taskTag = TractorRegisterTask.TAG;

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // finished and timer are inherited from TimeoutActivity. Setting the one and
                    // cancelling the other stops the send timeout now that the SMS has left.
                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }
                    AppLog.verbose(TAG, "in smsSentReceiverCust. in RESULT_OK in sms Sent for Cust register");
                    // The reply is reset to -1 before the countdown starts, so the first tick
                    // cannot see a value left by an earlier attempt.
                    AppState.customerQ1Response = -1;

                    startRegistrationCountdownTimer();

                    // Unregistering before registering keeps a retry from holding each receiver
                    // twice and handling one broadcast twice.
                    try {
                        LocalBroadcastManager.getInstance(context)
                                .unregisterReceiver(mMachineRegisteredBR);
                        LocalBroadcastManager.getInstance(context)
                                .unregisterReceiver(mRegisteredFail);
                        LocalBroadcastManager.getInstance(context)
                                .unregisterReceiver(mMachineUnpairedBR);
                    } catch (Exception e) {
                        AppLog.error(TAG, "in catch in smsSentReceiverCust. in RESULT_OK in sms Sent for Cust register");
                        e.printStackTrace();
                    }
                    LocalBroadcastManager.getInstance(context)
                            .registerReceiver(mMachineRegisteredBR,
                                    new IntentFilter("com_jd_dealer.ACTION_MACHINE_REGISTERED"));
                    LocalBroadcastManager.getInstance(context)
                            .registerReceiver(mRegisteredFail,
                                    new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                    LocalBroadcastManager.getInstance(context)
                            .registerReceiver(mMachineUnpairedBR,
                                    new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));
                    AppLog.verbose(TAG, "in smsSentReceiverCust. RESULT_OK of smsSentReceiverCust. mTractorRegisteredBR  Registered");

                    cust_SMSDeliveredOk = false;

                    // The step text is only updated when logging is enabled; this path calls
                    // progressDialog without a null check.
                    if (AppKeys.loggingEnabled)
                        progressDialog.setMessage(context.getString(R.string.customer_registration) + " - " + context.getString(R.string.sms_step1_complete));
                    break;
            }
        }
    };

    public BroadcastReceiver smsDeliverReceiverCust = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    showToast(context.getString(R.string.sms_delivered));
                    AppLog.verbose(TAG, "in smsDeliverCust. SMS delivered for customer registration");
                    // Read when the customer wait times out, to choose between delivered but no
                    // reply and out of coverage.
                    cust_SMSDeliveredOk = true;
                    if (AppKeys.loggingEnabled) {
                        // The message is only changed while a dialog is showing and a waiting task
                        // is recorded for this machine, so a late delivery report does not
                        // overwrite another step's text.
                        if (progressDialog != null && progressDialog.isShowing() && !TextUtils.isEmpty(AppUtils.getWaitingTask(context, machine.getMachineId()))) {
                            progressDialog.setMessage(context.getString(R.string.customer_registration) + " - " + context.getString(R.string.sms_step2_complete));
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    AppLog.verbose(TAG, "in smsDeliverCust. SMS not delivered Cust registration");
                    break;
                default:
                    AppLog.verbose(TAG, "something went wrong");
                    break;
            }
        }
    };

    ////// DEALER REGISTER send-delivered SMS //////

    public BroadcastReceiver smsSentReceiverDealer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            Object taskTag = DealerRegisterTask.TAG;

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // Stops the send timeout and starts the 2-minute dealer wait, with
                    // dealerQ1Response 0 meaning no reply yet.
                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }
                    AppLog.verbose(TAG, "in smsSentReceiverDealer. RESULT_OK in smsSentReceiverDealer");
                    dealer_SMSDeliveredOk = false;
                    AppState.dealerQ1Response = 0;
                    // AsyncPairWithDealerTask polls AppState.dealerQ1Response for up to 2 minutes and then
                    // moves on to I10 or reports.
                    new AsyncPairWithDealerTask().execute();

                    if (AppKeys.loggingEnabled)
                        progressDialog.setMessage(context.getString(R.string.dealer_registration) + " - " + context.getString(R.string.sms_step1_complete));

                    // The failure and unpair receivers are re-armed so a failure or unpair
                    // broadcast during the dealer step is handled. The receiver for a late dealer
                    // success is only armed if the wait times out.
                    try {
                        LocalBroadcastManager.getInstance(context)
                                .unregisterReceiver(mRegisteredFail);
                        LocalBroadcastManager.getInstance(context)
                                .unregisterReceiver(mMachineUnpairedBR);
                    } catch (Exception e) {
                        AppLog.error(TAG, "in catch in smsSentReceiverCust. in RESULT_OK in sms Sent for Cust register");
                        e.printStackTrace();
                    }
                    LocalBroadcastManager.getInstance(context)
                            .registerReceiver(mRegisteredFail,
                                    new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL"));
                    LocalBroadcastManager.getInstance(context)
                            .registerReceiver(mMachineUnpairedBR,
                                    new IntentFilter("com_jd_dealer.ACTION_MACHINE_UNPAIRED"));
                    break;
            }
        }
    };

    public BroadcastReceiver smsDeliverReceiverDealer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    showToast(context.getString(R.string.sms_delivered));
                    AppLog.verbose(TAG, "in smsDeliverDealer. SMS delivered for dealer registration");

                    // Read by AsyncPairWithDealerTask after a timeout to choose the message.
                    dealer_SMSDeliveredOk = true;
                    if (AppKeys.loggingEnabled) {
                        if (progressDialog != null && progressDialog.isShowing() && !TextUtils.isEmpty(AppUtils.getWaitingTask(context, machine.getMachineId()))) {
                            progressDialog.setMessage(context.getString(R.string.dealer_registration) + " - " + context.getString(R.string.sms_step2_complete));
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    AppLog.verbose(TAG, "smsDeliverDealer not delivered");
                    break;
                default:
                    AppLog.verbose(TAG, "something went wrong");
                    break;
            }
        }
    };

    ////// DEALER REGISTER before I12 send-delivered SMS //////

    public BroadcastReceiver smsSentReceiverDealer_BeforeI12 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            Object taskTag = DealerRegisterTask.TAG;

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // Same handling as the dealer sent receiver, but it starts the wait that
                    // continues to I12. No failure or unpair receivers are armed here.
                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }
                    AppLog.verbose(TAG, "in smsSentReceiverDealer. RESULT_OK in smsSentReceiverDealer");
                    dealer_before_I12_SMSDeliveredOk = false;
                    AppState.dealerQ1Response = 0;
                    new AsyncPairWithDealerBeforeI12Task().execute();
                    if (AppKeys.loggingEnabled)
                        progressDialog.setMessage(context.getString(R.string.dealer_registration) + " - " + context.getString(R.string.sms_step1_complete));
                    break;
            }
        }
    };

    public BroadcastReceiver smsDeliverReceiverDealer_BeforeI12 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    showToast(context.getString(R.string.sms_delivered));
                    AppLog.verbose(TAG, "in smsDeliverDealer. SMS delivered for dealer registration");
                    // Read by AsyncPairWithDealerBeforeI12Task after a timeout.
                    dealer_before_I12_SMSDeliveredOk = true;
                    if (AppKeys.loggingEnabled) {
                        if (progressDialog != null && progressDialog.isShowing() && !TextUtils.isEmpty(AppUtils.getWaitingTask(context, machine.getMachineId()))) {
                            progressDialog.setMessage(context.getString(R.string.dealer_registration) + " - " + context.getString(R.string.sms_step2_complete));
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    AppLog.verbose(TAG, "smsDeliverDealer not delivered");
                    break;
                default:
                    AppLog.verbose(TAG, "something went wrong");
                    break;
            }
        }
    };

    ////// I10 send-delivered SMS //////

    public BroadcastReceiver smsSentReceiver1Tractor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            Object taskTag = I10Task.TAG;

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // Stops the send timeout and starts the 2-minute I10 wait. i10Response was
                    // already reset to -1 by the path that sent I10.
                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }
                    i10_SMSDeliveredOk = false;

                    new AsyncI10SmsTask().execute();
                    if (AppKeys.loggingEnabled) {
                        // With the field kit and ULSD both on, I10 is the first of two information
                        // steps, so a numbered step text is shown instead of the general one.
                        if (ULSD_SWITCH_ON && fieldKitSwitchOff == false) {
                            progressDialog.setMessage(context.getString(R.string.sending_information1) + " - " + context.getString(R.string.sms_step1_complete));
                        } else {
                            progressDialog.setMessage(context.getString(R.string.sending_information) + " - " + context.getString(R.string.sms_step1_complete));
                        }
                    }
                    break;
            }
        }
    };

    public BroadcastReceiver smsDeliverReceiver1Tractor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    showToast(context.getString(R.string.sms_delivered));
                    AppLog.verbose(TAG, "SMS delivered for smsDeliverITractor send info");
                    // Read by AsyncI10SmsTask when the wait ends without a reply.
                    i10_SMSDeliveredOk = true;
                    if (AppKeys.loggingEnabled) {
                        if (progressDialog != null && progressDialog.isShowing() && !TextUtils.isEmpty(AppUtils.getWaitingTask(context, machine.getMachineId()))) {
                            if (ULSD_SWITCH_ON && fieldKitSwitchOff == false) {
                                progressDialog.setMessage(context.getString(R.string.sending_information1) + " - " + context.getString(R.string.sms_step2_complete));
                            } else {
                                progressDialog.setMessage(context.getString(R.string.sending_information) + " - " + context.getString(R.string.sms_step2_complete));
                            }
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    AppLog.verbose(TAG, "smsDeliverI10 I not delivered");
                    break;
                default:
                    AppLog.verbose(TAG, "in smsDeliverI10. something went wrong");
                    break;
            }
        }
    };

    ////// I12 send-delivered SMS //////

    public BroadcastReceiver smsSentReceiver2Tractor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            Object taskTag = I12Task.TAG;

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // Stops the send timeout, resets i12Response once more to -1 and starts the
                    // 2-minute I12 wait that polls it.
                    finished = true;
                    if (timer != null) {
                        timer.cancel();
                    }

                    AppLog.verbose(TAG, "in smsSentI12. RESULT_OK I12 SMS sent");
                    Toast.makeText(context, "I12 SMS sent", Toast.LENGTH_SHORT).show();
                    i12_SMSDeliveredOk = false;

                    AppState.getInstance().setI12Response(-1);
                    new AsyncI12SmsTask().execute();

                    if (AppKeys.loggingEnabled) {
                        // With kit and ULSD both on, I12 is the second information step and gets
                        // its own step text.
                        if (ULSD_SWITCH_ON && fieldKitSwitchOff == false) {
                            progressDialog.setMessage(context.getString(R.string.sending_information2) + " - " + context.getString(R.string.sms_step1_complete));
                        } else {
                            progressDialog.setMessage(context.getString(R.string.sending_information) + " - " + context.getString(R.string.sms_step1_complete));
                        }
                    }
                    break;
            }
        }
    };

    public BroadcastReceiver smsDeliverReceiver2Tractor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    showToast("I12 SMS delivered");
                    AppLog.verbose(TAG, "SMS delivered for smsDeliverI12 send info");
                    // Read by AsyncI12SmsTask when the wait ends without a reply.
                    i12_SMSDeliveredOk = true;

                    if (AppKeys.loggingEnabled) {
                        if (progressDialog != null && progressDialog.isShowing() && !TextUtils.isEmpty(AppUtils.getWaitingTask(context, machine.getMachineId()))) {
                            if (ULSD_SWITCH_ON && fieldKitSwitchOff == false) {
                                progressDialog.setMessage(context.getString(R.string.sending_information1) + " - " + context.getString(R.string.sms_step2_complete));
                            } else {
                                progressDialog.setMessage(context.getString(R.string.sending_information) + " - " + context.getString(R.string.sms_step2_complete));
                            }
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    AppLog.verbose(TAG, "smsDeliverI12 I not delivered");
                    break;
                default:
                    AppLog.verbose(TAG, "in smsDeliverI12. something went wrong");
                    break;
            }
        }
    };

    /**
     * Called by the field kit switch when turned off. It drops the hour meter from validation and
     * the chain, and hides its row.
     */
    public final void hideHourMeter() {
        AppLog.verbose(TAG, "in hideHourMeter");
        fieldKitSwitchOff = true;
        mRowHourMeter.setVisibility(View.GONE);
    }

    /**
     * Called by the field kit switch when turned on. It adds the hour meter to validation and the
     * chain, and moves focus to it for entry.
     */
    public final void showHourMeter() {
        AppLog.verbose(TAG, "in showHourMeter");
        fieldKitSwitchOff = false;
        mRowHourMeter.setVisibility(View.VISIBLE);
        mEtHourMeterVal.requestFocus();
    }

    /**
     * Writes the form onto the machine being edited and restarts the chain from the first
     * unfinished step. With the field kit on, dealerRegistrationStatus is left as stored, so a dealer pairing
     * already done is not repeated.
     */
    public final void updateTractorAndSendQuery() {

        AppLog.verbose(TAG, "in updateTractorAndSendQuery");
        machine.setCustomerName(selectedCustomer.getCustomerName());
        machine.setCountryCode("+" + mEtCountryCode.getText().toString().trim());
        machine.setTeleDeviceNo(mEtTelDeviceNo.getText().toString().trim());
        machine.setSerialNumber(mEtSerialNo.getText().toString().trim());

        machine.setCustomerId(selectedCustomer.getCustomerId());
        machine.setCustomerPhoneNo(selectedCustomer.getPhone());
        machine.setCustomerCountryCode(selectedCustomer.getCountryCode());

        machine.setDate(DateUtil.getTodayDateLogged());
        machine.setTime(DateUtil.getCurrentTimeHms());
        machine.setUnixTime(DateUtil.getUnixTimeNow());
        // The customer step is always pending again after an update, so a retry ends with a fresh
        // customer Q1.
        machine.setRegistrationStatus(0);

        // With the kit off the dealer status is reset to 0, so the dealer Q1 before I12 repeats if
        // ULSD is on. I10 and I12 statuses are not touched, so completed information steps are
        // skipped on retry.
        if (fieldKitSwitchOff) {
            machine.setFactoryFit(1);
            machine.setDealerRegistrationStatus(0);
        } else {
            AppLog.verbose(TAG, "in updateTractorAndSendQuery. IS_FIELD_KIT_SWITCH_OFF is false");
            machine.setFactoryFit(0);
            machine.setHourMeterValue(mEtHourMeterVal.getText().toString().trim());
        }
        if (ULSD_SWITCH_ON) {
            AppLog.verbose(TAG, "in updateTractorAndSendQuery. mSwitchULSDFuelSender checked. setIsULSDFuelSender set 1");
            machine.setUlsdFuelSenderOn(1);
        } else {
            AppLog.verbose(TAG, "in updateTractorAndSendQuery. mSwitchULSDFuelSender not checked. setIsULSDFuelSender set 0");
            machine.setUlsdFuelSenderOn(0);

        }
        // A negative result means the update was refused, which checkWhyTractorUpdateFailed turns
        // into a duplicate message.
        long i = (machineDao.updateMachine(machine));
        if (i < 0L) {
            checkWhyTractorUpdateFailed();
        } else {
            AppLog.verbose(TAG, "in updateTractorAndSendQuery. Tractor inserted in DB");
            // Reloaded so machine matches the stored row before the chain reads its statuses.
            machine = machineDao.getMachineByCountryAndDeviceNo("+" + mEtCountryCode.getText().toString().trim(), mEtTelDeviceNo.getText().toString().trim());
            mHeader.setText(machine.getSerialNumber());
            sendQueryForRegistration();
        }
    }

    /**
     * Writes the form onto the loaded record as already paired (registrationStatus 1) without any
     * SMS, then closes after 300 ms. Dealer status is only reset when the kit is off, as in
     * updateTractorAndSendQuery.
     */
    public final void updateTractorOnly() {
        AppLog.verbose(TAG, "in updateTractorOnly");
        machine.setCustomerName(selectedCustomer.getCustomerName());
        machine.setCountryCode("+" + mEtCountryCode.getText().toString().trim());
        machine.setTeleDeviceNo(mEtTelDeviceNo.getText().toString().trim());
        machine.setSerialNumber(mEtSerialNo.getText().toString().trim());

        machine.setCustomerId(selectedCustomer.getCustomerId());
        machine.setCustomerCountryCode(selectedCustomer.getCountryCode());
        machine.setCustomerPhoneNo(selectedCustomer.getPhone());

        machine.setDate(DateUtil.getTodayDateLogged());
        machine.setTime(DateUtil.getCurrentTimeHms());
        machine.setUnixTime(DateUtil.getUnixTimeNow());
        // pairing was already performed, only saved for future use
        machine.setRegistrationStatus(1);

        if (fieldKitSwitchOff) {
            machine.setFactoryFit(1);
            machine.setDealerRegistrationStatus(0);
        } else {
            AppLog.verbose(TAG, "in updateTractorOnly. IS_FIELD_KIT_SWITCH_OFF is false");
            machine.setFactoryFit(0);
            machine.setHourMeterValue(mEtHourMeterVal.getText().toString().trim());
        }
        if (ULSD_SWITCH_ON) {
            AppLog.verbose(TAG, "in updateTractorAndSendQuery. mSwitchULSDFuelSender checked. setIsULSDFuelSender set 1");
            machine.setUlsdFuelSenderOn(1);
        } else {
            AppLog.verbose(TAG, "in updateTractorAndSendQuery. mSwitchULSDFuelSender not checked. setIsULSDFuelSender set 0");
            machine.setUlsdFuelSenderOn(0);

        }
        long i = (machineDao.updateMachine(machine));
        if (i < 0L) {
            checkWhyTractorUpdateFailed();
        } else {
            AppLog.verbose(TAG, "in updateTractorOnly. Tractor inserted in DB");
            machine = machineDao.getMachineByCountryAndDeviceNo("+" + mEtCountryCode.getText().toString().trim(), mEtTelDeviceNo.getText().toString().trim());
            mHeader.setText(machine.getSerialNumber());
            finishAfterSaveAlreadyPaired();
        }
    }

    public final void showToast(String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }


    /**
     * Armed when the customer Q1 is sent. A broadcast whose id extra matches this machine
     * completes pairing through handleTractorRegistered; broadcasts for other machines are only
     * logged.
     */
    public BroadcastReceiver mMachineRegisteredBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ("com_jd_dealer.ACTION_MACHINE_REGISTERED".equalsIgnoreCase(intent.getAction())) {
                AppLog.verbose(TAG, "in onReceive() of mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. intent: " + intent);
                try {
                    if (intent.getExtras() != null) {
                        // getInt yields 0 when the extra is absent, so a broadcast without it
                        // matches only a machine whose id is 0.
                        int registeredTractorId = intent.getExtras().getInt("KEY_UNREGISTERED_MACHINE_ID");
                        if (machine.getMachineId() == registeredTractorId) {
                            TractorRegisterTask task = new TractorRegisterTask(machine);
                            handleTractorRegistered(task);
                        } else {
                            AppLog.verbose(TAG, "in onReceive() of mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. registered machineId: " + registeredTractorId);
                        }
                    } else {
                        AppLog.error(TAG, "in onReceive() of mTractorRegisteredBR. intent.getExtras()null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() of mTractorRegisteredBR in " +
                            "ACTION_TRACTOR_REGISTERED BroadcastReceiver. got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in mTractorRegisteredBR. intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Runs on the UI thread because it changes views. It clears errors, closes the dialog if the
     * task matches, stops the countdown, allows back and closes the activity after 4 seconds. The
     * I10 and I12 statuses are set to -1 on the in-memory record only; nothing is stored here.
     */
    public final void handleTractorRegistered(final Task task) {
        AppLog.verbose(TAG, "in handleTractorRegistered()");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearErrors();
                    AppLog.verbose(TAG, "FLAG_BACK_NOT_ALLOWED made false in handleTractorRegistered");
                    cancelProgressDialog(task);
                    cancelTimer();
                    machine.setI10SmsStatus(-1);
                    machine.setI12SmsStatus(-1);
                    mBackPressNotAllowed = false;
                    AppLog.debug(TAG, "FLAG_BACK_NOT_ALLOWED made false");
                    tvMessage.setText(context.getString(R.string.registered_with_customer));
                    finishActivityAfterDelay();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registration failure for this machine. It marks the record unpaired, unlocks the form and
     * allows back. It closes the dialog through the task type that opened it: unregister for a
     * customer phone containing ten zeros, register otherwise. AppState.dealerRegisterFailed 0 reports a dealer
     * failure, and otherwise factoryFit 0 reports a customer failure.
     */
    public BroadcastReceiver mRegisteredFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL".equalsIgnoreCase(intent.getAction())) {
                AppLog.verbose(TAG, "in onReceive() of mRegisteredFail in ACTION_REGISTERED_FAIL BroadcastReceiver. intent: " + intent);
                try {
                    if (intent.getExtras() != null) {
                        int registeredTractorId = intent.getExtras().getInt("KEY_REGISTERED_FAIL");
                        // Only this machine's failure is handled; the extra key differs from the
                        // one the success receivers read.
                        if (machine.getMachineId() == registeredTractorId) {
                            machine.setRegistrationStatus(0);
                            // Fewer than one updated row is treated as a failed write and only
                            // logged.
                            if (machineDao.updateMachine(machine) < 1L)
                                AppLog.verbose(TAG, "Registration status failed to update on DB");
                            showNotRegisteredError();
                            // The button and checkbox are unlocked so the user can retry, and the
                            // countdown is stopped so its ticks cannot apply a reply afterwards.
                            mBtSave.setEnabled(true);
                            mCheckBoxAlreadyPair.setEnabled(true);
                            mBackPressNotAllowed = false;
                            cancelTimer();
                            if (machine.getCustomerPhoneNo().contains("0000000000")) {
                                TractorUnRegisterTask task = new TractorUnRegisterTask(machine);
                                cancelProgressDialog(task);
                            } else {
                                TractorRegisterTask task = new TractorRegisterTask(machine);
                                cancelProgressDialog(task);
                            }

                            // A dealer failure value of 0 takes precedence; otherwise a customer
                            // failure value of 0 picks the customer message. Any other combination
                            // leaves the text unchanged.
                            if (AppState.dealerRegisterFailed == 0) {
                                tvMessage.setText(getString(R.string.dealer_registration_unsuccessful));
                            } else if (AppState.customerRegisterFailed == 0) {
                                tvMessage.setText(getString(R.string.customer_registration_unsuccessful));
                            }
                            Log.d(TAG, "ETController.Q1_RESPONSE_DEALER_REGISTER_FAILED " + AppState.dealerRegisterFailed
                                    + "ETController.Q1_RESPONSE_CUSTOMER_REGISTER_FAILED " + AppState.customerRegisterFailed);
                        } else {
                            AppLog.verbose(TAG, "in onReceive() of mTractorRegisteredBR in ACTION_TRACTOR_REGISTERED BroadcastReceiver. registered machineId: " + registeredTractorId);
                        }
                    } else {
                        AppLog.error(TAG, "in onReceive() of mTractorRegisteredBR. intent.getExtras()null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() of mTractorRegisteredBR in " +
                            "ACTION_TRACTOR_REGISTERED BroadcastReceiver. got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in mTractorRegisteredBR. intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Armed only after the dealer wait timed out, to handle a late dealer reply for this machine.
     * With the kit off it continues to I12; with the kit on it continues to I10 and unregisters
     * itself so a repeated broadcast cannot send I10 again.
     */
    public BroadcastReceiver mDealerRegisteredBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                AppLog.verbose(TAG, "in onReceive() of mDealerRegisteredBR in mDealerRegisteredBR BroadcastReceiver. intent: " + intent);
                try {
                    if (intent.getExtras() != null) {
                        int registeredTractorId = intent.getExtras().getInt("KEY_UNREGISTERED_MACHINE_ID");
                        if (machine.getMachineId() == registeredTractorId) {
                            DealerRegisterTask taskDealerRegister = new DealerRegisterTask(machine);
                            if (fieldKitSwitchOff) {
                                AppLog.verbose(TAG, "in onReceive() of mDealerRegisteredBR in ACTION_DEALER_REGISTERED_TRACTOR. in if. Ideally shoildn't come here is FieldKitSwitchOff, so calling handleDealerRegistered_BeforeI12 to go to I12 instead of I10");
                                handleDealerRegistered_BeforeI12(taskDealerRegister);
                            } else {
                                AppLog.verbose(TAG, "in onReceive() of mDealerRegisteredBR in ACTION_DEALER_REGISTERED_TRACTOR. in else");
                                onDealerRegistered(taskDealerRegister);
                                LocalBroadcastManager.getInstance(context)
                                        .unregisterReceiver(mDealerRegisteredBR);
                            }
                        } else {
                            AppLog.verbose(TAG, "in onReceive() of mDealerRegisteredBR in ACTION_DEALER_REGISTERED_TRACTOR BroadcastReceiver. registered machineId: " + registeredTractorId);
                        }
                    } else {
                        AppLog.error(TAG, "in onReceive() of mDealerRegisteredBR. intent.getExtras()null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() in mDealerRegisteredBR BroadcastReceiver. got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in mDealerRegisteredBR BroadcastReceiver. intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Runs on the UI thread. It stores dealer status 1 so later attempts skip the dealer step,
     * closes the dealer dialog, resets both polled responses to -1 and sends I10.
     */
    public final void onDealerRegistered(final Task task) {
        AppLog.verbose(TAG, "in handleDealerRegistered()");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    machine.setDealerRegistrationStatus(1);
                    machine.setRegistrationStatus(0);
                    if (machineDao.updateMachine(machine) < 1) {
                        AppLog.error(TAG, "in handleDealerRegistered, failed to update setRegisterStatusWithDealer(1) in Db");
                    }

                    mBackPressNotAllowed = false;
                    AppLog.verbose(TAG, "FLAG_BACK_NOT_ALLOWED made false in handleDealerRegistered");
                    cancelProgressDialog(task);

                    tvMessage.setText(context.getString(R.string.registered_with_dealer));
                    mBtSave.setText(nextLabel);
                    AppLog.verbose(TAG, "Registration with Dealer complete. Now ");

                    registrationController.setI10Response(-1);
                    registrationController.setI12Response(-1);
                    sendI10Sms();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for the same dealer-registered action as mDealerRegisteredBR but is armed by the
     * BeforeI12 wait's timeout. After one matching broadcast it continues to I12 and unregisters
     * itself.
     */
    public BroadcastReceiver mDealerRegisteredBR_BeforeI12 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                AppLog.verbose(TAG, "in onReceive() of mDealerRegisteredBR_BeforeI12 BroadcastReceiver. intent: " + intent);
                try {
                    if (intent.getExtras() != null) {
                        int registeredTractorId = intent.getExtras().getInt("KEY_UNREGISTERED_MACHINE_ID");
                        if (machine.getMachineId() == registeredTractorId) {
                            DealerRegisterTask taskDealerRegister = new DealerRegisterTask(machine);
                            handleDealerRegistered_BeforeI12(taskDealerRegister);
                            LocalBroadcastManager.getInstance(context)
                                    .unregisterReceiver(mDealerRegisteredBR_BeforeI12);
                        } else {
                            AppLog.verbose(TAG, "in onReceive() of mDealerRegisteredBR_BeforeI12 in ACTION_DEALER_REGISTERED_TRACTOR BroadcastReceiver. registered machineId: " + registeredTractorId);
                        }
                    } else {
                        AppLog.error(TAG, "in onReceive() of mDealerRegisteredBR_BeforeI12. intent.getExtras()null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() in mDealerRegisteredBR_BeforeI12 BroadcastReceiver. got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in mDealerRegisteredBR_BeforeI12 BroadcastReceiver. intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Runs on the UI thread. It stores dealer status 1, closes the dealer dialog, resets
     * i12Response to -1 and sends I12.
     */
    public final void handleDealerRegistered_BeforeI12(final Task task) {
        AppLog.verbose(TAG, "in handleDealerRegistered_BeforeI12()");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    machine.setDealerRegistrationStatus(1);
                    machine.setRegistrationStatus(0);
                    if (machineDao.updateMachine(machine) < 1) {
                        AppLog.error(TAG, "in handleDealerRegistered_BeforeI12, failed to update setRegisterStatusWithDealer(1) in Db");
                    }

                    mBackPressNotAllowed = false;
                    AppLog.verbose(TAG, "FLAG_BACK_NOT_ALLOWED made false in handleDealerRegistered_BeforeI12");
                    cancelProgressDialog(task);

                    tvMessage.setText(context.getString(R.string.registered_with_dealer));
                    mBtSave.setText(nextLabel);
                    AppLog.verbose(TAG, "in handleDealerRegistered_BeforeI12. Registration with Dealer complete. Now ");

                    registrationController.setI12Response(-1);
                    sendI12Sms();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Armed only after the I10 wait timed out. A late success broadcast for this machine continues
     * the chain through handleI10Success. The counter is incremented before the action is even
     * checked.
     */
    public BroadcastReceiver mI10SuccessBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            GLOBAL_COUNT_T++;
            AppLog.verbose(TAG, "in onReceive() of mI10SuccessBR in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR. GLOBAL_COUNT_T: " + GLOBAL_COUNT_T);
            if ("com_jd_dealer.ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                AppLog.verbose(TAG, "in onReceive() of mI10SuccessBR in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. intent: " + intent);
                try {
                    if (intent.getExtras() != null) {
                        int registeredTractorId = intent.getExtras().getInt("KEY_UNREGISTERED_MACHINE_ID");
                        if (machine.getMachineId() == registeredTractorId) {
                            I10Task i10Task = new I10Task(machine);
                            handleI10Success(i10Task);
                        } else {
                            AppLog.verbose(TAG, "in onReceive() of mI10SuccessBR in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. registered machineId: " + registeredTractorId);
                        }
                    } else {
                        AppLog.error(TAG, "in onReceive() of mI10SuccessBR. intent.getExtras()null");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Armed only after the I12 wait timed out. A late success for this machine continues to the
     * customer step through handleI12Success.
     */
    public BroadcastReceiver mI12SuccessBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            GLOBAL_COUNT_T++;
            AppLog.verbose(TAG, "in onReceive() of mI12SuccessBR in ACTION_I11_RECEIVED_1_SUCCESS_TRACTOR. GLOBAL_COUNT_T: " + GLOBAL_COUNT_T);
            if ("com_jd_dealer.ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                AppLog.verbose(TAG, "in onReceive() of mI12SuccessBR in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. intent: " + intent);
                try {
                    if (intent.getExtras() != null) {
                        int registeredTractorId = intent.getExtras().getInt("KEY_UNREGISTERED_MACHINE_ID");
                        if (machine.getMachineId() == registeredTractorId) {
                            I12Task i12Task = new I12Task(machine);
                            handleI12Success(i12Task);
                        } else {
                            AppLog.verbose(TAG, "in onReceive() of mI12SuccessBR in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. registered machineId: " + registeredTractorId);
                        }
                    } else {
                        AppLog.error(TAG, "in onReceive() of mI12SuccessBR. intent.getExtras()null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR BroadcastReceiver. intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Records I10 success (i10SmsStatus 1), sets the I12 status to -1 and moves on: to I12 when
     * ULSD is on, otherwise to the customer Q1.
     */
    public final void handleI10Success(final Task task) {
        AppLog.verbose(TAG, "in handleI10Success");
        if (fieldKitSwitchOff) {
            AppLog.error(TAG, "in handleI10Success in if(IS_FIELD_KIT_SWITCH_OFF). " +
                    "Somethings wrong. Shouldn't have come here when FIELD_KIT_SWITCH_OFF, so redirecting sending to I12");
            sendI12Sms();
        }

        // i10SmsStatus 1 makes sendQueryForRegistration skip I10 on any later attempt.
        machine.setI10SmsStatus(1);
        // I12 is marked pending again so the I12 step that may follow is not skipped because of an
        // old value.
        machine.setI12SmsStatus(-1);
        AppLog.verbose(TAG, "in handleI10Success. I registration with Tele Dev no successful, so now will register Tele-Device with Customer");
        machineDao.updateMachine(machine);

        if (ULSD_SWITCH_ON) {
            AppLog.verbose(TAG, "in handleI10Success. ULSD_SWITCH_ON so going to I12");
            AppState.getInstance().setI12Response(-1);
            sendI12Sms();
        } else {
            AppLog.verbose(TAG, "in handleI10Success. ULSD SWITCH ON so going to Q1 - customer register");
            sendQ1ForCustomer();
        }
        // Cleared after the next step has been sent, so an I10 wait that is still looping ends.
        i10Pending = false;
        cancelProgressDialog(task);
    }

    /**
     * Records I12 success (i12SmsStatus 1) and moves to the final customer Q1.
     */
    public final void handleI12Success(final Task task) {
        AppLog.verbose(TAG, "in handleI12Success. task: " + task);
        // Stored as 1 so sendQueryForRegistration skips I12 on later attempts.
        machine.setI12SmsStatus(1);
        AppLog.verbose(TAG, "I registration with Tele Dev no successful, so now will register Tele-Device with Customer");
        machineDao.updateMachine(machine);
        i12Pending = false;
        cancelProgressDialog(task);
        AppLog.debug(TAG, "in handleI12Success. FIELD_KIT_SWITCH_ON, so going for Q1 - custRegister");
        sendQ1ForCustomer();
    }

    /**
     * Armed only after the I10 wait timed out. Its action name has no 10 in it, unlike the I12
     * failure action. After one matching broadcast it records the failure and unregisters itself.
     */
    public BroadcastReceiver mI10FailBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ("com_jd_dealer.ACTION_I_FAIL_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                AppLog.verbose(TAG, "in onReceive() of mI10FailBR in ACTION_I10_FAIL_TRACTOR BroadcastReceiver. intent: " + intent);
                try {
                    if (intent.getExtras() != null) {
                        int registeredTractorId = intent.getExtras().getInt("KEY_UNREGISTERED_MACHINE_ID");
                        if (machine.getMachineId() == registeredTractorId) {
                            I10Task i10Task = new I10Task(machine);
                            handleI10Fail(i10Task);
                            LocalBroadcastManager.getInstance(context)
                                    .unregisterReceiver(mI10FailBR);
                        } else {
                            AppLog.verbose(TAG, "in onReceive() of mI10FailBR in ACTION_I10_FAIL_TRACTOR BroadcastReceiver. registered machineId: " + registeredTractorId);
                        }
                    } else {
                        AppLog.error(TAG, "in onReceive() of mI10FailBR. intent.getExtras()null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() in ACTION_I10_FAIL_TRACTOR mI10FailBR BroadcastReceiver. got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in ACTION_I10_FAIL_TRACTOR mI10FailBR BroadcastReceiver. intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Armed only after the I12 wait timed out. After one matching broadcast it records the failure
     * and unregisters itself.
     */
    public BroadcastReceiver mI12FailBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ("com_jd_dealer.ACTION_I12_FAIL_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                AppLog.verbose(TAG, "in onReceive() of mI12FailBR in ACTION_I_FAIL_TRACTOR BroadcastReceiver. intent: " + intent);
                try {
                    if (intent.getExtras() != null) {
                        int registeredTractorId = intent.getExtras().getInt("KEY_UNREGISTERED_MACHINE_ID");
                        if (machine.getMachineId() == registeredTractorId) {
                            I12Task i12Task = new I12Task(machine);
                            handleI12Fail(i12Task);
                            LocalBroadcastManager.getInstance(context)
                                    .unregisterReceiver(mI12FailBR);
                        } else {
                            AppLog.verbose(TAG, "in onReceive() of mI12FailBR in ACTION_I_FAIL_TRACTOR BroadcastReceiver. registered machineId: " + registeredTractorId);
                        }
                    } else {
                        AppLog.error(TAG, "in onReceive() of mI12FailBR. intent.getExtras()null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() in ACTION_I_FAIL_TRACTOR mI12FailBR BroadcastReceiver. got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in ACTION_I_FAIL_TRACTOR mI12FailBR. intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Status 0 is not 1, so the next pair attempt sends I10 again. The dialog is closed only if
     * the I10 task is still the current one.
     */
    public final void handleI10Fail(final Task task) {
        AppLog.error(TAG, "in handleI10Fail");
        machine.setI10SmsStatus(0);
        tvMessage.setText(context.getString(R.string.send_info_failed));
        machineDao.updateMachine(machine);
        i10Pending = false;
        cancelProgressDialog(task);
    }

    /**
     * Status 0 makes the next pair attempt send I12 again.
     */
    public final void handleI12Fail(final Task task) {
        AppLog.error(TAG, "in handleI12Fail. task: " + task);
        machine.setI12SmsStatus(0);
        tvMessage.setText(context.getString(R.string.send_info_failed));
        machineDao.updateMachine(machine);
        i12Pending = false;
        cancelProgressDialog(task);
    }

    /**
     * Armed only after the I10 wait timed out. A late wrong-value reply for this machine is
     * recorded without unregistering, so a repeat is handled again.
     */
    public BroadcastReceiver mI10ReceivedWrongHMVBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ("com_jd_dealer.ACTION_I10_RECEIVED_WRONG_HMV_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                AppLog.verbose(TAG, "in onReceive() of mI10ReceivedWrongHMVBR in ACTION_I10_RECEIVED_WRONG_HMV_TRACTOR BroadcastReceiver. intent: " + intent);
                try {
                    if (intent.getExtras() != null) {
                        int registeredTractorId = intent.getExtras().getInt("KEY_UNREGISTERED_MACHINE_ID");
                        if (machine.getMachineId() == registeredTractorId) {
                            I10Task i10Task = new I10Task(machine);
                            handleI10ReceivedWrongHMV(i10Task);
                        } else {
                            AppLog.verbose(TAG, "in onReceive() of mIReceivedWrongHMVBRTractor in ACTION_I10_RECEIVED_WRONG_HMV_TRACTOR BroadcastReceiver. registered machineId: " + registeredTractorId);
                        }
                    } else {
                        AppLog.error(TAG, "in onReceive() of mIReceivedWrongHMVBRTractor. intent.getExtras()null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() in ACTION_I10_RECEIVED_WRONG_HMV_TRACTOR BroadcastReceiver." +
                            " got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in ACTION_I10_RECEIVED_WRONG_HMV_TRACTOR BroadcastReceiver. intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Armed only after the I12 wait timed out, for a late wrong-value reply to I12.
     */
    public BroadcastReceiver mI12ReceivedWrongHMVBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ("com_jd_dealer.ACTION_I12_RECEIVED_WRONG_HMV_TRACTOR".equalsIgnoreCase(intent.getAction())) {
                AppLog.verbose(TAG, "in onReceive() of m I12ReceivedWrongHMVBRTractor in ACTION_I12_RECEIVED_WRONG_HMV_TRACTOR BroadcastReceiver. intent: " + intent);
                try {
                    if (intent.getExtras() != null) {
                        int registeredTractorId = intent.getExtras().getInt("KEY_UNREGISTERED_MACHINE_ID");
                        if (machine.getMachineId() == registeredTractorId) {
                            I12Task i12Task = new I12Task(machine);
                            handleI12ReceivedWrongHMV(i12Task);
                        } else {
                            AppLog.verbose(TAG, "in onReceive() of m I12ReceivedWrongHMVBRTractor in ACTION_I12_RECEIVED_WRONG_HMV_TRACTOR BroadcastReceiver. registered machineId: " + registeredTractorId);
                        }
                    } else {
                        AppLog.error(TAG, "in onReceive() of m I12ReceivedWrongHMVBRTractor. intent.getExtras()null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() in ACT ACTION_I12_RECEIVED_WRONG_HMV_TRACTOR BroadcastReceiver. got exception " + e.getMessage());
                }
            } else {
                AppLog.warning(TAG, "in onReceive in ACTION_I12_RECEIVED_WRONG_HMV_TRACTOR BroadcastReceiver. intent action:" + intent.getAction());
            }
        }
    };

    /**
     * The stored status is not 1, so the next attempt resends I10 with whatever value the hour
     * meter field then holds; the message asks the user to correct it.
     */
    public final void handleI10ReceivedWrongHMV(final Task task) {
        AppLog.verbose(TAG, "in handleI10ReceivedWrongHMV");
        // 2 marks a wrong hour meter value
        machine.setI10SmsStatus(2);
        tvMessage.setText(context.getString(R.string.wrong_hr_meter_val));
        machineDao.updateMachine(machine);
        i10Pending = false;
        cancelProgressDialog(task);
    }

    public final void handleI12ReceivedWrongHMV(final Task task) {
        AppLog.verbose(TAG, "in handleI12ReceivedWrongHMV. task: " + task);
        // The same value 2 is used for I12, which makes the next attempt resend I12.
        machine.setI12SmsStatus(2);
        tvMessage.setText(context.getString(R.string.wrong_hr_meter_val));
        machineDao.updateMachine(machine);
        i12Pending = false;
        cancelProgressDialog(task);
    }

    /**
     * The hour meter error is cleared only while that field is in use.
     */
    public final void clearErrors() {
        mEtTelDeviceNo.setError(null);
        mEtSerialNo.setError(null);
        if (!fieldKitSwitchOff)
            mEtHourMeterVal.setError(null);
    }

    /**
     * Marks the fields of a failed pairing. Only the device number field is re-enabled here; the
     * edit icon unlocks the rest.
     */
    public final void showNotRegisteredError() {
        mEtTelDeviceNo.setError(resources.getString(R.string.not_registered_label));
        mEtTelDeviceNo.setEnabled(true);
        mEtSerialNo.setError(resources.getString(R.string.not_registered_label));
        if (!fieldKitSwitchOff) {
            mEtHourMeterVal.setError(resources.getString(R.string.not_registered_label));
        }
    }

    /**
     * Undoes the locks set by sendQueryForRegistration. The hour meter is enabled only while the
     * field kit is on, since it is hidden otherwise.
     */
    public final void enableAllFields() {
        AppLog.verbose(TAG, "in enableAllFields");
        mEtTelDeviceNo.setEnabled(true);
        mEtSerialNo.setEnabled(true);
        mBtSave.setEnabled(true);
        mCheckBoxAlreadyPair.setEnabled(true);
        mCheckBoxAlreadyPair.setVisibility(View.VISIBLE);
        mSwitchFactoryKit.setEnabled(true);
        mSwitchULSDFuelSender.setEnabled(true);
        mBtSave.setVisibility(View.VISIBLE);
        if (!fieldKitSwitchOff) {
            mEtHourMeterVal.setEnabled(true);
        }
    }

    /**
     * Locks save and the checkbox and re-enables them after 3 seconds. The switches stay disabled
     * until enableAllFields or the already-paired checkbox changes them. On an exception the
     * buttons are unlocked at once so the form is not stuck.
     */
    public final void disableSaveAfterDelay() {
        try {
            mBtSave.setEnabled(false);
            mCheckBoxAlreadyPair.setEnabled(false);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBtSave.setEnabled(true);
                    AppLog.verbose(TAG, "pair & save buttons enabled after 4 secs");
                    mCheckBoxAlreadyPair.setEnabled(true);
                }
            }, 3 * 1000L);
            mSwitchFactoryKit.setEnabled(false);
            mSwitchULSDFuelSender.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            mBtSave.setEnabled(true);
            mCheckBoxAlreadyPair.setEnabled(true);
        }
    }

    /**
     * Returns RESULT_OK to the caller and finishes. It is posted after success, unpair or a
     * save-only action.
     */
    public Runnable mRunnableFinishActivity = new Runnable() {
        @Override
        public void run() {
            try {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                AppLog.verbose(TAG, "### in mRunnableFinishActivity. finishing Activity");
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Chooses the duplicate message from the lists filled by the last isNumberUnique call,
     * comparing the serial and the device number text as typed. When nothing matches it only logs.
     */
    public final void checkWhyTractorInsertFailed() {
        AppLog.verbose(TAG, "in checkWhyTractorInsertFailed");
        if (machineSerialNumbers.contains(mEtSerialNo.getText().toString().trim())
                && machineDeviceNumbers.contains(mEtTelDeviceNo.getText().toString().trim())) {
            Toast.makeText(context, context.getString(R.string.toast_serial_tele_device_number_duplicate),
                    Toast.LENGTH_LONG).show();
            mEtTelDeviceNo.setError(duplicateFieldLabel);
            mEtTelDeviceNo.requestFocus();
        } else if (machineSerialNumbers.contains(mEtSerialNo.getText().toString().trim())) {
            Toast.makeText(context, context.getString(R.string.toast_serial_number_duplicate),
                    Toast.LENGTH_LONG).show();
            mEtSerialNo.setError(duplicateFieldLabel);
            mEtSerialNo.requestFocus();
        } else if (machineDeviceNumbers.contains(mEtTelDeviceNo.getText().toString().trim())) {
            Toast.makeText(context, context.getString(R.string.toast_tele_device_number_duplicate),
                    Toast.LENGTH_LONG).show();
            mEtTelDeviceNo.setError(duplicateFieldLabel);
            mEtTelDeviceNo.requestFocus();
        } else {
            AppLog.error(TAG, "FATAL ERROR");
        }
        AppLog.verbose(TAG, "in checkWhyTractorInsertFailed. Failed to insert Tractor Details");
    }

    /**
     * Refills the lists first, then applies the same message choice as
     * checkWhyTractorInsertFailed. The local named phone holds the serial number text.
     */
    public final void checkWhyTractorUpdateFailed() {
        AppLog.verbose(TAG, "in checkWhyTractorUpdateFailed");
        String deviceno = mEtTelDeviceNo.getText().toString().trim();
        String phone = mEtSerialNo.getText().toString().trim();
        loadMachineSerialAndNumbers();
        if (machineSerialNumbers.contains(phone)
                && machineDeviceNumbers.contains(deviceno)) {
            Toast.makeText(context, context.getString(R.string.toast_serial_tele_device_number_duplicate),
                    Toast.LENGTH_LONG).show();
            mEtTelDeviceNo.setError(duplicateFieldLabel);
            mEtTelDeviceNo.requestFocus();
        } else if (machineSerialNumbers.contains(phone)) {
            Toast.makeText(context, context.getString(R.string.toast_serial_number_duplicate),
                    Toast.LENGTH_LONG).show();
            mEtSerialNo.setError(duplicateFieldLabel);
            mEtSerialNo.requestFocus();
        } else if (machineDeviceNumbers.contains(deviceno)) {
            Toast.makeText(context, context.getString(R.string.toast_tele_device_number_duplicate),
                    Toast.LENGTH_LONG).show();
            mEtTelDeviceNo.setError(duplicateFieldLabel);
            mEtTelDeviceNo.requestFocus();
        } else {
            AppLog.error(TAG, "FATAL ERROR");
        }
        AppLog.verbose(TAG, "in updateTractorAndSendQuery. Failed to update Tractor Details");
    }

    /**
     * Waits up to 2 minutes for the dealer Q1 reply, polling AppState.dealerQ1Response once a second: 0
     * means waiting, 1 means registered. On success it continues to I10. Otherwise it stores
     * dealerRegistrationStatus 2 and arms mDealerRegisteredBR so a late reply can still continue the chain.
     */
    public class AsyncPairWithDealerTask extends AsyncTask<Void, Void, Void> {
        public final String tag = AsyncPairWithDealerTask.class.getSimpleName();
        /**
         * Built at construction from the current machine, so it names the record whose dealer step
         * is being waited on.
         */
        public DealerRegisterTask task = new DealerRegisterTask(machine);

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.verbose(tag, "in onPreExecute in AsyncPairWithDealer");
            // Must be true before doInBackground starts, or the loop would end at once.
            dealerPairWaiting = true;
            // The timeout only ends the wait. onPostExecute then decides the outcome from
            // AppState.dealerQ1Response.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.verbose(tag, "in AsyncPairWithDealer. code after timeout");
                    dealerPairWaiting = false;

                    cancelProgressDialog(task);
                }
            }, 2 * 60 * 1000L);
        }

        @Override
        public Void doInBackground(Void... params) {
            // wait for the dealer pairing reply, advancing the progress bar meanwhile
            while (AppState.dealerQ1Response == 0 && dealerPairWaiting) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressValue = progressValue + 0.8333333F;
                        progressDialog.setProgress((int) progressValue);
                    }
                });
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only 1 counts as success; any other value, including 0 after a timeout, takes the
            // failure path.
            if (AppState.dealerQ1Response == 1) {
                AppLog.verbose(tag, "in onPostExecute in AsyncPairWithDealer in if");
                machine.setDealerRegistrationStatus(1);
                if (machineDao.updateMachine(machine) < 1)
                    AppLog.error(tag, "failed to update setRegisterStatusWithDealer(in if) 1 in Db");
                tvMessage.setText(context.getString(R.string.registered_with_dealer));
                mBtSave.setText(nextLabel);
                cancelProgressDialog(task);
                registrationController.setI10Response(-1);
                // i12Response is only reset when I12 will follow I10.
                if (ULSD_SWITCH_ON) {
                    registrationController.setI12Response(-1);
                }
                sendI10Sms();
            } else {
                AppLog.verbose(tag, "in onPostExecute in AsyncPairWithDealer in else");
                try {
                    LocalBroadcastManager.getInstance(context)
                            .unregisterReceiver(mDealerRegisteredBR);
                } catch (Exception e) {
                    AppLog.error(tag, "in catch in onPostExecute in AsyncPairWithDealer in else");
                    e.printStackTrace();
                }
                // A late dealer success can still arrive by broadcast, so its receiver is
                // re-armed, unregistering first to avoid a double registration.
                LocalBroadcastManager.getInstance(context)
                        .registerReceiver(mDealerRegisteredBR,
                                new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR"));
                // Status 2 is not 1, so a retry sends the dealer Q1 again.
                machine.setDealerRegistrationStatus(2);
                machine.setRegistrationStatus(0);
                if (machineDao.updateMachine(machine) < 1)
                    AppLog.error(tag, "failed to update setRegisterStatusWithDealer(in else) 0 in Db");
                if (dealer_SMSDeliveredOk) {
                    tvMessage.setText(context.getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    tvMessage.setText(context.getString(R.string.out_of_coverage_label_tractor));
                }
                DealerRegisterTask taskDealerRegister = new DealerRegisterTask(machine);
                cancelProgressDialog(taskDealerRegister);
            }
            // Clearing the flag also covers the case where the reply arrived before the timeout.
            // The timeout runnable still runs later, but it closes a dialog only if its task is
            // still the current one.
            dealerPairWaiting = false;
            mBtSave.setEnabled(true);
            mCheckBoxAlreadyPair.setEnabled(true);
            AppLog.verbose(tag, "in AsyncPairWithDealer. in onPostExecute. end");
        }
    }

    /**
     * Same wait as AsyncPairWithDealerTask, used when the field kit is off and ULSD is on. On a
     * reply of 1 it continues to I12 instead of I10. On a timeout it stores dealer status 2 and
     * arms mDealerRegisteredBR_BeforeI12 for a late reply.
     */
    public class AsyncPairWithDealerBeforeI12Task extends AsyncTask<Void, Void, Void> {
        public final String tag = AsyncPairWithDealerBeforeI12Task.class.getSimpleName();
        public DealerRegisterTask task = new DealerRegisterTask(machine);

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.verbose(tag, "in onPreExecute in AsyncPairWithDealer_BeforeI12");
            // Shares dealerPairWaiting with the other dealer wait, so only one dealer wait can be
            // meaningfully active at a time.
            dealerPairWaiting = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.verbose(tag, "in AsyncPairWithDealer_BeforeI12. code after timeout");
                    dealerPairWaiting = false;
                    cancelProgressDialog(task);
                }
            }, 2 * 60 * 1000L);
        }

        @Override
        public Void doInBackground(Void... params) {
            // wait for the dealer pairing reply, advancing the progress bar meanwhile
            while (AppState.dealerQ1Response == 0 && dealerPairWaiting) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressValue = progressValue + 0.8333333F;
                        progressDialog.setProgress((int) progressValue);
                    }
                });
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only 1 is success; any other value stores status 2 and arms the late receiver.
            if (AppState.dealerQ1Response == 1) {
                AppLog.verbose(tag, "in onPostExecute in AsyncPairWithDealer_BeforeI12 in if");
                machine.setDealerRegistrationStatus(1);
                if (machineDao.updateMachine(machine) < 1)
                    AppLog.error(tag, "in AsyncPairWithDealer_BeforeI12. failed to update setRegisterStatusWithDealer(in if) 1 in Db");
                tvMessage.setText(context.getString(R.string.registered_with_dealer));
                mBtSave.setText(nextLabel);
                cancelProgressDialog(task);
                // Resets i12Response before sending so the I12 wait starts from waiting.
                registrationController.setI12Response(-1);
                sendI12Sms();
            } else {
                AppLog.verbose(tag, "in onPostExecute in AsyncPairWithDealer_BeforeI12 in else");
                try {
                    LocalBroadcastManager.getInstance(context)
                            .unregisterReceiver(mDealerRegisteredBR_BeforeI12);
                } catch (Exception e) {
                    AppLog.error(tag, "in catch in onPostExecute in AsyncPairWithDealer_BeforeI12 in else");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(context)
                        .registerReceiver(mDealerRegisteredBR_BeforeI12,
                                new IntentFilter("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR"));
                machine.setDealerRegistrationStatus(2);
                machine.setRegistrationStatus(0);
                if (machineDao.updateMachine(machine) < 1)
                    AppLog.error(tag, "in AsyncPairWithDealer_BeforeI12. failed to update setRegisterStatusWithDealer(in else) 0 in Db");
                if (dealer_before_I12_SMSDeliveredOk) {
                    tvMessage.setText(context.getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    tvMessage.setText(context.getString(R.string.out_of_coverage_label_tractor));
                }
                DealerRegisterTask taskDealerRegister = new DealerRegisterTask(machine);
                cancelProgressDialog(taskDealerRegister);
            }
            dealerPairWaiting = false;
            mBtSave.setEnabled(true);
            mCheckBoxAlreadyPair.setEnabled(true);
            AppLog.verbose(tag, "in AsyncPairWithDealer_BeforeI12. in onPostExecute. end");
        }
    }

    /**
     * Waits up to 2 minutes for the I10 reply, polling the i10Response status once a second. The
     * values are -1 (waiting), 1 (success), 0 (failed) and 2 (wrong hour meter value). A timeout
     * leaves -1 and arms the late success, wrong-value and fail receivers.
     */
    public class AsyncI10SmsTask extends AsyncTask<Void, Void, Void> {
        public final String tag = AsyncI10SmsTask.class.getSimpleName();
        /**
         * Created with the current machine so the dialog close and the timeout target the I10 task
         * of this record.
         */
        public final I10Task task = new I10Task(machine);

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.verbose(tag, "in onPreExecute in AsyncI10SMS");
            // Set before the loop starts. The 2-minute runnable clears it to end the wait.
            i10Pending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    i10Pending = false;
                    AppLog.verbose(tag, "in AsyncI10SMS. in code after timeout");
                    cancelProgressDialog(task);
                }
            }, 2 * 60 * 1000L);
        }

        @Override
        public Void doInBackground(Void... params) {
            AppLog.verbose(tag, "in doInBackground for AsyncI10SMS");
            // Loops once a second while the reply is still -1 and the wait is open. For example, a
            // reply of 1 arriving after 30 seconds ends the loop with progress near 25.
            while (registrationController.getI10Response() == -1 && i10Pending) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressValue = progressValue + 0.8333333F;
                        progressDialog.setProgress((int) progressValue);
                    }
                });
            }

            AppLog.verbose(tag, "in doInBackground for AsyncI10SMS. After while. mETController.getFLAG_I_STATUS(): " + registrationController.getI10Response());
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Success stores I10 as done, marks I12 pending and moves to I12 or the customer step,
            // depending on the ULSD switch.
            if (registrationController.getI10Response() == 1) {
                AppLog.verbose(tag, "in onPostExecute in AsyncI10SMS in if(getFLAG_I_STATUS=1)");
                machine.setI10SmsStatus(1);
                machine.setI12SmsStatus(-1);
                AppLog.verbose(tag, "in AsyncI10SMS. I registration with Tele Dev no successful, so now will register Tele-Device with Customer");
                machineDao.updateMachine(machine);
                cancelProgressDialog(task);
                if (ULSD_SWITCH_ON && fieldKitSwitchOff == false) {
                    tvMessage.setText(context.getString(R.string.send_info_complete1));
                } else {
                    tvMessage.setText(context.getString(R.string.send_info_complete));
                }

                if (ULSD_SWITCH_ON) {
                    AppState.getInstance().setI12Response(-1);
                    sendI12Sms();
                } else {
                    sendQ1ForCustomer();
                }
            } else if (registrationController.getI10Response() == -1) {
                AppLog.verbose(tag, "in AsyncI10SMS. in onPostExecute in if(getFLAG_I_STATUS= -1)");
                machine.setI10SmsStatus(0);
                if (i10_SMSDeliveredOk) {
                    tvMessage.setText(context.getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    tvMessage.setText(context.getString(R.string.out_of_coverage_label_tractor));
                }
                machineDao.updateMachine(machine);
                cancelProgressDialog(task);
                GLOBAL_COUNT_REGISTER_T++;
                AppLog.verbose(tag, "in AsyncI10SMS. in onPostExecute . GLOBAL_COUNT_REGISTER_T: " + GLOBAL_COUNT_REGISTER_T);

                // Each late receiver is unregistered before registering so repeated timeouts do
                // not stack registrations.
                try {
                    LocalBroadcastManager.getInstance(context)
                            .unregisterReceiver(mI10SuccessBR);
                } catch (Exception e) {
                    AppLog.error(tag, "in catch in onPostExecute in AsyncI10SMS in else");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(context)
                        .registerReceiver(mI10SuccessBR,
                                new IntentFilter("com_jd_dealer.ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR"));

                try {
                    LocalBroadcastManager.getInstance(context)
                            .unregisterReceiver(mI10ReceivedWrongHMVBR);
                } catch (Exception e) {
                    AppLog.error(tag, "in catch in onPostExecute in AsyncI10SMS in else");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(context)
                        .registerReceiver(mI10ReceivedWrongHMVBR,
                                new IntentFilter("com_jd_dealer.ACTION_I10_RECEIVED_WRONG_HMV_TRACTOR"));
                try {
                    LocalBroadcastManager.getInstance(context)
                            .unregisterReceiver(mI10FailBR);
                } catch (Exception e) {
                    AppLog.error(tag, "in catch in onPostExecute in AsyncI10SMS in else");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(context)
                        .registerReceiver(mI10FailBR,
                                new IntentFilter("com_jd_dealer.ACTION_I_FAIL_TRACTOR"));
            } else if (registrationController.getI10Response() == 0) {
                AppLog.verbose(tag, "in onPostExecute in AsyncI10SMS in if(getFLAG_I_STATUS=0) SMS have flag 0 i.e. failed");
                machine.setI10SmsStatus(0);
                tvMessage.setText(context.getString(R.string.send_info_failed));
                machineDao.updateMachine(machine);
                cancelProgressDialog(task);
            } else if (registrationController.getI10Response() == 2) {
                AppLog.verbose(tag, "in onPostExecute in AsyncI10SMS in if(getFLAG_I_STATUS=2)");
                machine.setI10SmsStatus(2);
                tvMessage.setText(context.getString(R.string.wrong_hr_meter_val));
                machineDao.updateMachine(machine);
                cancelProgressDialog(task);
            }
            // Any other reply value changes nothing but still closes the wait.
            i10Pending = false;
            AppLog.verbose(tag, "in AsyncI10SMS. in onPostExe.. end");
        }
    }

    /**
     * Same wait as AsyncI10SmsTask, but it polls the i12Response status for I12 and continues to the
     * customer Q1 on success.
     */
    public class AsyncI12SmsTask extends AsyncTask<Void, Void, Void> {
        public final String tag = AsyncI12SmsTask.class.getSimpleName();
        /**
         * Created with the current machine so the dialog close and the timeout target this
         * record's I12 task.
         */
        public final I12Task task = new I12Task(machine);

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLog.verbose(tag, "in onPreExecute in AsyncI12SMS");
            // Set before the loop starts. The 2-minute runnable clears it to end the wait.
            i12Pending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    i12Pending = false;
                    AppLog.verbose(tag, "in AsyncI12SMS. in code after timeout");
                    cancelProgressDialog(task);
                }
            }, 2 * 60 * 1000L);
        }

        @Override
        public Void doInBackground(Void... params) {
            AppLog.verbose(tag, "in doInBackground for AsyncI12SMS");
            // Loops once a second while i12Response is still -1 and the wait is open; the I12 sent
            // receiver reset it to -1 just before starting.
            while (registrationController.getI12Response() == -1 && i12Pending) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressValue = progressValue + 0.8333333F;
                        progressDialog.setProgress((int) progressValue);
                    }
                });
            }
            AppLog.verbose(tag, "in doInBackground for AsyncI12SMS. After while. mETController.getFlagI12Status(): " + registrationController.getI12Response());
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Success stores I12 as done and moves to the customer Q1, the last step.
            if (registrationController.getI12Response() == 1) {
                AppLog.verbose(tag, "in onPostExecute in AsyncI12SMS in if(getFlagI12Status=1)");
                machine.setI12SmsStatus(1);
                machineDao.updateMachine(machine);
                cancelProgressDialog(task);
                if (ULSD_SWITCH_ON && fieldKitSwitchOff == false) {
                    tvMessage.setText(context.getString(R.string.send_info_complete2));
                } else {
                    tvMessage.setText(context.getString(R.string.send_info_complete));
                }
                AppLog.verbose(tag, "in AsyncI12SMS. I registration with TeleDevNumber successful. And ULSD SWITCH OFF, so now will register Tele-Device with Customer");
                sendQ1ForCustomer();
            } else if (registrationController.getI12Response() == -1) {
                AppLog.verbose(tag, "in AsyncI12SMS. in onPostExecute in if(getFlagI12Status= -1)");

                machine.setI12SmsStatus(0);
                if (i12_SMSDeliveredOk) {
                    tvMessage.setText(context.getString(R.string.sms_deliver_but_no_reply_tractor));
                } else {
                    tvMessage.setText(context.getString(R.string.out_of_coverage_label_tractor));
                }
                machineDao.updateMachine(machine);
                cancelProgressDialog(task);
                GLOBAL_COUNT_REGISTER_T++;
                AppLog.verbose(tag, "in AsyncI12SMS. in onPostExecute . GLOBAL_COUNT_REGISTER_T: " + GLOBAL_COUNT_REGISTER_T);

                try {
                    LocalBroadcastManager.getInstance(context)
                            .unregisterReceiver(mI12SuccessBR);
                } catch (Exception e) {
                    AppLog.error(tag, "in catch in onPostExecute in AsyncI12SMS in else");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(context)
                        .registerReceiver(mI12SuccessBR,
                                new IntentFilter("com_jd_dealer.ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR"));
                try {
                    LocalBroadcastManager.getInstance(context)
                            .unregisterReceiver(mI12ReceivedWrongHMVBR);
                } catch (Exception e) {
                    AppLog.error(tag, "in catch in onPostExecute in AsyncI12SMS in else");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(context)
                        .registerReceiver(mI12ReceivedWrongHMVBR,
                                new IntentFilter("com_jd_dealer.ACTION_I12_RECEIVED_WRONG_HMV_TRACTOR"));
                try {
                    LocalBroadcastManager.getInstance(context)
                            .unregisterReceiver(mI12FailBR);
                } catch (Exception e) {
                    AppLog.error(tag, "in catch in onPostExecute in AsyncI12SMS in else");
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(context)
                        .registerReceiver(mI12FailBR,
                                new IntentFilter("com_jd_dealer.ACTION_I12_FAIL_TRACTOR"));
            } else if (registrationController.getI12Response() == 0) {
                AppLog.verbose(tag, "in onPostExecute in AsyncI12SMS in if(getFLAG_I_STATUS=0) SMS have flag 0 i.e. failed");

                machine.setI12SmsStatus(0);
                tvMessage.setText(context.getString(R.string.send_info_failed));
                machineDao.updateMachine(machine);
                cancelProgressDialog(task);
            } else if (registrationController.getI12Response() == 2) {
                AppLog.verbose(tag, "in onPostExecute in AsyncI12SMS in if(getFLAG_I_STATUS=2)");

                machine.setI12SmsStatus(2);
                tvMessage.setText(context.getString(R.string.wrong_hr_meter_val));
                machineDao.updateMachine(machine);
                cancelProgressDialog(task);
            }
            // Any other reply value changes nothing but still closes the wait.
            i12Pending = false;
            AppLog.verbose(tag, "in AsyncI12SMS. in onPostExe.. end");
        }
    }

    /**
     * Closes the progress dialog only when the activity is not finishing, the given task matches
     * the one that opened it and the dialog is showing. It then resets progress and lets the task
     * remove itself. A mismatch is only logged, and any exception is swallowed.
     */
    public final void cancelProgressDialog(Task task) {
        AppLog.verbose(TAG, "in cancelProgressDialog. task: " + task);
        try {
            if (!((Activity) context).isFinishing()) {
                // only the task that opened the dialog may close it
                if (task.isSameTask(this.task)) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressValue = 0;
                        progressDialog.cancel();
                        task.removeTask(task);
                    }
                } else
                    AppLog.warning(TAG, "PD not canceled as tasks are different");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a new non-cancellable horizontal progress dialog for a step, unless the activity is
     * finishing. It records the task type as the waiting task for the machine's id and makes the
     * task current for cancelProgressDialog. The task must hold a loaded machine, since its id is
     * read here.
     */
    public final void showProgressDialog(Task task, String message) {
        AppLog.verbose(TAG, "in showProgressDialog");
        try {
            if (!((Activity) context).isFinishing()) {
                // Progress restarts at 0 for each step, so the 0.8333333 increments reach about
                // 100 at the end of a 2-minute wait.
                progressValue = 0;
                progressDialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog));

                if (message == null)
                    progressDialog.setMessage(context.getString(R.string.progress_dialog_msg));
                else
                    progressDialog.setMessage(message);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                // Both number and percent formats are cleared so only the bar shows, without
                // numeric text.
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setIndeterminate(false);
                progressDialog.setTitle(context.getString(R.string.progress_dialog_title));

                AppLog.verbose(TAG, "in showProgressDialog. id: " + task.getTractor().getMachineId() + "...... task.getType().toString(): " + task.getType().toString());
                // The delivered receivers update the dialog text only while this waiting task is
                // set for the machine.
                AppUtils.setWaitingTask(context, task.getTractor().getMachineId(), task.getType().toString());
                this.task = task;
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirmation shown on back while leaving is not allowed. Yes runs the full SMS pairing
     * through the permission check; no returns RESULT_CANCELED and finishes. Nothing happens if
     * the activity is already finishing.
     */
    public final void showBackPressPopUp() {
        AppLog.verbose(TAG, "in showPopUp");
        try {
            if (!((Activity) context).isFinishing()) {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.save_dialog_back_press);
                TextView tv = (TextView) dialog.findViewById(R.id.tv_dialog);
                tv.setText(context.getString(R.string.machine_back_pressed_pop_up_label));
                dialog.show();
                Button btn_yes;
                Button btn_no;
                btn_yes = (Button) dialog.findViewById(R.id.btn_yes_setting_save);
                btn_no = (Button) dialog.findViewById(R.id.btn_no_setting_save);
                btn_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        pairClickedTractor();

                    }
                });
                btn_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent returnIntent = new Intent();
                        setResult(RESULT_CANCELED, returnIntent);
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Continues pairing when the SMS permission is granted; a denial or an empty result finishes
     * the activity. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // SEND_SMS permission request
            case 98:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLog.verbose(TAG, "in case PERMISSIONS_REQUEST_SEND_SMS_TRACTOR. SMS permission was granted");
                    continuePairClickedTractor();
                } else {
                    AppLog.warning(TAG, "SMS permission denied. " +
                            "in else in onRequestPermissionsResult. Finishing activity");
                    finish();
                }
                break;
        }
    }

    /**
     * Explains why the SMS permission is needed. The no button's handler makes the system request
     * and the yes button's handler finishes the activity.
     */
    public final void showRequirePermissionPopUp() {
        AppLog.verbose(TAG, "in showRequirePermissionPopUp");
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.require_permission_dialog);

        TextView tv1 = (TextView) dialog.findViewById(R.id.tv_dialog_message);
        tv1.setText(context.getString(R.string.require_permission_text));

        dialog.show();
        Button btn_yes, btn_no;
        btn_no = (Button) dialog.findViewById(R.id.btn_no_require_permission);
        btn_yes = (Button) dialog.findViewById(R.id.btn_yes_require_permission);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.verbose(TAG, "in showRequirePermissionPopUp. Dialog YES clicked");
                dialog.dismiss();
                requestSmsPermission();
            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.verbose(TAG, "in showRequirePermissionPopUp. Dialog NO clicked");
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Runs for 2 minutes with 1-second ticks, waiting for the customer registration reply in
     * AppState.customerQ1Response (-1 means waiting). Each tick advances the bar by 0.8333333, so it is about
     * 100 after 120 ticks. The first tick that sees a reply applies it and cancels the timer.
     */
    public final void startRegistrationCountdownTimer() {
        AppLog.info(TAG, "in startRegistrationCountdownTimer");
        // 2 minutes with 1-second ticks gives about 120 ticks, which matches the 0.8333333 step
        // per tick.
        registrationTimer = new CountDownTimer(2 * 60 * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    progressValue = progressValue + 0.8333333F;
                    progressDialog.setProgress((int) progressValue);
                    // Set on every tick so the cancel guards know the timer exists and is running.
                    timerRunning = true;

                    // a mode other than -1 means the customer registration reply has arrived
                    if (AppState.customerQ1Response != -1) {
                        countdownTicked = false;
                        int mode = AppState.customerQ1Response;
                        // 1 marks the customer as registered, 0 as not registered. Other values
                        // fall through to the dealer and customer failure values held in AppState.
                        if (mode == 1) {
                            // customer registered successfully
                            machine.setRegistrationStatus(1);
                            // i12SmsStatus is set to -1 and then to 0 a few lines later, and the final
                            // value 0 is what gets stored.
                            machine.setI12SmsStatus(-1);
                            machine.setUnpairStatus(0);
                            // After a successful customer pairing the step statuses are reset
                            // (dealer 2, I10 0, I12 0), so a later pair attempt runs every step
                            // again.
                            machine.setDealerRegistrationStatus(2);
                            machine.setI10SmsStatus(0);
                            machine.setI12SmsStatus(0);
                            if (machineDao.updateMachine(machine) < 1L)
                                AppLog.error(TAG, "in startRegistrationCountdownTimerMachine. REGISTRATION_SUCCESSFUL status failed to update on DB");

                            // Success clears errors, allows back, closes the customer dialog and
                            // stops the timer, then closes the activity after 4 seconds.
                            clearErrors();
                            mBackPressNotAllowed = false;
                            AppLog.verbose(TAG, "FLAG_BACK_NOT_ALLOWED made false");
                            TractorRegisterTask task = new TractorRegisterTask(machine);
                            cancelProgressDialog(task);
                            cancelTimer();
                            tvMessage.setText(context.getString(R.string.registered_with_customer));
                            finishActivityAfterDelay();
                        } else if (mode == 0) {
                            // customer registration failed
                            machine.setRegistrationStatus(0);
                            if (machineDao.updateMachine(machine) < 1L)
                                AppLog.error(TAG, "in startRegistrationCountdownTimer. REGISTRATION_UNSUCCESSFUL status failed to update on DB");
                            showNotRegisteredError();
                            mBtSave.setEnabled(true);
                            mCheckBoxAlreadyPair.setEnabled(true);
                            // A failed customer reply keeps back guarded and unlocks the button
                            // and checkbox so the user can retry.
                            mBackPressNotAllowed = true;
                            TractorRegisterTask task = new TractorRegisterTask(machine);
                            cancelProgressDialog(task);
                            AppLog.error(TAG, "in startRegistrationCountdownTimer. just look here what's happening. smsStatusMsg: " + smsStatusMessage);
                            tvMessage.setText(smsStatusMessage);
                            cancelTimer();
                        } else if (AppState.dealerRegisterFailed == 0) {
                            // dealer pairing failed
                            tvMessage.setText(getString(R.string.dealer_registration_unsuccessful));
                            cancelTimer();
                            progressDialog.cancel();
                        } else if (AppState.customerRegisterFailed == 0) {
                            // customer pairing failed
                            tvMessage.setText(getString(R.string.customer_registration_unsuccessful));
                            cancelTimer();
                            progressDialog.cancel();
                        }
                        // Cancelled directly and again through the handler, so the timer stops
                        // even if the first cancel runs before the timer's own scheduling settles.
                        registrationTimer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                registrationTimer.cancel();
                            }
                        });
                    } else {
                        // No reply yet, so onFinish will report a timeout unless a later tick sees
                        // one.
                        countdownTicked = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                AppLog.verbose(TAG, "in onFinish startRegistrationCountdownTimer. in onFinish");
                timerRunning = false;
                // Marks the record unregistered, unlocks the form, allows back and closes the
                // dialog through the task type that opened it: unregister for a phone with ten
                // zeros, register otherwise. The delivery flag then chooses the message.
                if (countdownTicked) {
                    // no registration reply arrived before the timeout
                    machine.setRegistrationStatus(0);
                    if (machineDao.updateMachine(machine) < 1L)
                        AppLog.verbose(TAG, "Registration status failed to update on DB");
                    showNotRegisteredError();
                    mBtSave.setEnabled(true);
                    mCheckBoxAlreadyPair.setEnabled(true);
                    mBackPressNotAllowed = false;
                    cancelTimer();
                    if (machine.getCustomerPhoneNo().contains("0000000000")) {
                        TractorUnRegisterTask task = new TractorUnRegisterTask(machine);
                        cancelProgressDialog(task);
                    } else {
                        TractorRegisterTask task = new TractorRegisterTask(machine);
                        cancelProgressDialog(task);
                    }

                    if (cust_SMSDeliveredOk)
                        tvMessage.setText(context.getString(R.string.sms_deliver_but_no_reply_tractor));
                    else
                        tvMessage.setText(context.getString(R.string.out_of_coverage_label_tractor));
                }
            }
        }.start();
    }

    /**
     * Cancels registrationTimer now and again on the handler, each time only if timerRunning is
     * set. The flag is cleared only in onFinish, which does not run after a cancel, so it stays
     * true afterwards.
     */
    public final void cancelTimer() {
        AppLog.verbose(TAG, "in cancelTimer");
        try {
            if (timerRunning)
                registrationTimer.cancel();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (timerRunning)
                            registrationTimer.cancel();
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
     * Armed when a customer or dealer Q1 is sent. An unpair broadcast for this machine stops the
     * countdown, closes the unregister dialog, allows back, shows a toast and closes the activity
     * after 4 seconds.
     */
    public BroadcastReceiver mMachineUnpairedBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ("com_jd_dealer.ACTION_MACHINE_UNPAIRED".equalsIgnoreCase(intent.getAction())) {
                AppLog.debug(TAG, "in onReceive() of mQ1Received in ACTION_TRACTOR_REGISTERED BroadcastReceiver. intent: " + intent);
                try {
                    if (intent.getExtras() != null) {
                        int unpairedTractorId = intent.getExtras().getInt("KEY_UNREGISTERED_MACHINE_ID");
                        if (machine.getMachineId() == unpairedTractorId) {
                            TractorUnRegisterTask task = new TractorUnRegisterTask(machine);
                            cancelTimer();
                            cancelProgressDialog(task);
                            mBackPressNotAllowed = false;
                            AppLog.debug(TAG, "FLAG_BACK_NOT_ALLOWED made false");
                            finishActivityAfterDelay();
                            showToast(context.getString(R.string.unpair_successful_label));
                        } else {
                            AppLog.debug(TAG, "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. unpairedTractorId: " + unpairedTractorId);
                        }
                    } else {
                        AppLog.error(TAG, "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. intent.getExtras() null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(TAG, "in onReceive() of mTractorUnpairedBR in ACTION_TRACTOR_UNPAIRED BroadcastReceiver. got exception " + e.getMessage());
                }

            } else {
                AppLog.warning(TAG, "in onReceive in BroadcastReceiver. intent action:" + intent.getAction());
            }
        }
    };

    /**
     * Called through TimeoutCallback when a step's send timeout expires before its sent result
     * arrives. It shows that the data was not sent and closes the dialog if that task is still
     * current.
     */
    @Override
    public void onTimeout(Task task) {
        tvMessage.setText(getString(R.string.data_not_sent_label));
        cancelProgressDialog(task);
    }

}
