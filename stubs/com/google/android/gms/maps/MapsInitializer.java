package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for the Maps SDK initializer: the stand-in map needs no setting up. */
public class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
