// Stand-in for the org.achartengine chart library (not served by Maven Central): only the members this app calls.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Settings of a whole XY chart: texts, colours, margins, labels and the visible ranges. Zoom,
 * pan, scroll, orientation and legend fitting are only stored.
 */
public class XYMultipleSeriesRenderer {

    /**
     * Only HORIZONTAL exists in this stub; the library's Orientation also has VERTICAL, which
     * turns the chart.
     */
    public enum Orientation {
        HORIZONTAL
    }

    private float axisTitleTextSize = 12;
    private float chartTitleTextSize = 15;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private int legendHeight = 0;
    private final List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<SimpleSeriesRenderer>();
    /** Text labels by x value; adding a label at an x that already has one replaces it. */
    private final SortedMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    /** Top, left, bottom, right, in pixels. */
    private int[] margins = { 20, 30, 10, 20 };
    private int xLabels = 5;
    private int yLabels = 5;
    private boolean showGridX;
    private boolean showCustomTextGrid;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private double barSpacing = 0;
    private boolean antialiasing = true;
    private boolean applyBackgroundColor;
    private boolean inScroll;
    /**
     * Zoom and pan settings are only stored here, since this stub's chart view ignores touches;
     * the library's view zooms and pans within these flags and limits.
     */
    private boolean zoomEnabledX = true, zoomEnabledY = true;
    private double[] zoomLimits;
    private boolean panEnabledX = true, panEnabledY = true;
    private double[] panLimits;
    private Orientation orientation = Orientation.HORIZONTAL;
    private String chartTitle;
    private String xTitle;
    private String yTitle;
    /** NaN until set: the view then takes the range from the data. */
    private double xAxisMin = Double.NaN, xAxisMax = Double.NaN;
    private double yAxisMin = Double.NaN, yAxisMax = Double.NaN;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    /**
     * Stored only: the legend here takes its height from setLegendHeight, or twice the legend text
     * size when that is zero. The library can instead size the legend to fit its text when this
     * flag is set.
     */
    private boolean fitLegend;
    private boolean showLegend = true;

    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    public void setLegendHeight(int height) { legendHeight = height; }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) { seriesRenderers.add(renderer); }
    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public void setMargins(int[] margins) { this.margins = margins; }

    public void setXLabels(int count) { xLabels = count; }
    public void setYLabels(int count) { yLabels = count; }
    /** Grid lines parallel to the X axis, one at each numeric Y label. */
    public void setShowGridX(boolean show) { showGridX = show; }
    /** Vertical grid lines at the x text labels. */
    public void setShowCustomTextGrid(boolean show) { showCustomTextGrid = show; }
    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }

    /** Gap between neighbouring bars, as a fraction of the bar width. */
    public void setBarSpacing(double spacing) { barSpacing = spacing; }
    public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public void setInScroll(boolean inScroll) { this.inScroll = inScroll; }

    public void setZoomEnabled(boolean x, boolean y) { zoomEnabledX = x; zoomEnabledY = y; }
    public void setZoomLimits(double[] limits) { zoomLimits = limits; }
    public void setPanEnabled(boolean x, boolean y) { panEnabledX = x; panEnabledY = y; }
    public void setPanLimits(double[] limits) { panLimits = limits; }

    /** xMin, xMax, yMin, yMax. */
    public void setRange(double[] range) {
        xAxisMin = range[0];
        xAxisMax = range[1];
        yAxisMin = range[2];
        yAxisMax = range[3];
    }

    public void setOrientation(Orientation orientation) { this.orientation = orientation; }
    public void setChartTitle(String title) { chartTitle = title; }
    public void setXTitle(String title) { xTitle = title; }
    public void setYTitle(String title) { yTitle = title; }

    public void setXAxisMin(double min) { xAxisMin = min; }
    public void setXAxisMax(double max) { xAxisMax = max; }
    public void setYAxisMin(double min) { yAxisMin = min; }
    public void setYAxisMax(double max) { yAxisMax = max; }

    public void setAxesColor(int color) { axesColor = color; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public void setGridColor(int color) { gridColor = color; }
    public void setFitLegend(boolean fit) { fitLegend = fit; }
    public void setShowLegend(boolean show) { showLegend = show; }

    // Getters read by the chart view.
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    public float getChartTitleTextSize() { return chartTitleTextSize; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public float getLegendTextSize() { return legendTextSize; }
    public int getLegendHeight() { return legendHeight; }
    public int getSeriesRendererCount() { return seriesRenderers.size(); }
    public SimpleSeriesRenderer getSeriesRendererAt(int index) { return seriesRenderers.get(index); }
    public SortedMap<Double, String> getXTextLabels() { return xTextLabels; }
    public int[] getMargins() { return margins; }
    public int getXLabels() { return xLabels; }
    public int getYLabels() { return yLabels; }
    public boolean isShowGridX() { return showGridX; }
    public boolean isShowCustomTextGrid() { return showCustomTextGrid; }
    public Paint.Align getXLabelsAlign() { return xLabelsAlign; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public double getBarSpacing() { return barSpacing; }
    public boolean isAntialiasing() { return antialiasing; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public String getChartTitle() { return chartTitle; }
    public String getXTitle() { return xTitle; }
    public String getYTitle() { return yTitle; }
    public double getXAxisMin() { return xAxisMin; }
    public double getXAxisMax() { return xAxisMax; }
    public double getYAxisMin() { return yAxisMin; }
    public double getYAxisMax() { return yAxisMax; }
    public int getAxesColor() { return axesColor; }
    public int getLabelsColor() { return labelsColor; }
    public int getGridColor() { return gridColor; }
    public boolean isShowLegend() { return showLegend; }
}
