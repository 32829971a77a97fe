/*
 * Drives the in-app update check end to end under Robolectric against a local UpdateServer that
 * serves a temporary folder holding VersionInfo.json and an APK. setUp prepares a user who has
 * agreed the licence, stores the server's address under KEY_UPDATE_SERVER, and swaps the AsyncTask
 * executor for a paused one, so background work runs only when settle() drains it together with
 * the main looper. Each test walks the help screen's dialogs by clicking their buttons and settles
 * after each step that starts background work. It then reads the outcome from DownloadManager, the
 * started activities, the latest toast or the latest dialog. The database is reset on both sides
 * of every test.
 */
package com.wellatec.jdtelelinkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.alerts.store.UserStoreTest;
import app.util2.AppUtils;
import app.util2.Constants;

import com.wellatec.jdtelelinkmobile.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/** U13: a newer version on the update server is found, its APK downloaded and offered for install; the same version offers none. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * A fresh folder for each test, deleted afterwards by JUnit, so a VersionInfo.json rewritten
     * in one test never reaches another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private UpdateServer server;
    private File files;
    /**
     * Once setUp installs it, every AsyncTask started during a test queues its work here, and that
     * work waits until settle() runs it.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @After
    public void tearDown() {
        server.stop();
        UserStoreTest.resetDatabase();
    }

    @Before
    public void setUp() throws Exception {
        UserStoreTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        AppUtils.setAppSelectedType(app, "APP_SELECTED_TYPE_USER");
        AppUtils.setLicenceAgreed(app, true);
        shadowOf(app).grantPermissions(Constants.REQUIRED_PERMISSIONS);
        // From here on AsyncTask work is only queued, so the order of background and main-thread
        // steps is fixed by the test rather than by thread timing.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // public folders sit in external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        files = folder.newFolder();
        // Version code 2 and name 2.0; the APK written next is the file whose name the download
        // URL must end with.
        Files.write(new File(files, "VersionInfo.json").toPath(),
                "{\"updateVersionName\":\"2.0\",\"updateVersionCode\":2,\"updateVersionInfo\":\"Fixes\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "JDTeleLinkMobile2.0.apk").toPath(), new byte[] {'P', 'K'});
        server = new UpdateServer(files);
        // commit() writes synchronously, unlike apply(), so the address is stored before any test
        // step reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_UPDATE_SERVER", server.address()).commit();
    }

    /**
     * Three rounds, because a background task may post to the main thread, which may start more
     * background work; each round runs one more hop of such a chain, and a chain longer than three
     * hops would be left unfinished.
     */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void newerVersionIsDownloadedFromTheUpdateServerAndOfferedForInstall() {
        HelpActivity help = StartTest.open(HelpActivity.class, StartTest.click(MenuTest.openMenu(), R.id.help_layout));
        // Registers a single running task whose top activity is the help screen, so code that asks
        // ActivityManager which activity is in front sees HelpActivity.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = help.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        StartTest.click(help, R.id.ll_check_update);
        // The first dialog's check button starts the version request; settle() lets the reply
        // arrive and the next dialog appear.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_checkNow).performClick();
        settle();
        // getLatestDialog now returns the dialog shown after the check, which holds the download
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.mBtnDownload).performClick();
        settle();

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // An empty Query lists every download; moveToFirst is true only if the download button
        // enqueued one.
        android.database.Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        String uri = queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI));
        // The URI must come from this server and name the APK written in setUp; the URI itself is
        // the failure message.
        assertTrue(uri, uri.startsWith(server.address()) && uri.endsWith("/JDTeleLinkMobile2.0.apk"));
        // The broadcast carries no download id; one main-looper idle delivers it, and the app must
        // answer by starting an activity from the help screen.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(help).getNextStartedActivity();
        // The started intent carries the APK MIME type, which Android's package installer handles.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void sameVersionOnTheServerOffersNoUpdate() throws Exception {
        // Rewritten before the help screen opens, so the check reads version code 1 with an empty
        // description.
        Files.write(new File(files, "VersionInfo.json").toPath(),
                "{\"updateVersionName\":\"1.0\",\"updateVersionCode\":1,\"updateVersionInfo\":\"\"}".getBytes(StandardCharsets.UTF_8));
        HelpActivity help = StartTest.open(HelpActivity.class, StartTest.click(MenuTest.openMenu(), R.id.help_layout));
        StartTest.click(help, R.id.ll_check_update);
        Dialog check = ShadowDialog.getLatestDialog();
        check.findViewById(R.id.btn_checkNow).performClick();
        settle();

        assertEquals("You have latest version of Application.", ShadowToast.getTextOfLatestToast());
        // After a no-update answer the latest dialog has no download button, so findViewById gives
        // null.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.mBtnDownload));
    }
}
