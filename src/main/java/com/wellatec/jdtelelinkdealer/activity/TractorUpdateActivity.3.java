package com.wellatec.jdtelelinkdealer.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import app.model.AlertDetails;
import app.pending.DealerRegisterTask;
import app.pending.I10Task;
import app.pending.I12Task;
import app.pending.TractorRegisterTask;
import app.pending.TractorUnRegisterTask;
import app.sms.SmsUtils;
import app.alert.ui.TimeoutActivity;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.DateUtil;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for viewing and updating one tractor entry (mSelectedTractorMU) and driving its pairing
 * over SMS. Each send step opens a progress dialog, starts a timeout and stores its task in alert
 * before the SMS goes out, so this activity receives the timeout callback for that step.
 */
public class TractorUpdateActivity extends TimeoutActivity implements TimeoutActivity.TimeoutCallback {
    public static final String TAG = TractorUpdateActivity.class.getSimpleName();
    public String mCountryCode;
    public String mDeviceNumber;
    public String mSerialNumber;
    public String mEnteredText;
    public String mNext;
    public String mCustomerpair;
    public EditText mEtDealerCode;
    public EditText mEtCountryCodeTU;
    public EditText mEtSerialNumberTU;
    public EditText mEtHourMeterValTU;
    public TextView statusText;
    public Button pairButton;
    public SwitchCompat mSwitchFieldKit;
    public SwitchCompat mSwitchULSDFuelSender;
    public LinearLayout mLlContentLayout;
    public Context mContext;
    public Resources mResources;
    public Activity mActivity;
    public AlertDetails mSelectedTractorMU;
    public ArrayList<String> mPendingMobNoList;
    public List<String> mExistingSerialNumbers;
    public List<String> mExistingDeviceNumbers;
    public boolean hasOtherDevice;
    public BroadcastReceiver wrongHmvReceiver;
    public BroadcastReceiver customerSuccessReceiver;
    public BroadcastReceiver customerFailReceiver;
    public BroadcastReceiver dealerReceiverThree;
    public BroadcastReceiver customerWrongHmvReceiver;
    public Runnable finishRunnable;
    public BroadcastReceiver customerSmsSentReceiver;
    public BroadcastReceiver customerSmsDeliveredReceiver;
    public BroadcastReceiver dealerSmsSentReceiver;
    public BroadcastReceiver dealerFailReceiver;

    public final void initUI() {
        try {
            setTitle(mResources.getString(R.string.tractor_profile));
            pairButton = (Button) findViewById(R.id.pair_Button);
            pairButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TractorUpdateActivity.setBackNotAllowed(TractorUpdateActivity.this, Boolean.FALSE);
                    AppLog.debug(TractorUpdateActivity.getTag(), "in onClick. FLAG_BACK_NOT_ALLOWED made false");
                    TractorUpdateActivity.invokePairClicked(TractorUpdateActivity.this);
                }
            });

            statusText = (TextView) findViewById(R.id.mTvBottomMsgBoxMU);
            mEtDealerCode = (EditText) findViewById(R.id.mEtTelDevNoTU);
            mEtCountryCodeTU = (EditText) findViewById(R.id.mEtCountryCodeTU);

            addMobileNumberWatcher();

            mEtSerialNumberTU = (EditText) findViewById(R.id.mETSrNoMU);
            mEtHourMeterValTU = (EditText) findViewById(R.id.mEtHourMeterValMU);

            addSerialNumberWatcher();

            ImageView mIvEdit = (ImageView) findViewById(R.id.mIvEdit);
            mIvEdit.setVisibility(View.VISIBLE);
            mIvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TractorUpdateActivity.setBackNotAllowed(TractorUpdateActivity.this, Boolean.TRUE);
                    AppLog.debug(TractorUpdateActivity.getTag(), "FLAG_BACK_NOT_ALLOWED made true");
                    TractorUpdateActivity.invokeEnableEditing(TractorUpdateActivity.this);
                    TractorUpdateActivity.getDealerCodeField(TractorUpdateActivity.this).setBackgroundResource(R.drawable.active_underline);
                    TractorUpdateActivity.getSerialNumberField(TractorUpdateActivity.this).setBackgroundResource(R.drawable.active_underline);
                    TractorUpdateActivity.getHourMeterField(TractorUpdateActivity.this).setBackgroundResource(R.drawable.active_underline);

                    TractorUpdateActivity.getUlsdSwitch(TractorUpdateActivity.this).setEnabled(true);
                    TractorUpdateActivity.getFieldKitSwitch(TractorUpdateActivity.this).setEnabled(true);
                    TractorUpdateActivity.getCustomerField(TractorUpdateActivity.this).setEnabled(true);
                }
            });
            TextView header = (TextView) findViewById(R.id.mHeaderMachineProfile);
            mLlContentLayout = (LinearLayout) findViewById(R.id.ll_4th_row_below_box_machine_update);
            mLlContentLayout.setVisibility(View.GONE);
            mSwitchFieldKit = (SwitchCompat) findViewById(R.id.mSwitchFieldKit);
            mSwitchULSDFuelSender = (SwitchCompat) findViewById(R.id.mSwitchULSDFuelSenderTU);

            // The log text mentions the ULSD sender, but the switch state is read from
            // getAttempts(): 1 means checked and hasOtherDevice true, any other value means
            // unchecked and false.
            AppLog.debug(TAG, "in initUI. mSelectedTractor.getIsULSDFuelSender(): " + mSelectedTractorMU.getAttempts());

            if (mSelectedTractorMU.getAttempts() == 1) {
                AppLog.debug(TAG, "in initUI. getIsULSDFuelSender 1, so mSwitchULSDFuelSender checked");
                mSwitchULSDFuelSender.setChecked(true);
                hasOtherDevice = true;
            } else {
                AppLog.debug(TAG, "in initUI. getIsULSDFuelSender 0, so mSwitchULSDFuelSender checked");

                mSwitchULSDFuelSender.setChecked(false);
                hasOtherDevice = false;
            }

            // initUi() runs after the initial switch state is set but before the listeners are
            // attached, so that setChecked call does not go through the change handlers below.
            initUi();

            mSwitchFieldKit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        TractorUpdateActivity.invokeShowFieldKitControls(TractorUpdateActivity.this);

                        TractorUpdateActivity.getSerialNumberField(TractorUpdateActivity.this).setImeOptions(EditorInfo.IME_ACTION_NEXT);

                        AppLog.debug(TractorUpdateActivity.getTag(), "in onCheckedChanged. in if-checked");
                    } else {
                        TractorUpdateActivity.invokeShowRegisterControls(TractorUpdateActivity.this);

                        TractorUpdateActivity.getSerialNumberField(TractorUpdateActivity.this).setImeOptions(EditorInfo.IME_ACTION_DONE);

                        AppLog.debug(TractorUpdateActivity.getTag(), "in onCheckedChanged. in else-checked");
                    }
                }
            });

            mSwitchULSDFuelSender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        // hasOtherDevice is the value sent later as I12=1 or I12=0, so this switch
                        // decides the I12 payload.
                        activity.hasOtherDevice = true;
                        // When the switch is on, the IME action on the serial field becomes Next,
                        // because more input follows. When it is off, it becomes Done.
                        TractorUpdateActivity.getSerialNumberField(activity).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    } else {
                        TractorUpdateActivity activity = TractorUpdateActivity.this;
                        activity.hasOtherDevice = false;
                        TractorUpdateActivity.getSerialNumberField(activity).setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                }
            });

            header.setText(mSelectedTractorMU.getMobileNumber());
            mEtCountryCodeTU.setText(mSelectedTractorMU.getMessageBody());
            mEtDealerCode.setText(mSelectedTractorMU.getDestination());
            mEtSerialNumberTU.setText(mSelectedTractorMU.getMobileNumber());

            // A fuel level of 0 marks the entry as not registered. Only then is the pair button
            // shown. For any other value, every input and switch is locked and the button stays in
            // the layout but is not visible.
            if (mSelectedTractorMU.getFuelLevel() == 0) {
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

            // Both labels are read here because the pair button shows either "next" or the pair
            // label, depending on how far registration has gone.
            mNext = mContext.getString(R.string.next);
            mCustomerpair = mContext.getString(R.string.pair_label);

            // Not factory fit: the pair button is turned into a next button
            if (mSelectedTractorMU.getFlags() == 0) {
                mEtHourMeterValTU.setText(mSelectedTractorMU.getExtra());

                // This applies only to entries that are not factory fit and whose fuel level is
                // not 1. Such entries always get the Next label, and the status text depends on
                // the nested checks. If none of them match, the status text is left unchanged.
                if (mSelectedTractorMU.getFuelLevel() != 1) {
                    if (mSelectedTractorMU.getResponseType() == 1) {
                        // Both branches show the same "info complete" message. A response type of
                        // 1 with attempts other than 0 and retries other than 1 shows no message.
                        if (mSelectedTractorMU.getAttempts() == 0) {
                            AppLog.debug(TAG, "no-factory fit, not registered. sending i10 info complete");
                            statusText.setText(mContext.getString(R.string.send_info_complete));
                        } else if (mSelectedTractorMU.getRetries() == 1) {
                            AppLog.debug(TAG, "no-factory fit, not registered. sending i10 info complete");
                            statusText.setText(mContext.getString(R.string.send_info_complete));
                        }
                    } else if (mSelectedTractorMU.getErrorCode() == 1) {
                        AppLog.debug(TAG, "in initUI. Pair made Next. only dealer register complete");
                        statusText.setText(mContext.getString(R.string.registered_with_dealer));
                    }

                    AppLog.debug(TAG, "no-factory fit, not registered. Pair made Next");
                    pairButton.setText(mNext);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns true when the entered device number clashes with something or validation fails, and
     * false only when every check passes. The checks run in order, and the first match sets an
     * error on the field and stops. The order is: device number equal to serial number, then the
     * dealer's own number and country code, then a pending customer number, then the existing
     * serial or device lists. Calling this also stores the trimmed country code, device number and
     * serial number in fields that the send methods use later as the SMS destination.
     */
    public final boolean isNumDuplicate() {
        AppLog.debug(TAG, "in isNumDuplicate");

        try {
            mCountryCode = mEtCountryCodeTU.getText().toString().trim();
            mDeviceNumber = mEtDealerCode.getText().toString().trim();
            AppLog.debug(TAG, "in isNumDuplicate. mDeviceNumber made: " + mDeviceNumber);
            mSerialNumber = mEtSerialNumberTU.getText().toString().trim();

            // Both numbers are trimmed, so values that differ only by surrounding spaces count as
            // equal. Two empty fields also count as equal and are reported as a duplicate.
            if (mDeviceNumber.equals(mSerialNumber)) {
                mEtDealerCode.setError(mResources.getString(R.string.numbers_equal_error));
                mEtSerialNumberTU.setError(mResources.getString(R.string.numbers_equal_error));
                AppLog.debug(TAG, "in isNumDuplicate. duplicate returning true 0");
                return true;
            } else if (mDeviceNumber.equals(AppUtils.getDealerMobNoOnly(mContext)) &&
                    mCountryCode.equals(AppUtils.getDealerCountryCode(mContext))) {
                mEtDealerCode.setError(mResources.getString(R.string.toast_number_already_use_of_dealer));
                mEtDealerCode.requestFocus();
                AppLog.debug(TAG, "in isNumDuplicate. duplicate returning true 1");
                return true;
            } else {
                // loadSerialNumbers() must fill mPendingMobNoList before the contains call. If the
                // list is still null, the resulting exception is caught and the method returns
                // true.
                loadSerialNumbers();
                if (mPendingMobNoList.contains(mDeviceNumber)) {
                    mEtDealerCode.setError(mResources.getString(R.string.number_exist_as_cust_mob_number));
                    mEtDealerCode.requestFocus();

                    AppLog.debug(TAG, "in isNumDuplicate. duplicate returning true 2");
                    return true;
                } else {
                    statusText.setText("");
                    AppLog.debug(TAG, "in isNumDuplicate. now next will check for machines' tel dev no and serial no");
                    // loadOtherDevices() fills the two existing lists. Existing device numbers are
                    // stored with the country code in front, so the lookup joins country code and
                    // number. For example, "91" and "9876543210" are looked up as "919876543210".
                    loadOtherDevices();
                    // The combined case has to be tested first. Otherwise the two single-list
                    // branches below would catch it and show a less specific message.
                    if ((mExistingSerialNumbers.contains(mEtDealerCode.getText().toString().trim())) &&
                            (mExistingDeviceNumbers
                                    .contains(mEtCountryCodeTU.getText().toString().trim() +
                                            mEtDealerCode.getText().toString().trim()))) {
                        mEtDealerCode.setError(mContext.getString(R.string.toast_serial_tele_device_number_duplicate));
                        mEtDealerCode.requestFocus();

                        AppLog.debug(TAG, "in isNumDuplicate. duplicate returning true 3");
                        return true;
                    } else if (mExistingSerialNumbers.contains(mEtDealerCode.getText().toString().trim())) {
                        mEtDealerCode.setError(mContext.getString(R.string.toast_serial_number_duplicate));
                        mEtDealerCode.requestFocus();
                        AppLog.debug(TAG, "in isNumDuplicate. duplicate returning true 4");
                        return true;
                    } else if (mExistingDeviceNumbers.contains(mEtCountryCodeTU.getText().toString().trim() +
                            mEtDealerCode.getText().toString().trim())) {
                        mEtDealerCode.setError(mContext.getString(R.string.toast_tele_device_number_duplicate));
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
            // An exception counts as a duplicate, so a failed check stops pairing instead of
            // letting it go ahead.
            return true;
        }
    }


    public final void pairClicked() {
        AppLog.debug(TAG, "in pairClicked");

        // The permission check and the delayed re-enable of the button happen on every click,
        // whatever the permission outcome.
        checkSMSPermission();
        enablePairAfterDelay();
    }

    // Request permission to send SMS
    public final void requestSmsPermission() {
        // 98 is the request code that the permission result callback must match.
        ActivityCompat.requestPermissions(mActivity,
                new String[]{android.Manifest.permission.SEND_SMS},
                98);
    }


    /**
     * Sends the I10 SMS carrying the hour meter value.
     */
    public final void sendAppendedI10Sms() {
        try {
            AppLog.verbose(TAG, "in sendISMS. sending appended I10");

            // Decimal points are removed rather than the value being rounded, so "123.4" is sent
            // as I10=1234. Digits after the point are kept as part of the number.
            String HourMeterValStr = mEtHourMeterValTU.getText().toString().trim().replace(".","");

            // Create intents for when the SMS is sent and delivered
            PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, new Intent(
                    "BROADCAST_SMS_SENT_I10"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0,
                    new Intent("BROADCAST_SMS_DELIVER_I10"), 0);

            String sms = "I10" + "=" + HourMeterValStr;
            final I10Task task = new I10Task(mSelectedTractorMU);

            showProgressDialog(task, mContext.getString(R.string.sending_information));
            startTimeout(task, this);
            // alert must point at the current task before sending, because the timeout callback
            // and the receivers act on the step that is in progress.
            alert = task;
            // Send I10 SMS to the tractor
            SmsUtils.sendSms(mContext, mCountryCode + mDeviceNumber, null, sms, sentPI, deliveredPI);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sendI12Sms() {
        try {
            AppLog.verbose(TAG, "in sendISMS. sending I12");

            // Create intents for when the SMS is sent and delivered
            PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, new Intent("BROADCAST_SMS_SENT_I12"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0,
                    new Intent("BROADCAST_SMS_DELIVER_I12"), 0);
            String sms;

            // The I12 value reflects the ULSD switch: 1 when it is on, 0 when it is off.
            if (hasOtherDevice) {
                sms = "I12=1";
            } else {
                sms = "I12=0";
            }

            final I12Task task = new I12Task(mSelectedTractorMU);
            showProgressDialog(task, mContext.getString(R.string.sending_information));
            startTimeout(task, this);
            alert = task;

            // Send I12 SMS to the tractor
            SmsUtils.sendSms(mContext, mCountryCode + mDeviceNumber, null, sms, sentPI, deliveredPI);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Registers the tractor with the customer (Q1)
    public final void sendQ1SmsToPairCustomer() {
        try {
            AppLog.verbose(TAG, "in sendQ1SmsForCustNoToPairTractor");
            // Create intents for when the SMS is sent and delivered
            PendingIntent sentPI = PendingIntent.getBroadcast(mContext,
                    0, new Intent("BROADCAST_SMS_SENT_CUST"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext,
                    0, new Intent("BROADCAST_SMS_DELIVER_CUST"), 0);

            // The body is the customer number with its prefix, the engine code, then today's date,
            // the time in hours and minutes, and the time zone offset, separated by commas.
            String smsBody = "Q1=" + mSelectedTractorMU.getRegistrationStatus() + mSelectedTractorMU
                    .getEngineCode() + "," + DateUtil.getTodayDateString() + "," +
                    DateUtil.getCurrentTimeHm() +
                    "," + DateUtil.getCurrentTimeZoneOffset();

            AppLog
                    .verbose(TAG,
                            "in sendQ1SmsForCustNoToPairTractor. sending SMS: " + smsBody);

            // An engine code containing ten zeros is treated as an unregister request, so an
            // unregister task is tracked instead of a register task. The SMS itself is the same
            // either way.
            if (mSelectedTractorMU.getEngineCode().contains("0000000000")) {

                final TractorUnRegisterTask task = new TractorUnRegisterTask(this.mSelectedTractorMU);
                showProgressDialog(task, mContext.getString(R.string.registering_with_customer));
                startTimeout(task, this);
                alert = task;

            } else {

                final TractorRegisterTask task = new TractorRegisterTask(this.mSelectedTractorMU);
                showProgressDialog(task, mContext.getString(R.string.registering_with_customer));
                startTimeout(task, this);
                alert = task;
            }

            // Q1 messages go to the number stored on the tractor entry (message body plus
            // destination), not to the number entered on screen. Edits that have not been saved do
            // not change where they go.
            SmsUtils.sendSms(mContext,
                    mSelectedTractorMU.getMessageBody() + mSelectedTractorMU.getDestination(), null,
                    smsBody,
                    sentPI, deliveredPI);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Registers the tractor with the dealer (Q1)
    public final void sendQ1SmsToPairDealer() {
        try {
            AppLog.verbose(TAG,
                    "in sendQ1SmsForDealerNoPairTractor. in dealer pair not complete");

            // Create intents for when the SMS is sent and delivered
            PendingIntent sentPI = PendingIntent.getBroadcast(mContext,
                    0, new Intent("BROADCAST_SMS_SENT_DEALER"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext,
                    0, new Intent("BROADCAST_SMS_DELIVER_DEALER"), 0);

            // The dealer's own country code and number are sent in the same date, time and offset
            // layout as the customer Q1.
            String smsBody =
                    "Q1=" + AppUtils.getDealerCountryCode(mContext) + AppUtils
                            .getDealerMobNoOnly(mContext)
                            + "," + DateUtil.getTodayDateString() + "," +
                            DateUtil.getCurrentTimeHm() +
                            "," + DateUtil.getCurrentTimeZoneOffset();

            final DealerRegisterTask task = new DealerRegisterTask(this.mSelectedTractorMU);
            showProgressDialog(task, mContext.getString(R.string.registering_with_dealer));
            startTimeout(task, this);
            alert = task;
            // Register with dealer before creating pair
            SmsUtils.sendSms(mContext,
                    mSelectedTractorMU.getMessageBody() + mSelectedTractorMU.getDestination(), null,
                    smsBody,
                    sentPI, deliveredPI);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Registers the tractor with the dealer (Q1) before the I12 SMS
    public final void sendQ1SmsToPairDealerBeforeI12() {
        try {
            AppLog.verbose(TAG,
                    "in sendQ1SmsForDealerNoPairTractor_BeforeI12. in dealer pair not complete");

            // Create intents for when the SMS is sent and delivered
            PendingIntent sentPI = PendingIntent.getBroadcast(mContext,
                    0, new Intent("BROADCAST_SMS_SENT_DEALER_BeforeI12"), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext,
                    0, new Intent("BROADCAST_SMS_DELIVER_DEALER_BeforeI12"), 0);

            String smsBody =
                    "Q1=" + AppUtils.getDealerCountryCode(mContext) + AppUtils
                            .getDealerMobNoOnly(mContext)
                            + "," + DateUtil.getTodayDateString() + "," +
                            DateUtil.getCurrentTimeHm() +
                            "," + DateUtil.getCurrentTimeZoneOffset();

            final DealerRegisterTask task = new DealerRegisterTask(this.mSelectedTractorMU);
            showProgressDialog(task, mContext.getString(R.string.registering_with_dealer));
            startTimeout(task, this);
            alert = task;

            // Register with dealer before creating pair
            SmsUtils.sendSms(mContext,
                    mSelectedTractorMU.getMessageBody() + mSelectedTractorMU.getDestination(), null,
                    smsBody,
                    sentPI, deliveredPI);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
