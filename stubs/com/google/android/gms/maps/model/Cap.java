package com.google.android.gms.maps.model;

/** Stand-in for the Maps SDK's line cap; only its type is used here. */
public class Cap {
}
