/*
 * Receives an incoming SMS wrapped inside an intent, joins its parts, decodes the body with
 * SmsUtils, and drops it unless it contains a comma, ends with a semicolon and passes the
 * checksum. The sender number is matched against stored customers and then machines, and the text
 * before the first colon picks one of four parsers. Registration and report replies are acted on
 * only when the machine has a matching waiting task, which is cleared once matched; they update
 * the machine row, AppState and a local broadcast. Alert messages compare each flag with the
 * latest stored alert and record only changes, each with a badge and notification. The sender
 * lookup fills the customers list that findCustomerByAddress reads later, so it must run first for
 * each message.
 */
package com.wellatec.jdtelelinkdealer.sms;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.AlertStore;
import app.data.CustomerDao;
import app.data.MachineRepository;
import app.model.Alert;
import app.model.AlertDetails;
import app.model.DeviceInfo;
import app.sms.ListItem;
import app.sms.SmsCodes;
import app.sms.SmsCodes.AlertField;
import app.sms.SmsCodes.MessageType;
import app.sms.SmsCodes.RegistrationField;
import app.sms.SmsCodes.ReportField;
import app.sms.SmsCodes.ResponseType;
import app.sms.SmsUtils;
import app.state.AppState;
import app.util.AppKeys;
import app.util.AppLog;
import app.util.AppUtils;
import app.util2.BadgeUtils;
import app.util.DateUtil;
import app.util.NotificationHelper;

import com.wellatec.jdtelelinkmobile.R;

import java.util.ArrayList;

/**
 * Handles each delivered intent on the IntentService worker thread, one at a time. All state lives
 * in instance fields, so a value set while handling one message can still be seen by the next one
 * while the same service instance is alive.
 */
public class SMSIntentService extends IntentService {
    public static final String TAG = SMSIntentService.class.getSimpleName();
    /**
     * Application context, set at the start of every onHandleIntent; the toast, preference, string
     * and notification helpers all read it, so no method below may run before onHandleIntent has
     * set it.
     */
    public Context context;
    /**
     * Machine store, used for sender lookup, for updating registration and report statuses, and
     * for finding the machine named in an alert body.
     */
    public MachineRepository tractorDao;
    public CustomerDao customerDao;
    /**
     * Alert store, used to read the latest stored value per machine and alert type and to insert
     * new alert rows.
     */
    public AlertStore alertDao;

    /**
     * Machine list loaded by getCorrectedSenderAddress, and only when the sender did not match a
     * customer.
     */
    public ArrayList<AlertDetails> tractors;
    /**
     * Customer list loaded by getCorrectedSenderAddress for every message; findCustomerByAddress
     * iterates this same list and does not reload it, so it depends on the lookup having already
     * run for the current message.
     */
    public ArrayList<DeviceInfo> customers;

    /**
     * Reset to false at the start of each sender lookup and set to true when a customer number
     * matches.
     */
    public boolean isMsgFromCustomer = false;
    /**
     * Reset to false at the start of each sender lookup and set to true when a machine's country
     * code plus device number matches.
     */
    public boolean isMsgFromTractor = false;
    /**
     * Set to true when an I10 or I12 message is parsed, and the shown code never sets it back to
     * false, so after the first such message it stays true for this service instance. While true,
     * a failed Q1 registration that names the dealer's own full number is dropped without
     * reporting.
     */
    public boolean isMsgAfterI10I12 = false;

    public SMSIntentService()
    {
        // The string passed to super names the worker thread.
        super("SMSIntentService");
    }

    /**
     * Takes the SMS intent from the android.intent.extra.INTENT extra and processes it. The
     * context and the three stores are fetched before parsing because every later step reads them.
     * Any exception is printed and swallowed, so a malformed intent never escapes the service.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        AppLog.verbose(TAG, "in onHandleIntent. Intent: " + intent);

        context = this.getApplicationContext();
        tractorDao = MachineRepository.getInstance(context);
        customerDao = CustomerDao.getInstance(context);
        alertDao = AlertStore.getInstance(context);
        try {
            Intent smsIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
            processPdus(smsIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds SmsMessage objects from the "pdus" array in the intent extras, joins all their
     * bodies in order, and passes the first part together with the joined text to processMessage.
     * A null bundle or an empty or missing pdus array is only logged.
     */
    public final void processPdus(Intent intent) {
        SmsMessage[] receivedMessages;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            /* retrieve the SMS message received */
            Object pdus[] = (Object[]) bundle.get("pdus");
            if (pdus != null && pdus.length > 0) {
                receivedMessages = new SmsMessage[pdus.length];

                for (int i = 0; i < pdus.length; i++) {
                    // From API 23 the PDU encoding is read from the "format" extra and passed to
                    // createFromPdu; older releases use the single-argument overload.
                    if (Build.VERSION.SDK_INT >= 23) {
                        String format = bundle.getString("format");
                        receivedMessages[i] = SmsMessage
                                .createFromPdu((byte[]) pdus[i], format);
                    } else {
                        receivedMessages[i] = SmsMessage
                                .createFromPdu((byte[]) pdus[i]);
                    }
                }
                // the parts of a long message are joined before it is read
                StringBuilder fullBody = new StringBuilder();
                for (SmsMessage message : receivedMessages) {
                    fullBody.append(message.getMessageBody());
                }
                // Only the first part supplies the sender, which is the same for every part of one
                // message. For example, parts "D:a," and "b;" become the single body "D:a,b;".
                processMessage(receivedMessages[0], fullBody.toString());
            } else {
                AppLog.warning(TAG, "pdusObj is null or 0 length!");
            }
        } else {
            AppLog.warning(TAG, "bundle is null!");
        }
    }

    /**
     * Validates the joined body and resolves its sender before dispatching. Each check that fails
     * logs and returns, so nothing is stored unless all of them pass. Any exception thrown by the
     * parsers below, for example a bad number format or an index past the field list, ends up in
     * this catch and is logged.
     */
    public final void processMessage(SmsMessage recvMsg, String msgBody) {
        try {
            String msgSenderNo = recvMsg.getDisplayOriginatingAddress();

            // The body is decoded before any check, so the comma, semicolon and checksum rules all
            // apply to the decoded text, not the raw SMS.
            msgBody = SmsUtils.invertAscii(msgBody);
            AppLog.verbose(TAG, "in processMessage. msgSenderNo: " + msgSenderNo
                    + "...." + "msgBody(after crypt): " + msgBody);

            // A decoded body must hold at least one field separator and end with the terminator;
            // for example "I10:1,2;" passes, while "I10:1" fails both tests.
            if (!msgBody.contains(",") || !msgBody.endsWith(";")) {
                AppLog.verbose(TAG,
                        "in processMessage(). Msg don't contain , or ends with ;");

                return;
            }

            // check for checksum
            if (!SmsUtils.isChecksumValid(msgBody))
            {
                AppLog.verbose(TAG, "in processMessage(). checksum not valid");

                return;
            }

            // The result is either a DeviceInfo when a customer matched, an AlertDetails when a
            // machine matched, or null; later parsers cast it to the type they expect.
            Object msgBelongsTo = getCorrectedSenderAddress(msgSenderNo);
            AppLog.verbose(TAG, "in processMessage. msgBelongsTo: " + msgBelongsTo);

            if (msgBelongsTo == null)
            {
                AppLog.error(TAG, "in processMessage(). Sender address not valid!");

                return;
            }

            parseMsgAndInputInDb(msgBody, msgBelongsTo);
        } catch (Exception e) {
            e.printStackTrace();

            AppLog.error(TAG,
                    "in processMessage(). got exception: "
                            + e.getMessage());
        }
    }

    /**
     * Matches the sender number first against all customers and then, only if none matched,
     * against all machines, returning the first match. Both flags are cleared on entry so they
     * describe only the current message.
     */
    public final Object getCorrectedSenderAddress(String msgSenderNo) {
        isMsgFromCustomer = false;
        isMsgFromTractor = false;

        // The customer list is refreshed here on every call, which is what findCustomerByAddress
        // later depends on.
        customers = customerDao.getAllCustomers();

        if (customers != null && customers.size() > 0)
        {
            for(DeviceInfo customer: customers)
            {
                // A customer matches either on country code plus phone, compared ignoring case, or
                // on the bare phone compared exactly. With country code "+1" and phone "2345", the
                // senders "+12345" and "2345" both match.
                String custPhoneNo = customer.getCountryCode() + customer.getPhone();
                String custPhoneNoWithoutCode = customer.getPhone();

                AppLog.verbose(TAG, "getCorrectedSenderAddress. custPhoneNo: "
                        + custPhoneNo);

                if (TextUtils.isEmpty(custPhoneNo))
                {
                    AppLog.error(TAG,
                            "getCorrectedSenderAddress. custPhoneNo empty in db");
                }
                else if (msgSenderNo.equalsIgnoreCase(custPhoneNo)) {
                    // The toast text only tells which of the two rules matched.
                    showToast("custPhoneNo");

                    isMsgFromCustomer = true;
                    return customer;
                }
                else if (msgSenderNo.equals(custPhoneNoWithoutCode)) {
                    showToast("custPhoneNoWithoutCode");

                    isMsgFromCustomer = true;
                    return customer;
                }
            }
        }
        else
        {
            AppLog.warning(TAG,
                    "in getCorrectedSenderAddress. customer List null or empty");
        }

        if (isMsgFromCustomer)
        {
            // it is from another customers. So cannot come from tractors or combines.
            AppLog.verbose(TAG, "sender no is of the customer no. So not checking from tractor or combine list");
        }
        else
        {
            AppLog.verbose(TAG,
                    "sender no is not of the customer no. So now checking from tractor and combine list");

            // Machines are loaded only on this path; when a customer matches, the tractors field
            // keeps whatever an earlier call left there.
            tractors = tractorDao.getAllMachines();

            if (tractors != null && tractors.size() > 0)
            {
                for(AlertDetails tractor: tractors)
                {
                    // Machines are matched only on country code plus device number, with no
                    // bare-number fallback as customers have.
                    String tractorTelDeNo = tractor.getCountryCode() + tractor.getTeleDeviceNo();

                    if (TextUtils.isEmpty(tractorTelDeNo))
                    {
                        AppLog.error(TAG,
                                "in getCorrectedSenderAddress. tractor teleDevNo empty in db");
                    }
                    else if (msgSenderNo.equalsIgnoreCase(tractorTelDeNo))
                    {
                        isMsgFromTractor = true;
                        return tractor;
                    }
                }
            }
            else
            {
                AppLog.warning(TAG,
                        "in getCorrectedSenderAddress. tractorList null or empty");
            }

            if (isMsgFromTractor)
            {
                AppLog.verbose(TAG,
                        "in getCorrectedSenderAddress. FLAG_IS_MSG_FROM_TRACTORS_TEL_DEV, true means SMS from tractor's telDevNo, so not checking for combine");
            }
            else
            {
                AppLog.verbose(TAG,
                        "in getCorrectedSenderAddress. FLAG_IS_MSG_FROM_TRACTORS_TEL_DEV, false means SMS not from tractor's telDevNo, so checking for combine");
            }
        }

        // Reached when no customer and no machine matched, or when both lists were empty.
        AppLog.warning(TAG,
                "in getCorrectedSenderAddress. returning null");

        return null;
    }

    public final void showToast(String toastMsg)
    {
        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Splits the decoded text at colons into a header and a body and dispatches on the header as a
     * MessageType name. Only the text between the first and second colon becomes the body; for
     * "I10:1,0;" the header is "I10" and the body "1,0;". Text without a colon is logged as not
     * meant for this app, and an unknown header is logged and dropped.
     */
    public final void parseMsgAndInputInDb(String smsText, Object msgBelongsTo) {
        AppLog.verbose(TAG, "in parseMsgAndInputInDb");

        if(smsText.split(":").length < 2)
        {
            AppLog.verbose(TAG, "SMS not for dealer app");
            return;
        }

        String smsHeader = smsText.split(":")[0];
        String smsBody = smsText.split(":")[1];

        MessageType smsType;
        try {
            // valueOf needs an exact, case-sensitive constant name, so "i10" or a header with
            // spaces throws and is dropped here.
            smsType = MessageType.valueOf(smsHeader);
        } catch (IllegalArgumentException ex) {
            AppLog.error(TAG,
                    smsHeader + " is not a valid header tag");
            return;
        }

        switch (smsType) {
            case D:
                parseDAlert(smsBody, msgBelongsTo);
                break;

            case Q1:
                // The cast assumes the sender resolved to a machine; a customer sender makes it
                // throw, and the exception reaches the catch in processMessage.
                AlertDetails senderTractor = (AlertDetails) msgBelongsTo;
                if (senderTractor != null) {
                    AppLog.info(TAG,
                            "in parseMsgAndInputInDb. msgSenderNo is of Tractor's telDe");
                    parseQ1RegistrationTractor(smsBody, senderTractor);
                } else {
                    AppLog.error(TAG,
                            "in parseMsgAndInputInDb. neither tractor nor combine");
                }
                break;

            case I10:
                // Set before the sender is checked, so even an I10 message from an unresolved
                // sender turns the flag on.
                isMsgAfterI10I12 = true;

                if (msgBelongsTo != null) {
                    AppLog.info(TAG,
                            "in parseMsgAndInputInDb. msgSenderNo is of Tractor's telDe");
                    parseI10Tractor(smsBody, msgBelongsTo);
                } else {
                    AppLog.error(TAG,
                            "in parseMsgAndInputInDb. neither tractor nor combine");
                }
                break;

            case I12:
                isMsgAfterI10I12 = true;

                if (msgBelongsTo != null) {
                    AppLog.info(TAG,
                            "in parseMsgAndInputInDb. msgSenderNo is of Tractor's telDe");
                    parseI12Tractor(smsBody, msgBelongsTo);
                } else {
                    AppLog.error(TAG,
                            "in parseMsgAndInputInDb. neither tractor nor combine");
                }
                break;

            default:
                AppLog.error(TAG,
                        "SMS Header not matching any pattern in switch in processMessage!");
                break;
        }
    }

    /**
     * Reads the mobile number and status fields of a registration reply, at positions given by
     * RegistrationField ordinals. Status 0 reports a failure; any other status decides, from the
     * mobile number, whether the reply is an unpair, a dealer registration or a customer
     * registration. Exceptions in parsing or handling are printed here and go no further.
     */
    public final void parseQ1RegistrationTractor(String smsBody, AlertDetails tractor) {
        try {
            String[] items = smsBody.split(",");
            String mobileNumber = items[RegistrationField.MOBILE_NUMBER.ordinal()];
            String flagResponseQ1Str = items[RegistrationField.REGISTRATION_STATUS.ordinal()];
            int registrationStatus = Integer.parseInt(flagResponseQ1Str);

            AppLog.verbose(TAG, "parseQ1_RegistrationTractor. flagResponseQ1: "
                    + registrationStatus + "......mobileNumber: "
                    + mobileNumber);

            // X = 0 when the registration(dealer or customer) fails. else 1.
            if (registrationStatus == 0) {
                // pendingRefresh is set on every non-zero reply below, so the first 0-status reply
                // that follows one is treated as a duplicate: the flag is cleared and nothing is
                // reported. For example, status 1 then status 0 gives one success and one skipped
                // message.
                if (AppKeys.pendingRefresh) {
                    AppKeys.pendingRefresh = false;
                    AppLog.info(TAG, "Received Duplicate Message and Is Skipped");
                } else {
                    Log.d(TAG, "parseQ1_RegistrationTractor if");
                    if (isMsgAfterI10I12) {
                        Log.d(TAG, "parseQ1_RegistrationTractor if FLAG_IS_MSG_AFTER_I10_I12_TEL_DEV " + isMsgAfterI10I12);
                        // Only an exact country-code-plus-number match with the dealer counts
                        // here; a number that merely ends with the dealer number still falls
                        // through to the failure report.
                        if (mobileNumber.equals(AppUtils.getDealerCountryCode(context) + AppUtils.getDealerMobNoOnly(context))) {
                            Log.d(TAG, "parseQ1_RegistrationTractor if return " + isMsgAfterI10I12);

                            return;
                        }
                        Log.d(TAG, "parseQ1_RegistrationTractor else return " + isMsgAfterI10I12);
                        setRegistrationFailMsg(mobileNumber, tractor, registrationStatus);
                    } else {
                        Log.d(TAG, "parseQ1_RegistrationTractor else FLAG_IS_MSG_AFTER_I10_I12_TEL_DEV " + isMsgAfterI10I12);
                        setRegistrationFailMsg(mobileNumber, tractor, registrationStatus);
                    }
                }
            } else {
                // Marks that a success was seen, so that the next failure reply is skipped as a
                // duplicate.
                AppKeys.pendingRefresh = true;
                Log.d(TAG, "parseQ1_RegistrationTractor else");

                final ListItem data = new ListItem();
                tractor.getCustomerId();
                tractor.getMachineId();
                tractor.getTeleDeviceNo();
                // A mobile number containing ten zeros in a row is taken as an unpair reply; this
                // test runs before the dealer and customer tests, so it wins even if those would
                // also match.
                if (mobileNumber.contains("0000000000")) {
                    AppLog.verbose(TAG, "in parseQ1_RegistrationTractor. case-Unregister");
                    ResponseType receivedEnumType = ResponseType.Q1_RESPONSE_TRACTOR_UN_REGISTER;
                    AppState.getItems().add(data);
                    handleUnpairTaskTractor(tractor, registrationStatus);
                } else if (mobileNumber.equals(AppUtils.getDealerCountryCode(context) + AppUtils.getDealerMobNoOnly(context)) || mobileNumber.endsWith(AppUtils.getDealerMobNoOnly(context))) {
                    AppLog.verbose(TAG, "in parseQ1_RegistrationTractor. case-DealerRegistration");
                    ResponseType receivedEnumType = ResponseType.Q1_RESPONSE_DEALER_REGISTER_TRACTOR;
                    AppState.getItems().add(data);
                    handleDealerRegisterTaskTractor(tractor, registrationStatus);
                } else {
                    // The customer path needs a customer in the list loaded during sender lookup
                    // and that customer's phone to equal the machine's stored customer phone; if
                    // either fails, only an error is logged.
                    DeviceInfo customer = findCustomerByAddress(mobileNumber);
                    if (customer != null && isCustTractorRelated(customer, tractor)) {
                        AppLog.verbose(TAG,
                                "case-CustomerRegistration");
                        ResponseType receivedEnumType = ResponseType.Q1_RESPONSE_TRACTOR_REGISTER;
                        AppState.getItems().add(data);
                        handleCustomerRegisterTaskTractor(tractor, registrationStatus);
                    } else {
                        AppLog.error(TAG,
                                "in parseQ1_RegistrationTractor. No customer have this"
                                        + " contact no. May be no case match, something wrong");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records which party's registration failed in AppState and sends the failure broadcast. The
     * dealer test is an exact full-number match; a customer must also be related to the machine.
     * The failing party gets the received status, and the other party is set to 2. If neither
     * matches, AppState is left as it was, but the broadcast is still sent.
     */
    public final void setRegistrationFailMsg(String mobileNumber, AlertDetails tractor, int registrationStatus) {
        DeviceInfo customer = findCustomerByAddress(mobileNumber);
        if (mobileNumber.equals(AppUtils.getDealerCountryCode(context) + AppUtils.getDealerMobNoOnly(context))) {
            Log.d(TAG, "tractorRegistartionUnSuccessfulThenSetMsg if");
            AppState.dealerRegisterFailed = registrationStatus;
            AppState.customerRegisterFailed = 2;
        } else if (customer != null && isCustTractorRelated(customer, tractor)) {
            Log.d(TAG, "tractorRegistartionUnSuccessfulThenSetMsg else");
            AppState.customerRegisterFailed = registrationStatus;
            AppState.dealerRegisterFailed = 2;
        }
        Log.d(TAG, "ETController.Q1_RESPONSE_DEALER_REGISTER_FAILED " + AppState.dealerRegisterFailed
                + "ETController.Q1_RESPONSE_CUSTOMER_REGISTER_FAILED " + AppState.customerRegisterFailed);
        handleRegisterFailTask(tractor, registrationStatus);
    }

    /**
     * The error code is not used; the call only sends the failure broadcast for the machine.
     */
    public final void handleRegisterFailTask(AlertDetails tractor,
                                        int errorCode) {
        AppLog.verbose(TAG, "in handleRegisterFailTask");
        sendRegisterFailBroadcast(tractor);
    }

    /**
     * Sends a local broadcast carrying the machine id. LocalBroadcastManager returns true only
     * when at least one registered receiver matched the action, which is what the log reports.
     */
    public final void sendRegisterFailBroadcast(AlertDetails tractor) {
        Intent intent = new Intent("com_jd_dealer.ACTION_DEALER_REGISTERED_FAIL");
        intent.putExtra("KEY_REGISTERED_FAIL", tractor.getMachineId());
        boolean broadcastSent = LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);

        AppLog.verbose(TAG,
                "in sendRegisterFailBroadcast. broadcastSent: "
                        + broadcastSent);
        Log.d(TAG, "ETController.Q1_RESPONSE_DEALER_REGISTER_FAILED " + AppState.dealerRegisterFailed
                + "ETController.Q1_RESPONSE_CUSTOMER_REGISTER_FAILED " + AppState.customerRegisterFailed);

    }

    /**
     * Returns the first customer, in list order, whose country code plus phone equals the address,
     * or whose phone the address ends with. For example, address "+12345" matches a customer with
     * phone "2345" even when that customer's stored country code differs. It reads the list cached
     * by getCorrectedSenderAddress and does not reload it.
     */
    public final DeviceInfo findCustomerByAddress(String address) {
        for(DeviceInfo customer: customers)
        {
            if (address.equals(customer.getCountryCode() + customer.getPhone()) || address.endsWith(customer.getPhone()))
            {
                return customer;
            }
        }

        return null;
    }

    /**
     * A customer is related to a machine only when the machine's stored customer phone equals the
     * customer's phone without country code, compared exactly and with case.
     */
    public final boolean isCustTractorRelated(DeviceInfo customer, AlertDetails tractor) {
        if (tractor.getCustomerPhoneNo().equals(customer.getPhone()))
            return true;
        else
        {
            AppLog.error(TAG,
                    "in isCustTractorRelated. tractor's customer no not matches with no came in SMS");

            return false;
        }
    }

    /**
     * Applies an unpair reply when the machine is waiting for one. Empty waiting task means
     * nothing was requested, so the reply is ignored. On a match, the unpair status is stored and
     * every registration and report status is reset, and the broadcast and AppState value are
     * issued only when the row update touched at least one row.
     */
    public final void handleUnpairTaskTractor(AlertDetails tractor, int responseUnpair) {
        AppLog.verbose(TAG, "in handleUnpairTaskTractor");

        String waitingTask = AppUtils.getWaitingTask(context, tractor.getMachineId());
        AppLog.verbose(TAG, "waitingTask "+waitingTask);

        if (TextUtils.isEmpty(waitingTask))
        {
            AppLog.verbose(TAG, "in handleUnpairTaskTractor. no waiting task so returning");
            return;
        }

        // The validity check also clears the waiting task on a match, so the task is consumed even
        // if the update below then fails, and a repeated reply finds no task and is ignored.
        if (isValidTaskTractor(tractor, waitingTask, ResponseType.Q1_RESPONSE_TRACTOR_UN_REGISTER))
        {
            tractor.setUnpairStatus(responseUnpair);

            // as for unpair registration status is unsuccessful
            AppLog.verbose(TAG, "in isValidTask. making all 3 registration status - Unsuccessful");
            // Registration 0, dealer registration 2 and both report statuses 2 are the same reset
            // values used for the unregistered state elsewhere in this file.
            tractor.setRegistrationStatus(0);
            tractor.setDealerRegistrationStatus(2);
            tractor.setI10SmsStatus(2);
            tractor.setI12SmsStatus(2);

            long numberOfRowsAffected = tractorDao.updateMachine(tractor);
            AppLog.verbose(TAG,
                    "in handleUnpairTaskTractor. case-UnRegister. numberOfRowsAffected: "
                            + numberOfRowsAffected);

            if (numberOfRowsAffected > 0)
            {
                sendUnpairBroadcastTractor(tractor);
                AppState.unpairResponse = responseUnpair;
            }
        }
        else
        {
            AppLog.error(TAG,
                    "in handleUnpairTaskTractor. Not valid task");
            return;
        }
    }

    /**
     * Stores the dealer registration status from the reply when the machine is waiting for exactly
     * this response type. As with unpair, the waiting task is cleared by the validity check before
     * the update, and AppState.dealerQ1Response is set only after a successful row update and
     * broadcast.
     */
    public final void handleDealerRegisterTaskTractor(AlertDetails tractor, int errorCode) {
        AppLog.verbose(TAG, "in handleDealerRegisterTaskTractor");

        String waitingTask = AppUtils.getWaitingTask(context, tractor.getMachineId());

        if (TextUtils.isEmpty(waitingTask))
        {
            AppLog.verbose(TAG, "no waiting task so returning");
            return;
        }

        if (isValidTaskTractor(tractor, waitingTask, ResponseType.Q1_RESPONSE_DEALER_REGISTER_TRACTOR))
        {
            tractor.setDealerRegistrationStatus(errorCode);

            long numberOfRowsAffected = tractorDao.updateMachine(tractor);

            AppLog.verbose(TAG,
                    "case-DealerRegistration. numberOfRowsAffected: "
                            + numberOfRowsAffected);

            if (numberOfRowsAffected > 0)
            {
                sendDealerRegisterBroadcastTractor(tractor);
                AppState.dealerQ1Response = errorCode;
            }
        }
        else
        {
            AppLog.error(TAG,
                    "in handleDealerRegisterTaskTractor. Not valid task");
            return;
        }
    }

    /**
     * Applies a customer registration reply when the machine is waiting for it. Both report
     * statuses are set to -1 rather than 2, which tells this state apart from the reset done on
     * unpair. The received status itself is kept only in AppState.customerQ1Response, set after a
     * successful update and broadcast.
     */
    public final void handleCustomerRegisterTaskTractor(AlertDetails tractor, int errorCode) {
        AppLog.verbose(TAG, "in handleCustomerRegisterTaskTractor");

        String waitingTask = AppUtils.getWaitingTask(context, tractor.getMachineId());

        if (TextUtils.isEmpty(waitingTask))
        {
            AppLog.verbose(TAG,
                    "in handleCustomerRegisterTaskTractor. no waiting task for tractor id- "
                            + tractor.getMachineId() + ", name- "
                            + tractor.getSerialNumber() + ", so returning");
            return;
        }

        if (isValidTaskTractor(tractor, waitingTask, ResponseType.Q1_RESPONSE_TRACTOR_REGISTER))
        {
            // mark as registered and reset the remaining statuses
            tractor.setRegistrationStatus(1);
            tractor.setUnpairStatus(0);
            tractor.setDealerRegistrationStatus(2);
            tractor.setI10SmsStatus(-1);
            tractor.setI12SmsStatus(-1);

            long numberOfRowsAffected = tractorDao.updateMachine(tractor);

            AppLog.verbose(TAG,
                    "in handleCustomerRegisterTaskTractor. numberOfRowsAffected: "
                            + numberOfRowsAffected);

            if (numberOfRowsAffected > 0)
            {
                sendCustomerRegisterBroadcastTractor(tractor);
                AppState.customerQ1Response = errorCode;
            }
        }
        else
        {
            AppLog.error(TAG,
                    "in handleCustomerRegisterTaskTractor. not valid task");
            return;
        }
    }

    /**
     * The unpair, dealer and customer registration broadcasts all put the machine id under the
     * same extra key and differ only in their action.
     */
    public final void sendUnpairBroadcastTractor(AlertDetails tractor) {
        Intent intent = new Intent("com_jd_dealer.ACTION_MACHINE_UNPAIRED");
        intent.putExtra("KEY_UNREGISTERED_MACHINE_ID", tractor.getMachineId());
        boolean broadcastSent = LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);

        AppLog.verbose(TAG,
                "in sendUnpairBroadcastTractor. broadcastSent: "
                        + broadcastSent);
    }

    public final void sendDealerRegisterBroadcastTractor(AlertDetails tractor) {
        Intent intent = new Intent("com_jd_dealer.ACTION_DEALER_REGISTERED_TRACTOR");
        intent.putExtra("KEY_UNREGISTERED_MACHINE_ID", tractor.getMachineId());
        boolean broadcastSent = LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);

        AppLog.verbose(TAG,
                "in sendDealerRegisterBroadcastTractor. broadcastSent: "
                        + broadcastSent);
    }

    public final void sendCustomerRegisterBroadcastTractor(AlertDetails tractor) {
        Intent intent = new Intent("com_jd_dealer.ACTION_MACHINE_REGISTERED");
        intent.putExtra("KEY_UNREGISTERED_MACHINE_ID", tractor.getMachineId());
        boolean broadcastSent = LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);

        AppLog.verbose(TAG, "in sendCustomerRegisterBroadcastTractor. broadcastSent: "
                + broadcastSent);
    }

    // checking received string matching with it's type in db
    public final boolean isValidTaskTractor(AlertDetails tractor,
                                       String waitingTask, ResponseType receivedEnumType) {
        Log.d(TAG, "isValidTaskTractor receivedEnumType " + receivedEnumType + "value of(task) " + ResponseType.valueOf(waitingTask));

        if (receivedEnumType == ResponseType.valueOf(waitingTask)) {
            AppUtils.setWaitingTask(context, tractor.getMachineId(), "");
            // deleting as task achieved
            return true;
        }
        return false;
    }

    /**
     * Reads the status field at the I_STATUS ordinal of the comma-split body and hands it to the
     * I10 handler. For body "1,0;" with I_STATUS first, the status is 1. The cast assumes the
     * sender was a machine, and a non-numeric field throws NumberFormatException up to
     * processMessage.
     */
    public final void parseI10Tractor(String smsBody, Object maySenderTractor) {
        String[] items = smsBody.split(",");
        String flagI10StatusStr = items[ReportField.I_STATUS.ordinal()];
        int flagI10Status = Integer.parseInt(flagI10StatusStr);

        AppLog.verbose(TAG, "in parseI10_FIKTractor. flagI10Status "
                + flagI10Status);

        handleI10TaskTractor((AlertDetails) maySenderTractor, flagI10Status);
    }

    /**
     * Stores the I10 status on the machine when it is waiting for that response, then broadcasts
     * by status value: 0, 1 and 2 each have their own action. Any other value is still stored and
     * still copied into AppState, but only an error is logged and no broadcast is sent.
     */
    public final void handleI10TaskTractor(AlertDetails tractor, int smsErrorStatus) {
        AppLog.verbose(TAG, "in handleI10TaskTractor");

        String waitingTask = AppUtils.getWaitingTask(context, tractor.getMachineId());

        if (TextUtils.isEmpty(waitingTask))
        {
            AppLog.verbose(TAG,
                    "in handleI10TaskTractor. no waiting task so returning");
            return;
        }

        if (isValidTaskTractor(tractor, waitingTask, ResponseType.I10_RESPONSE_VALUE_ACCEPT)) {
            tractor.setI10SmsStatus(smsErrorStatus);
            long numberOfRowsAffectedByUpdate = tractorDao.updateMachine(tractor);

            if (numberOfRowsAffectedByUpdate > 0)
            {
                // Broadcasts go out only after the status row was updated, so receivers reading
                // the machine from the store see the new value.
                switch (smsErrorStatus) {
                    case 0:
                        // machine is not responding
                        sendIFailBroadcastTractor(tractor.getMachineId());
                        break;

                    case 1:
                        sendIAcceptBroadcastTractor(tractor.getMachineId());
                        break;

                    case 2:
                        // Wrong HMV
                        sendIWrongHmvBroadcastTractor(tractor.getMachineId());
                        break;

                    default:
                        AppLog.error(TAG,
                                "in handleI10TaskTractor. something wrong case");
                        break;
                }

                AppState.getInstance().setI10Response(smsErrorStatus);
            }
            else
            {
                AppLog.error(TAG,
                        "in handleI10TaskTractor. failed to update setiSmsStatus in db");
            }
        } else {
            AppLog.error(TAG,
                    "in handleI10TaskTractor. not valid task");
            return;
        }
    }

    /**
     * The three I10 broadcasts share the machine id extra key and differ only in action.
     */
    public final void sendIFailBroadcastTractor(int machineId) {
        Intent intent = new Intent("com_jd_dealer.ACTION_I_FAIL_TRACTOR");
        intent.putExtra("KEY_UNREGISTERED_MACHINE_ID", machineId);
        boolean broadcastSent = LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);

        AppLog.verbose(TAG,
                "in sendIFailBroadcastTractor. broadcastSent: "
                        + broadcastSent);
    }

    public final void sendIAcceptBroadcastTractor(int machineId) {
        Intent intent = new Intent(
                "com_jd_dealer.ACTION_I10_RECEIVED_1_SUCCESS_TRACTOR");
        intent.putExtra("KEY_UNREGISTERED_MACHINE_ID", machineId);
        boolean broadcastSent = LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);

        AppLog.verbose(TAG,
                "in sendIAcceptBroadcastTractor. broadcastSent: "
                        + broadcastSent);
    }

    public final void sendIWrongHmvBroadcastTractor(int machineId) {
        Intent intent = new Intent(
                "com_jd_dealer.ACTION_I10_RECEIVED_WRONG_HMV_TRACTOR");
        intent.putExtra("KEY_UNREGISTERED_MACHINE_ID", machineId);
        boolean broadcastSent = LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);

        AppLog.verbose(TAG,
                "in sendIWrongHMVBroadcastTractor. broadcastSent: "
                        + broadcastSent);
    }

    /**
     * Same extraction as parseI10Tractor, using the same I_STATUS position, but the value goes to
     * the I12 handler.
     */
    public final void parseI12Tractor(String smsBody, Object maySenderTractor) {
        String[] items = smsBody.split(",");
        String flagI12StatusStr = items[ReportField.I_STATUS.ordinal()];
        int flagI12Status = Integer.parseInt(flagI12StatusStr);

        AppLog.verbose(TAG, "in parseI12_FIKTractor. flagI12Status "
                + flagI12Status);

        handleI12TaskTractor((AlertDetails) maySenderTractor, flagI12Status);
    }

    /**
     * Mirrors handleI10TaskTractor for I12 replies: a matching waiting task is consumed, the
     * status is stored, and values 0, 1 and 2 each send their own broadcast. Other values are
     * stored and copied into AppState without any broadcast.
     */
    public final void handleI12TaskTractor(AlertDetails tractor, int smsErrorStatus) {
        AppLog.verbose(TAG, "in handleI12TaskTractor");

        String waitingTask = AppUtils.getWaitingTask(context, tractor.getMachineId());

        if (TextUtils.isEmpty(waitingTask))
        {
            AppLog.verbose(TAG, "in handleI12TaskTractor. no waiting task so returning");
            return;
        }

        // checking received string matching with it's type in db
        if (isValidTaskTractor(tractor, waitingTask, ResponseType.I12_RESPONSE_VALUE_ACCEPT)) {
            tractor.setI12SmsStatus(smsErrorStatus);
            long numberOfRowsAffectedByUpdate = tractorDao.updateMachine(tractor);

            if (numberOfRowsAffectedByUpdate > 0)
            {
                switch (smsErrorStatus) {
                    case 0:
                        // machine is not responding
                        sendI12FailBroadcastTractor(tractor.getMachineId());
                        break;

                    case 1:
                        sendI12AcceptBroadcastTractor(tractor.getMachineId());
                        break;

                    case 2:
                        // Wrong HMV
                        sendI12WrongHmvBroadcastTractor(tractor.getMachineId());
                        break;

                    default:
                        AppLog.error(TAG,
                                "in handleI12TaskTractor. something wrong case");
                        break;
                }

                AppState.getInstance().setI12Response(smsErrorStatus);
            }
            else
            {
                AppLog.error(TAG, "in handleI12TaskTractor. failed to update setiSmsStatus in db");
            }
        } else {
            AppLog.error(TAG, "in handleI12TaskTractor. not valid task");
            return;
        }
    }

    /**
     * The three I12 broadcasts share the machine id extra key with the I10 ones but use their own
     * actions, so receivers can tell the two report types apart.
     */
    public final void sendI12FailBroadcastTractor(int machineId) {
        Intent intent = new Intent("com_jd_dealer.ACTION_I12_FAIL_TRACTOR");
        intent.putExtra("KEY_UNREGISTERED_MACHINE_ID", machineId);
        boolean broadcastSent = LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);

        AppLog.verbose(TAG, "in sendI12FailBroadcastTractor. broadcastSent: "
                + broadcastSent);
    }

    public final void sendI12AcceptBroadcastTractor(int machineId) {
        Intent intent = new Intent(
                "com_jd_dealer.ACTION_I12_RECEIVED_1_SUCCESS_TRACTOR");
        intent.putExtra("KEY_UNREGISTERED_MACHINE_ID", machineId);
        boolean broadcastSent = LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);

        AppLog.verbose(TAG, "in sendI12AcceptBroadcastTractor. broadcastSent: "
                + broadcastSent);
    }

    public final void sendI12WrongHmvBroadcastTractor(int machineId) {
        Intent intent = new Intent(
                "com_jd_dealer.ACTION_I12_RECEIVED_WRONG_HMV_TRACTOR");
        intent.putExtra("KEY_UNREGISTERED_MACHINE_ID", machineId);
        boolean broadcastSent = LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);

        AppLog.verbose(TAG,
                "in sendI12WrongHMVBroadcastTractor. broadcastSent: "
                        + broadcastSent);
    }

    /**
     * Parses an alert message: the date and time fields become a Unix time, the hour-meter field
     * is scaled, and the machine is looked up from the device number inside the body rather than
     * from the sender. All items indexes come from AlertField ordinals, so a body with fewer
     * fields throws ArrayIndexOutOfBoundsException up to processMessage.
     */
    public final void parseDAlert(String smsBody, Object sender) {
        AppLog.verbose(TAG, "in parseD_Alert");

        String[] items = smsBody.split(",");

        String dateValue = items[SmsCodes.AlertField.DATE.ordinal()];
        String timeValue = items[SmsCodes.AlertField.TIME.ordinal()];
        // The date is converted before the sender check, so a bad date or time fails even for
        // messages that would then be ignored.
        long currentUnixTime = DateUtil.getUnixTimeFromDateTime(dateValue,
                timeValue);
        AppLog.verbose(TAG, "in parseD_Alert. date: " + dateValue
                + ".....time: " + timeValue);
        AppLog.verbose(TAG, "in parseD_Alert. currentUnixTime: "
                + currentUnixTime);
        AppLog.verbose(TAG, "in parseD_Alert. customer.getCode_plus_number(): "
                + (sender instanceof DeviceInfo ? ((DeviceInfo) sender).getCodePlusNumber() : sender));

        if (sender == null) {
            AppLog.warning(TAG,
                    "in parseD_Alert. sms is not from any customers' no present, "
                            + "so ignoring the sms and returning");

            return;
        }

        String hmvValueMSG = items[SmsCodes.AlertField.HOUR_METER_VALUE.ordinal()];
        String hmvValue = SmsUtils.getScaledHourMeterValue(hmvValueMSG);

        String teleDevNo = items[SmsCodes.AlertField.TELE_DEV_NO.ordinal()];

        AppLog.verbose(TAG, "in parseD_Alert. teleDevNo: " + teleDevNo);

        // The alert is attached to whichever machine the body names; when no stored machine
        // matches that number, the message is only logged.
        AlertDetails tractor = tractorDao.getMachineByCodePlusNumber(teleDevNo);
        if (tractor != null)
        {
            parseDAlertTractor(items, tractor, dateValue, timeValue, currentUnixTime, hmvValue, teleDevNo);
        } else {
            AppLog.verbose(TAG, "in parseD_Alert. tractor null");
        }
    }

    /**
     * Checks five alert fields in a fixed order, each in the same way. A value of "9" is skipped.
     * Otherwise the latest stored value for this machine and alert type is read, and an alert is
     * recorded only when that value differs from the message and either a stored value exists or
     * the message holds the field's trigger value. For example, with no history, a SIM value "1"
     * is ignored, while "0" is recorded and notified.
     */
    public final void parseDAlertTractor(String[] items, AlertDetails tractor,
                                    String dateValue, String timeValue,
                                    long currentUnixTime, String hmvValue, String teleDevNo) {
        AppLog.verbose(TAG, "in parseD_AlertTractor");

        String valueFromMSG_SIM_CARD_TAMPER = items[AlertField.SIM_CARD_TAMPER.ordinal()];

        // SIM and GPS use "0" as the value that may start a history and that is notified; the
        // engine and service fields below use "1" instead.
        if (!"9".equalsIgnoreCase(valueFromMSG_SIM_CARD_TAMPER)) {
            String valueFromDB_SIM_CARD_TAMPER = alertDao.getLatestAlertValue(tractor.getMachineId(), "sim_card_tamper");

            // With a stored value present, any change is recorded; a stored "0" followed by "1"
            // creates an alert whose shouldNotify is false.
            if (valueFromDB_SIM_CARD_TAMPER != null
                    || valueFromMSG_SIM_CARD_TAMPER.equalsIgnoreCase("0")) {
                // equalsIgnoreCase with a null stored value returns false, so the first trigger
                // value for a field is always recorded.
                if (!valueFromMSG_SIM_CARD_TAMPER.equalsIgnoreCase(valueFromDB_SIM_CARD_TAMPER)) {
                    Alert alertSIM = alertDao.createAlert(tractor,
                            dateValue, timeValue, currentUnixTime,
                            hmvValue, valueFromMSG_SIM_CARD_TAMPER);
                    alertSIM.setAlertType("sim_card_tamper");
                    alertSIM.setSimCardTamper(valueFromMSG_SIM_CARD_TAMPER);

                    // shouldNotify is true only when the message holds the trigger value, and it
                    // chooses the activated or deactivated wording for alert types that
                    // buildTickerText does not special-case.
                    recordAlert(alertSIM, valueFromMSG_SIM_CARD_TAMPER.equals("0"));

                } else {
                    AppLog.verbose(TAG,
                            "in else valueFromMSG_SIM_CARD_TAMPER same as db value");
                }
            } else {
                AppLog.verbose(TAG,
                        "in else valueFromDB_SIM_CARD_TAMPER db empty");
            }
        } else {
            AppLog.verbose(TAG,
                    "in else valueFromMSG_SIM_CARD_TAMPER: "
                            + valueFromMSG_SIM_CARD_TAMPER);
        }

        String valueFromMSG_GPS_ANTENA_TAMPERED = items[AlertField.GPS_ANTENNA_TAMPERED
                .ordinal()];

        // Same pattern for the GPS antenna field, under its own alert type, so its history is kept
        // separate from the SIM field.
        if (!"9".equalsIgnoreCase(valueFromMSG_GPS_ANTENA_TAMPERED)) {
            String valueFromDB_GPS_ANTENA_TAMPERED = alertDao.getLatestAlertValue(tractor.getMachineId(), "gps_antenna_tampered");

            if (valueFromDB_GPS_ANTENA_TAMPERED != null
                    || valueFromMSG_GPS_ANTENA_TAMPERED
                    .equalsIgnoreCase("0")) {
                if (!valueFromMSG_GPS_ANTENA_TAMPERED.equalsIgnoreCase(valueFromDB_GPS_ANTENA_TAMPERED)) {
                    Alert alertGasAnt = alertDao.createAlert(tractor,
                            dateValue, timeValue, currentUnixTime, hmvValue,
                            valueFromMSG_GPS_ANTENA_TAMPERED);
                    alertGasAnt.setAlertType("gps_antenna_tampered");
                    alertGasAnt.setGpsAntennaTampered(valueFromMSG_GPS_ANTENA_TAMPERED);

                    recordAlert(alertGasAnt, valueFromMSG_GPS_ANTENA_TAMPERED.equals("0"));

                } else {
                    AppLog.verbose(TAG,
                            "in else valueFromMSG_GPS_ANTENA_TAMPERED same as db value");
                }
            } else {
                AppLog.verbose(TAG,
                        "in else valueFromDB_GPS_ANTENA_TAMPERED db empty");
            }
        } else {
            AppLog.verbose(TAG,
                    "in else valueFromMSG_GPS_ANTENA_TAMPERED: "
                            + valueFromMSG_GPS_ANTENA_TAMPERED);
        }

        String valueFromMSG_ENGINE_PRESSURE_LOW = items[AlertField.ENGINE_PRESSURE_LOW
                .ordinal()];

        // Engine oil pressure starts a history and is notified on "1": with no history a "1" is
        // recorded, a later "0" is recorded as a change, and a repeated "1" is skipped.
        if (!"9".equalsIgnoreCase(valueFromMSG_ENGINE_PRESSURE_LOW)) {
            String valueFromDB_ENGINE_PRESSURE_LOW = alertDao.getLatestAlertValue(tractor.getMachineId(), "engine_oil_pressure_low");

            if (valueFromDB_ENGINE_PRESSURE_LOW != null
                    || valueFromMSG_ENGINE_PRESSURE_LOW
                    .equalsIgnoreCase("1")) {
                if (!valueFromMSG_ENGINE_PRESSURE_LOW
                        .equalsIgnoreCase(valueFromDB_ENGINE_PRESSURE_LOW)) {
                    Alert alertEnginePressureLow = alertDao.createAlert(tractor,
                            dateValue, timeValue, currentUnixTime, hmvValue,
                            valueFromMSG_ENGINE_PRESSURE_LOW);
                    alertEnginePressureLow.setAlertType("engine_oil_pressure_low");
                    alertEnginePressureLow.setEngineOilPressureLow(valueFromMSG_ENGINE_PRESSURE_LOW);
                    recordAlert(alertEnginePressureLow, valueFromMSG_ENGINE_PRESSURE_LOW.equals("1"));

                } else {
                    AppLog.verbose(TAG,
                            "in else valueFromMSGENGINE_PRESSURE_LOW same as db value");
                }
            } else {
                AppLog.verbose(TAG,
                        "in else valueFromDBENGINE_PRESSURE_LOW db empty");
            }
        } else {
            AppLog.verbose(TAG,
                    "in else valueFromMSGENGINE_PRESSURE_LOW: "
                            + valueFromMSG_ENGINE_PRESSURE_LOW);
        }

        String valueFromMSG_ENGINE_COOLANT_TEMP_HIGH = items[AlertField.ENGINE_COOLANT_TEMP_HIGH
                .ordinal()];

        // Engine coolant temperature follows the same "1" trigger as oil pressure.
        if (!"9".equalsIgnoreCase(valueFromMSG_ENGINE_COOLANT_TEMP_HIGH)) {
            String valueFromDB_ENGINE_COOLANT_TEMP_HIGH = alertDao.getLatestAlertValue(tractor.getMachineId(), "engine_coolant_temperature_high");

            if (valueFromDB_ENGINE_COOLANT_TEMP_HIGH != null
                    || valueFromMSG_ENGINE_COOLANT_TEMP_HIGH
                    .equalsIgnoreCase("1")) {
                if (!valueFromMSG_ENGINE_COOLANT_TEMP_HIGH
                        .equalsIgnoreCase(valueFromDB_ENGINE_COOLANT_TEMP_HIGH)) {
                    Alert alertEngineCoolantTempHigh = alertDao
                            .createAlert(tractor, dateValue, timeValue,
                                    currentUnixTime, hmvValue,
                                    valueFromMSG_ENGINE_COOLANT_TEMP_HIGH);
                    alertEngineCoolantTempHigh.setAlertType("engine_coolant_temperature_high");
                    alertEngineCoolantTempHigh
                            .setEngineCoolantTemperatureHigh(valueFromMSG_ENGINE_COOLANT_TEMP_HIGH);

                    recordAlert(alertEngineCoolantTempHigh,
                            valueFromMSG_ENGINE_COOLANT_TEMP_HIGH.equals("1"));

                } else {
                    AppLog.verbose(TAG,
                            "in else valueFromMSG_ENGINE_COOLANT_TEMP_HIGH same as db value");
                }
            } else {
                AppLog.verbose(TAG,
                        "in else valueFromDB_ENGINE_COOLANT_TEMP_HIGH db empty");
            }
        } else {
            AppLog.verbose(TAG,
                    "in else valueFromMSG_ENGINE_COOLANT_TEMP_HIGH: "
                            + valueFromMSG_ENGINE_COOLANT_TEMP_HIGH);
        }

        String valueFromMSG_SERVICE_DUE = items[AlertField.SERVICE_DUE
                .ordinal()];

        // Service due also triggers on "1"; its ticker text is picked by alert status in
        // buildTickerText rather than by shouldNotify.
        if (!"9".equalsIgnoreCase(valueFromMSG_SERVICE_DUE)) {
            String valueFromDB_SERVICE_DUE = alertDao.getLatestAlertValue(tractor.getMachineId(), "service_due");

            if (valueFromDB_SERVICE_DUE != null
                    || valueFromMSG_SERVICE_DUE
                    .equalsIgnoreCase("1")) {
                if (!valueFromMSG_SERVICE_DUE
                        .equalsIgnoreCase(valueFromDB_SERVICE_DUE)) {
                    Alert alertServiceDue = alertDao.createAlert(tractor,
                            dateValue, timeValue, currentUnixTime, hmvValue,
                            valueFromMSG_SERVICE_DUE);
                    alertServiceDue.setAlertType("service_due");
                    alertServiceDue.setServiceDue(valueFromMSG_SERVICE_DUE);

                    // Only this field logs recordAlert's result; the other four ignore whether the
                    // insert succeeded.
                    boolean alertInsertValue = recordAlert(alertServiceDue,
                            valueFromMSG_SERVICE_DUE.equals("1"));

                    AppLog.verbose(TAG,
                            "in else valueFromMSG_SERVICE_DUE. alertInsertValue: "
                                    + alertInsertValue);
                } else {
                    AppLog.verbose(TAG,
                            "in else valueFromMSG_SERVICE_DUE same as db value");
                }
            } else {
                AppLog.verbose(TAG,
                        "in else valueFromDB_SERVICE_DUE db empty");
            }
        } else {
            AppLog.verbose(TAG,
                    "in else valueFromMSG_SERVICE_DUE: "
                            + valueFromMSG_SERVICE_DUE);
        }
    }

    /**
     * Inserts the alert and, only when the returned row id is not negative, sends the alert-added
     * broadcast, raises the badge count and shows the notification, in that order. A failed insert
     * returns false and triggers none of them.
     */
    public final boolean recordAlert(Alert tempAlertTractor,
                                boolean shouldNotify) {
        long idOfInsertedRow = alertDao.addAlert(tempAlertTractor);

        if (idOfInsertedRow < 0) {
            AppLog.error(TAG, "record not added in AlertTractor!");
            return false;
        } else {
            AppLog.verbose(TAG, "record added in AlertTractor at"
                    + " row id: " + idOfInsertedRow);

            sendAlertAddBroadcast();
            updateBadgeCount();
            showNotificationTractor(tempAlertTractor, shouldNotify);
            return true;
        }
    }

    /**
     * Reads the stored badge count, adds one, and writes it both to storage and to the launcher
     * badge. Exceptions are logged here and not rethrown, so recordAlert still goes on to the
     * notification.
     */
    public final void updateBadgeCount() {
        try {
            int notificationCount = BadgeUtils.getBadgeCount(context) + 1;
            BadgeUtils.setBadgeCount(context, notificationCount);
            BadgeUtils.updateLauncherBadge(context, notificationCount);
            AppLog.verbose(TAG, "Badge count made " + notificationCount);
        }catch(Exception e){e.printStackTrace();
            AppLog.error(TAG, "Exception from BadgeUtils" + e.getLocalizedMessage());
        }
    }

    /**
     * Shows one notification summing up all unread alerts: the stored count plus one goes into the
     * content text, for example a stored 2 shows 3, and the new count is saved only after the
     * helper call returns. The same id 999 is passed every time. An exception skips saving the
     * count and is only logged.
     */
    public final void showNotificationTractor(Alert tempAlertTractor, boolean shouldNotify) {
        String tickerText = buildTickerText(tempAlertTractor, shouldNotify);

        AppLog.verbose(TAG,
                "in showNotificationTractor. tickerText: " + tickerText);

        String contentTitle = context.getString(R.string.alert_received_title);

        try {
            int notificationCount = NotificationHelper.getNotificationCount(context) + 1;
            String contentText = notificationCount + " " + context
                    .getString(R.string.notification_msg);
            NotificationHelper.showOngoingNotification(context,
                    999, tickerText,
                    contentTitle, contentText, false, true,
                    AppUtils.getAlertIntent(context), notificationCount, true, true,
                    false);
            NotificationHelper.setNotificationCount(context, notificationCount);

            AppLog.verbose(TAG, "Notification count made " + notificationCount);
        }catch(Exception e){e.printStackTrace();
            AppLog.error(TAG, "Exception from NotificationUtils" + e.getLocalizedMessage());}
    }

    /**
     * Picks the ticker text. SIM and service-due alerts use the alert status, where 0 picks the
     * first string and any other value the second. Every other type uses the alert's display text
     * plus an activated or deactivated label chosen by shouldNotify. For example, an
     * engine_oil_pressure_low alert with shouldNotify true gets the activated label.
     */
    public final String buildTickerText(Alert tempAlertTractor, boolean shouldNotify) {
        String tickerText = tempAlertTractor.getAlertType();

        int priority = tempAlertTractor.getAlertStatus();

        // sim card tampered
        if ("sim_card_tamper".equalsIgnoreCase(tickerText)) {
            if (priority == 0)
                tickerText = context.getString(R.string.active_sim_card_label);
            else
                tickerText = context.getString(R.string.deactive_sim_card_label);
        } else if ("service_due".equalsIgnoreCase(tickerText)) {
            if (priority == 0)
                tickerText = context.getString(R.string.service_done);
            else
                tickerText = context.getString(R.string.service_due);
        } else if (shouldNotify)
            tickerText = Alert.getAlertText(context, tickerText)
                    + " " + context.getString(R.string.activated_label);
        else
            tickerText = Alert.getAlertText(context, tickerText)
                    + " " + context.getString(R.string.de_activated_label);

        return tickerText;
    }

    /**
     * Tells local listeners that an alert row was added; the intent has no extras, so receivers
     * must reload alerts from the store themselves.
     */
    public final void sendAlertAddBroadcast() {
        Intent intent = new Intent("jd.registration.alert_added_action");
        boolean broadcastSent = LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);

        AppLog.verbose(TAG,
                "in sendAlertAddBroadcast. broadcastSent: "
                        + broadcastSent);
    }
}
