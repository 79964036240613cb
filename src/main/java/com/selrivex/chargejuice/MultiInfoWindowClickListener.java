/*
 * Fans a single GoogleMap info-window click out to several listeners, each called in the order
 * added.
 */
package com.selrivex.chargejuice;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MultiInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
    List<GoogleMap.OnInfoWindowClickListener> listeners = new ArrayList<GoogleMap.OnInfoWindowClickListener>();

    public void onInfoWindowClick(Marker marker) {
        for (GoogleMap.OnInfoWindowClickListener listener: listeners) {
            listener.onInfoWindowClick(marker);
        }
    }

    public void add(GoogleMap.OnInfoWindowClickListener listener) {
        listeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener that was added twice
     * stays registered once.
     */
    public void remove(GoogleMap.OnInfoWindowClickListener listener) {
        listeners.remove(listener);
    }

    public void removeAll() {
        listeners.clear();
    }
}
