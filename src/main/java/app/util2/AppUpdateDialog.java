/*
 * Shows a weekly choice of day for the automatic update check and lets the user run an update
 * check at once. onCreateDialog inflates the picker, saves the chosen day through AppUtils, and on
 * "check now" starts CheckUpdateTask. That task fetches version info in the background, stores it
 * in updateInfo and, when the server's number is higher than the installed version code, opens the
 * download dialog on the UI thread. The download dialog's button starts DownloadApkTask, which
 * reads the same updateInfo. The inner tasks reach the fragment's fields only through the static
 * accessors at the end of the class, so context and progressDialog must be set by onCreateDialog
 * before any task starts.
 */
package app.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.alert.model.AlertPair;
import app.util.AppLog;

import com.wellatec.jdtelelinkdealer.activity.MainTabActivity;
import com.wellatec.jdtelelinkmobile.R;
import com.wellatec.jdtelelinkmobile.activity.HelpActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Dialog fragment to choose the day for the automatic update check and to check for app updates.
 *
 */

public class AppUpdateDialog extends AppCompatDialogFragment {

    /**
     * Used in logging.
     */
    public static final String TAG = AppUpdateDialog.class.getSimpleName();
    /**
     * Set in onCreateDialog and used by both tasks for toasts, dialogs and AppUtils calls. It
     * stays null until onCreateDialog runs.
     */
    public Context context;
    /**
     * Written on CheckUpdateTask's background thread and read later by onProgressUpdate and
     * DownloadApkTask. It is null until a check has parsed a response.
     */
    public AlertPair updateInfo;
    /**
     * Shown by CheckUpdateTask.onPreExecute and cancelled either just before the newer-version
     * prompt or in onPostExecute.
     */
    public ProgressDialog progressDialog;


    // Default constructor.
    public AppUpdateDialog() {

    }

    /**
     * If anything in the try block throws, the builder is still returned without a view, so the
     * user sees an empty dialog rather than a crash.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getContext();
        getActivity();
        // A new progress dialog is made each time the dialog is created, and the tasks use it
        // through progressDialogOf.
        progressDialog = new ProgressDialog(context, R.style.DialogTheme);
        Logger.logDebug(TAG, "in onCreateDialog, DialogAutoUpdateRecurrence, ");
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.dialog_auto_check_update_recurrence, null);

            final Spinner daySpinner = (Spinner) dialogView.findViewById(R.id.daySpinner);
            // The list order, Monday to Sunday, fixes the spinner positions 0 to 6 used for the
            // default selection below.
            final List<String> daysList = getWeekdays();
            ArrayAdapter<String> daysListData = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_dropdown_item, daysList);
            daySpinner.setAdapter(daysListData);
            String autoCheckUpdateRecurrence = AppUtils.getAutoCheckUpdateRecurrence(context);
            // The stored value is matched by exact string equality against the localized labels.
            // If the saved text is not one of them, indexOf gives -1.
            int defaultPosition = daysList.indexOf(autoCheckUpdateRecurrence);
            daySpinner.setSelection(defaultPosition);
            Button okBtn = (Button)dialogView.findViewById(R.id.btnOk);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String selectedDay = daySpinner.getSelectedItem().toString();
                    Logger.logDebug(getLogTag(), "in onCreateDialog, selectedDay:"+selectedDay);
                    AppUtils.setAutoCheckUpdateRecurrence(contextOf(AppUpdateDialog.this), selectedDay);
                    AppUpdateDialog.this.dismiss();
                }
            });
            Button cancelBtn = (Button)dialogView.findViewById(R.id.btnCancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUpdateDialog.this.dismiss();
                }
            });
            Button checkNowBtn = (Button)dialogView.findViewById(R.id.btn_checkNow);
            checkNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task is started before dismiss, and it works through the context field
                    // rather than through the dialog's views.
                    new CheckUpdateTask().execute();
                    AppUpdateDialog.this.dismiss();
                }
            });

            // pass the inflated view to the builder
            dialogBuilder.setView(dialogView);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The returned AlertDialog has no buttons of its own; the three buttons in the layout
        // close it with dismiss.
        return dialogBuilder.create();
    }

    /**
     * Fetches the update information from the server; if its version code is greater
     * than the installed version code, the update dialog is shown via progress update.
     */


    public class CheckUpdateTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the UI thread before doInBackground and shows the shared progress dialog with
         * the checking message.
         */
        @Override
        public void onPreExecute() {
            Logger.logInfoWithFile(getLogTag(), "in onPreExecute in CheckUpdateAsyncTask");
            //show progress dialog
            AppUtils.showProgressDialog(contextOf(AppUpdateDialog.this), progressDialogOf(AppUpdateDialog.this), contextOf(AppUpdateDialog.this).getString(R.string.checking_for_update));
        }

        /**
         * Ends in one of four ways: a prompt to update, or a toast saying the version is current,
         * the info is missing, or there is no network. Toasts go through showToast because this
         * runs off the UI thread.
         */
        @Override
        public Void doInBackground(Void... voids) {

            try {
                if (AppUtils.isNetworkAvailable(contextOf(AppUpdateDialog.this))) {
                    Logger.logDebug(getLogTag(), "in doInBackground");
                    //get update info from the version info json
                    JSONObject jsonObject = AppUtils.getJsonFromUrl(AppUtils.getUpdateServer(contextOf(AppUpdateDialog.this), "https://downloads.vendor.example/assets/app") + "/VersionInfo.json");
                    setUpdateInfo(AppUpdateDialog.this, AppUtils.parseUpdateInfo(jsonObject));

                    if (updateInfoOf(AppUpdateDialog.this) != null) {
                        Logger.logDebug(getLogTag(), "latestVersionCode:" + updateInfoOf(AppUpdateDialog.this).getAlertCount() + "\nupdateInfo:" + updateInfoOf(AppUpdateDialog.this).getCountryName());
                        long versionCode = AppUtils.getAppVersionCode(contextOf(AppUpdateDialog.this));
                        // A version code of 0 never leads to a prompt. Example: installed 41 and
                        // server 42 gives 42 > 41, so the prompt is shown; installed 42 and server
                        // 42 gives the "latest version" toast.
                        if (versionCode != 0 && updateInfoOf(AppUpdateDialog.this).getAlertCount() > versionCode) {

                            //cancel progress dialog
                            AppUtils.cancelProgressDialog(contextOf(AppUpdateDialog.this), progressDialogOf(AppUpdateDialog.this));

                            // Passes control to onProgressUpdate on the UI thread, because the
                            // download dialog builds views and cannot be created from this
                            // background thread.
                            publishProgress();
                        } else {
                            postToast(AppUpdateDialog.this, contextOf(AppUpdateDialog.this),
                                    "You have latest version of Application.");
                        }

                    } else {
                        postToast(AppUpdateDialog.this, contextOf(AppUpdateDialog.this),
                                "Update information is not available...!");

                    }
                } else {
                    postToast(AppUpdateDialog.this, contextOf(AppUpdateDialog.this),
                            "no internet connection...!");
                }
            } catch (Exception e) {
                // Exceptions are only printed; onPostExecute still runs and clears the progress
                // dialog.
                e.printStackTrace();
            }
            return null;
        }


        /**
         * Runs on the UI thread after every outcome of doInBackground, including a caught
         * exception.
         */
        @Override
        public void onPostExecute(Void aVoid) {
            AppUtils.cancelProgressDialog(contextOf(AppUpdateDialog.this), progressDialogOf(AppUpdateDialog.this));
        }

        @Override
        public void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            Logger.logInfoWithFile(getLogTag(), "in AsyncDataDisplay,onProgressUpdate");
            // Uses the updateInfo stored by doInBackground, not a value passed in.
            showUpdateDialog(AppUpdateDialog.this, contextOf(AppUpdateDialog.this), updateInfoOf(AppUpdateDialog.this));
        }
    }

    /**
     * Checks that the apk exists on the server and starts downloading it.
     */
    public class DownloadApkTask extends AsyncTask<Void, Void, Void> {


        /**
         * Builds the apk path as "/" plus the apkInitialName string, then getMachineKey, then
         * ".apk". For example, "App_" and "2.1" give "/App_2.1.apk". The path is appended to the
         * update server base.
         */
        @Override
        public Void doInBackground(Void... voids) {
            try {

                Logger.logInfoWithFile(getLogTag(), "in doInBackground");
                if (updateInfoOf(AppUpdateDialog.this) != null) {
                    String apkPath = "/" + contextOf(AppUpdateDialog.this).getString(R.string.apkInitialName) + updateInfoOf(AppUpdateDialog.this).getMachineKey() + ".apk";
                    String updateUrl = AppUtils.getUpdateServer(contextOf(AppUpdateDialog.this), "https://downloads.vendor.example/assets/app") + apkPath;

                    HttpURLConnection con = null;
                    con = AppUtils.openHeadConnection(updateUrl);

                    // Only a 200 response counts as the file being present. A null connection or
                    // any other code leads to the "not exist" toast.
                    if (con != null && con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Logger.logDebug(getLogTag(), "in DownloadApkAsyncTask, URL exist, con.getResponseCode:" + con.getResponseCode());
                        // The downloaded file is stored in a static field of whichever activity is
                        // on top, chosen by the class name ending in MainTabActivity. Every other
                        // top activity sends it to HelpActivity.
                        if (AppUtils.getTopActivityName(contextOf(AppUpdateDialog.this)).endsWith("MainTabActivity")) {
                            Logger.logDebug(getLogTag(), "in DownloadApkAsyncTask, con.getResponseCode:" + con.getResponseCode());
                            MainTabActivity.apkFile = AppUtils.downloadUpdateFile(contextOf(AppUpdateDialog.this), apkPath, updateInfoOf(AppUpdateDialog.this));
                        } else {
                            // otherwise the downloaded file is kept on HelpActivity
                            HelpActivity.apkFile = AppUtils.downloadUpdateFile(contextOf(AppUpdateDialog.this), apkPath, updateInfoOf(AppUpdateDialog.this));
                        }
                        postToast(AppUpdateDialog.this, contextOf(AppUpdateDialog.this),
                                "Downloading apk\n" + updateUrl);
                    } else {
                        if (con != null) {
                            Logger.logDebug(getLogTag(), "in DownloadApkAsyncTask, con.getResponseCode:" + con.getResponseCode());
                        }
                        postToast(AppUpdateDialog.this, contextOf(AppUpdateDialog.this),
                                "Application apk URL not exist...!\nhttps://downloads.vendor.example/assets/app/" + apkPath);
                    }
                } else {
                    postToast(AppUpdateDialog.this, contextOf(AppUpdateDialog.this),
                            "Application details not available...!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Method to show toast.
     *
     * @param context Context
     * @param msg     Message to show
     */
    public final void showToast(final Context context, final String msg) {
        // The context must be an Activity, because the toast is posted through runOnUiThread so
        // that background tasks can call this method.
        Activity activity = (Activity) context;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                Logger.logInfoWithFile(getLogTag(), msg);
            }
        });
    }

    /**
     * Builds the list of weekday choices.
     *
     * @return List of week days.
     */
    public final List<String> getWeekdays() {
        // Needs the fragment to be attached, because getString reads from the fragment's
        // resources.
        final List<String> days = new ArrayList<>();
        days.add(getString(R.string.every_monday));
        days.add(getString(R.string.every_tuesday));
        days.add(getString(R.string.every_wednesday));
        days.add(getString(R.string.every_thursday));
        days.add(getString(R.string.every_friday));
        days.add(getString(R.string.every_saturday));
        days.add(getString(R.string.every_sunday));

        return days;
    }

    /**
     * this method for showing download dialog
     *
     * @param context   context to show the dialog in
     * @param alertPair update information
     */
    public final void showDownloadDialog(final Context context, AlertPair alertPair) {
        // Uses a plain Dialog with no title that touches outside cannot close. Errors during setup
        // are printed and no dialog is shown.
        try {
            AppLog.verbose(TAG, "in showDownloadDialog");
            final Dialog aboutDialog = new Dialog(context);

            aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            aboutDialog.setContentView(R.layout.dialog_upadate_app_info);
            aboutDialog.setCanceledOnTouchOutside(false);


            final TextView updateHeaderTextView = (TextView) aboutDialog.findViewById(R.id.updateHeaderTextView);
            final TextView updateTextView = (TextView) aboutDialog.findViewById(R.id.updateTextView);


            final Button cancelBtn = (Button) aboutDialog.findViewById(R.id.mBtnCancel);
            final Button downloadBtn = (Button) aboutDialog.findViewById(R.id.mBtnDownload);

            // Example: header "Update" and key "2.1" give "Update 2.1", and the body becomes
            // "What's New", a blank line, then the getCountryName text. Without that text, a fixed
            // header is shown and the body is hidden.
            if (alertPair != null && alertPair.getCountryName() != null) {
                String header = updateHeaderTextView.getText().toString();
                header += " " + alertPair.getMachineKey();
                updateHeaderTextView.setText(header);

                String updateInfo = "What's New";
                updateInfo += "\n";
                updateInfo += "\n";
                updateInfo += alertPair.getCountryName();
                updateTextView.setText(updateInfo);


            } else {
                updateHeaderTextView.setText("New Version is available, Please download updated version");
                updateTextView.setVisibility(View.GONE);

            }


            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aboutDialog.dismiss();
                }
            });

            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DownloadApkTask reads the updateInfo field, not this alertPair argument, so
                    // the two must match.
                    aboutDialog.dismiss();
                    //download apk from server
                    new DownloadApkTask().execute();
                }
            });

            aboutDialog.show();


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static String getLogTag() {
        return TAG;
    }

    /**
     * The accessors below let the inner task classes read and write the outer instance's fields
     * and methods.
     */
    public static android.content.Context contextOf(AppUpdateDialog appUpdateDialog) {
        return appUpdateDialog.context;
    }

    public static android.app.ProgressDialog progressDialogOf(AppUpdateDialog appUpdateDialog) {
        return appUpdateDialog.progressDialog;
    }

    public static app.alert.model.AlertPair updateInfoOf(AppUpdateDialog appUpdateDialog) {
        return appUpdateDialog.updateInfo;
    }

    /**
     * Returns the value just assigned, so the call can also be used as an expression.
     */
    public static app.alert.model.AlertPair setUpdateInfo(AppUpdateDialog appUpdateDialog, AlertPair alertPair) {
        return appUpdateDialog.updateInfo = alertPair;
    }

    public static void postToast(AppUpdateDialog appUpdateDialog, android.content.Context context, java.lang.String str) {
        appUpdateDialog.showToast(context, str);
    }

    public static void showUpdateDialog(AppUpdateDialog appUpdateDialog, android.content.Context context, app.alert.model.AlertPair alertPair) {
        appUpdateDialog.showDownloadDialog(context, alertPair);
    }
}
