/*
 * Shows a statistics graph for one kind of driving event and lets the user switch the period it
 * covers. onCreate reads the unit preference and the launch extras, binds the views, sets the
 * header and shows a Day graph through startDefault. The period button opens a dialog listing the
 * periods. Picking one makes setGraph choose a period constant, chart titles and summary text; a
 * new graph from GraphBuilder is then sized by calculateGraphSize and replaces the previous one in
 * myLayout. gView, listview and the static EVT_TYPE are shared between these steps.
 */
package com.brimedex.medisplay.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brimedex.engine.Constants;
import com.brimedex.medisplay.R;
import com.brimedex.medisplay.graphs.GraphBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EventGraph extends Activity
{
	private LinearLayout myLayout;
	private Button spPeriod;
	private String eventType;
	private TextView tvDuration,tvDistance,tvEvtNum,tvTitle,tvSummary;
	private ImageView imgTitle;
	private ListView listview;
	private LinearLayout summaryLayout;
	private View gView;
	/**
	 * Read later by the item click listener and by startDefault, so it must be set before either
	 * builds a graph.
	 */
	private static int EVT_TYPE;
	private boolean isKph;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_graph);
        
        // Defaults to true when the preference has never been written; the value reaches
        // GraphBuilder through isKph().
        isKph = getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("isKph", true);   
        Bundle data = getIntent().getExtras();
        // The launching intent must carry a String "name"; rows with no "type" (speed, duration,
        // distance) get 0. The value is static, so it is shared by every instance of this activity.
        EVT_TYPE = data.getInt("type");
        String name = ((String) data.get("name"));
        // eventType becomes the prefix of every summary line, such as "<eventType> Weekly Summary:
        // ".
        eventType = Constants.setTitlesTypes(EVT_TYPE);
        // init must run before setTitleBar and startDefault, because both write to the views it
        // looks up.
        init(); 
        setTitleBar(name);
        
        spPeriod = (Button)findViewById(R.id.spinner_select_period);
        spPeriod.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) {
				// A new adapter is built from the period string array on each click, so the dialog
				// always lists the current resource entries.
				String[] list = getResources().getStringArray(R.array.period_selection);
	            ArrayAdapter<String> adapter = new ArrayAdapter<String>(EventGraph.this, 
	            		android.R.layout.simple_list_item_single_choice, list);
	        	
	        	// createDialog also assigns listview, so the item listener below must be attached
	        	// after this call and lands on the list shown in this dialog.
	        	final AlertDialog dialog = createDialog(adapter);
	        	dialog.show();
	        	
	        	listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
						spPeriod.setText(adapter.getItemAtPosition(position).toString());
						 
						// TYPE stays 0 if the chosen label matches none of "Day", "Week", "Month"
						// or "Year".
						int TYPE = 0;
	                    // setGraph writes at Constants.CHART_TITLE, X_AXIS_TITLE and Y_AXIS_TITLE,
	                    // so those indices must be below 3.
	                    String[] titles = new String[3];        

	                    TYPE = setGraph(TYPE, position, adapter, titles);
						
                        // Removing the previous graph first keeps a single graph in myLayout.
                        if (gView != null)
                         	myLayout.removeViewInLayout(gView);
                        
                        gView = GraphBuilder.buildGraph(summaryLayout, EVT_TYPE, TYPE, EventGraph.this, titles, isKph());
                        
                        int [] dimensions = calculateGraphSize();
   		    			// calculateGraphSize returns height first, but LayoutParams takes width
   		    			// first, hence index 1 before index 0.
   		    			ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(dimensions[1], dimensions[0]);
   		    			gView.setLayoutParams(p);
   		    			myLayout.addView(gView);
   		    			myLayout.invalidate();
	                	// The dialog closes only after the new graph has been added.
	                	dialog.dismiss();   
	                	}
	              });
				}
		});        	
        startDefault();       
    }
	

	/**
	 * Set Titles for the event graph
	 */
    private void setTitleBar(String name)
    {
        // Names are compared ignoring case; a name matching none of the five keeps the layout's
        // default title and image.
        if (name.equalsIgnoreCase("ldw"))
		{
			imgTitle.setImageDrawable(getResources().getDrawable(R.drawable.lane_departure_stat));
			tvTitle.setText("Lane Departure Warning");
		}
        if (name.equalsIgnoreCase("hmw"))
		{
			imgTitle.setImageDrawable(getResources().getDrawable(R.drawable.headway_monitor));
			tvTitle.setText("Headway Monitoring");
		}
        if (name.equalsIgnoreCase("sli"))
		{
			imgTitle.setImageDrawable(getResources().getDrawable(R.drawable.sli_violations));
			tvTitle.setText("Speed Violation");
		}
        if (name.equalsIgnoreCase("pcw"))
		{
			imgTitle.setImageDrawable(getResources().getDrawable(R.drawable.pedestrian));
			tvTitle.setText("Pedestrian");
		}
        if (name.equalsIgnoreCase("fcw"))
		{
			imgTitle.setImageDrawable(getResources().getDrawable(R.drawable.fwd_collision));
			tvTitle.setText("Forward Collision");
		}
    }
    

    /**
     * Maps the chosen label to a period constant, fills titles in place, selects the row and
     * updates the summary text; with no matching label it returns the TYPE passed in.
     */
    private int setGraph(int TYPE, int position, AdapterView<?> adapter, String[] titles)
    {
    	
    	// Matching is by displayed text, so these literals must equal the entries of
    	// R.array.period_selection.
    	if (adapter.getItemAtPosition(position).toString().equals("Day"))
		{
			TYPE  = Constants.TYPE_DAY;
            titles[Constants.CHART_TITLE]="Last 24 Hours Statistics";
            titles[Constants.X_AXIS_TITLE]="Hours";
            titles[Constants.Y_AXIS_TITLE]="";
            adapter.setSelection(position);  
            tvSummary.setText(eventType+" Daily Summary: ");
		}
    	else if (adapter.getItemAtPosition(position).toString().equals("Week"))
		{
    		TYPE  = Constants.TYPE_WEEK;
            titles[Constants.CHART_TITLE]="Last Week Statistics";
            titles[Constants.X_AXIS_TITLE]="Days of Week";
            titles[Constants.Y_AXIS_TITLE]="";
            adapter.setSelection(position);  
            tvSummary.setText(eventType+" Weekly Summary: ");  
		}
	    else if (adapter.getItemAtPosition(position).toString().equals("Month"))
		{
    		TYPE  = Constants.TYPE_MONTH;
            Calendar cl = Calendar.getInstance();
            cl.setTimeInMillis(System.currentTimeMillis());
            // "MMM" gives the short month name in the device locale, used for both ends of the
            // range.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
            String currMonth = sdf.format(new Date(cl.getTimeInMillis()));
            
            // step back 30 days, moving to the previous year when passing January 1st
            for(int i = 0; i<30; i++)
            {
            	if(cl.get(Calendar.DAY_OF_YEAR)==1)
            		cl.roll(Calendar.YEAR, false);
            	
            	cl.roll(Calendar.DAY_OF_YEAR, false); 
            } 
            String prevMonth = sdf.format(new Date(cl.getTimeInMillis()));
            cl.setTimeInMillis(System.currentTimeMillis()); 
            
            titles[Constants.CHART_TITLE]="Last Month Statistics\n" +
                      "("+prevMonth+"-"+currMonth+")";
            titles[Constants.X_AXIS_TITLE]="Days of Month";
            titles[Constants.Y_AXIS_TITLE]="";
            adapter.setSelection(position); 
            tvSummary.setText(eventType+" Monthly Summary: ");
		}	
		else if (adapter.getItemAtPosition(position).toString().equals("Year"))
		{
			TYPE  = Constants.TYPE_YEAR;
            titles[Constants.CHART_TITLE]="Last Year Statistics";
            titles[Constants.X_AXIS_TITLE]="Months";
            titles[Constants.Y_AXIS_TITLE]=""; 
            adapter.setSelection(position);   
            tvSummary.setText(eventType+" Yearly Summary: ");
		}
        return TYPE;
    }
    
    /**
     * sets the graph size according the device screen size
     * @return array of 2 integers that represents the graph size. 
     */
    private int[] calculateGraphSize()
    {
    	// Example: a 1080 x 1920 portrait screen gives height 1920*0.6+10 = 1162 and width
    	// (int)(1080*0.98)+10 = 1058+10 = 1068, returned as {1162, 1068}.
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels; 
        int width = dm.widthPixels;
        
        return new int[]{(int)(height*0.6)+10,(int)(width*0.98)+10};
    }
       
	private AlertDialog createDialog(ArrayAdapter<String> adapter)
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	// A fresh view is inflated on each call, so listview always points at the list of the most
    	// recently created dialog.
    	View content = getLayoutInflater().inflate(R.layout.select_periods, null);	
        listview = (ListView)content.findViewById(R.id.periods_list);
    	listview.setAdapter(adapter);
    	builder.setView(content);	
    	return builder.create();
	}
    
	

    private void init()
    {
    	tvTitle = (TextView)findViewById(R.id.event_text);
    	imgTitle = (ImageView)findViewById(R.id.event_image);
    	summaryLayout = (LinearLayout)findViewById(R.id.graph_summary_layout);
    	tvSummary = (TextView)findViewById(R.id.graph_summary);
    	// Vertical padding of 5 px keeps the summary line apart from the rows around it.
    	tvSummary.setPadding(0, 5, 0, 5);
    	tvDuration = (TextView)findViewById(R.id.graph_drive_duration);
    	tvDistance = (TextView)findViewById(R.id.graph_drive_distance);
    	tvEvtNum = (TextView)findViewById(R.id.graph_events_num);
    	myLayout = (LinearLayout) findViewById(R.id.graphView);
    	Resources res = getResources(); 
    	// These labels are set once here and are not changed when a different period is picked.
    	tvDuration.setText(res.getString(R.string.graph_weekly_duration));
    	tvDistance.setText(res.getString(R.string.graph_weekly_distance));
        tvEvtNum.setText(res.getString(R.string.graph_events));
    }
    
    private void startDefault()
    { 
        tvSummary.setText(eventType+" Daily Summary:");
        tvSummary.setPadding(0, 5, 0, 5);
        // The first graph always covers the Day period; unlike setGraph, it passes a non-empty Y
        // axis title.
        gView = GraphBuilder.buildGraph(summaryLayout, EVT_TYPE, Constants.TYPE_DAY, this, 
        		                   new String[]{"Last 24 Hours Statistics","Hours","Events Counter/Duration (minutes)"}, isKph());
        if(gView != null)
     		myLayout.removeViewInLayout(gView);    
        int [] dimensions = calculateGraphSize();
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(dimensions[1], dimensions[0]);
        gView.setLayoutParams(p);
        myLayout.addView(gView);
        // Top padding of 20 px sits between the graph and the views above it.
        myLayout.setPadding(0, 20, 0, 0);
    }
    
	/**
	 * Passed to each GraphBuilder.buildGraph call, so graphs follow the unit setting read in
	 * onCreate.
	 */
	public boolean isKph()
	{
	   return this.isKph;
	}
}
