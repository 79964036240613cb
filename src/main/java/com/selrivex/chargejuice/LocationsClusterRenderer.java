/*
 * Controls how the clustering library draws single map items and groups of items. An item backed
 * by a CFLocation gets a title, a status snippet and a pin chosen first by its tesla flag and then
 * by its status; an item backed only by place details keeps the default marker. After an item is
 * drawn, the activity's selected location gets its info window opened. A group is drawn as a
 * numbered dark disc with a green arc showing the share of available locations, and shouldCluster
 * decides whether items are grouped at all.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFLocation;
import LanlaVio.CFStatus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

class LocationsClusterRenderer extends DefaultClusterRenderer<LocationMapItem> {

    /**
     * Supplies resources and the current selection, which are read when markers are drawn.
     */
    private LPLocationsActivity activity = null;

    /**
     * When false, shouldRenderAsCluster always returns false, so every item is drawn on its own.
     */
    public boolean shouldCluster = true;

    public LocationsClusterRenderer(LPLocationsActivity locationsActivity, GoogleMap map, ClusterManager<LocationMapItem> clusterManager)
    {
        super(locationsActivity.getApplicationContext(), map, clusterManager);
        activity = locationsActivity;
    }

    @Override
    protected void onBeforeClusterItemRendered(LocationMapItem item, MarkerOptions markerOptions) {

        super.onBeforeClusterItemRendered(item, markerOptions);

        if (item.getLocationObject() != null) {
            CFLocation location = item.getLocationObject();
            markerOptions.title(location.title);

            String snippet = activity.getResources().getString(R.string.LocationsMapViewAnnotationCalloutStatusTitle) + " " + location.status.getStatusLabelFromStatus();
            markerOptions.snippet(snippet);

            // The tesla pin takes precedence over every status, so a location with tesla true
            // never shows a status pin.
            if (location.tesla == true) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.status_pin_tesla));
            } else {
                switch (location.status.status) {
                    case CFStatusAvailable: {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.status_pin_available));
                    } break;
                    case CFStatusFaulted: {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.status_pin_faulted));
                    } break;
                    case CFStatusOccupied: {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.status_pin_occupied));
                    } break;
                    case CFStatusReserved: {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.status_pin_reserved));
                    } break;
                    case CFStatusUnavailable: {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.status_pin_unavailable));
                    } break;
                    // Any status not listed above falls back to the unknown pin.
                    default: {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.status_pin_unknown));
                    } break;
                }
            }
        }
    }

    @Override
    protected void onClusterItemRendered(LocationMapItem clusterItem, Marker marker) {
        super.onClusterItemRendered(clusterItem, marker);

        if (clusterItem.getLocationObject() != null) {
            // Matches by ID rather than object identity, so a newly built item for the selected
            // location still gets its info window after re-rendering.
            if (activity.selectedLocation != null && clusterItem.getLocationObject().ID.equals(activity.selectedLocation.ID)) {
                // Skipped while the selected place-details marker has its info window open,
                // because the map shows one info window at a time and this would replace it.
                if (activity.selectedPlaceDetailsMarker == null || !activity.selectedPlaceDetailsMarker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                }
            }
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<LocationMapItem> cluster, MarkerOptions markerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions);

        // Sizes below are dp values times density; for example, 14 dp text at density 2.0 is 28
        // px.
        float scale = activity.getResources().getDisplayMetrics().density;

        // Generate text
        String text = String.valueOf(cluster.getSize());
        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(Color.WHITE);
        paintText.setTextSize((int)(14 * scale));
        paintText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Rect bounds = new Rect();
        paintText.getTextBounds(text, 0, text.length(), bounds);

        // Generate bitmap
        int side = (int)(Math.max(bounds.height(), bounds.width()) + (14 * 2) * scale);
        // The bitmap side is the larger text dimension plus a 14 dp margin on each side; text
        // bounds of 30×20 px at density 2.0 give 30 + 56 = 86 px.
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(side, side, conf);
        Canvas canvas = new Canvas(bmp);

        // Draw circle
        Paint paintCircle = new Paint();
        paintCircle.setAntiAlias(true);
        paintCircle.setColor(Color.argb(180, 28, 37, 38)); // Black
        paintCircle.setStyle(Paint.Style.FILL);
        canvas.drawCircle(bmp.getWidth()/2, bmp.getHeight()/2, bmp.getWidth()/2, paintCircle);

        // Draw circle stroke
        Paint paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        paintStroke.setColor(Color.WHITE);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(1 * scale);
        // The ring sits two stroke widths inside the edge: with side 86 and density 2.0 its radius
        // is 43 − 4 = 39 px.
        canvas.drawCircle(bmp.getWidth()/2, bmp.getHeight()/2, (bmp.getWidth()/2) - (2 * paintStroke.getStrokeWidth()), paintStroke);

        // Draw text
        int xText = (bmp.getWidth() - bounds.width()) / 2;
        // xText centres the text horizontally, and adding the bounds height before halving puts
        // the baseline where digits, which sit on the baseline, appear vertically centred.
        int yText = (bmp.getHeight() + bounds.height()) / 2;
        canvas.drawText(text, xText, yText, paintText);

        // Draw arc
        int locationsCount = 0;
        int availableCount = 0;
        // Only items backed by a CFLocation are counted, so place-details items in the group
        // change neither count.
        for (LocationMapItem item : cluster.getItems()) {
            if (item.getLocationObject() != null)
            {
                if (item.getLocationObject().status.status == CFStatus.CFStatusEnum.CFStatusAvailable)
                    availableCount++;

                locationsCount++;
            }
        }
        // Clusters holding only place details have no locations to measure
        float degreesPerLocation = locationsCount > 0 ? 360f / locationsCount : 0;
        // 360f / locationsCount keeps the fraction, so with 7 locations one step is about 51.4°, and all
        // seven available sweep 360°.
        float fill = degreesPerLocation * availableCount;
        Paint paintArc = new Paint();
        paintArc.setAntiAlias(true);
        paintArc.setColor(Color.argb(255, 162, 185, 58));
        paintArc.setStyle(Paint.Style.STROKE);
        paintArc.setStrokeWidth(4 * scale);

        int pad = (int)(6 * scale);

        // The arc runs 6 dp inside the edge and starts at 270°, the top of the circle, sweeping
        // clockwise; with 4 locations of which 3 are available it covers 270°, and with none
        // available fill is 0.
        RectF rectArc = new RectF(pad, pad, bmp.getWidth() - pad, bmp.getHeight() - pad);
        canvas.drawArc(rectArc, 270, fill, false, paintArc);

        // Assign bitmap
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Grouping needs at least two items, so a single item is always drawn as its own marker.
        return shouldCluster?cluster.getSize()>1:false;
    }
}
