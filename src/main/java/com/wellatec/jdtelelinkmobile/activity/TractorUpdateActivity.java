package com.wellatec.jdtelelinkmobile.activity;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import activity.TimeoutDialog;
import app.alert.model.MachineInfo;
import app.session.SettingsCache;
import app.sms2.SmsHelper;
import app.alerts.store.TractorDao;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.Logger;
import app.util2.ReportExporter;

import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.sms.AutoUpdateIntentService;

import java.util.ArrayList;
import java.util.List;

/**
 * Class Name: TractorUpdateActivity <br>
 * <b>Description</b><br>
 * This activity updates the settings of the selected tractor and sends them to the tractor by SMS. <br>
 */
public class TractorUpdateActivity extends TimeoutDialog implements TimeoutDialog.Callback {
    /**
     * For logging
     */
    private final static String LOG_TAG = TractorUpdateActivity.class.getSimpleName();

    /**
     * Other variables
     */
    private TractorDao dbManager;
    /**
     * Every tractor from TractorDao, read once in setupViews, including the one being edited;
     * fetchOtherDeviceNumbers skips that one by machine id when it builds the duplicate lists.
     */
    private List<MachineInfo> otherTractors;
    private MachineInfo selectedTractor;
    private Context context;
    private Activity hostActivity;
    private ImageView editImage;
    private TextView beaconText;
    private TextView autoUpdateDataText;
    private EditText tractorNameEdit;
    private EditText teleDeviceNumberEdit;
    private EditText countryCodeEdit;
    private LinearLayout firstRowLayout;
    private LinearLayout secondRowLayout;
    private LinearLayout thirdRowLayout;
    private LinearLayout autoUpdateDataLayout;
    private LinearLayout fourthRowLayout;
    private LinearLayout fifthRowLayout;
    private Switch autoAlertSwitch;
    private Switch fenceStatusSwitch;
    private Switch workReportSwitch;
    private Switch acreReportSwitch;
    private Switch exportSwitch;
    /**
     * Names and country-code-plus-number strings of the other tractors, filled by
     * fetchOtherDeviceNumbers and read by isNumUnique2 and later by handleTractorNotUpdatedInDb to
     * tell the user which value is taken.
     */
    private List<String> otherSerialNumbers = new ArrayList<String>();
    private List<String> otherDeviceNumbers = new ArrayList<String>();
    /**
     * Null until CheckTractorUpdateTask.onPreExecute sets it true; the background loop runs only
     * while it is true, and cancelAfterTimeout or onPostExecute set it false. onRestart reads it
     * to decide whether the progress dialog can be dropped.
     */
    private Boolean waitMachineUpdate;
    /**
     * Spinner labels taken from the label-to-key maps' key sets, with an empty label inserted at
     * index 0 so the spinner's own first selection lands on a placeholder rather than a real
     * interval.
     */
    private ArrayList<String> beaconList;
    private ArrayList<String> autoUpdateList;
    /**
     * Working 0/1 values mirroring the switches; the switch listeners and confirmation dialogs
     * change them, and updateTractorInDb copies them onto the tractor just before the database
     * write.
     */
    private int alertFlag;
    private int fenceFlag;
    private int workReportFlag;
    private int acreReportFlag;
    private int exportFlag;
    private Button cancelButton;
    private Button saveButton;
    private Dialog beaconIntervalDialog;
    private Dialog autoUpdateIntervalDialog;
    private Dialog autoAlertDialog;
    private Dialog fenceStatusDialog;
    private Dialog workReportDialog;
    private Dialog acreReportDialog;
    private Dialog requirePermissionDialog;
    private Dialog popUpDialog;
    /**
     * Name the tractor had before the latest save, captured in updateTractorInDb before the new
     * name is applied; handleTractorUpdatedInDb renames the export files when the saved name
     * differs from it.
     */
    private String initialTractorName;
    private Handler handler;
    /**
     * Snapshot taken by loadSettingsFromTractor when the screen opens. handleTractorUpdatedInDb
     * compares the saved values against these to decide which SMS commands go out; for the two
     * response flags, 1 means the device's reply was recorded, the same value onPostExecute checks
     * for.
     */
    private int initialAlertFlag;
    private int initialFenceFlag;
    private int initialWorkReportFlag;
    private int initialAcreReportFlag;
    private int initialQSettingFlag;
    private int initialISettingFlag;
    private String initialBeaconInterval;
    private ProgressDialog progressDialog;
    private TextView messageText;
    /**
     * Kept as a float so the per-second step of 100/120 can accumulate; the dialog gets the
     * truncated integer, so after three one-second ticks the value is about 2.5 and the bar shows
     * 2.
     */
    private float progressValue;

    /**
     * Set by the first delivery report with RESULT_OK in a round, so the 'delivered' toast appears
     * only once when both Q2 and I11 are delivered and a later sent-report does not replace the
     * step-two message with the step-one text; cleared when the task ends or the wait times out.
     */
    private boolean step2Complete = false;

    /**
     * Delivery reports for the current round; onPostExecute uses them to choose between the
     * 'delivered but no reply' message and the 'switched off or out of coverage' message.
     */
    private boolean q2Delivered = false;
    private boolean i11Delivered = false;

    /**
     * Armed when edit mode is entered, either at creation or through the edit image; from then on
     * back opens the save prompt instead of leaving.
     */
    private Boolean backPressCheckEnabled = false;
    /**
     * Cleared at the start of each send round so that only the first successful sent-report,
     * whether Q2 or I11, starts a CheckTractorUpdateTask.
     */
    private boolean asyncStarted = false;

    /**
     * Set by the local success receivers, which listen only after a timeout; whichever of the two
     * replies arrives second finds the other flag already true and completes the save.
     */
    private boolean q2Received = false;
    private boolean i11Received = false;

    /**
     * Broadcast actions for SMS sent and delivered
     */
    private static String smsSentI11Action = "SMS_SENT_I11_MACHINE_UPDATE";
    /**
     * Each action string names both the PendingIntent built when a message is sent and the
     * IntentFilter registered in onResume, so each receiver hears only the reports for its own
     * message and the two uses must stay identical.
     */
    private static String smsDeliverI11Action = "SMS_DELIVER_I11_MACHINE_UPDATE";
    private static String smsSentQ2Action = "SMS_SENT_Q2_MACHINE_UPDATE";
    private static String smsDeliverQ2Action = "SMS_DELIVER_Q2_MACHINE_UPDATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tractor_update_layout);
        setTitle(getResources().getString(R.string.tractor_profile));

        context = this;
        hostActivity = this;

        dbManager = TractorDao.getInstance(this);

        // selectedTractor must be set before setupViews, which reads it to fill every field and to
        // take the snapshot used when saving.
        selectedTractor = SettingsCache.nextTractor;

        setupViews();

        handler = new Handler();

        // A response flag of 0 means settings were sent earlier but the reply was never recorded,
        // so the form opens directly in edit mode with the back prompt armed; otherwise it stays
        // read-only, as setupViews left it, until the edit image is tapped.
        if (selectedTractor.getQSettingChangeResponse() == 0 || selectedTractor.getISettingChangeResponse() == 0) {
            enableFields();
            showEditMode();
            backPressCheckEnabled = true;
        }

        // Asks for SEND_SMS up front because every settings change is delivered by SMS; a denial
        // closes the screen in onRequestPermissionsResult.
        checkSendSmsPermission();

        //Registers this as callback
        confirm(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The four sent and delivered report receivers are registered only while the activity is
        // in the foreground; reports that arrive while it is paused are not seen by this screen.
        try {
            registerReceiver(q2SentReceiver, new IntentFilter(smsSentQ2Action));
            registerReceiver(q2DeliverReceiver, new IntentFilter(smsDeliverQ2Action));
            registerReceiver(i11SentReceiver, new IntentFilter(smsSentI11Action));
            registerReceiver(i11DeliverReceiver, new IntentFilter(smsDeliverI11Action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    It is called Right before leaving activity
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch absorbs it so onPause always finishes.
        try {
            unregisterReceiver(q2SentReceiver);
            unregisterReceiver(q2DeliverReceiver);
            unregisterReceiver(i11SentReceiver);
            unregisterReceiver(i11DeliverReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     Cancels the progress dialog if the activity is no longer waiting for the machine update
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logInfoWithFile(LOG_TAG, "in onRestart");
        // waitMachineUpdate stays null when no wait task has ever run on this screen; that case is
        // logged and the dialog is left alone.
        if (waitMachineUpdate != null) {
            if (!waitMachineUpdate) {
                cancelProgressDialog();
                Logger.logInfoWithFile(LOG_TAG, "in onRestart. As (FLAG_WAIT_MACHINE_UPDATE == false). cancelProgressDialog called");
            } else {
                Logger.logInfoWithFile(LOG_TAG, "in onRestart. Still FLAG_WAIT_MACHINE_UPDATE not false");
            }
        } else {
            Logger.logError(LOG_TAG, "in onRestart. FLAG_WAIT_MACHINE_UPDATE null !");
        }
    }

    /**
     * Unregisters the Q2 and I11 success receivers
     */
    @Override
    protected void onStop() {
        super.onStop();
        Logger.logInfoWithFile(LOG_TAG, "in onStop. un-registering receivers mQ2SuccessReceiver & mI11SuccessReceiver");
        // The success receivers are registered only by cancelAfterTimeout, so leaving the screen
        // stops listening for late replies; any exception from unregistering one that was never
        // registered is caught.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mQ2SuccessReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mI11SuccessReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onDestroy method to do resource reset
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Dismissing the dialogs here keeps their windows from staying attached to an activity
            // that is being destroyed.
            if (popUpDialog != null && popUpDialog.isShowing()) {
                popUpDialog.dismiss();
            }

            if (requirePermissionDialog != null && requirePermissionDialog.isShowing()) {
                requirePermissionDialog.dismiss();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting up views in page
     */
    private void setupViews() {
        // A single ProgressDialog is reused for every send round; showProgressDialog configures it
        // afresh and cancelProgressDialog resets its progress, so both must keep working on this
        // same instance.
        progressDialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog));
        otherTractors = dbManager.getAllTractors();

        /**
         * Referencing views
         */
        TextView headerTextView = (TextView) findViewById(R.id.mTvHeaderMU);
        tractorNameEdit = (EditText) findViewById(R.id.mEtTractorNameU);
        messageText = (TextView) findViewById(R.id.mTvMsgBelow);
        beaconText = (TextView) findViewById(R.id.mTvBeaconU);
        autoUpdateDataText = (TextView) findViewById(R.id.mTvAutoUpdateData);
        teleDeviceNumberEdit = (EditText) findViewById(R.id.mEtTelDevNo);
        firstRowLayout = (LinearLayout) findViewById(R.id.ll_1st_row_parent);
        secondRowLayout = (LinearLayout) findViewById(R.id.ll_2nd_row_parent);
        thirdRowLayout = (LinearLayout) findViewById(R.id.ll_3rd_row_parent);
        autoUpdateDataLayout = (LinearLayout) findViewById(R.id.mAutoUpdateData);
        fourthRowLayout = (LinearLayout) findViewById(R.id.ll_4th_row_parent);
        fifthRowLayout = (LinearLayout) findViewById(R.id.ll_5th_row_parent);
        editImage = (ImageView) findViewById(R.id.mEditImg);
        saveButton = (Button) findViewById(R.id.btn_Save);
        cancelButton = (Button) findViewById(R.id.btn_Cancel);
        autoAlertSwitch = (Switch) findViewById(R.id.mTogSwitchAutoAlertU);
        fenceStatusSwitch = (Switch) findViewById(R.id.mTogSwitchFenceStatusU);
        exportSwitch = (Switch) findViewById(R.id.mTogSwitchExport);
        workReportSwitch = (Switch) findViewById(R.id.mTogSwitchWorkReport);
        acreReportSwitch = (Switch) findViewById(R.id.mTogSwitchAcreReport);

        /**
         * Feeding values to views
         */
        headerTextView.setText(selectedTractor.getMachineName());
        // The tractor stores an interval key; the label map turns it into the shown text, and
        // updateTractorInDb later turns the shown text back into a key with the reverse map, so
        // the two maps must agree.
        beaconText.setText(SettingsCache.getBeaconIntervalLabels(context).get(selectedTractor.getBeaconInterval()));

        beaconList = new ArrayList<String>(SettingsCache.getBeaconIntervalLabelToKey(context).keySet());
        beaconList.add(0, "");

        autoUpdateDataText.setText(SettingsCache.getAutoUpdateLabels(context).get(selectedTractor.getAutoUpdateInterval()));

        autoUpdateList = new ArrayList<String>(SettingsCache.getAutoUpdateLabelToKey(context).keySet());
        autoUpdateList.add(0, "");

        // Working flags start from the stored values so that a save that touches no switch writes
        // the same values back.
        alertFlag = selectedTractor.getAutoAlertFlag();
        fenceFlag = selectedTractor.getFenceStatus();
        workReportFlag = selectedTractor.getWorkReportEnabled();
        acreReportFlag = selectedTractor.getAcreReportEnabled();
        exportFlag = selectedTractor.getExportEnabled();

        tractorNameEdit.setText(selectedTractor.getMachineName());
        // Clearing the error once the text changes
        tractorNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tractorNameEdit.setError(null);
            }
        });

        countryCodeEdit = (EditText) findViewById(R.id.mEtCountryCodeTU);
        countryCodeEdit.setText(selectedTractor.getCountryCode());
        Logger.logInfoWithFile(LOG_TAG, "mSelectedTractorFromSettings.getCountry_code(): " + selectedTractor.getCountryCode());
        // Clearing the error once the text changes
        countryCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                countryCodeEdit.setError(null);
            }
        });

        teleDeviceNumberEdit.setText(selectedTractor.getTeleDeviceNo());
        // Clearing the error once the text changes
        teleDeviceNumberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                teleDeviceNumberEdit.setError(null);
            }
        });


        // The switches are set before their listeners are attached further down, so this initial
        // state opens no confirmation dialog and leaves the working flags as read above.
        if (selectedTractor.getAutoAlertFlag() == 1) {
            autoAlertSwitch.setChecked(true);
        } else {
            autoAlertSwitch.setChecked(false);
        }

        // Any nonzero fence status shows the switch on, while the other switches show on only for
        // exactly 1.
        if (selectedTractor.getFenceStatus() == 0) {
            fenceStatusSwitch.setChecked(false);
        } else {
            fenceStatusSwitch.setChecked(true);
        }

        if (selectedTractor.getExportEnabled() == 1) {
            exportSwitch.setChecked(true);
        } else {
            exportSwitch.setChecked(false);
        }

        if (selectedTractor.getWorkReportEnabled() == 1) {
            workReportSwitch.setChecked(true);
        } else {
            workReportSwitch.setChecked(false);
        }

        if (selectedTractor.getAcreReportEnabled() == 1) {
            acreReportSwitch.setChecked(true);
        } else {
            acreReportSwitch.setChecked(false);
        }

        /**
         * Setting listeners
         */
        /**
         * This listener give focus to Machine Name EditText
         * when any point other than EditText on screen is touched
         */
        firstRowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row focuses the name field; this works only while the
                // row is enabled, since disableFields turns row clicks off in read-only mode.
                tractorNameEdit.requestFocus();
                AppUtils.toggleSoftInput(context, false);
            }
        });

        /**
         * This listener give focus to Device Phone Number EditText
         * when any point other than EditText on screen is touched
         */
        secondRowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Focus alone does not open the keyboard, so it is requested explicitly for the
                // device number field.
                teleDeviceNumberEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(teleDeviceNumberEdit, 0);
            }
        });

        /**
         * Listener for thirdRowLayout
         */
        thirdRowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The beacon row has no input of its own; tapping it builds and opens the
                // selection spinner.
                showBeaconSpinner();
            }
        });

        /**
         * Listener for editImage
         */
        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches from read-only to edit mode and arms the back-press save prompt, the
                // same state onCreate sets up when a reply is still pending.
                showEditMode();
                backPressCheckEnabled = true;
            }
        });

        /**
         * Listener for autoUpdateDataLayout
         */
        autoUpdateDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAutoUpdateSpinner();
            }
        });

        /**
         * Listener for saveButton
         */
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save goes straight to saveClicked only when both the trimmed device number and
                // the trimmed country code equal the stored ones; a changed destination first
                // needs confirmation in showPopUpAfterTeleDeviceNumChanged.
                if ((selectedTractor.getTeleDeviceNo().equals(teleDeviceNumberEdit.getText().toString().trim()))
                        && selectedTractor.getCountryCode().equals(countryCodeEdit.getText().toString().trim())) {
                    saveClicked();
                } else {
                    showPopUpAfterTeleDeviceNumChanged();
                }
            }
        });

        /**
         * Listener for cancelButton
         */
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without calling setResult and without the back-press prompt, so
                // the caller receives the default RESULT_CANCELED.
                finish();

            }
        });

        /**
         * Listener for autoAlertSwitch
         */
        autoAlertSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on takes effect at once; turning off waits for confirmation, and
                // declining sets the switch back on, which runs this listener again and keeps
                // alertFlag at 1.
                if (isChecked) {
                    alertFlag = 1;
                } else {
                    showAutoAlertOffDialog();
                }
            }
        });


        /**
         * Listener for fenceStatusSwitch
         */
        fenceStatusSwitch.setOnCheckedChangeListener(fenceSwitchListener);

        exportSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Export has no confirmation and takes no part in the SMS decision in
                // handleTractorUpdatedInDb; it only reaches the database.
                if (isChecked) {
                    exportFlag = 1;
                } else {
                    exportFlag = 0;
                }
            }
        });

        workReportSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same confirm-to-turn-off pattern as the auto-alert switch, with
                // showWorkReportOffDialog doing the confirming.
                if (isChecked) {
                    workReportFlag = 1;
                } else {
                    showWorkReportOffDialog();
                }
            }
        });


        acreReportSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same confirm-to-turn-off pattern, handled by showAcreReportOffDialog.
                if (isChecked) {
                    acreReportFlag = 1;
                } else {
                    showAcreReportOffDialog();
                }
            }
        });

        // Every field starts read-only; onCreate or the edit image enables them through
        // showEditMode.
        disableFields();

        // used in saveClicked
        loadSettingsFromTractor();
    }

    /**
     * Snapshots the values that decide which SMS commands a save sends. It runs only once, from
     * setupViews, so a later save from the same screen still compares against the values from when
     * the screen opened, even after selectedTractor is reloaded by the wait task.
     */
    private void loadSettingsFromTractor() {
        initialBeaconInterval = selectedTractor.getBeaconInterval();
        selectedTractor.getAutoUpdateInterval();
        initialAlertFlag = selectedTractor.getAutoAlertFlag();
        initialFenceFlag = selectedTractor.getFenceStatus();
        initialQSettingFlag = selectedTractor.getQSettingChangeResponse();
        initialISettingFlag = selectedTractor.getISettingChangeResponse();
        initialWorkReportFlag = selectedTractor.getWorkReportEnabled();
        initialAcreReportFlag = selectedTractor.getAcreReportEnabled();
    }

    /**
     * Kept in a field so the fence dialogs can detach it while they reset the switch and attach it
     * again afterwards. Turning fence on while the beacon shows the no-beacon label asks for
     * confirmation first; turning it off always asks.
     */
    OnCheckedChangeListener fenceSwitchListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                Logger.logInfoWithFile(LOG_TAG, "in mTogSwitchFenceStatus-clickListener. in if(isChecked)");
                // Compares with the displayed beacon label, so a beacon choice confirmed in this
                // session already counts before it is saved.
                if (SettingsCache.getBeaconIntervalLabels(context).get("BEACON_INTERVAL_NO_BEACON").equals(beaconText.getText().toString().trim())) {
                    showFenceStatusOnWithNoBeaconDialog();
                } else {
                    Logger.logInfoWithFile(LOG_TAG, "in mTogSwitchFenceStatus-clickListener. in if(isChecked) - in else");
                    fenceFlag = 1;
                }
            } else {
                Logger.logInfoWithFile(LOG_TAG, "in mTogSwitchFenceStatus-clickListener. in else of");
                showFenceStatusChangeDialog();
            }
        }
    };

    /**
     * This method is called on click on Save button
     */
    private void saveClicked() {
        // Runs validation, duplicate checks, the database write, the SMS decision and auto-update
        // scheduling in that order, and a failing step stops the rest. The save button and both
        // save popups all enter here.
        Logger.logInfoWithFile(LOG_TAG, "in saveBtnClicked" + areValuesWrong());

        messageText.setText("");
        if (areValuesWrong()) {
            Logger.logInfoWithFile(LOG_TAG, "in saveClicked. in if areValuesWrong. returning");
            return;
        } else if (!isNumUnique2()) {
            Logger.logInfoWithFile(LOG_TAG, "in saveClicked. in if !isNumUnique(). returning");
        } else if (updateTractorInDb() < 1) {
            handleTractorNotUpdatedInDb();
        } else {
            handleTractorUpdatedInDb();

            // This runs after the SMS handling even when handleTractorUpdatedInDb has already
            // called finish, because finish only schedules the close. The extra carries the
            // interval value looked up from the stored key, not the shown label.
            Intent intentService2 = new Intent(this, AutoUpdateIntentService.class);
            intentService2.putExtra("AUTO_UPDATE_SELECTED_MACHINE", selectedTractor.getMachineId());
            intentService2.putExtra("AUTO_UPDATE_INTERVAL_USER",
                    SettingsCache.getAutoUpdateValues(context).get(selectedTractor.getAutoUpdateInterval()));
            AutoUpdateIntentService.enqueue(this, intentService2);
        }
    }

    private void handleTractorUpdatedInDb() {
        // Decides which commands the device needs by comparing the saved tractor with the
        // snapshot: Q2 carries beacon interval, auto alert and fence; I11 carries work report,
        // acre report and auto alert. A command is sent when its recorded flag in the snapshot is
        // not 1 or one of its values changed. Example: with both flags 1 and only auto alert
        // toggled, both Q2 and I11 go out, since the alert flag belongs to both.
        Logger.logInfoWithFile(LOG_TAG, "in handleTractorUpdatedInDb");

        // Stays true only when Q2 is not sent; the I11 branch uses it to close the screen when
        // nothing at all needs a reply.
        boolean NO_SMS = true;
        // Cleared so that the first successful sent-report of this round starts a new
        // CheckTractorUpdateTask.
        asyncStarted = false;
        Logger.logInfoWithFile(LOG_TAG, "in handleTractorUpdatedInDb. FLAG_ASYNC_STARTED_TU made false");
        // Export files are renamed only when there was a previous name and the saved name differs
        // from it; the rename runs on its own thread.
        if (!TextUtils.isEmpty(initialTractorName)) {
            if (!selectedTractor.getMachineName().equals(initialTractorName)) {
                renameExportFiles();
            }
        }

        /**
         * Set response_setting_change to 0 if any setting is changed
         */
        // Check &  Set response_Q_setting_change
        if (1 == initialQSettingFlag) {
            if (selectedTractor.getBeaconInterval().equals(initialBeaconInterval)
                    && (selectedTractor.getAutoAlertFlag() == initialAlertFlag)
                    && (selectedTractor.getFenceStatus() == initialFenceFlag)) {
            } else {
                NO_SMS = false;
                /**
                 * Q2 sms
                 */
                Logger.logInfoWithFile(LOG_TAG, "made setFlag_response_Q_setting_change to FLAG_Q_DATA_RECORDED i.e. 0");

                resetQFlagAndSend();
            }
        } else {
            NO_SMS = false;
            /**
             * Q2 sms
             */
            Logger.logInfoWithFile(LOG_TAG, "made setFlag_response_Q_setting_change to FLAG_Q_DATA_RECORDED i.e. 0");
            resetQFlagAndSend();
        }

        // Check &  Set response_I_setting_change
        if (1 == initialISettingFlag) {
            // When I11 is not needed and Q2 was not sent either, nothing waits for a reply; for
            // example a change to only the name, the number or the export switch closes the screen
            // with RESULT_OK.
            if (selectedTractor.getAutoAlertFlag() == initialAlertFlag
                    && selectedTractor.getWorkReportEnabled() == initialWorkReportFlag
                    && selectedTractor.getAcreReportEnabled() == initialAcreReportFlag) {
                if (NO_SMS) {
                    sendOkIntentAndFinish();
                }
            } else {
                Logger.logInfoWithFile(LOG_TAG, "made setFlag_response_I_setting_change to DATA_NOT_RECORDED i.e. 0 - in first else");

                resetIFlagAndSend();
            }
        } else {
            Logger.logInfoWithFile(LOG_TAG, "made setFlag_response_setting_change to DATA_NOT_RECORDED i.e. 0 - in second else");
            resetIFlagAndSend();
        }
    }

    private void sendOkIntentAndFinish() {
        // Result for the caller when the save needs no SMS; handleTractorSettingsSaved sets the
        // same RESULT_OK after replies are confirmed.
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
        Logger.logInfoWithFile(LOG_TAG, "in sendOkIntentAndFinish. called finish()");
    }

    @Override
    public void onDone() {
        // TimeoutDialog.Callback hook, registered through confirm and passed again to startTimeout
        // when sending; it is handled like a failed send, putting the form back into edit mode
        // with the 'data not sent' message.
        handleMsgNotSent();
        messageText.setText(context.getString(R.string.data_not_sent_label));
    }

    /**
     * Validates the tractor name, country code and device number
     *
     * @return true if any of the values is wrong
     */
    private boolean areValuesWrong() {
        // Checks the fields in a fixed order and stops at the first problem, putting the error and
        // focus on that field: name not empty, country code accepted by
        // AppUtils.isCountryCodeWrong, number not empty, then a number length from 7 to 15 that
        // AppUtils.isStringNumeric accepts. Example: '12345' fails with the length error, while
        // '123456789' passes.
        Logger.logInfoWithFile(LOG_TAG, "in areValuesWrong");
        String mStringOfDevNum = tractorNameEdit.getText().toString();

        String mEtCountryCodeTU = countryCodeEdit.getText().toString();
        String mEtTelDevNo = teleDeviceNumberEdit.getText().toString();

        if (TextUtils.isEmpty(mStringOfDevNum)) {
            tractorNameEdit.setError(context.getString(R.string.field_cannot_be_empty_label));
            tractorNameEdit.requestFocus();
            return true;
        } else {
            tractorNameEdit.setError(null);
        }

        if (AppUtils.isCountryCodeWrong(mEtCountryCodeTU)) {
            countryCodeEdit.setError(context.getString(R.string.country_code_invalid));
            countryCodeEdit.requestFocus();
            return true;
        } else {
            countryCodeEdit.setError(null);
        }

        if (TextUtils.isEmpty(mEtTelDevNo)) {
            teleDeviceNumberEdit.setError(context
                    .getString(R.string.field_cannot_be_empty_label));
            teleDeviceNumberEdit.requestFocus();
            return true;
        } else {
            teleDeviceNumberEdit.setError(null);
        }

        // Only this last check can return false, so reaching it means the earlier three fields
        // already passed.
        if ((7 <= teleDeviceNumberEdit.getText().length()) && (teleDeviceNumberEdit.getText().length() <= 15)
                && AppUtils.isStringNumeric(teleDeviceNumberEdit.getText().toString().trim())) {
            return false;
        } else {
            teleDeviceNumberEdit.setError(context
                    .getString(R.string.phone_no_length_not_valid_label));
            teleDeviceNumberEdit.requestFocus();
            return true;
        }
    }

    /**
     * Returns false if tractor already added as tractor name, phone number with country code or device number
     *
     * @return true if the entered name and number are unique
     */
    private boolean isNumUnique2() {
        // Rejects a device number equal to the tractor name, a number and country code that both
        // equal the dealer's, and any name or code-plus-number already used by another stored
        // tractor. The code and number are compared as one joined string, so code '12' with number
        // '3456789' becomes '123456789'. Any exception returns false, which stops the save.
        try {
            Logger.logInfoWithFile(LOG_TAG, "in isNumUnique");
            //if serial Number is not unique
            String mEnteredCountryCode = countryCodeEdit.getText().toString().trim();
            String mDeviceNumberOnly = teleDeviceNumberEdit.getText().toString().trim();
            String mNewSerialNumber = mEnteredCountryCode + mDeviceNumberOnly;
            Logger.logInfoWithFile(LOG_TAG, "in isNumUnique. codePlusNumber:" + mNewSerialNumber);

            String mNewTractorName = tractorNameEdit.getText().toString().trim();

            if (mDeviceNumberOnly.equals(mNewTractorName)) {
                tractorNameEdit.setError(context.getString(R.string.numbers_equal_error));
                return false;
            }

            // Both parts must match the dealer's to be refused; the same number under another
            // country code is allowed.
            if (mDeviceNumberOnly.equals(AppUtils.getDealerNumberOnly(context)) &&
                    mEnteredCountryCode.equals(AppUtils.getDealerCountryCode(context))) {
                Logger.logInfoWithFile(LOG_TAG, "in isNumUnique. deviceNumber shouldn't have been as serial number");
                teleDeviceNumberEdit.setError(context.getString(R.string.toast_number_already_use_of_dealer));
                teleDeviceNumberEdit.requestFocus();
                return false;
            }

            Logger.logInfoWithFile(LOG_TAG, "in isNumUnique. mAllDeviceNumbersExcludingSelf: " + otherDeviceNumbers);
            // fetching other serial numbers and other device numbers
            fetchOtherDeviceNumbers();

            //both are duplicate
            if (otherSerialNumbers.contains(mNewTractorName)
                    && otherDeviceNumbers.contains(mNewSerialNumber)) {
                Logger.logInfoWithFile(LOG_TAG, "in isNumUnique. both duplicate");
                tractorNameEdit.setError(context
                        .getString(R.string.toast_serial_tele_device_number_duplicate));
                tractorNameEdit.requestFocus();
                return false;
            }
            // only serial number is duplicate
            else if (otherSerialNumbers.contains(mNewTractorName)) {
                Logger.logInfoWithFile(LOG_TAG, "in isNumUnique. serialNumber duplicate");
                tractorNameEdit.setError(context
                        .getString(R.string.toast_serial_number_duplicate));
                tractorNameEdit.requestFocus();
                return false;
            }
            // only phone number is duplicate
            else if (otherDeviceNumbers.contains(mNewSerialNumber)) {
                Logger.logInfoWithFile(LOG_TAG, "in isNumUnique. deviceNumber duplicate");
                teleDeviceNumberEdit.setError(context
                        .getString(R.string.toast_tele_device_number_duplicate));
                teleDeviceNumberEdit.requestFocus();
                return false;
            }

            Logger.logInfoWithFile(LOG_TAG, "in isNumUnique. at last, nothing matched, returning true");
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG, "in isNumUnique. Exception: " + e.getMessage());
            return false;
        }
    }

    private void fetchOtherDeviceNumbers() {
        // Builds the comparison lists from otherTractors, skipping the edited tractor by machine
        // id so its own name and number never count as duplicates. Entries join country code and
        // number the same way isNumUnique2 joins the entered values, so the contains checks
        // compare like with like.
        Logger.logInfoWithFile(LOG_TAG, "in getListSerialDeviceNumberListExcludingSelf");
        try {
            if (otherTractors != null) {
                for (int i = 0; i < otherTractors.size(); i++) {
                    MachineInfo mTractor = otherTractors.get(i);
                    if (selectedTractor != null && mTractor.getMachineId() == selectedTractor.getMachineId()) {
                        Logger.logInfoWithFile(LOG_TAG, "in getListSerialDeviceNumberListExcludingSelf. same machine");
                        continue;
                    } else {
                        Logger.logInfoWithFile(LOG_TAG, otherTractors.size() + " " + mTractor.getCountryCode() + mTractor.getTeleDeviceNo());
                        otherSerialNumbers.add(mTractor.getMachineName());
                        otherDeviceNumbers.add(mTractor.getCountryCode() + mTractor.getTeleDeviceNo());
                    }
                }
            } else {
                Logger.logInfoWithFile(LOG_TAG, "Database is empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showing popups
     */
    @Override
    public void onBackPressed() {

        // Outside edit mode back leaves normally; inside it the user is asked whether to save
        // first.
        if (backPressCheckEnabled) {
            showPopUp();
        } else {
            super.onBackPressed();
        }
    }

    private void showAutoAlertOffDialog() {
        // Confirms turning auto alert off while the switch already shows off. 'No' sets the switch
        // back on, which runs its listener and keeps alertFlag at 1; 'yes' sets the flag to 0.
        // Nothing is shown when the activity is already finishing.
        Logger.logInfoWithFile(LOG_TAG, "in showAutoAlertOffDialog");

        try {
            if (!((Activity) context).isFinishing()) {
                autoAlertDialog = new Dialog(context);
                autoAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                autoAlertDialog.setContentView(R.layout.auto_alert_off_setting_pop_up);

                autoAlertDialog.show();
                Button noButton = (Button) autoAlertDialog.findViewById(R.id.btn_no);
                Button yesButton = (Button) autoAlertDialog.findViewById(R.id.btn_yes);

                noButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        autoAlertDialog.dismiss();
                        autoAlertSwitch.setChecked(true);
                    }
                });

                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        autoAlertDialog.dismiss();
                        alertFlag = 0;
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows Pop up window
     */
    private void showPopUp() {

        try {
            // Back-press prompt. 'Yes' runs saveClicked directly, without the device-number
            // confirmation. 'No' closes without saving; the second setResult replaces the first,
            // so the caller receives result code 21.
            Logger.logDebug(LOG_TAG, "in showPopUp");
            if (!((Activity) context).isFinishing()) {
                popUpDialog = new Dialog(context);
                popUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popUpDialog.setContentView(R.layout.setting_save_dialog_back_press_add_update);

                popUpDialog.show();

                Button yesButton = (Button) popUpDialog.findViewById(R.id.btn_yes_setting_save);
                Button noButton = (Button) popUpDialog.findViewById(R.id.btn_no_setting_save);

                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popUpDialog.dismiss();
                        //click on save

                        saveClicked();
                    }
                });

                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popUpDialog.dismiss();
                        Toast.makeText(context, context.getString(R.string.toast_settings_not_saved), Toast.LENGTH_SHORT)
                                .show();
                        Intent mIntentUpdateCancel = new Intent();
                        setResult(Activity.RESULT_CANCELED, mIntentUpdateCancel);
                        setResult(21, mIntentUpdateCancel);
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPopUpAfterTeleDeviceNumChanged() {

        try {
            // Confirmation shown when the device number or country code changed. 'Yes' saves
            // through saveClicked; 'no' discards the edit and closes with result code 21, like the
            // back-press prompt.
            Logger.logDebug(LOG_TAG, "in showPopUpAfterTeleDeviceNumChanged");
            if (!((Activity) context).isFinishing()) {
                popUpDialog = new Dialog(context);
                popUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popUpDialog.setContentView(R.layout.setting_save_dialog_tele_device_num_update);

                popUpDialog.show();

                Button yesButton = (Button) popUpDialog.findViewById(R.id.btn_yes_setting_yes);
                Button noButton = (Button) popUpDialog.findViewById(R.id.btn_no_setting_save);

                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popUpDialog.dismiss();
                        //click on save

                        saveClicked();
                    }
                });

                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popUpDialog.dismiss();
                        Toast.makeText(context, context.getString(R.string.toast_settings_not_saved), Toast.LENGTH_SHORT)
                                .show();
                        Intent mIntentUpdateCancel = new Intent();
                        setResult(Activity.RESULT_CANCELED, mIntentUpdateCancel);
                        setResult(21, mIntentUpdateCancel);
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAutoUpdateIntervalChangeDialog(final String selectedAutoUpdateIntervalLabel) {
        // Reuses the beacon-change layout with its message text replaced. 'Yes' only puts the
        // chosen label into the display field; the key is derived from that text at save time, so
        // 'no' leaves the earlier choice in force.
        Logger.logInfoWithFile(LOG_TAG, "in showAutoUpdateIntervalChangeDialog");

        try {
            if (!((Activity) context).isFinishing()) {
                autoUpdateIntervalDialog = new Dialog(context);
                autoUpdateIntervalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                autoUpdateIntervalDialog.setContentView(R.layout.beacon_interval_change_setting_pop_up);

                autoUpdateIntervalDialog.show();
                Button noButton = (Button) autoUpdateIntervalDialog.findViewById(R.id.btn_no);
                Button yesButton = (Button) autoUpdateIntervalDialog.findViewById(R.id.btn_yes);
                TextView alertMessage = (TextView) autoUpdateIntervalDialog.findViewById(R.id.tv_dialog);

                alertMessage.setText(getString(R.string.auto_update_popup_title));

                noButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        autoUpdateIntervalDialog.dismiss();
                    }
                });

                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        autoUpdateIntervalDialog.dismiss();
                        autoUpdateDataText.setText(selectedAutoUpdateIntervalLabel);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showBeaconIntervalChangeDialog(final String selectedBeaconIntervalLabel) {
        // 'Yes' only changes the shown label; updateTractorInDb maps that label to a key at save
        // time, and fenceSwitchListener reads the same label when fence is turned on.
        Logger.logInfoWithFile(LOG_TAG, "in showBeaconIntervalChangeDialog");

        try {
            if (!((Activity) context).isFinishing()) {
                beaconIntervalDialog = new Dialog(context);
                beaconIntervalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                beaconIntervalDialog.setContentView(R.layout.beacon_interval_change_setting_pop_up);

                beaconIntervalDialog.show();
                Button noButton = (Button) beaconIntervalDialog.findViewById(R.id.btn_no);
                Button yesButton = (Button) beaconIntervalDialog.findViewById(R.id.btn_yes);

                noButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        beaconIntervalDialog.dismiss();
                    }
                });

                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        beaconIntervalDialog.dismiss();
                        beaconText.setText(selectedBeaconIntervalLabel);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFenceStatusChangeDialog() {

        // Confirms turning fence off. 'No' puts the switch back on with the listener detached,
        // because with it attached setChecked(true) would run fenceSwitchListener again and could
        // open the no-beacon dialog. 'Yes' sets fenceFlag to 0.
        Logger.logInfoWithFile(LOG_TAG, "in showFenceStatusChangeDialog");
        try {
            if (!((Activity) context).isFinishing()) {
                fenceStatusDialog = new Dialog(context);
                fenceStatusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                fenceStatusDialog.setContentView(R.layout.fence_status_change_setting_pop_up);

                fenceStatusDialog.show();
                Button noButton = (Button) fenceStatusDialog.findViewById(R.id.btn_no);
                Button yesButton = (Button) fenceStatusDialog.findViewById(R.id.btn_yes);

                noButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        fenceStatusDialog.dismiss();
                        // removing the listener so that setChecked does not trigger it

                        fenceStatusSwitch.setOnCheckedChangeListener(null);
                        fenceStatusSwitch.setChecked(true);
                        fenceStatusSwitch.setOnCheckedChangeListener(fenceSwitchListener);
                    }
                });

                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fenceStatusDialog.dismiss();
                        fenceFlag = 0;
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFenceStatusOnWithNoBeaconDialog() {
        // Shown when fence is turned on while the beacon shows its no-beacon label. 'No' turns the
        // switch back off with the listener detached so the turn-off confirmation does not appear;
        // 'yes' sets fenceFlag to 1 and keeps the no-beacon setting.
        Logger.logInfoWithFile(LOG_TAG, "in showFenceStatusOnWithNoBeaconDialog");

        try {
            if (!((Activity) context).isFinishing()) {
                fenceStatusDialog = new Dialog(context);
                fenceStatusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                fenceStatusDialog.setContentView(R.layout.fence_status_off_setting_pop_up_sms_cost);

                fenceStatusDialog.show();
                Button noButton = (Button) fenceStatusDialog.findViewById(R.id.btn_no);
                Button yesButton = (Button) fenceStatusDialog.findViewById(R.id.btn_yes);

                noButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        fenceStatusDialog.dismiss();
                        fenceStatusSwitch.setOnCheckedChangeListener(null);
                        fenceStatusSwitch.setChecked(false);
                        fenceStatusSwitch.setOnCheckedChangeListener(fenceSwitchListener);
                    }
                });

                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fenceStatusDialog.dismiss();
                        fenceFlag = 1;

                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showWorkReportOffDialog() {
        // Confirms turning the work report off. 'No' switches it back on through the listener,
        // which keeps workReportFlag at 1; 'yes' sets the flag to 0.
        Logger.logInfoWithFile(LOG_TAG, "in showWorkReportOffDialog");

        try {
            if (!((Activity) context).isFinishing()) {
                workReportDialog = new Dialog(context);
                workReportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                workReportDialog.setContentView(R.layout.work_report_setting_off_pop_up_layout);

                workReportDialog.show();
                Button noButton = (Button) workReportDialog.findViewById(R.id.btn_no);
                Button yesButton = (Button) workReportDialog.findViewById(R.id.btn_yes);

                noButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        workReportDialog.dismiss();
                        workReportSwitch.setChecked(true);
                    }
                });

                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        workReportDialog.dismiss();
                        workReportFlag = 0;

                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAcreReportOffDialog() {
        // Confirms turning the acre report off. 'No' switches it back on through the listener,
        // which keeps acreReportFlag at 1; 'yes' sets the flag to 0.
        Logger.logInfoWithFile(LOG_TAG, "in showAcreReportOffDialog");

        try {
            if (!((Activity) context).isFinishing()) {
                acreReportDialog = new Dialog(context);
                acreReportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                acreReportDialog.setContentView(R.layout.acre_report_settiing_off_pop_up);

                acreReportDialog.show();
                Button noButton = (Button) acreReportDialog.findViewById(R.id.btn_no);
                Button yesButton = (Button) acreReportDialog.findViewById(R.id.btn_yes);

                noButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        acreReportDialog.dismiss();
                        acreReportSwitch.setChecked(true);
                    }
                });

                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        acreReportDialog.dismiss();
                        acreReportFlag = 0;
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disableFields() {
        // Read-only mode, used at start and while an SMS round is running; the save, cancel and
        // edit controls are switched separately by the callers.
        firstRowLayout.setEnabled(false);
        secondRowLayout.setEnabled(false);
        thirdRowLayout.setEnabled(false);
        autoUpdateDataLayout.setEnabled(false);
        fourthRowLayout.setEnabled(false);
        fifthRowLayout.setEnabled(false);
        tractorNameEdit.setEnabled(false);
        countryCodeEdit.setEnabled(false);
        teleDeviceNumberEdit.setEnabled(false);
        beaconText.setEnabled(false);
        autoUpdateDataText.setEnabled(false);
        autoAlertSwitch.setEnabled(false);
        fenceStatusSwitch.setEnabled(false);
        workReportSwitch.setEnabled(false);
        acreReportSwitch.setEnabled(false);
        exportSwitch.setEnabled(false);
    }

    private void enableFields() {
        // Counterpart of disableFields for exactly the same views; showEditMode and the end of a
        // send round call it.
        firstRowLayout.setEnabled(true);
        secondRowLayout.setEnabled(true);
        thirdRowLayout.setEnabled(true);
        autoUpdateDataLayout.setEnabled(true);
        fourthRowLayout.setEnabled(true);
        fifthRowLayout.setEnabled(true);
        tractorNameEdit.setEnabled(true);
        countryCodeEdit.setEnabled(true);
        teleDeviceNumberEdit.setEnabled(true);
        beaconText.setEnabled(true);
        autoUpdateDataText.setEnabled(true);
        autoAlertSwitch.setEnabled(true);
        fenceStatusSwitch.setEnabled(true);
        workReportSwitch.setEnabled(true);
        acreReportSwitch.setEnabled(true);
        exportSwitch.setEnabled(true);
    }

    /*
    Handles when message has not been sent by cancelling the progress dialog and enabling save and cancel button
     */
    private void handleMsgNotSent() {
        Logger.logInfoWithFile(LOG_TAG, "in handleMsgNotSent");
        saveButton.setEnabled(true);
        cancelButton.setEnabled(true);
        cancelProgressDialog();
        // showEditMode enables the fields again and shows the buttons, so the user can correct the
        // values and resend.
        enableFields();
        showEditMode();
    }

    private void showProgressDialog() {
        // Configures and shows the shared dialog only when it is not already showing, so the
        // second send of a round does not reset the bar. Style, progress and formats are set each
        // time because cancelProgressDialog leaves the same instance for reuse.
        try {
            if (!((Activity) context).isFinishing()) {
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.setMessage(context.getString(R.string.progress_dialog_msg));
                        progressDialog.setCancelable(false);

                        // Resetting the setting of horizontal progress bar
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(0);
                        progressValue = 0;
                        // Null formats hide the number and percent text under the bar.
                        progressDialog.setProgressNumberFormat(null);
                        progressDialog.setProgressPercentFormat(null);

                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setTitle(context.getString(R.string.progress_dialog_title));
                        progressDialog.show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
    Cancels the progress dialog if it is showing
     */
    private void cancelProgressDialog() {
        // Resets both the bar and progressValue so the next round starts at 0; does nothing once
        // the activity is finishing.
        Logger.logInfoWithFile(LOG_TAG, "in cancelProgressDialog");
        try {
            if (!((Activity) context).isFinishing()) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        Logger.logInfoWithFile(LOG_TAG, "in cancelProgressDialog. cancelling progress dialog");

                        progressDialog.setProgress(0);
                        progressDialog.cancel();
                        progressValue = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkSendSmsPermission() {
        // Does nothing when SEND_SMS is already granted. Otherwise it shows an explanation when
        // the system says one is due, or asks directly; both paths end in requestSendSmsPermission
        // with request code 95.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity,
                    Manifest.permission.SEND_SMS)) {
                // Show an explanation to the user before requesting the permission again.
                Logger.logInfoWithFile(LOG_TAG, "in check SEND_SMS Permission. in shouldShowRequestPermissionRationale");
                showRequirePermissionPopUp();

            } else {
                Logger.logInfoWithFile(LOG_TAG, "in check SEND_SMS Permission. else shouldShowRequestPermissionRationale");

                // No explanation needed, we can request the permission.
                requestSendSmsPermission();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 95 is the request code used in requestSendSmsPermission. An empty result, as when the
        // request is interrupted, or a denial closes the screen, since the settings are delivered
        // by SMS.
        switch (requestCode) {
            case 95: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.logInfoWithFile(LOG_TAG, "WRITE_EXTERNAL_STORAGE permission was granted");

                } else {
                    Logger.logWarning(LOG_TAG, "WRITE_EXTERNAL_STORAGE permission denied. in else in onRequestPermissionsResult. Finishing activity");

                    finish();
                }
            }
            break;
        }
    }

    private void showRequirePermissionPopUp() {
        // Explanation dialog shown before asking again. The button with id
        // btn_no_require_permission asks for the permission; the one with id
        // btn_yes_require_permission closes the screen.
        try {
            if (!((Activity) context).isFinishing()) {
                Logger.logInfoWithFile(LOG_TAG, "in showRequirePermissionPopUp. showing dialog");

                requirePermissionDialog = new Dialog(context);
                requirePermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                requirePermissionDialog.setContentView(R.layout.require_permission_dialog);

                TextView dialogMessage = (TextView) requirePermissionDialog.findViewById(R.id.tv_dialog_message);
                dialogMessage.setText(context.getString(R.string.require_sms_permission_text));

                requirePermissionDialog.show();

                Button noButton = (Button) requirePermissionDialog.findViewById(R.id.btn_no_require_permission);
                Button yesButton = (Button) requirePermissionDialog.findViewById(R.id.btn_yes_require_permission);

                noButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Logger.logInfoWithFile(LOG_TAG, "in showRequirePermissionPopUp. Dialog YES clicked");

                        requirePermissionDialog.dismiss();
                        requestSendSmsPermission();
                    }
                });

                yesButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Logger.logInfoWithFile(LOG_TAG, "in showRequirePermissionPopUp. Dialog NO clicked");

                        requirePermissionDialog.dismiss();
                        finish();
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestSendSmsPermission() {
        // Request the permission. The result will be received in onRequestPermissionsResult().
        ActivityCompat.requestPermissions(hostActivity,
                new String[]{Manifest.permission.SEND_SMS}, 95);
    }

    /**
     * Editing UI fields. When this function is called, it is assumed that current mode is Read mode
     */
    private void showEditMode() {
        tractorNameEdit
                .setBackgroundResource(R.drawable.active_underline);
        countryCodeEdit
                .setBackgroundResource(R.drawable.active_underline);
        teleDeviceNumberEdit
                .setBackgroundResource(R.drawable.active_underline);
        beaconText
                .setBackgroundResource(R.drawable.active_underline);
        autoUpdateDataText
                .setBackgroundResource(R.drawable.active_underline);
        autoAlertSwitch
                .setBackgroundColor(ContextCompat.getColor(context, R.color.jd_white));
        fenceStatusSwitch
                .setBackgroundColor(ContextCompat.getColor(context, R.color.jd_white));
        workReportSwitch
                .setBackgroundColor(ContextCompat.getColor(context, R.color.jd_white));
        acreReportSwitch
                .setBackgroundColor(ContextCompat.getColor(context, R.color.jd_white));
        exportSwitch
                .setBackgroundColor(ContextCompat.getColor(context, R.color.jd_white));

        // The fields are enabled here as well, so callers need no separate enableFields call to
        // make the form editable.
        enableFields();
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    private void showBeaconSpinner() {
        // Builds a fresh adapter and a fresh listener each time the row is tapped and opens the
        // list at once. The first onItemSelected call after a new adapter is the spinner's own
        // initial selection, so the listener's counter ignores it and only a real pick goes on.
        Logger.logInfoWithFile(LOG_TAG, "in showSpinner");
        Spinner spinnerBeaconList = (Spinner) findViewById(R.id.spinner_beacon_select);

        ArrayAdapter<String> dataAdapterBeaconList = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, beaconList);
        dataAdapterBeaconList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerBeaconList.setAdapter(dataAdapterBeaconList);
        spinnerBeaconList.setPrompt(context.getResources().getString(R.string.choose_interval));

        spinnerBeaconList.performClick();

        spinnerBeaconList.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {


                    // Counts calls for this listener only; a new listener, and so a new count
                    // starting at 0, is made on every tap.
                    private int mInt = 0;

                    @Override
                    public void onItemSelected(AdapterView<?> av, View v, int pos,
                                               long id) {

                        Logger.logInfoWithFile(LOG_TAG, "before count: " + pos + " " + mInt);
                        if (mInt >= 1) {
                            Logger.logInfoWithFile(LOG_TAG, "in onItemSelected in setOnItemSelectedListener. position: " + pos);
                            Logger.logInfoWithFile(LOG_TAG, "beaconList.get(position):" + beaconList.get(pos));

                            String beaconKey = SettingsCache.getBeaconIntervalLabelToKey(context).get(beaconList.get(pos));
                            Logger.logInfoWithFile(LOG_TAG,
                                    "ETController.getBeaconsHashMapReverse(mContext).get(beaconList.get(position)):"
                                            + beaconKey);

                            // The no-beacon choice is refused while fence status is on, with only
                            // a toast; any other choice goes to the confirmation dialog. This
                            // matches fenceSwitchListener, which guards the same pair from the
                            // other side.
                            if ("BEACON_INTERVAL_NO_BEACON".equals(beaconKey) && fenceStatusSwitch.isChecked()) {
                                Logger.logInfoWithFile(LOG_TAG, "in onItemSelected. in if");
                                Toast.makeText(context,
                                        context.getString(R.string.beacon_interval_can_not_off_if_fence_status_on_toast),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Logger.logInfoWithFile(LOG_TAG, "in onItemSelected. in else");
                                showBeaconIntervalChangeDialog(beaconList.get(pos));
                            }

                        } else {
                            Logger.logInfoWithFile(LOG_TAG, "count: " + mInt);
                        }
                        mInt++;
                        Logger.logInfoWithFile(LOG_TAG, "after count: " + mInt);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        Logger.logInfoWithFile(LOG_TAG, "in onNothingSelected in setOnItemSelectedListener");
                    }
                });
    }

    private void showAutoUpdateSpinner() {
        // Same pattern as showBeaconSpinner but without any restriction; the key lookup below is
        // only logged, and the dialog stores the label.
        Logger.logInfoWithFile(LOG_TAG, "in showAutoUpdateSpinner");
        Spinner spinnerAutoUpdateList = (Spinner) findViewById(R.id.spinner_auto_update_data_select);

        ArrayAdapter<String> dataAdapterBeaconList = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, autoUpdateList);
        dataAdapterBeaconList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerAutoUpdateList.setAdapter(dataAdapterBeaconList);
        spinnerAutoUpdateList.setPrompt(context.getResources().getString(R.string.choose_interval));

        spinnerAutoUpdateList.performClick();

        spinnerAutoUpdateList.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    private int mInt = 0;

                    @Override
                    public void onItemSelected(AdapterView<?> av, View v, int pos,
                                               long id) {

                        Logger.logInfoWithFile(LOG_TAG, "before count: " + pos + " " + mInt);
                        Logger.logInfoWithFile(LOG_TAG, "in onItemSelected in setOnItemSelectedListener. position: " + pos);
                        Logger.logInfoWithFile(LOG_TAG, "autoUpdateList.get(position):" + autoUpdateList.get(pos));
                        String autoUpdateKey = SettingsCache.getAutoUpdateLabelToKey(context)
                                .get(autoUpdateList.get(pos));
                        Logger.logInfoWithFile(LOG_TAG, "ETController.getAutoUpdateDataIntervalReverse(mContext).get(autoUpdateDataList.get(position)):"
                                + autoUpdateKey);

                        if (mInt >= 1) {
                            showAutoUpdateIntervalChangeDialog(autoUpdateList.get(pos));
                        }
                        mInt++;
                        Logger.logInfoWithFile(LOG_TAG, "after count: " + mInt);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        Logger.logInfoWithFile(LOG_TAG, "in onNothingSelected in setOnItemSelectedListener");
                    }
                });
    }

    /*
    Waits while the Q2 and I11 replies are pending and moves the progress bar on the UI thread.
    Afterwards the tractor is reloaded from the database. If both settings are recorded the settings
    are saved, else the user is told whether the SMS was delivered without reply or not delivered.
     */
    class CheckTractorUpdateTask extends AsyncTask<Void, Void, Void> {
        private final String logTag = CheckTractorUpdateTask.class.getSimpleName();

        public CheckTractorUpdateTask() {

        }

        /**
         * The loop ends once SettingsCache position and count are both no longer -1, the values
         * set when Q2 and I11 are sent, or once waitMachineUpdate turns false. Each pass sleeps
         * one second and adds 100/120 to the bar on the UI thread, so the bar nears 100 when the
         * 120-second timeout fires.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            /*
             * to wait for request
             */
            while (waitMachineUpdate && (SettingsCache.getInstance().getPosition() == -1
                    || SettingsCache.getInstance().getCount() == -1)) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        progressValue += (float) (100 / 120.0);

                        progressDialog.setProgress((int) progressValue);
                    }
                });
            }
            // Reloads from the database so onPostExecute sees the response flags as stored after
            // the replies; this replaces selectedTractor for the rest of the screen.
            selectedTractor = dbManager.getTractorById(selectedTractor.getMachineId());

            Logger.logInfoWithFile(logTag,
                    "in doInBack. after while. ETController.getInstance().getFLAG_Q2_RESPONSE_RECEIVED(): "
                            + SettingsCache.getInstance().getPosition());
            Logger.logInfoWithFile(logTag,
                    "in doInBack. after while. ETController.getInstance().getFLAG_I_RESPONSE_RECEIVED(): "
                            + SettingsCache.getInstance().getCount());
            Logger.logInfoWithFile(logTag, "in doInBack. after while. FLAG_WAIT_MACHINE_ADD: " + waitMachineUpdate);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Logger.logInfoWithFile(logTag, "in onPostExecute in AsyncCheckTractorUpdate." +
                    " mSelectedTractorFromSettings.getFlag_response_Q_setting_change(): "
                    + selectedTractor.getQSettingChangeResponse());

            Logger.logInfoWithFile(logTag, "in onPostExecute in AsyncCheckTractorUpdate." +
                    " mSelectedTractorFromSettings.getFlagResponse_I_SettingChange(): "
                    + selectedTractor.getISettingChangeResponse());


            // Both flags must be 1; when only one command was sent this round, the other flag
            // keeps the value already stored in the database.
            if (selectedTractor.getQSettingChangeResponse() == 1
                    && selectedTractor.getISettingChangeResponse() == 1) {
                Logger.logInfoWithFile(logTag, "in if( == Constants.DATA_RECORDED) for 2");

                handleTractorSettingsSaved();
            } else {
                Logger.logInfoWithFile(logTag, "in else of if( == Constants.DATA_RECORDED) for 2");

                // Any delivery report means the device got a message but no reply was recorded in
                // time; none means the device was not reached.
                if (q2Delivered || i11Delivered) {
                    messageText
                            .setText(context.getString(R.string.sms_deliver_but_no_reply));
                } else {
                    messageText
                            .setText(context.getString(R.string.tractor_switched_of_or_out_of_coverage_msg));
                }

                enableFields();
            }

            // Runs on both outcomes: the wait ends, the pending 120-second timeout is dropped so
            // cancelAfterTimeout does not run afterwards, and the buttons are unlocked.
            waitMachineUpdate = false;
            handler.removeCallbacksAndMessages(null);
            cancelProgressDialog();
            editImage.setEnabled(true);
            saveButton.setEnabled(true);
            cancelButton.setEnabled(true);

            step2Complete = false;
            Logger.logInfoWithFile(logTag, "in onPostExecute. STEP_2_COMPLETE_SMS_DELIVERED made false");
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the loop; waitMachineUpdate must be true here or
            // doInBackground falls straight through.
            super.onPreExecute();
            Logger.logInfoWithFile(logTag, "in onPreExecute in AsyncCheckTractorUpdate");

            showProgressDialog();
            waitMachineUpdate = true;

            // sometime the result are lost and remain waiting, so removing that(result not received)
            // particular request after 120+ seconds have been passed
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (handler != null) {
                        //Removes all callbacks and messages given to it
                        handler.removeCallbacksAndMessages(null);
                    }

                    // Runs on the main thread because the Handler was created there in onCreate,
                    // so it may touch the views directly.
                    cancelAfterTimeout();
                }
            }, 120 * 1000);  // time is msec

            Logger.logInfoWithFile(logTag, "in onPreExecute. ETController.getInstance().isFLAG_Q2_RESPONSE_RECEIVED(): "
                    + SettingsCache.getInstance().getPosition());
            Logger.logInfoWithFile(logTag, "in onPreExecute. ETController.getInstance().getFLAG_I_RESPONSE_RECEIVED(): "
                    + SettingsCache.getInstance().getCount());
            Logger.logInfoWithFile(logTag, "in onPreExecute. FLAG_WAIT_MACHINE_ADD: " + waitMachineUpdate);

        }
    }


    /**
     * Called when saving is not successful in Database
     */
    private void handleTractorNotUpdatedInDb() {
        Logger.logWarning(LOG_TAG, "in handleTractorNotUpdatedInDb");
        // if the tractor name is already used by another tractor
        if (otherSerialNumbers.contains(tractorNameEdit.getText().toString())) {
            if (otherDeviceNumbers.contains(countryCodeEdit.getText().toString().trim() +
                    teleDeviceNumberEdit.getText().toString().trim())) {
                Toast.makeText(context,
                        context.getString(R.string.toast_duplicate_tractor_name_number),
                        Toast.LENGTH_LONG).show();

                tractorNameEdit.setError(context
                        .getString(R.string.duplicate_field_label));
                tractorNameEdit.requestFocus();

                teleDeviceNumberEdit.setError(context
                        .getString(R.string.duplicate_field_label));
                teleDeviceNumberEdit.requestFocus();

            } else {
                Toast.makeText(context,
                        context.getString(R.string.toast_duplicate_tractor_name),
                        Toast.LENGTH_LONG).show();

                tractorNameEdit.setError(context
                        .getString(R.string.duplicate_field_label));
                tractorNameEdit.requestFocus();
            }
        }
        // if the phone number is already used by another tractor
        else if (otherDeviceNumbers.contains(countryCodeEdit.getText().toString().trim() +
                teleDeviceNumberEdit.getText().toString().trim())) {
            Toast.makeText(context,
                    context.getString(R.string.toast_duplicate_tractor_number),
                    Toast.LENGTH_LONG).show();

            teleDeviceNumberEdit.setError(context
                    .getString(R.string.duplicate_field_label));
            teleDeviceNumberEdit.requestFocus();
        } else {
            Logger.logWarning(LOG_TAG, "Add Tractor Failed!");
        }
    }

    private void handleTractorSettingsSaved() {
        // End point once both replies are confirmed, reached from onPostExecute or from the second
        // of the two success receivers; closes the screen with RESULT_OK.
        Logger.logInfoWithFile(LOG_TAG, "in handleTractorSettingsSaved");
        Toast.makeText(context, context.getString(R.string.toast_settings_saved), Toast.LENGTH_LONG).show();
        enableFields();
        Intent mIntentUpdate = new Intent();
        setResult(Activity.RESULT_OK, mIntentUpdate);
        Logger.logInfoWithFile(LOG_TAG, "in handleTractorSettingsSaved. calling finish()");

        finish();
    }

    private long updateTractorInDb() {
        // Copies the form onto selectedTractor and writes it, returning TractorDao's affected-row
        // count. initialTractorName is captured first, before the name is overwritten. The shown
        // labels are turned back into keys with the reverse maps, so a label missing from a map
        // yields a null key.
        initialTractorName = selectedTractor.getMachineName();

        selectedTractor.setMachineName(tractorNameEdit.getText().toString());
        selectedTractor.setTeleDeviceNo(teleDeviceNumberEdit.getText().toString());
        selectedTractor.setCountryCode(countryCodeEdit.getText().toString());

        // Store the key for spinner list values
        String beaconKey = SettingsCache.getBeaconIntervalLabelToKey(context)
                .get(beaconText.getText().toString());
        selectedTractor.setBeaconInterval(beaconKey);

        String autoUpdateKey = SettingsCache.getAutoUpdateLabelToKey(context)
                .get(autoUpdateDataText.getText().toString());
        selectedTractor.setAutoUpdateInterval(autoUpdateKey);

        selectedTractor.setAutoAlertFlag(alertFlag);
        selectedTractor.setFenceStatus(fenceFlag);
        selectedTractor.setWorkReportEnabled(workReportFlag);
        selectedTractor.setAcreReportEnabled(acreReportFlag);
        selectedTractor.setExportEnabled(exportFlag);
        long numberOfRowsAffected = dbManager.updateTractor(selectedTractor);
        Logger.logInfoWithFile(LOG_TAG, "in updateTractorInDb. numberOfRowsAffected: " + numberOfRowsAffected);
        return numberOfRowsAffected;
    }

    private ArrayList<String> buildQ2MessageParts() {
        // Returns the three Q2 fields in order: the beacon minutes looked up from the stored
        // beacon key, the auto-alert flag, then the fence status.
        ArrayList<String> messageParts = new ArrayList<>();
        String mCurrentBeacon = selectedTractor.getBeaconInterval();
        String beaconInterval = SettingsCache.getBeaconIntervalMinutes(context)
                .get(mCurrentBeacon);
        messageParts.add(beaconInterval);

        int alertFlag = selectedTractor.getAutoAlertFlag();
        int fenceFlag = selectedTractor.getFenceStatus();

        messageParts.add(String.valueOf(alertFlag));
        messageParts.add(String.valueOf(fenceFlag));

        return messageParts;
    }

    private void resetQFlagAndSend() {
        // Marks Q settings unanswered in the database before sending, so a timeout or crash leaves
        // 0 and the next opening starts in edit mode. It then marks the reply pending, starts the
        // send timeout, locks the UI and sends. Example: with beacon minutes '30', alert 1 and
        // fence 0 the text is 'Q2=30,1,0'. If the database write fails nothing is sent and the UI
        // stays unlocked.
        Logger.logInfoWithFile(LOG_TAG, "in handleQFlag0_Or_ValuesChanged");

        // Resetting Q2 Flag after settings has been changed and waiting for reply
        selectedTractor.setQSettingChangeResponse(0);

        long updateFlag2 = dbManager.updateTractor(selectedTractor);
        if (updateFlag2 < 0) {
            Logger.logError(LOG_TAG, "in handleQFlag0_Or_ValuesChanged. db update Failed");
        } else {
            // Both PendingIntents use request code 0 but different actions, so they stay separate
            // and each report reaches its own receiver.
            PendingIntent pendingIntentSentQ2 = PendingIntent.getBroadcast(context, 0, new Intent(smsSentQ2Action), 0);

            PendingIntent pendingIntentDeliverQ2 = PendingIntent.getBroadcast(context, 0, new Intent(smsDeliverQ2Action), 0);

            ArrayList<String> messageParts = buildQ2MessageParts();
            String smsText = "Q2=" + messageParts.get(0) + "," + messageParts.get(1) + "," + messageParts.get(2);

            Logger.logInfoWithFile(LOG_TAG, "in handleQFlag0_Or_ValuesChanged. smsText: " + smsText);

            // CheckTractorUpdateTask keeps waiting while this is -1.
            SettingsCache.getInstance().setPosition(-1);
            q2Received = false;
            startTimeout(this);
            Logger.logInfoWithFile(LOG_TAG, "in handleQFlag0_Or_ValuesChanged. destination: " +
                    selectedTractor.getCountryCode() +
                    selectedTractor.getTeleDeviceNo());

            showProgressDialog();
            disableFields();
            editImage.setEnabled(false);
            saveButton.setEnabled(false);
            cancelButton.setEnabled(false);

            // The destination is the stored country code followed by the device number, the same
            // joined form used for the duplicate checks.
            SmsHelper.sendSms(context, selectedTractor.getCountryCode() +
                            selectedTractor.getTeleDeviceNo(),
                    null, smsText, pendingIntentSentQ2, pendingIntentDeliverQ2);
        }
    }

    private void resetIFlagAndSend() {
        // Same steps as resetQFlagAndSend for I11, using count instead of position. The text holds
        // work report, acre report and auto alert, then ten copies of the auto-alert value.
        // Example: work 1, acre 0, alert 1 gives 'I11:1,0,1,1,1,1,1,1,1,1,1,1,1'.
        selectedTractor.setISettingChangeResponse(0);
        long mDbIFlagSet = dbManager.updateTractor(selectedTractor);
        if (mDbIFlagSet < 0) {
            Logger.logError(LOG_TAG, "in handleIFlag0_Or_ValuesChanged. db update Failed");
        } else {
            PendingIntent pendingIntentSentI11 = PendingIntent.getBroadcast(context, 0, new Intent(smsSentI11Action), 0);

            PendingIntent pendingIntentDeliverI11 = PendingIntent.getBroadcast(context, 0, new Intent(smsDeliverI11Action), 0);

            String automScript = "0,0,0,0,0,0,0,0,0,0";
            if (selectedTractor.getAutoAlertFlag() == 1) { // Set 10 flags to 1
                automScript = "1,1,1,1,1,1,1,1,1,1";
            }

            String smsText = "I11:" + selectedTractor.getWorkReportEnabled() + ","
                    + selectedTractor.getAcreReportEnabled() + "," + selectedTractor.getAutoAlertFlag()
                    + "," + automScript;

            Logger.logInfoWithFile(LOG_TAG, "in handleIFlag0_Or_ValuesChanged. smsText: " + smsText);
            // CheckTractorUpdateTask keeps waiting while this is -1, alongside the Q2 position.
            SettingsCache.getInstance().setCount(-1);
            i11Received = false;
            startTimeout(this);

            showProgressDialog();
            disableFields();
            editImage.setEnabled(false);
            saveButton.setEnabled(false);
            cancelButton.setEnabled(false);

            SmsHelper.sendSms(context, selectedTractor.getCountryCode() +
                            selectedTractor.getTeleDeviceNo(),
                    null, smsText, pendingIntentSentI11, pendingIntentDeliverI11);
        }
    }

    /**
     * This is the sent SMS response for Q2
     */
    private BroadcastReceiver q2SentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // RESULT_OK stops the send timeout through the inherited cancelled flag and timer,
            // clears this round's Q2 state and starts the wait task unless a sent-report has
            // already started it. Each of the four SmsManager errors unlocks the form with a
            // matching message.
            switch (getResultCode()) {

                case Activity.RESULT_OK:
                    cancelled = true;
                    if (timer != null) {
                        timer.cancel();
                    }

                    Logger.logInfoWithFile(LOG_TAG, "in smsQ2SentReceiver. "
                            + "Q2 SMS sent for Tractor Update. STEP_2_COMPLETE_SMS_DELIVERED: " + step2Complete);
                    q2Delivered = false;
                    q2Received = false;

                    if (Constants.ENABLE_FLAG) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                // The step-one text is skipped once a delivery report has set step
                                // two, so an out-of-order sent-report does not roll the message
                                // back.
                                if (!step2Complete) {
                                    progressDialog.setMessage(context
                                            .getString(R.string.tractor_update)
                                            + " - "
                                            + context
                                            .getString(R.string.sms_step1_complete));
                                }
                            }
                        }
                    }

                    if (!asyncStarted) {
                        new CheckTractorUpdateTask().execute();
                        Logger.logInfoWithFile(LOG_TAG, "in smsQ2SentReceiver. FLAG_ASYNC_STARTED made true after AsyncExecute");
                        asyncStarted = true;
                    }
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    handleMsgNotSent();
                    messageText
                            .setText(context
                                    .getString(R.string.data_not_sent_label));
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    handleMsgNotSent();
                    messageText
                            .setText(context
                                    .getString(R.string.no_service_label));
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    handleMsgNotSent();
                    messageText
                            .setText(context
                                    .getString(R.string.data_not_sent_label));
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    handleMsgNotSent();
                    messageText.setText(context
                            .getString(R.string.airplane_mode_label));
                    break;
            }
        }
    };

    private BroadcastReceiver mQ2SuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Local broadcast listener registered only after a timeout. A reply counts only
                // when SettingsCache.copyTractor equals selectedTractor by MachineInfo.equals; if
                // the I11 reply has already come, the save is complete.
                if ("jd.q2_received_action".equalsIgnoreCase(intent.getAction())) {
                    Logger.logInfoWithFile(LOG_TAG, "in onReceive() in mQ2SuccessReceiver. intent: " + intent);

                    MachineInfo copy = SettingsCache.copyTractor;
                    if (copy != null && selectedTractor.equals(copy)) {
                        q2Received = true;

                        if (i11Received) {
                            Logger.logInfoWithFile(LOG_TAG, "in onReceive() in mQ2SuccessReceiver. both success");
                            handleTractorSettingsSaved();
                        }

                    } else {
                        Logger.logWarning(LOG_TAG, "in onReceive in mQ2SuccessReceiver. broadcastForMachine different");
                    }

                } else {
                    Logger.logWarning(LOG_TAG, "in onReceive in mQ2SuccessReceiver. intent action:" + intent.getAction());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * This is the delivered SMS response for Q2
     */
    private BroadcastReceiver q2DeliverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Records the Q2 delivery for onPostExecute's message choice and shows the 'delivered'
            // toast once per round; a canceled or other result is only logged.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Logger.logInfoWithFile(LOG_TAG, "in smsQ2DeliverReceiver. "
                            + "Q2 SMS delivered for Tractor Update. STEP_2_COMPLETE_SMS_DELIVERED: " + step2Complete);
                    q2Delivered = true;

                    if (!step2Complete) {
                        Toast.makeText(context,
                                context.getString(R.string.sms_delivered),
                                Toast.LENGTH_SHORT).show();

                        step2Complete = true;
                    }

                    if (Constants.ENABLE_FLAG) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.setMessage(context
                                        .getString(R.string.tractor_add)
                                        + " - "
                                        + context
                                        .getString(R.string.sms_step2_complete));
                            }
                        }
                    }

                    break;
                case Activity.RESULT_CANCELED:
                    Logger.logInfoWithFile(LOG_TAG, "SMS not delivered");
                    break;
                default:
                    Logger.logInfoWithFile(LOG_TAG, "something went wrong");
                    break;
            }

        }
    };


    /**
     * Called when the wait for the replies times out.
     * Registers the Q2 and I11 success receivers and enables the UI again.
     */
    private void cancelAfterTimeout() {

        Logger.logInfoWithFile(LOG_TAG, "in cancelAfterTimeout_TractorUpdate");


        // Setting this false ends the background loop within about a second, after which
        // onPostExecute reloads the tractor and shows the outcome message.
        waitMachineUpdate = false;
        try {
            // Registering the success receivers here lets replies that arrive after the wait still
            // finish the save, until onStop removes them.
            LocalBroadcastManager.getInstance(context).
                    registerReceiver(mQ2SuccessReceiver, new IntentFilter("jd.q2_received_action"));

            LocalBroadcastManager.getInstance(context).
                    registerReceiver(mI11SuccessReceiver, new IntentFilter("jd.1ii_received_action"));
            Logger.logInfoWithFile(LOG_TAG, "in cancelAfterTimeout_TractorUpdate. " +
                    "mQ2SuccessReceiver & mI11SuccessReceiver receivers registered");
        } catch (Exception e) {
            e.printStackTrace();
        }

        cancelProgressDialog();
        enableFields();
        editImage.setEnabled(true);
        saveButton.setEnabled(true);
        cancelButton.setEnabled(true);

        step2Complete = false;
        Logger.logInfoWithFile(LOG_TAG, "in cancelAfterTimeout_TractorUpdate. STEP_2_COMPLETE_SMS_DELIVERED made false");
    }

    private BroadcastReceiver mI11SuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Mirror of mQ2SuccessReceiver for the I11 reply, matched against
                // SettingsCache.backupTractor; if the Q2 reply has already come, the save is
                // complete.
                if ("jd.1ii_received_action".equalsIgnoreCase(intent.getAction())) {
                    Logger.logInfoWithFile(LOG_TAG, "in onReceive() in mI11SuccessReceiver. intent: " + intent);
                    MachineInfo copy = SettingsCache.backupTractor;
                    if (copy != null && selectedTractor.equals(copy)) {
                        i11Received = true;


                        if (q2Received) {
                            Logger.logInfoWithFile(LOG_TAG, "in onReceive() in mI11SuccessReceiver. both success");
                            handleTractorSettingsSaved();
                        }

                    } else {
                        Logger.logWarning(LOG_TAG, "in onReceive in mI11SuccessReceiver. broadcastForMachine different");

                    }
                } else {
                    Logger.logWarning(LOG_TAG, "in onReceive in mI11SuccessReceiver. intent action:" + intent.getAction());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * This is the sent SMS response for I11
     */
    private BroadcastReceiver i11SentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            // Same handling as the Q2 sent-report; whichever of the two reports RESULT_OK first
            // starts the wait task, and the other only resets its own I11 state.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    cancelled = true;
                    if (timer != null) {
                        timer.cancel();
                    }

                    Logger.logInfoWithFile(LOG_TAG, "in smsI11SentReceiver. "
                            + "I11 SMS sent for tractor update. STEP_2_COMPLETE_SMS_DELIVERED: " + step2Complete);
                    i11Received = false;
                    i11Delivered = false;

                    if (Constants.ENABLE_FLAG) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                if (!step2Complete) {
                                    progressDialog.setMessage(context
                                            .getString(R.string.tractor_update)
                                            + " - "
                                            + context.getString(R.string.sms_step1_complete));
                                }
                            }
                        }
                    }

                    if (!asyncStarted) {
                        new CheckTractorUpdateTask().execute();
                        Logger.logInfoWithFile(LOG_TAG, "in smsI11SentReceiver. FLAG_ASYNC_STARTED made true after AsyncExecute");
                        asyncStarted = true;
                    }
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Logger.logWarning(LOG_TAG, "in smsI11SentReceiver. case RESULT_ERROR_GENERIC_FAILURE");
                    handleMsgNotSent();
                    messageText
                            .setText(context
                                    .getString(R.string.data_not_sent_label));

                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Logger.logWarning(LOG_TAG, "in smsI11SentReceiver. case RESULT_ERROR_NO_SERVICE");
                    handleMsgNotSent();
                    messageText
                            .setText(context
                                    .getString(R.string.no_service_label));

                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Logger.logWarning(LOG_TAG, "in smsI11SentReceiver. case RESULT_ERROR_NULL_PDU");
                    handleMsgNotSent();
                    messageText
                            .setText(context
                                    .getString(R.string.data_not_sent_label));

                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Logger.logWarning(LOG_TAG, "in smsI11SentReceiver. case RESULT_ERROR_RADIO_OFF");
                    handleMsgNotSent();
                    messageText.setText(context
                            .getString(R.string.airplane_mode_label));
                    break;
                default:
                    Logger.logWarning(LOG_TAG, "in smsI11SentReceiver. case default");
            }
        }
    };

    /**
     * This is the delivered SMS response for I11
     */
    private BroadcastReceiver i11DeliverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Same handling as the Q2 delivery report; step2Complete is shared, so only the first
            // of the two deliveries shows the toast.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Logger.logInfoWithFile(LOG_TAG, "in smsI11DeliverReceiver. "
                            + "I11 SMS delivered for tractor update. STEP_2_COMPLETE_SMS_DELIVERED: " + step2Complete);
                    i11Delivered = true;

                    if (!step2Complete) {
                        Toast.makeText(context,
                                context.getString(R.string.sms_delivered),
                                Toast.LENGTH_SHORT).show();

                        step2Complete = true;
                    }

                    if (Constants.ENABLE_FLAG) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.setMessage(context
                                        .getString(R.string.tractor_update)
                                        + " - "
                                        + context
                                        .getString(R.string.sms_step2_complete));
                            }
                        }
                    }

                    break;
                case Activity.RESULT_CANCELED:
                    Logger.logError(LOG_TAG, "SMS not delivered");
                    break;
                default:
                    Logger.logError(LOG_TAG, "something went wrong");
                    break;
            }
        }
    };


    /**
     * Renames the export files of the tractor in a background thread.
     */
    private void renameExportFiles() {
        Logger.logInfoWithFile(LOG_TAG, "in renameExportFiles");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // selectedTractor is read when the thread runs, giving the saved name;
                // initialTractorName holds the name from before this save.
                ReportExporter.renameExportFiles(initialTractorName,
                        selectedTractor.getMachineName());
            }
        });
        t.start();
    }
}
