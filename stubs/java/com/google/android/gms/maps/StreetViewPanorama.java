// Stand-in for the Google Maps SDK, written from the app's callers: a Street View panorama that
// keeps its position and shows it as text in its fragment's view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class StreetViewPanorama {
    private LatLng position;
    TextView view;

    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
        this.position = position;
        show();
    }

    void show() {
        if (view != null) {
            view.setText(position == null ? "Street View" : String.format(Locale.US, "Street View\n%.6f, %.6f", position.latitude, position.longitude));
        }
    }
}
