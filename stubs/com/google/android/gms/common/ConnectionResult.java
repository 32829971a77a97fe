package com.google.android.gms.common;

/** Stand-in for Google Play services' result codes (only the one the app reads). */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
