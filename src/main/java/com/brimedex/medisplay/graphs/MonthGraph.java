/*
 * Builds the month statistics bar chart: 31 bars, one per day of the window that ends today. The
 * constructor fills the shared MONTH_DAYS_INDEXES with day-of-month indexes for that window.
 * parseDriveStatistics loads month DriveStatistics, copies the chosen event's per-day counts or
 * durations into eventValues, adds up totals and sets the Y axis maximum; createGraph then turns
 * eventValues into the bar series. parseDriveStatistics must run after prepareBarGraph has set
 * eventValues and the renderer, and before createGraph and the summary getters.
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

/**
 *   MonthGraph class represents month statistics screen.
 */
public class MonthGraph extends GraphCreator {

    /**
     * Two-digit day labels; index n holds day n + 1.
     */
    private static final String[] MONTH_DAYS_ARRAY = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10",
                        "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25",
                        "26", "27", "28", "29", "30", "31"};

    /**
     * Static, so each new MonthGraph rewrites the one array that all instances and callers share.
     */
    protected static int[] MONTH_DAYS_INDEXES = new int[31];

    /**
     * Running totals; parseDriveStatistics only adds to them, so calling it twice on one instance
     * counts every day twice.
     */
    long duration =  0, stationary =  0, totalDuration;
    int totalEvents = 0, sliEvents = 0, hmwEvents = 0;
    double distance = 0, hmwCounter = 0, hmwDistance = 0;
    /**
     * Set by the HMW and SLI cases; switches plotting and axis scaling from counts to time.
     */
    boolean isDuration = false;

    public MonthGraph(PointStyle[] _style, String[] _legend, Context _context, int size){
        super(_style, _legend, _context, size);
        // inserts month days to array
        Calendar cl = Calendar.getInstance();
        // Steps back 30 days so that the 31 days filled below end on today. roll changes only
        // DAY_OF_YEAR and does not carry into the year, so on 1 January the year is rolled back
        // first and the day then wraps to the last day of the previous year.
        for (int k = 0; k < 30; k++) {
            if(cl.get(Calendar.DAY_OF_YEAR) == 1)
                cl.roll(Calendar.YEAR, false);
            cl.roll(Calendar.DAY_OF_YEAR, false);
        }
        // For example, on 5 March in a non-leap year the window starts on 3 February. That gives
        // indexes 2 to 27 for 3 to 28 February, then 0 to 4 for 1 to 5 March.
        for (int i = 0; i < 31; i++) {
            int day = cl.get(Calendar.DAY_OF_MONTH);
            MONTH_DAYS_INDEXES[i] = day - 1;
            if(day == cl.getMaximum(Calendar.DAY_OF_YEAR))
                cl.roll(Calendar.YEAR, true);
            cl.roll(Calendar.DAY_OF_YEAR, true);
        }
        cl.setTimeInMillis(System.currentTimeMillis());
    }

    /**
     * createGraph method creates month statistics graph screen
     * @return View abstract method for preparing visual graph
     * @see GraphCreator
     */
    public View createGraph() {
        // The dataset is rebuilt on every call, so parseDriveStatistics has to have filled
        // eventValues first.
        return ChartFactory.getBarChartView(super.getContext(), buildBarDateDataset(super.legend, MONTH_DAYS_INDEXES), renderer, BarChart.Type.DEFAULT);
    }

    @Override
    protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date> xValues) {
        // Date-keyed variant: each date's value is looked up by its day of month, so eventValues
        // needs an entry for every day up to 31. Durations are plotted in minutes.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        TimeSeries series = new TimeSeries(titles[0]);
        int seriesLength = xValues.size();
        Calendar clTemp = Calendar.getInstance();
        for (int k = 0; k < seriesLength; k++) {
            clTemp.setTime(xValues.get(k));
            series.add(xValues.get(k),!isDuration ? eventValues[clTemp.get(Calendar.DAY_OF_MONTH)-1] : getTime(eventValues[clTemp.get(Calendar.DAY_OF_MONTH)-1], false));
        }
        dataset.addSeries(series);
        return dataset;
    }

    /**
     * parseDriveStatistics method
     * @param eventType checks what type of graph should be displayed
     * @return true if the graph values are durations
     */
    public boolean parseDriveStatistics(int eventType){
        // ds is read at indexes 0 to 30 in every case, so the month query must return at least 31
        // entries.
        DBManager db = new DBManager(super.getContext());
        DriveStatistics[] ds = db.getMonthStatistics(Constants.MONTH, System.currentTimeMillis(), false);
        int max = 0;
        // 1, 2 and 4 plot counts; 3 and 5 plot millisecond durations. Any other type leaves the
        // totals untouched and max at 0. getAvgSpeed takes the mean from distance and duration.
        switch(eventType){
            case Constants.LDW_EVT:
                for (int i = 0; i < 31; i++) {
                    if(ds[i].getLdwCount() > max)
                        max = ds[i].getLdwCount();
                    eventValues[i] = ds[i].getLdwCount();
                    totalEvents += ds[i].getLdwCount();
                    duration += ds[i].getDriveDuration();
                    stationary += ds[i].getStationaryTime();
                    distance += ds[i].getDriveDistance();
                }
                break;
            case Constants.FCW_EVT:
                for (int i = 0; i < 31; i++) {
                    if(ds[i].getFcwCount() > max)
                        max = ds[i].getFcwCount();
                    eventValues[i] = ds[i].getFcwCount();
                    totalEvents += ds[i].getFcwCount();
                    duration += ds[i].getDriveDuration();
                    stationary += ds[i].getStationaryTime();
                    distance += ds[i].getDriveDistance();
                }
                break;
            case Constants.HMW_EVT:
                for (int i = 0; i < 31; i++) {

                    // Durations are stored in eventValues as int milliseconds, and the int cast
                    // applies to both the maximum and the stored value.
                    if(ds[i].getHmwDuration() > max)
                        max = (int)ds[i].getHmwDuration();
                    eventValues[i] = (int)ds[i].getHmwDuration();
                    totalDuration += ds[i].getHmwDuration();
                    duration += ds[i].getDriveDuration();
                    stationary += ds[i].getStationaryTime();
                    distance += ds[i].getDriveDistance();
                    hmwEvents += ds[i].getHmwEvts();
                    hmwDistance += ds[i].getHmwDistance();
                    // hmwCounter is the divisor for getHmwDistance; the SLI case adds to it too.
                    hmwCounter += ds[i].getHmwCounter();
                    isDuration = true;
                }
                break;
            case Constants.PCW_EVT:
                for (int i = 0; i < 31; i++) {

                    if(ds[i].getPcwCount() > max)
                        max = ds[i].getPcwCount();
                    eventValues[i] = ds[i].getPcwCount();
                    totalEvents += ds[i].getPcwCount();
                    duration += ds[i].getDriveDuration();
                    stationary += ds[i].getStationaryTime();
                    distance += ds[i].getDriveDistance();
                }
                break;
            case Constants.SLI_EVT:
                for (int i = 0; i < 31; i++) {
                    if(ds[i].getSliDuration() > max)
                        max = (int)ds[i].getSliDuration();
                    eventValues[i] = (int)ds[i].getSliDuration();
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
        // The Y maximum is padded by a third and rounded up. Counts with a top day of 12 give
        // ceil(15.96) = 16, and an all-zero count chart gets 5. For durations the top is first
        // turned into minutes, with 0 replaced by 1, so a 6-minute peak gives ceil(7.98) = 8.
        Y_MAX = max;
        if(isDuration){
            double yMaxMinutes = Y_MAX / Constants.MILLIS_TO_MINUTES;
            if(yMaxMinutes == 0)
                yMaxMinutes = 1;
            renderer.setYAxisMax(Math.ceil(yMaxMinutes + yMaxMinutes * 0.33));
        }
        else{
            renderer.setYAxisMax(Y_MAX == 0 ? 5 : Math.ceil(Y_MAX + Y_MAX * 0.33));
        }
        return isDuration;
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
     * For example, 120 distance over 7,200,000 ms (2 hours) gives 60.
     */
    @Override
    public double getAvgSpeed() {
        // the mean over the period: total distance over total driving hours
        return duration == 0 ? 0 : distance / (duration / 3600000.0);
    }

    /**
     * Filled only by the LDW, FCW and PCW cases; duration types leave it 0.
     */
    @Override
    public int getTotalEvents(){
        return totalEvents;
    }

    /**
     * Filled only by the HMW and SLI cases; count types leave it 0.
     */
    @Override
    public long getTotalEventDuration() {
        return totalDuration;
    }
    
    /**
     * Builds one XYSeries with bars at x = 31 down to 1, where bar k shows eventValues[k - 1].
     * This matches prepareBarGraph, where position k carries the label chosen by xIndexes[k - 1].
     */
    @Override
    protected XYMultipleSeriesDataset buildBarDateDataset(String[] titles, int[] xValues) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        List<Double> xVals = new ArrayList<Double>(xValues.length + 2);
        int seriesLength = xValues.length;
        XYSeries series = new XYSeries(titles[0]);
        xVals.add((double)0);
        for(int i = 0; i < seriesLength; i++){
            xVals.add((double)xValues[i]);
        }
        xVals.add((double)0);
        boolean isHours = false;
        // For durations, setYTitle picks hours or minutes from the renderer's Y maximum and
        // appends the unit to the axis title, so this should run once per prepared chart. Counts
        // are plotted unchanged.
        if(isDuration){
            isHours = setYTitle();
        }
        for (int k = 31; k > 0; k--) {
            series.add(k,!isDuration ? eventValues[k - 1] : getTime(eventValues[k-1], isHours));
        }
        dataset.addSeries(series);
        return dataset;
    }


    /**
     * Returns the shared static arrays themselves, so any change a caller makes is seen by every
     * MonthGraph.
     */
    public String[] getMonthLabels() { 
        return MONTH_DAYS_ARRAY;
    }

    public int[] getMonthLblIndexes() {
        return MONTH_DAYS_INDEXES;
    }

    /**
     * Filled only by the SLI case; other event types leave it 0.
     */
    @Override
    public int getSliEvents() {
        return sliEvents;
    }

    /**
     * Average HMW distance per counter unit; returns zero when no counter was recorded, which
     * avoids dividing by zero.
     */
    @Override
    public double getHmwDistance(){
        return hmwCounter != 0 ? (hmwDistance / hmwCounter) : 0;
    }
    
}
