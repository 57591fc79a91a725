/*
 * Stand-in for achartengine, a chart renderer that no registry serves here. Only the members that
 * the app calls; see README.md.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory
{
    /**
     * This plain renderer draws the points as dots, so the smoothness is not used.
     */
    public static GraphicalView getCubeLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                     XYMultipleSeriesRenderer renderer, float smoothness)
    {
        return new GraphicalView(context, dataset, renderer);
    }
}
