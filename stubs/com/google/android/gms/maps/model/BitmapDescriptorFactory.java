package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for the Maps SDK's marker image factory. */
public final class BitmapDescriptorFactory {
    /**
     * Works before MapsInitializer, unlike the Maps SDK, which throws.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
