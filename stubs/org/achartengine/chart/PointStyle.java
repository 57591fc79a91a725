/*
 * Stand-in for achartengine's point styles (see ChartFactory); the plain renderer draws every
 * style as a dot.
 */
package org.achartengine.chart;

public enum PointStyle
{
    POINT
}
