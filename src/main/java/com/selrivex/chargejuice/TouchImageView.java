/*
 * Drives a MATRIX scale type, with fitImage resetting the matrix to the fitted, centred image
 * whenever the drawable or the view size changes. The scale field tracks only the extra zoom on
 * top of that fit. Pinches go through the ScaleGestureDetector and drags through onTouchEvent, and
 * each change ends with fixTranslation, which adjusts the matrix's offset before it is applied.
 */
package com.selrivex.chargejuice;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted and centred, zooms it with a pinch (up to four times
 * the fitted size) and pans it with a drag, keeping the image over the view.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private Matrix matrix;
    /**
     * This is the zoom relative to the fitted size, from 1 to 4, not the matrix's scale.
     */
    private float scale = 1f;
    private boolean dragging = false;
    private PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        setup(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        matrix = new Matrix();
        // The MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Starting a pinch ends the drag, and panning resumes only with a fresh down
                // event, which avoids a jump from a stale last point.
                dragging = false;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                // The factor is recomputed from the clamped scale so the matrix follows the clamp.
                // Example: scale 3.5 and factor 1.5 give 5.25, which is clamped to 4, so the
                // applied factor is 4 / 3.5, about 1.14.
                factor = newScale / scale;
                scale = newScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }
        });
        // At setup the view usually has no size yet, so this only resets the matrix; onSizeChanged
        // fits the image later.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before setup has run.
        if (matrix != null) fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    // Scales the image to fit the view, centred, and resets the zoom.
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        scale = 1f;
        matrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            // Example: a 1000 by 500 view and a 2000 by 500 image give min(0.5, 1) = 0.5, so the
            // image shows at 1000 by 250 and is moved down 125.
            float fit = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
            matrix.setScale(fit, fit);
            matrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * fit) / 2, (viewHeight - drawable.getIntrinsicHeight() * fit) / 2);
        }
        setImageMatrix(matrix);
    }

    // Centres an axis on which the image is smaller than the view; otherwise keeps the view
    // covered by the image.
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        float[] values = new float[9];
        matrix.getValues(values);
        // The matrix scale includes the fit, so this is the size the image has on screen.
        float dx = fixAxis(values[Matrix.MTRANS_X], getWidth(), drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        float dy = fixAxis(values[Matrix.MTRANS_Y], getHeight(), drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
        matrix.postTranslate(dx, dy);
    }

    private static float fixAxis(float trans, float viewSize, float contentSize) {
        // Example: with a view of 1000, content of 800 and an offset of 50, the shift is 100 - 50
        // = 50, leaving the image centred at 100.
        if (contentSize <= viewSize) return (viewSize - contentSize) / 2 - trans;
        // The image's left or top edge has moved inside the view, so it is pulled back to 0.
        if (trans > 0) return -trans;
        // Example: with a view of 1000, content of 1500 and an offset of -600, the shift is -500 +
        // 600 = 100, which puts the far edge on the view's edge.
        if (trans < viewSize - contentSize) return viewSize - contentSize - trans;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below is already current.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging && !scaleDetector.isInProgress()) {
                    // Each move pans by the distance from the previous point, which is updated
                    // only after the pan is applied.
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                    setImageMatrix(matrix);
                    last.set(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Lifting one finger of a pinch ends the drag too, so panning needs all fingers lifted
            // and a new touch.
            case MotionEvent.ACTION_POINTER_UP:
                dragging = false;
                break;
        }
        // Every event is consumed, so the view receives the rest of each gesture.
        return true;
    }
}
