package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/** Replacement for achartengine (not served): how the whole chart is drawn. */
public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    /**
     * Defaults to 0, fully transparent, here; achartengine starts labels light grey.
     */
    private int labelsColor;
    private boolean displayValues;
    private float labelsTextSize = 10;
    private int legendHeight;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setDisplayValues(boolean display) {
        displayValues = display;
    }

    public boolean isDisplayValues() {
        return displayValues;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLegendHeight(int height) {
        legendHeight = height;
    }

    public int getLegendHeight() {
        return legendHeight;
    }
}
