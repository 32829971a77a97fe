/*
 * Draws a 270-degree arc gauge in the square formed by the view's smaller side. The green sweep is
 * targetValue clamped to 0..MAX_VALUE. setTargetValue stores the value, sets it as the content
 * description and invalidates the view so that onDraw repaints.
 */
package com.wellatec.jdtelelinkmobile.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round gauge for the monitor screen: a grey track from 0 to 100, the part up to the value in
 * green, and the value written in the middle.
 */
public class GaugeView extends View {
    public static final float MAX_VALUE = 100f;
    public float targetValue;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetValue(float value) {
        targetValue = value;
        setContentDescription(String.valueOf(value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        // The stroke is a tenth of size and the oval is inset by it; a 200 px view gets stroke 20
        // and an oval from 20 to 180.
        oval.set(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 135, 270, false, paint);
        paint.setColor(Color.rgb(54, 124, 43));
        // Starting at 135 degrees leaves the gap at the bottom; a value of 50 sweeps 135 degrees,
        // 150 sweeps the full 270 and -5 sweeps nothing.
        canvas.drawArc(oval, 135, 270 * Math.max(0, Math.min(targetValue, MAX_VALUE)) / MAX_VALUE, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size / 5);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is not clamped, so 150 reads 150; it is lowered by a fifteenth of size to sit
        // near the centre.
        canvas.drawText(String.valueOf(Math.round(targetValue)), size / 2, size / 2 + size / 15, paint);
    }
}
