// Stand-in for the org.achartengine chart library (not served by Maven Central): only the members this app calls.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds chart views.
 */
public final class ChartFactory {

    private ChartFactory() {
    }

    /**
     * Returns a View that draws the dataset as upright bars with the renderer's settings. The only
     * type is BarChart.Type.DEFAULT.
     */
    public static View getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                       XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new BarChartView(context, dataset, renderer);
    }
}
