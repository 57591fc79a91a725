/*
 * Stand-in for achartengine's chart renderer settings (see ChartFactory). The axis bounds are
 * kept as the library keeps them: an unset maximum is -Double.MAX_VALUE and an unset minimum
 * Double.MAX_VALUE, so setting those values unsets a bound. Text, label, colour and touch settings
 * are accepted and not drawn by the plain renderer.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Keeps one set of axis bounds and ignores the scale number, which achartengine uses to size
 * per-scale bounds; with no X-minimum setter, isMinXSet always gives false, so drawn X starts at
 * the lowest point.
 */
public class XYMultipleSeriesRenderer
{
    private final ArrayList<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    private float pointSize = 3;

    public XYMultipleSeriesRenderer(int scaleNumber)
    {
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer)
    {
        seriesRenderers.add(renderer);
    }

    public int getSeriesRendererCount()
    {
        return seriesRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index)
    {
        return seriesRenderers.get(index);
    }

    public double getXAxisMin() { return minX; }

    public double getXAxisMax() { return maxX; }

    public double getYAxisMin() { return minY; }

    public double getYAxisMax() { return maxY; }

    public void setXAxisMax(double max) { maxX = max; }

    public void setYAxisMin(double min) { minY = min; }

    public void setYAxisMax(double max) { maxY = max; }

    public boolean isMinXSet() { return minX != Double.MAX_VALUE; }

    public boolean isMaxXSet() { return maxX != -Double.MAX_VALUE; }

    public boolean isMinYSet() { return minY != Double.MAX_VALUE; }

    public boolean isMaxYSet() { return maxY != -Double.MAX_VALUE; }

    public float getPointSize() { return pointSize; }

    public void setPointSize(float size) { pointSize = size; }

    public void setAxisTitleTextSize(float size) {}

    public void setChartTitleTextSize(float size) {}

    public void setLabelsTextSize(float size) {}

    public void setMargins(int[] margins) {}

    public void setXTitle(String title) {}

    public void setYTitle(String title) {}

    public void setAxesColor(int color) {}

    public void setLabelsColor(int color) {}

    public void setXLabels(int count) {}

    public void setYLabels(int count) {}

    public void setShowGrid(boolean show) {}

    public void setShowLegend(boolean show) {}

    public void setXLabelsAlign(Paint.Align align) {}

    public void setYLabelsAlign(Paint.Align align) {}

    public void setPanEnabled(boolean x, boolean y) {}

    public void setZoomEnabled(boolean x, boolean y) {}

    public void setXLabelsColor(int color) {}

    public void setYLabelsColor(int scale, int color) {}
}
