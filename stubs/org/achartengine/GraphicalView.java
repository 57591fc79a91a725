/*
 * Stand-in for achartengine's chart view (see ChartFactory): it draws each series' points as
 * plain dots inside the renderer's axis bounds; an unset bound follows the points.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Maps each point linearly onto the view, with X growing rightward and Y upward and an empty or
 * flat range given a span of one; achartengine's view draws the full chart instead, with lines,
 * axes, labels and legend.
 */
public class GraphicalView extends View
{
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer)
    {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void repaint()
    {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        double minX = renderer.getXAxisMin(), maxX = renderer.getXAxisMax();
        double minY = renderer.getYAxisMin(), maxY = renderer.getYAxisMax();
        for (int s = 0; s < dataset.getSeriesCount(); s++)
        {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++)
            {
                if (!renderer.isMinXSet()) minX = Math.min(minX, series.getX(i));
                if (!renderer.isMaxXSet()) maxX = Math.max(maxX, series.getX(i));
                if (!renderer.isMinYSet()) minY = Math.min(minY, series.getY(i));
                if (!renderer.isMaxYSet()) maxY = Math.max(maxY, series.getY(i));
            }
        }
        double spanX = maxX > minX ? maxX - minX : 1, spanY = maxY > minY ? maxY - minY : 1;
        for (int s = 0; s < dataset.getSeriesCount(); s++)
        {
            XYSeries series = dataset.getSeriesAt(s);
            paint.setColor(renderer.getSeriesRendererAt(s).getColor());
            for (int i = 0; i < series.getItemCount(); i++)
            {
                float x = (float) ((series.getX(i) - minX) / spanX * getWidth());
                float y = (float) ((1 - (series.getY(i) - minY) / spanY) * getHeight());
                canvas.drawCircle(x, y, renderer.getPointSize(), paint);
            }
        }
    }
}
