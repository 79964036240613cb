// Stand-in for the Google Maps SDK, written from the app's callers: the view a MapFragment shows.
// It draws the map's markers and open info window on a plain background and turns taps and drags
// into the map's listener calls and camera moves.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

/**
 * Paints the background colour for the map type, then each visible marker's bitmap at its
 * projected point with its alpha, then the open info window's box with its title and snippet. A
 * touch becomes a drag once it moves past the touch slop; otherwise it is a tap, tested against
 * the info window and then the markers.
 */
class MapCanvasView extends View {
    private final GoogleMap map;
    private final float density;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint snippetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        map.view = this;
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        titlePaint.setTextSize(14 * density);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        snippetPaint.setTextSize(13 * density);
        snippetPaint.setColor(Color.DKGRAY);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The visible region changed (on the first layout, the map has just loaded).
        map.cameraChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.backgroundColor());
        Projection projection = map.getProjection();
        for (Marker marker : map.markers) {
            if (marker.isVisible()) {
                Bitmap icon = marker.iconBitmap(getResources());
                paint.setAlpha(Math.round(255 * marker.getAlpha()));
                canvas.drawBitmap(icon, null, iconRect(marker, projection), paint);
            }
        }
        Marker shown = map.infoWindowMarker();
        if (shown != null && shown.isVisible()) {
            RectF box = infoWindowRect(shown, projection);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(box, 4 * density, 4 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.LTGRAY);
            canvas.drawRoundRect(box, 4 * density, 4 * density, paint);
            paint.setStyle(Paint.Style.FILL);
            float pad = 8 * density;
            float baseline = box.top + pad + titlePaint.getTextSize();
            if (shown.getTitle() != null) {
                canvas.drawText(shown.getTitle(), box.left + pad, baseline, titlePaint);
                baseline += 1.3f * snippetPaint.getTextSize();
            }
            if (shown.getSnippet() != null) {
                canvas.drawText(shown.getSnippet(), box.left + pad, baseline, snippetPaint);
            }
        }
    }

    private Rect iconRect(Marker marker, Projection projection) {
        return marker.iconRect(getResources(), projection.toScreenLocation(marker.getPosition()));
    }

    /**
     * A white box for the title and snippet, centred just above the marker's image.
     */
    private RectF infoWindowRect(Marker marker, Projection projection) {
        Rect icon = iconRect(marker, projection);
        float pad = 8 * density;
        float textWidth = 0;
        float textHeight = 0;
        if (marker.getTitle() != null) {
            textWidth = titlePaint.measureText(marker.getTitle());
            textHeight += 1.3f * titlePaint.getTextSize();
        }
        if (marker.getSnippet() != null) {
            textWidth = Math.max(textWidth, snippetPaint.measureText(marker.getSnippet()));
            textHeight += 1.3f * snippetPaint.getTextSize();
        }
        float halfWidth = textWidth / 2 + pad;
        float bottom = icon.top - 2 * density;
        return new RectF(icon.centerX() - halfWidth, bottom - textHeight - 2 * pad, icon.centerX() + halfWidth, bottom);
    }

    /**
     * Only single-finger drags and taps are handled; Google Maps also zooms by pinch and double
     * tap, rotates and tilts with two fingers, flings, and drags draggable markers after a long
     * press.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    map.scrollBy(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.cameraChanged();
                } else {
                    tap(x, y);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    map.cameraChanged();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The open info window comes first, then the markers from the topmost (last added) down.
     */
    private void tap(float x, float y) {
        Projection projection = map.getProjection();
        Marker shown = map.infoWindowMarker();
        if (shown != null && shown.isVisible() && infoWindowRect(shown, projection).contains(x, y)) {
            map.infoWindowTapped(shown);
            return;
        }
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (marker.isVisible() && iconRect(marker, projection).contains((int) x, (int) y)) {
                map.markerTapped(marker);
                return;
            }
        }
        map.mapTapped(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
    }
}
