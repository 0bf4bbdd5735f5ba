/*
 * Charts one monthly statistic, picked by an event code, as twelve bars running from eleven months
 * ago to the current month. parseDriveStatistics must run first: it loads the yearly
 * DriveStatistics, copies one value per month into eventValues, adds to the running totals, sets
 * isDuration and sizes the Y axis. createGraph then calls buildBarDateDataset, which walks
 * monthIndexes so the bars follow calendar order ending at today's month. The getters read the
 * totals that parseDriveStatistics built up.
 */
package com.brimedex.medisplay.graphs;

import android.content.Context;
import android.view.View;

import com.brimedex.engine.Constants;
import com.brimedex.engine.DriveStatistics;
import com.brimedex.medisplay.utils.DBManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

public class YearGraph extends GraphCreator {

    /**
     * Each index matches a Calendar.MONTH value, with JANUARY as 0, so months[monthIndexes[i]]
     * labels the bar at x = i + 1.
     */
    private final static String[] months = new String[]{"Jan",
            "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
            "Nov", "Dec"};

    /**
     * These fields have no reset, so every parseDriveStatistics call adds to them; totalDuration
     * grows only for HMW_EVT and SLI_EVT.
     */
    long totalDuration;
    long duration = 0;
    long stationary = 0;
    double distance = 0;
    int totalEvents = 0;
    int sliEvents = 0;
    int hmwEvents = 0;
    double hmwCounter = 0;
    double hmwDistance = 0;
    boolean isDuration = false;
    protected int[] monthIndexes = new int[12]; //To scale and present a complete successive months graph
    {
        Calendar cal  = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH); //get actual month
        // The array fills from the end, so the current month sits at index 11. In March (2) it
        // holds 3,4,...,11,0,1,2, which is April to March.
        for (int i = 11; i >= 0 ; i--) {
            monthIndexes[i] = month;
            // Stepping back from January gives -1, which wraps to Calendar.DECEMBER (11).
            month = (--month < 0) ? Calendar.DECEMBER : month; //create an array with actual and 11 past months
        }
    }


    public YearGraph(PointStyle[] style, String[] legend, Context context, int size) {
        super(style, legend, context, size);
    }

    public String[] getMonthNames() {
        return months;
    }

    public int[] getMonthIndexes() {
        return monthIndexes;
    }

    @Override
    public View createGraph() {
        return ChartFactory.getBarChartView(super.getContext(), buildBarDateDataset(legend,monthIndexes), renderer, BarChart.Type.DEFAULT);
    }

    /**
     * Pairs the k-th date with eventValues[k] by position, not by month, so xValues may hold no
     * more dates than eventValues has entries.
     */
    @Override
    protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date> xValues) {

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        TimeSeries series = new TimeSeries(titles[0]);
        int seriesLength = xValues.size();

        for (int k = 0; k < seriesLength; k++) {
            series.add(xValues.get(k), eventValues[k]);
        }
        dataset.addSeries(series);
        return dataset;
    }

    /**
     * Bars sit at x = 0 to 11 with no padding, and the y value is eventValues[xValues[k]].
     * Durations always go through getTime with false as the hours flag.
     */
    protected XYMultipleSeriesDataset buildDateDatasetNumeric(String[] titles, int[] xValues) {

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        TimeSeries series = new TimeSeries(titles[0]);
        int seriesLength = xValues.length;

        List<Double> xVals = new ArrayList<Double>(12);
        // Exactly twelve entries are copied, so xValues needs at least twelve, and the later loop
        // reads only that many.
        for (int i = 0; i < 12; i++) {
            xVals.add((double) xValues[i]);

        }

        for (int k = 0; k < seriesLength; k++) {
            series.add(k,  !isDuration?
                    eventValues[(int) Math.round(xVals.get(k))] :
                    getTime(eventValues[(int) Math.round(xVals.get(k))], false));


        }

        dataset.addSeries(series);
        return dataset;
    }

    /**
     * Same as the week version, but over twelve monthly entries indexed by month number. Totals
     * keep adding across calls and isDuration never returns to false.
     */
    @Override
    public boolean parseDriveStatistics(int event) {

        DBManager dbm = new DBManager(super.getContext());
        DriveStatistics[] ds;
        int max = 0;
        // The loops below read ds[0] to ds[11], and the bars look up eventValues by month number,
        // so ds[i] is taken as month i.
        ds = dbm.getYearStatistics(Constants.YEAR, System.currentTimeMillis(), false);

        // Any other event code leaves eventValues as it was and keeps max at 0.
        switch (event) {

            case Constants.LDW_EVT:
                for (int i = 0; i < 12; i++) {
                    if (ds[i].getLdwCount() > max)
                        max = ds[i].getLdwCount();
                    eventValues[i] = ds[i].getLdwCount();
                    totalEvents += ds[i].getLdwCount();

                    duration += ds[i].getDriveDuration();
                    stationary += ds[i].getStationaryTime();
                    distance += ds[i].getDriveDistance();
                }
                break;
            case Constants.FCW_EVT:
                for (int i = 0; i < 12; i++) {
                    if (ds[i].getFcwCount() > max)
                        max = ds[i].getFcwCount();
                    eventValues[i] = ds[i].getFcwCount();
                    totalEvents += ds[i].getFcwCount();
                    duration += ds[i].getDriveDuration();
                    stationary += ds[i].getStationaryTime();
                    distance += ds[i].getDriveDistance();
                }
                break;
            case Constants.HMW_EVT:
                for (int i = 0; i < 12; i++) {
                    if (ds[i].getHmwDuration() > max)
                        max = (int) ds[i].getHmwDuration();
                    eventValues[i] = (int) ds[i].getHmwDuration();
                    totalDuration += ds[i].getHmwDuration();
                    duration += ds[i].getDriveDuration();
                    stationary += ds[i].getStationaryTime();
                    distance += ds[i].getDriveDistance();
                    hmwEvents += ds[i].getHmwEvts();
                    hmwDistance += ds[i].getHmwDistance();
                    hmwCounter += ds[i].getHmwCounter();
                    // Setting isDuration inside the loop ends with the same value as setting it
                    // after the loop.
                    isDuration = true;
                }
                break;
            case Constants.PCW_EVT:
                for (int i = 0; i < 12; i++) {
                    if (ds[i].getPcwCount() > max)
                        max = ds[i].getPcwCount();
                    eventValues[i] = ds[i].getPcwCount();
                    totalEvents += ds[i].getPcwCount();
                    duration += ds[i].getDriveDuration();
                    stationary += ds[i].getStationaryTime();
                    distance += ds[i].getDriveDistance();
                }
                break;
            case Constants.SLI_EVT:
                for (int i = 0; i < 12; i++) {
                    if (ds[i].getSliDuration() > max)
                        max = (int) ds[i].getSliDuration();
                    eventValues[i] = (int) ds[i].getSliDuration();
                    totalDuration += ds[i].getSliDuration();
                    duration += ds[i].getDriveDuration();
                    stationary += ds[i].getStationaryTime();
                    distance += ds[i].getDriveDistance();
                    sliEvents += ds[i].getSliEvts();
                    hmwCounter += ds[i].getHmwCounter();
                    isDuration = true;
                }
                break;
        }
        Y_MAX = max;
        if (isDuration) {
            // The duration maximum is converted with MILLIS_TO_MINUTES. A value of 0 becomes 1, so
            // the axis still ends at ceil(1.33) = 2. A 30-minute peak gives ceil(30 + 9.9) = 40.
            double yMaxMinutes = Y_MAX / Constants.MILLIS_TO_MINUTES;
            if(yMaxMinutes == 0) {
                yMaxMinutes = 1;
            }
            renderer.setYAxisMax(Math.ceil(yMaxMinutes + (yMaxMinutes * 0.33)));
        }
        else {

            // Counts get a third of headroom, so 7 becomes ceil(9.31) = 10. With no events the
            // axis ends at 5.
            renderer.setYAxisMax(Y_MAX == 0 ? 5 : Math.ceil(Y_MAX + (Y_MAX * 0.33)));
        }


        return isDuration;
    }

    /**
     * xValues is expected to be monthIndexes. Each bar's height is eventValues for that month
     * number, not for its position in the array.
     */
    @Override
    protected XYMultipleSeriesDataset buildBarDateDataset(String[] titles, int[] xValues) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        List<Double> xVals = new ArrayList<Double>(xValues.length+2);

        int seriesLength = xValues.length;
        XYSeries series = new XYSeries(titles[0]);

        // With a 0 at both ends, the list holds twelve months between positions 1 and 12.
        xVals.add(0.0);

            /*
			 * we have to add 2 empty bars in order the bars will show up,
			 * hence we have to add 0 in the x axis
			 */
        for (int i = 0; i < seriesLength; i++) {
            xVals.add((double) xValues[i]);
        }

        xVals.add(0.0);
        boolean isHours = false;
        if(isDuration){
             // The boolean from setYTitle is passed to getTime as its hours flag, so the bar
             // values and the axis title use the same unit.
             isHours = setYTitle();

        }

        // The padding entries at both ends are skipped. Bar k at x = k shows eventValues for the
        // month in monthIndexes at position k-1.
        for (int k = 1; k < xVals.size() - 1; k++) {
            series.add(k, !isDuration?
                    eventValues[(int) Math.round(xVals.get(k))] :
                    getTime(eventValues[(int) Math.round(xVals.get(k))], isHours));
        }
        dataset.addSeries(series);
        return dataset;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getStationary() {
        return stationary;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    /**
     * Distance is divided by driving time in hours, so 120 over 7,200,000 ms gives 60.
     */
    @Override
    public double getAvgSpeed() {
        // the mean over the period: total distance over total driving hours
        return duration == 0 ? 0 : distance / (duration / 3600000.0);
    }

    @Override
    public int getTotalEvents() {
        return totalEvents;
    }

    @Override
    public long getTotalEventDuration() {
        return totalDuration;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getSliEvents() {
        return sliEvents;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getHmwDistance() {
        // Gives the mean hmwDistance per hmwCounter unit, and 0 when no counter has been added
        // yet. SLI_EVT also adds to hmwCounter but not to hmwDistance.
        return (hmwCounter != 0) ? (hmwDistance / hmwCounter) : 0;
    }


}
