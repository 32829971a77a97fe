/*
 * Schedules a repeating location-query SMS for one machine as queued background work. enqueue
 * passes the intent to JobIntentService and stores the caller's context in a static field, which
 * the timer task later uses for its toast and SMS. onHandleWork reads an interval in minutes and a
 * machine id from the intent extras and looks the machine up. It then cancels and removes any
 * timer SettingsCache already holds for that id, and starts a new fixed-rate Timer unless the
 * interval is zero. Each tick posts to the handler, which shows a toast and sends the query to the
 * country code joined with the device number.
 */
package com.wellatec.jdtelelinkmobile.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import app.alert.model.MachineInfo;
import app.session.SettingsCache;
import app.sms2.SmsHelper;
import app.alerts.store.TractorDao;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AutoUpdateIntentService extends JobIntentService {

    public MachineInfo selectedMachine = null;
    public Handler handler = new Handler();
    public TractorDao dataManager;
    public int selectedMachineId;
    public static final String TAG = AutoUpdateIntentService.class.getSimpleName();
    /**
     * Set only by enqueue, so it stays null until enqueue has run; the timer task reads it for
     * both the toast and the SMS.
     */
    public static Context appContext;
    /**
     * Static, so every instance shares it and the last interval handled overwrites it; zero means
     * no timer gets scheduled.
     */
    public static int updateIntervalMs = 0;

    public AutoUpdateIntentService() {
        new ArrayList<>();
    }

    public static Context getAppContext() {
        return appContext;
    }


    public static Handler getHandler(AutoUpdateIntentService service) {
        return service.handler;
    }

    public static String getTag() {
        return TAG;
    }

    public static void enqueue(Context context, Intent intent) {
        // The job id 1000 ties this work to this service class in JobIntentService.
        JobIntentService.enqueueWork(context, AutoUpdateIntentService.class, 1000, intent);
        appContext = context;
    }


    @Override
    public void onHandleWork(Intent intent) {
        Logger.logDebug(TAG, "onStartCommand");
        dataManager = TractorDao.getInstance(this);

        String updateInterval = intent.getStringExtra("AUTO_UPDATE_INTERVAL_USER");
        // The extra holds minutes as text: "15" gives 15 * 60 * 1000 = 900000 ms. A missing or
        // non-numeric value makes Integer.valueOf throw.
        updateIntervalMs = Integer.valueOf(updateInterval) * 60 * 1000;
        // Defaults to 0 when the extra is absent, and the lookup then uses id 0.
        selectedMachineId = intent.getIntExtra("AUTO_UPDATE_SELECTED_MACHINE", 0);
        selectedMachine = dataManager.getTractorById(selectedMachineId);
        Logger.logDebug(TAG, "notify " + updateIntervalMs + "machineId " + selectedMachineId + "mSelectedMachine " + selectedMachine );
        if (selectedMachine != null) {
            Timer prevTimer = SettingsCache.getTimers().get(selectedMachineId);
            Logger.logDebug(TAG, " ETController.getTimerHashMap() " + SettingsCache.getTimers());
            Logger.logDebug(TAG, "prevTimer " + prevTimer );
            // Cancelling and removing the old timer first keeps at most one running schedule per
            // machine id, so a new interval replaces the previous one instead of adding to it.
            if(prevTimer != null){
                prevTimer.cancel();
                SettingsCache.getTimers().remove(selectedMachineId);
            }
            // An interval of 0 leaves the machine with no timer, which turns the repeating query
            // off.
            if (updateIntervalMs != 0) {
                Timer timer = new Timer();
                SettingsCache.putTimer(selectedMachineId, timer);
                SettingsCache.putTimerInterval(selectedMachineId, updateIntervalMs);
                // Delay 0 sends the first query at once; later runs follow every updateIntervalMs
                // at a fixed rate.
                timer.scheduleAtFixedRate(new UpdateTimerTask(selectedMachine.getCountryCode(), selectedMachine.getTeleDeviceNo()), 0, updateIntervalMs);
                Logger.logDebug(TAG, " ETController.getTimerHashMap() " + SettingsCache.getTimers());
            }
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        Logger.logDebug(TAG, "onStopCurrentWork");
        return super.onStopCurrentWork();
    }


    public class UpdateTimerTask extends TimerTask {

        public String sender;
        public String label;

        public UpdateTimerTask(String sender, String label) {
            this.sender = sender;
            this.label = label;
        }

        @Override
        public void run() {
            Logger.logDebug(getTag(), "TimeDisplay");
            // Timer runs its tasks on its own thread; posting to the handler moves the toast and
            // send onto the looper of the thread that constructed the service.
            AutoUpdateIntentService.getHandler(AutoUpdateIntentService.this).post(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug(AutoUpdateIntentService.getTag(), "Service is running for " + label);
                    Toast.makeText(AutoUpdateIntentService.getAppContext(), "Service is running for " + label, Toast.LENGTH_SHORT).show();

                    // sender + label concatenates the country code and device number into the
                    // destination number; the three trailing arguments are passed as null.
                    SmsHelper.sendTractorLocationQuery(getAppContext(), sender + label, null, null, null);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "onDestroy");
    }


}
