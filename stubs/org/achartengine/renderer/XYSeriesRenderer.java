/*
 * Stand-in for achartengine's renderer of one series (see ChartFactory): the plain renderer uses
 * its colour; style and width are kept only as settings.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer
{
    private int color;

    public void setColor(int color)
    {
        this.color = color;
    }

    public int getColor()
    {
        return color;
    }

    public void setPointStyle(PointStyle style)
    {
    }

    public void setLineWidth(float width)
    {
    }
}
