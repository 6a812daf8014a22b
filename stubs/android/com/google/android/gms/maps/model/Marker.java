/* Stand-in for Google Maps' marker (see SupportMapFragment). */
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions options;

    /**
     * Unlike Google Maps' marker, this one has no setters and cannot be removed.
     */
    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }
}
