/*
 * Help menu screen. Most rows open another activity; the manual row shows a bundled PDF, and the
 * update row shows AppUpdateDialog. The manual is copied from assets into the external cache
 * directory the first time it is opened. It is then passed to a PDF viewer through a FileProvider
 * URI on API 24 and later, or a file URI on older versions, and deleted again on back press and on
 * destroy. A receiver registered in setupListeners waits for a DownloadManager completion
 * broadcast and then opens the package installer for apkFile.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;

import app.util2.AppUpdateDialog;
import app.util2.Logger;

import com.wellatec.jdtelelinkmobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HelpActivity extends AppCompatActivity {

    private Context context;
    private static String TAG = HelpActivity.class.getSimpleName();

    private LinearLayout aboutLayout;
    private LinearLayout termsLayout;
    private LinearLayout licenseLayout;
    private LinearLayout manualLayout;
    private LinearLayout thirdPartyLayout;
    private LinearLayout checkUpdateLayout;
    private BroadcastReceiver downloadReceiver = null;

    /**
     * Set in openManual, so it stays null until the manual row is first tapped; deleteManualFile
     * handles that null.
     */
    File manualFile;

 

    /**
     * Static and public, so its value is not tied to this instance. Here it is read only by the
     * download receiver, which does nothing when it is null.
     */
    public static File apkFile = null;

    /**
     * Copies the bundled PDF asset to manualFile, so manualFile must already be set. Errors are
     * only logged, and openManual goes on to build the viewer intent either way.
     */
    private void copyManualPdfFromAssets() {
        Logger.logInfoWithFile(TAG, "in CopyManualPdfFromAssetsToInternal");
        AssetManager assetManager = getAssets();
        OutputStream out;
        try {
            InputStream in = assetManager.open("Telematics.pdf");
            String destPath = manualFile.getPath();
            out = new FileOutputStream(destPath);
            Logger.logInfoWithFile(TAG, "in CopyManualPdfFromAssetsToInternal. path :" + destPath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Streams in 1024-byte chunks until read returns -1, writing only the bytes actually read. For
     * example, a 2500-byte asset gives writes of 1024, 1024 and 452 bytes. The caller closes both
     * streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        Logger.logInfoWithFile(TAG, "in copyFile");
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Removes the cached manual so that the next open copies it again from assets; the result is
     * only logged.
     */
    private void deleteManualFile() {
        try {
            boolean isDeleted = false;
            if (manualFile != null) {
                isDeleted = manualFile.delete();
            } else {
                Logger.logWarning(TAG, "in deleteManualFile. fileManual null");
            }
            Logger.logInfoWithFile(TAG, "in deleteManualFile. isDeleted: " + isDeleted);
        }catch (Exception e){
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
        }
    }

    private void setupListeners() {

        aboutLayout = (LinearLayout) findViewById(R.id.ll_parent_about);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent aboutIntent = new Intent(context, AboutActivity.class);
                startActivity(aboutIntent);
            }
        });

        termsLayout = (LinearLayout) findViewById(R.id.llTermsCondi);
        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent aboutIntent = new Intent(context, TermsAndConditionsHelpActivity.class);
                startActivity(aboutIntent);
            }
        });

        licenseLayout = (LinearLayout) findViewById(R.id.ll_parent_licence);
        licenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent licenseIntent = new Intent(context, LicenseAgreementHelpActivity.class);
                startActivity(licenseIntent);
            }
        });

        manualLayout = (LinearLayout) findViewById(R.id.ll_parent_manual);
        manualLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openManual();
            }
        });

        thirdPartyLayout = (LinearLayout) findViewById(R.id.ll_3rd_party_soft);
        thirdPartyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent thirdPartyIntent = new Intent(context, ThirdPartyLicenceActivity.class);
                startActivity(thirdPartyIntent);
            }
        });
        // Check update
        checkUpdateLayout = (LinearLayout) findViewById(R.id.ll_check_update);
        checkUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUpdateDialog appUpdateDialog = new AppUpdateDialog();
                appUpdateDialog.show(getSupportFragmentManager(), "Auto check update recurrence");

            }
        });


        // Fires for any completed DownloadManager download, not only an APK. It unregisters itself
        // after the first broadcast, so each instance of this screen handles at most one
        // completion.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (apkFile != null) {
                    // Below API 24 a file URI still works, so the file is made world-readable for
                    // the installer, and the new-task flag is set for the start made through the
                    // stored Context. From API 24 on, a FileProvider URI with a read grant is used
                    // instead, because file URIs passed to other apps are rejected there.
                    if (Build.VERSION.SDK_INT < 24) {
                        apkFile.setReadable(true, false);
                        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        promptInstall.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                        HelpActivity.this.context.startActivity(promptInstall);
                    } else {
                        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                        promptInstall.setDataAndType(FileProvider.getUriForFile(HelpActivity.this.context, "com.wellatec.jdtelelinkmobile.provider", apkFile), "application/vnd.android.package-archive");
                        promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(promptInstall);
                    }
                }

                unregisterReceiver(this);

            }
        };
        // Registered once setupListeners runs in onCreate, so it stays active in the background
        // until it fires or onDestroy runs.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

   

    /**
     * Opens the store listing for a PDF viewer app, first through the store app's market scheme,
     * then through a web URL if no app handles that scheme. If the web URL also fails, the same
     * URL is tried once more, and a failure at that point leaves the method uncaught.
     */
    private void installPdfViewer() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.pdfviewer"));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            // No Play Store app, use the web store page
            try {
                anfe.printStackTrace();
                Logger.logError(TAG, anfe.getMessage());
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.pdfviewer")));
            } catch (android.content.ActivityNotFoundException anfe2) {
                anfe2.printStackTrace();
                Logger.logError(TAG, anfe2.getMessage());
                // Use the browser
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.pdfviewer")));
            }
        }
    }

    private void openManual() {
        try {
            Logger.logInfoWithFile(TAG, "in openManual");
            // The file name is fixed, so a copy left from an earlier open is reused without
            // copying again.
            manualFile = new File(context.getExternalCacheDir(), "Telematics.pdf");
            if (!manualFile.exists()) {
                Logger.logInfoWithFile(TAG, "in openManual. file not exists");
                copyManualPdfFromAssets();
            } else {
                Logger.logInfoWithFile(TAG, "in openManual. file exists at " + manualFile.getAbsolutePath());
            }
            Intent target = new Intent(Intent.ACTION_VIEW);
            // API 24 and later need a content URI from the FileProvider registered under the
            // package name plus ".provider", with a temporary read grant for the viewer. Older
            // versions pass the file path directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                target.setDataAndType(FileProvider.getUriForFile(this.context, context.getApplicationContext().getPackageName() + ".provider", this.manualFile), "application/pdf");
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                target.setDataAndType(Uri.fromFile(manualFile), "application/pdf");
            }
            try {
                startActivity(target);
            } catch (ActivityNotFoundException noAppException) {
                noAppException.printStackTrace();
                Toast.makeText(context, context.getString(R.string.no_pdf_viewer), Toast.LENGTH_SHORT).show();
                showNoAppDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
        }
    }

    private void showNoAppDialog() {
        Logger.logInfoWithFile(TAG, "in showNoAppDialog");

        try {
            // Skips the dialog while the activity is finishing, because showing a Dialog on a
            // finishing activity can fail.
            if(!((Activity) context).isFinishing()) {

                Logger.logDebug(TAG, "in showPopUp");
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.pdf_app_missing_dialog);
                dialog.show();
                Button noBtn = (Button) dialog.findViewById(R.id.btn_no_pdf);
                Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes_pdf);

                // Go by the handlers rather than the ids: the no button dismisses the dialog and
                // opens the store listing, while the yes button only dismisses it.
                noBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        installPdfViewer();
                    }
                });
                yesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // onDestroy deletes the file again, which is harmless: File.delete on a file that no
        // longer exists just returns false.
        deleteManualFile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        context = this;
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deleteManualFile();
        // The download receiver may already have unregistered itself, in which case this call
        // throws; the catch absorbs that.
        try {
           unregisterReceiver(downloadReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
