/* Stand-in for Google Maps' map (see SupportMapFragment): keeps its markers and camera. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private OnMapClickListener clickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        fragment.show();
        return marker;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        fragment.show();
    }

    /**
     * Passes the camera's target as the tapped point, whereas Google Maps passes the point
     * actually touched.
     */
    void click() {
        if (clickListener != null) clickListener.onMapClick(camera.target);
    }

    String describe() {
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) text.append(marker.getTitle()).append(" (").append(marker.getPosition()).append(")\n");
        return text.append("zoom ").append(camera.zoom).toString();
    }
}
