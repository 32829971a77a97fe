/*
 * Keeps one app-wide listener on the system LocationManager and relays fixes from the GPS and
 * network providers to whichever Handler last called requestLocation. Updates arrive on the main
 * looper and are forwarded only while a handler is set; stopLocationUpdates ends both.
 */
package app.mobile.core.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util2.Logger;

/**
 * The phone's own location from Android's LocationManager: a request sends the last known fix at
 * once when there is one, then each new fix, to the handler as a message with what 0 and the
 * Location as obj, until the updates are stopped.
 */
public class UserLocationProvider implements LocationListener {
    public static final String TAG = UserLocationProvider.class.getSimpleName();
    public static final int MSG_WHAT_LOCATION_FOUND = 0;
    private static UserLocationProvider instance;
    private final LocationManager locationManager;
    private Handler handler;

    private UserLocationProvider(Context context) {
        // Using the application context keeps the singleton from holding on to an activity.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * unchanged.
     */
    public static synchronized UserLocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new UserLocationProvider(context);
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void requestLocation(Handler handler) {
        // A second caller replaces the first handler, so only the latest caller receives fixes.
        this.handler = handler;
        try {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        // Cached fixes are sent at once on the calling thread. With both providers
                        // enabled, two can arrive before any live update.
                        onLocationChanged(last);
                    }
                    // A minimum time and distance of zero ask for every fix the provider reports.
                    locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // A permission failure ends the loop early, so a provider already registered before it
            // keeps sending updates.
            Logger.logError(TAG, "in requestLocation. no location permission: " + e.getMessage());
        }
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
        // Messages already posted to the handler are still delivered; only later fixes are
        // dropped.
        handler = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, MSG_WHAT_LOCATION_FOUND, location));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
