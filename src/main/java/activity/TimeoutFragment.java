package activity;

import android.os.CountDownTimer;

import androidx.fragment.app.Fragment;

import app.connectivity.ConnectivityHelper;

public class TimeoutFragment extends Fragment {

    public CountDownTimer timer;
    public boolean cancelled = false;

    private void handleResult(Callback callback, Boolean result) {
        if(result) {
            if(timer != null) {
                timer.cancel();
            }

            callback.onDone();
        }
    }

    public void confirm(Callback callback) {
        ConnectivityHelper.airplaneModeState.observe(this, result -> handleResult(callback, result));
    }

    // Calls back after 15 seconds unless the flag is set by then
    public void startTimeout(TimeoutDialog.Callback callback) {
        // Resetting here keeps a cancel from an earlier run from silencing this one.
        cancelled = false;

        timer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                this.cancel();

                if(!cancelled) {
                    callback.onDone();
                }
            }
        }.start();
    }

    public interface Callback {
        void onDone();
    }
}
