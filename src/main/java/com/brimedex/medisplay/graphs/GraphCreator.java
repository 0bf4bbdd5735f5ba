/*
 * Holds the shared chart setup for AChartEngine bar-style statistics screens. prepareBarGraph
 * creates the XYMultipleSeriesRenderer and sets titles, margins, thinned X text labels and a fixed
 * pan range. It also stores the per-bar eventValues array that subclasses fill and plot.
 * Subclasses supply the dataset builders, the parsing of DriveStatistics into eventValues and
 * totals, and the summary getters. The renderer and eventValues are null until prepareBarGraph
 * runs, so it has to come before any code that reads them; setYTitle later reads the Y maximum
 * left on the renderer to choose an hours or minutes suffix.
 */
package com.brimedex.medisplay.graphs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.brimedex.engine.Constants;
import com.brimedex.engine.DriveStatistics;
import com.brimedex.medisplay.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Abstract class for Graph generation. It uses AchartEngine library for creating the charts.
 */
public abstract class GraphCreator {

    //Charts attributes
    protected final int[] color = { Color.GREEN };
    /**
     * Built fresh by each prepareBarGraph call; subclasses read and adjust it after that.
     */
    protected XYMultipleSeriesRenderer renderer;
    /**
     * Paired by index with the colors passed to setRenderer, so it needs at least as many entries
     * as those colors.
     */
    protected final PointStyle[] style;

    /**
     * Alpha 0 makes the axis lines fully transparent, while labels, bars and grid use alpha 255.
     */
    private static final int AXES_COLOR = Color.argb(0, 102, 102, 102);
    private static final int LABELS_COLOR = Color.argb(255, 195, 195, 195);
    private static final int BAR_COLOR = Color.argb(255, 138, 195, 2);
    private static final int GRID_COLOR = Color.argb(255, 102, 102, 102);
    /**
     * Indexes into the two-element arrays returned by getMinMax and getMinMaxInt.
     */
    private static final int MIN = 0;
    private static final int MAX = 1;

    /**
     * prepareBarGraph copies the X bounds from getMinMaxInt; Y_MAX is set by the subclass's
     * parsing, and Y_MIN stays 0 here.
     */
    protected long X_MIN = 0;
    protected long X_MAX = 0;
    protected long Y_MIN = 0;
    protected double Y_MAX = 0;
    /**
     * Base Y title set by prepareBarGraph; setYTitle appends a unit suffix to it in place.
     */
    private String yAxisTitle;

    private Context context;

    protected final String[] legend;

    /**
     * One value per bar, indexed from 0; taken from the caller's array in prepareBarGraph and
     * filled by the subclass's parsing.
     */
    protected int[] eventValues;
    protected List<Double> axisY;
    protected List<Date> axisX;
    protected DriveStatistics[] ds;

    /**
     * Only axisX, style, legend and context are set here; size is just the initial capacity of
     * axisX.
     */
    public GraphCreator(PointStyle[] _style, String[] _legend, Context _context, int size){
        axisX = new ArrayList<Date>(size);
        style = _style;
        legend = _legend;
        context = _context;
    }

    abstract protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date> xValues);
    abstract protected XYMultipleSeriesDataset buildBarDateDataset(String[] titles, int[] xValues);

    public void prepareBarGraph(Context context, int type, String chartTitle, String xTitle, String _yTitle, int maxY, int[] _eventValues, int period, boolean zoomable, String[] xLabels, int[] xIndexes){
        int from = MIN;
        // The pan range runs from 0 to one past the number of label positions, leaving a unit of
        // room either side. For example, 31 indexes give 0..32 around bars at 1..31.
        int to = xIndexes.length + 1;
        axisY = new ArrayList<Double>();
        eventValues = _eventValues;
        // setBarChartSettings reads X_MIN and X_MAX, so they are set before it runs; setRange at
        // the end replaces these axis bounds.
        int[] minMax = getMinMaxInt();
        X_MAX = minMax[MAX];
        X_MIN = minMax[MIN];
        String typeTitle = Constants.setTitlesTypes(type);
        String yTitle = Constants.isDuration(type);
        yAxisTitle = yTitle;
        // The renderer field must hold the new renderer before setBarChartSettings, which writes
        // into it.
        renderer = buildBarRenderer();
        setBarChartSettings(typeTitle + " " + chartTitle, xTitle, yTitle, AXES_COLOR, LABELS_COLOR);
        Paint p = new Paint();
        float totalSize = 0;
        // The available axis length is the screen width minus the left and right chart margins, in
        // pixels.
        float pixels = (float) context.getResources().getDisplayMetrics().widthPixels;
        float axisLength = pixels - context.getResources().getDimension(R.dimen.StatLeftMargin) -
                                                             context.getResources().getDimension(R.dimen.StatRightMargin);
        float labelTextSize = context.getResources().getDimension(R.dimen.LabelTextSize);
        p.setTextSize(labelTextSize);
        for (int k = 0; k < xLabels.length; k++) {
            totalSize += p.measureText(xLabels[k]);
        }
        // Each gap between the period labels is counted as 5 pixels of extra width.
        totalSize += (period - 1) * 5;
        // delta is the label step: 1 when all labels fit, otherwise the overflow ratio rounded
        // down plus one. For example, 1200 px of labels on a 500 px axis gives (int)(2.4 + 1) = 3,
        // so every third label is shown.
        int delta = totalSize <= axisLength ? 1 : (int)((totalSize / axisLength) + 1);
        // Position xLabels.length always gets a label, and the loop below starts at that same
        // position before stepping left by delta. Position i shows xLabels[xIndexes[i - 1]], so
        // each entry of xIndexes must be a valid index into xLabels.
        renderer.addXTextLabel(xLabels.length, xLabels[xIndexes[xLabels.length - 1]]);
        for (int i = xLabels.length; i > 0; i = i - delta) {
            renderer.addXTextLabel((i), xLabels[xIndexes[i - 1]]);
        }
        int Top = (int)context.getResources().getDimension(R.dimen.StatTopMargin);
        int Bottom = (int)context.getResources().getDimension(R.dimen.StatBottomMargin);
        int Left = (int)context.getResources().getDimension(R.dimen.StatLeftMargin);
        int Right = (int)context.getResources().getDimension(R.dimen.StatRightMargin);
        // AChartEngine takes margins in top, left, bottom, right order, so the resource values are
        // reordered here.
        renderer.setMargins(new int[] {Top, Left, Bottom, Right});
        // Zero automatic X labels leaves only the custom text labels added above.
        renderer.setXLabels(0);
        renderer.setYLabels(10);
        renderer.setShowGridX(true);
        renderer.setShowCustomTextGrid(false);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setBarSpacing(0.25);
        renderer.setAntialiasing(true);
        renderer.setApplyBackgroundColor(false);
        renderer.setInScroll(true);
        renderer.setZoomEnabled(false, false);
        // Zoom is off, but the zoom limits, pan limits and visible range are all pinned to the
        // 0..to X span, so panning stays on the bars. The Y values here are 0, and the Y maximum
        // is set afterwards by the subclass's parsing.
        renderer.setZoomLimits(new double[] {0, to-from, 0, 0});
        renderer.setPanEnabled(true, false);
        renderer.setPanLimits(new double[] {0, to-from, 0, 0});
        renderer.setRange(new double[] {0, to-from, 0, 0});
    }

    /**
     * Line-chart counterpart of buildBarRenderer, with one series renderer per color.
     */
    private XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        setRenderer(renderer, colors, styles);
        return renderer;
    }

    /**
     * Text sizes come from dimension resources, and a single series renderer in BAR_COLOR serves
     * the one bar series that the dataset holds.
     */
    private XYMultipleSeriesRenderer buildBarRenderer() {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setAxisTitleTextSize(context.getResources().getDimension(R.dimen.AxisTitleTextSize));
        renderer.setChartTitleTextSize(context.getResources().getDimension(R.dimen.ChartTitleTextSize));
        renderer.setLabelsTextSize(context.getResources().getDimension(R.dimen.LabelTextSize));
        renderer.setLegendTextSize(context.getResources().getDimension(R.dimen.LegendTextSize));
        renderer.setLegendHeight(50);
        int length = 1;
        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(BAR_COLOR);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }

    /**
     * Uses fixed pixel sizes and margins rather than resources. styles is read at the same index
     * as colors, so a shorter styles array throws ArrayIndexOutOfBoundsException.
     */
    private void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {
        renderer.setAxisTitleTextSize(20);
        renderer.setChartTitleTextSize(20);
        renderer.setLabelsTextSize(16);
        renderer.setLegendTextSize(20);
        renderer.setMargins(new int[] { 40, 35, 30, 30 });
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            r.setLineWidth(3);
            r.setGradientEnabled(true);
            r.setFillBelowLine(true);
            r.setFillPoints(true);
            renderer.addSeriesRenderer(r);
        }

    }

    /**
     * setLabelsColor is called twice; the later call with LABELS_COLOR is the one that takes
     * effect.
     */
    private void setBarChartSettings(String title, String xTitle, String yTitle, int axesColor, int labelsColor) {
        renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(X_MIN);
        renderer.setXAxisMax(X_MAX);
        renderer.setYAxisMin(Y_MIN);
        renderer.setYAxisMax(Y_MAX);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
        renderer.setGridColor(GRID_COLOR);
        renderer.setLabelsColor(LABELS_COLOR);
        renderer.setFitLegend(false);
        renderer.setShowLegend(false);
    }

    abstract public View createGraph();
    abstract public boolean parseDriveStatistics(int eventType);

    /**
     * Converts milliseconds to hours or minutes by dividing by the matching constant. The int
     * argument limits input to about 24.8 days of milliseconds.
     */
    protected double getTime(int timeInMillis, boolean isHours){
        double result = 0;
        if(isHours)
            result = ((double)timeInMillis / Constants.MILLIS_TO_HOURS);
        else
            result = ((double)timeInMillis / Constants.MILLIS_TO_MINUTES);
        return result;
    }

    /**
     * Picks the unit by comparing the renderer's current Y maximum with the hours constant, then
     * appends the suffix to yAxisTitle. Because it appends, a second call without a new
     * prepareBarGraph adds a second suffix. Callers pass the return value to getTime to convert
     * values.
     */
    protected boolean setYTitle(){
        double yMax = renderer.getYAxisMax();
        boolean isHours = false;
        if(yMax >= Constants.MILLIS_TO_HOURS){ //hours
            yAxisTitle += "(hours)";
            isHours = true;
        }
        else{ //minutes
            yAxisTitle += "(minutes)";
        }
        renderer.setYTitle(yAxisTitle);
        return isHours;
    }

    public Context getContext(){
        return this.context;
    }

    /**
     * Linear scan of axisX for the earliest and latest time; axisX must be non-empty, because
     * element 0 seeds both bounds.
     */
    private long[] getMinMax() {
        long min = axisX.get(0).getTime();
        long max = axisX.get(0).getTime();
        for (int i = 0; i < axisX.size(); i++)
        {
            if (max < axisX.get(i).getTime())
                max = axisX.get(i).getTime();
            if (min > axisX.get(i).getTime())
                min = axisX.get(i).getTime();
        }
        return new long[] { min, max };
    }

    /**
     * Returns fixed bounds 0 and 11 rather than values computed from data.
     */
    private int[] getMinMaxInt() {
        int min = 0;
        int max = 11;
        return new int[]{min, max};
    }

    abstract public double getDistance();

    abstract public int getTotalEvents();

    abstract public int getSliEvents();

    abstract public double getHmwDistance();

    abstract public long getTotalEventDuration();

    abstract public double getAvgSpeed();

    abstract public long getStationary();

    abstract public long getDuration();

}
