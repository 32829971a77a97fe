package org.achartengine.renderer;

/** Replacement for achartengine (not served): how one slice is drawn. */
public class SimpleSeriesRenderer {
    /**
     * Defaults to transparent 0; achartengine's default is blue.
     */
    private int color;
    private boolean showLegendItem = true;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setShowLegendItem(boolean showLegendItem) {
        this.showLegendItem = showLegendItem;
    }

    public boolean isShowLegendItem() {
        return showLegendItem;
    }
}
