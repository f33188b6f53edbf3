/*
 * Draws a faint full ring and a white progress arc, using two stroke paints set up once in the
 * constructor. setProgress clamps the fraction and invalidates the view, and onDraw rebuilds the
 * bounds on each draw from the current size and padding.
 */
package com.adobe.ayv.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: a faint ring with an arc over it, drawn from the top, clockwise, as
 * far as the progress fraction. It is always determinate.
 */
public class ProgressWheel extends View {
    /**
     * Paints and bounds are reused, so onDraw allocates nothing.
     */
    private final Paint _ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();

    private float _progress = 0f;

    public ProgressWheel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Three density-independent pixels; on a density-2 screen the stroke is 6 pixels.
        final float stroke = 3 * getResources().getDisplayMetrics().density;
        _ringPaint.setStyle(Paint.Style.STROKE);
        _ringPaint.setStrokeWidth(stroke);
        // White at alpha 64 of 255, so the ring is about a quarter opaque under the arc.
        _ringPaint.setColor(Color.argb(64, 255, 255, 255));
        _arcPaint.setStyle(Paint.Style.STROKE);
        _arcPaint.setStrokeWidth(stroke);
        _arcPaint.setStrokeCap(Paint.Cap.ROUND);
        _arcPaint.setColor(Color.WHITE);
    }

    public boolean isDeterminate() {
        return true;
    }

    /**
     * @param progress a fraction from 0 to 1; values outside are clamped.
     */
    public void setProgress(final float progress) {
        // Example: 1.4 becomes 1 and -0.2 becomes 0, so the arc never sweeps past a full turn or
        // backwards.
        _progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centred on the path, so the oval moves in by half the stroke to keep the
        // line inside the padded area; with a 6 px stroke it moves in 3 px on each side.
        final float inset = _arcPaint.getStrokeWidth() / 2;
        _bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(_bounds, 0, 360, false, _ringPaint);

        // In drawArc, angle 0 is at three o'clock, so -90 starts the arc at twelve; a progress of
        // 0.25 sweeps 90 degrees clockwise to three o'clock.
        canvas.drawArc(_bounds, -90, 360 * _progress, false, _arcPaint);
    }
}
