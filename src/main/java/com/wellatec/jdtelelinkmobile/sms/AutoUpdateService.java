/*
 * Started-service form of the repeating location query. Each start command reads an interval in
 * minutes and a machine id and looks the machine up. It then cancels any timer SettingsCache holds
 * for that id and schedules a fresh fixed-rate Timer unless the interval is zero. Ticks post to
 * the service's handler, which shows a toast and sends the location query SMS to the country code
 * plus device number, with the service itself as context. Returning START_STICKY asks the system
 * to restart the service after it is killed.
 */
package com.wellatec.jdtelelinkmobile.sms;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import app.alert.model.MachineInfo;
import app.session.SettingsCache;
import app.sms2.SmsHelper;
import app.alerts.store.TractorDao;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AutoUpdateService extends Service {

    public MachineInfo selectedMachine = null;
    public Handler handler = new Handler();
    public TractorDao dataManager;
    public int selectedMachineId;
    /**
     * Static, so all instances share the last interval read; zero means no timer was scheduled.
     */
    public static int updateIntervalMs = 0;
    public static final String TAG = AutoUpdateService.class.getSimpleName();

    public static Handler getHandler(AutoUpdateService service) {
        return service.handler;
    }

    public static String getTag() {
        return TAG;
    }

    public AutoUpdateService() {
        new ArrayList<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: any bind request that reaches here throws.
        Logger.logDebug(TAG, "onBind");
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Logger.logDebug(TAG, "onCreate");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebug(TAG, "onStartCommand");
        dataManager = TractorDao.getInstance(this);

        // A sticky restart can deliver a null intent; returning early leaves any timers already
        // stored in SettingsCache as they are.
        if (intent == null) {
            return Service.START_STICKY;
        }
        String updateInterval = intent.getStringExtra("AUTO_UPDATE_INTERVAL_USER");
        // Minutes as text become milliseconds: "30" gives 30 * 60 * 1000 = 1800000 ms. A missing
        // or non-numeric extra makes Integer.valueOf throw.
        updateIntervalMs = Integer.valueOf(updateInterval) * 60 * 1000;
        selectedMachineId = intent.getIntExtra("AUTO_UPDATE_SELECTED_MACHINE", 0);
        selectedMachine = dataManager.getTractorById(selectedMachineId);
        Logger.logDebug(TAG, "notify " + updateIntervalMs + "machineId " + selectedMachineId + "mSelectedMachine " + selectedMachine );
        if (selectedMachine != null) {
            Timer prevTimer = SettingsCache.getTimers().get(selectedMachineId);
            Logger.logDebug(TAG, " ETController.getTimerHashMap() " + SettingsCache.getTimers());
            Logger.logDebug(TAG, "prevTimer " + prevTimer );
            // Cancelling the earlier timer stops its ticks, so a new interval replaces the old
            // schedule instead of adding a second one; putTimer below then overwrites the map
            // entry.
            if(prevTimer != null){
                prevTimer.cancel();
            }
            // Zero skips scheduling, which is how repeating queries for the machine are switched
            // off.
            if (updateIntervalMs != 0) {
                Timer timer = new Timer();
                SettingsCache.putTimer(selectedMachineId, timer);
                SettingsCache.putTimerInterval(selectedMachineId, updateIntervalMs);
                // The first query is sent immediately (delay 0), then every updateIntervalMs.
                timer.scheduleAtFixedRate(new UpdateTimerTask(selectedMachine.getCountryCode(), selectedMachine.getTeleDeviceNo()), 0, updateIntervalMs);
                Logger.logDebug(TAG, " ETController.getTimerHashMap() " + SettingsCache.getTimers());
            }
        }

        return Service.START_STICKY;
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
            // The Timer thread hands the UI and send work to the handler, bound to the looper of
            // the thread that constructed the service.
            AutoUpdateService.getHandler(AutoUpdateService.this).post(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug(AutoUpdateService.getTag(), "Service is running for " + label);
                    Toast.makeText(AutoUpdateService.this, "Service is running for " + label, Toast.LENGTH_SHORT).show();

                    // The destination is the country code followed by the device number; the
                    // service instance supplies the context here.
                    SmsHelper.sendTractorLocationQuery(AutoUpdateService.this, sender + label, null, null, null);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        Logger.logDebug(TAG, "onDestroy");
        super.onDestroy();
        Toast.makeText(this, "Service is Destroyed", Toast.LENGTH_SHORT).show();
    }
}
