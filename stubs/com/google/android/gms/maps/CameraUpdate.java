package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for a camera move: where it points, how close, or which area it shows. */
public class CameraUpdate {
    /**
     * Public fields here; the Maps SDK's CameraUpdate exposes no such fields.
     */
    public final LatLng target;
    public final Float zoom;
    public final LatLngBounds bounds;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }
}
