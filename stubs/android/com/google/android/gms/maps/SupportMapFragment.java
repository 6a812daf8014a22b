/*
 * Stand-in for Google Maps' map fragment (a renderer, not served): no tiles are drawn. Its view is
 * a plain panel that lists the map's markers and its camera; a tap on it is a tap on the map at
 * the camera's target.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap(this);
    private TextView panel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panel = new TextView(inflater.getContext());
        panel.setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD0));
        panel.setTextColor(Color.BLACK);
        panel.setGravity(Gravity.CENTER);
        panel.setOnClickListener(v -> map.click());
        show();
        return panel;
    }

    /** Hands the map to the callback on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    void show() {
        if (panel != null) panel.setText(map.describe());
    }
}
