/*
 * Stand-in for achartengine's series of (x, y) points (see ChartFactory).
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYSeries
{
    private final ArrayList<double[]> points = new ArrayList<>();

    /**
     * The title and scale number only label the series in the real library.
     */
    public XYSeries(String title, int scaleNumber)
    {
    }

    public synchronized void add(double x, double y)
    {
        points.add(new double[] {x, y});
    }

    public synchronized void clear()
    {
        points.clear();
    }

    public synchronized int getItemCount()
    {
        return points.size();
    }

    public synchronized double getX(int index)
    {
        return points.get(index)[0];
    }

    public synchronized double getY(int index)
    {
        return points.get(index)[1];
    }
}
