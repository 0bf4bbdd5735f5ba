// Stand-in for the org.achartengine chart library (not served by Maven Central): only the members this app calls.
package org.achartengine.chart;

/**
 * Holds the bar chart type passed to ChartFactory.getBarChartView. The drawing itself is done by
 * the View that ChartFactory returns.
 */
public class BarChart {

    public enum Type {
        DEFAULT
    }

    private BarChart() {
    }
}
