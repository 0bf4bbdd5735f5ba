/*
 * Builds a 24-bar chart of the last day for one event type, one bar per hour, ending at the
 * current hour. parseDriveStatistics must run before createGraph. It loads per-hour statistics
 * through DBManager, fills eventValues and the running totals, sets the Y-axis ceiling and decides
 * whether bars show counts or durations. createGraph then orders the bars by HOURS_INDEXES and
 * reads each bar's height from eventValues by hour of day, and the getters expose the totals for
 * the summary text.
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

public class DayGraph extends GraphCreator {
	private static final String[] HOURS_ARRAY = {"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00",
		"07:00","08:00", "09:00","10:00", "11:00", "12:00", "13:00", "14:00", "15:00",
		"16:00", "17:00", "18:00", "19:00", "20:00","21:00", "22:00", "23:00"};
	/**
	 * Static, so every new DayGraph overwrites the hour order that all instances see.
	 */
	protected static int[] HOURS_INDEXES = new int[24];
	List<Date> dates = new ArrayList<Date>();
	/**
	 * Running totals summed over the 24 hours by parseDriveStatistics; they start at zero for each
	 * instance and each call adds to them.
	 */
	long duration = 0, stationary = 0;
	double distance = 0;
	int totalEvents = 0, sliEvents = 0, hmwEvents = 0;
	long totalDuration;
	double hmwCounter = 0, hmwDistance = 0;
	boolean isDuration = false;

	
	public DayGraph(PointStyle[] _style, String[] _legend, Context _context, int size) {
		super(_style, _legend, _context, size);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Calendar is lenient, so going back 23 hours can cross midnight: at 14:xx this sets -9,
		// which becomes 15:00 on the previous day.
		c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) - 23);
		int hour_of_day = c.get(Calendar.HOUR_OF_DAY);
		for(int i = 0; i < 24; i++){
			HOURS_INDEXES[i] = hour_of_day;
			// roll wraps within the day without changing the date, so at 14:xx the order is 15,
			// 16, ..., 23, 0, ..., 14 and the last bar is the current hour.
			c.roll(Calendar.HOUR_OF_DAY, true);
			hour_of_day = c.get(Calendar.HOUR_OF_DAY);
		}
		c.setTimeInMillis(System.currentTimeMillis());
	}
	

	@Override
	public View createGraph() {		
		return ChartFactory.getBarChartView(super.getContext(), 
				buildBarDateDataset(super.legend, HOURS_INDEXES), super.renderer, BarChart.Type.DEFAULT);
	}

	@Override
	protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date> xValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		TimeSeries series = new TimeSeries(titles[0]);
		int seriesLength = xValues.size();
		for (int k = 0; k < seriesLength; k++) {
			// Indexes eventValues by the Date's hour of day; for duration graphs the raw
			// millisecond value goes through getTime with false.
			series.add(xValues.get(k), !isDuration?eventValues[xValues.get(k).getHours()]:getTime(eventValues[xValues.get(k).getHours()], false));
		}
		dataset.addSeries(series);
		return dataset;
	}

	@Override
	public boolean parseDriveStatistics(int eventType) {
		DBManager dbManager = new DBManager(super.getContext());
		// The loops below read ds[0] to ds[23], so the result needs at least 24 entries; slot i
		// goes to eventValues[i], which buildBarDateDataset later reads as hour i.
		DriveStatistics[] ds = dbManager.getStatistics(Constants.DAY, System.currentTimeMillis(), false);
		int max = 0;
		// An event type matching no case leaves max at 0 and isDuration false, so the axis gets
		// the default of 5 and false is returned.
		switch (eventType) {
		case Constants.LDW_EVT://LDW
			for(int i = 0; i < 24; i++){
				if(ds[i].getLdwCount() > max){
					max = ds[i].getLdwCount();
				}
				eventValues[i] = ds[i].getLdwCount();
				totalEvents+=ds[i].getLdwCount();
				duration+=ds[i].getDriveDuration();
				stationary+=ds[i].getStationaryTime();
				distance += ds[i].getDriveDistance();
			}
			break;
		case Constants.FCW_EVT://FCW
			for(int i = 0; i < 24; i++){
				if(ds[i].getFcwCount() > max){
					max = ds[i].getFcwCount();
				}
				eventValues[i] = ds[i].getFcwCount();
				totalEvents+=ds[i].getFcwCount();
				duration+=ds[i].getDriveDuration();
				stationary+=ds[i].getStationaryTime();
				distance += ds[i].getDriveDistance();
			}
			break;
		case Constants.HMW_EVT://HMW
			for(int i = 0; i < 24; i++){
				if(ds[i].getHmwDuration() > max){
					max = (int) ds[i].getHmwDuration();
				}
				eventValues[i] = (int) ds[i].getHmwDuration();
				// For HMW and SLI, totalDuration sums durations in milliseconds. isDuration marks
				// the graph as duration-based.
				totalDuration+= ds[i].getHmwDuration();
				duration+=ds[i].getDriveDuration();
				stationary+=ds[i].getStationaryTime();
				distance += ds[i].getDriveDistance();
				hmwEvents+=ds[i].getHmwEvts();
				hmwDistance+= ds[i].getHmwDistance();
				hmwCounter += ds[i].getHmwCounter();
				isDuration = true;
			}
			break;
		case Constants.PCW_EVT://PCW
			for(int i = 0; i < 24; i++){
				if(ds[i].getPcwCount() > max){
					max = ds[i].getPcwCount();
				}
				eventValues[i] = ds[i].getPcwCount();
				totalEvents+=ds[i].getPcwCount();
				duration+=ds[i].getDriveDuration();
				stationary+=ds[i].getStationaryTime();
				distance += ds[i].getDriveDistance();
			}
			break;
		case Constants.SLI_EVT://SLI
			for(int i = 0; i < 24; i++){
				if(ds[i].getSliDuration() > max){
					max = (int) ds[i].getSliDuration();
				}
				eventValues[i] = (int) ds[i].getSliDuration();
				totalDuration+= ds[i].getSliDuration();
				duration+=ds[i].getDriveDuration();
				stationary+=ds[i].getStationaryTime();
				distance += ds[i].getDriveDistance();
				sliEvents+= ds[i].getSliEvts();
				hmwCounter+= ds[i].getHmwCounter();
				isDuration = true;
			}
			break;
		}
		// Adds a third as headroom: a count maximum of 9 gives ceil(11.97) = 12, and zero gives 5.
		// For durations the maximum is first turned into minutes, and zero minutes becomes 1,
		// which gives an axis of 2.
		Y_MAX = max;
		if(isDuration){
			double yMaxMinutes = Y_MAX / Constants.MILLIS_TO_MINUTES;
			if(yMaxMinutes==0){
				yMaxMinutes = 1;
			}
			renderer.setYAxisMax(Math.ceil(yMaxMinutes+(0.33*yMaxMinutes)));
		}else{
			renderer.setYAxisMax(Y_MAX==0?5:Math.ceil(Y_MAX + (Y_MAX*0.33)));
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
	 * Duration is in milliseconds: 30 distance units over 1,800,000 ms is 30 / 0.5 = 60 per hour,
	 * and zero duration returns 0.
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

	@Override
	protected XYMultipleSeriesDataset buildBarDateDataset(String[] titles, int[] xValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		List<Double> xVals = new ArrayList<Double>(xValues.length + 2);
		int seriesLength = xValues.length;
		XYSeries series = new XYSeries(titles[0]);
		// The list is padded with 0.0 at each end and the loop below skips both, so the bars sit
		// at x = 1..24 in HOURS_INDEXES order.
		xVals.add(0.0);
		for (int i = 0; i < seriesLength; i++) {
			xVals.add((double)xValues[i]);
		}
		xVals.add(0.0);
		boolean isHours = false;
		if(isDuration){
			// The result of setYTitle is passed on to getTime for every bar.
			isHours = setYTitle();
		}
		for (int k = 1; k < xVals.size()-1; k++) {
			series.add(k, !isDuration?eventValues[(int) Math.round(xVals.get(k))]:(getTime(eventValues[(int) Math.round(xVals.get(k))], isHours)));
		} 		
		dataset.addSeries(series);
		return dataset;
	}

	public String[] getHoursLabels() {
		return HOURS_ARRAY;
	}

	public int[] getHoursLblIndexes(){
		return HOURS_INDEXES;
	}

	@Override
	public int getSliEvents() {
		return sliEvents;
	}

	@Override
	public double getHmwDistance() {
		// Mean of the summed HMW distance per summed hmwCounter, or 0 when no counter was
		// recorded; the SLI case also adds to hmwCounter but not to hmwDistance.
		return hmwCounter!=0?(hmwDistance/hmwCounter):0;
	}
	
	
}
