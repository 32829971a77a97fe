package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Replacement for achartengine (not served): a view that draws the pie chart of a series, one
 * slice a value in its renderer's colour, with the labels (and values) beside the slices.
 */
public class GraphicalView extends View {
    private final CategorySeries series;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
        super(context);
        this.series = series;
        this.renderer = renderer;
    }

    public CategorySeries getSeries() {
        return series;
    }

    /** Sweep angle of each slice, in degrees, in series order. */
    public float[] getSweepAngles() {
        double total = 0;
        for (int i = 0; i < series.getItemCount(); i++) {
            total += Math.max(0, series.getValue(i));
        }
        float[] angles = new float[series.getItemCount()];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = total > 0 ? (float) (360 * Math.max(0, series.getValue(i)) / total) : 0;
        }
        return angles;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Room for the legend is kept free, but no legend is drawn here, unlike the achartengine
        // pie chart, which draws one.
        float size = Math.min(getWidth(), getHeight() - renderer.getLegendHeight());
        RectF oval = new RectF(size * 0.15f, size * 0.15f, size * 0.85f, size * 0.85f);
        float[] angles = getSweepAngles();
        float start = 0;
        paint.setTextSize(renderer.getLabelsTextSize());
        for (int i = 0; i < angles.length; i++) {
            paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
            canvas.drawArc(oval, start, angles[i], true, paint);
            double middle = Math.toRadians(start + angles[i] / 2);
            String label = series.getCategory(i) + (renderer.isDisplayValues() ? " " + series.getValue(i) : "");
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(label, (float) (oval.centerX() + Math.cos(middle) * size * 0.4),
                    (float) (oval.centerY() + Math.sin(middle) * size * 0.4), paint);
            start += angles[i];
        }
    }
}
