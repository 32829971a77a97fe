/*
 * Main menu screen that sends taps on six tiles to the alert, track, report, monitor, help and
 * settings screens, and blocks the first four until the local tractor store returns at least one
 * machine. onCreate wires the tiles, warns when automatic date or time zone is off, loads the
 * machines, requests missing runtime permissions, runs the device-specific SMS and autostart
 * prompts when getprop reports a version, and starts UpdateCheckTask. The update path runs
 * UpdateCheckTask, then showDownloadDialog, then DownloadApkTask, which stores apkFile for the
 * download-complete receiver that opens the package installer. The track path checks Play services
 * and connectivity; when offline, it opens system settings and rechecks five seconds after the
 * user returns, through onActivityResult or onRestart. Inner tasks and posted runnables reach
 * activity state through the static accessors at the end of the class.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.alert.model.AlertPair;
import app.alert.model.MachineInfo;
import app.alerts.store.TractorDao;
import app.connectivity.ConnectivityHelper;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.DateUtils;
import app.util2.Logger;

import com.wellatec.jdtelelinkmobile.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as its own click listener for every tile, so onClick dispatches on the view id. Dialog,
 * task and file fields are public so the inner AsyncTasks and the static accessors can read and
 * replace them.
 */
public class MenuActivity extends AppCompatActivity implements OnClickListener {

    /**
     * Created in initialize with the no-argument Handler constructor, which binds it to the looper
     * of the thread running onCreate, so delayed connection checks run on the UI thread. Each new
     * instance replaces it because the field is static.
     */
    public static Handler                      mainHandler;
    public static final String                 TAG                     = MenuActivity.class.getSimpleName();
    /**
     * context and activity are both set to this in onCreate before initialize runs. They stay null
     * until then, and almost every method dereferences them.
     */
    public Context                             context                 = null;
    public Resources                           resources               = null;
    public Dialog                              dialog;
    /**
     * Replaced with an empty list in initialize and refilled by refreshMachineList. An empty or
     * null list makes the alert, track, report and monitor tiles show the add-machine dialog
     * instead of navigating.
     */
    public ArrayList<MachineInfo>              machines;
    public LinearLayout linearlayout_settings;
    /**
     * Plain dialog used while waiting for a connection recheck. themedProgressDialog is used only
     * by UpdateCheckTask, through AppUtils.
     */
    public ProgressDialog                      progressDialog;
    /**
     * Set to true when system settings are opened with request code 999. onRestart reads it and
     * clears it to decide whether to schedule a delayed connection recheck.
     */
    public boolean                             dataSettingsOpened      = false;
    public ProgressDialog themedProgressDialog;
    /**
     * Kept in a field so that onPreExecute can cancel the task through getUpdateCheckTask.
     */
    public UpdateCheckTask updateCheckTask               = null;
    public Activity                            activity;
    /**
     * Written by DownloadApkTask on a background thread and read by downloadReceiver. It stays
     * null until a download has been started, and in that case the receiver opens no installer.
     */
    public File                                apkFile                 = null;
    public BroadcastReceiver                   downloadReceiver        = null;
    public Dialog                              smsPermissionDialog;
    /**
     * The Done buttons are kept so onActivityResult can make them visible after the user comes
     * back from the matching permission screen.
     */
    public Button                              smsDoneButton;
    public Dialog                              autoStartPermissionDialog;
    public Button                              autoStartDoneButton;
    /**
     * Filled by UpdateCheckTask on a worker thread, then read by onProgressUpdate to build the
     * dialog and by DownloadApkTask to build the file name. It is null when the fetch or parse
     * failed.
     */
    public AlertPair updateInfo;

    @Override
    public void onClick(View v) {

        // Looked up on every click, including help and settings, which do not use it.
        String addMachineMsg = resources.getString(R.string.menu_dialog_add_machine_msg);
        switch (v.getId()) {
        case R.id.alert_layout:
            // Every gated tile uses the same check: a null list and an empty list are both treated
            // as no machines added.
            if (machines != null && machines.size() > 0) {
                startActivity(new Intent(this, AlertActivity.class));
            } else {
                showAddMachineDialog(addMachineMsg);
            }
            break;
        case R.id.track_layout:
            if (machines != null && machines.size() > 0) {
                // Track does not start its activity directly. onTrackClicked first checks Play
                // services and the network.
                onTrackClicked();
            } else {
                showAddMachineDialog(addMachineMsg);
            }
            break;
        case R.id.report_layout:
            if (machines != null && machines.size() > 0) {
                startActivity(new Intent(this, ReportsActivity.class));
            } else {
                showAddMachineDialog(addMachineMsg);
            }
            break;
        case R.id.monitor_layout:
            if (machines != null && machines.size() > 0) {
                startActivity(new Intent(this, MonitorActivity.class));
            } else {
                showAddMachineDialog(addMachineMsg);
            }
            break;
        // Help and settings do not depend on machines being present.
        case R.id.help_layout:
            startActivity(new Intent(context, HelpActivity.class));
            break;
        case R.id.settings_layout_r:

            startActivity(new Intent(this, SettingsActivity.class));
            break;
        default:
            break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because initialize looks up the tiles with
        // findViewById.
        setContentView(R.layout.menu_layout);
        context = this;
        activity = this;
        // Order matters here. initialize creates resources and machines, checkAutoTimeDateZone
        // reads strings from resources, and refreshMachineList calls machines.clear(), so either
        // of these would throw if run before initialize.
        initialize();
        checkAutoTimeDateZone();
        refreshMachineList();

        // Below API 23 this list is always empty, so no runtime request is made.
        ArrayList<String> deniedPermission = getMissingPermissions();

        if(deniedPermission.size() > 0){
            requestMissingPermissions(deniedPermission);

        } else {
            Logger.logInfoWithFile(TAG,"no missing permission");

        }

        // Throwable is caught as well, so a failure in the device probe never stops the update
        // check below from starting.
        try {
            checkMiDevice();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "in onCreate. Exception: "+e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            Logger.logError(TAG, "in onCreate. Throwable: "+t.getMessage());
        }

        // A new check is created on every onCreate. Its onPreExecute may cancel it at once when no
        // check is due.
        updateCheckTask = new UpdateCheckTask();
        updateCheckTask.execute();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The receiver may already be unregistered by its own onReceive after a download, or never
        // registered if initialize threw. The exception from unregisterReceiver is swallowed in
        // both cases.
        try {

            unregisterReceiver(downloadReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final void requestMissingPermissions(ArrayList<String> deniedPermission){
        if (deniedPermission.size() > 0) {
            // The array is sized to the list, so toArray fills it in place and returns the same
            // array.
            String permissions[] = new String[deniedPermission.size()];
            // Request code 82 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, deniedPermission.toArray(permissions), 82);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 82: {

                // Only the first entry is inspected. For example, results [GRANTED, DENIED] log
                // that all were granted. An empty array, as delivered when the request is
                // interrupted, logs the denied message.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.logInfoWithFile(TAG,"all permission were granted. ");

                } else {
                    Logger.logInfoWithFile(TAG,"some permission denied");
                }
                return;
            }
        }
    }

    public final void cancelProgressDialog() {

        Logger.logInfoWithFile(TAG, "in cancelProgressDialog");
        try {
            // The cast needs context to be an Activity. The dialog is only touched while the
            // activity is not finishing.
            if (!((Activity) context).isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                    Logger.logInfoWithFile(TAG, "in cancelProgressDialog. progressDialog cancelled");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void checkAutoTimeDateZone() {
        try {

            // getInt without a default throws SettingNotFoundException when the key is absent. The
            // catch below then skips the dialog entirely.
            if (Settings.System.getInt(getContentResolver(),
                    Settings.System.AUTO_TIME) != 1
                    || Settings.System.getInt(getContentResolver(),
                    Settings.System.AUTO_TIME_ZONE) != 1) {

                // Picks one label from the two flags. For example, AUTO_TIME=0 and
                // AUTO_TIME_ZONE=1 gives the date-time label, both 0 gives the combined label, and
                // only AUTO_TIME_ZONE=0 gives the time-zone label.
                if (Settings.System.getInt(getContentResolver(),
                        Settings.System.AUTO_TIME) != 1) {

                    if (Settings.System.getInt(getContentResolver(),
                            Settings.System.AUTO_TIME_ZONE) != 1) {

                        showTimeSettingsDialog(resources
                                .getString(R.string.auto_date_time_zone_alert_dialog_label));
                    } else {
                        showTimeSettingsDialog(resources
                                .getString(R.string.auto_date_time_alert_dialog_label));
                    }

                } else if (Settings.System.getInt(getContentResolver(),
                        Settings.System.AUTO_TIME_ZONE) != 1) {

                    showTimeSettingsDialog(resources
                            .getString(R.string.auto_time_zone_alert_dialog_label));

                } else {
                    Logger.logWarning(TAG,"checkAutoTimeDateZone: Fatal Error");
                }
            }
        } catch (SettingNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reached from the runnable posted five seconds after returning from settings. The progress
     * dialog shown before that delay is cancelled after the branch is taken, whatever the outcome.
     */
    public final void checkConnection() {
        Logger.logInfoWithFile(TAG, "in checkConnection");
        if (ConnectivityHelper.isNetworkConnected(context)) {
            goToTrackActivity();
        } else {
            showDataConnectionDialog(context);
        }
        cancelProgressDialog();

    }

    /**
     * Checks if it is a MI device and asks for the MIUI SMS / AutoStart permissions.
     */
    public final void checkMiDevice() {
        try {
            // The device name is only logged. The decision rests on getMiUiVersion alone.
            String deviceName = AppUtils.getDeviceName();
            Logger.logInfo(TAG, "in checkIfMIDevice. deviceName: "+deviceName);

            String miUiVersion = getMiUiVersion();
            // TextUtils.isEmpty treats both a null result (no output or IOException) and an empty
            // line as no version, and the method ends here without prompting.
            if (TextUtils.isEmpty(miUiVersion)) {
                Logger.logInfo(TAG, "in checkForMI. not a MI device");
                return;
            }

            Logger.logInfo(TAG, "in checkIfMIDevice. in if");

            /**
             *  Only Check for SMS permission for Android version < 6
             */

            if (Build.VERSION.SDK_INT < 23) {
                if (!AppUtils.getIsMiSmsPermissionAsked(context)) {
                    Logger.logInfo(TAG,
                            "in checkIfMIDevice. SMS permission not asked, so asking");
                    showSMSPermissionDialog();
                } else {
                    Logger.logInfo(TAG,
                            "in checkIfMIDevice. SMS permission already asked. checking for AutoStart");

                    if (AppUtils.getIsMiAutoStartPermissionAsked(context)) {
                        Logger.logInfo(TAG,
                                "in checkIfMIDevice. AutoStart also already asked");
                    } else {
                        /**
                         * Android version < 6
                         */
                        if (!AppUtils.getIsMiAutoStartPermissionAsked(context)) {
                            Logger.logInfo(TAG,
                                    "in checkIfMIDevice. MI-Android < 6 Device. AutoStart permission not asked, so asking");
                            showAutoStartPermissionDialog();
                        } else {
                            Logger.logInfo(TAG,
                                    "in checkIfMIDevice. MI-Android < 6 Device. AutoStart also already asked");
                        }
                    }
                }

            } else {
                // On API 23 and later the SMS step is skipped and only the autostart flag is
                // consulted.
                if (!AppUtils.getIsMiAutoStartPermissionAsked(context)) {
                    Logger.logInfo(TAG,
                            "in checkIfMIDevice. MI-Android 6 Device. Asking AutoStart directly");

                    /**
                     * Android version 6 and later, just ask for AutoStart permission
                     */
                    showAutoStartPermissionDialog();
                } else {
                    Logger.logInfo(TAG,
                            "in checkIfMIDevice. MI-Android 6 Device. AutoStart also already asked");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "in checkForMI. Exception: "+e.getMessage());
        } catch (Throwable t){
            t.printStackTrace();
            Logger.logError(TAG, "in checkForMI. Throwable: "+t.getMessage());
        }

    }

    public boolean isPlayServicesAvailable() {
        // Starts false, and any exception leaves it false. onTrackClicked then shows
        // showAppExpireDialog.
        boolean bPlayServiceAvailable = false;
        try {

            final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);

            if (resultCode == ConnectionResult.SUCCESS) {
                bPlayServiceAvailable = true;
            } else if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // For a user-resolvable error the library's own dialog is shown, but the method
                // still returns false, so this click does not proceed to tracking.
                final Dialog errorDialog = googleApiAvailability.getErrorDialog(activity, resultCode, 9191);

                errorDialog.show();
                bPlayServiceAvailable = false;
            } else {
                bPlayServiceAvailable = false;
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return bPlayServiceAvailable;
    }

    public final void showToast(final Context context, final String message) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                Logger.logInfoWithFile(MenuActivity.TAG, message);
            }
        });
    }

    /**
     * Reads the system property "ro.miui.ui.version.name".
     */
    public String getMiUiVersion() {
        Logger.logInfo(TAG, "in getMiUiVersionProperty");

        String miUiVersionName = null;
        Process process = null;
        BufferedReader bufferedReader = null;
        // Runs the getprop shell command in a separate process and keeps only the first line of
        // its output as the version string.
        String command = "getprop ro.miui.ui.version.name";

        try {

            process = Runtime.getRuntime().exec(command);

            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()), 1024);

            // readLine returns null when the process prints nothing. An unset property can also
            // come back empty, and checkMiDevice treats both as no version.
            String line = bufferedReader.readLine();

            miUiVersionName = line;

            // The reader is closed here and again in finally. The finally close covers the path
            // where readLine throws; a second close of a BufferedReader has no effect.
            bufferedReader.close();

            Logger.logInfo(TAG, "in getMiUiVersionProperty. returning versionName:"+miUiVersionName);


        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError(TAG, "in getMiUiVersionProper. Got Exception: "+e.getMessage());
            miUiVersionName = null;
        } finally {

            if (bufferedReader != null) {

                try {
                    bufferedReader.close();
                } catch (Exception e2) {
                    e2.printStackTrace();

                    Logger.logError(TAG, "in getMiUiVersionProper. Got Exception in finally: "+e2.getMessage());
                }

            }

        }

        return miUiVersionName;
    }

    public ArrayList<String> getMissingPermissions(){

        ArrayList<String> missingPermission = new ArrayList<String>();
        // The list to check comes from Constants.REQUIRED_PERMISSIONS. Each entry not yet granted
        // is added in that order.
        String [] requiredManifestPermissions = Constants.REQUIRED_PERMISSIONS;
        // Runtime permissions exist only from API 23 (M). Below that, nothing is checked and the
        // list stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : requiredManifestPermissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermission.add(permission);
                    Logger.logInfoWithFile(TAG,"missing permission: "+permission);
                }
            }
        }
        return missingPermission;
    }

    /**
     * Builds the MIUI permission editor intent for this app, or returns null
     * when no activity can handle it.
     */
    public Intent getPermissionManagerIntent(Context context) {
        Logger.logInfo(TAG, "in getPermissionManagerIntent");

        // The action is the same in every case; only the target component and extras differ by
        // version string.
        Intent permissionManagerIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");

        String miuiVersion = getMiUiVersion();
        // Only the exact string "V5" takes this branch, which targets a settings component and
        // passes the app uid. Any other value targets the security-center component and passes the
        // package name.
        if (TextUtils.equals(miuiVersion, "V5")) {
            Logger.logInfo(TAG, "in getPermissionManagerIntent. in if V5");
            PackageManager pkgMan = getPackageManager();
            PackageInfo packageInfo = null;
            try {
                // If the lookup throws, the class name and extra are never set, and the intent
                // carries only its action. The availability check below then decides the result.
                packageInfo = pkgMan.getPackageInfo(context.getPackageName(), 0);
                permissionManagerIntent.setClassName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
                permissionManagerIntent.putExtra("extra_package_uid", packageInfo.applicationInfo.uid);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {

            Logger.logInfo(TAG, "in getPermissionManagerIntent. in else V5");

            PackageManager pkgMan = getPackageManager();
            PackageInfo mSecSetPInfo = null;
            try {
                mSecSetPInfo = pkgMan.getPackageInfo("com.miui.securitycenter", 0);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
            permissionManagerIntent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            permissionManagerIntent.putExtra("extra_pkgname", context.getPackageName());
        }

        // If no installed activity resolves the intent, null is returned. The SMS dialog's enable
        // button then shows a toast instead of starting anything.
        boolean isPermissionManagerIntentAvailable = isIntentAvailable(
                context, permissionManagerIntent);


        if (!isPermissionManagerIntentAvailable) {
            Logger.logError(TAG,
                    "Intent " + permissionManagerIntent + " version " + miuiVersion);
            return null;
        }

        return permissionManagerIntent;
    }

    public final void goToTrackActivity() {

        Logger.logInfoWithFile(TAG, "in goToTrackActivity");

        // Called both from onTrackClicked and from checkConnection after a successful recheck.
        startActivity(new Intent(context, TrackActivity.class));
    }

    public final void initialize() {

        try {
            resources = context.getResources();
            machines = new ArrayList<MachineInfo>();

            // Built here, on the thread running onCreate, so delayed posts from onActivityResult
            // and onRestart run on the UI thread.
            mainHandler = new Handler();

            // Two separate dialogs keep the update-check progress apart from the connection-wait
            // progress, so cancelling one never hides the other.
            themedProgressDialog = new ProgressDialog(context,R.style.DialogTheme);
            progressDialog = new ProgressDialog(context);

            // If a tile id is missing from the layout, the cast result is null and
            // setOnClickListener throws. The outer catch then swallows it and skips the rest of
            // setup, including registering downloadReceiver.
            LinearLayout linearlayout_alert = (LinearLayout) findViewById(R.id.alert_layout);
            linearlayout_alert.setOnClickListener(this);

            LinearLayout linearlayout_monitor = (LinearLayout) findViewById(R.id.monitor_layout);
            linearlayout_monitor.setOnClickListener(this);
            LinearLayout linearlayout_track = (LinearLayout) findViewById(R.id.track_layout);
            linearlayout_track.setOnClickListener(this);
            LinearLayout linearlayout_report = (LinearLayout) findViewById(R.id.report_layout);
            linearlayout_report.setOnClickListener(this);
            linearlayout_settings = (LinearLayout) findViewById(R.id.settings_layout_r);
            linearlayout_settings.setOnClickListener(this);
            LinearLayout linearlayout_help = (LinearLayout) findViewById(R.id.help_layout);
            linearlayout_help.setOnClickListener(this);

            setTitle(getResources().getString(R.string.app_name));

            // Opens the installer for the downloaded apk once the download completes
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    // apkFile is null if the broadcast arrives before DownloadApkTask has stored a
                    // file. The receiver still unregisters in that case.
                    if (apkFile != null) {

                        // Before API 24 a file URI made world-readable is passed. From API 24,
                        // passing a file URI to another app throws FileUriExposedException, so a
                        // FileProvider content URI with a read grant is used instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            apkFile.setReadable(true, false);

                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                            getContext(MenuActivity.this).startActivity(i);
                        } else {
                            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                            promptInstall.setDataAndType(
                                    FileProvider.getUriForFile(getContext(MenuActivity.this),
                                            "com.wellatec.jdtelelinkmobile.provider",
                                            apkFile), "application/vnd.android.package-archive");
                            promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(promptInstall);
                        }
                    }

                    unregisterReceiver(this);
                }
            };

            // Registered once per onCreate. onDestroy unregisters it if the receiver has not
            // already done so itself.
            registerReceiver(downloadReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isIntentAvailable(Context context, Intent intent) {
        Logger.logInfo(TAG, "in isIntentAvailable");
        // Returns false for a null intent, so callers can pass a result straight through without
        // checking it first.
        if (intent == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        // The intent counts as available when at least one installed activity resolves it.
        return packageManager.queryIntentActivities(intent, 0).size() > 0;
    }

    public final void navigateToDataConnectionSettings() {
        Logger.logInfoWithFile(TAG, "in navigateToSettingForDataConnection");
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // setFlags replaces rather than adds, so the intent ends up with FLAG_ACTIVITY_SINGLE_TOP
        // only.
        intent.setFlags(0);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 999 is handled in onActivityResult. The flag also lets onRestart schedule a
        // recheck when the user comes back.
        startActivityForResult(intent, 999);
        dataSettingsOpened = true;
    }

    public final void navigateToRoamingSettings() {

        try {
            Logger.logInfoWithFile(TAG, "in navigateToSettings");
            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            // Targets a fixed phone-settings component. If it is absent, startActivityForResult
            // throws ActivityNotFoundException, which is swallowed, and dataSettingsOpened stays
            // unchanged.
            ComponentName componentCall = new ComponentName(
                    "com.android.phone", "com.android.phone.Settings");
            intent.setComponent(componentCall);
            startActivityForResult(intent, 999);
            dataSettingsOpened = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openAutoStartPermission(Context context) {
        Logger.logInfo(TAG,"in openMiuiAutoStartPermissionActivity");

        Intent mAutoStartMIIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");

        String miuiVersion = getMiUiVersion();

        // "V5" targets the settings-package editor and passes the app uid. V6, V7, V8 and every
        // other value resolve to the same autostart component with the package name.
        if (TextUtils.equals(miuiVersion, "V5")) {

            Logger.logInfo(TAG, "in openMiuiAutoStartPermissionActivity. in if V5");

            PackageManager pkgMan = context.getPackageManager();
            PackageInfo mSecSetPInfo = null;
            try {
                mSecSetPInfo = pkgMan.getPackageInfo(context.getPackageName(), 0);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
            mAutoStartMIIntent.setClassName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
            mAutoStartMIIntent.putExtra("extra_package_uid", mSecSetPInfo.applicationInfo.uid);
        } else if (TextUtils.equals(miuiVersion, "V6") || TextUtils.equals(miuiVersion, "V7") || TextUtils.equals(miuiVersion, "V8")) {

            Logger.logInfo(TAG, "in openMiuiAutoStartPermissionActivity. in if V6 || V7 || V8");

            mAutoStartMIIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            mAutoStartMIIntent.putExtra("extra_pkgname", context.getPackageName());

        } else {

            Logger.logInfo(TAG, "in openMiuiAutoStartPermissionActivity. in else");

            mAutoStartMIIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            mAutoStartMIIntent.putExtra("extra_pkgname", context.getPackageName());
        }

        boolean mIsAutoStartMIIntentAvailable = isIntentAvailable(context, mAutoStartMIIntent);

        // Does nothing when no activity resolves the intent, so the dialog's Done button stays
        // hidden.
        if (mIsAutoStartMIIntentAvailable) {
            // Only an Activity can start for a result. Request code 2 is handled in
            // onActivityResult, where it reveals the autostart Done button.
            if (context instanceof Activity) {
                Logger.logInfo(TAG, "in openMiuiAutoStartPermissionActivity. in last if");
                ((Activity) context).startActivityForResult(mAutoStartMIIntent, 2);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo(TAG, "in onActivityResult");

        switch (requestCode) {
            // Returning from data settings. If the network is already up, tracking opens at once;
            // otherwise the recheck waits five seconds so the connection has time to come up.
            case 999:
            if (ConnectivityHelper.isNetworkConnected(context)) {


                Logger.logInfoWithFile(TAG,
                        "in onActivityResult, in if");
                startActivity(new Intent(context, TrackActivity.class));
                dataSettingsOpened = false;

            } else {
                Logger.logInfoWithFile(TAG,
                        "in onActivityResult, in else");
                showProgressDialog();
                // The runnable first clears every pending post on mainHandler. onRestart also
                // posts the same recheck when dataSettingsOpened is set, so when both have posted,
                // the first runnable to run removes the other and only one check happens.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getHandler() != null) {
                            getHandler().removeCallbacksAndMessages(null);
                        }
                        runConnectionCheck(MenuActivity.this);
                    }
                }, 5000);
            }
            break;

            // Request code 2 comes from openAutoStartPermission. Done was hidden when the dialog
            // was built, and it is shown only now, so the asked flag can be stored only after the
            // user has visited the autostart screen.
            case 2:
                Logger.logInfo(TAG,"in AUTO_START_ENABLE_REQUEST case");

            if(autoStartPermissionDialog != null) {

                Logger.logInfo(TAG,"### in AUTO_START_ENABLE_REQUEST case. in first if");

                autoStartDoneButton.setVisibility(View.VISIBLE);

                if(autoStartPermissionDialog.isShowing()) {

                    Logger.logInfo(TAG,"### in AUTO_START_ENABLE_REQUEST case. in inner if");

                    autoStartDoneButton.setVisibility(View.VISIBLE);

                } else {
                    Logger.logInfo(TAG,"### in AUTO_START_ENABLE_REQUEST case. in if-else");
                }

            } else {
                Logger.logInfo(TAG,"### in AUTO_START_ENABLE_REQUEST case. in else");
            }
            break;

            // Request code 4479 comes from the SMS dialog's enable button. Done is revealed only
            // while that dialog is still showing.
            case 4479:

                Logger.logInfo(TAG,"in SMS_PERMISSION_ENABLE_REQUEST case");

                if(smsPermissionDialog != null && smsPermissionDialog.isShowing()) {
                    Logger.logInfo(TAG,"in SMS_PERMISSION_ENABLE_REQUEST case. in if");
                    smsDoneButton.setVisibility(View.VISIBLE);
                } else {
                    Logger.logInfo(TAG,"in SMS_PERMISSION_ENABLE_REQUEST case. in else");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        Logger.logInfo(TAG, "in onRestart");

        // The time check runs on every restart, so the warning reappears until both automatic
        // settings are on.
        checkAutoTimeDateZone();
        // Set by navigateToDataConnectionSettings or navigateToRoamingSettings. It is cleared here
        // so that a later restart does not trigger another recheck.
        if (dataSettingsOpened) {
            Logger.logInfoWithFile(TAG,
                    "in onRestart. inside FLAG_SETTING_CALLED_FOR_ENABLE_DATA_CONNECTION");
            dataSettingsOpened = false;
            showProgressDialog();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getHandler() != null) {
                        getHandler().removeCallbacksAndMessages(null);
                    }
                    runConnectionCheck(MenuActivity.this);
                }
            }, 5000);
        } else {

            Logger.logInfoWithFile(TAG, "in onRestart. in else");
            refreshMachineList();
        }

        // Runs on every restart, so machines added in other screens unlock the gated tiles when
        // the user returns.
        refreshMachineList();

    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.logInfo(TAG,
                "in onStart. FLAG_START_SETTING_LANG_LOCALE_CHANGE");

        try {

            // The flag lives in preferences, so it survives the restart that a language change
            // causes.
            boolean isLangChangeRestart = AppUtils
                    .getLangChangeRestartFlag(context);

            Logger.logInfo(TAG,
                    "in onStart. FLAG_START_SETTING_LANG_LOCALE_CHANGE. isLangChangeRestart: "
                            + isLangChangeRestart);

            // redirect it to Settings activity when restarted due to language change.
            if (isLangChangeRestart) {
                Logger.logInfo(TAG,
                        "in onStart. FLAG_START_SETTING_LANG_LOCALE_CHANGE. in if");
                // Redirects only when clearing the flag succeeded. If the write failed,
                // redirecting would repeat on every later onStart, so the redirect is skipped.
                boolean isCommitted = AppUtils.setLangChangeRestartFlag(context, false);
                if (isCommitted) {
                    Logger.logWarning(TAG,
                            "in onStart. isCommitted false. Set false in prefs, redirecting to settings activity");
                    Intent launchSetting = new Intent(context, SettingsActivity.class);
                    startActivity(launchSetting);
                } else {
                    Logger.logWarning(TAG,
                            "in onStart. isCommitted false. Setting false in prefs failed, doing nothing");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG,
                    "in Exception in onStart. FLAG_START_SETTING_LANG_LOCALE_CHANGE"
                            + e.getMessage());
        } catch (Error error) {
            error.printStackTrace();
            Logger.logError(TAG,
                    "in Error in onStart. FLAG_START_SETTING_LANG_LOCALE_CHANGE");
        }

    }

    public final void refreshMachineList() {
        Logger.logInfo(TAG, "in setMachineList");

        // Cleared first so the list mirrors the store exactly. If the DAO returns null, the list
        // stays empty, and the gated tiles show the add-machine dialog.
        machines.clear();

        ArrayList<MachineInfo> machineInfo = TractorDao.getInstance(context)
                .getAllTractors();

        if (machineInfo != null) {
            Logger.logInfo(TAG, "in setMachineList. added " + machineInfo.size()
                    + " items");
            machines.addAll(machineInfo);
        }

    }

    /**
     * Dialog which will be shown if no machine added
     */
    public final void showAddMachineDialog(String text) {
        try {
            // Stored in the shared dialog field. The OK listener dismisses whatever that field
            // holds when OK is tapped, through getDialog.
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.add_machine_dialog);

            TextView msg = (TextView) dialog.findViewById(R.id.tv_dialog);
            msg.setText(text);
            dialog.show();
            Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog(MenuActivity.this).dismiss();
                }
            });
            // Not cancelable, so back does not close it; only the OK button does.
            dialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showTimeSettingsDialog(String text) {
        try {
            dialog = new Dialog(context);
            // Captured locally so OK dismisses this exact dialog even if the dialog field is later
            // replaced, for example when onRestart shows the time warning again.
            final Dialog shownDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Reuses the add-machine layout, with only the message text changed.
            dialog.setContentView(R.layout.add_machine_dialog);

            TextView msg = (TextView) dialog.findViewById(R.id.tv_dialog);
            msg.setText(text);
            dialog.show();
            Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the system date settings. checkAutoTimeDateZone runs again in
                    // onRestart when the user comes back.
                    Intent mIntent = new Intent(
                            Settings.ACTION_DATE_SETTINGS);
                    startActivity(mIntent);
                    shownDialog.dismiss();
                }
            });
            dialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Auto start permission dialog
     */
    public final void showAutoStartPermissionDialog() {
        Logger.logInfo(TAG, "in showAutoStartPermissionCheckDialog");
        try {
            // Skipped while finishing, because showing a dialog on a finishing activity can fail.
            if (!((Activity) context).isFinishing()) {
                autoStartPermissionDialog = new Dialog(context);
                autoStartPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                autoStartPermissionDialog.setContentView(R.layout.mi_auto_start_permission_check_dialog_new);
                autoStartPermissionDialog.setCanceledOnTouchOutside(false);
                autoStartPermissionDialog.setCancelable(false);
                autoStartPermissionDialog.show();

                Logger.logInfo(TAG, "in showAutoStartPermissionCheckDialog. mCustDialogMiAutoStartPermission shown");

                autoStartDoneButton = (Button) autoStartPermissionDialog
                        .findViewById(R.id.btnDone);

                Button enableButton = (Button) autoStartPermissionDialog
                        .findViewById(R.id.btnEnable);

                autoStartDoneButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        autoStartPermissionDialog.dismiss();
                        // Storing the asked flag makes checkMiDevice skip this dialog on later
                        // launches.
                        AppUtils.setIsMiAutoStartPermissionAsked(getContext(MenuActivity.this), true);
                    }
                });
                // Hidden until onActivityResult request code 2 makes it visible.
                autoStartDoneButton.setVisibility(View.GONE);
                enableButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            Logger.logInfo(TAG, "in showAutoStartPermissionCheckDialog. btn enable click");
                            openAutoStartPermission(getContext(MenuActivity.this));
                        } catch (Exception e) {
                            Logger.logError(TAG,
                                    "Not able to open settings screen");
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "in showAutoStartPermissionCheckDialog. Exception: "+e.getMessage());
        }

    }

    public final void showDataConnectionDialog(Context context) {

        try {

            // context must be an Activity for the cast; a finishing activity gets no dialog.
            if (!((Activity) context).isFinishing()) {

                Logger.logInfoWithFile(TAG, "in showCustNetworkDialog");

                // A local dialog rather than the shared field, so no other dialog method can
                // replace the reference its buttons use.
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.data_conn_on_dialog);

                dialog.show();

                Button btnNo = (Button) dialog.findViewById(R.id.btn_no);
                Button btnYes = (Button) dialog.findViewById(R.id.btn_yes);

                btnNo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btnYes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog is dismissed first. If opening general settings throws, the
                        // roaming-settings screen is tried as a fallback.
                        dialog.dismiss();
                        try {
                            navigateToDataConnectionSettings();
                        } catch (Exception e) {
                            Logger.logError(TAG, "Not able to start data connection");
                            e.printStackTrace();
                            navigateToRoamingSettings();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void showDownloadDialog(final Context context, AlertPair updateInfo){
        try {

            Logger.logInfoWithFile(TAG, "in showDownloadDialog");

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_upadate_app_info);
            dialog.setCanceledOnTouchOutside(false);

            TextView updateHeaderTextView = (TextView) dialog.findViewById(R.id.updateHeaderTextView);
            TextView updateTextView = (TextView) dialog.findViewById(R.id.updateTextView);
            Button buttonDone = (Button) dialog.findViewById(R.id.mBtnCancel);
            Button buttonDownload = (Button) dialog.findViewById(R.id.mBtnDownload);

            // On this path getMachineKey supplies the version label appended to the header, and
            // getCountryName supplies the release notes. Without notes, a fixed message replaces
            // the header and the notes view is hidden.
            if(updateInfo != null && updateInfo.getCountryName() != null) {
                updateHeaderTextView.setText(updateHeaderTextView.getText().toString() + " " + updateInfo.getMachineKey());
                updateTextView.setText("What's New\n\n" + updateInfo.getCountryName());
            }else {
                updateHeaderTextView.setText("New Version is available, Please download updated version");
                updateTextView.setVisibility(View.GONE);
            }

            buttonDone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            buttonDownload.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // A new DownloadApkTask is created on every tap, because an AsyncTask instance
                    // can run only once.
                    new DownloadApkTask().execute();

                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showAppExpireDialog(Context context) {
        try {

            Logger.logInfoWithFile(TAG, "in showAppExpireDialog");

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.play_services_not_installed_dialog);

            dialog.show();

            // Set after show, but still in effect. The dialog can be closed only through the OK
            // layout.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            LinearLayout okBtn = (LinearLayout) dialog
                    .findViewById(R.id.ll_bottom_ok);

            okBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showProgressDialog() {

        try {
            Logger.logInfoWithFile(TAG, "in showProgressDialog");
            // Skips when the dialog is already showing, so repeated rechecks never stack dialogs.
            // The title and message are set again each time before showing.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage(context
                        .getString(R.string.wait_pd_msg));
                progressDialog.setTitle(context
                        .getString(R.string.wait_pd_title));
                progressDialog.show();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public final void showSMSPermissionDialog(){

        Logger.logInfo(TAG, "in showSMSPermissionCheckDialog");
        try {
            if (!((Activity) context).isFinishing()) {
                smsPermissionDialog = new Dialog(context);
                smsPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                smsPermissionDialog.setContentView(R.layout.mi_sms_permission_check_dialog_new);
                smsPermissionDialog.setCanceledOnTouchOutside(false);
                smsPermissionDialog.setCancelable(false);
                smsPermissionDialog.show();

                smsDoneButton = (Button) smsPermissionDialog
                        .findViewById(R.id.btnDone);

                Button enableButton = (Button) smsPermissionDialog
                        .findViewById(R.id.btnEnable);

                smsDoneButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        smsPermissionDialog.dismiss();
                        AppUtils.setIsMiSmsPermissionAsked(getContext(MenuActivity.this), true);
                    }
                });
                // Hidden until onActivityResult request code 4479 makes it visible while this
                // dialog is showing.
                smsDoneButton.setVisibility(View.GONE);
                enableButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            Logger.logInfo(TAG, "in showSMSPermissionCheckDialog. btn enable click");
                            // Builds the version-specific editor intent. A null result means
                            // nothing can open it, and a long toast explains that instead.
                            Intent permissionManagerIntent = getPermissionManagerIntent(getContext(MenuActivity.this));
                            if(permissionManagerIntent != null) {
                                startActivityForResult(permissionManagerIntent, 4479);
                            } else {
                                Toast.makeText(getContext(MenuActivity.this), getContext(MenuActivity.this).getString(R.string.mi_sms_permission_toast), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Logger.logError(TAG,
                                    "Not able to open settings screen");
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "in showSMSPermissionCheckDialog. Exception: "+e.getMessage());
        }
    }

    /**
     * When check conn succeeds, go to track activity else show data connection dialog.
     */
    public final void onTrackClicked() {
        Logger.logInfoWithFile(TAG, "in trackClicked");
        // Play services are checked before the network. Offline leads to the settings prompt, and
        // missing Play services lead to showAppExpireDialog.
        if (isPlayServicesAvailable()) {
            if (AppUtils.isNetworkAvailable(context)) {
                goToTrackActivity();
            } else {
                showDataConnectionDialog(context);
            }
        } else {
            showAppExpireDialog(context);
        }
    }

    /**
     * onPreExecute decides on the UI thread whether a check is due, and cancels the task when it
     * is not. doInBackground fetches version info; when the server version is newer,
     * publishProgress has onProgressUpdate show the download dialog on the UI thread.
     */
    public class UpdateCheckTask extends AsyncTask<Void, Void, Void> {


        @Override
        public Void doInBackground(Void... voids) {

            try {
                if (AppUtils.isNetworkAvailable(getContext(MenuActivity.this))) {
                    Logger.logDebug(getTag(),
                            "in doInBackground");

                    // The version file is fetched from the base address that getUpdateServer
                    // returns, with "/VersionInfo.json" appended.
                    JSONObject json = AppUtils.getJsonFromUrl(AppUtils.getUpdateServer(getContext(MenuActivity.this), "https://updates.example/assets/app") + "/VersionInfo.json");

                    // A null result means parsing failed or nothing was found, and the user gets a
                    // toast instead.
                    updateInfo = AppUtils.parseUpdateInfo(json);

                    if (updateInfo != null) {
                        Logger.logDebug(getTag(), "latestVersionCode:" + updateInfo.getAlertCount()
                                + "\nupdateInfo:" + updateInfo.getCountryName());
                        long appVersionCode = AppUtils.getAppVersionCode(getContext(MenuActivity.this));
                        Logger.logDebug(getTag(),
                                "application current version code:" + appVersionCode);
                        // getAlertCount is compared as the latest version code. For example, a
                        // server value of 42 against an installed 40 offers the update; an equal
                        // value or an installed code of 0 offers nothing.
                        if (appVersionCode != 0 && updateInfo.getAlertCount() > appVersionCode) {
                            // The progress dialog is closed before publishing so it does not sit
                            // over the download dialog.
                            AppUtils.cancelProgressDialog(getContext(MenuActivity.this), getThemedProgressDialog(MenuActivity.this));
                            publishProgress();
                        }
                    }else {
                        toastMessageFrom(MenuActivity.this, getContext(MenuActivity.this), "Update information is not available...!");
                    }
                }else {
                    toastMessageFrom(MenuActivity.this, getContext(MenuActivity.this), "no internet connection...!");
                }
            }catch (Exception exc){
                exc.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A task cancelled in onPreExecute never reaches onPostExecute. In that case the
            // progress dialog was never shown, so there is nothing to close.
            AppUtils.cancelProgressDialog(getContext(MenuActivity.this), getThemedProgressDialog(MenuActivity.this));
        }

        @Override
        public void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            Logger.logInfoWithFile(getTag(), "in AsyncDataDisplay,onProgressUpdate");
            displayUpdateDialog(MenuActivity.this, getContext(MenuActivity.this), getUpdateInfo(MenuActivity.this));
        }

        @Override
        public void onPreExecute() {

            String currentDay = DateUtils.getCurrentDayName();
            String checkUpdateDay = AppUtils.getAutoCheckUpdateRecurrence(getContext(MenuActivity.this));
            String lastUpdateCheckDate = AppUtils.getLastUpdateCheckDate(getContext(MenuActivity.this));

            // A check is due on the configured weekday, or when the last check is at least 8 days
            // old. For example, a last check 9 days ago runs; 3 days ago on another weekday is
            // cancelled. The due date is recorded before fetching.
            if (currentDay.equals(checkUpdateDay) || (lastUpdateCheckDate != null && DateUtils.getDaysOld(lastUpdateCheckDate) >= 8)) {
                Logger.logDebug(getTag(), "setLastUpdateCheckDateInSharedPrefs set to currentDay");
                AppUtils.setLastUpdateCheckDate(getContext(MenuActivity.this), DateUtils.getTodayDate());
                AppUtils.showProgressDialog(getContext(MenuActivity.this), getThemedProgressDialog(MenuActivity.this), getContext(MenuActivity.this).getString(R.string.checking_for_update));
            } else {
                // On the first run there is no stored date, so today is stored and the task is
                // cancelled. The first real check waits for the recurrence day or for 8 days to
                // pass.
                if (lastUpdateCheckDate == null) {
                    Logger.logDebug(getTag(), "set lastUpdateCheckDate and checkUpdateAsyncTask.cancel called");
                    AppUtils.setLastUpdateCheckDate(getContext(MenuActivity.this), DateUtils.getTodayDate());
                    // cancel(true) marks the task cancelled, so onPostExecute is not called for
                    // it.
                    getUpdateCheckTask(MenuActivity.this).cancel(true);
                } else {
                    Logger.logDebug(getTag(), "checkUpdateAsyncTask.cancel called");
                    getUpdateCheckTask(MenuActivity.this).cancel(true);
                }
            }
        }
    }

    /**
     * Static, so posted runnables can reach the handler. It returns the handler from the most
     * recently created instance.
     */
    public static Handler getHandler(){
        return mainHandler;
    }

    /**
     * Lets posted runnables and tasks call instance methods with the activity passed explicitly.
     */
    public static void runConnectionCheck(MenuActivity menuActivity){
        menuActivity.checkConnection();
    }

    /**
     * Returns the dialog field as it is at call time, not the dialog that existed when a listener
     * was attached.
     */
    public static Dialog getDialog(MenuActivity menuActivity){
        return menuActivity.dialog;
    }

    public static AlertPair getUpdateInfo(MenuActivity menuActivity){ return menuActivity.updateInfo; }

    public static AlertPair setUpdateInfo(MenuActivity menuActivity, AlertPair info){ return menuActivity.updateInfo = info; }

    public static void toastMessageFrom(MenuActivity menuActivity, Context context, String message){ menuActivity.showToast(context, message); }

    public static void displayUpdateDialog(MenuActivity menuActivity, Context context, AlertPair updateInfo){ menuActivity.showDownloadDialog(context, updateInfo); }

    public static Context getContext(MenuActivity menuActivity){
        return menuActivity.context;
    }

    public static String getTag(){
        return TAG;
    }

    public static void openDataConnectionSettings(MenuActivity menuActivity){
        menuActivity.navigateToDataConnectionSettings();
    }

    public static void openRoamingSettings(MenuActivity menuActivity){
        menuActivity.navigateToRoamingSettings();
    }

    public static File getApkFile(MenuActivity menuActivity){
        return menuActivity.apkFile;
    }

    public static File setApkFile(MenuActivity menuActivity, File file){
        return menuActivity.apkFile = file;
    }

    public static ProgressDialog getThemedProgressDialog(MenuActivity menuActivity){
        return menuActivity.themedProgressDialog;
    }

    public static UpdateCheckTask getUpdateCheckTask(MenuActivity menuActivity){
        return menuActivity.updateCheckTask;
    }

    /**
     * Builds the package name from the apkInitialName string, the version key and ".apk", checks
     * the URL with a HEAD request, and hands the download to AppUtils. The resulting file is
     * stored for downloadReceiver. For example, a key of 1.2 gives the destination "/" +
     * apkInitialName + "1.2.apk".
     */
    public class DownloadApkTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
        try {
            // updateInfo can be null when the user taps download after a failed parse; a toast
            // then reports it.
            if (getUpdateInfo(MenuActivity.this) != null) {
                String apkPath = getString(R.string.apkInitialName) + getUpdateInfo(MenuActivity.this).getMachineKey() + ".apk";
                String destination = "/" + apkPath;
                String cloudPath = AppUtils.getUpdateServer(getContext(MenuActivity.this), "https://updates.example/assets/app") + destination;

                // A null connection and a response other than 200 both end in the not-found toast.
                // The status is logged only when a connection exists.
                HttpURLConnection connection = AppUtils.openHeadConnection(cloudPath);

                if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    Logger.logDebug(getTag(), "in DownloadApkAsyncTask, URL exist, con.getResponseCode:"+connection.getResponseCode());

                    // downloadReceiver reads apkFile when a completion broadcast arrives, so it
                    // must be stored here before the download finishes.
                    setApkFile(MenuActivity.this, AppUtils.downloadUpdateFile(getContext(MenuActivity.this), destination, getUpdateInfo(MenuActivity.this)));
                    toastMessageFrom(MenuActivity.this, getContext(MenuActivity.this), "Downloading apk\n" + cloudPath);
                } else {
                    if(connection != null) {
                        Logger.logDebug(getTag(), "in DownloadApkAsyncTask, con.getResponseCode:" + connection.getResponseCode());
                    }
                    toastMessageFrom(MenuActivity.this, getContext(MenuActivity.this), "Application apk URL not exist...!\n" + cloudPath);
                }
            } else {
                toastMessageFrom(MenuActivity.this, getContext(MenuActivity.this), "Application details not available...!");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
        }
    }
}
