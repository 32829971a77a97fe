/*
 * Application subclass that sets up process-wide state at startup. It installs MultiDex as soon as
 * a base context is attached. In onCreate it turns on analytics and telemetry collection, applies
 * a language saved in default shared preferences, and queues an auto-update job for each stored
 * machine that has no timer and a nonzero interval. The language chosen at startup is kept in
 * appLocale, and onConfigurationChanged applies it again on every configuration change.
 */
package com.wellatec.jdtelelinkmobile.activity;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import app.session.SettingsCache;
import app.alerts.store.TractorDao;
import app.alert.model.MachineInfo;
import app.util2.Logger;
import lib.telemetry.TelemetryClient;

import com.wellatec.jdtelelinkmobile.sms.AutoUpdateIntentService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

public class MainApplication extends Application {
	
    public static final String logTag = MainApplication.class.getSimpleName();
    /**
     * Set to this application in onCreate and null until then. The auto-update intent and
     * onConfigurationChanged both read it, so they need onCreate to have run.
     */
    public Context appContext;
    public FirebaseAnalytics analytics;
    public TelemetryClient config;

    /**
     * Stays null unless loadLocaleFromSharedPrefs switched the language. Only a non-null value
     * makes onConfigurationChanged apply it again.
     */
    public Locale appLocale = null;

    /**
     * Walks every stored machine and hands a job to AutoUpdateIntentService for each one that has
     * no entry in the shared timer map and whose chosen interval resolves to a nonzero value.
     * Machines that already have a timer are skipped.
     */
    public void loadAutoUpdateTimerSettingsAndStartTimer() {
        Logger.logDebug(logTag, "loadAutoUpdateTimerSettingsAndStartTimer");

        ArrayList<MachineInfo> machineList = TractorDao.getInstance(getApplicationContext()).getAllTractors();
        Logger.logDebug(logTag, "machineList " + machineList);

        // A null list means no job is queued.
        if (machineList != null) {
            for (int i = 0; i < machineList.size(); i++) {
                // Timers in SettingsCache are keyed by machine id.
                Timer prevTimer = SettingsCache.getTimers().get(machineList.get(i).getMachineId());
                Logger.logDebug(logTag, "prevTimer " + prevTimer);

                if (prevTimer == null) {
                    //If there is no existing timer
                    int interval = Integer.valueOf(SettingsCache.getAutoUpdateValues(getApplicationContext()).get(machineList.get(i).getAutoUpdateInterval()));
                    Logger.logDebug(logTag, "interval " + interval);

                    // The machine's getAutoUpdateInterval value is used as a key into
                    // getAutoUpdateValues, and the string found there is parsed. A parsed 0 means
                    // no job for that machine.
                    if (interval != 0) {
                        Intent intent = new Intent(this, AutoUpdateIntentService.class);
                        intent.putExtra("AUTO_UPDATE_SELECTED_MACHINE", machineList.get(i).getMachineId());
                        // The interval is passed as the looked-up string, not the parsed int. This
                        // line reads appContext, which onCreate assigns before calling this
                        // method.
                        intent.putExtra("AUTO_UPDATE_INTERVAL_USER", SettingsCache.getAutoUpdateValues(appContext).get(machineList.get(i).getAutoUpdateInterval()));

                        AutoUpdateIntentService.enqueue(this, intent);
                    }
                }
            }
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after super, so the secondary dex files are available before onCreate or any
        // other code loads classes from them.
        MultiDex.install(this);
    }

    /**
     * Reads the language code stored under KEY_LOCALE_SHARED_PREFS_FOR_LANGUAGE, with an empty
     * string when none was saved, and applies it to the default Locale and to the base context's
     * resources. Example: if "fr" is stored and resources use "en", appLocale becomes fr. If "en"
     * is stored and resources already use "en", or nothing is stored, appLocale stays null.
     */
    public final void loadLocaleFromSharedPrefs() {
        Logger.logInfoWithFile(logTag, "in loadLocaleFromSharedPrefs");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.this);
        String lang = prefs.getString("KEY_LOCALE_SHARED_PREFS_FOR_LANGUAGE", "");
        Logger.logInfoWithFile(logTag, "in loadLocaleFromSharedPrefs. lang: " + lang);

        Configuration config = getBaseContext().getResources().getConfiguration();

        if (!TextUtils.isEmpty(lang) && !config.locale.getLanguage().equals(lang)) {
            appLocale = new Locale(lang);
            Locale.setDefault(appLocale);
            config.locale = appLocale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
            Logger.logInfoWithFile(logTag, "in loadLocaleFromSharedPrefs. in if. Locale language set for application from SharedPrefs");
        } else {
            Logger.logInfoWithFile(logTag, "in loadLocaleFromSharedPrefs. in else. Locale language in SharedPrefs empty");
        }
    }

    @TargetApi(19)
    public final void configurePlatform() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (appLocale != null) {
            newConfig.locale = appLocale;
            Locale.setDefault(appLocale);
            appContext.getResources().updateConfiguration(newConfig,
                    appContext.getResources().getDisplayMetrics());
        }
    }

    /**
     * Order matters here. appContext must be set before loadAutoUpdateTimerSettingsAndStartTimer,
     * which uses it for the interval extra, and the saved language is applied before any
     * auto-update job is queued.
     */
    @Override
    public void onCreate() {
        Logger.logInfoWithFile(logTag, "in onCreate()");
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);
        config = TelemetryClient.getInstance();
        analytics.setAnalyticsCollectionEnabled(true);
        config.setCollectionEnabled(true);
        appContext = this;

        configurePlatform();

        loadLocaleFromSharedPrefs();

        loadAutoUpdateTimerSettingsAndStartTimer();
    }
}
