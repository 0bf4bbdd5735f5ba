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
 * standard template for week graph
 *
 */
public class WeekGraph extends GraphCreator {

    /**
     * Labels are indexed 0 for Sun through 6 for Sat, and getWeekLabels returns this array as is.
     */
    private final static String[] WEEK_DAYS__ARRAY = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * This array is static, so every WeekGraph constructor rewrites the one shared array and all
     * instances see the latest ordering.
     */
    protected static int[] WEEK_DAYS_INDEXES = new int[7];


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


    /**
     * Fills WEEK_DAYS_INDEXES with the Date.getDay() index (0 for Sun) of each of the last seven
     * days, oldest first, from six days ago to today: it walks from seven days ago to yesterday,
     * and each day's DAY_OF_WEEK (1 for Sun) is the next day's getDay() index.
     */
    public WeekGraph(PointStyle[] style, String[] legend, Context context, int size) {
        super(style, legend, context, size);
        Calendar cl = Calendar.getInstance();
        long millis = cl.getTimeInMillis() - Constants.MILLIS_IN_WEEK; //get date of 7 days earlier
        cl.setTimeInMillis(millis);
        int day = cl.get(Calendar.DAY_OF_WEEK);
        for (int i = 0; i < 7; i++) {
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Saturday becomes 0, so
            // every entry is a 0..6 index into eventValues; a Wednesday start gives 4,5,6,0,1,2,3,
            // Thursday to Wednesday.
            if (day == 7) //means Saturday
                WEEK_DAYS_INDEXES[i] = 0;
            else
                WEEK_DAYS_INDEXES[i] = day;
            millis += Constants.MILLIS_IN_DAY; //add 1 day
            cl.setTimeInMillis(millis);
            day = cl.get(Calendar.DAY_OF_WEEK);
        }
        cl.setTimeInMillis(System.currentTimeMillis());
    }

    @Override
    public View createGraph() {
        return ChartFactory.getBarChartView(super.getContext(), buildBarDateDataset(legend, WEEK_DAYS_INDEXES), renderer, BarChart.Type.DEFAULT);
    }

    @Override
    protected XYMultipleSeriesDataset buildDateDataset(String[] titles,
                                                       List<Date> xValues) {

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        TimeSeries series = new TimeSeries(titles[0]);
        int seriesLength = xValues.size();

        // this is done to show the statistics collected by diffrent days

        for (int k = 0; k < seriesLength; k++) {

            // getDay returns 0 for Sunday through 6. When isDuration is set, values are scaled by
            // 1/60000, so 90000 becomes 1.5.
            series.add(xValues.get(k), !isDuration?
                    eventValues[xValues.get(k).getDay()] : getTime(eventValues[xValues.get(k).getDay()], false));
        }

        dataset.addSeries(series);
        return dataset;
    }


    /**
     * Copies one counter per day into eventValues and sets the Y axis maximum. Events 1 to 5 pick
     * LDW, FCW, HMW duration, PCW and SLI duration; any other value leaves eventValues alone and
     * the maximum at 0. Totals add onto the fields without a reset, so a second call adds to the
     * first, and isDuration stays true once set.
     */
    @Override
    public boolean parseDriveStatistics(int event) {
        DBManager dbm = new DBManager(super.getContext());
        DriveStatistics[] ds;
        int max = 0;
        // ds[0] to ds[6] are read below, so the result must hold at least seven entries.
        ds = dbm.getWeekStatistics(Constants.WEEK, System.currentTimeMillis(), false);

        switch (event) {
            case Constants.LDW_EVT:
                for (int i = 0; i < 7; i++) {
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
                for (int i = 0; i < 7; i++) {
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
                for (int i = 0; i < 7; i++) {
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
                }
                // Only events 3 and 5 set isDuration, which marks the series as durations for the
                // axis and the datasets.
                isDuration = true;
                break;
            case Constants.PCW_EVT:
                for (int i = 0; i < 7; i++) {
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
                for (int i = 0; i < 7; i++) {
                    if (ds[i].getSliDuration() > max)
                        max = (int) ds[i].getSliDuration();
                    eventValues[i] = (int) ds[i].getSliDuration();
                    totalDuration += ds[i].getSliDuration();
                    duration += ds[i].getDriveDuration();
                    stationary += ds[i].getStationaryTime();
                    distance += ds[i].getDriveDistance();
                    sliEvents += ds[i].getSliEvts();
                    hmwCounter += ds[i].getHmwCounter();
                }
                isDuration = true;
                break;
        }
        Y_MAX = max;
        if (isDuration) {
            // For durations, the maximum is scaled by 1/60000 and a zero becomes 1, then 33%
            // headroom is added and rounded up; a maximum of 90000 gives 1.5 and an axis of
            // ceil(1.995) = 2.
            double yMaxMinutes = Y_MAX / Constants.MILLIS_TO_MINUTES;
            if(yMaxMinutes == 0) {
                yMaxMinutes = 1;
            }
            renderer.setYAxisMax(Math.ceil(yMaxMinutes + (yMaxMinutes * 0.33)));
        }
        else {

            // For counts, the axis is 5 when every value is 0, otherwise 33% headroom rounded up;
            // a maximum of 6 gives ceil(7.98) = 8.
            renderer.setYAxisMax(Y_MAX == 0 ? 5 : Math.ceil(Y_MAX + (Y_MAX * 0.33)));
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
     * this is done so ad to build a bar chart that
     * counts as time accordingly
     */
    @Override
    protected XYMultipleSeriesDataset buildBarDateDataset(String[] titles, int[] xValues) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        // The two extra slots hold the 0.0 padding added at each end.
        List<Double> xVals = new ArrayList<Double>(xValues.length + 2);

        int seriesLength = xValues.length;
        XYSeries series = new XYSeries(titles[0]);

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
            // setYTitle is consulted only for duration series, and its result chooses getTime's
            // unit through isHours.
            isHours = setYTitle();

        }

        // Starting at 1 and stopping before the last entry means the padding values are never
        // plotted. Bars sit at x = 1..n in xValues order, each showing eventValues at that entry's
        // day index.
        for (int k = 1; k < (xVals.size() - 1); k++) {
            series.add(k, !isDuration ?
                    eventValues[(int) Math.round(xVals.get(k))] :
                    getTime(eventValues[(int) Math.round(xVals.get(k))], isHours));
        }
        dataset.addSeries(series);
        return dataset;
    }

    public String[] getWeekLabels() {
        return WEEK_DAYS__ARRAY;
    }

    public int[] getWeekLblIndexes() {
        return WEEK_DAYS_INDEXES;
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
        // This is the mean over hmwCounter, and it returns 0 when the counter is 0, so the
        // division never gives NaN or infinity.
        return (hmwCounter != 0) ? (hmwDistance / hmwCounter) : 0;
    }

}
