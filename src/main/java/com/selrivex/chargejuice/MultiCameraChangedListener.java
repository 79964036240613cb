/*
 * Fans a single GoogleMap camera-change callback out to several listeners, so different parts of
 * the app can watch the same map. Listeners are called in the order they were added.
 */
package com.selrivex.chargejuice;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.List;

public class MultiCameraChangedListener implements GoogleMap.OnCameraChangeListener {
    List<GoogleMap.OnCameraChangeListener> listeners = new ArrayList<GoogleMap.OnCameraChangeListener>();

    public void onCameraChange(CameraPosition cameraPosition) {
        for (GoogleMap.OnCameraChangeListener listener: listeners) {
            listener.onCameraChange(cameraPosition);
        }
    }

    public void add(GoogleMap.OnCameraChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener that was added twice
     * stays registered once.
     */
    public void remove(GoogleMap.OnCameraChangeListener listener) {
        listeners.remove(listener);
    }

    public void removeAll() {
        listeners.clear();
    }
}
