/*
 * Arms a 15-second countdown for a pending Task and reports that Task through TimeoutCallback when
 * the countdown expires, unless finished has been set. waitForResult also observes the
 * airplane-mode state and, when it turns true, cancels the countdown and reports the Task held in
 * the alert field early.
 */
package app.alert.ui;

import android.os.CountDownTimer;

import androidx.appcompat.app.AppCompatActivity;

import app.connectivity.ConnectivityHelper;
import app.pending.Task;

public class TimeoutActivity extends AppCompatActivity {
    public CountDownTimer timer;
    public boolean finished = false;
    public Task alert;

    public void waitForResult(TimeoutCallback callback) {
        ConnectivityHelper.airplaneModeState.observe(this, value -> onTimerResult(callback, value));
    }

    /**
     * Acts only when the observed value is true; it reads the alert field, not startTimeout's
     * argument, so a caller must set that field for this path to report.
     */
    private void onTimerResult(TimeoutCallback callback, Boolean value) {
        if (value) {
            if (timer != null) {
                timer.cancel();
            }
            if (alert != null) {
                callback.onTimeout(alert);
            }
        }
    }

    public void startTimeout(Task alert, TimeoutCallback callback) {
        if (timer != null) {
            timer.cancel();
        }
        finished = false;
        // 15 000 ms total with 1 000 ms ticks, and onTick does nothing. A second call cancels the
        // earlier timer before replacing the field.
        timer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                this.cancel();
                // Setting finished to true before expiry keeps the callback from running.
                if (!finished) {
                    callback.onTimeout(alert);
                }
            }
        };

        timer.start();
    }

    public interface TimeoutCallback {
        void onTimeout(Task alert);
    }
}
