/*
 * Answers connectivity questions from the system settings and ConnectivityManager through static
 * methods. isAirplaneModeOn also acts on its result: it posts the result to airplaneModeState, and
 * when the mode is on it shows one shared dialog built by showAirplaneModeDialog unless a dialog
 * is still showing. The two network checks differ in which transports count as connected. State
 * lives in the two static fields and is shared by every caller in the process.
 */
package app.connectivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.wellatec.jdtelelinkmobile.R;

public class ConnectivityHelper {

    /**
     * Last dialog built by showAirplaneModeDialog. Both of its button listeners dismiss whatever
     * dialog this field holds at click time.
     */
    public static Dialog airplaneDialog;

    /**
     * Set on every isAirplaneModeOn call, so observers see the result of the last check, not
     * changes of the setting itself. Several posts made before the main thread runs deliver only
     * the latest value.
     */
    public static MutableLiveData<Boolean> airplaneModeState = new MutableLiveData<>();

    public static boolean isAirplaneModeOn(Context context) {
        // Below JELLY_BEAN_MR1 the settings read is skipped and the result is false. A missing
        // setting reads as 0, which is also false.
        boolean isOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        if (isOn) {
            airplaneModeState.postValue(true);
            // Only one dialog is kept. A new one is built only when none exists, the last one is
            // no longer showing or its activity is gone, so repeated checks do not stack dialogs.
            if (airplaneDialog == null || !airplaneDialog.isShowing()
                    || isOwnerGone(airplaneDialog)) {
                showAirplaneModeDialog(context);
            }
            return true;
        } else {
            airplaneModeState.postValue(false);
            return false;
        }
    }

    /**
     * Only Wi-Fi and cellular count. On M and later, a network without capabilities gives false.
     * Before M only the active network's type is checked, not whether it is connected.
     */
    public static boolean isWifiOrMobileConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = cm.getActiveNetwork();
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities != null) {
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
            return false;
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
            }
            return false;
        }
    }

    /**
     * On M and later, Ethernet and Bluetooth also count. Before M, any active network that reports
     * isConnected counts, whatever its type.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities == null) {
                return false;
            }
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }


    }

    /**
     * Always replaces airplaneDialog with a new dialog and shows it; the guard against stacking
     * lives in isAirplaneModeOn. The owner activity is recorded only when context is an Activity.
     */
    public static void showAirplaneModeDialog(final Context context) {
        airplaneDialog = new Dialog(context);
        if (context instanceof Activity) {
            airplaneDialog.setOwnerActivity((Activity) context);
        }
        // Must stay ahead of setContentView, since window features cannot be requested once
        // content is set.
        airplaneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        airplaneDialog.setContentView(R.layout.data_conn_on_dialog);
        airplaneDialog.show();
        final Button btnNo = airplaneDialog.findViewById(R.id.btn_no);
        final Button btnYes = airplaneDialog.findViewById(R.id.btn_yes);
        final TextView tvDialog = airplaneDialog.findViewById(R.id.tv_dialog);
        LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        btnYes.setVisibility(View.VISIBLE);
        btnYes.setText("OK");
        // INVISIBLE, unlike GONE, keeps the button's space. Zero width with weight 1 lets it take
        // a weighted share of the space inside a LinearLayout parent.
        btnNo.setVisibility(View.INVISIBLE);
        param.weight = 1.0f;
        btnNo.setLayoutParams(param);
        tvDialog.setText(context.getString(R.string.dialog_title_airplane_mode_on));
        btnNo.setOnClickListener(view -> airplaneDialog.dismiss());
        btnYes.setOnClickListener(view -> airplaneDialog.dismiss());
    }

    /**
     * With no owner recorded this returns false, so isAirplaneModeOn then relies on isShowing
     * alone.
     */
    private static boolean isOwnerGone(Dialog dialog) {
        Activity owner = dialog.getOwnerActivity();
        return owner != null && (owner.isFinishing() || owner.isDestroyed());
    }

}
