// Stand-in for the Google Maps SDK, written from the app's callers: a marker on the map, with its
// info window (one open at a time on a map).
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public final class Marker {
    private static Bitmap pin;

    private final String id;
    private final List<Marker> markers;
    private final Runnable changed;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final boolean visible;
    private final float alpha;
    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker: markers is the map's list (this marker is in it while it is on
     * the map), and changed redraws the map.
     */
    public Marker(String id, MarkerOptions options, List<Marker> markers, Runnable changed) {
        this.id = id;
        this.markers = markers;
        this.changed = changed;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        visible = options.visible;
        alpha = options.alpha;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed.run();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getAlpha() {
        return alpha;
    }

    public void remove() {
        infoWindowShown = false;
        markers.remove(this);
        changed.run();
    }

    /**
     * Closes any other open info window. A marker with neither title nor snippet has none.
     */
    public void showInfoWindow() {
        if (!markers.contains(this) || (title == null && snippet == null)) {
            return;
        }
        for (Marker marker : markers) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
        changed.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + position + ", title=" + title + "}";
    }

    /**
     * The image the map view draws: the icon, or a plain red pin when there is none.
     */
    public Bitmap iconBitmap(Resources resources) {
        Bitmap bitmap = icon != null ? icon.bitmap(resources) : null;
        return bitmap != null ? bitmap : pin(resources);
    }

    /**
     * Where the map view draws the image when the position falls on the given screen point.
     */
    public Rect iconRect(Resources resources, Point point) {
        Bitmap bitmap = iconBitmap(resources);
        int left = Math.round(point.x - anchorU * bitmap.getWidth());
        int top = Math.round(point.y - anchorV * bitmap.getHeight());
        return new Rect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
    }

    private static synchronized Bitmap pin(Resources resources) {
        if (pin == null) {
            float density = resources.getDisplayMetrics().density;
            int width = Math.round(22 * density);
            int height = Math.round(36 * density);
            pin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(pin);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(229, 57, 53));
            Path path = new Path();
            path.moveTo(width * 0.08f, width * 0.65f);
            path.lineTo(width * 0.92f, width * 0.65f);
            path.lineTo(width / 2f, height);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawCircle(width / 2f, width / 2f, width / 2f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(width / 2f, width / 2f, width / 6f, paint);
        }
        return pin;
    }
}
