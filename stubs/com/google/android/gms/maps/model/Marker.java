package com.google.android.gms.maps.model;

/** Stand-in for a marker on the stand-in map. */
public final class Marker {
    /**
     * Position, title and snippet stay fixed once made; the SDK Marker has setters.
     */
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }
}
