// Stand-in for the Google Maps SDK, written from the app's callers and from what
// android-maps-utils 0.4.3 calls: keeps the camera, the markers and the listeners of one map, and
// draws them through MapCanvasView (a plain background, no tiles).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the camera, which setCamera clamps to zoom 2 to 21 and reports through one merged
 * camera-change post, and the marker list that MapCanvasView draws and hit-tests. Taps and drags
 * come back in through markerTapped, infoWindowTapped, mapTapped and scrollBy.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final int DEFAULT_WIDTH = 480;
    static final int DEFAULT_HEIGHT = 800;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** Returning false lets the map open the marker's info window and centre on it. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    private int nextMarkerId = 0;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled = false;
    private boolean trafficEnabled = false;
    private boolean cameraChangePending = false;
    View view;

    OnCameraChangeListener onCameraChangeListener;
    OnMarkerClickListener onMarkerClickListener;
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnMapClickListener onMapClickListener;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.postInvalidate();
            }
        }
    };

    private final Runnable cameraChange = new Runnable() {
        @Override
        public void run() {
            cameraChangePending = false;
            if (onCameraChangeListener != null) {
                onCameraChangeListener.onCameraChange(camera);
            }
        }
    };

    GoogleMap(Context context) {
        this.context = context.getApplicationContext();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * A snapshot for the current camera and view size; it does not follow later moves.
     */
    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /**
     * Always 21 in this stub, whereas Google Maps gives a maximum that depends on the map type and
     * the place shown.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /**
     * The camera moves at once; the camera-change listener is called from the main looper.
     */
    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera, width(), height()));
    }

    /**
     * Moves at once, like moveCamera; the callback's onFinish follows the camera-change call.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw.run();
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Only stores the flag that getMyLocation reads; Google Maps also draws the location dot and
     * the my-location button.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * Only stored here; unlike Google Maps, no traffic layer is ever drawn.
     */
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /**
     * The device's last known location (GPS, else network), or null while the my-location layer
     * is off.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        // Reads the LocationManager's cached fixes, whereas Google Maps returns the location shown
        // by its own my-location layer, which it keeps updating.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
    }

    int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
    }

    int backgroundColor() {
        switch (mapType) {
            case MAP_TYPE_NONE:
                return Color.rgb(245, 245, 245);
            case MAP_TYPE_SATELLITE:
                return Color.rgb(200, 212, 190);
            case MAP_TYPE_TERRAIN:
                return Color.rgb(226, 234, 210);
            case MAP_TYPE_HYBRID:
                return Color.rgb(214, 220, 200);
            default:
                return Color.rgb(234, 230, 220);
        }
    }

    Marker infoWindowMarker() {
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown()) {
                return marker;
            }
        }
        return null;
    }

    void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        redraw.run();
        cameraChanged();
    }

    /**
     * Moves the camera by a drag of (dx, dy) px without telling the listener (the drag's end does).
     */
    void scrollBy(float dx, float dy) {
        double size = Projection.worldSize(camera.zoom);
        double x = Projection.x(camera.target.longitude) - dx / size;
        double y = Math.max(0, Math.min(1, Projection.y(camera.target.latitude) - dy / size));
        camera = new CameraPosition(new LatLng(Projection.latitude(y), Projection.longitude(x)), camera.zoom, camera.tilt, camera.bearing);
        redraw.run();
    }

    /**
     * Moves that follow each other before the main looper runs are reported once, with the
     * camera where it then is.
     */
    void cameraChanged() {
        if (!cameraChangePending) {
            cameraChangePending = true;
            handler.post(cameraChange);
        }
    }

    void markerTapped(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        Marker shown = infoWindowMarker();
        if (shown != null) {
            shown.hideInfoWindow();
        }
        marker.showInfoWindow();
        // Google Maps animates this move to the marker; in this stub the camera jumps there at
        // once.
        setCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing));
    }

    void infoWindowTapped(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    void mapTapped(LatLng point) {
        Marker shown = infoWindowMarker();
        if (shown != null) {
            shown.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }
}
