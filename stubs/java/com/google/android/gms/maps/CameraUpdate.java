// Stand-in for the Google Maps SDK, written from the app's callers: a camera move, worked out
// against the camera and view size at the time it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * For bounds: the largest zoom at which they fit inside the view less the padding on each
     * side, centred on them, north up and flat.
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double spaceX = Math.max(1, width - 2 * padding);
        double spaceY = Math.max(1, height - 2 * padding);
        double scale = Math.min(spaceX / Math.max(1e-12, (east - west) * 256), spaceY / Math.max(1e-12, (south - north) * 256));
        float zoom = (float) (Math.log(scale) / Math.log(2));
        LatLng target = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition(target, zoom, 0, 0);
    }
}
