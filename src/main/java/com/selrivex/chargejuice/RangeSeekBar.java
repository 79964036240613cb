/*
 * Converts every value to a position from 0 to 1 between the bounds. A touch goes from screen x to
 * a position, is clamped against the other thumb and is reported to the listener as values of the
 * bounds' type. normalizedMin, normalizedMax and pressedThumb are shared by the setters, drawing
 * and touch handling, and the minimum position never exceeds the maximum.
 */
package com.selrivex.chargejuice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A bar between an absolute minimum and maximum with two thumbs that select a range. A drag moves
 * the thumb nearer to the touch (the minimum thumb never passes the maximum one) and reports the
 * selected values, in the type of the bounds, while it moves. Setting values does not report.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int LINE_COLOR = Color.argb(255, 200, 200, 200);
    private static final int RANGE_COLOR = Color.argb(255, 162, 185, 58);
    private static final int PRESSED_COLOR = Color.argb(255, 120, 140, 40);

    /**
     * Kept only to choose the number type that denormalize returns.
     */
    private final T absoluteMinValue;
    private final double absoluteMin;
    private final double absoluteMax;

    // Selected positions, from 0 (the absolute minimum) to 1 (the absolute maximum).
    private double normalizedMin = 0d;
    /**
     * Both setters and trackTouch keep this value at or above normalizedMin.
     */
    private double normalizedMax = 1d;

    // 0 when no thumb is dragged, 1 for the minimum thumb, 2 for the maximum thumb.
    private int pressedThumb = 0;

    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final float thumbRadius;
    private final float lineHeight;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();
        density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp; at density 2 the thumb radius is 24 px and the line is 8 px high.
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        setFocusable(true);
    }

    public void setSelectedMinValue(T value) {
        // The minimum is clamped to the current maximum, so the order of calls matters. With the
        // maximum at 0.5, a minimum that maps to 0.8 lands at 0.5. Set the maximum first when the
        // whole range moves up.
        normalizedMin = Math.min(normalize(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Likewise, the maximum cannot drop below the current minimum, so set the minimum first
        // when the range moves down.
        normalizedMax = Math.max(normalize(value), normalizedMin);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double normalize(T value) {
        // Equal bounds would divide by zero, so every value sits at 0 instead.
        if (absoluteMax == absoluteMin) return 0d;
        // Example: with bounds 0 to 200, a value of 50 gives 0.25, and 250 is clamped to 1.
        double normalized = (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
        return Math.max(0d, Math.min(1d, normalized));
    }

    // Turns a position back into a value of the bounds' own number type.
    @SuppressWarnings("unchecked")
    private T denormalize(double normalized) {
        // Example: with bounds 0 to 200, position 0.333 gives 66.6, which is returned as the
        // Integer 67.
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        // Whole-number types are rounded rather than truncated, so a drag to 66.6 reports 67 and
        // not 66.
        if (absoluteMinValue instanceof Integer) return (T) Integer.valueOf((int) Math.round(value));
        if (absoluteMinValue instanceof Long) return (T) Long.valueOf(Math.round(value));
        if (absoluteMinValue instanceof Float) return (T) Float.valueOf((float) value);
        if (absoluteMinValue instanceof Short) return (T) Short.valueOf((short) Math.round(value));
        if (absoluteMinValue instanceof Byte) return (T) Byte.valueOf((byte) Math.round(value));
        if (absoluteMinValue instanceof Double) return (T) Double.valueOf(value);
        // Any other Number type is accepted by the constructor and fails here only when a drag
        // first reports values.
        throw new IllegalArgumentException("Unsupported number type " + absoluteMinValue.getClass().getName());
    }

    private float normalizedToScreen(double normalized) {
        // The track is inset by the thumb radius at both ends so the thumbs stay inside the view.
        // With a width of 400 and a radius of 24, position 0 maps to 24 and position 1 maps to
        // 376.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout the width is zero, and any touch maps to 0.
        if (width <= 0) return 0d;
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view asks for 200 dp when the parent sets no limit; otherwise it takes the full
        // width offered, whether exact or at most.
        int width = (int) (200 * density);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The height is the thumb diameter plus 8 dp, reduced to fit the parent's limit.
        int height = (int) (2 * thumbRadius + 8 * density);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = normalizedToScreen(normalizedMin);
        float maxX = normalizedToScreen(normalizedMax);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LINE_COLOR);
        // The grey line runs between the extreme thumb centres; the range bar and thumbs are drawn
        // after it, so they lie on top.
        canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);
        paint.setColor(RANGE_COLOR);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        paint.setColor(pressedThumb == 1 ? PRESSED_COLOR : RANGE_COLOR);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        paint.setColor(pressedThumb == 2 ? PRESSED_COLOR : RANGE_COLOR);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float minDistance = Math.abs(x - normalizedToScreen(normalizedMin));
                float maxDistance = Math.abs(x - normalizedToScreen(normalizedMax));
                // The thumb nearer the touch is taken.
                if (minDistance < maxDistance) {
                    pressedThumb = 1;
                } else if (maxDistance < minDistance) {
                    pressedThumb = 2;
                } else {
                    // The thumbs overlap: a touch on their left takes the minimum one.
                    pressedThumb = x < normalizedToScreen(normalizedMin) ? 1 : 2;
                }
                ViewParent parent = getParent();
                // This keeps a scrolling parent from taking over the drag.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                // The down event moves the chosen thumb at once, so a tap makes it jump to the
                // touch point.
                trackTouch(x);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (pressedThumb != 0) trackTouch(event.getX());
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A cancel leaves the thumb where it was; only a lift applies the final position.
                if (pressedThumb != 0 && event.getActionMasked() == MotionEvent.ACTION_UP) trackTouch(event.getX());
                pressedThumb = 0;
                setPressed(false);
                invalidate();
                return true;
            }
        }
        // Other actions, such as a second finger, are consumed without effect.
        return true;
    }

    private void trackTouch(float x) {
        double normalized = screenToNormalized(x);
        double oldMin = normalizedMin;
        double oldMax = normalizedMax;
        if (pressedThumb == 1) {
            // Dragging the minimum thumb past the maximum pins it there, and the maximum thumb
            // likewise stops at the minimum.
            normalizedMin = Math.min(normalized, normalizedMax);
        } else if (pressedThumb == 2) {
            normalizedMax = Math.max(normalized, normalizedMin);
        }
        invalidate();
        // The listener hears only real changes, so a move that stays on the same position does not
        // report.
        if (listener != null && (oldMin != normalizedMin || oldMax != normalizedMax)) {
            listener.onRangeSeekBarValuesChanged(this, denormalize(normalizedMin), denormalize(normalizedMax));
        }
    }
}
