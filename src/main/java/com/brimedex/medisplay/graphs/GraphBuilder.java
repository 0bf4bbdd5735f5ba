/*
 * Fills a statistics panel and returns a bar-chart view for one event type over a day, week, month
 * or year. buildGraph picks the legend, creates the matching GraphCreator subclass and prepares
 * its bars with that subclass's labels. It then calls parseDriveStatistics, which loads the data
 * and reports whether the event is measured in time rather than in count. From the graph's totals
 * it formats drive duration, distance in km or miles, and either an event count or a total event
 * duration with its format tag. It writes these into TextViews found in layout, then builds the
 * chart view.
 */
package com.brimedex.medisplay.graphs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimedex.engine.Constants;
import com.brimedex.engine.DriveStatistics;
import com.brimedex.medisplay.R;

import java.util.Calendar;

import org.achartengine.chart.PointStyle;

public class GraphBuilder {
	public static final PointStyle[] graphStyle ={PointStyle.CIRCLE};
	
	public static View buildGraph(LinearLayout layout, int eventType, int graphType, Context _context, String[] titlesArray, boolean isDistanceMetric){
		String[] legend;
		GraphCreator graph = null;
		// The legend is chosen by checking the text returned by Constants.isDuration for the word
		// Duration.
		if(Constants.isDuration(eventType).contains("Duration")){
			legend = new String[] {"Duration of Events (minutes)"}; 
		}else{
			legend = new String[] {"Number of Events"}; 
		}
		int[] events;
		// Only graphType 0 (day), 1 (week), 2 (month) and 3 (year) set graph. Any other value leaves
		// it null, and the parseDriveStatistics call below throws NullPointerException.
		switch(graphType){
		case Constants.TYPE_DAY:
			// events is freshly zeroed, so findMax passes 0 as the maximum here.
			events = new int[Constants.DAY_SCALE];
			graph = new DayGraph(graphStyle, legend, _context, Constants.DAY_SCALE);
			graph.prepareBarGraph(_context, eventType, titlesArray[Constants.CHART_TITLE],
					titlesArray[Constants.X_AXIS_TITLE], titlesArray[Constants.Y_AXIS_TITLE], findMax(events), events, Constants.DAY_SCALE, true, 
					((DayGraph)(graph)).getHoursLabels(), ((DayGraph)(graph)).getHoursLblIndexes());
			break;
		case Constants.TYPE_WEEK:
			events = new int[Constants.WEEK_SCALE];
			graph = new WeekGraph(graphStyle, legend, _context, Constants.WEEK_SCALE);
			graph.prepareBarGraph(_context, eventType, titlesArray[Constants.CHART_TITLE],
					titlesArray[Constants.X_AXIS_TITLE], titlesArray[Constants.Y_AXIS_TITLE], findMax(events), events, Constants.WEEK_SCALE, 
					false, ((WeekGraph)(graph)).getWeekLabels(), ((WeekGraph)(graph)).getWeekLblIndexes());
			break;
		case Constants.TYPE_MONTH:
			Calendar calendar = Calendar.getInstance();
			calendar.roll(Calendar.MONTH, false);
			calendar.setTimeInMillis(System.currentTimeMillis());
			events = new int[Constants.MONTH_SCALE];
			graph = new MonthGraph(graphStyle, legend, _context, Constants.MONTH_SCALE);
			graph.prepareBarGraph(_context, eventType, titlesArray[Constants.CHART_TITLE],
					titlesArray[Constants.X_AXIS_TITLE], titlesArray[Constants.Y_AXIS_TITLE], findMax(events), events, Constants.MONTH_SCALE, 
					true, ((MonthGraph)(graph)).getMonthLabels(), ((MonthGraph)(graph)).getMonthLblIndexes());
			break;
		case Constants.TYPE_YEAR:
			events = new int[Constants.YEAR_SCALE];
			graph = new YearGraph(graphStyle, legend, _context, Constants.YEAR_SCALE);
			graph.prepareBarGraph(_context, eventType, titlesArray[Constants.CHART_TITLE],
					titlesArray[Constants.X_AXIS_TITLE], titlesArray[Constants.Y_AXIS_TITLE], findMax(events), events, Constants.YEAR_SCALE, 
					true, ((YearGraph)(graph)).getMonthNames(), ((YearGraph)(graph)).getMonthIndexes());
			break;
		}
		// Must run before any getter below, since it fills the totals they return; in DayGraph it
		// returns true for HMW and SLI.
		boolean isHmw = graph.parseDriveStatistics(eventType);
		long duration = 0;
		// Total time is driving plus stationary time in milliseconds. At or above MILLIS_TO_HOURS
		// it is cut to whole minutes and printed as hh:mm; otherwise it is cut to whole seconds
		// and printed as mm:ss. A value of 90 after the division prints 01:30.
		duration = graph.getDuration() + graph.getStationary();
		String format = "";
		if(duration >= Constants.MILLIS_TO_HOURS){
			duration /= Constants.MILLIS_TO_MINUTES;
			format = "(hh:mm)";
		}else{
			duration /= Constants.MILLIS_TO_SECONDS;
			format = "(mm:ss)";
		}
		int hours = (int) duration/60;
		int mins =  (int) duration%60;
		String total_duration = String.format("%02d:%02d", hours, mins);
		String distance = "";
		if(isDistanceMetric){
			distance = String.format("%.1f", graph.getDistance());
		}else{
			// 0.62137119 converts kilometres to miles.
			distance = String.format("%.1f", graph.getDistance()*(0.62137119));
		}
		String total_events = String.valueOf(graph.getTotalEvents());
		if(!isHmw){
			// Events per driving hour: 12 events over 7,200,000 ms gives 6.00. With zero duration
			// the divisor is 1.0, so the raw count results.
			double time_per_event = ((graph.getTotalEvents())/(graph.getDuration()==0?1.0:graph.getDuration() / (1000.0*60*60)));
			String avg_timePerEvent = String.format("%.2f", time_per_event);
			// Events per unit of distance, dividing by 1 when the distance is 0.
			double distance_per_event = (graph.getTotalEvents()/(graph.getDistance()==0?1:graph.getDistance()));
			String avg_distancePerEvent = String.format("%.2f", distance_per_event);
			total_events += " ";
			total_events += " Events";
		}else{
			String eventName = "";
			// HMW shows the averaged HMW distance with a sec suffix in the average row; SLI hides
			// that row.
			if(eventType == Constants.HMW_EVT){
				eventName = layout.getResources().getString(R.string.graph_total_hmw_duration);
				((TextView)(layout.findViewById(R.id.graph_avg_time))).setText(R.string.graph_total_hmw_avg_distance);
				((TextView)(layout.findViewById(R.id.graph_avg_time_value))).setText((String.format("%.1f", graph.getHmwDistance())) + " sec");
				((TextView)(layout.findViewById(R.id.graph_avg_time))).setVisibility(View.VISIBLE);
				((TextView)(layout.findViewById(R.id.graph_avg_time_value))).setVisibility(View.VISIBLE);
			}else{
				eventName = layout.getResources().getString(R.string.graph_total_sli_duration);
				((TextView)(layout.findViewById(R.id.graph_avg_time))).setVisibility(View.INVISIBLE);
				((TextView)(layout.findViewById(R.id.graph_avg_time_value))).setVisibility(View.INVISIBLE);
			}
			((TextView)(layout.findViewById(R.id.graph_events_num))).setText(eventName);
			// The summary number becomes the total event duration, formatted by the same threshold
			// rule as the drive duration.
			duration = graph.getTotalEventDuration();
			String eventFormat;
			if(duration >= Constants.MILLIS_TO_HOURS){
				duration /= Constants.MILLIS_TO_MINUTES;
				eventFormat = "(hh:mm)";
			}else{
				duration /= Constants.MILLIS_TO_SECONDS;
				eventFormat = "(mm:ss)";
			}
			hours = (int) duration/60;
			mins =  (int) duration%60;
			total_events = String.format("%02d:%02d", hours, mins);
			
			// Ratio of event time to driving time, both in milliseconds, divided again by
			// 3,600,000. Multiplying by 60*60*1000 below recovers the plain ratio for the
			// threshold tests.
			double time_per_event = ((double)(graph.getTotalEventDuration())/((graph.getDuration()==0?1:graph.getDuration()))/(1000.0*60*60));
			if(!(time_per_event*60*60*1000 < Constants.MILLIS_TO_SECONDS)){
				if(time_per_event*60*60*1000 >= Constants.MILLIS_TO_HOURS){
					duration = (long)(((time_per_event/1000.0)/60));
					hours = (int) duration/60;
					mins =  (int) duration%60;
					String avgTime = String.format("%02d:%02d", hours, mins);
					
				}else{
					duration = (long)((time_per_event/1000.0));
					mins = (int) duration/60;
					int secs = (int) duration%60;
					String avgTime = String.format("%02d:%02d", mins, secs);
				}
			}
			
			// Same construction with distance as the divisor, using 1.0 when the distance is 0.
			double distance_per_event = (((double)(graph.getTotalEventDuration())/(graph.getDistance()==0?1.0:graph.getDistance()))
					/(1000.0*60*60));
			if(!(distance_per_event*60*60*1000 < Constants.MILLIS_TO_SECONDS)){
				if(distance_per_event*60*60*1000 >= Constants.MILLIS_TO_HOURS){
					duration = (long)(((time_per_event/1000.0)/60));
					hours = (int) duration/60;
					mins =  (int) duration%60;
					String avgTime = String.format("%02d:%02d", hours, mins);
					
				}else{
					duration = (long)((time_per_event/1000.0));
					mins = (int) duration/60;
					int secs = (int) duration%60;
					String avgTime = String.format("%02d:%02d", mins, secs);
				}
			}
			
			// Appends the hh:mm or mm:ss tag chosen for the total event duration.
			total_events = total_events + " " + eventFormat;
		}
		// The distance text was already converted above; only the unit label differs here.
		if(isDistanceMetric){
			((TextView)(layout.findViewById(R.id.graph_drive_distance_value))).setText(distance + " km");
		}else{
			((TextView)(layout.findViewById(R.id.graph_drive_distance_value))).setText(distance + " miles");
		}
		((TextView)(layout.findViewById(R.id.graph_drive_duration_value))).setText(total_duration + " " + format);
		((TextView)(layout.findViewById(R.id.graph_events_num_value))).setText(total_events);	
		return graph.createGraph();
	}
	
	public static int[] parseDayDriveSatatisitics(DriveStatistics[] ds){
		return null;		
	}
	
	public static int[] parseWeekDriveSatatisitics(DriveStatistics ds){
		return null;		
	}
	public static int[] parseMonthDriveSatatisitics(DriveStatistics ds){
		return null;		
	}
	public static int[] parseYearDriveSatatisitics(DriveStatistics ds){
		return null;		
	}
	
	/**
	 * Starts from 0, so an empty or all-negative array returns 0; {3, 7, 2} returns 7.
	 */
	public static int findMax(int[] events){
		int max = 0;
		for(int i = 0; i < events.length; i++){
			if(events[i] > max){
				max = events[i];
			}
		}
		return max;
	}
}
